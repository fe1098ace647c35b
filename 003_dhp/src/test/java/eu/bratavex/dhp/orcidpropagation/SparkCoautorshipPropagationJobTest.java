package eu.bratavex.dhp.orcidpropagation;

import eu.bratavex.dhp.enrich.graph.AuthorPid;
import eu.bratavex.dhp.enrich.graph.ResultAuthorPids;
import eu.bratavex.dhp.orcidpropagation.beans.AuthorRank;
import eu.bratavex.dhp.orcidpropagation.beans.CandidateMatch;
import eu.bratavex.dhp.orcidpropagation.beans.OrcidAssignment;
import eu.bratavex.dhp.orcidpropagation.beans.UnknownAuthorMatches;
import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.schema.sx.OafUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * End-to-end: a small tree of graph files goes in, the delta comes out. Across
 * every result type the graph has, and accumulating like the other steps of the
 * sequence.
 */
public class SparkCoautorshipPropagationJobTest {

	private static final String ALICE = "0000-0001-1111-1111";
	private static final String BOB = "0000-0002-2222-2222";

	private static final String TOGETHER = "50|doi_________::together";
	private static final String WITH_UNKNOWN_BOB = "50|doi_________::withunknownbob";

	private static SparkSession spark;
	private static java.nio.file.Path workingDir;

	@BeforeAll
	public static void beforeAll() throws IOException {
		workingDir = Files.createTempDirectory(SparkCoautorshipPropagationJobTest.class.getSimpleName());

		SparkConf conf = new SparkConf();
		conf.setMaster("local[*]");
		conf.set("spark.driver.host", "localhost");
		conf.set("spark.ui.enabled", "false");
		conf.set("spark.sql.warehouse.dir", workingDir.toString());
		// Four shuffle partitions instead of Spark's default of 200 keeps the local jobs on a few
		// rows from scheduling hundreds of empty tasks.
		conf.set("spark.sql.shuffle.partitions", "4");

		// getOrCreate means a builder called later in the same JVM gets this session back instead
		// of starting another.
		spark = SparkSession
			.builder()
			.appName(SparkCoautorshipPropagationJobTest.class.getSimpleName())
			.config(conf)
			.getOrCreate();
	}

	@AfterAll
	public static void afterAll() throws IOException {
		// Removes every graph, delta and working directory the tests wrote, all of which live
		// under workingDir.
		FileUtils.deleteDirectory(workingDir.toFile());
		spark.stop();
	}

	private static String author(String fullname, int rank, String orcid) {
		// A null orcid leaves the "pid" field out entirely, so such an author has no pid list at
		// all rather than an empty one.
		String pid = orcid == null
			? ""
			: ",\"pid\":[{\"value\":\"" + orcid + "\",\"qualifier\":{\"classid\":\"orcid\",\"classname\":\"orcid\"}}]";
		return "{\"fullname\":\"" + fullname + "\",\"rank\":" + rank + pid + "}";
	}

	private static String result(String id, String date, String... authors) {
		return resultOfType(id, "publication", date, authors);
	}

	/**
	 * The classid is a parameter so a result can call itself something other than the directory it
	 * sits in, as "other" does under otherresearchproduct.
	 */
	private static String resultOfType(String id, String classid, String date, String... authors) {
		return "{\"id\":\"" + id + "\","
			+ "\"dataInfo\":{\"deletedbyinference\":false,\"invisible\":false},"
			+ "\"resulttype\":{\"classid\":\"" + classid + "\",\"classname\":\"" + classid + "\"},"
			+ "\"dateofacceptance\":{\"value\":\"" + date + "\"},"
			+ "\"author\":[" + String.join(",", authors) + "]}";
	}

	/*
	 * A graph where a result lists BOB without an orcid, and another result -
	 * also by ALICE - shows BOB already authenticated.
	 */
	private static String writeGraph(String name) throws IOException {
		return writeGraph(name, true);
	}

