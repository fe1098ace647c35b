/*
 * Builds graph records as JSON text for this test and for other tests, and runs
 * SparkPropagateOrcidAuthor end to end on a graph of three publications and two relations. The
 * job's output is read back from targetPath/publication and checked. The allowed relations are
 * given in mixed case, "issupplementedby" and "IsPartOf", and the test expects the
 * IsSupplementedBy relation to carry John Smith's ORCID from 50|tgt to 50|src while the Cites
 * relation carries nothing to Mary Roe.
 */
package eu.bratavex.dhp.orcidpropagation;

import eu.bratavex.dhp.enrich.graph.AuthorPid;
import eu.bratavex.dhp.enrich.graph.ResultAuthorPids;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class SparkPropagateOrcidAuthorTest {

	/**
	 * A null orcid leaves the pid array out entirely; for example author("John", "Smith", 1,
	 * "0000-0001") gives fullname "John Smith", rank 1 and one pid whose classid is orcid.
	 */
	public static String author(String name, String surname, int rank, String orcid) {
		String pid = orcid == null
			? ""
			: ",\"pid\":[{\"value\":\"" + orcid + "\",\"qualifier\":{\"classid\":\"orcid\",\"classname\":\"orcid\"}}]";
		return "{\"fullname\":\"" + name + " " + surname + "\",\"name\":\"" + name + "\",\"surname\":\"" + surname
			+ "\",\"rank\":" + rank + pid + "}";
	}

	/**
	 * The authors are joined into the "author" array as given, so no authors yields an empty
	 * array; both dataInfo flags are false.
	 */
	public static String result(String id, String... authors) {
		return "{\"id\":\"" + id + "\",\"dataInfo\":{\"deletedbyinference\":false,\"invisible\":false},\"author\":["
			+ String.join(",", authors) + "]}";
	}

	/**
	 * All lines go into one part-00000 file, one record a line; a single empty line gives an empty
	 * file but still creates the type's folder.
	 */
	public static void write(Path graph, String type, String... lines) throws Exception {
		Files.createDirectories(graph.resolve(type));
		Files.write(graph.resolve(type).resolve("part-00000"), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Two local threads and two shuffle partitions keep the run small; getOrCreate hands back a
	 * running session if one exists.
	 */
	public static SparkSession spark() {
		return SparkSession
			.builder()
			.master("local[2]")
			.config("spark.driver.host", "localhost")
			.config("spark.ui.enabled", "false")
			.config("spark.sql.shuffle.partitions", "2")
			.getOrCreate();
	}

	@Test
	void propagatesAnOrcidThroughAnAllowedRelationToTheAuthorOfTheSameName() throws Exception {
		Path dir = Files.createTempDirectory("propagate");
		SparkSession spark = spark();
		try {
			Path graph = dir.resolve("graph");
			// an author on each side holds a pid without a qualifier, which is no orcid
			String unqualified = "{\"fullname\":\"Ann Lee\",\"rank\":4,\"pid\":[{\"value\":\"12345\"}]}";
			write(
				graph, "publication",
				result("50|src", author("John", "Smith", 1, null), author("Some", "One", 2, null), author("Mary", "Roe", 3, null), unqualified),
				result("50|tgt", author("John", "Smith", 1, "0000-0001"), author("Jane", "Doe", 2, "0000-0002"), unqualified),
				result("50|cited", author("Mary", "Roe", 1, "0000-0003")));
			// The job gets a folder for every entity type even though only publications hold
			// records.
			for (String type : new String[] { "dataset", "software", "otherresearchproduct" }) {
				write(graph, type, "");
			}
			write(
				graph, "relation",
				"{\"source\":\"50|src\",\"target\":\"50|tgt\",\"relClass\":\"IsSupplementedBy\"}",
				"{\"source\":\"50|src\",\"target\":\"50|cited\",\"relClass\":\"Cites\"}");

			SparkPropagateOrcidAuthor
				.main(
					new String[] {
						"--isSparkSessionManaged", "false",
						"--graphPath", graph.toString(),
						"--targetPath", dir.resolve("delta").toString(),
						"--workingDir", dir.resolve("working").toString(),
						"--allowedsemrels", "issupplementedby;IsPartOf"
					});

			// Read with the ResultAuthorPids schema, the shape of the delta the apply test feeds
			// back into a graph.
			List<ResultAuthorPids> delta = spark
				.read()
				.schema(Encoders.bean(ResultAuthorPids.class).schema())
				.json(dir.resolve("delta/publication").toString())
				.as(Encoders.bean(ResultAuthorPids.class))
				.collectAsList();
			// One record only: 50|tgt and 50|cited already have their ORCIDs, and the Cites
			// relation is not among the allowed ones.
			Assertions.assertEquals(1, delta.size());
			Assertions.assertEquals("50|src", delta.get(0).getId());
			Assertions.assertEquals(1, delta.get(0).getAuthors().size());
			// Only rank 1 is added: Some One has no namesake in 50|tgt, and the pid without a
			// qualifier is not taken as an ORCID.
			AuthorPid pid = delta.get(0).getAuthors().get(0);
			Assertions.assertEquals(1, pid.getRank());
			Assertions.assertEquals("0000-0001", pid.getPid().getValue());
			Assertions.assertEquals("orcid_pending", pid.getPid().getQualifier().getClassid());
			// The added pid is marked orcid_pending and carries a provenance action whose classid
			// is authorpid:result.
			Assertions.assertEquals("authorpid:result", pid.getPid().getDataInfo().getProvenanceaction().getClassid());
		} finally {
			spark.stop();
			FileUtils.deleteDirectory(dir.toFile());
		}
	}
}
