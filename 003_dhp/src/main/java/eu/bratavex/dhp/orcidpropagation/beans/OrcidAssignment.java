/*
 * One ORCID given to the author at a rank, with a Double confidence. ResultOrcidEnrichment keeps a
 * list of these for each result id, and any field may be null.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

public class OrcidAssignment implements Serializable {

	private Integer rank;

	private String orcid;

	private Double confidence;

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

	public Double getConfidence() {
		return confidence;
	}

	public void setConfidence(Double confidence) {
		this.confidence = confidence;
	}
}
