/*
 * Collects the OrcidAssignment entries of one result id. Nothing here stops two assignments from
 * sharing a rank.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;
import java.util.List;

public class ResultOrcidEnrichment implements Serializable {

	private String id;

	private List<OrcidAssignment> assignments;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<OrcidAssignment> getAssignments() {
		return assignments;
	}

	public void setAssignments(List<OrcidAssignment> assignments) {
		this.assignments = assignments;
	}
}
