/*
 * One author of a result as a flat bean with full name, rank and ORCID string.
 * CoAuthorsUnknownRelation uses it for both of its authors and UnknownAuthorMatches for the
 * unresolved one.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

public class AuthorRank implements Serializable {

	private String fullname;

	private Integer rank;

	private String orcid;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public String getOrcid() {
		return orcid;
	}

	public void setOrcid(String orcid) {
		this.orcid = orcid;
	}
}
