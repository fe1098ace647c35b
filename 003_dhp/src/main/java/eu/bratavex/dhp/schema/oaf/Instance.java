package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;
import java.util.List;

/**
 * A manifestation of a result, with the pids it declares.
 */
public class Instance implements Serializable {

	private List<StructuredProperty> pid;

	public List<StructuredProperty> getPid() {
		return pid;
	}

	public void setPid(List<StructuredProperty> pid) {
		this.pid = pid;
	}
}
