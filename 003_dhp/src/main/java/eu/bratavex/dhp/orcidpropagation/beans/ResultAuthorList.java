/*
 * A result id with its Author list, here named candidateAuthorList. EnrichingPair carries the same
 * list type as candidate, beside the ORCID authors.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import eu.bratavex.dhp.schema.oaf.Author;

import java.io.Serializable;
import java.util.List;

public class ResultAuthorList implements Serializable {

	private String id;

	private List<Author> candidateAuthorList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Author> getCandidateAuthorList() {
		return candidateAuthorList;
	}

	public void setCandidateAuthorList(List<Author> candidateAuthorList) {
		this.candidateAuthorList = candidateAuthorList;
	}
}
