/*
 * Classifies a value by class and scheme, each given by an id and a name. OafUtils.createQualifier
 * sets only classid and classname and leaves both scheme fields null. CoAuthorshipUtils lowercases
 * classid before matching, so its case does not matter there.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;

public class Qualifier implements Serializable {

	private String classid;

	private String classname;

	private String schemeid;

	private String schemename;

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getSchemeid() {
		return schemeid;
	}

	public void setSchemeid(String schemeid) {
		this.schemeid = schemeid;
	}

	public String getSchemename() {
		return schemename;
	}

	public void setSchemename(String schemename) {
		this.schemename = schemename;
	}
}
