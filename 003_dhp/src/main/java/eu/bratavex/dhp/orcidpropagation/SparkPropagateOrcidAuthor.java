/*
 * Propagates ORCID identifiers between authors of results linked by the allowed semantic
 * relations, as one step of the enrichment chain. Results whose authors carry an orcid or
 * orcid_pending pid form the enriching set. Each result that is the source of an allowed relation
 * to an enriching result is a candidate, and its authors are matched by name against the target's
 * ORCID authors. Matched candidate authors without an ORCID receive an orcid_pending pid stamped
 * with propagation provenance, and the candidate sets are staged under workingDir/candidate_set.
 * The last pass extracts those stamped pids by author rank and merges them into the delta at
 * targetPath, so the three phases must run in this order.
 */
package eu.bratavex.dhp.orcidpropagation;

import eu.bratavex.dhp.application.PicocliRunner;
import eu.bratavex.dhp.common.SparkSessionSupport;
import eu.bratavex.dhp.enrich.graph.AuthorPid;
import eu.bratavex.dhp.enrich.graph.GraphAuthorsDelta;
import eu.bratavex.dhp.enrich.graph.ResultAuthorPids;
import eu.bratavex.dhp.enrich.graph.ResultAuthors;
import eu.bratavex.dhp.orcidpropagation.beans.EnrichingPair;
import eu.bratavex.dhp.orcidpropagation.beans.OrcidAuthors;
import eu.bratavex.dhp.orcidpropagation.beans.ResultAuthorList;
import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.common.ModelSupport;
import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.schema.oaf.DataInfo;
import eu.bratavex.dhp.schema.oaf.Relation;
import eu.bratavex.dhp.schema.oaf.StructuredProperty;
import eu.bratavex.dhp.schema.sx.OafUtils;
import eu.bratavex.dhp.utils.OrcidAuthor;
import eu.openaire.common.author.AuthorMatch;
import eu.openaire.common.author.AuthorMatcherStep;
import eu.openaire.common.author.AuthorMatchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.MapGroupsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(
	name = "propagate-orcid-authors",
	mixinStandardHelpOptions = true,
	description = "Propagates the ORCID of the authors of a result to the authors of the results it is semantically related to.")
