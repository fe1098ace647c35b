/*
 * Joins under one result id the Author list that ResultAuthorList holds and the OrcidAuthor list
 * that OrcidAuthors holds, so the two can be compared side by side. Nothing relates the lengths or
 * order of the two lists.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.utils.OrcidAuthor;

import java.io.Serializable;
import java.util.List;

public class EnrichingPair implements Serializable {

	private String id;

	private List<Author> candidate;

	private List<OrcidAuthor> enriching;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Author> getCandidate() {
		return candidate;
	}

	public void setCandidate(List<Author> candidate) {
		this.candidate = candidate;
	}

	public List<OrcidAuthor> getEnriching() {
		return enriching;
	}

	public void setEnriching(List<OrcidAuthor> enriching) {
		this.enriching = enriching;
	}
}
