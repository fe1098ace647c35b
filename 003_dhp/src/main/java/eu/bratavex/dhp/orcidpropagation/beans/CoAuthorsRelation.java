/*
 * Pairs two ORCID authors, each a CoAuthor with its homonym count, with a Long weight and a date
 * range held as strings. Nothing here orders a1 and a2 or checks minDate against maxDate, so the
 * same pair may appear either way round.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

public class CoAuthorsRelation implements Serializable {

	private CoAuthor a1;

	private CoAuthor a2;

	private String minDate;

	private String maxDate;

	private Long weight;

	public CoAuthor getA1() {
		return a1;
	}

	public void setA1(CoAuthor a1) {
		this.a1 = a1;
	}

	public CoAuthor getA2() {
		return a2;
	}

	public void setA2(CoAuthor a2) {
		this.a2 = a2;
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

	public Long getWeight() {
		return weight;
	}

	public void setWeight(Long weight) {
		this.weight = weight;
	}
}
