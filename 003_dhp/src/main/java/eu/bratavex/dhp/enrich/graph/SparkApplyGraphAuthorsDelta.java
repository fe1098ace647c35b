/*
 * Final step of the enrichment chain: for each result entity type known to ModelSupport, reads the
 * graph with the accumulated author-pid delta overlaid through GraphAuthorsDelta.readOverlaid and
 * writes it as gzip-compressed JSON under outputPath/<type name>. Entity types that are not
 * results are skipped and are not written to outputPath by this job.
 */
package eu.bratavex.dhp.enrich.graph;

import eu.bratavex.dhp.application.PicocliRunner;
import eu.bratavex.dhp.common.SparkSessionSupport;
import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.common.ModelSupport;
import eu.bratavex.dhp.schema.oaf.Result;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Writes the graph the enrichment chain has produced. Meant to be the last step of the chain: every
 * result entity type of the graph is written with the accumulated delta applied.
 */
@CommandLine.Command(
	name = "apply-graph-delta",
	mixinStandardHelpOptions = true,
	description = "Writes the graph the enrichment chain has produced, merging into it the results of the accumulated delta.")
public class SparkApplyGraphAuthorsDelta implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(SparkApplyGraphAuthorsDelta.class);

	@CommandLine.Option(
		names = "--isSparkSessionManaged",
		arity = "1",
		description = "whether the spark session is managed by this job (default: ${DEFAULT-VALUE})")
	private boolean isSparkSessionManaged = true;

	@CommandLine.Option(names = "--graphPath", required = true, description = "the path of the graph the delta has been computed against")
	private String graphPath;

	@CommandLine.Option(names = "--deltaPath", required = true, description = "the path of the delta accumulated by the enrichment chain")
	private String deltaPath;

	@CommandLine.Option(names = "--outputPath", required = true, description = "the path of the enriched graph")
	private String outputPath;

	public static void main(String[] args) {
		PicocliRunner.run(new SparkApplyGraphAuthorsDelta(), args);
	}

	@Override
	public void run() {
		log.info("graphPath: {}", this.graphPath);
		log.info("deltaPath: {}", this.deltaPath);
		log.info("outputPath: {}", this.outputPath);

		SparkConf conf = new SparkConf();

		SparkSessionSupport.runWithSparkSession(
			conf,
			isSparkSessionManaged,
			spark -> applyDelta(spark, graphPath, deltaPath, outputPath));
	}

	/**
	 * Each result type is handled on its own, so a type without a delta directory is copied from
	 * graphPath unchanged, because readOverlaid then returns the graph as read.
	 */
	private static <R extends Result> void applyDelta(SparkSession spark, String graphPath, String deltaPath,
		String outputPath) {
		for (EntityType e : ModelSupport.entityTypes.keySet()) {
			if (!ModelSupport.isResult(e)) {
				continue;
			}

			log.info("applying the delta to {} -> {}", e.name(), outputPath + "/" + e.name());

			// The unchecked assignment to Class<R> lets readOverlaid decode each type with its own
			// bean encoder, so the full record reaches the output and not only its authors.
			Class<R> clazz = ModelSupport.entityTypes.get(e);

			// Overwrite mode replaces any earlier output for the type, so rerunning the job
			// rewrites each result directory instead of appending to it.
			GraphAuthorsDelta
				.readOverlaid(spark, graphPath, deltaPath, e, clazz)
				.write()
				.mode(SaveMode.Overwrite)
				.option("compression", "gzip")
				.json(outputPath + "/" + e.name());
		}
	}
}
