/*
 * Gathers for one author of a result the CandidateMatch list found for it. It holds the result's
 * id, resulttype and date as CoAuthorsUnknownRelation does, the author as an AuthorRank, and the
 * matches. An empty or null list is not ruled out, and nothing here ranks the matches.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;
import java.util.List;

public class UnknownAuthorMatches implements Serializable {

	private String id;

	private String resulttype;

	private String date;

	private AuthorRank unresolved;

	private List<CandidateMatch> matches;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResulttype() {
		return resulttype;
	}

	public void setResulttype(String resulttype) {
		this.resulttype = resulttype;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public AuthorRank getUnresolved() {
		return unresolved;
	}

	public void setUnresolved(AuthorRank unresolved) {
		this.unresolved = unresolved;
	}

	public List<CandidateMatch> getMatches() {
		return matches;
	}

	public void setMatches(List<CandidateMatch> matches) {
		this.matches = matches;
	}
}
