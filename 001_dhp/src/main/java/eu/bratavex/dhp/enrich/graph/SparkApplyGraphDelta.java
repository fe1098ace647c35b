/*
 * Writes an enriched copy of a graph from a picocli command run inside a Spark session. main hands
 * the parsed options to run, which logs the paths and passes applyDelta to SparkSessionSupport
 * together with the isSparkSessionManaged flag. For each result entity type registered in
 * ModelSupport, applyDelta reads the graph's records overlaid with the accumulated delta through
 * GraphDelta and writes them under the output path. Non-result entity types are skipped, so this
 * job writes none of them.
 */
package eu.bratavex.dhp.enrich.graph;

import eu.bratavex.dhp.application.PicocliRunner;
import eu.bratavex.dhp.common.SparkSessionSupport;
import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.common.ModelSupport;
import eu.bratavex.dhp.schema.oaf.Result;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(
	name = "apply-graph-delta",
	mixinStandardHelpOptions = true,
	description = "Writes the graph the enrichment chain has produced, merging into it the results of the"
		+ " accumulated delta.")
public class SparkApplyGraphDelta implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(SparkApplyGraphDelta.class);

	/**
	 * arity 1 makes the flag take an explicit value, as in "--isSparkSessionManaged false";
	 * without it the default true applies.
	 */
	@CommandLine.Option(
		names = "--isSparkSessionManaged",
		arity = "1",
		description = "whether the spark session is managed by this job (default: ${DEFAULT-VALUE})")
	private boolean isSparkSessionManaged = true;

	@CommandLine.Option(
		names = "--graphPath",
		required = true,
		description = "the path of the graph the delta has been computed against")
	private String graphPath;

	@CommandLine.Option(
		names = "--deltaPath",
		required = true,
		description = "the path of the delta accumulated by the enrichment chain")
	private String deltaPath;

	@CommandLine.Option(
		names = "--outputPath",
		required = true,
		description = "the path of the enriched graph")
	private String outputPath;

	public static void main(final String[] args) {
		PicocliRunner.run(new SparkApplyGraphDelta(), args);
	}

	@Override
	public void run() {
		log.info("graphPath: {}", graphPath);
		log.info("deltaPath: {}", deltaPath);
		log.info("outputPath: {}", outputPath);

		SparkConf conf = new SparkConf();
		SparkSessionSupport
			.runWithSparkSession(conf, isSparkSessionManaged, spark -> applyDelta(spark, graphPath, deltaPath, outputPath));
	}

	/**
	 * R lets the class looked up per entity type type the dataset, so each result type gets one
	 * read and one write, processed one after another.
	 */
	private static <R extends Result> void applyDelta(
		final SparkSession spark, final String graphPath, final String deltaPath, final String outputPath) {

		// only result entity types carry a delta
		for (EntityType e : ModelSupport.entityTypes.keySet()) {
			if (!ModelSupport.isResult(e)) {
				continue;
			}
			// The logged target matches what GraphDelta.write receives, e.g. outputPath "/out" and
			// constant X give "/out/X".
			log.info("applying the delta to {} -> {}", e.name(), outputPath + "/" + e.name());
			// The cast is unchecked; it holds because isResult was checked first, so the mapped
			// class is taken to be a Result subtype.
			@SuppressWarnings("unchecked")
			Class<R> clazz = (Class<R>) ModelSupport.entityTypes.get(e);
			Dataset<R> enriched = GraphDelta.readOverlaid(spark, graphPath, deltaPath, e, clazz);
			GraphDelta.write(enriched, outputPath, e);
		}
	}
}
