/*
 * Tests for SparkEnrichGraphWithOrcidAuthors. The first test checks that the per-record enricher
 * survives Java serialization and still attaches an ORCID pid to a matching author. The second
 * test writes a tiny graph and ORCID dump under a temp directory, runs the job's main, and checks
 * that only the matched publication and author come out, carrying the new pid. Both tests use the
 * SparkSession and working directory held in the companion object. These are set up once before
 * all tests and torn down after them.
 */
package eu.bratavex.dhp.enrich.orcid

import eu.bratavex.dhp.enrich.graph.ResultAuthorPids
import eu.bratavex.dhp.enrich.orcid.SparkEnrichGraphWithOrcidAuthors.PROVENANCE
import eu.bratavex.dhp.schema.oaf.{Author, StructuredProperty}
import eu.bratavex.dhp.utils.{MatchData, OrcidAuthor}
import org.apache.commons.io.FileUtils
import org.apache.spark.SparkConf
import org.apache.spark.sql.{Encoders, SparkSession}
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api._

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, ObjectInputStream, ObjectOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.util
import scala.collection.JavaConverters._

/** Author record of the ORCID dump, as written in the test's parquet input
  */
case class DumpAuthor(orcid: String, familyName: String, givenName: String, creditName: String, otherNames: Seq[String])

/** The PID schema/value
  */
case class DumpPid(schema: String, value: String)

/** Work record of the ORCID dump: the ORCID of the author and the PIDs of the work
  */
case class DumpWork(orcid: String, pids: Seq[DumpPid])

/**
 * The two vars are null until beforeAll assigns them, so any test reading them relies on that hook
 * having run first.
 */
object SparkEnrichGraphWithOrcidAuthorsTest {
  var spark: SparkSession = _
  var workingDir: Path = _

  val DOI = "10.11646/phytotaxa.379.3.5"
  val ORCID = "0000-0001-8255-3618"

  @BeforeAll
  def beforeAll(): Unit = {
    // The same temp directory is also the warehouse dir, and test inputs and outputs go under it,
    // so deleting it in afterAll removes them all.
    workingDir = Files.createTempDirectory(getClass.getSimpleName)

    val conf = new SparkConf()
    // local[*] runs Spark inside the test JVM with one worker thread per core, so no cluster is
    // needed.
    conf.setMaster("local[*]")
    conf.set("spark.driver.host", "localhost")
    conf.set("spark.ui.enabled", "false")
    conf.set("spark.sql.warehouse.dir", workingDir.toString)
    spark = SparkSession
      .builder()
      .appName(getClass.getSimpleName)
      .config(conf)
      .getOrCreate()
  }

  @AfterAll
  def afterAll(): Unit = {
    // The directory is deleted before the session is stopped.
    FileUtils.deleteDirectory(workingDir.toFile)
    spark.stop()
  }

}

class SparkEnrichGraphWithOrcidAuthorsTest {

  // serialize and deserialize the given object
  private def roundtrip[T](o: T): T = {
    // Writes the object to an in-memory byte buffer and reads it back. Any non-serializable object
    // reachable from it makes writeObject throw, which fails the test. The final cast is unchecked
    // because T is erased.
    val bytes = new ByteArrayOutputStream()
    val out = new ObjectOutputStream(bytes)
    out.writeObject(o)
    out.close()
    new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[T]
  }

  @Test
  def enrichWithOrcidDumpIsSerializable(): Unit = {
    // Spark ships functions to executors by Java serialization, so the enricher is used only after
    // a round trip, as it would be on an executor.
    val enricher = roundtrip(SparkEnrichGraphWithOrcidAuthors.enrichWithOrcidDump())

    val author = new Author()
    // The author has no pid yet and only a lowercase full name, which must line up with the ORCID
    // given name "marcus t" and family name "whitlow".
    author.setFullname("marcus t whitlow")

    val enriched = enricher.call(
      new MatchData(
        "50|doi_________::b2eae15cfe9b0d7f416b6dcfc84c09f9",
        util.Arrays.asList(author),
        util.Arrays.asList(new OrcidAuthor(SparkEnrichGraphWithOrcidAuthorsTest.ORCID, "whitlow", "marcus t", null, null))
      )
    )

    assertEquals(1, enriched.enriched_author.size())

    // Index 0 is the ORCID because the author started with no pids.
    val pid: StructuredProperty = enriched.enriched_author.get(0).getPid.get(0)

    assertEquals(SparkEnrichGraphWithOrcidAuthorsTest.ORCID, pid.getValue)
    assertEquals("orcid", pid.getQualifier.getClassid)
    assertEquals(PROVENANCE, pid.getDataInfo.getProvenanceaction.getClassid)
  }

  private def orcidOf(a: Author): Option[StructuredProperty] = {
    // A null pid list counts as empty, and the first pid whose qualifier classid is "orcid" is
    // returned.
    Option(a.getPid)
      .map(p => p.asScala)
      .getOrElse(Seq.empty)
      .find(p => "orcid".equals(p.getQualifier.getClassid))
  }

