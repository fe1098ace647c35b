/*
 * Runs the citation-matching job end to end on a local Spark session, over files it writes to a
 * temporary folder: three graph publications, an action set of citations and relations stored as a
 * Hadoop SequenceFile, and a profile naming that set. One test gives the job the raw set by path
 * and checks its matches, unmatched citations and rewritten relations. The other test finds the
 * set by id through a local lookUp server and checks the benchmark output. Both tests share the
 * session and folder that are made once before all tests.
 */
package eu.bratavex.dhp.oa.dedup;

import com.sun.net.httpserver.HttpServer;
import eu.bratavex.stubs.islookup.ISLookUpStub;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SparkMatchMuteCitationsTest {

  /**
   * Each action's wrapper carries one of these as its clazz, the type its payload is read as.
   */
  private static final String PUBLICATION = "eu.bratavex.dhp.schema.oaf.Publication";
  private static final String RELATION = "eu.bratavex.dhp.schema.oaf.Relation";

  private static SparkSession spark;
  private static Path dir;

  @BeforeAll
  static void beforeAll() throws Exception {
    dir = Files.createTempDirectory("mutecitations");
    // Two local threads and two shuffle partitions keep the job small, and the driver is bound to
    // localhost.
    spark =
        SparkSession.builder()
            .master("local[2]")
            .config("spark.driver.host", "localhost")
            .config("spark.ui.enabled", "false")
            .config("spark.sql.shuffle.partitions", "2")
            .getOrCreate();

    Files.createDirectories(dir.resolve("graph/publication"));
    // One JSON record a line. The replace on 50|g2 matches the exact dataInfo text that result()
    // emits, so changing that format would silently leave dataInfo in place.
    Files.write(
        dir.resolve("graph/publication/part-00000"),
        String.join(
                "\n",
                result("50|g1", "Deep learning for citation matching", "Journal of Things", "10.1/g1", "John Smith", "Anna Rossi"),
                // a result without dataInfo is neither deleted nor invisible
                result("50|g2", "A study of graphs", "Graph Letters", null, "Mario Bianchi")
                    .replace("\"dataInfo\":{\"deletedbyinference\":false,\"invisible\":false},", ""),
                result("50|g3", "Something else entirely", "Acta Testing", "10.1/g3", "Paula Verdi", "Marco Neri"))
            .getBytes(StandardCharsets.UTF_8));

    // Written under rawset_2, the raw set that the profile below names as latest.
    Path actionSet = dir.resolve("actionsets/citations/rawset_2/part-00000");
    try (SequenceFile.Writer writer =
        SequenceFile.createWriter(
            new Configuration(),
            SequenceFile.Writer.file(new org.apache.hadoop.fs.Path(actionSet.toString())),
            SequenceFile.Writer.keyClass(Text.class),
            SequenceFile.Writer.valueClass(Text.class))) {
      // Each row is a class name and its JSON payload. The relations join graph results to
      // citations and, in the last one, two graph results.
      String[][] actions = {
        {PUBLICATION, result("cit::1", "Deep Learning for Citation Matching.", null, null, "Smith J", "Rossi A")},
        {PUBLICATION, result("cit::2", "A study of graphs", "Graph Letters", null, "Someone Different")},
        {PUBLICATION, result("cit::3", "Unrelated", "Acta Testing", "10.1/G3", "Paula Verdi", "Marco Neri")},
        {PUBLICATION, result("cit::4", "Nothing matches here", null, null, "Nobody Known")},
        {PUBLICATION, result("cit::5", "Different words", "Acta Testing", null, "P. Verdi", "Marco Neri")},
        // only a surname, written first, can block it with 50|g1: the title is one letter off
        {PUBLICATION, result("cit::6", "Deep learning for citation matchng", null, null, "Smith, J.", "Rossi, A.")},
        {RELATION, relation("50|g2", "cit::1")},
        {RELATION, relation("50|g2", "cit::4")},
        {RELATION, relation("50|g3", "cit::6")},
        {RELATION, relation("50|g1", "50|g3")}
      };
      for (String[] action : actions) {
        // The payload is nested as a JSON string, so its quotes are escaped: {"id" becomes
        // {\"id\". Only double quotes are escaped, so titles and names must hold no backslash.
        String payload = action[1].replace("\"", "\\\"");
        writer.append(new Text("id"), new Text("{\"clazz\":\"" + action[0] + "\",\"payload\":\"" + payload + "\"}"));
      }
    }
    Files.createDirectories(dir.resolve("profiles"));
    // The profile gives the action set id, its folder and its latest and expired raw sets, for the
    // lookUp to answer XPath queries on.
    Files.write(
        dir.resolve("profiles/citations.xml"),
        ("<RESOURCE_PROFILE><BODY><ACTION_SET id=\"citations\" directory=\"" + dir.resolve("actionsets/citations")
                + "\"><RAW_SETS><LATEST id=\"rawset_2\"/><EXPIRED id=\"rawset_1\"/></RAW_SETS></ACTION_SET></BODY></RESOURCE_PROFILE>")
            .getBytes(StandardCharsets.UTF_8));
  }

  @AfterAll
  static void afterAll() throws Exception {
    // The session is stopped before its temporary folder is deleted.
    spark.stop();
    FileUtils.deleteDirectory(dir.toFile());
  }

  /**
   * Builds one publication as JSON. A null journal or doi leaves that whole field out. Every
   * record gets the same acceptance date, and each author becomes an object with only a fullname.
   */
  private static String result(String id, String title, String journal, String doi, String... authors) {
    return "{\"id\":\"" + id + "\",\"dataInfo\":{\"deletedbyinference\":false,\"invisible\":false},"
        + "\"title\":[{\"value\":\"" + title + "\"}],\"dateofacceptance\":{\"value\":\"2019-05-01\"},"
        + (journal == null ? "" : "\"journal\":{\"name\":\"" + journal + "\",\"vol\":\"12\",\"sp\":\"1\"},")
        + (doi == null ? "" : "\"pid\":[{\"value\":\"" + doi + "\",\"qualifier\":{\"classid\":\"doi\"}}],")
        + "\"author\":["
        + java.util.Arrays.stream(authors).map(a -> "{\"fullname\":\"" + a + "\"}").collect(Collectors.joining(","))
        + "]}";
  }

  /**
   * Every relation built here is a resultResult citation from source to target.
   */
  private static String relation(String source, String target) {
    return "{\"source\":\"" + source + "\",\"target\":\"" + target + "\",\"relType\":\"resultResult\","
        + "\"subRelType\":\"citation\",\"relClass\":\"Cites\"}";
  }

  /**
   * Each call writes its output and working data under its own folder in dir, so the runs never
   * overwrite each other. The extra arguments select the source of the citations.
   */
  private static void run(String out, String... source) {
    List<String> args =
        new java.util.ArrayList<>(
            List.of(
                "--isSparkSessionManaged", "false",
                "--graphBasePath", dir.resolve("graph").toString(),
                "--outputPath", dir.resolve(out + "/graph").toString(),
                "--workingPath", dir.resolve(out + "/working").toString()));
    args.addAll(List.of(source));
    SparkMatchMuteCitations.main(args.toArray(new String[0]));
  }

  /**
   * Reads the parquet output and selects columns by expression, so a nested field such as
   * dataInfo.trust works. Each Row prints as [a,b,c], and the rows are sorted so the result does
   * not depend on partition order.
   */
  private static List<String> rows(String path, String... columns) {
    return spark.read().parquet(dir.resolve(path).toString()).selectExpr(columns).collectAsList().stream()
        .map(Row::toString)
        .sorted()
        .collect(Collectors.toList());
  }

  @Test
  void matchesTheCitationsAndRemapsTheRelations() {
    run("out", "--actionSetPath", dir.resolve("actionsets/citations/rawset_2").toString());

    // Five of the six citations are expected to match, each with the rule it matched by.
    Assertions.assertEquals(
        List.of(
            "[cit::1,50|g1,titleAndAuthor]",
            "[cit::2,50|g2,titleAndJournal]",
            "[cit::3,50|g3,pidLink]",
            "[cit::5,50|g3,authorsAndJournal]",
            "[cit::6,50|g1,titleAndAuthor]"),
        rows("out/working/citationMatches", "citationId", "resultId", "rule"));
    // cit::4 is the only citation with no match.
    Assertions.assertEquals(List.of("[cit::4]"), rows("out/working/citationUnmatched", "citationId"));
    // the relation to the unmatched citation is dropped, the other endpoints stay; the trust of a
    // remapped one is its score (title, authors and year agree, no volume nor pages: 6 / 7.5) * 0.9,
    // less for the title one letter off
    Assertions.assertEquals(
        List.of("[50|g1,50|g3,0.9]", "[50|g2,50|g1,0.72]", "[50|g3,50|g1,0.71]"),
        rows("out/graph/relation", "source", "target", "dataInfo.trust"));
  }

  @Test
  void benchmarksTheMatchesOfAnActionSetFoundThroughTheLookUp() throws Exception {
    // Port 0 takes a free port, so the URL is built from the port the server actually got.
    HttpServer lookUp = ISLookUpStub.start(0, dir.resolve("profiles").toFile());
    String url = "http://localhost:" + lookUp.getAddress().getPort();
    try {
      // Here the set is found by its id through the lookUp, with benchmark mode on.
      run("benchmark", "--actionSetId", "citations", "--isLookUpUrl", url, "--benchmark", "true");

      // only the citation linked by a pid is compared, and its match is checked against that link
      Assertions.assertEquals(
          List.of("[cit::3,50|g3,authorsAndJournal,true]"),
          rows("benchmark/working/citationMatches", "citationId", "resultId", "rule", "goodMatch"));
      Assertions.assertEquals(
          List.of("[1,1,1,1.0]"), rows("benchmark/working/benchmark", "citations", "matched", "good", "precision"));

      // An id with no profile is expected to fail with an IllegalStateException whose message
      // names that id.
      IllegalStateException unknown =
          Assertions.assertThrows(
              IllegalStateException.class, () -> run("unknown", "--actionSetId", "nosuchset", "--isLookUpUrl", url));
      Assertions.assertTrue(unknown.getMessage().contains("nosuchset"));
    } finally {
      // The stop is in finally, so the server does not outlive a failing assertion.
      lookUp.stop(0);
    }
    // With neither an action set path nor an id, the job is expected to reject its arguments.
    Assertions.assertThrows(IllegalArgumentException.class, () -> run("none"));
  }
}
