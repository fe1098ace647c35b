/*
 * An author identified by an ORCID string, with family, given and credit names and a list of other
 * names. It has a no-argument constructor and one that takes every field. EnrichingPair and
 * OrcidAuthors hold lists of it.
 */
package eu.bratavex.dhp.utils;

import java.io.Serializable;
import java.util.List;

/**
 * An author known by its ORCID.
 */
public class OrcidAuthor implements Serializable {

	private String orcid;

	private String familyName;

	private String givenName;

	private String creditName;

	private List<String> otherNames;

	public OrcidAuthor() {
	}

	/**
	 * Stores otherNames as passed, the same list object, so later changes by the caller show here,
	 * and a null stays null.
	 */
	public OrcidAuthor(String orcid, String familyName, String givenName, String creditName, List<String> otherNames) {
		this.orcid = orcid;
		this.familyName = familyName;
		this.givenName = givenName;
		this.creditName = creditName;
		this.otherNames = otherNames;
	}

	public String getOrcid() {
		return orcid;
	}

	public void setOrcid(String orcid) {
		this.orcid = orcid;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getCreditName() {
		return creditName;
	}

	public void setCreditName(String creditName) {
		this.creditName = creditName;
	}

	public List<String> getOtherNames() {
		return otherNames;
	}

	public void setOtherNames(List<String> otherNames) {
		this.otherNames = otherNames;
	}
}
