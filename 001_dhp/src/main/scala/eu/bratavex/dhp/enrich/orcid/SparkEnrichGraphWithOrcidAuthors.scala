/*
 * Reads the ORCID works as pairs of ORCID and lower-cased DOI and joins them to their author
 * records. For each result entity type, it collects per result id the ORCID authors whose works
 * share a DOI with the result or its instances. These rows are stored as parquet in the working
 * dir, then read back as MatchData and run through enrichWithOrcidDump. Results that gained ORCIDs
 * become ResultAuthorPids rows written through GraphAuthorsDelta, and the stored rows are then
 * deleted.
 */
package eu.bratavex.dhp.enrich.orcid

import eu.bratavex.dhp.application.PicocliRunner
import eu.bratavex.dhp.common.SparkSessionSupport
import eu.bratavex.dhp.common.author.AuthorNames
import eu.bratavex.dhp.enrich.graph.{AuthorPid, GraphAuthorsDelta, ResultAuthorPids}
import eu.bratavex.dhp.schema.common.ModelSupport
import eu.bratavex.dhp.schema.oaf.{Author, Result, StructuredProperty}
import eu.bratavex.dhp.schema.sx.OafUtils
import eu.bratavex.dhp.utils.MatchData
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkConf
import org.apache.spark.api.java.function.{FilterFunction, MapFunction}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Encoders, SaveMode, SparkSession}
import org.slf4j.{Logger, LoggerFactory}
import picocli.CommandLine

import java.util
import scala.collection.JavaConverters._

/** Gives the authors of the graph's results the ORCIDs of the ORCID dump's authors of the same name
  * whose works share a DOI with the result, and writes them as the author-pid delta of this step.
  */
@CommandLine.Command(
  name = "enrich-graph-with-orcid-authors",
  mixinStandardHelpOptions = true,
  description = Array("Enriches the authors of the graph's results with the ORCIDs of the ORCID dump.")
)
class SparkEnrichGraphWithOrcidAuthors extends Runnable {

  @CommandLine.Option(names = Array("--graphPath"), required = true, description = Array("the path of the graph to be enriched"))
  var graphPath: String = _

  @CommandLine.Option(names = Array("--orcidPath"), required = true, description = Array("the path of the ORCID dump (Authors and Works, parquet)"))
  var orcidPath: String = _

  @CommandLine.Option(names = Array("--targetPath"), required = true, description = Array("the path of the delta produced by this step"))
  var targetPath: String = _

  @CommandLine.Option(names = Array("--workingDir"), required = true, description = Array("the working dir"))
  var workingDir: String = _

  @CommandLine.Option(names = Array("--master"), description = Array("the Spark master (default: ${DEFAULT-VALUE})"))
  var master: String = "local[*]"

  override def run(): Unit = {
    SparkEnrichGraphWithOrcidAuthors.log.info("graphPath: {}, orcidPath: {}, targetPath: {}", graphPath, orcidPath, targetPath)
    // a session already running is left running; one created here is stopped at the end
    SparkSessionSupport.runWithSparkSession(
      new SparkConf().setMaster(master).setAppName(getClass.getSimpleName),
      SparkSession.getDefaultSession.isEmpty,
      spark => SparkEnrichGraphWithOrcidAuthors.enrich(spark, graphPath, orcidPath, targetPath, workingDir)
    )
  }
}

object SparkEnrichGraphWithOrcidAuthors {

  val log: Logger = LoggerFactory.getLogger(classOf[SparkEnrichGraphWithOrcidAuthors])

  /** The provenance action of the ORCIDs this step gives. */
  val PROVENANCE = "ORCID_ENRICHMENT"

  def main(args: Array[String]): Unit = PicocliRunner.run(new SparkEnrichGraphWithOrcidAuthors, args)