public class SparkPropagateOrcidAuthor implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(SparkPropagateOrcidAuthor.class);

	/**
	 * Name projections used by the matchers: the candidate side always uses the full name, while
	 * the ORCID side is tried in both given-family and family-given order.
	 */
	private static final Function<Author, String> AUTHOR_FULLNAME = Author::getFullname;
	private static final Function<OrcidAuthor, String> ORCID_GIVEN_FAMILY = a -> a.getGivenName() + " " + a.getFamilyName();
	private static final Function<OrcidAuthor, String> ORCID_FAMILY_GIVEN = a -> a.getFamilyName() + " " + a.getGivenName();

	@CommandLine.Option(
		names = "--isSparkSessionManaged",
		arity = "1",
		description = "whether the spark session is managed by this job (default: ${DEFAULT-VALUE})")
	private boolean isSparkSessionManaged = true;

	@CommandLine.Option(names = "--graphPath", required = true, description = "the path of the graph to be enriched")
	private String graphPath;

	@CommandLine.Option(names = "--deltaPath", description = "the results changed by the previous step of the enrichment chain, see GraphAuthorsDelta")
	private String deltaPath;

	@CommandLine.Option(names = "--targetPath", required = true, description = "the path of the delta produced by this step")
	private String targetPath;

	@CommandLine.Option(names = "--workingDir", required = true, description = "the working dir")
	private String workingDir;

	@CommandLine.Option(names = "--allowedsemrels", required = true, split = ";", description = "the semantic relationships the ORCID is propagated through")
	private List<String> allowedsemrels;

	public static void main(String[] args) {
		PicocliRunner.run(new SparkPropagateOrcidAuthor(), args);
	}

	@Override
	public void run() {
		log.info("graphPath: {}", this.graphPath);
		log.info("deltaPath: {}", this.deltaPath);
		log.info("targetPath: {}", this.targetPath);
		log.info("workingDir: {}", this.workingDir);

		// Builds an SQL IN list of lower-cased, quoted relation classes: for example
		// IsSupplementTo;IsPartOf becomes ('issupplementto','ispartof'), which getCandidateSet
		// compares against lower(relclass).
		String allowedsemrel = allowedsemrels
			.stream()
			.map(value -> "'" + value.toLowerCase() + "'")
			.collect(Collectors.joining(",", "(", ")"));
		log.info("allowedSemRel: {}", allowedsemrel);

		SparkConf conf = new SparkConf();

		SparkSessionSupport.runWithSparkSession(
			conf,
			isSparkSessionManaged,
			spark -> run(spark, graphPath, deltaPath, targetPath, allowedsemrel, workingDir));
	}

	private static void run(SparkSession spark, String graphPath, String deltaPath, String targetPath,
		String allowedsemrel, String workingDir) {
		// The phases communicate through the enriching Dataset and the files under
		// workingDir/candidate_set, which updateResultAuthors reads back. Both the enriching and
		// the candidate reads see the previous step's delta overlaid on the graph.
		Dataset<OrcidAuthors> enrichingSet = getEnrichingSet(spark, graphPath, deltaPath);

		getCandidateSet(spark, graphPath, deltaPath, allowedsemrel, enrichingSet, workingDir);

		updateResultAuthors(spark, workingDir, graphPath, deltaPath, targetPath);
	}

	/**
	 * Unions, over all result types, one row per result that has at least one orcid or
	 * orcid_pending author pid. Each row is keyed by result id and holds the ORCID authors that
	 * getOrcidAuthorsList derives. The list can be empty when an author's only ORCID-like pids are
	 * several pending ones.
	 */
	public static Dataset<OrcidAuthors> getEnrichingSet(SparkSession spark, String graphPath, String deltaPath) {
		Dataset<OrcidAuthors> enrichingSet = spark.emptyDataset(Encoders.bean(OrcidAuthors.class));

		for (EntityType e : ModelSupport.entityTypes.keySet()) {
			if (ModelSupport.isResult(e)) {
				enrichingSet = enrichingSet
					.union(
						GraphAuthorsDelta
							.readAuthorsOverlaid(spark, graphPath, deltaPath, e)
							.filter((FilterFunction<ResultAuthors>) r -> r.getAuthor() != null
								&& r.getAuthor().stream().anyMatch(a -> a.getPid() != null && a.getPid().stream().anyMatch(p -> isOrcidPid(p))))
							.map((MapFunction<ResultAuthors, OrcidAuthors>) r -> {
								OrcidAuthors orcidAuthors = new OrcidAuthors();
								orcidAuthors.setEnrichingId(r.getId());
								orcidAuthors.setAuthorList(getOrcidAuthorsList(r.getAuthor()));
								return orcidAuthors;
							}, Encoders.bean(OrcidAuthors.class)));
			}
		}

		return enrichingSet;
	}

	public static void getCandidateSet(SparkSession spark, String graphPath, String deltaPath, String allowedsemrels,
		Dataset<OrcidAuthors> enrichingSet, String workingDir) {
		// Only source and target are kept and duplicates are dropped, so two relations of
		// different allowed classes between the same pair yield a single row.
		Dataset<Row> relations = spark
			.read()
			.schema(Encoders.bean(Relation.class).schema())
			.json(graphPath + "/relation")
			.where("lower(relclass) IN" + allowedsemrels)
			.select(functions.col("source"), functions.col("target"))
			.distinct();

		for (EntityType e : ModelSupport.entityTypes.keySet()) {
			if (ModelSupport.isResult(e)) {
				Dataset<ResultAuthorList> graphAuthors = GraphAuthorsDelta
					.readAuthorsOverlaid(spark, graphPath, deltaPath, e)
					.select(functions.col("id"), functions.col("author").alias("candidateAuthorList"))
					.as(Encoders.bean(ResultAuthorList.class));

				// The inner join keeps only results that are the source of an allowed relation;
				// such a result becomes the candidate, and the relation target is the possible
				// enriching result.
				Dataset<Row> candidateSet = graphAuthors
					.join(relations, graphAuthors.col("id").equalTo(relations.col("source")))
					.drop("source");

				// This inner join on the target drops relations whose target has no ORCID author.
				// Each remaining row pairs the candidate's authors with one neighbour's ORCID
				// authors, and rows are then grouped per candidate id.
				candidateSet
					.joinWith(enrichingSet, candidateSet.col("target").equalTo(enrichingSet.col("enrichingId")))
					.selectExpr("_1.id as id", "_1.candidateAuthorList as candidate", "_2.authorList as enriching")
					.as(Encoders.bean(EnrichingPair.class))
					.groupByKey((MapFunction<EnrichingPair, String>) EnrichingPair::getId, Encoders.STRING())
					.mapGroups((MapGroupsFunction<String, EnrichingPair, ResultAuthorList>) (k, v) -> {
						ResultAuthorList resultAuthorList = new ResultAuthorList();
						resultAuthorList.setId(k);

						// The candidate list is taken from the first row with a non-empty list and
						// then enriched in place by every neighbour in turn. As a result, an ORCID
						// added by one neighbour stops later neighbours from adding another one to
						// the same author.
						List<Author> candidateAuthors = null;
						while (v.hasNext()) {
							EnrichingPair r = v.next();
							if (candidateAuthors == null || candidateAuthors.isEmpty()) {
								candidateAuthors = r.getCandidate();
							}

							candidateAuthors = applyAIDeR(candidateAuthors, r.getEnriching());
						}
						resultAuthorList.setCandidateAuthorList(candidateAuthors);

						return resultAuthorList;
					}, Encoders.bean(ResultAuthorList.class))
					.write()
					.mode(SaveMode.Overwrite)
					.option("compression", "gzip")
					.json(workingDir + "/candidate_set/" + e.name());
			}
		}
	}

	/**
	 * Reads the staged candidate sets back, keeps for each result only the pids stamped by this
	 * job, and merges them with the received delta into targetPath for each result type.
	 */
	private static void updateResultAuthors(SparkSession spark, String workingDir, String graphPath, String deltaPath,
		String targetPath) {
		for (EntityType e : ModelSupport.entityTypes.keySet()) {
			if (ModelSupport.isResult(e)) {
				Dataset<ResultAuthorPids> added = spark
					.read()
					.schema(Encoders.bean(ResultAuthorList.class).schema())
					.json(workingDir + "/candidate_set/" + e.name())
					.as(Encoders.bean(ResultAuthorList.class))
					.map((MapFunction<ResultAuthorList, ResultAuthorPids>) r -> ResultAuthorPids
						.newInstance(r.getId(), propagatedPids(r)),
						Encoders.bean(ResultAuthorPids.class))
					// keeps the results the enrichment actually reached, the rest stays out of the delta
					.filter((FilterFunction<ResultAuthorPids>) r -> !r.getAuthors().isEmpty());

				// The received delta is passed through so that targetPath also holds the pids of
				// earlier steps. write concatenates the pids per id, and GraphAuthorsDelta.apply
				// later skips any pid whose value and classid are already present.
				GraphAuthorsDelta
					.write(
						added, GraphAuthorsDelta.read(spark, deltaPath, e), targetPath, e);
			}
		}
	}

	/**
	 * Turns each stamped pid into a rank-addressed AuthorPid; for example, an author of rank 2
	 * with one propagated ORCID gives (2, pid). Authors without pids and results without a
	 * candidate list contribute nothing. Any pid on the candidate list that carries the stamp is
	 * collected.
	 */
	private static List<AuthorPid> propagatedPids(ResultAuthorList result) {
		if (result.getCandidateAuthorList() == null) {
			return new ArrayList<>();
		}

		List<AuthorPid> pids = new ArrayList<>();
		for (Author author : result.getCandidateAuthorList()) {
			if (author.getPid() == null) {
				continue;
			}
			author
				.getPid()
				.stream()
				.filter(SparkPropagateOrcidAuthor::isPropagatedHere)
				.forEach(pid -> pids.add(AuthorPid.newInstance(author.getRank(), pid)));
		}
		return pids;
	}

	/**
	 * Recognizes the pids added by this very job, identified by the inference provenance and the
	 * provenance action each pid is stamped with.
	 */
	private static boolean isPropagatedHere(StructuredProperty pid) {
		return pid.getDataInfo() != null
			&& "propagation".equals(pid.getDataInfo().getInferenceprovenance())
			&& pid.getDataInfo().getProvenanceaction() != null
			&& "authorpid:result".equals(pid.getDataInfo().getProvenanceaction().getClassid());
	}

	/**
	 * Runs the three matcher steps on the candidate authors against the enriching ORCID authors,
	 * then modifies the matched candidate Author objects in place and returns that same list.
	 */
	private static List<Author> applyAIDeR(List<Author> candidateAuthors, List<OrcidAuthor> enrichingAuthors) {
		List<AuthorMatcherStep<Author, OrcidAuthor>> aideRSteps = Arrays.asList(
			AuthorMatcherStep.stringIgnoreCaseMatcher(AUTHOR_FULLNAME, ORCID_GIVEN_FAMILY)
				.name("fullName")
				.build(),
			AuthorMatcherStep.stringIgnoreCaseMatcher(AUTHOR_FULLNAME, ORCID_FAMILY_GIVEN)
				.name("reversedFullName")
				.build(),
			AuthorMatcherStep.abbreviationsMatcher(AUTHOR_FULLNAME, ORCID_GIVEN_FAMILY)
				.name("orderedTokens")
				.build());

		List<AuthorMatch<Author, OrcidAuthor>> result = AuthorMatchers.findMatches(candidateAuthors, enrichingAuthors, aideRSteps);

		result.forEach(m -> {
			if (m.getBaseAuthor().getPid() == null) {
				m.getBaseAuthor().setPid(new ArrayList<>());
			}
			// An author that already has an orcid or orcid_pending pid is left unchanged, so at
			// most one ORCID-like pid is added per author.
			if (m.getBaseAuthor().getPid().stream().noneMatch(SparkPropagateOrcidAuthor::isOrcidPid)) {
				StructuredProperty orcid = OafUtils.createSP(m.getEnrichingAuthor().getOrcid(), "orcid_pending", "orcid_pending");
				// The inference provenance and the provenance action classid set here are exactly
				// what isPropagatedHere checks. The two must be kept in step, or the added pids
				// never reach the delta.
				DataInfo dataInfo = OafUtils.generateDataInfo("0.85", false);
				dataInfo.setInferenceprovenance("propagation");
				dataInfo.setInferred(true);
				dataInfo.setProvenanceaction(
					OafUtils.createQualifier("authorpid:result", "Propagation of authors pid to result through semantic relations"));
				orcid.setDataInfo(dataInfo);
				m.getBaseAuthor().getPid().add(orcid);
			}
		});

		return candidateAuthors;
	}

	private static List<OrcidAuthor> getOrcidAuthorsList(List<Author> authors) {
		return authors.stream().map(SparkPropagateOrcidAuthor::getOrcidAuthor).filter(Objects::nonNull).collect(Collectors.toList());
	}

	private static OrcidAuthor getOrcidAuthor(Author a) {
		return Optional
			.ofNullable(getOrcid(a))
			.map(orcid -> new OrcidAuthor(orcid, a.getSurname(), a.getName(), a.getFullname(), null))
			.orElse(null);
	}

	/**
	 * An orcid pid wins, and the first one found is used. Otherwise an orcid_pending value is used
	 * only when it is the only one, so an author with two pending pids gives null.
	 */
	private static String getOrcid(Author a) {
		if (a.getPid() == null) {
			return null;
		}

		Optional<String> orcid = a
			.getPid()
			.stream()
			.filter(p -> p.getQualifier() != null && "orcid".equalsIgnoreCase(p.getQualifier().getClassid()))
			.map(StructuredProperty::getValue)
			.findFirst();
		if (orcid.isPresent()) {
			return orcid.get();
		}

		List<StructuredProperty> orcids = a
			.getPid()
			.stream()
			.filter(p -> p.getQualifier() != null && "orcid_pending".equalsIgnoreCase(p.getQualifier().getClassid()))
			.collect(Collectors.toList());

		return orcids.size() == 1 ? orcids.get(0).getValue() : null;
	}

	private static boolean isOrcidPid(final StructuredProperty p) {
		// A pid without a qualifier or classid is no orcid pid.
		String classid = p.getQualifier() == null ? null : p.getQualifier().getClassid();
		return "orcid".equalsIgnoreCase(classid) || "orcid_pending".equalsIgnoreCase(classid);
	}
}