	/*
	 * With aliceIsKnown = false, Alice has no orcid in the result that lists Bob
	 * without one, so only a previous step's delta can identify her there.
	 */
	private static String writeGraph(String name, boolean aliceIsKnown) throws IOException {
		// Each test writes under its own name, so tests sharing one session and one working
		// directory never read each other's graph, delta or output.
		String graphPath = workingDir + "/" + name + "/graph";

		java.nio.file.Path publications = Paths.get(graphPath, "publication");
		Files.createDirectories(publications);
		// JSON lines: one result per line, joined by "\n", with no newline after the last.
		Files
			.write(
				publications.resolve("part-00000"),
				(result(
					TOGETHER, "2019-01-01",
					author("Alice Smith", 1, ALICE),
					author("Bob Jones", 2, BOB)) + "\n"
					+ result(
						WITH_UNKNOWN_BOB, "2020-01-01",
						author("Alice Smith", 1, aliceIsKnown ? ALICE : null),
						// a pid without a qualifier, which is no orcid
						"{\"fullname\":\"Bob Jones\",\"rank\":2,\"pid\":[{\"value\":\"12345\"}]}"))
						.getBytes(StandardCharsets.UTF_8));

		// the other result types are present, but empty
		for (String resultType : new String[] {
			"dataset", "software", "otherresearchproduct"
		}) {
			java.nio.file.Path dir = Paths.get(graphPath, resultType);
			Files.createDirectories(dir);
			Files.write(dir.resolve("part-00000"), new byte[] {});
		}

		return graphPath;
	}

	private static void run(String graphPath, String deltaPath, String targetPath, String workingSubDir)
		throws Exception {
		// A null deltaPath is still passed, as an empty argument, rather than leaving the option
		// out.
		SparkCoautorshipPropagationJob
			.main(
				new String[] {
					"--isSparkSessionManaged", Boolean.FALSE.toString(),
					"--graphPath", graphPath,
					"--deltaPath", deltaPath == null ? "" : deltaPath,
					"--targetPath", targetPath,
					"--workingDir", workingDir + "/" + workingSubDir
				});
	}

	private List<ResultAuthorPids> delta(String targetPath) {
		return delta(targetPath, "publication");
	}

	private List<ResultAuthorPids> delta(String targetPath, String resultType) {
		// The bean's schema is given instead of inferred, so fields missing from the written JSON
		// come back as null and a type directory holding only empty part files still reads as an
		// empty list instead of failing schema inference.
		return spark
			.read()
			.schema(Encoders.bean(ResultAuthorPids.class).schema())
			.json(targetPath + "/" + resultType)
			.as(Encoders.bean(ResultAuthorPids.class))
			.collectAsList();
	}

	@Test
	void propagatesTheOrcidOfACoauthorAndWritesItAsADelta() throws Exception {
		String graphPath = writeGraph("propagates");
		String targetPath = workingDir + "/propagates/delta";

		run(graphPath, null, targetPath, "propagates/working");

		List<ResultAuthorPids> delta = delta(targetPath);
		// TOGETHER already has both orcids, so only WITH_UNKNOWN_BOB can produce a row.
		Assertions.assertEquals(1, delta.size());

		Assertions.assertEquals(WITH_UNKNOWN_BOB, delta.get(0).getId());
		Assertions.assertEquals(1, delta.get(0).getAuthors().size());

		AuthorPid propagated = delta.get(0).getAuthors().get(0);
		// the rank Bob holds in that result, and the orcid propagated from the co-author
		Assertions.assertEquals(2, propagated.getRank(), "the rank Bob holds in that result");
		Assertions.assertEquals(BOB, propagated.getPid().getValue());
		Assertions.assertEquals("orcid_pending", propagated.getPid().getQualifier().getClassid());

		// the inference provenance travels in the delta
		Assertions.assertEquals("propagation", propagated.getPid().getDataInfo().getInferenceprovenance());
		Assertions.assertTrue(propagated.getPid().getDataInfo().getInferred());

		// a result contributes two fields, nothing else
		org.apache.spark.sql.Row row = spark.read().json(targetPath + "/publication").first();
		Assertions.assertEquals(
			java.util.List.of("authors", "id"),
			java.util.Arrays.stream(row.schema().fieldNames()).sorted().collect(Collectors.toList()));

	}

