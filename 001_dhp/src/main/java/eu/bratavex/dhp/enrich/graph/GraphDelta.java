package eu.bratavex.dhp.enrich.graph;

import static org.apache.spark.sql.functions.col;

import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.oaf.Result;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

/**
 * The delta of a graph as whole result records under deltaPath/<entity name>: a record of the delta
 * replaces the record of the graph with the same id.
 */
public class GraphDelta {
	private GraphDelta() {}

	/**
	 * The records of the graph, those whose id is in the delta replaced by the delta's. A blank
	 * deltaPath or a missing folder for the type reads the graph alone.
	 */
	public static <R extends Result> Dataset<R> readOverlaid(SparkSession spark, String graphPath, String deltaPath,
		EntityType entityType, Class<R> clazz) {
		Encoder<R> encoder = Encoders.bean(clazz);
		Dataset<R> graph = read(spark, graphPath, entityType, encoder);
		if (!GraphAuthorsDelta.exists(spark, deltaPath, entityType)) {
			return graph;
		}
		Dataset<R> delta = read(spark, deltaPath, entityType, encoder);
		Dataset<String> changed = delta.select(col("id").as("changedId")).as(Encoders.STRING());
		return graph
			.join(changed, graph.col("id").equalTo(changed.col("changedId")), "left_anti")
			.as(encoder)
			.union(delta);
	}

	/**
	 * The ids of the records in the delta, empty where there is none.
	 */
	public static Dataset<String> changedIds(SparkSession spark, String deltaPath, EntityType entityType) {
		if (!GraphAuthorsDelta.exists(spark, deltaPath, entityType)) {
			return spark.emptyDataset(Encoders.STRING());
		}
		return read(spark, deltaPath, entityType, Encoders.bean(Result.class)).select(col("id")).as(Encoders.STRING());
	}

	public static <R extends Result> void write(Dataset<R> dataset, String outputPath, EntityType entityType) {
		dataset
			.write()
			.mode(SaveMode.Overwrite)
			.option("compression", "gzip")
			.json(outputPath + "/" + entityType.name());
	}

	private static <R> Dataset<R> read(SparkSession spark, String path, EntityType entityType, Encoder<R> encoder) {
		return spark.read().schema(encoder.schema()).json(path + "/" + entityType.name()).as(encoder);
	}
}
