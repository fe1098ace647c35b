package eu.bratavex.dhp.enrich.graph;

import eu.bratavex.dhp.common.HdfsSupport;
import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.schema.oaf.Result;
import eu.bratavex.dhp.schema.oaf.StructuredProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.MapGroupsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

import scala.Tuple2;

/**
 * The delta of a graph to be enriched, shared across the steps of an enrichment chain. Each result is
 * reduced to the ranked author pids its step contributed; the graph and earlier steps are overlaid at
 * read time and the enriched graph is produced by a single {@link SparkApplyGraphAuthorsDelta} run.
 */
public class GraphAuthorsDelta {
	private GraphAuthorsDelta() {}

	/**
	 * Reads the minimal author projection of a result entity type, with the author pids accumulated in
	 * a previous step overlaid on the authors of the graph.
	 */
	public static Dataset<ResultAuthors> readAuthorsOverlaid(SparkSession spark, String graphPath, String deltaPath,
		EntityType entityType) {
		Encoder<ResultAuthors> encoder = Encoders.bean(ResultAuthors.class);
		Dataset<ResultAuthors> graph = spark
			.read()
			.schema(encoder.schema())
			.json(graphPath + "/" + entityType.name())
			.as(encoder);

		// A blank deltaPath or a missing directory for this type means nothing has been
		// contributed yet, so the graph is returned exactly as read.
		if (!exists(spark, deltaPath, entityType)) {
			return graph;
		}

		Dataset<ResultAuthorPids> deltaPids = read(spark, deltaPath, entityType);
		// The left join keeps every graph result. Results without a delta row arrive with a null
		// second element and pass through unchanged.
		return graph
			.joinWith(deltaPids, graph.col("id").equalTo(deltaPids.col("id")), "left")
			.map((MapFunction<Tuple2<ResultAuthors, ResultAuthorPids>, ResultAuthors>) t -> {
				if (t._2() != null) {
					apply(t._1().getAuthor(), t._2().getAuthors());
				}
				return t._1();
			}, encoder);
	}

	/**
	 * Reads the full result entity type, with its author pids overlaid.
	 */
	public static <R extends Result> Dataset<R> readOverlaid(SparkSession spark, String graphPath, String deltaPath,
		EntityType entityType, Class<R> clazz) {
		Dataset<R> graph = spark
			.read()
			.schema(Encoders.bean(clazz).schema())
			.json(graphPath + "/" + entityType.name())
			.as(Encoders.bean(clazz));

		if (!exists(spark, deltaPath, entityType)) {
			return graph;
		}

		Dataset<ResultAuthorPids> deltaPids = read(spark, deltaPath, entityType);
		return graph
			.joinWith(deltaPids, graph.col("id").equalTo(deltaPids.col("id")), "left")
			.map((MapFunction<Tuple2<R, ResultAuthorPids>, R>) t -> {
				if (t._2() != null) {
					apply(t._1(), t._2().getAuthors());
				}
				return t._1();
			}, Encoders.bean(clazz));
	}

	/**
	 * The delta of an entity type, empty if the type never contributed.
	 */
	public static Dataset<ResultAuthorPids> read(SparkSession spark, String deltaPath, EntityType entityType) {
		if (!exists(spark, deltaPath, entityType)) {
			return spark.emptyDataset(Encoders.bean(ResultAuthorPids.class));
		}
		return spark
			.read()
			.schema(Encoders.bean(ResultAuthorPids.class).schema())
			.json(deltaPath + "/" + entityType.name())
			.as(Encoders.bean(ResultAuthorPids.class));
	}

	/**
	 * Unions the pids the current step produced with the delta accumulated so far and writes the result.
	 */
	public static void write(Dataset<ResultAuthorPids> produced, Dataset<ResultAuthorPids> received, String path,
		EntityType entityType) {
		// Concatenates the pid lists of all rows that share an id, without removing duplicates.
		// Repeated pids are dropped later, when apply() checks each one with same().
		produced
			.union(received)
			.groupByKey((MapFunction<ResultAuthorPids, String>) ResultAuthorPids::getId, Encoders.STRING())
			.mapGroups((MapGroupsFunction<String, ResultAuthorPids, ResultAuthorPids>) (id, rows) -> {
				List<AuthorPid> authors = new ArrayList<>();
				rows.forEachRemaining(row -> {
					// A row with null authors adds nothing, but its id is still written, possibly
					// with an empty list.
					if (row.getAuthors() != null) {
						authors.addAll(row.getAuthors());
					}
				});
				return ResultAuthorPids.newInstance(id, authors);
			}, Encoders.bean(ResultAuthorPids.class))
			.write()
			.mode(SaveMode.Overwrite)
			.option("compression", "gzip")
			.json(path + "/" + entityType.name());
	}

	/**
	 * Adds the given author pids to the authors of the result, matched by rank. Pids already present are
	 * left untouched, in value and provenance.
	 */
	public static void apply(Result result, List<AuthorPid> authors) {
		apply(result.getAuthor(), authors);
	}

	public static void apply(List<Author> resultAuthors, List<AuthorPid> authors) {
		// With a null list on either side the authors are left unchanged.
		if (resultAuthors == null || authors == null) {
			return;
		}

		for (AuthorPid authorPid : authors) {
			// Only an unambiguous rank receives the pid. If no author or more than one author
			// holds that rank, the pid is skipped.
			Author author = single(resultAuthors, authorPid.getRank());
			if (author != null && authorPid.getPid() != null) {
				if (author.getPid() == null) {
					author.setPid(new ArrayList<>());
				}
				// A pid whose value and qualifier classid are both already present is not added,
				// so the existing copy keeps its own provenance.
				if (author.getPid().stream().noneMatch(p -> same(p, authorPid.getPid()))) {
					author.getPid().add(authorPid.getPid());
				}
			}
		}
	}

	private static Author single(List<Author> authors, Integer rank) {
		if (rank == null) {
			return null;
		}
		// For example, ranks [1, 2, 2] and rank 2 give two holders, so null is returned and the
		// pid is dropped.
		List<Author> holding = authors.stream().filter(a -> rank.equals(a.getRank())).collect(Collectors.toList());
		return holding.size() == 1 ? holding.get(0) : null;
	}

	private static boolean same(StructuredProperty one, StructuredProperty other) {
		// A null qualifier on either side never counts as the same pid, so such a pid is always
		// appended.
		return Objects.equals(one.getValue(), other.getValue())
			&& one.getQualifier() != null
			&& other.getQualifier() != null
			&& Objects.equals(one.getQualifier().getClassid(), other.getQualifier().getClassid());
	}

	static boolean exists(SparkSession spark, String deltaPath, EntityType entityType) {
		// A blank deltaPath is treated as an empty delta instead of being resolved as a path.
		return StringUtils.isNotBlank(deltaPath)
			&& HdfsSupport.exists(deltaPath + "/" + entityType.name(), spark.sparkContext().hadoopConfiguration());
	}
}
