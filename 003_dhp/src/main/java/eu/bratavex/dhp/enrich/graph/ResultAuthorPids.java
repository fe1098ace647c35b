/*
 * Serializable bean that groups AuthorPid entries under a result id. newInstance sets both fields
 * and keeps the given list object itself rather than a copy, so later changes to that list show
 * here.
 */
package eu.bratavex.dhp.enrich.graph;

import java.io.Serializable;
import java.util.List;

/**
 * The author pids a step of the enrichment chain contributed to a result.
 */
public class ResultAuthorPids implements Serializable {

	private String id;

	private List<AuthorPid> authors;

	public static ResultAuthorPids newInstance(String id, List<AuthorPid> authors) {
		ResultAuthorPids result = new ResultAuthorPids();
		result.setId(id);
		result.setAuthors(authors);
		return result;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<AuthorPid> getAuthors() {
		return authors;
	}

	public void setAuthors(List<AuthorPid> authors) {
		this.authors = authors;
	}
}