	@Test
	void propagatesThroughACoauthorAPreviousStepHasIdentified() throws Exception {
		/*
		 * Alice has no orcid in the result that lists Bob here, so the only way to
		 * know her there is the delta the previous step wrote: propagating Bob
		 * depends on a piece of evidence an earlier step produced.
		 */
		String graphPath = writeGraph("through", false);
		String deltaPath = workingDir + "/through/incoming";
		String targetPath = workingDir + "/through/delta";

		java.nio.file.Path dir = Paths.get(deltaPath, "publication");
		Files.createDirectories(dir);
		Files
			.write(
				dir.resolve("part-00000"),
				("{\"id\":\"50|doi_________::withunknownbob\",\"authors\":"
					+ "[{\"rank\":1,\"pid\":{\"value\":\"0000-0001-1111-1111\",\"qualifier\":{\"classid\":\"orcid\",\"classname\":\"orcid\"}}}]}")
						.getBytes(StandardCharsets.UTF_8));

		run(graphPath, deltaPath, targetPath, "through/working");

		List<ResultAuthorPids> delta = delta(targetPath);

		// one row for the result, and in it the pid Alice arrived with and the one
		// this step gives Bob
		Assertions.assertEquals(1, delta.size(), "the pids of a result are merged into the one row of that result");
		Assertions.assertEquals(WITH_UNKNOWN_BOB, delta.get(0).getId());

		List<AuthorPid> authors = delta.get(0).getAuthors();
		Assertions.assertEquals(2, authors.size(), "the pid received and the pid this step gives");

		// get() throws if no author holds that rank, which fails the test as surely as a wrong
		// value would.
		AuthorPid alice = authors.stream().filter(a -> a.getRank().intValue() == 1).findFirst().get();
		Assertions.assertEquals(ALICE, alice.getPid().getValue(), "carried on as the previous step wrote it");
		Assertions.assertEquals("orcid", alice.getPid().getQualifier().getClassid());

		AuthorPid bob = authors.stream().filter(a -> a.getRank().intValue() == 2).findFirst().get();
		Assertions
			.assertEquals(BOB, bob.getPid().getValue(), "propagated through the co-author the delta identified");
		Assertions.assertEquals("orcid_pending", bob.getPid().getQualifier().getClassid());

	}

	@Test
	void leavesAloneTheAuthorsThePreviousStepsHaveEnriched() throws Exception {
		/*
		 * The delta keeps whatever the earlier steps gave instead of rebuilding a
		 * pid from the chain.
		 */
		String graphPath = writeGraph("carries");
		String deltaPath = workingDir + "/carries/incoming";
		String targetPath = workingDir + "/carries/delta";

		java.nio.file.Path dir = Paths.get(deltaPath, "publication");
		Files.createDirectories(dir);
		Files
			.write(
				dir.resolve("part-00000"),
				// Bob, already enriched by another step
				("{\"id\":\"50|doi_________::withunknownbob\",\"authors\":"
					+ "[{\"rank\":2,\"pid\":{\"value\":\"0000-0002-2222-2222\",\"qualifier\":{\"classid\":\"orcid\",\"classname\":\"orcid\"}}}]}")
						.getBytes(StandardCharsets.UTF_8));

		run(graphPath, deltaPath, targetPath, "carries/working");

		List<ResultAuthorPids> delta = delta(targetPath);
		Assertions.assertEquals(1, delta.size());
		Assertions.assertEquals(WITH_UNKNOWN_BOB, delta.get(0).getId());
		// Only one author: the pending pid this step would derive for Bob is not added next to the
		// one carried in.
		Assertions.assertEquals(1, delta.get(0).getAuthors().size());

		AuthorPid carried = delta.get(0).getAuthors().get(0);
		Assertions.assertEquals(2, carried.getRank());
		Assertions.assertEquals(BOB, carried.getPid().getValue());
		// it is the earlier step's confirmed pid, not this step's pending one
		Assertions.assertEquals("orcid", carried.getPid().getQualifier().getClassid());

	}

