/*
 * Reads an actionset of citation records and the result records of a graph, links citations to
 * graph results first by shared pids and then by a decision-tree comparison inside deduplication
 * blocks, and rewrites the relations of the actionset so that citation endpoints point at the
 * chosen results. The entry point `run(SparkSession, String)` drives the whole pipeline in a fixed
 * order: parse inputs, build pid links, compare blocks, rank and store the matches, derive the
 * unmatched report and optional benchmark, then remap, deduplicate and stamp the relations. The
 * stored match report is re-read from disk by the later steps, so it must be written before them.
 * The benchmark and pidResolution flags decide which citations reach the comparison and whether
 * pid links act as answers or as ground truth.
 */
package eu.bratavex.dhp.oa.dedup;

import static org.apache.spark.sql.functions.array;
import static org.apache.spark.sql.functions.array_contains;
import static org.apache.spark.sql.functions.coalesce;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.collect_set;
import static org.apache.spark.sql.functions.concat;
import static org.apache.spark.sql.functions.explode;
import static org.apache.spark.sql.functions.expr;
import static org.apache.spark.sql.functions.from_json;
import static org.apache.spark.sql.functions.least;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.min;
import static org.apache.spark.sql.functions.not;
import static org.apache.spark.sql.functions.round;
import static org.apache.spark.sql.functions.row_number;
import static org.apache.spark.sql.functions.sort_array;
import static org.apache.spark.sql.functions.struct;
import static org.apache.spark.sql.functions.substring_index;
import static org.apache.spark.sql.functions.to_json;

import eu.bratavex.dhp.actionmanager.ISClient;
import eu.bratavex.dhp.application.PicocliRunner;
import eu.bratavex.dhp.common.SparkSessionSupport;
import eu.bratavex.dhp.common.author.AuthorNames;
import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.common.ModelSupport;
import eu.bratavex.dhp.schema.oaf.Relation;
import eu.bratavex.dhp.schema.oaf.Result;
import eu.bratavex.pace.config.DedupConfig;
import eu.bratavex.pace.model.SparkDeduper;
import eu.bratavex.pace.tree.support.MatchType;
import eu.bratavex.pace.tree.support.TreeNodeDef;
import eu.bratavex.pace.tree.support.TreeNodeStats;
import eu.bratavex.pace.tree.support.TreeProcessor;
import eu.bratavex.pace.tree.support.TreeStats;
import eu.bratavex.pace.util.SparkCompatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Matches the citation records of an actionset of mute citations against the results of the
 * deduplicated graph, and remaps the relations carrying citation records on their endpoints to the
 * matched graph results.
 *
 * <p>The records are compared within the blocks the deduplication builds over the union of the
 * citations and the graph results, evaluating the decision tree of a dedicated configuration on
 * every pair of a citation record and a graph result. The rule reported for a match is:
 *
 * <ol>
 *   <li>{@code authorsAndJournal}, when the tree evaluated the node matching all the authors;
 *   <li>{@code titleAndJournal}, otherwise when it evaluated the node matching the journals;
 *   <li>{@code titleAndAuthor}, in any other case.
 * </ol>
 *
 * <p>Besides the rule, the score of each node of the tree is reported for every match.
 *
 * <p>Unless run as a benchmark, a citation record carrying a pid of a graph result can be resolved
 * by that pid alone.
 *
 * <p>The remapped relations are written to the relation directory under {@code outputPath}; the
 * working directory holds the matches, the citation records that were not matched to any result
 * and, in a benchmark run, the benchmark against the pids.
 */
@CommandLine.Command(
    name = "match-mute-citations",
    mixinStandardHelpOptions = true,
    description =
        "Matches the citation records of an actionset against the results of the deduplicated graph,"
            + " comparing titles, authors and the journal they were issued in.")
