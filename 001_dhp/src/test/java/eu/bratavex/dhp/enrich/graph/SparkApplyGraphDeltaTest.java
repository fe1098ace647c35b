/*
 * Tests a Spark step that overlays a delta of result records onto a graph, where a delta record
 * replaces the graph record with the same id and every other graph record passes through. Each
 * test writes JSON lines into per-type folders under a temp directory. It then either calls
 * GraphDelta.readOverlaid and changedIds directly or runs SparkApplyGraphDelta.main and reads the
 * output back. One local Spark session is shared by all tests: it is created before them and
 * stopped after them.
 */
package eu.bratavex.dhp.enrich.graph;

import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.oaf.Publication;
import eu.bratavex.dhp.schema.oaf.Result;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SparkApplyGraphDeltaTest {

	private static SparkSession spark;
	private static Path workingDir;

	/**
	 * Builds one JSON line for a result that is neither deleted by inference nor invisible; id and
	 * title are concatenated without escaping, so they must not contain quotes or backslashes.
	 */
	private static String result(String id, String title) {
		return "{\"id\":\"" + id + "\",\"dataInfo\":{\"deletedbyinference\":false,\"invisible\":false},"
			+ "\"title\":[{\"value\":\"" + title + "\"}]}";
	}

	@BeforeAll
	public static void beforeAll() throws IOException {
		workingDir = Files.createTempDirectory(SparkApplyGraphDeltaTest.class.getSimpleName());

		SparkConf conf = new SparkConf();
		conf.setMaster("local[*]");
		conf.set("spark.driver.host", "localhost");
		conf.set("spark.ui.enabled", "false");
		// Points the warehouse at the temp directory so any files Spark puts there are removed
		// with it in afterAll.
		conf.set("spark.sql.warehouse.dir", workingDir.toString());

		spark = SparkSession
			.builder()
			.appName(SparkApplyGraphDeltaTest.class.getSimpleName())
			.config(conf)
			.getOrCreate();
	}

	@AfterAll
	public static void afterAll() throws IOException {
		FileUtils.deleteDirectory(workingDir.toFile());
		spark.stop();
	}

	/**
	 * Writes the publications as publication/part-00000 and creates an empty part file for each of
	 * the three other result types, so all four type folders exist and only publications hold
	 * records.
	 */
	private static void write(String path, String publications) throws IOException {
		Files.createDirectories(Paths.get(path, "publication"));
		Files
			.write(
				Paths.get(path, "publication", "part-00000"), publications.getBytes(StandardCharsets.UTF_8));
		for (String resultType : new String[] {
			"dataset", "software", "otherresearchproduct"
		}) {
			Files.createDirectories(Paths.get(path, resultType));
			Files.write(Paths.get(path, resultType, "part-00000"), new byte[0]);
		}
	}

	/**
	 * Reads with the Publication bean schema rather than letting Spark infer one, then turns each
	 * record into an "id=first title" string and sorts them so the comparison does not depend on
	 * partition order.
	 */
	private List<String> titles(String path) {
		return spark
			.read()
			.schema(Encoders.bean(Publication.class).schema())
			.json(path + "/publication")
			.as(Encoders.bean(Publication.class))
			.collectAsList()
			.stream()
			.map(p -> p.getId() + "=" + p.getTitle().get(0).getValue())
			.sorted()
			.collect(Collectors.toList());
	}

	@Test
	void readOverlaidReplacesTheResultsOfTheDelta() throws Exception {
		final String graphPath = workingDir + "/overlaid/graph";
		final String deltaPath = workingDir + "/overlaid/delta";
		write(
			graphPath,
			result("50|a", "from the graph") + "\n" + result("50|b", "from the graph"));
		// the delta re-carries 50|b: the graph copy of 50|b is dropped, the delta's wins
		write(deltaPath, result("50|b", "changed by the chain"));

		Dataset<Publication> overlaid = GraphDelta
			.readOverlaid(spark, graphPath, deltaPath, EntityType.publication, Publication.class);

		// Two rows, not three: 50|a from the graph plus a single 50|b, so the graph copy of 50|b
		// was not kept beside the delta's.
		Assertions.assertEquals(2L, overlaid.count());
		Assertions
			.assertEquals(
				List.of("50|a=from the graph", "50|b=changed by the chain"),
				overlaid
					.collectAsList()
					.stream()
					.map(p -> p.getId() + "=" + p.getTitle().get(0).getValue())
					.sorted()
					.collect(Collectors.toList()));
	}

	@Test
	void readOverlaidWithoutADeltaReadsTheGraph() throws Exception {
		final String graphPath = workingDir + "/nodelta/graph";
		write(graphPath, result("50|a", "from the graph"));

		// A null delta path and a path that does not exist must both fall back to reading the
		// graph alone, and changedIds with no delta must be empty.
		Assertions
			.assertEquals(
				1L,
				GraphDelta
					.readOverlaid(spark, graphPath, null, EntityType.publication, Publication.class)
					.count());
		Assertions
			.assertEquals(
				1L,
				GraphDelta
					.readOverlaid(
						spark, graphPath, workingDir + "/nodelta/missing", EntityType.publication,
						Publication.class)
					.count());
		Assertions
			.assertTrue(
				GraphDelta
					.changedIds(spark, null, EntityType.publication)
					.isEmpty());
	}

	@Test
	void appliesTheDeltaToTheGraph() throws Exception {
		final String graphPath = workingDir + "/apply/graph";
		final String deltaPath = workingDir + "/apply/delta";
		final String outputPath = workingDir + "/apply/enriched";
		write(
			graphPath,
			result("50|a", "from the graph") + "\n" + result("50|b", "from the graph") + "\n"
				+ result("50|c", "from the graph"));
		// the delta re-carries 50|b and 50|c: both are replaced by the delta's copies
		write(deltaPath, result("50|b", "enriched") + "\n" + result("50|c", "enriched"));

		// The test keeps using the shared session after main returns, to read the output it wrote.
		SparkApplyGraphDelta
			.main(
				new String[] {
					"--isSparkSessionManaged", Boolean.FALSE.toString(),
					"--graphPath", graphPath,
					"--deltaPath", deltaPath,
					"--outputPath", outputPath
				});

		Assertions
			.assertEquals(
				List.of("50|a=from the graph", "50|b=enriched", "50|c=enriched"),
				titles(outputPath));
		// the other result types are empty in both the graph and the delta: the output has none
		for (EntityType e : new EntityType[] {
			EntityType.dataset, EntityType.software, EntityType.otherresearchproduct
		}) {
			// Reads each other type's output with the fixed Result schema, so an output folder
			// that holds no records counts as zero.
			Assertions
				.assertEquals(
					0L,
					spark
						.read()
						.schema(Encoders.bean(Result.class).schema())
						.json(outputPath + "/" + e.name())
						.count());
		}
	}
}
