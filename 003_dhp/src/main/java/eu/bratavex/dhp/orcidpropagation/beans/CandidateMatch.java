/*
 * One candidate ORCID for an unresolved author, and the element type of the matches list in
 * UnknownAuthorMatches. Its orcid, fullname and homonyms match a CoAuthor, and weight, minDate,
 * maxDate and confidence repeat those of CandidateLink. It has none of CandidateLink's result,
 * unknown-author or linkingOrcid fields; sharedCoauthors is the one field of its own. Every field
 * is boxed, so any may be null.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

public class CandidateMatch implements Serializable {

	private String orcid;

	private String fullname;

	private Long homonyms;

	private Double confidence;

	private Long weight;

	private String minDate;

	private String maxDate;

	private Long sharedCoauthors;

	public String getOrcid() {
		return orcid;
	}

	public void setOrcid(String orcid) {
		this.orcid = orcid;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public Long getHomonyms() {
		return homonyms;
	}

	public void setHomonyms(Long homonyms) {
		this.homonyms = homonyms;
	}

	public Double getConfidence() {
		return confidence;
	}

	public void setConfidence(Double confidence) {
		this.confidence = confidence;
	}

	public Long getWeight() {
		return weight;
	}

	public void setWeight(Long weight) {
		this.weight = weight;
	}

	public String getMinDate() {
		return minDate;
	}

	public void setMinDate(String minDate) {
		this.minDate = minDate;
	}

	public String getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(String maxDate) {
		this.maxDate = maxDate;
	}

	public Long getSharedCoauthors() {
		return sharedCoauthors;
	}

	public void setSharedCoauthors(Long sharedCoauthors) {
		this.sharedCoauthors = sharedCoauthors;
	}
}
