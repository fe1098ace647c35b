/*
 * Places two authors of one result side by side, unknownAuthor and orcidAuthor, both AuthorRank,
 * with the result's id, resulttype and date. Both have the same type, so which one holds the ORCID
 * is fixed only by the setter used. Nothing checks that orcidAuthor has an ORCID.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

public class CoAuthorsUnknownRelation implements Serializable {

	private String id;

	private String resulttype;

	private String date;

	private AuthorRank unknownAuthor;

	private AuthorRank orcidAuthor;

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

	public AuthorRank getUnknownAuthor() {
		return unknownAuthor;
	}

	public void setUnknownAuthor(AuthorRank unknownAuthor) {
		this.unknownAuthor = unknownAuthor;
	}

	public AuthorRank getOrcidAuthor() {
		return orcidAuthor;
	}

	public void setOrcidAuthor(AuthorRank orcidAuthor) {
		this.orcidAuthor = orcidAuthor;
	}
}