  @Test
  def writesTheEnrichedResultsAsADelta(): Unit = {
    val spark = SparkEnrichGraphWithOrcidAuthorsTest.spark // a var is not a stable identifier to import from
    import spark.implicits._

    val graphPath = SparkEnrichGraphWithOrcidAuthorsTest.workingDir.toString + "/graph"
    val orcidPath = SparkEnrichGraphWithOrcidAuthorsTest.workingDir.toString + "/orcid"
    val targetPath = SparkEnrichGraphWithOrcidAuthorsTest.workingDir.toString + "/enriched"

    // The DOI is uppercase while the dump holds it in lowercase, and the author has a "Dr." title
    // and an accented given name. The asserted match shows that DOI case, title and accents are
    // all tolerated. The author's earlier pid has a dataInfo without a provenance action.
    val publication =
      // stripMargin and the removal of newlines turn each literal into a single line, since the
      // input is read one JSON record per line.
      s"""{"id":"50|doi_________::1","dataInfo":{"deletedbyinference":false,"invisible":false},
         |"instance":[{"pid":[{"value":"10.11646/PHYTOTAXA.379.3.5","qualifier":{"classid":"doi","classname":"doi",
         |"schemeid":"dnet:pid_types","schemename":"dnet:pid_types"}}]}],
         |"author":[{"fullname":"Dr. Márcus T Whitlow","name":"Márcus T","surname":"Whitlow","rank":1,
         |"pid":[{"value":"2138475561","qualifier":{"classid":"mag"},"dataInfo":{"inferred":false,"trust":"0.9"}}]},
         |{"fullname":"Someone Else","name":"Someone","surname":"Else","rank":2}]}""".stripMargin.replace("\n", "")
    // This record's DOI is absent from the dump, so nothing should match it.
    val untouched =
      s"""{"id":"50|doi_________::2","dataInfo":{"deletedbyinference":false,"invisible":false},
        |"instance":[{"pid":[{"value":"10.1016/j.gr.2022.06.002","qualifier":{"classid":"doi","classname":"doi",
        |"schemeid":"dnet:pid_types","schemename":"dnet:pid_types"}}]}],
        |"author":[{"fullname":"Nobody Here","name":"Nobody","surname":"Here","rank":1}]}""".stripMargin.replace("\n", "")

    Files.createDirectories(Paths.get(graphPath, "publication"))
    Files.write(Paths.get(graphPath, "publication", "part-00000"), (publication + "\n" + untouched).getBytes(StandardCharsets.UTF_8))
    // other dirs must exist
    for (n <- Seq("dataset", "software", "otherresearchproduct")) {
      Files.createDirectories(Paths.get(graphPath, n))
      // A zero-byte part file gives each of these result types an input path that exists but holds
      // no records.
      Files.write(Paths.get(graphPath, n, "part-00000"), Array.emptyByteArray)
    }

    SparkEnrichGraphWithOrcidAuthorsTest.spark
      .createDataset(List(DumpAuthor(SparkEnrichGraphWithOrcidAuthorsTest.ORCID, "Whitlow", "Marcus T", null, Seq.empty)))
      .write.parquet(orcidPath + "/Authors")

    SparkEnrichGraphWithOrcidAuthorsTest.spark
      .createDataset(List(DumpWork(SparkEnrichGraphWithOrcidAuthorsTest.ORCID, Seq(DumpPid("doi", SparkEnrichGraphWithOrcidAuthorsTest.DOI)))))
      .write.parquet(orcidPath + "/Works")

    SparkEnrichGraphWithOrcidAuthors.main(
      Array(
        "--graphPath",
        graphPath,
        "--orcidPath",
        orcidPath,
        "--targetPath",
        targetPath,
        "--workingDir",
        SparkEnrichGraphWithOrcidAuthorsTest.workingDir.toString + "/working",
        "--master",
        "local[*]"
      )
    )

    // The bean schema is given explicitly rather than inferred from the JSON, so the rows map
    // straight onto ResultAuthorPids.
    val delta = SparkEnrichGraphWithOrcidAuthorsTest.spark.read
      .schema(Encoders.bean[ResultAuthorPids](classOf[ResultAuthorPids]).schema)
      .json(targetPath + "/publication")
      .as[ResultAuthorPids](Encoders.bean(classOf[ResultAuthorPids]))
      .collectAsList()
      .asScala

    // The output holds only changed results, so the untouched publication is absent.
    assertEquals(1, delta.size)

    assertEquals("50|doi_________::1", delta.head.getId)
    // Only the rank-1 author was matched, so "Someone Else" is left out of the output.
    assertEquals(1, delta.head.getAuthors.size())

    val enrichedAuthor = delta.head.getAuthors.get(0)
    assertEquals(1, enrichedAuthor.getRank)
    // Here getPid returns a single pid, unlike Author's list.
    assertEquals(SparkEnrichGraphWithOrcidAuthorsTest.ORCID, enrichedAuthor.getPid.getValue)
    assertEquals("orcid", enrichedAuthor.getPid.getQualifier.getClassid)
    assertEquals(PROVENANCE, enrichedAuthor.getPid.getDataInfo.getProvenanceaction.getClassid)

    // make sure all cached dataset are cleaned
    assertFalse(new File(SparkEnrichGraphWithOrcidAuthorsTest.workingDir.toString + "/working/publication_matched").exists())
  }

}
