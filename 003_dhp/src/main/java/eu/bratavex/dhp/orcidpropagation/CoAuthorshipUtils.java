package eu.bratavex.dhp.orcidpropagation;

public class CoAuthorshipUtils {
	private CoAuthorshipUtils() {}

	/**
	 * The SQL expression giving the ORCID of the author bound to alias: its first confirmed orcid
	 * pid, else its orcid_pending pid when it has only one, else null. Classids in any case.
	 */
	public static String orcidCaseExpr(String alias) {
		String orcid = "filter(" + alias + ".pid, x -> lower(x.qualifier.classid) = 'orcid')";
		String pending = "filter(" + alias + ".pid, x -> lower(x.qualifier.classid) = 'orcid_pending')";
		return "case when size(" + orcid + ") > 0 then " + orcid + "[0].value"
			+ " when size(" + pending + ") = 1 then " + pending + "[0].value"
			+ " else null end";
	}
}
