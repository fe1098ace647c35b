/*
 * One author of a result, with names, rank and a pid list. CoAuthorshipUtils builds SQL over
 * pid[].qualifier.classid and matches it, ignoring case, against orcid and orcid_pending, so that
 * query depends on these field names and this nesting.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;
import java.util.List;

public class Author implements Serializable {

	private String fullname;

	private String name;

	private String surname;

	private Integer rank;

	private List<StructuredProperty> pid;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public List<StructuredProperty> getPid() {
		return pid;
	}

	public void setPid(List<StructuredProperty> pid) {
		this.pid = pid;
	}
}
