package eu.openaire.common.author;

/**
 * Stand-in for the author-matching library of another party, which is not used here: an author of
 * the base list paired with an author of the enriching list.
 */
public class AuthorMatch<A, B> {

	private final A baseAuthor;
	private final B enrichingAuthor;
	AuthorMatch(A baseAuthor, B enrichingAuthor) {
		this.baseAuthor = baseAuthor;
		this.enrichingAuthor = enrichingAuthor;
	}

	public A getBaseAuthor() {
		return baseAuthor;
	}

	public B getEnrichingAuthor() {
		return enrichingAuthor;
	}
}
