package eu.openaire.common.author;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Stand-in for the author-matching library of another party, which is not used here: one way of
 * telling that two authors are the same, by comparing a name taken from each side. A null name
 * never matches.
 */
public class AuthorMatcherStep<A, B> {

	private final String name;
	private final Function<A, String> baseName;
	private final Function<B, String> enrichingName;
	private final BiPredicate<String, String> sameName;

	private AuthorMatcherStep(String name, Function<A, String> baseName, Function<B, String> enrichingName,
		BiPredicate<String, String> sameName) {
		this.name = name;
		this.baseName = baseName;
		this.enrichingName = enrichingName;
		this.sameName = sameName;
	}

	/** The names are equal but for case. */
	public static <A, B> Builder<A, B> stringIgnoreCaseMatcher(Function<A, String> baseName,
		Function<B, String> enrichingName) {
		return new Builder<>(baseName, enrichingName, String::equalsIgnoreCase);
	}

	/**
	 * The names have as many tokens, agreeing in order: equal, or an initial and a token starting
	 * with it, as in "J. Smith" and "John Smith".
	 */
	public static <A, B> Builder<A, B> abbreviationsMatcher(Function<A, String> baseName,
		Function<B, String> enrichingName) {
		return new Builder<>(baseName, enrichingName, AuthorMatcherStep::sameAbbreviated);
	}

	boolean matches(A base, B enriching) {
		String one = baseName.apply(base);
		String other = enrichingName.apply(enriching);
		return one != null && other != null && sameName.test(one, other);
	}

	private static boolean sameAbbreviated(String one, String other) {
		List<String> ones = tokens(one);
		List<String> others = tokens(other);
		if (ones.isEmpty() || ones.size() != others.size()) {
			return false;
		}
		for (int i = 0; i < ones.size(); i++) {
			String a = ones.get(i);
			String b = others.get(i);
			boolean same = a.equals(b) || (a.length() == 1 && b.startsWith(a)) || (b.length() == 1 && a.startsWith(b));
			if (!same) {
				return false;
			}
		}
		return true;
	}

	private static List<String> tokens(String name) {
		String plain = Normalizer
			.normalize(name, Normalizer.Form.NFD)
			.replaceAll("\\p{M}", "")
			.toLowerCase(Locale.ROOT)
			.replaceAll("[^\\p{L}\\p{N}]+", " ")
			.trim();
		return plain.isEmpty() ? List.of() : Arrays.asList(plain.split(" "));
	}

	public static class Builder<A, B> {
		private final Function<A, String> baseName;
		private final Function<B, String> enrichingName;
		private final BiPredicate<String, String> sameName;
		private String name;

		private Builder(Function<A, String> baseName, Function<B, String> enrichingName,
			BiPredicate<String, String> sameName) {
			this.baseName = baseName;
			this.enrichingName = enrichingName;
			this.sameName = sameName;
		}

		public Builder<A, B> name(String name) {
			this.name = name;
			return this;
		}

		public AuthorMatcherStep<A, B> build() {
			return new AuthorMatcherStep<>(name, baseName, enrichingName, sameName);
		}
	}
}
