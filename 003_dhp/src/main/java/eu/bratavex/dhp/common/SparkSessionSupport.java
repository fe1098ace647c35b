package eu.bratavex.dhp.common;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public class SparkSessionSupport {
	private SparkSessionSupport() {}

	@FunctionalInterface
	public interface SparkSessionFunction {
		void accept(SparkSession spark) throws Exception;
	}

	/**
	 * Runs the function on the session of the conf, getting the running one if any. The session is
	 * stopped afterwards only when it is managed by the job.
	 */
	public static void runWithSparkSession(SparkConf conf, Boolean isSparkSessionManaged, SparkSessionFunction fn) {
		SparkSession spark = null;
		try {
			spark = SparkSession.builder().config(conf).getOrCreate();
			fn.accept(spark);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (spark != null && Boolean.TRUE.equals(isSparkSessionManaged)) {
				spark.stop();
			}
		}
	}
}
