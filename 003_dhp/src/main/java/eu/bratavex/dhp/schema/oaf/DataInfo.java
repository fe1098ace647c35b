/*
 * Provenance flags and values attached to results, relations and structured properties. The three
 * flags are Boolean objects, so each can be null as well as true or false, and trust is a string
 * rather than a number. OafUtils.generateDataInfo sets deletedbyinference and inferred to false,
 * takes invisible and trust from its arguments, and leaves inferenceprovenance and
 * provenanceaction null.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;

public class DataInfo implements Serializable {

	private Boolean invisible;

	private Boolean inferred;

	private Boolean deletedbyinference;

	private String trust;

	private String inferenceprovenance;

	private Qualifier provenanceaction;

	public Boolean getInvisible() {
		return invisible;
	}

	public void setInvisible(Boolean invisible) {
		this.invisible = invisible;
	}

	public Boolean getInferred() {
		return inferred;
	}

	public void setInferred(Boolean inferred) {
		this.inferred = inferred;
	}

	public Boolean getDeletedbyinference() {
		return deletedbyinference;
	}

	public void setDeletedbyinference(Boolean deletedbyinference) {
		this.deletedbyinference = deletedbyinference;
	}

	public String getTrust() {
		return trust;
	}

	public void setTrust(String trust) {
		this.trust = trust;
	}

	public String getInferenceprovenance() {
		return inferenceprovenance;
	}

	public void setInferenceprovenance(String inferenceprovenance) {
		this.inferenceprovenance = inferenceprovenance;
	}

	public Qualifier getProvenanceaction() {
		return provenanceaction;
	}

	public void setProvenanceaction(Qualifier provenanceaction) {
		this.provenanceaction = provenanceaction;
	}
}
