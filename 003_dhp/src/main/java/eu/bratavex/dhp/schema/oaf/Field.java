package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;

/**
 * A value of a record, such as its date of acceptance.
 */
public class Field implements Serializable {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
