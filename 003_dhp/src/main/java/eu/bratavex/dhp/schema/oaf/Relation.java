/*
 * A link between the records whose ids are in source and target. It is typed at three levels by
 * relType, subRelType and relClass, keeps its provenance in dataInfo, and has KeyValue lists for
 * collectedfrom and properties. The class only stores these values.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;
import java.util.List;

public class Relation implements Serializable {

	private String source;

	private String target;

	private String relType;

	private String subRelType;

	/**
	 * Nothing here checks relClass against relType and subRelType.
	 */
	private String relClass;

	private DataInfo dataInfo;

	private List<KeyValue> collectedfrom;

	/**
	 * A boxed Long, so null when unset; no unit or clock is fixed here.
	 */
	private Long lastupdatetimestamp;

	/**
	 * A Boolean object, so an unset value is null, which is distinct from false.
	 */
	private Boolean validated;

	/**
	 * Free-form key and value pairs; nothing here prevents duplicate keys.
	 */
	private List<KeyValue> properties;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getRelType() {
		return relType;
	}

	public void setRelType(String relType) {
		this.relType = relType;
	}

	public String getSubRelType() {
		return subRelType;
	}

	public void setSubRelType(String subRelType) {
		this.subRelType = subRelType;
	}

	public String getRelClass() {
		return relClass;
	}

	public void setRelClass(String relClass) {
		this.relClass = relClass;
	}

	public DataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(DataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	public List<KeyValue> getCollectedfrom() {
		return collectedfrom;
	}

	public void setCollectedfrom(List<KeyValue> collectedfrom) {
		this.collectedfrom = collectedfrom;
	}

	public Long getLastupdatetimestamp() {
		return lastupdatetimestamp;
	}

	public void setLastupdatetimestamp(Long lastupdatetimestamp) {
		this.lastupdatetimestamp = lastupdatetimestamp;
	}

	public Boolean getValidated() {
		return validated;
	}

	public void setValidated(Boolean validated) {
		this.validated = validated;
	}

	public List<KeyValue> getProperties() {
		return properties;
	}

	public void setProperties(List<KeyValue> properties) {
		this.properties = properties;
	}
}
