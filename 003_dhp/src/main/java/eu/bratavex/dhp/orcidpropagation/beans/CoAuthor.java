package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

/**
 * An ORCID author of the co-authorship view, with the number of ORCIDs sharing its name.
 */
public class CoAuthor implements Serializable {

	private String fullname;

	private String orcid;

	private Long homonyms;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getOrcid() {
		return orcid;
	}

	public void setOrcid(String orcid) {
		this.orcid = orcid;
	}

	public Long getHomonyms() {
		return homonyms;
	}

	public void setHomonyms(Long homonyms) {
		this.homonyms = homonyms;
	}
}
