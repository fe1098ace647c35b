/*
 * Fills in missing ORCID identifiers of result authors through co-authorship. It reads the authors
 * of every result type, with the earlier delta overlaid on the graph. From them it builds a view
 * of ORCID pairs that have published together and a view pairing each author without ORCID with
 * each ORCID author of the same result. Joining the two views on the known co-author and the
 * normalized name gives ranked candidate ORCIDs per unresolved author, which are written under the
 * working dir and then filtered into assignments that become new orcid_pending pids in the target
 * delta. With --resume, views and matches already on disk are reused instead of rebuilt.
 */
package eu.bratavex.dhp.orcidpropagation;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.count;
import static org.apache.spark.sql.functions.expr;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.min;

import eu.bratavex.dhp.application.PicocliRunner;
import eu.bratavex.dhp.common.HdfsSupport;
import eu.bratavex.dhp.common.SparkSessionSupport;
import eu.bratavex.dhp.common.author.AuthorNames;
import eu.bratavex.dhp.enrich.graph.AuthorPid;
import eu.bratavex.dhp.enrich.graph.GraphAuthorsDelta;
import eu.bratavex.dhp.enrich.graph.ResultAuthorPids;
import eu.bratavex.dhp.enrich.graph.ResultAuthors;
import eu.bratavex.dhp.orcidpropagation.beans.AuthorRank;
import eu.bratavex.dhp.orcidpropagation.beans.CandidateLink;
import eu.bratavex.dhp.orcidpropagation.beans.CandidateMatch;
import eu.bratavex.dhp.orcidpropagation.beans.CoAuthorsRelation;
import eu.bratavex.dhp.orcidpropagation.beans.CoAuthorsUnknownRelation;
import eu.bratavex.dhp.orcidpropagation.beans.OrcidAssignment;
import eu.bratavex.dhp.orcidpropagation.beans.ResultOrcidEnrichment;
import eu.bratavex.dhp.orcidpropagation.beans.UnknownAuthorMatches;
import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.common.ModelSupport;
import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.schema.oaf.DataInfo;
import eu.bratavex.dhp.schema.oaf.StructuredProperty;
import eu.bratavex.dhp.schema.sx.OafUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.MapGroupsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import scala.Tuple2;

/**
 * Picocli binds the command line options onto the fields below before run is called; graphPath,
 * targetPath and workingDir are required, while deltaPath may be left unset.
 */
@CommandLine.Command(
        name = "propagate-coauthorship",
        mixinStandardHelpOptions = true,
        description = "Propagates the ORCID of an author to the results of the authors it has published with.")
public class SparkCoautorshipPropagationJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SparkCoautorshipPropagationJob.class);

    /**
     * Accepted format of the dateofacceptance values; any other value is treated as a missing date.
     */
    private static final String DATE_PATTERN =
            "^[0-9]{4}-[0-9]{2}-[0-9]{2}(T[0-9]{2}:[0-9]{2}:[0-9]{2}([.][0-9]+)?(Z|[+-][0-9]{2}:[0-9]{2})?)?$";

    /**
     * Takes an explicit true or false value (arity 1) and is passed to
     * SparkSessionSupport.runWithSparkSession together with the configuration.
     */
    @CommandLine.Option(
            names = "--isSparkSessionManaged",
            arity = "1",
            description = "whether the spark session is managed by this job (default: ${DEFAULT-VALUE})")
    private boolean isSparkSessionManaged = true;

    @CommandLine.Option(names = "--graphPath", required = true, description = "the path of the graph to be enriched")
    private String graphPath;

    /**
     * Optional, and passed unchanged to GraphAuthorsDelta both when authors are read and when the
     * new delta is written, so an unset value reaches those calls as null.
     */
    @CommandLine.Option(
            names = "--deltaPath",
            description =
                    "the results changed by the previous steps of the enrichment chain, overriding by id the ones of the graph, see GraphAuthorsDelta")
    private String deltaPath;

    @CommandLine.Option(
            names = "--targetPath",
            required = true,
            description = "the path of the delta produced by this step")
    private String targetPath;

    @CommandLine.Option(names = "--workingDir", required = true, description = "the working dir")
    private String workingDir;

    /**
     * With true, each of the three views under workingDir is read back instead of rebuilt when it
     * already holds part files; a view left by a run on other inputs would be reused as it is.
     */
    @CommandLine.Option(
            names = "--resume",
            arity = "1",
            description = "reuse the intermediate views already materialized under the working dir (default: ${DEFAULT-VALUE})")
    private boolean resume = false;

    /**
     * Hands the arguments to PicocliRunner, which parses them into this command and runs it.
     */
    public static void main(final String[] args) {
        PicocliRunner.run(new SparkCoautorshipPropagationJob(), args);
    }

    /**
     * Logs the parsed options and delegates to the static run inside a session from
     * SparkSessionSupport; the new SparkConf takes its settings from the spark properties set at
     * submit time.
     */
    @Override
    public void run() {

        log.info("graphPath: {}", graphPath);
        log.info("deltaPath: {}", deltaPath);
        log.info("targetPath: {}", targetPath);
        log.info("workingDir: {}", workingDir);
        log.info("resume: {}", resume);

        SparkConf conf = new SparkConf();

        SparkSessionSupport.runWithSparkSession(
                conf, isSparkSessionManaged, spark -> run(spark, graphPath, deltaPath, targetPath, workingDir, resume));
    }

    /**
     * Runs the view-building steps unless their output can be reused, then always runs the
     * enrichment; enrichGraph reads matchesPath from storage rather than an in-memory dataset, so
     * the matches must be written first.
     */
    private static void run(
            SparkSession spark, String graphPath, String deltaPath, String targetPath, String workingDir,
            boolean resume) {

        spark.sparkContext().setLogLevel("WARN");

        // Registered before any selectExpr that calls normalizeName; both the ORCID authors and
        // the authors without ORCID go through it, so the later equality join on fullname compares
        // names normalized in the same way.
        spark.udf()
                .register(
                        "normalizeName",
                        (UDF1<String, String>) AuthorNames::normalize,
                        DataTypes.StringType);

        Configuration hadoopConf = spark.sparkContext().hadoopConfiguration();

        // The matches view is partitioned by result type, which is why isNonEmpty also looks one
        // directory level down.
        String coauthorsPath = workingDir + "/coauthors";
        String unknownPath = workingDir + "/coauthorsUnknown";
        String matchesPath = workingDir + "/coauthorsMatches";

        // Once the matches exist, both views and the read of the graph are skipped entirely.
        if (resume && isNonEmpty(matchesPath, hadoopConf)) {
            log.info("resume: reusing {}", matchesPath);
        } else {
            Dataset<Row> result = readAuthors(spark, graphPath, deltaPath);

            // Each view is reused on its own, so after a run that wrote coauthors but not
            // coauthorsUnknown only the latter is rebuilt.
            Dataset<CoAuthorsRelation> coauthors = resume && isNonEmpty(coauthorsPath, hadoopConf)
                    ? readView(spark, coauthorsPath, CoAuthorsRelation.class)
                    : buildCoauthorsView(result, coauthorsPath);

            Dataset<CoAuthorsUnknownRelation> unknown = resume && isNonEmpty(unknownPath, hadoopConf)
                    ? readView(spark, unknownPath, CoAuthorsUnknownRelation.class)
                    : buildUnknownCoauthorsView(result, unknownPath);

            // Both views stay persisted on disk until this step has written the matches, so
            // neither is recomputed from the graph for the join.
            buildUnknownAuthorMatches(coauthors, unknown, matchesPath);

            // Blocking unpersist frees the disk copies before the enrichment pass starts.
            coauthors.unpersist(true);
            unknown.unpersist(true);
        }

        enrichGraph(spark, matchesPath, graphPath, deltaPath, targetPath);
    }

    /**
     * A view counts as present when part files exist at its root (plain writes) or in one
     * subdirectory (the partitionBy layout of the matches); a directory holding no part files
     * counts as absent.
     */
    private static boolean isNonEmpty(String path, Configuration conf) {
        return HdfsSupport.exists(path + "/part-*", conf) || HdfsSupport.exists(path + "/*/part-*", conf);
    }

    /**
     * Reading with the bean encoder's schema instead of inferring one keeps columns and types
     * aligned with the bean, so .as(encoder) resolves; the result is persisted on disk like a
     * freshly built view.
     */
    private static <T> Dataset<T> readView(SparkSession spark, String path, Class<T> clazz) {
        log.info("resume: reusing {}", path);
        Encoder<T> encoder = Encoders.bean(clazz);
        return spark.read().schema(encoder.schema()).json(path)
                .as(encoder)
                .persist(StorageLevel.DISK_ONLY());
    }

    /**
     * Each result entity type contributes one dataset tagged with its name in resulttype, and
     * records flagged deleted by inference or invisible are dropped, a missing flag counting as
     * false. union matches columns by position, so every branch selects the same four columns in
     * the same order. An empty set of result types raises IllegalStateException.
     */
    static Dataset<Row> readAuthors(SparkSession spark, String graphPath, String deltaPath) {
        return ModelSupport.entityTypes.keySet().stream()
                .filter(ModelSupport::isResult)
                .map(e -> GraphAuthorsDelta
                        .readAuthorsOverlaid(spark, graphPath, deltaPath, e)
                        .filter(
                                "coalesce(dataInfo.deletedbyinference, false) = false"
                                        + " and coalesce(dataInfo.invisible, false) = false")
                        .select(
                                col("id"),
                                col("author"),
                                col("dateofacceptance"),
                                lit(e.name()).as("resulttype")))
                .reduce(Dataset::union)
                .orElseThrow(() -> new IllegalStateException("no result type to read"));
    }

    /**
     * Produces one row per ordered pair of different ORCIDs that co-occur in a result, in both
     * directions, so authors X and Y of one result give (X,Y) and (Y,X); weight counts the results
     * they share, and minDate and maxDate bound their valid acceptance dates.
     */
    private static Dataset<CoAuthorsRelation> buildCoauthorsView(Dataset<Row> result, String outputPath) {

        log.info("building coauthors view at {}", outputPath);

        // Keeps only authors carrying an orcid or orcid_pending pid, comparing the class id
        // lower-cased; a dateofacceptance not matching DATE_PATTERN becomes null, so min and max
        // later compare only well-formed ISO strings.
        Dataset<Row> orcidAuthors = result
                .selectExpr(
                        "id",
                        "explode(transform("
                                + "  filter(author, a -> size(filter(a.pid, p -> lower(p.qualifier.classid) in ('orcid','orcid_pending'))) > 0),"
                                + "  a -> named_struct("
                                + "    'fullname', a.fullname,"
                                + "    'orcid', "
                                + CoAuthorshipUtils.orcidCaseExpr("a")
                                + "  ))) as author",
                        "case when dateofacceptance.value rlike '" + DATE_PATTERN
                                + "' then dateofacceptance.value else null end as dateofacceptance")
                .selectExpr(
                        "id",
                        "named_struct('fullname', normalizeName(author.fullname), 'orcid', author.orcid) as author",
                        "dateofacceptance");

        // homonyms is the number of distinct ORCIDs sharing one normalized name, e.g. two people
        // normalized to the same name with different ORCIDs give 2; rows whose orcid is null are
        // not counted.
        Dataset<Row> homonymy = orcidAuthors
                .filter("author.orcid is not null")
                .groupBy(expr("author.fullname").as("fullname"))
                .agg(expr("size(collect_set(author.orcid))").as("homonyms"));
        // The left join keeps authors whose name got no homonymy row, such as a null fullname, and
        // coalesce turns their count into 0.
        Dataset<Row> authors = orcidAuthors
                .join(homonymy, orcidAuthors.col("author.fullname").equalTo(homonymy.col("fullname")), "left")
                .selectExpr(
                        "id",
                        "named_struct('fullname', author.fullname, 'orcid', author.orcid, 'homonyms', coalesce(homonyms, 0)) as author",
                        "dateofacceptance");
        Dataset<Row> a = authors.as("a");
        Dataset<Row> b = authors.as("b");
        // Self-join on the result id; requiring different ORCIDs removes the pairing of an author
        // with itself. distinct drops repeats inside one result, so each result adds at most one
        // row per pair of author structs to the weight.
        Dataset<Row> coauthorships = a
                .join(
                        b,
                        expr("a.id = b.id"
                                + " and a.author.orcid is not null"
                                + " and b.author.orcid is not null"
                                + " and a.author.orcid != b.author.orcid"))
                .selectExpr("a.id as id", "a.author as a1", "b.author as a2", "a.dateofacceptance as dateofacceptance")
                .distinct();
        // Example: a pair sharing three results dated 2019-05-01, 2020-01-01 and an invalid date
        // gets minDate 2019-05-01, maxDate 2020-01-01 and weight 3, since count(lit(1)) counts
        // rows whatever their date. Persisting before the write lets the write materialize the
        // view and the matches step reuse it.
        Dataset<CoAuthorsRelation> coauthors = coauthorships
                .groupBy(col("a1"), col("a2"))
                .agg(
                        min("dateofacceptance").as("minDate"),
                        max("dateofacceptance").as("maxDate"),
                        count(lit(1)).as("weight"))
                .as(Encoders.bean(CoAuthorsRelation.class))
                .persist(StorageLevel.DISK_ONLY());

        coauthors.write().mode(SaveMode.Overwrite).option("compression", "gzip").json(outputPath);

        return coauthors;
    }

    /**
     * Pairs every author without an ORCID in a result with every author that has one in the same
     * result; a result with m unknown and n ORCID authors yields m times n rows, and one with no
     * ORCID author yields none.
     */
    private static Dataset<CoAuthorsUnknownRelation> buildUnknownCoauthorsView(Dataset<Row> result, String outputPath) {

        log.info("building coauthorsUnknown view at {}", outputPath);

        // rank is kept so the unresolved author can be found again in the author list; the date
        // goes through the same DATE_PATTERN check as in the coauthors view.
        Dataset<Row> results = result.selectExpr(
                "id",
                "resulttype",
                "case when dateofacceptance.value rlike '" + DATE_PATTERN
                        + "' then dateofacceptance.value else null end as date",
                "transform(author, a -> named_struct("
                        + "  'fullname', a.fullname,"
                        + "  'rank', a.rank,"
                        + "  'orcid', "
                        + CoAuthorshipUtils.orcidCaseExpr("a")
                        + ")) as authors");

        Dataset<Row> orcidCoauthor = results.selectExpr(
                "id", "explode(filter(authors, a -> a.orcid is not null)) as orcidAuthor");

        // Only the unknown side is name-normalized, because that side is joined by name against
        // the already normalized a2.fullname; the ORCID author is joined by ORCID only.
        Dataset<Row> unknownCoauthor = results
                .selectExpr("id", "resulttype", "date", "explode(filter(authors, a -> a.orcid is null)) as unknownAuthor")
                .selectExpr(
                        "id",
                        "resulttype",
                        "date",
                        "named_struct('fullname', normalizeName(unknownAuthor.fullname), "
                                + "'rank', unknownAuthor.rank, 'orcid', unknownAuthor.orcid) as unknownAuthor");

        // Persisted on disk because the matches step scans it again after this write.
        Dataset<CoAuthorsUnknownRelation> unknown = unknownCoauthor
                .join(orcidCoauthor, "id")
                .select("id", "resulttype", "date", "unknownAuthor", "orcidAuthor")
                .as(Encoders.bean(CoAuthorsUnknownRelation.class))
                .persist(StorageLevel.DISK_ONLY());

        unknown
                .write()
                .mode(SaveMode.Overwrite)
                .option("compression", "gzip")
                .json(outputPath);

        return unknown;
    }

    /**
     * A candidate arises when an unknown author's ORCID co-author in this result has, in some
     * result, published with an ORCID holder whose normalized name equals the unknown author's;
     * the candidate is that holder's ORCID, and the co-author is the linking ORCID.
     */
    private static void buildUnknownAuthorMatches(
            Dataset<CoAuthorsRelation> coauthors, Dataset<CoAuthorsUnknownRelation> unknown, String outputPath) {

        log.info("building coauthorsMatches view at {}", outputPath);

        // joinWith keeps both beans whole in a tuple, so the flatMap can read fields from either
        // side.
        Dataset<CandidateLink> links = unknown
                .joinWith(
                        coauthors,
                        unknown.col("orcidAuthor.orcid").equalTo(coauthors.col("a1.orcid"))
                                .and(unknown.col("unknownAuthor.fullname")
                                        .equalTo(coauthors.col("a2.fullname"))),
                        "inner")
                .flatMap(
                        (FlatMapFunction<Tuple2<CoAuthorsUnknownRelation, CoAuthorsRelation>, CandidateLink>)
                                t -> {
                                    CoAuthorsUnknownRelation u = t._1();
                                    CoAuthorsRelation c = t._2();

                                    String unknownName = u.getUnknownAuthor().getFullname();
                                    String candidateName = c.getA2().getFullname();

                                    // Blank names would match every other blank name, so they
                                    // yield no link.
                                    if (StringUtils.isBlank(unknownName) || StringUtils.isBlank(candidateName)) {
                                        return Collections.emptyIterator();
                                    }

                                    // Confidence is 1.0 when the names are equal ignoring case;
                                    // otherwise no link is emitted.
                                    Optional<Double> confidence = unknownName.equalsIgnoreCase(candidateName)
                                            ? Optional.of(1.0)
                                            : Optional.empty();

                                    if (!confidence.isPresent()) {
                                        return Collections.emptyIterator();
                                    }

                                    // Carries the result, the unresolved author, the candidate and
                                    // the statistics of this one linking pair; links for the same
                                    // candidate through other co-authors are merged later.
                                    CandidateLink cl = new CandidateLink();
                                    cl.setId(u.getId());
                                    cl.setResulttype(u.getResulttype());
                                    cl.setUnknownFullname(unknownName);
                                    cl.setUnknownRank(u.getUnknownAuthor().getRank());
                                    cl.setResultDate(u.getDate());
                                    cl.setCandidateOrcid(c.getA2().getOrcid());
                                    cl.setCandidateFullname(candidateName);
                                    cl.setCandidateHomonyms(c.getA2().getHomonyms());
                                    cl.setLinkingOrcid(u.getOrcidAuthor().getOrcid());
                                    cl.setWeight(c.getWeight());
                                    cl.setMinDate(c.getMinDate());
                                    cl.setMaxDate(c.getMaxDate());
                                    cl.setConfidence(confidence.get());
                                    return Collections.singletonList(cl).iterator();
                                },
                        Encoders.bean(CandidateLink.class));

        // The key id::rank::fullname gives one group per unresolved author slot of a result, e.g.
        // R::3::j smith, and the rank separates two people with the same name in one result. Null
        // outputs are filtered out, and partitionBy writes one subdirectory per result type,
        // leaving resulttype out of the JSON rows.
        links
                .groupByKey(
                        (MapFunction<CandidateLink, String>) cl -> cl.getId()
                                + "::"
                                + cl.getUnknownRank()
                                + "::"
                                + cl.getUnknownFullname(),
                        Encoders.STRING())
                .mapGroups(
                        (MapGroupsFunction<String, CandidateLink, UnknownAuthorMatches>)
                                (k, it) -> aggregateCandidates(it),
                        Encoders.bean(UnknownAuthorMatches.class))
                .filter((FilterFunction<UnknownAuthorMatches>) Objects::nonNull)
                .write()
                .partitionBy("resulttype")
                .mode(SaveMode.Overwrite)
                .option("compression", "gzip")
                .json(outputPath);
    }

    /**
     * Folds the links of one unresolved author into one record with one entry per candidate ORCID,
     * best first. Example: co-authors A and B; A shared 4 results with candidate X and 1 with Y, B
     * shared 2 with X. X gets weight 6 and sharedCoauthors 2, Y weight 1 and sharedCoauthors 1, so
     * X comes first. An empty group returns null.
     */
    private static UnknownAuthorMatches aggregateCandidates(Iterator<CandidateLink> it) {
        if (!it.hasNext()) {
            return null;
        }

        // The first link supplies the fields shared by the whole group: result id, type, date and
        // the unresolved name and rank.
        CandidateLink cl = it.next();

        AuthorRank unresolved = new AuthorRank();
        unresolved.setFullname(cl.getUnknownFullname());
        unresolved.setRank(cl.getUnknownRank());
        // orcid stays null because this is the author being resolved.
        unresolved.setOrcid(null);

        UnknownAuthorMatches out = new UnknownAuthorMatches();
        out.setId(cl.getId());
        out.setResulttype(cl.getResulttype());
        out.setDate(cl.getResultDate());
        out.setUnresolved(unresolved);

        // LinkedHashMap keeps candidates in arrival order, so ties in the later stable sort keep
        // that order; the second map gathers the distinct linking ORCIDs of each candidate.
        Map<String, CandidateMatch> byOrcid = new LinkedHashMap<>();
        Map<String, Set<String>> linkingByOrcid = new HashMap<>();

        // The body handles the link already fetched before testing hasNext, so the first link is
        // not skipped.
        while (true) {
            String orcid = cl.getCandidateOrcid();
            // A missing weight adds nothing to the sum.
            long weight = cl.getWeight() == null ? 0L : cl.getWeight();

            CandidateMatch cm = byOrcid.get(orcid);
            if (cm == null) {
                cm = new CandidateMatch();
                cm.setOrcid(orcid);
                cm.setFullname(cl.getCandidateFullname());
                cm.setHomonyms(cl.getCandidateHomonyms());
                cm.setConfidence(cl.getConfidence());
                cm.setWeight(weight);
                cm.setMinDate(cl.getMinDate());
                cm.setMaxDate(cl.getMaxDate());
                byOrcid.put(orcid, cm);
                linkingByOrcid.put(orcid, new HashSet<>());
            } else {
                // A repeated candidate keeps the name and homonym count of its first link and
                // widens its statistics: highest confidence, summed weight, earliest minDate and
                // latest maxDate.
                cm.setConfidence(Math.max(cm.getConfidence(), cl.getConfidence()));
                cm.setWeight(cm.getWeight() + weight);
                cm.setMinDate(minDate(cm.getMinDate(), cl.getMinDate()));
                cm.setMaxDate(maxDate(cm.getMaxDate(), cl.getMaxDate()));
            }

            // The set counts each linking ORCID once however many links it produced.
            if (cl.getLinkingOrcid() != null) {
                linkingByOrcid.get(orcid).add(cl.getLinkingOrcid());
            }

            if (!it.hasNext()) {
                break;
            }

            cl = it.next();
        }

        // Descending by confidence, then by number of distinct linking co-authors; the first
        // element becomes the best match in resolveAssignments.
        Comparator<CandidateMatch> c = Comparator.comparing(CandidateMatch::getConfidence)
                .thenComparing(CandidateMatch::getSharedCoauthors);
        c = c.reversed();

        // sharedCoauthors is set in map before sorted compares it, since sorted receives every
        // mapped element before ordering them.
        List<CandidateMatch> matches = byOrcid.entrySet().stream()
                .map(e -> {
                    String orcid = e.getKey();
                    CandidateMatch cm = e.getValue();
                    cm.setSharedCoauthors((long) linkingByOrcid.get(orcid).size());
                    return cm;
                })
                .sorted(c)
                .collect(Collectors.toList());

        out.setMatches(matches);

        return out;
    }

    /**
     * Null-tolerant earliest of two dates compared as strings, which orders them correctly because
     * they passed DATE_PATTERN: minDate(null, "2020-01-01") gives "2020-01-01" and
     * minDate("2019-12-31", "2020-01-01") gives "2019-12-31".
     */
    private static String minDate(String a, String b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * Mirror of minDate returning the later date; two nulls give null.
     */
    private static String maxDate(String a, String b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) >= 0 ? a : b;
    }

    /**
     * For each result type, groups that type's matches by result id into assignments, joins them
     * with the overlaid authors of the same type and passes the pids actually added, with the
     * delta read for the type, to GraphAuthorsDelta.write.
     */
    private static void enrichGraph(
            SparkSession spark, String matchesPath, String graphPath, String deltaPath, String targetPath) {

        // The bean schema includes resulttype, which Spark fills from the partition directories
        // written by the matches step.
        Dataset<UnknownAuthorMatches> allMatches = spark
                .read()
                .schema(Encoders.bean(UnknownAuthorMatches.class).schema())
                .json(matchesPath)
                .as(Encoders.bean(UnknownAuthorMatches.class));

        for (EntityType e : ModelSupport.entityTypes.keySet()) {
            if (!ModelSupport.isResult(e)) {
                continue;
            }

            log.info("enriching {} with matched orcids -> {}", e.name(), targetPath + "/" + e.name());

            // Grouping by id gathers every unresolved author of one result, which the uniqueness
            // check in resolveAssignments needs.
            Dataset<ResultOrcidEnrichment> enrichments = allMatches.filter(col("resulttype").equalTo(e.name()))
                    .groupByKey(
                            (MapFunction<UnknownAuthorMatches, String>) UnknownAuthorMatches::getId,
                            Encoders.STRING())
                    .mapGroups(
                            (MapGroupsFunction<String, UnknownAuthorMatches, ResultOrcidEnrichment>) SparkCoautorshipPropagationJob::resolveAssignments,
                            Encoders.bean(ResultOrcidEnrichment.class));

            Dataset<ResultAuthors> ofThisType = GraphAuthorsDelta.readAuthorsOverlaid(spark, graphPath, deltaPath, e);

            // The inner join keeps only results that have matches, and the filter drops those
            // where no pid was added, so only results gaining a pid reach the write as additions.
            Dataset<ResultAuthorPids> added = ofThisType
                    .joinWith(enrichments, ofThisType.col("id").equalTo(enrichments.col("id")), "inner")
                    .map(
                            (MapFunction<Tuple2<ResultAuthors, ResultOrcidEnrichment>, ResultAuthorPids>) t ->
                                    ResultAuthorPids.newInstance(
                                            t._1().getId(),
                                            enrichAuthors(t._1().getAuthor(), t._2().getAssignments())),
                            Encoders.bean(ResultAuthorPids.class))
                    .filter((FilterFunction<ResultAuthorPids>) r -> !r.getAuthors().isEmpty());

            GraphAuthorsDelta.write(added, GraphAuthorsDelta.read(spark, deltaPath, e), targetPath, e);
        }
    }

    /**
     * Picks at most one ORCID per unresolved author of the result, then drops any ORCID picked for
     * more than one author. Entries with no matches, no unresolved author or a best match without
     * ORCID are skipped.
     */
    static ResultOrcidEnrichment resolveAssignments(String id, Iterator<UnknownAuthorMatches> it) {
        List<OrcidAssignment> candidates = new ArrayList<>();

        while (it.hasNext()) {
            UnknownAuthorMatches m = it.next();

            if (m.getMatches() == null || m.getMatches().isEmpty()) {
                continue;
            }

            if (m.getUnresolved() == null) {
                continue;
            }

            CandidateMatch best = m.getMatches().get(0);

            if (best.getOrcid() == null) {
                continue;
            }

            // With one candidate the pick needs low ambiguity: homonyms 1 passes, homonyms 3
            // passes only with weight 5 or more. With several, the best needs at least twice the
            // shared co-authors of the runner-up: 4 against 2 passes, 3 against 2 does not.
            boolean isResultUnique = m.getMatches().size() == 1
                    && (best.getHomonyms() <= 1L || best.getWeight() >= 5L);
            boolean isTopRanked = m.getMatches().size() > 1
                    && best.getSharedCoauthors() >= 2 * m.getMatches().get(1).getSharedCoauthors();

            if (!isResultUnique && !isTopRanked) {
                continue;
            }

            OrcidAssignment a = new OrcidAssignment();
            a.setRank(m.getUnresolved().getRank());
            a.setOrcid(best.getOrcid());
            a.setConfidence(best.getConfidence());
            candidates.add(a);
        }

        // uniqueness filter on the whole result: every proposed assignment of a given orcid
        // must point to exactly one author — the same orcid proposed for two different authors
        // is an automatic discard.
        Map<String, Long> orcidCount = candidates.stream()
                .collect(Collectors.groupingBy(OrcidAssignment::getOrcid, Collectors.counting()));

        // The count map relies on the null-ORCID skip above, as groupingBy throws on a null key;
        // e.g. an ORCID proposed for ranks 2 and 5 counts 2 and neither assignment survives.
        ResultOrcidEnrichment out = new ResultOrcidEnrichment();
        out.setId(id);
        out.setAssignments(candidates.stream()
                .filter(a -> orcidCount.get(a.getOrcid()) == 1L)
                .collect(Collectors.toList()));
        return out;
    }

    /**
     * Adds to the <i>authors</i> the orcids coming from the resolved <i>assignments</i>: the author found by rank and
     * with no orcid is enriched with the proposed one. Only new orcids are added: never an orcid is removed or
     * replaced.
     * <p>
     * A given orcid is never added if it is already present in the author list.
     * <p>
     * The rank is the key used to find the target author; an assignment is skipped unless exactly one author has
     * that rank.
     */
    static List<AuthorPid> enrichAuthors(List<Author> authors, List<OrcidAssignment> assignments) {
        // Null authors or no assignments give an empty list, which enrichGraph filters out.
        if (authors == null || assignments == null || assignments.isEmpty()) {
            return new ArrayList<>();
        }

        // Collected once over all authors, orcid and orcid_pending alike; the set is not updated
        // while adding, since resolveAssignments already keeps each ORCID to one assignment.
        Set<String> existingOrcids = authors.stream()
                .filter(a -> a.getPid() != null)
                .flatMap(a -> a.getPid().stream())
                .filter(SparkCoautorshipPropagationJob::isOrcidPid)
                .map(StructuredProperty::getValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        List<AuthorPid> added = new ArrayList<>();
        for (OrcidAssignment a : assignments) {
            if (existingOrcids.contains(a.getOrcid())) {
                continue;
            }

            // The assignment is also dropped when the author at that rank already holds any orcid
            // or orcid_pending pid.
            Author target = findByRank(authors, a.getRank());
            if (target == null
                    || (target.getPid() != null
                    && target.getPid().stream().anyMatch(SparkCoautorshipPropagationJob::isOrcidPid))) {
                continue;
            }

            // Only the rank and the new pid are returned; the author list passed in is not
            // modified.
            added.add(AuthorPid.newInstance(a.getRank(), buildOrcidPid(a.getOrcid(), a.getConfidence())));
        }

        return added;
    }

    /**
     * A null rank, no author with the rank or several authors with it all give null.
     */
    private static Author findByRank(List<Author> authors, Integer rank) {
        if (rank == null) {
            return null;
        }
        List<Author> matching = authors.stream()
                .filter(a -> rank.equals(a.getRank()))
                .collect(Collectors.toList());
        return matching.size() == 1 ? matching.get(0) : null;
    }

    /**
     * Builds the pid through OafUtils.createSP with orcid_pending for both qualifier arguments and
     * marks it inferred by propagation.
     */
    private static StructuredProperty buildOrcidPid(String orcid, Double confidence) {
        StructuredProperty pid = OafUtils.createSP(orcid, "orcid_pending", "orcid_pending");

        // Trust is the confidence with two decimals, Locale.ROOT forcing a dot as separator: 1.0
        // gives "1.00"; a null confidence falls back to "0.85".
        String trust = confidence == null ? "0.85" : String.format(Locale.ROOT, "%.2f", confidence);
        DataInfo dataInfo = OafUtils.generateDataInfo(trust, false);
        dataInfo.setInferenceprovenance("propagation");
        dataInfo.setInferred(true);
        dataInfo.setProvenanceaction(
                OafUtils.createQualifier(
                        "authorpid:coauthors", "Propagation of authors pid to result through co-authorship"));
        pid.setDataInfo(dataInfo);
        return pid;
    }

    /**
     * Case-insensitive, so ORCID and Orcid_Pending both match, in line with the lower-cased filter
     * in buildCoauthorsView; a null qualifier means not an ORCID pid.
     */
    private static boolean isOrcidPid(StructuredProperty p) {
        String classid = p.getQualifier() == null ? null : p.getQualifier().getClassid();
        return "orcid".equalsIgnoreCase(classid) || "orcid_pending".equalsIgnoreCase(classid);
    }
}
