/*
 * Flat bean with no nested types that lays out in one row what other beans here nest. id,
 * resulttype and resultDate, with unknownFullname and unknownRank, carry what
 * CoAuthorsUnknownRelation holds as id, resulttype, date and an AuthorRank. The three candidate
 * fields match the fields of a CoAuthor, and weight, minDate and maxDate match CoAuthorsRelation.
 * linkingOrcid and confidence have no counterpart in those beans.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

public class CandidateLink implements Serializable {

	private String id;

	private String resulttype;

	private String unknownFullname;

	private Integer unknownRank;

	private String resultDate;

	private String candidateOrcid;

	private String candidateFullname;

	private Long candidateHomonyms;

	/**
	 * Nothing here checks that it differs from candidateOrcid.
	 */
	private String linkingOrcid;

	private Long weight;

	/**
	 * Dates are kept as strings; nothing here parses them or checks that minDate is not after
	 * maxDate.
	 */
	private String minDate;

	private String maxDate;

	/**
	 * A Double, unlike the Long counts weight and candidateHomonyms, and null when unset.
	 */
	private Double confidence;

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

	public String getUnknownFullname() {
		return unknownFullname;
	}

	public void setUnknownFullname(String unknownFullname) {
		this.unknownFullname = unknownFullname;
	}

	public Integer getUnknownRank() {
		return unknownRank;
	}

	public void setUnknownRank(Integer unknownRank) {
		this.unknownRank = unknownRank;
	}

	public String getResultDate() {
		return resultDate;
	}

	public void setResultDate(String resultDate) {
		this.resultDate = resultDate;
	}

	public String getCandidateOrcid() {
		return candidateOrcid;
	}

	public void setCandidateOrcid(String candidateOrcid) {
		this.candidateOrcid = candidateOrcid;
	}

	public String getCandidateFullname() {
		return candidateFullname;
	}

	public void setCandidateFullname(String candidateFullname) {
		this.candidateFullname = candidateFullname;
	}

	public Long getCandidateHomonyms() {
		return candidateHomonyms;
	}

	public void setCandidateHomonyms(Long candidateHomonyms) {
		this.candidateHomonyms = candidateHomonyms;
	}

	public String getLinkingOrcid() {
		return linkingOrcid;
	}

	public void setLinkingOrcid(String linkingOrcid) {
		this.linkingOrcid = linkingOrcid;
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

	public Double getConfidence() {
		return confidence;
	}

	public void setConfidence(Double confidence) {
		this.confidence = confidence;
	}
}