	@Test
	void enrichesAResultTypeThatDoesNotCallItselfByItsName() throws Exception {
		/*
		 * The results under "otherresearchproduct" carry the resulttype classid
		 * "other", not the name their path uses.
		 */
		String graphPath = workingDir + "/orp/graph";
		String targetPath = workingDir + "/orp/delta";

		java.nio.file.Path dir = Paths.get(graphPath, "otherresearchproduct");
		Files.createDirectories(dir);
		Files
			.write(
				dir.resolve("part-00000"),
				(resultOfType(
					TOGETHER, "other", "2019-01-01",
					author("Alice Smith", 1, ALICE),
					author("Bob Jones", 2, BOB)) + "\n"
					+ resultOfType(
						WITH_UNKNOWN_BOB, "other", "2020-01-01",
						author("Alice Smith", 1, ALICE),
						author("Bob Jones", 2, null)))
						.getBytes(StandardCharsets.UTF_8));

		// the other result types are present, but empty
		for (String resultType : new String[] {
			"publication", "dataset", "software"
		}) {
			java.nio.file.Path empty = Paths.get(graphPath, resultType);
			Files.createDirectories(empty);
			Files.write(empty.resolve("part-00000"), new byte[] {});
		}

		run(graphPath, null, targetPath, "orp/working");

		List<ResultAuthorPids> delta = delta(targetPath, "otherresearchproduct");
		Assertions.assertEquals(1, delta.size());
		Assertions.assertEquals(WITH_UNKNOWN_BOB, delta.get(0).getId());
		// Only the otherresearchproduct output is read; the other types' outputs are not checked
		// here.
		Assertions.assertEquals(BOB, delta.get(0).getAuthors().get(0).getPid().getValue());

	}

	// the tests from here build the decision's input directly rather than going
	// through a graph
	private static CandidateMatch candidate(String orcid, long homonyms, long weight, long sharedCoauthors) {
		// Confidence and fullname are fixed, so each candidate differs only in orcid, homonyms,
		// weight and shared co-authors; the fullname matches the unresolved author's lowercase
		// name.
		CandidateMatch c = new CandidateMatch();
		c.setOrcid(orcid);
		c.setFullname("bob jones");
		c.setConfidence(1.0d);
		c.setHomonyms(homonyms);
		c.setWeight(weight);
		c.setSharedCoauthors(sharedCoauthors);
		return c;
	}

	private static UnknownAuthorMatches unknownAuthor(int rank, CandidateMatch... candidates) {
		AuthorRank unresolved = new AuthorRank();
		unresolved.setFullname("bob jones");
		unresolved.setRank(rank);

		UnknownAuthorMatches u = new UnknownAuthorMatches();
		u.setId(WITH_UNKNOWN_BOB);
		u.setResulttype("publication");
		u.setUnresolved(unresolved);
		// Passing no candidates gives an empty match list, which the no-candidate case relies on.
		u.setMatches(java.util.List.of(candidates));
		return u;
	}

	/**
	 * Each assignment becomes "rank=orcid" and the list is sorted, so the expected lists hold
	 * regardless of the order the assignments come back in; "2=…" sorts before "3=…".
	 */
	private static java.util.List<String> assigned(UnknownAuthorMatches... authors) {
		return SparkCoautorshipPropagationJob
			.resolveAssignments(WITH_UNKNOWN_BOB, java.util.List.of(authors).iterator())
			.getAssignments()
			.stream()
			.map(a -> a.getRank() + "=" + a.getOrcid())
			.sorted()
			.collect(Collectors.toList());
	}

	@Test
	void refusesTheOnlyCandidateOfAHomonymousNameOnThinEvidence() {
		// an homonym, with few co-authored works
		Assertions
			.assertEquals(
				java.util.List.of(), assigned(unknownAuthor(2, candidate(BOB, 2, 4, 1))),
				"homonym, few co-authored works");

		// the same identity once it has more co-authored works
		Assertions
			.assertEquals(
				java.util.List.of("2=" + BOB), assigned(unknownAuthor(2, candidate(BOB, 2, 5, 1))),
				"homonym, but many");

		// no homonym at all: the evidence was never in question
		Assertions
			.assertEquals(
				java.util.List.of("2=" + BOB), assigned(unknownAuthor(2, candidate(BOB, 1, 1, 1))),
				"no homonym at all");
	}