  def enrich(spark: SparkSession, graphPath: String, orcidPath: String, targetPath: String, workingDir: String): Unit = {
    // One row per ORCID and lower-cased DOI. distinct stops a work listed twice, or one DOI in two
    // letter cases, from repeating the author after the join.
    val works = spark.read
      .parquet(s"$orcidPath/Works")
      .select(col("orcid"), explode(col("pids")).as("pid"))
      .where(lower(col("pid.schema")) === "doi")
      .select(col("orcid"), lower(col("pid.value")).as("doi"))
      .distinct()
    // An ORCID that is missing from Authors drops out here, since this is an inner join.
    val orcidAuthors = works
      .join(spark.read.parquet(s"$orcidPath/Authors"), "orcid")
      .select(col("doi"), struct("orcid", "familyName", "givenName", "creditName", "otherNames").as("author"))

    for (e <- ModelSupport.entityTypes.keySet().asScala if ModelSupport.isResult(e)) {
      val results = spark.read.schema(Encoders.bean(classOf[Result]).schema).json(s"$graphPath/${e.name}")
      // Gathers every DOI of a result from its own pids and its instances' pids, lower-cased and
      // once each. coalesce turns null arrays into empty ones, because concat with a null gives
      // null. A result with no DOI explodes to no rows.
      val dois = results.select(
        col("id"),
        explode(
          expr(
            "array_distinct(transform(filter(concat(coalesce(pid, array()), coalesce(flatten(transform(instance, i -> coalesce(i.pid, array()))), array())), " +
            "p -> lower(p.qualifier.classid) = 'doi'), p -> lower(p.value)))"
          )
        ).as("doi")
      )
      val matchedPath = s"$workingDir/${e.name}_matched"
      // collect_set merges an ORCID author reached through several shared DOIs into one entry per
      // distinct record.
      dois
        .join(orcidAuthors, "doi")
        .groupBy("id")
        .agg(collect_set("author").as("orcid_authors"))
        .join(results.select(col("id"), col("author").as("graph_authors")), "id")
        .withColumn("enriched_author", lit(null).cast(results.schema("author").dataType))
        .write
        .mode(SaveMode.Overwrite)
        .parquet(matchedPath)

      // Reading the stored parquet feeds the map from written rows, so the joins are not
      // recomputed. The directory is removed after the delta is written.
      val delta = spark.read
        .parquet(matchedPath)
        .as(Encoders.bean(classOf[MatchData]))
        .map(enrichWithOrcidDump(), Encoders.bean(classOf[MatchData]))
        .filter(new FilterFunction[MatchData] { override def call(m: MatchData): Boolean = !m.enriched_author.isEmpty })
        .map(
          new MapFunction[MatchData, ResultAuthorPids] {
            // Each enriched author becomes its rank beside the ORCID pid just added, which is
            // found by its provenance action.
            override def call(m: MatchData): ResultAuthorPids = ResultAuthorPids.newInstance(
              m.id,
              m.enriched_author.asScala.map(a => AuthorPid.newInstance(a.getRank, orcidOf(a))).asJava
            )
          },
          Encoders.bean(classOf[ResultAuthorPids])
        )
      GraphAuthorsDelta.write(delta, GraphAuthorsDelta.read(spark, null, e), targetPath, e)
      new Path(matchedPath).getFileSystem(spark.sparkContext.hadoopConfiguration).delete(new Path(matchedPath), true)
    }
  }

  /**
   * Returns the first pid whose provenance action is PROVENANCE, or null if there is none.
   */
  private def orcidOf(a: Author): StructuredProperty =
    a.getPid.asScala.find(p => p.getDataInfo != null && p.getDataInfo.getProvenanceaction != null && p.getDataInfo.getProvenanceaction.getClassid == PROVENANCE).orNull

  /** Gives each author of the result that matches an ORCID author by name, as given and family names in
    * either order, that ORCID; each ORCID author goes to one author at most.
    */
  def enrichWithOrcidDump(): MapFunction[MatchData, MatchData] = new MapFunction[MatchData, MatchData] {
    // ORCID authors are paired once with two name forms, then used up in list order. For example,
    // ORCID author Marcus Whitlow offers normalized "Marcus Whitlow" and "Whitlow Marcus". A graph
    // author takes the first still-available ORCID author whose forms hold its normalized full
    // name.
    override def call(m: MatchData): MatchData = {
      // each ORCID author beside its names, normalized once for all the result's authors
      val available = Option(m.orcid_authors).map(_.asScala).getOrElse(Seq.empty).map(o =>
        o -> Set(AuthorNames.normalize(s"${o.getGivenName} ${o.getFamilyName}"), AuthorNames.normalize(s"${o.getFamilyName} ${o.getGivenName}"))
      ).toBuffer
      val enriched = new util.ArrayList[Author]()
      for (author <- Option(m.graph_authors).map(_.asScala).getOrElse(Seq.empty)) {
        val name = AuthorNames.normalize(author.getFullname)
        // A null or empty normalized name never matches.
        available.find { case (_, names) => name != null && !name.isEmpty && names.contains(name) } match {
          case Some(found @ (orcid, _)) =>
            // Removing the match keeps it from going to a later author of the same result.
            available -= found
            // Copying into a new ArrayList lets the add work even if the held list cannot grow,
            // and a missing list starts empty.
            if (author.getPid == null) author.setPid(new util.ArrayList[StructuredProperty]())
            else author.setPid(new util.ArrayList[StructuredProperty](author.getPid))
            author.getPid.add(orcidPid(orcid.getOrcid))
            enriched.add(author)
          case None =>
        }
      }
      m.enriched_author = enriched
      m
    }
  }

  private def orcidPid(orcid: String): StructuredProperty = {
    val pid = OafUtils.createSP(orcid, "orcid", "orcid")
    val dataInfo = OafUtils.generateDataInfo("0.91", false)
    // PROVENANCE as the provenance action is what orcidOf looks for when the delta is built.
    dataInfo.setInferred(true)
    dataInfo.setInferenceprovenance("orcid_enrichment")
    dataInfo.setProvenanceaction(OafUtils.createQualifier(PROVENANCE, "Enrichment of the authors with the ORCID dump"))
    pid.setDataInfo(dataInfo)
    pid
  }
}
