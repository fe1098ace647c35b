/*
 * Runs SparkApplyGraphAuthorsDelta end to end on a small graph and delta written as JSON lines in
 * a temporary folder, then reads the output publications back and checks each author's rank and
 * pid values. The graph lines are built with the helpers of SparkPropagateOrcidAuthorTest. The
 * delta lists its authors out of rank order, so the expected list also shows that pids are matched
 * to authors by rank and not by position.
 */
package eu.bratavex.dhp.enrich.graph;

import static eu.bratavex.dhp.orcidpropagation.SparkPropagateOrcidAuthorTest.author;
import static eu.bratavex.dhp.orcidpropagation.SparkPropagateOrcidAuthorTest.result;
import static eu.bratavex.dhp.orcidpropagation.SparkPropagateOrcidAuthorTest.spark;
import static eu.bratavex.dhp.orcidpropagation.SparkPropagateOrcidAuthorTest.write;

import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.schema.oaf.Publication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class SparkApplyGraphAuthorsDeltaTest {

	@Test
	void addsThePidsOfTheDeltaByRank() throws Exception {
		Path dir = Files.createTempDirectory("apply");
		SparkSession spark = spark();
		try {
			Path graph = dir.resolve("graph");
			write(graph, "publication", result("50|a", author("John", "Smith", 1, "0000-0001"), author("Jane", "Doe", 2, null)));
			// Each other entity type gets an empty part file so its folder exists; the last
			// assertion checks that software still reaches the output.
			for (String type : new String[] { "dataset", "software", "otherresearchproduct" }) {
				write(graph, type, "");
			}
			// A pid object with a value and a classid; in the delta each author holds one such
			// object under "pid", while graph authors hold a list of them.
			String pid = "{\"value\":\"%s\",\"qualifier\":{\"classid\":\"%s\"}}";
			// the pid John already has is not added again; rank 3 names nobody
			write(
				dir.resolve("delta"), "publication",
				"{\"id\":\"50|a\",\"authors\":[{\"rank\":2,\"pid\":" + String.format(pid, "0000-0002", "orcid_pending")
					+ "},{\"rank\":1,\"pid\":" + String.format(pid, "0000-0001", "orcid") + "},{\"rank\":3,\"pid\":"
					+ String.format(pid, "0000-0003", "orcid") + "}]}");

			// isSparkSessionManaged is false because the test owns the session and stops it itself
			// in the finally block.
			SparkApplyGraphAuthorsDelta
				.main(
					new String[] {
						"--isSparkSessionManaged", "false",
						"--graphPath", graph.toString(),
						"--deltaPath", dir.resolve("delta").toString(),
						"--outputPath", dir.resolve("out").toString()
					});

			// Reading with the Publication bean schema fills fields absent from the JSON with
			// null; first() is enough since the graph holds one publication.
			List<Author> authors = spark
				.read()
				.schema(Encoders.bean(Publication.class).schema())
				.json(dir.resolve("out/publication").toString())
				.as(Encoders.bean(Publication.class))
				.first()
				.getAuthor();
			// Rank 2 had no pid and gains the orcid_pending one; rank 1 keeps a single 0000-0001,
			// the same value not being added twice.
			Assertions
				.assertEquals(
					List.of("1:[0000-0001]", "2:[0000-0002]"),
					authors
						.stream()
						.map(a -> a.getRank() + ":" + a.getPid().stream().map(p -> p.getValue()).collect(Collectors.toList()))
						.collect(Collectors.toList()));
			Assertions.assertTrue(Files.exists(dir.resolve("out/software")));
		} finally {
			spark.stop();
			// Runs even when an assertion fails, so no temporary folder is left behind.
			FileUtils.deleteDirectory(dir.toFile());
		}
	}
}