	@Test
	void refusesTheBestCandidateUnlessItIsClearlyAheadOfTheNext() {
		// 3 shared co-authors against 2 is too close to call
		Assertions
			.assertEquals(
				java.util.List.of(),
				assigned(
					unknownAuthor(
						2,
						candidate(BOB, 1, 9, 3),
						candidate("0000-0001-1111-1111", 1, 9, 2))),
				"3 shared co-authors against 2: too close to call");

		// 4 shared co-authors against 2 is not
		Assertions
			.assertEquals(
				java.util.List.of("2=" + BOB),
				assigned(
					unknownAuthor(
						2,
						candidate(BOB, 1, 9, 4),
						candidate("0000-0001-1111-1111", 1, 9, 2))),
				"4 shared co-authors against 2");
	}

	@Test
	void refusesAnOrcidTwoAuthorsOfTheSameResultBothClaim() {
		// both candidates are solid and unambiguous - and the same ORCID:
		// whichever way it is assigned, the result would carry it twice
		Assertions
			.assertEquals(
				java.util.List.of(),
				assigned(
					unknownAuthor(2, candidate(BOB, 1, 9, 4)),
					unknownAuthor(3, candidate(BOB, 1, 9, 4))));

		// two DIFFERENT orcids stand
		Assertions
			.assertEquals(
				java.util.List.of("2=" + BOB, "3=" + ALICE),
				assigned(
					unknownAuthor(2, candidate(BOB, 1, 9, 4)),
					unknownAuthor(3, candidate(ALICE, 1, 9, 4))));
	}

	@Test
	void refusesAnUnknownAuthorWithoutACandidate() {
		// a name the graph knows only as a name gets no orcid
		Assertions.assertEquals(java.util.List.of(), assigned(unknownAuthor(2))); // no candidate

		// nor does one whose only candidate carries no orcid to offer
		Assertions
			.assertEquals(
				java.util.List.of(), assigned(unknownAuthor(2, candidate(null, 1, 9, 4))));
	}

	/**
	 * Confidence is fixed at 1.0 so only rank and orcid vary between assignments.
	 */
	private static OrcidAssignment assignment(int rank, String orcid) {
		OrcidAssignment a = new OrcidAssignment();
		a.setRank(rank);
		a.setOrcid(orcid);
		a.setConfidence(1.0d);
		return a;
	}

	private static java.util.List<Author> resultWith(Author... authors) {
		return java.util.List.of(authors);
	}

	private static Author graphAuthor(String fullname, Integer rank, String orcid) {
		Author a = new Author();
		a.setFullname(fullname);
		a.setRank(rank);
		if (orcid != null) {
			// The author carries a single orcid pid; with a null orcid the pid list stays unset.
			a.setPid(java.util.List.of(OafUtils.createSP(orcid, "orcid", "orcid")));
		}
		return a;
	}

	@Test
	void refusesAnOrcidAnotherAuthorOfTheResultAlreadyCarries() {
		// another author of the result already carries the orcid the assignment gives
		java.util.List<Author> result = resultWith(
			graphAuthor("Bob Jones", 1, BOB),
			graphAuthor("Bob Jones", 2, null));

		// A refused assignment leaves enrichAuthors with nothing to return, hence the empty list.
		Assertions
			.assertEquals(
				java.util.List.of(),
				SparkCoautorshipPropagationJob.enrichAuthors(result, java.util.List.of(assignment(2, BOB))));
	}

	@Test
	void refusesAnAssignmentWhoseRankDoesNotIdentifyOneAuthor() {
		// the same rank twice over, two different authors: rank is not an identity
		java.util.List<Author> ambiguous = resultWith(
			graphAuthor("Bob Jones", 2, null),
			graphAuthor("Bob Smith", 2, null));
		// Two authors share rank 2, so the rank cannot say which of them the assignment means.
		Assertions
			.assertEquals(
				java.util.List.of(),
				SparkCoautorshipPropagationJob
					.enrichAuthors(ambiguous, java.util.List.of(assignment(2, BOB))));

		// the rank does not name anyone at all
		java.util.List<Author> nobody = resultWith(graphAuthor("Bob Jones", 1, null));
		// Rank 7 matches no author of the result.
		Assertions
			.assertEquals(
				java.util.List.of(),
				SparkCoautorshipPropagationJob.enrichAuthors(nobody, java.util.List.of(assignment(7, BOB))));
	}
}
