/*
 * Factories for schema beans. createSP builds its Qualifier through createQualifier, and
 * generateDataInfo fixes the deletion and inference flags. Each call returns newly built objects.
 */
package eu.bratavex.dhp.schema.sx;

import eu.bratavex.dhp.schema.oaf.DataInfo;
import eu.bratavex.dhp.schema.oaf.Qualifier;
import eu.bratavex.dhp.schema.oaf.StructuredProperty;

public class OafUtils {
	private OafUtils() {}

	public static Qualifier createQualifier(String classid, String classname) {
		Qualifier q = new Qualifier();
		q.setClassid(classid);
		q.setClassname(classname);
		return q;
	}

	public static StructuredProperty createSP(String value, String classid, String classname) {
		StructuredProperty sp = new StructuredProperty();
		sp.setValue(value);
		sp.setQualifier(createQualifier(classid, classname));
		return sp;
	}

	/**
	 * Always sets deletedbyinference and inferred to false, so a caller that needs other values
	 * must set them afterwards.
	 */
	public static DataInfo generateDataInfo(String trust, boolean invisible) {
		DataInfo di = new DataInfo();
		di.setDeletedbyinference(false);
		di.setInferred(false);
		di.setInvisible(invisible);
		di.setTrust(trust);
		return di;
	}
}