public class SparkMatchMuteCitations implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(SparkMatchMuteCitations.class);

  /**
   * Classpath location of the deduplication configuration whose model parses the records and whose
   * decision tree scores each pair.
   */
  public static final String DEDUP_CONF_RESOURCE =
      "/eu/bratavex/dhp/oa/dedup/mutecitations/mutecitations.conf.json";

  private static final String CITATION_ID_FIELD = "citationId";
  private static final String CITATION_PID_FIELD = "citationPid";
  private static final String RESULT_ID_FIELD = "resultId";
  private static final String RESULT_PID_FIELD = "resultPid";
  private static final String SHARED_PID_FIELD = "sharedPid";
  private static final String MATCHED_ID_FIELD = "matchedId";
  private static final String SCORE_FIELD = "score";
  private static final String TITLE_SCORE_FIELD = "titleScore";
  private static final String AUTHORS_SCORE_FIELD = "authorsScore";
  private static final String RANK_FIELD = "rank";

  private static final String CLUSTERING_FIELD = "clustering";
  private static final String CLUSTERINGS_FIELD = "clusterings";
  private static final String RULE_FIELD = "rule";

  private static final String TITLE_AND_AUTHOR_RULE = "titleAndAuthor";
  private static final String TITLE_AND_JOURNAL_RULE = "titleAndJournal";
  private static final String AUTHORS_AND_JOURNAL_RULE = "authorsAndJournal";
  private static final String ALL_AUTHORS_NODE = "allAuthorsMatch";
  private static final String JOURNAL_NODE = "journalMatch";
  private static final String PID_LINK_RULE = "pidLink";

  private static final String SOURCE_FIELD = "source";
  private static final String TARGET_FIELD = "target";
  private static final String DATA_INFO_FIELD = "dataInfo";
  private static final String COLLECTED_FROM_FIELD = "collectedfrom";
  private static final String LAST_UPDATE_FIELD = "lastupdatetimestamp";
  private static final String VALIDATED_FIELD = "validated";
  private static final String PROPERTIES_FIELD = "properties";
  private static final String TRUST_FIELD = "trust";

  /** The highest trust attributed to a remapped relation. */
  private static final double MAX_TRUST = 0.9;

  private static final String RELATION_DIR = "relation";
  /**
   * Columns identifying a relation regardless of provenance; `publishedOnce` keeps a single row
   * per distinct combination of them.
   */
  private static final List<String> RELATION_KEY =
      Arrays.asList(SOURCE_FIELD, TARGET_FIELD, "relType", "subRelType", "relClass");
  /**
   * Bean schema of Relation, used to type the JSON literals parsed into relation fields so they
   * match the final encoder.
   */
  private static final StructType RELATION_SCHEMA = Encoders.bean(Relation.class).schema();
  /**
   * Template of the provenance stamped on every remapped relation; its trust is overwritten per
   * row by `dataInfoOf`.
   */
  private static final String DATA_INFO_JSON =
      "{\"deletedbyinference\": false, \"invisible\": false, \"inferred\": true, "
          + "\"inferenceprovenance\": \"iis::mutecitation_matched\", "
          + "\"provenanceaction\": {\"classid\": \"iis\", \"classname\": \"Inferred by OpenAIRE\", "
          + "\"schemeid\": \"dnet:provenanceActions\", \"schemename\": \"dnet:provenanceActions\"}}";
  private static final String COLLECTED_FROM_JSON =
      "[{\"key\": \"10|infrastruct_::f66f1bd369679b5b077dcdf006089556\", \"value\": \"OpenAIRE\"}]";

  private static final String PID_KEY_FIELD = "pidKey";
  private static final String LINKED_ID_FIELD = "linkedId";
  private static final String LINKED_IDS_FIELD = "linkedIds";
  private static final String GOOD_MATCH_FIELD = "goodMatch";

  /** The scores of the nodes of the tree, reported one column each on top of the overall score. */
  private static final Map<String, String> SCORE_NODES = scoreNodes();

  private static final String AUTHORS_FIELD = "authors";

  private static final String TITLE_FIELD = "title";

  /** The fields of a citation record kept in the reports. */
  private static final List<String> CITATION_FIELDS =
      Arrays.asList(TITLE_FIELD, AUTHORS_FIELD, "year", "volume", "startPage", "endPage");

  private static final String NORMALIZE_AUTHOR_UDF = "normalizeAuthor";

  /**
   * Separator ending the namespace prefix of a citation identifier, as extracted by
   * `citationNamespaces`.
   */
  private static final String NAMESPACE_SEPARATOR = "::";
  /**
   * Prepended to citation identifiers before the union with graph results so that `matchBlockFn`
   * can tell the two kinds apart inside a block; graph result identifiers must not start with it.
   */
  private static final String CITATION_ID_MARKER = "citation|";

  /**
   * Entity types whose graph directories and actionset classes are read as results.
   */
  private static final List<String> RESULT_TYPES =
      Arrays.asList(
          EntityType.publication.name(),
          EntityType.dataset.name(),
          EntityType.otherresearchproduct.name(),
          EntityType.software.name());

  private static final String MATCHES_DIR = "citationMatches";
  private static final String UNMATCHED_DIR = "citationUnmatched";
  private static final String BENCHMARK_DIR = "benchmark";

  private static final StructType LINK_SCHEMA =
      new StructType()
          .add(CITATION_ID_FIELD, DataTypes.StringType)
          .add(LINKED_ID_FIELD, DataTypes.StringType);

  /**
   * Shape of a pid resolution, one result per citation.
   */
  private static final StructType RESOLUTION_SCHEMA =
      new StructType()
          .add(CITATION_ID_FIELD, DataTypes.StringType)
          .add(RESULT_ID_FIELD, DataTypes.StringType);

  private static final StructType BENCHMARK_SCHEMA =
      new StructType()
          .add("citations", DataTypes.LongType)
          .add("matched", DataTypes.LongType)
          .add("good", DataTypes.LongType)
          .add("bad", DataTypes.LongType)
          .add("unmatched", DataTypes.LongType)
          .add("precision", DataTypes.DoubleType)
          .add("recall", DataTypes.DoubleType);

  /**
   * The two fields extracted from each atomic action of the sequence file: the payload's class
   * name and the JSON payload itself.
   */
  private static final String ATOMIC_ACTION_SCHEMA =
      "clazz STRING NOT NULL, payload STRING NOT NULL";
  /**
   * Only the deletion and visibility flags are parsed from a JSON record to decide whether it is
   * kept.
   */
  private static final String DATA_INFO_SCHEMA =
      "dataInfo STRUCT<deletedbyinference: BOOLEAN, invisible: BOOLEAN>";
  /**
   * Absent flags count as false, so a record with no dataInfo at all is kept.
   */
  private static final String IN_THE_GRAPH =
      "coalesce(dataInfo.deletedbyinference, false) = false AND coalesce(dataInfo.invisible, false) = false";

  /** The pids of a record: its own and those declared by its instances. */
  private static final String RECORD_PIDS =
      "concat(coalesce(pid, array()), coalesce(flatten(filter(transform(instance, i -> i.pid), p -> p IS NOT NULL)), array()))";

  /**
   * True or false when both sides carry at least one pid, compared as normalized pid keys; the
   * CASE has no ELSE, so it is null when either side has none.
   */
  private static final String SHARED_PID_EXPRESSION =
      "CASE WHEN size("
          + CITATION_PID_FIELD
          + ") > 0 AND size("
          + RESULT_PID_FIELD
          + ") > 0 THEN arrays_overlap("
          + pidKeys(CITATION_PID_FIELD)
          + ", "
          + pidKeys(RESULT_PID_FIELD)
          + ") END";

  @CommandLine.Option(
      names = "--isSparkSessionManaged",
      arity = "1",
      description = "whether the spark session is managed by this job (default: ${DEFAULT-VALUE})")
  private boolean isSparkSessionManaged = true;

  @CommandLine.Option(
      names = "--graphBasePath",
      required = true,
      description = "the base path of the deduplicated graph")
  private String graphBasePath;

  @CommandLine.Option(
      names = "--graphFormat",
      description =
          "the format the records of the graph are stored in: ${COMPLETION-CANDIDATES} "
              + "(default: ${DEFAULT-VALUE})")
  private GraphFormat graphFormat = GraphFormat.json;

  @CommandLine.Option(
      names = "--actionSetId",
      description =
          "the name of the actionset holding the citation records to match, resolved through the IS")
  private String actionSetId;

  @CommandLine.Option(
      names = "--isLookUpUrl",
      description = "the address of the lookUp service, required to resolve the actionSetId")
  private String isLookUpUrl;

  @CommandLine.Option(
      names = "--actionSetPath",
      description =
          "the explicit path of the actionset, takes precedence over the actionSetId so that the IS "
              + "is not involved")
  private String actionSetPath;

  @CommandLine.Option(
      names = "--outputPath",
      required = true,
      description =
          "the graph path where the remapped relations are stored: they are written to its "
              + "relation subdirectory, the way a graph holds them")
  private String outputPath;

  @CommandLine.Option(
      names = "--workingPath",
      required = true,
      description =
          "the path where the outcome of the matching is stored, for the post analysis of what "
              + "was matched and how")
  private String workingPath;

  @CommandLine.Option(
      names = "--benchmark",
      arity = "1",
      description =
          "whether to run the matching as a benchmark: only the citation records carrying a pid that "
              + "links them to the graph are compared, and every match is checked against that link "
              + "(default: ${DEFAULT-VALUE})")
  private boolean benchmark = false;

  @CommandLine.Option(
      names = "--pidResolution",
      arity = "1",
      description =
          "whether a citation record carrying a pid of a graph result is resolved to it by that pid "
              + "alone, skipping the comparison of its metadata: it is never done in a benchmark run, "
              + "where the pids are the answer the matching is checked against (default: ${DEFAULT-VALUE})")
  private boolean pidResolution = true;

  /**
   * Picocli parses the options into the fields and then invokes `run()`.
   */
  public static void main(String[] args) {
    PicocliRunner.run(new SparkMatchMuteCitations(), args);
  }

  @Override
  public void run() {
    // Resolved before the session starts, so a bad combination of actionset options fails without
    // starting Spark.
    final String resolvedActionSetPath = resolveActionSetPath();
    log.info("graphBasePath: '{}'", graphBasePath);
    log.info("graphFormat:   '{}'", graphFormat);
    log.info("actionSetPath: '{}'", resolvedActionSetPath);
    log.info("outputPath:    '{}'", outputPath);
    log.info("workingPath:   '{}'", workingPath);
    log.info("benchmark:     '{}'", benchmark);
    log.info("pidResolution: '{}'", pidResolution);

    final SparkConf conf = new SparkConf();

    SparkSessionSupport.runWithSparkSession(
        conf, isSparkSessionManaged, spark -> run(spark, resolvedActionSetPath));
  }

  private void run(final SparkSession spark, final String actionSetPath) throws IOException {
    spark.sparkContext().setLogLevel("WARN");
    final String matchesPath = workingPath + "/" + MATCHES_DIR;
    final String unmatchedPath = workingPath + "/" + UNMATCHED_DIR;
    final String benchmarkPath = workingPath + "/" + BENCHMARK_DIR;

    // Registered before any query calls it by name in `normalizeAuthors`.
    spark.udf().register(NORMALIZE_AUTHOR_UDF, (UDF1<String, String>) AuthorNames::normalize, DataTypes.StringType);

    final DedupConfig dedupConf = loadDedupConfig();
    final SparkDeduper deduper = new SparkDeduper(dedupConf);
    // Name of the identifier column in the rows the deduplication model parses; used to join
    // citations with pid data and to prefix citation ids.
    final String identifierFieldName = deduper.model().identifierFieldName();

    // Persisted on disk because the actions are scanned three times: for citation records,
    // citation pids and relations.
    final Dataset<Row> actions =
        readActionSet(spark, actionSetPath).persist(StorageLevel.DISK_ONLY());

    // Citation records parsed into the deduplication model's row layout, with authors normalized
    // the same way as the graph results so the author comparison sees both sides alike.
    final Dataset<Row> citationRecords =
        normalizeAuthors(
            payloadsOf(actions, resultClasses()).transform(deduper.model().parseJsonDataset()));
    // A second, pid-only parse of the same payloads, deduplicated by id so later joins on the
    // citation id do not multiply rows.
    final Dataset<Row> citationIds =
        spark
            .read()
            .schema(pidSchema())
            .json(payloadsOf(actions, resultClasses()))
            .select(
                col("id").as(CITATION_ID_FIELD),
                expr(RECORD_PIDS).as(CITATION_PID_FIELD))
            .dropDuplicates(CITATION_ID_FIELD);

    // Persisted because it feeds both the pid links and the report join; deduplicated by id for
    // the same reason as the citation pids.
    final Dataset<Row> resultPids =
        spark
            .read()
            .schema(pidSchema())
            .json(readGraphResults(spark, graphBasePath, graphFormat))
            .select(col("id").as(MATCHED_ID_FIELD), expr(RECORD_PIDS).as(RESULT_PID_FIELD))
            .dropDuplicates(MATCHED_ID_FIELD)
            .persist(StorageLevel.DISK_ONLY());
    // Skipped entirely, replaced by an empty frame of the same shape, when neither benchmark nor
    // pid resolution needs it.
    final Dataset<Row> pidLinks =
        (benchmark || pidResolution)
            ? citationLinks(citationIds, graphPidLinks(resultPids)).persist(StorageLevel.DISK_ONLY())
            : spark.createDataFrame(Collections.emptyList(), LINK_SCHEMA);
    // When a citation shares pids with several results, the smallest result id is taken, so the
    // choice is deterministic: links to r2 and r1 resolve to r1. In a benchmark run no citation is
    // resolved this way.
    final Dataset<Row> pidResolved =
        !benchmark && pidResolution
            ? pidLinks
                .groupBy(col(CITATION_ID_FIELD))
                .agg(min(col(LINKED_ID_FIELD)).as(RESULT_ID_FIELD))
            : spark.createDataFrame(Collections.emptyList(), RESOLUTION_SCHEMA);

    // In a benchmark only citations with a pid link are compared, so every match can be checked;
    // otherwise every citation not already resolved by pid is compared, all of them when the
    // resolution frame is empty.
    final Dataset<Row> comparedRecords =
        benchmark
            ? citationRecords.join(
                pidLinks, citationRecords.col(identifierFieldName).equalTo(pidLinks.col(CITATION_ID_FIELD)), "left_semi")
            : citationRecords.join(
                pidResolved,
                citationRecords.col(identifierFieldName).equalTo(pidResolved.col(CITATION_ID_FIELD)),
                "left_anti");
    final Dataset<Row> citationFields =
        comparedRecords.select(citationFieldColumns(identifierFieldName)).dropDuplicates(CITATION_ID_FIELD);
    // The marker goes on only after `citationFields` is taken, so the reports keep the bare
    // identifier.
    final Dataset<Row> citations =
        comparedRecords.withColumn(
            identifierFieldName,
            concat(lit(CITATION_ID_MARKER), col(identifierFieldName)));

    // Graph results are parsed with the same model and author normalization as the citations, so
    // both sides of the union have the same columns.
    final Dataset<Row> graphResults =
        normalizeAuthors(
            readGraphResults(spark, graphBasePath, graphFormat)
                .transform(deduper.model().parseJsonDataset()));
    // A citation–result pair can meet in several blocks; grouping merges those rows, keeping every
    // clustering name in sorted order and the highest value of each score and of the rule. As
    // strings, titleAndJournal sorts above titleAndAuthor, which sorts above authorsAndJournal, so
    // that is the order the maximum of the rule follows.
    final Dataset<Row> matches =
        graphResults
            .unionByName(citations)
            .transform(deduper.generateClustersWithCollect())
            .flatMap(matchBlockFn(dedupConf, deduper.model().identityFieldPosition()), SparkCompatUtils.encoderFor(matchSchema()))
            .groupBy(col(CITATION_ID_FIELD), col(RESULT_ID_FIELD))
            .agg(
                sort_array(collect_set(col(CLUSTERING_FIELD))).as(CLUSTERINGS_FIELD),
                scoreAggregates());

    // Rank 1 is the best result of each citation; the trailing ascending result id breaks ties on
    // all three scores, so the ranking is repeatable.
    final Dataset<Row> rankedMatches =
        matches.withColumn(
            RANK_FIELD,
            row_number()
                .over(
                    Window.partitionBy(col(CITATION_ID_FIELD))
                        .orderBy(
                            col(SCORE_FIELD).desc(),
                            col(TITLE_SCORE_FIELD).desc(),
                            col(AUTHORS_SCORE_FIELD).desc(),
                            col(RESULT_ID_FIELD).asc())));

    // Pid matches share the column layout of the scored matches and are always ranked first; a
    // citation is never in both sets, as pid-resolved citations are excluded from comparison. The
    // inner join adds the citation's pids, and the left outer join keeps matches whose result has
    // no pid row.
    Dataset<Row> reportedMatches =
        rankedMatches
            .unionByName(pidMatches(pidResolved))
            .join(citationIds, CITATION_ID_FIELD)
            .join(
                resultPids, col(RESULT_ID_FIELD).equalTo(col(MATCHED_ID_FIELD)), "left_outer")
            .withColumn(SHARED_PID_FIELD, expr(SHARED_PID_EXPRESSION))
            .select(reportColumns());
    if (benchmark) {
      // Adds the linked result ids and whether the chosen result is one of them;
      // benchmark-compared citations all have links, so the inner join inside drops none.
      reportedMatches = withPidLinks(reportedMatches, pidLinks);
    }
    // The report is written first and read back below, so the tree evaluation is not recomputed
    // for each later use.
    reportedMatches.write().option("compression", "gzip").mode(SaveMode.Overwrite).parquet(matchesPath);

    // One row per citation, the rank-1 result with its trust; for example a score of 0.87 becomes
    // trust 0.78.
    final Dataset<Row> bestMatches =
        spark
            .read()
            .parquet(matchesPath)
            .where(col(RANK_FIELD).equalTo(1))
            .select(
                col(CITATION_ID_FIELD),
                col(RESULT_ID_FIELD),
                trustOf(col(SCORE_FIELD)).as(TRUST_FIELD))
            .dropDuplicates(CITATION_ID_FIELD);
    // Compared citations with no best match, with their pids; in a regular run the pid-resolved
    // citations were never compared, so they are not reported here.
    citationFields
        .join(bestMatches, citationFields.col(CITATION_ID_FIELD).equalTo(bestMatches.col(CITATION_ID_FIELD)), "left_anti")
        .join(citationIds, CITATION_ID_FIELD)
        .select(unmatchedColumns())
        .write()
        .option("compression", "gzip")
        .mode(SaveMode.Overwrite)
        .parquet(unmatchedPath);

    if (benchmark) {
      reportBenchmark(spark, citationFields.count(), matchesPath, benchmarkPath);
    }

    // Collected to the driver because `isCitationRecord` builds one literal condition per
    // namespace.
    final List<String> namespaces = citationNamespaces(citationIds);
    log.info("citation records are identified in: {}", namespaces);
    final Dataset<Row> relations = readRelations(spark, payloadsOf(actions, relationClasses()));
    // Source first, then target; each pass adds its own trust column and drops unmatched citation
    // endpoints, so a relation survives only if each of its citation endpoints was matched.
    final Dataset<Relation> remapped =
        remapEndpoint(
                remapEndpoint(relations, SOURCE_FIELD, bestMatches, namespaces),
                TARGET_FIELD,
                bestMatches,
                namespaces)
            .transform(SparkMatchMuteCitations::publishedOnce)
            .transform(SparkMatchMuteCitations::stampProvenance)
            .as(Encoders.bean(Relation.class));
    remapped.write().option("compression", "gzip").mode(SaveMode.Overwrite).parquet(outputPath + "/" + RELATION_DIR);
    // Released only after the relations, the last consumer of the actions, have been written.
    actions.unpersist();
  }

  private static Dataset<Row> normalizeAuthors(final Dataset<Row> records) {
    // The UDF is applied to each author string of the array; a null author list stays null.
    return records.withColumn(AUTHORS_FIELD, expr("transform(" + AUTHORS_FIELD + ", a -> " + NORMALIZE_AUTHOR_UDF + "(a))"));
  }

  /**
   * Replaces a citation record identifier occurring on an endpoint of a relation with the one of the
   * graph result it is matched to. Relations whose endpoint names a citation record with no match
   * are dropped.
   */
  private static Dataset<Row> remapEndpoint(
      final Dataset<Row> relations,
      final String endpoint,
      final Dataset<Row> resolution,
      final List<String> namespaces) {
    // Endpoint-specific names keep the source and target passes from clashing when the second join
    // runs on the output of the first.
    final String citationColumn = endpoint + "_" + CITATION_ID_FIELD;
    final String resultColumn = endpoint + "_" + RESULT_ID_FIELD;
    final Dataset<Row> resolved =
        resolution.select(
            col(CITATION_ID_FIELD).as(citationColumn),
            col(RESULT_ID_FIELD).as(resultColumn),
            col(TRUST_FIELD).as(trustColumn(endpoint)));
    // The resolution holds at most one row per citation, so the left outer join does not duplicate
    // relations. The filter keeps a row if its endpoint was resolved or if it lies outside every
    // citation namespace; the trust column is left in place for `publishedOnce`.
    return relations
        .join(
            resolved,
            relations.col(endpoint).equalTo(resolved.col(citationColumn)),
            "left_outer")
        .filter(
            col(resultColumn).isNotNull().or(not(isCitationRecord(endpoint, namespaces))))
        .withColumn(endpoint, coalesce(col(resultColumn), col(endpoint)))
        .drop(citationColumn, resultColumn);
  }

  /**
   * The trust of a relation is the lowest of the trusts of its remapped endpoints, MAX_TRUST for an
   * endpoint left as it was; of the relations sharing the same key only the one with the highest
   * trust is kept.
   */
  private static Dataset<Row> publishedOnce(final Dataset<Row> relations) {
    // Example: a source remapped with trust 0.72 and a target left as it was give least(0.72, 0.9)
    // = 0.72. Two citations remapped to the same result can produce relations with the same key;
    // the window keeps one of them, arbitrary among equal trusts.
    return relations
        .withColumn(
            TRUST_FIELD,
            least(
                coalesce(col(trustColumn(SOURCE_FIELD)), lit(MAX_TRUST)),
                coalesce(col(trustColumn(TARGET_FIELD)), lit(MAX_TRUST))))
        .drop(trustColumn(SOURCE_FIELD), trustColumn(TARGET_FIELD))
        .withColumn(
            RANK_FIELD,
            row_number()
                .over(
                    Window.partitionBy(
                            RELATION_KEY.stream().map(functions::col).toArray(Column[]::new))
                        .orderBy(col(TRUST_FIELD).desc())))
        .where(col(RANK_FIELD).equalTo(1))
        .drop(RANK_FIELD);
  }

  private static Dataset<Row> stampProvenance(final Dataset<Row> relations) {
    // Provenance, source and update time are set uniformly; the timestamp is taken once when the
    // plan is built, so every relation gets the same value. Validated and properties keep their
    // existing values and default to false and an empty list.
    return relations
        .withColumn(DATA_INFO_FIELD, dataInfoOf(col(TRUST_FIELD)))
        .withColumn(COLLECTED_FROM_FIELD, relationField(COLLECTED_FROM_JSON, COLLECTED_FROM_FIELD))
        .withColumn(LAST_UPDATE_FIELD, lit(System.currentTimeMillis()))
        .withColumn(
            VALIDATED_FIELD, coalesce(col(VALIDATED_FIELD), lit(false)))
        .withColumn(PROPERTIES_FIELD,
            coalesce(col(PROPERTIES_FIELD),
                relationField("[]", PROPERTIES_FIELD)))
        .drop(TRUST_FIELD);
  }

  private static Column trustOf(final Column score) {
    // The score is capped at 1 and a null score, as on a pid match, counts as 1, so trust ranges
    // up to `MAX_TRUST`; for example 0.87 × 0.9 = 0.783, rounded to 0.78.
    return round(
        least(lit(1d), coalesce(score, lit(1d))).multiply(MAX_TRUST), 2);
  }

  /** The provenance stamped on the remapped relations, carrying the given trust. */
  private static Column dataInfoOf(final Column trust) {
    // The trust field is replaced with its text form, for example 0.78 becomes "0.78".
    return relationField(DATA_INFO_JSON, DATA_INFO_FIELD).withField(TRUST_FIELD, trust.cast(DataTypes.StringType));
  }

  private static Column relationField(final String json, final String field) {
    // Parsing the literal with the Relation field's own data type makes the column type agree with
    // the bean encoder applied afterwards.
    return from_json(lit(json), RELATION_SCHEMA.apply(field).dataType());
  }

  private static String trustColumn(final String endpoint) {
    return endpoint + "_" + TRUST_FIELD;
  }

  /**
   * The namespaces of the citation records: the prefix of their identifiers up to the first
   * {@link #NAMESPACE_SEPARATOR}, the separator included.
   */
  private static List<String> citationNamespaces(final Dataset<Row> citationIds) {
    // For example an id "ns::123" gives "ns::"; an id without the separator yields itself followed
    // by the separator.
    return citationIds
        .select(concat(substring_index(col(CITATION_ID_FIELD), NAMESPACE_SEPARATOR, 1), lit(NAMESPACE_SEPARATOR)))
        .distinct()
        .as(Encoders.STRING())
        .collectAsList();
  }

  private static Column isCitationRecord(final String endpoint, final List<String> namespaces) {
    // Starting from false means an empty namespace list marks no endpoint as a citation, so no
    // relation is dropped for lacking a match.
    Column citation = lit(false);
    for (String namespace : namespaces) {
      citation = citation.or(col(endpoint).startsWith(namespace));
    }
    return citation;
  }

  /**
   * Evaluates the tree on every pair of a citation record and a graph result of a block, emitting a
   * row for each match; a block lacking either kind of record yields nothing.
   */
  private static FlatMapFunction<Row, Row> matchBlockFn(
      final DedupConfig dedupConf, final int identifierFieldPosition) {
    return (FlatMapFunction<Row, Row>)
        block -> {
          // The block and clustering columns come from `generateClustersWithCollect`; only the
          // part of the clustering name before the first "::" is reported.
          final List<Row> rows = block.getList(block.fieldIndex("block"));
          final String clustering =
              StringUtils.substringBefore(block.getString(block.fieldIndex("clustering")), "::");
          final List<Row> citations = new ArrayList<>();
          final List<Row> results = new ArrayList<>();
          for (Row row : rows) {
            // The prefix added in `run` is the only way the two kinds of record are told apart
            // here.
            if (isCitation(row.getString(identifierFieldPosition))) {
              citations.add(row);
            } else {
              results.add(row);
            }
          }
          if (citations.isEmpty() || results.isEmpty()) {
            return Collections.emptyIterator();
          }

          // One processor per block; each citation is compared with each result but citations are
          // never compared with each other, so the cost per block is citations × results.
          final TreeProcessor treeProcessor = new TreeProcessor(dedupConf);
          final List<Row> matches = new ArrayList<>();
          for (Row citation : citations) {
            for (Row result : results) {
              final TreeStats stats = treeProcessor.evaluateTree(citation, result);
              if (stats.getResult() == MatchType.MATCH) {
                matches.add(
                    matchRow(
                        dedupConf,
                        stats,
                        clustering,
                        citationId(citation.getString(identifierFieldPosition)),
                        result.getString(identifierFieldPosition)));
              }
            }
          }
          return matches.iterator();
        };
  }

  private static Row matchRow(
      final DedupConfig dedupConf,
      final TreeStats stats,
      final String clustering,
      final String citationId,
      final String resultId) {
    // Layout fixed by `matchSchema`: ids, clustering, rule and overall score in the first five
    // slots, then one score per node in `SCORE_NODES` order.
    final Object[] values = new Object[5 + SCORE_NODES.size()];
    values[0] = citationId;
    values[1] = resultId;
    values[2] = clustering;
    values[3] = matchRule(stats);
    double weightedScore = 0;
    double weights = 0;
    int position = 5;
    for (String node : SCORE_NODES.keySet()) {
      final double score = nodeScore(dedupConf, stats, node);
      final double weight = nodeWeight(dedupConf, node);
      // The overall score is the weighted mean of the node scores, unevaluated nodes counting as
      // 0: with six nodes of weight 1 scoring 1, 0.8, 1, 0, 1 and 1 it is 4.8 / 6 = 0.8. With all
      // weights zero the score is 0 rather than a division by zero.
      weightedScore += weight * score;
      weights += weight;
      values[position++] = score;
    }
    values[4] = weights > 0 ? weightedScore / weights : 0;
    return RowFactory.create(values);
  }

  private static String matchRule(final TreeStats stats) {
    // The stats hold only the nodes the tree visited, so presence of a node tells which branch
    // produced the match.
    if (stats.getStats().containsKey(ALL_AUTHORS_NODE)) {
      return AUTHORS_AND_JOURNAL_RULE;
    }
    if (stats.getStats().containsKey(JOURNAL_NODE)) {
      return TITLE_AND_JOURNAL_RULE;
    }
    return TITLE_AND_AUTHOR_RULE;
  }

  /**
   * The score of a node of the tree: 0 when the node was not evaluated, and a negative score counts
   * as 0.
   */
  private static double nodeScore(
      final DedupConfig dedupConf, final TreeStats stats, final String nodeName) {
    final TreeNodeStats nodeStats = stats.getStats().get(nodeName);
    if (nodeStats == null) {
      return 0;
    }
    // The node must exist in the configured tree, as its definition is used without a null check.
    final TreeNodeDef node = dedupConf.decisionTree().get(nodeName);
    final double score = nodeStats.getFinalScore(node.getAggregation());
    return Math.max(score, 0);
  }

  private static double nodeWeight(final DedupConfig dedupConf, final String nodeName) {
    // Only the weight of the node's first field is used, so each scored node needs at least one
    // field.
    return dedupConf.decisionTree().get(nodeName).getFields().get(0).getWeight();
  }

  private static Map<String, String> scoreNodes() {
    // Keys are tree node names, values the report columns; the insertion order fixes the column
    // order shared by `matchSchema`, `matchRow`, `scoreAggregates`, `reportColumns` and
    // `pidMatches`.
    final Map<String, String> nodes = new LinkedHashMap<>();
    nodes.put("titleMatch", TITLE_SCORE_FIELD);
    nodes.put("authorsScore", AUTHORS_SCORE_FIELD);
    nodes.put("yearScore", "yearScore");
    nodes.put("volumeScore", "volumeScore");
    nodes.put("startPageScore", "startPageScore");
    nodes.put("endPageScore", "endPageScore");
    return Collections.unmodifiableMap(nodes);
  }

  private static StructType matchSchema() {
    // Must list the columns in the same positions `matchRow` fills them.
    StructType schema =
        new StructType()
            .add(CITATION_ID_FIELD, DataTypes.StringType)
            .add(RESULT_ID_FIELD, DataTypes.StringType)
            .add(CLUSTERING_FIELD, DataTypes.StringType)
            .add(RULE_FIELD, DataTypes.StringType)
            .add(SCORE_FIELD, DataTypes.DoubleType);
    for (String column : SCORE_NODES.values()) {
      schema = schema.add(column, DataTypes.DoubleType);
    }
    return schema;
  }

  private static Column[] scoreAggregates() {
    final List<Column> aggregates = new ArrayList<>();
    // The maximum of the rule is a string maximum, applied to the rows of one pair merged across
    // blocks.
    aggregates.add(max(col(RULE_FIELD)).as(RULE_FIELD));
    aggregates.add(max(col(SCORE_FIELD)).as(SCORE_FIELD));
    SCORE_NODES
        .values()
        .forEach(column -> aggregates.add(max(col(column)).as(column)));
    return aggregates.toArray(new Column[0]);
  }

  private static Column[] reportColumns() {
    // Final report layout; the pid matches and the scored matches must both supply every column
    // named here.
    final List<Column> columns =
        new ArrayList<>(
            Arrays.asList(
                col(CITATION_ID_FIELD),
                col(CITATION_PID_FIELD),
                col(RESULT_ID_FIELD),
                col(RESULT_PID_FIELD),
                col(SHARED_PID_FIELD),
                col(SCORE_FIELD)));
    SCORE_NODES
        .values()
        .forEach(column -> columns.add(col(column)));
    columns.add(col(RULE_FIELD));
    columns.add(col(CLUSTERINGS_FIELD));
    columns.add(col(RANK_FIELD));
    return columns.toArray(new Column[0]);
  }

  private static Column[] citationFieldColumns(final String identifierFieldName) {
    final List<Column> columns = new ArrayList<>();
    // The identifier is renamed so the citation fields join with the other frames on the shared
    // citation id column.
    columns.add(col(identifierFieldName).as(CITATION_ID_FIELD));
    CITATION_FIELDS.forEach(field -> columns.add(col(field)));
    return columns.toArray(new Column[0]);
  }

  /** The pids of the graph, each linked to the id of the record declaring it. */
  private static Dataset<Row> graphPidLinks(final Dataset<Row> resultPids) {
    // One row per pid key of each graph result; a result with no pids produces no row.
    return resultPids.select(
        col(MATCHED_ID_FIELD).as(LINKED_ID_FIELD),
        explode(expr(pidKeys(RESULT_PID_FIELD))).as(PID_KEY_FIELD));
  }

  /**
   * The citation records resolved by a pid, as matches of the report: no scores, no clusterings,
   * ranked first.
   */
  private static Dataset<Row> pidMatches(final Dataset<Row> pidResolved) {
    // Clusterings get an empty string array and scores nulls, typed so the union by name with the
    // scored matches lines up.
    Dataset<Row> matches =
        pidResolved
            .select(col(CITATION_ID_FIELD), col(RESULT_ID_FIELD))
            .withColumn(CLUSTERINGS_FIELD, array().cast(DataTypes.createArrayType(DataTypes.StringType)))
            .withColumn(RULE_FIELD, lit(PID_LINK_RULE))
            .withColumn(SCORE_FIELD, lit(null).cast(DataTypes.DoubleType));
    for (String column : SCORE_NODES.values()) {
      matches = matches.withColumn(column, lit(null).cast(DataTypes.DoubleType));
    }
    return matches.withColumn(RANK_FIELD, lit(1));
  }

  /** The citation records linked to a graph result by a pid shared between the two. */
  private static Dataset<Row> citationLinks(
      final Dataset<Row> citationIds, final Dataset<Row> graphPidLinks) {
    // A citation with no pid keys produces no row; a citation sharing pids with several results
    // yields one row per result, and distinct removes pairs linked by more than one pid.
    return citationIds
        .select(
            col(CITATION_ID_FIELD),
            explode(expr(pidKeys(CITATION_PID_FIELD))).as(PID_KEY_FIELD))
        .join(graphPidLinks, PID_KEY_FIELD)
        .select(col(CITATION_ID_FIELD), col(LINKED_ID_FIELD))
        .distinct();
  }

  private static Dataset<Row> withPidLinks(
      final Dataset<Row> matches, final Dataset<Row> pidLinks) {
    // All the results each citation links to, so `goodMatch` is true when the chosen result is any
    // of them.
    final Dataset<Row> linked =
        pidLinks
            .groupBy(col(CITATION_ID_FIELD))
            .agg(sort_array(collect_set(col(LINKED_ID_FIELD))).as(LINKED_IDS_FIELD));
    return matches
        .join(linked, CITATION_ID_FIELD)
        .withColumn(
            GOOD_MATCH_FIELD, array_contains(col(LINKED_IDS_FIELD), col(RESULT_ID_FIELD)));
  }

  /**
   * Precision against the pids: the share of the matched citation records that are matched to a
   * result they link to by a pid; recall: the same count over all the compared citation records.
   */
  private static void reportBenchmark(
      final SparkSession spark,
      final long citations,
      final String matchesPath,
      final String benchmarkPath) {
    // Reads the stored report rather than recomputing the matches; in a benchmark run there are no
    // pid matches, so each rank-1 row is one matched citation.
    final Dataset<Row> best =
        spark.read().parquet(matchesPath).where(col(RANK_FIELD).equalTo(1));
    final long matched = best.count();
    final long good = best.where(col(GOOD_MATCH_FIELD)).count();
    // Example: 100 compared citations, 80 matched, 60 good give 20 bad, 20 unmatched, precision
    // 0.75 and recall 0.6; a zero denominator yields 0.
    final Row outcome =
        RowFactory.create(
            citations,
            matched,
            good,
            matched - good,
            citations - matched,
            matched > 0 ? (double) good / matched : 0,
            citations > 0 ? (double) good / citations : 0);
    // A single-row summary, printed to the driver log and stored under the benchmark directory.
    final Dataset<Row> summary = spark.createDataFrame(Collections.singletonList(outcome), BENCHMARK_SCHEMA);
    summary.show(false);
    summary.write().mode(SaveMode.Overwrite).parquet(benchmarkPath);
  }

  private static Column[] unmatchedColumns() {
    final List<Column> columns = new ArrayList<>();
    columns.add(col(CITATION_ID_FIELD));
    CITATION_FIELDS.forEach(field -> columns.add(col(field)));
    columns.add(col(CITATION_PID_FIELD));
    return columns.toArray(new Column[0]);
  }

  private static boolean isCitation(final String identifier) {
    return identifier.startsWith(CITATION_ID_MARKER);
  }

  private static String citationId(final String identifier) {
    // Assumes the identifier carries the marker, as `matchBlockFn` only calls this for rows that
    // passed `isCitation`.
    return identifier.substring(CITATION_ID_MARKER.length());
  }

  private String resolveActionSetPath() {
    // An explicit path wins; otherwise both the actionset id and the lookup address are required,
    // and the path comes from the latest rawset known for that id.
    if (StringUtils.isNotBlank(actionSetPath)) {
      return actionSetPath;
    }
    if (StringUtils.isBlank(actionSetId)) {
      throw new IllegalArgumentException("either actionSetPath or actionSetId must be provided");
    }
    if (StringUtils.isBlank(isLookUpUrl)) {
      throw new IllegalArgumentException(
          "isLookUpUrl is required to resolve the actionSetId: '" + actionSetId + "'");
    }
    return new ISClient(isLookUpUrl).getLatestRawsetPath(actionSetId);
  }

  /** The graph results to match against, leaving out the deleted and the invisible ones. */
  private static Dataset<String> readGraphResults(
      final SparkSession spark, final String graphBasePath, final GraphFormat graphFormat)
      throws IOException {
    // Throws when none of the result entity directories exists.
    final List<String> paths = graphPaths(spark, graphBasePath);
    log.info("reading graph results from: {}", paths);
    // Both readers produce one JSON string per record, so the model parses either format the same
    // way.
    return graphFormat == GraphFormat.parquet
        ? readParquetResults(spark, paths)
        : readJsonResults(spark, paths);
  }

  private static List<String> graphPaths(final SparkSession spark, final String graphBasePath)
      throws IOException {
    final FileSystem fs = FileSystem.get(spark.sparkContext().hadoopConfiguration());
    final List<String> paths = new ArrayList<>();
    // Missing entity directories are skipped with a warning, so a graph may hold only some result
    // types.
    for (String entityType : RESULT_TYPES) {
      final String path = DedupUtility.createEntityPath(graphBasePath, entityType);
      if (fs.exists(new Path(path))) {
        paths.add(path);
      } else {
        log.warn("missing graph entity path: '{}'", path);
      }
    }
    if (paths.isEmpty()) {
      throw new IllegalArgumentException("no result entities found in: " + graphBasePath);
    }
    return paths;
  }

  /** Reads the JSON results, leaving out the deleted and the invisible records. */
  private static Dataset<String> readJsonResults(
      final SparkSession spark, final List<String> paths) {
    // Only the flags are parsed, the raw line is kept untouched for the model to parse later.
    return spark
        .read()
        .textFile(paths.toArray(new String[0]))
        .select(col("value"), expr("from_json(value, '" + DATA_INFO_SCHEMA + "')." + DATA_INFO_FIELD).as(DATA_INFO_FIELD))
        .where(IN_THE_GRAPH)
        .select(col("value"))
        .as(Encoders.STRING());
  }

  /**
   * Reads the Parquet results as JSON strings, leaving out the deleted and the invisible records.
   */
  private static Dataset<String> readParquetResults(
      final SparkSession spark, final List<String> paths) {
    Dataset<String> results = null;
    for (String path : paths) {
      // Each entity directory is read separately because the entity types have different columns;
      // turning each row into JSON makes the union of their outputs possible.
      final Dataset<String> records =
          spark
              .read()
              .parquet(path)
              .where(IN_THE_GRAPH)
              .select(to_json(struct(col("*"))).as("value"))
              .as(Encoders.STRING());
      results = results == null ? records : results.union(records);
    }
    // Never null, since `graphPaths` returns at least one path.
    return results;
  }

  private static Dataset<Row> readActionSet(
      final SparkSession spark, final String actionSetPath) {
    // The sequence file keys are ignored; each value holds one atomic action as JSON.
    final JavaRDD<String> rdd =
        JavaSparkContext.fromSparkContext(spark.sparkContext())
            .sequenceFile(actionSetPath, Text.class, Text.class)
            .map(pair -> pair._2().toString());
    return spark
        .createDataset(rdd.rdd(), Encoders.STRING())
        .select(expr("from_json(value, '" + ATOMIC_ACTION_SCHEMA + "') as atomic_action"))
        .select("atomic_action.*");
  }

  private static Dataset<String> payloadsOf(
      final Dataset<Row> actions, final Object[] classes) {
    // Selects the payloads whose declared class is one of the given class names.
    return actions
        .where(col("clazz").isin(classes))
        .select(col("payload"))
        .as(Encoders.STRING());
  }

  private static String pidKeys(final String pids) {
    // Builds a key "classid:value" per pid with the value lowercased, so "doi" with "10.1/ABC"
    // gives "doi:10.1/abc"; missing parts become empty text instead of nulling the key.
    return "transform("
        + pids
        + ", p -> concat(coalesce(p.qualifier.classid, ''), ':', lower(coalesce(p.value, ''))))";
  }

  /** Only the id and the fields able to hold the pids are kept. */
  private static StructType pidSchema() {
    // Restricting the read schema lets the JSON reader extract only these three fields from the
    // full result records.
    final StructType result = Encoders.bean(Result.class).schema();
    return new StructType(
        new StructField[] {result.apply("id"), result.apply("pid"), result.apply("instance")});
  }

  /** All the relations are read, as an endpoint of any class may name a citation record. */
  private static Dataset<Row> readRelations(
      final SparkSession spark, final Dataset<String> payloads) {
    // Payloads are read with the Relation bean schema so the remapped rows can be encoded back as
    // Relation.
    return spark.read().schema(Encoders.bean(Relation.class).schema()).json(payloads);
  }

  private static Object[] resultClasses() {
    // Canonical class names of the four result entity types plus the generic Result class, matched
    // against the `clazz` of each action.
    final List<String> classes =
        RESULT_TYPES.stream()
            .map(t -> ModelSupport.entityTypes.get(EntityType.valueOf(t)).getCanonicalName())
            .collect(Collectors.toList());
    classes.add(Result.class.getCanonicalName());
    return classes.toArray();
  }

  private static Object[] relationClasses() {
    return new Object[] {Relation.class.getCanonicalName()};
  }

  private static DedupConfig loadDedupConfig() throws IOException {
    // The configuration is read as UTF-8 text and the stream is closed by the try block.
    try (InputStream conf = SparkMatchMuteCitations.class.getResourceAsStream(DEDUP_CONF_RESOURCE)) {
      return DedupConfig.load(IOUtils.toString(conf, StandardCharsets.UTF_8));
    }
  }

  /**
   * Constant names are the values accepted by the graphFormat option.
   */
  public enum GraphFormat {
    json,
    parquet
  }
}
