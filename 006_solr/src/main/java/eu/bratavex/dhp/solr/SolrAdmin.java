/*
 * Builds and checks Solr suggester dictionaries one core at a time across a collection or alias.
 * buildAllSuggesters resolves the name through ZooKeeper cluster state, gathers the active
 * replicas that are not on coordinator nodes, and handles them one after another. For each replica
 * and dictionary it consults an optional properties-file checkpoint and runs a pre-flight probe.
 * Only if both fail does it send build, reload and verify requests, with retries and backoff.
 * Dictionaries that pass are recorded in the checkpoint, so a rerun within the checkpoint's
 * maximum age skips them, and every request sets distrib=false so it is answered by the addressed
 * core alone.
 */
package eu.bratavex.dhp.solr;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrAdmin implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(SolrAdmin.class);
	/**
	 * A probe passes as soon as any one of these prefixes returns a dictionary entry (the pre-flight
	 * probe: a suggestion); the others are then not tried.
	 */
	private static final List<String> VERIFY_PREFIXES = Arrays
		.asList("a", "e", "s", "1");
	/**
	 * Number of verification rounds after each build; each round probes every prefix in turn, and
	 * rounds are separated by the backoff delays below.
	 */
	private static final int VERIFY_MAX_ATTEMPTS = 5;

	private static final int REBUILD_MAX_ATTEMPTS = 2;

	/** Seconds to wait between building the suggester and starting verification probes. */
	private static final int BUILD_TO_VERIFY_COOLDOWN_SECONDS = 5;

	/**
	 * The delay before round n+1 is the entry at index n-1, capped at the last entry. Rounds 1 to
	 * 4 wait 10, 30, 60 and 120 s, and round 5 is the last, so there are at most 220 s of sleep
	 * per build.
	 */
	private static final List<Integer> VERIFY_BACKOFF_SECONDS = Arrays
		.asList(10, 30, 60, 120);
	/**
	 * Checkpoint file path. A non-blank system property wins over the environment variable, and if
	 * neither gives a non-blank value, persistence is disabled.
	 */
	private static final String CHECKPOINT_PROPERTY = "solr.suggester.checkpoint.file";
	private static final String CHECKPOINT_ENV = "SOLR_SUGGESTER_CHECKPOINT_FILE";
	/**
	 * Maximum checkpoint age in hours, looked up the same way as the path; a file older than this
	 * is ignored on load.
	 */
	private static final String CHECKPOINT_MAX_AGE_PROPERTY = "solr.suggester.checkpoint.max.age.hours";
	private static final String CHECKPOINT_MAX_AGE_ENV = "SOLR_SUGGESTER_CHECKPOINT_MAX_AGE_HOURS";
	private static final int CHECKPOINT_DEFAULT_MAX_AGE_HOURS = 24;

	/**
	 * Fails only after every replica has been tried. A replica failure is counted rather than
	 * thrown, so later replicas are still built, and the IOException at the end reports the count.
	 * Finding no eligible replica is not an error and returns quietly, while an unresolvable
	 * collection or alias throws before any build starts.
	 */
	public static void buildAllSuggesters(CloudSolrClient solr, CloudClientParams params)
		throws IOException {
		log
			.info(
				"Using suggest dictionaries for verification: {}",
				Joiner.on(", ").join(params.getSuggestDictionaries()));

		// Loaded once and shared by all replicas, so each markVerified call writes out every entry
		// recorded so far in this run.
		BuildCheckpoint checkpoint = BuildCheckpoint.fromConfiguration();
		checkpoint.logStatus();

		ZkStateReader zkStateReader = solr.getZkStateReader();
		List<String> targetCollections = resolveTargetCollections(
			zkStateReader, params.getCollection());

		log.info(
			"Resolved collection '{}' to target collections: {}",
			params.getCollection(), targetCollections);

		List<Replica> targetReplicas = new ArrayList<>();

		for (String targetCollection : targetCollections) {
			// Resolution already required each target to exist, so a null here can only come from
			// cluster state that changed after that check.
			DocCollection docCollection = zkStateReader.getClusterState().getCollectionOrNull(targetCollection);
			if (docCollection == null) {
				throw new IOException(
					"Resolved collection not found in cluster state: " + targetCollection);
			}

			for (Slice slice : docCollection.getSlices()) {
				for (Replica replica : slice.getReplicas()) {
					// Only ACTIVE replicas qualify; a replica in any other state is skipped rather
					// than failing the run.
					if (replica.getState() != Replica.State.ACTIVE) {
						log
							.info(
								"Skipping non-active replica: {} (state: {})",
								replica.getName(), replica.getState());
						continue;
					}
					if (isCoordinatorNode(replica.getNodeName())) {
						log.info("Skipping coordinator replica: {}", replica.getName());
						continue;
					}
					targetReplicas.add(replica);
				}
			}
		}

		if (targetReplicas.isEmpty()) {
			log
				.warn(
					"No active non-coordinator replicas found, skipping suggester build for collection: {}",
					params.getCollection());
			return;
		}

		log
			.info(
				"Building suggesters sequentially on {} replica(s) for collection: {}",
				targetReplicas.size(), params.getCollection());
		int failures = 0;
		// A replica finishes all of its dictionaries before the next replica starts.
		for (Replica replica : targetReplicas) {
			if (!buildAndVerifySuggesterOnReplica(
				replica, params.getSuggesterBuildTimeoutSeconds(),
				params.getSuggestDictionaries(), checkpoint)) {
				failures += 1;
			}
		}

		if (failures > 0) {
			throw new IOException(
				"Suggester build/verify failed on " + failures + " replica(s)");
		}
	}

	/**
	 * A real collection with the given name takes precedence over an alias of the same name.
	 * Otherwise the alias must map to a non-empty list in which every member exists; one missing
	 * member fails the whole resolution, and an alias with an empty list is reported as not found.
	 * Example: alias "items" mapped to [items_a, items_b] returns both, in alias order.
	 */
	private static List<String> resolveTargetCollections(ZkStateReader zkStateReader, String collectionOrAlias)
		throws IOException {
		DocCollection directCollection = zkStateReader
			.getClusterState()
			.getCollectionOrNull(collectionOrAlias);
		if (directCollection != null) {
			return Arrays.asList(collectionOrAlias);
		}

		List<String> aliasTargets = Optional
			.ofNullable(zkStateReader.getAliases())
			.map(
				aliases -> aliases
					.getCollectionAliasListMap()
					.get(collectionOrAlias))
			.orElse(null);

		if (aliasTargets != null && !aliasTargets.isEmpty()) {
			List<String> resolved = new ArrayList<>();
			for (String target : aliasTargets) {
				if (zkStateReader
					.getClusterState()
					.getCollectionOrNull(target) == null) {
					throw new IOException(
						"Alias '"
							+ collectionOrAlias
							+ "' references missing collection in cluster state: "
							+ target);
				}
				resolved.add(target);
			}
			return resolved;
		}

		throw new IOException(
			"Collection or alias not found in cluster state: " + collectionOrAlias);
	}

	/**
	 * Returns true only when every listed dictionary is checkpointed, passes the pre-flight probe,
	 * or is built and verified. A failing dictionary does not stop the others; it is collected and
	 * reported after the loop. Any exception, including one thrown while closing a client, gives
	 * false instead of propagating.
	 */
	private static boolean buildAndVerifySuggesterOnReplica(
		Replica replica, int timeoutSeconds, List<String> suggestDictionaries,
		BuildCheckpoint checkpoint) {

		// Without the replica's "core" property there is no per-core URL to send requests to, so
		// the replica counts as failed.
		String coreName = replica.getStr("core");
		if (coreName == null || coreName.isBlank()) {
			log
				.error(
					"Cannot determine core name for replica {} – ZK node missing '{}' property; skipping",
					replica.getName(), "core");
			return false;
		}
		// The requests below use the relative path /suggest, so each one reaches the handler of
		// this core rather than the collection.
		String coreUrl = replica.getBaseUrl() + "/" + coreName;
		// Replica names repeat across collections, so the collection is part of the name.
		String replicaName = replica.getCollection() + "/" + replica.getName() + "@" + replica.getNodeName();

		// The XML parser reads the suggest section as the NamedList the probes expect: javabin
		// would give a Map, and no probe would ever pass.
		try (HttpSolrClient nodeClient = new HttpSolrClient.Builder(coreUrl)
			.withResponseParser(new XMLResponseParser())
			.withConnectionTimeout(30000)
			.withSocketTimeout(timeoutSeconds * 1000)
			.build();
			HttpSolrClient verifyClient = new HttpSolrClient.Builder(coreUrl)
				.withResponseParser(new XMLResponseParser())
				.withConnectionTimeout(30000)
				.withSocketTimeout(30000)
				.build()) {

			// Build and reload requests go through nodeClient, whose socket timeout is the
			// configured build timeout. Probes use verifyClient, which waits at most 30 s per
			// response. Both clients give up on connecting after 30 s.
			List<String> failedDictionaries = new ArrayList<>();

			for (String dictionary : suggestDictionaries) {
				// Checked first, so a checkpointed dictionary costs no request at all.
				if (checkpoint.isVerified(replicaName, dictionary)) {
					log
						.info(
							"Skipping already-verified dictionary '{}' on replica {} from checkpoint",
							dictionary, replicaName);
					continue;
				}

				// A dictionary that already serves suggestions is recorded and left alone, so
				// reruns without a checkpoint do not rebuild it.
				if (isDictionaryHealthy(verifyClient, replicaName, dictionary)) {
					log
						.info(
							"Dictionary '{}' on replica {} is already healthy – skipping build",
							dictionary, replicaName);
					checkpoint.markVerified(replicaName, dictionary);
					continue;
				}

				boolean dictionaryReady = buildAndVerifyDictionaryWithRetries(
					nodeClient, verifyClient, replicaName, coreUrl, dictionary);

				if (dictionaryReady) {
					checkpoint.markVerified(replicaName, dictionary);
				} else {
					failedDictionaries.add(dictionary);
				}
			}

			if (!failedDictionaries.isEmpty()) {
				log
					.error(
						"Replica {} has {}/{} dictionaries that could not be built/verified: {}",
						replicaName, failedDictionaries.size(),
						suggestDictionaries.size(), failedDictionaries);
				return false;
			}

			log
				.info(
					"All suggesters verified successfully on replica {}",
					replicaName);
			return true;

		} catch (Exception e) {
			log
				.error(
					"Error during suggester build/verify on replica {}: {}",
					replicaName, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Builds a single suggester dictionary and verifies it, with up to
	 * three total build+verify cycles.
	 *
	 * <p>On each attempt: build → cooldown → reload → verify.  If verification
	 * fails and attempts remain, starts again from the build step.</p>
	 */
	private static boolean buildAndVerifyDictionaryWithRetries(
		HttpSolrClient nodeClient, HttpSolrClient verifyClient,
		String replicaName, String collectionBaseUrl, String dictionary) {

		// A failed build request skips the cooldown, reload and verification and moves straight to
		// the next attempt. Three failed builds in a row return false without any verify.
		int totalBuildAttempts = 3;
		for (int buildAttempt = 1; buildAttempt <= totalBuildAttempts; buildAttempt++) {

			if (!triggerDictionaryBuild(
				nodeClient, replicaName, collectionBaseUrl, dictionary,
				buildAttempt, totalBuildAttempts)) {
				continue;
			}

			// The pause sits between build and reload. An interrupt ends this dictionary with
			// false and restores the flag, so later sleeps in the same run are interrupted at once
			// too.
			try {
				TimeUnit.SECONDS.sleep(BUILD_TO_VERIFY_COOLDOWN_SECONDS);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return false;
			}

			// A failed reload is only logged; verification still runs and decides the outcome.
			triggerDictionaryReload(
				nodeClient, replicaName, collectionBaseUrl, dictionary);

			if (verifyDictionaryWithRetries(
				verifyClient, replicaName, collectionBaseUrl, dictionary)) {
				return true;
			}

			if (buildAttempt < totalBuildAttempts) {
				log
					.warn(
						"Dictionary '{}' on replica {} failed verification after build attempt {}/{}. Rebuilding once.",
						dictionary, replicaName, buildAttempt, totalBuildAttempts);
			}
		}

		log
			.error(
				"Dictionary '{}' failed on replica {} after all build+verify attempts",
				dictionary, replicaName);
		return false;
	}

	/**
	 * Success requires a numeric responseHeader.status of 0. A missing header or a non-numeric
	 * value counts as failure, just like an exception. Because distrib=false, the build runs on
	 * this core alone.
	 */
	private static boolean triggerDictionaryBuild(
		HttpSolrClient nodeClient, String replicaName, String collectionBaseUrl,
		String dictionary, int buildAttempt, int totalBuildAttempts) {
		ModifiableSolrParams buildParams = new ModifiableSolrParams();
		buildParams.set("suggest", true);
		buildParams.set("suggest.build", true);
		buildParams.set("suggest.dictionary", dictionary);
		buildParams.set("distrib", false);

		log
			.info(
				"Sending suggester build request for {} to replica {} at {}/suggest params: {} (attempt {}/{})",
				dictionary, replicaName, collectionBaseUrl, buildParams, buildAttempt,
				totalBuildAttempts);

		try {
			NamedList<Object> buildResponse = nodeClient
				.request(
					new GenericSolrRequest(
						SolrRequest.METHOD.GET, "/suggest", buildParams));
			Object buildStatus = buildResponse
				.findRecursive("responseHeader", "status");
			if (!(buildStatus instanceof Number)
				|| ((Number) buildStatus).intValue() != 0) {
				log
					.error(
						"Suggester build returned unexpected status on replica {} for dictionary {}: {}",
						replicaName, dictionary, buildStatus);
				return false;
			}
			log.info("{} suggester build completed on replica {}", dictionary, replicaName);
			return true;

		} catch (Exception e) {
			log
				.error(
					"Error while building dictionary '{}' on replica {} (attempt {}/{}): {}",
					dictionary, replicaName, buildAttempt, totalBuildAttempts,
					e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Any exception from the request is caught and logged, so the caller always goes on to
	 * verification.
	 */
	private static void triggerDictionaryReload(
		HttpSolrClient nodeClient, String replicaName, String collectionBaseUrl,
		String dictionary) {
		ModifiableSolrParams reloadParams = new ModifiableSolrParams();
		reloadParams.set("suggest", true);
		reloadParams.set("suggest.reload", true);
		reloadParams.set("suggest.dictionary", dictionary);
		reloadParams.set("distrib", false);

		try {
			nodeClient
				.request(new GenericSolrRequest(
					SolrRequest.METHOD.GET, "/suggest", reloadParams));
			log
				.info(
					"Reloaded suggester dictionary '{}' on replica {}",
					dictionary, replicaName);
		} catch (Exception e) {
			log
				.warn(
					"Reload request failed for dictionary '{}' on replica {} at {}/suggest: {}",
					dictionary, replicaName, collectionBaseUrl, e.getMessage());
		}
	}

	/**
	 * Each round tries the prefixes in order and returns true on the first response with status 0
	 * and a non-null entry for the dictionary under suggest, so an entry with zero suggestions
	 * still passes. Any failing prefix marks the round for retry. After VERIFY_MAX_ATTEMPTS rounds
	 * without a pass it returns false and leaves the rebuild decision to the caller.
	 */
	private static boolean verifyDictionaryWithRetries(
		HttpSolrClient verifyClient, String replicaName, String collectionBaseUrl,
		String dictionary) {
		for (int verifyAttempt = 1; verifyAttempt <= VERIFY_MAX_ATTEMPTS; verifyAttempt++) {
			log
				.info(
					"Verifying suggester dictionary '{}' on replica {} at {}/suggest (attempt {}/{})",
					dictionary, replicaName, collectionBaseUrl, verifyAttempt,
					VERIFY_MAX_ATTEMPTS);

			boolean shouldRetry = false;
			for (String prefix : VERIFY_PREFIXES) {
				ModifiableSolrParams verifyParams = new ModifiableSolrParams();
				verifyParams.set("suggest", true);
				verifyParams.set("suggest.dictionary", dictionary);
				verifyParams.set("suggest.q", prefix);
				verifyParams.set("suggest.count", 1);
				verifyParams.set("distrib", false);

				try {
					NamedList<Object> verifyResponse = verifyClient
						.request(
							new GenericSolrRequest(
								SolrRequest.METHOD.GET, "/suggest", verifyParams));
					Object verifyStatus = verifyResponse
						.findRecursive("responseHeader", "status");
					if (!(verifyStatus instanceof Number)
						|| ((Number) verifyStatus).intValue() != 0) {
						log
							.warn(
								"Suggester verification returned unexpected status on replica {} for dictionary {} and prefix '{}': {}",
								replicaName, dictionary, prefix, verifyStatus);
						shouldRetry = true;
						continue;
					}
					// Any type other than NamedList here fails this prefix quietly rather than
					// throwing a cast error.
					Object suggestSection = verifyResponse.get("suggest");
					if (!(suggestSection instanceof NamedList)
						|| ((NamedList<?>) suggestSection).get(dictionary) == null) {
						log
							.warn(
								"Suggester verification response has no dictionary entry on replica {} for dictionary {} and prefix '{}'",
								replicaName, dictionary, prefix);
						shouldRetry = true;
						continue;
					}
					log
						.info(
							"{} suggester verified successfully on replica {} (prefix='{}')",
							dictionary, replicaName, prefix);
					return true;
				} catch (Exception e) {
					// The match only changes the wording of the log; both branches retry in the
					// same way.
					if (isNormalCompletionNullFailure(e)) {
						log
							.warn(
								"Suggester dictionary '{}' on replica {} is not query-ready yet (normalCompletion is null) for prefix '{}', attempt {}/{}",
								dictionary, replicaName, prefix, verifyAttempt,
								VERIFY_MAX_ATTEMPTS);
					} else {
						log
							.warn(
								"Suggester verification error on replica {} for dictionary {} and prefix '{}' (attempt {}/{}): {}",
								replicaName, dictionary, prefix, verifyAttempt,
								VERIFY_MAX_ATTEMPTS, e.getMessage());
					}
					shouldRetry = true;
				}
			}

			if (!shouldRetry) {
				// Reached only when there were no prefixes to probe.
				return true;
			}

			if (verifyAttempt < VERIFY_MAX_ATTEMPTS) {
				// Worked example: after round 2 the index is min(1, 3) = 1, so the wait is 30 s;
				// the min keeps any extra rounds on the 120 s entry.
				int backoff = VERIFY_BACKOFF_SECONDS
					.get(
						Math
							.min(
								verifyAttempt - 1, VERIFY_BACKOFF_SECONDS.size() - 1));
				log
					.info(
						"Retrying verification of dictionary '{}' on replica {} after {} seconds",
						dictionary, replicaName, backoff);
				try {
					TimeUnit.SECONDS.sleep(backoff);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}

		// Reached when the last round fails; that round does not sleep before returning.
		return false;
	}

	/**
	 * Returns {@code true} if a probe for one of the prefixes answers with status 0
	 * and at least one suggestion from the dictionary: one built before the core had
	 * documents answers with none.  No build is triggered.
	 */
	private static boolean isDictionaryHealthy(
		HttpSolrClient probeClient, String replicaName, String dictionary) {
		// A non-zero status or no suggestion moves on to the next prefix, but an exception ends
		// the probe at once. A false result only means a build will follow.
		for (String prefix : VERIFY_PREFIXES) {
			ModifiableSolrParams params = new ModifiableSolrParams();
			params.set("suggest", true);
			params.set("suggest.dictionary", dictionary);
			params.set("suggest.q", prefix);
			params.set("suggest.count", 1);
			params.set("distrib", false);
			try {
				NamedList<Object> response = probeClient
					.request(
						new GenericSolrRequest(SolrRequest.METHOD.GET, "/suggest", params));
				Object status = response
					.findRecursive("responseHeader", "status");
				if (!(status instanceof Number) || ((Number) status).intValue() != 0) {
					continue;
				}
				// Reads suggest, then dictionary, then prefix, then numFound. Unlike verification,
				// this needs at least one suggestion, so an entry with numFound 0 leads to a
				// build.
				Object numFound = response.findRecursive("suggest", dictionary, prefix, "numFound");
				if (numFound instanceof Number && ((Number) numFound).intValue() > 0) {
					log
						.debug(
							"Pre-flight: dictionary '{}' on replica {} is healthy (prefix='{}')",
							dictionary, replicaName, prefix);
					return true;
				}
			} catch (Exception e) {
				log
					.debug(
						"Pre-flight: dictionary '{}' on replica {} probe failed for prefix '{}': {}",
						dictionary, replicaName, prefix, e.getMessage());
				// Stop probing this dictionary; move on to build it
				return false;
			}
		}
		return false;
	}

	/**
	 * Walks the cause chain from t downward, so a wrapped exception still matches when the message
	 * at any level holds both substrings.
	 */
	private static boolean isNormalCompletionNullFailure(Throwable t) {
		for (Throwable current = t; current != null; current = current.getCause()) {
			String msg = current.getMessage();
			if (msg != null
				&& msg.contains("normalCompletion")
				&& msg.contains("null")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds replica|dictionary to VERIFIED entries in memory and, when a path is configured,
	 * mirrors them to a properties file. With a null path it stays empty and records nothing.
	 */
	private static final class BuildCheckpoint {

		private final Path path;
		private final Properties state;

		private BuildCheckpoint(Path path, Properties state) {
			this.path = path;
			this.state = state;
		}

		/**
		 * A configured path is kept even when the file is missing, stale or unreadable. The state
		 * then starts empty, and the first markVerified overwrites the file.
		 */
		static BuildCheckpoint fromConfiguration() {
			String configuredPath = Optional
				.ofNullable(System.getProperty(CHECKPOINT_PROPERTY))
				.filter(p -> !p.isBlank())
				.orElseGet(
					() -> Optional
						.ofNullable(System.getenv(CHECKPOINT_ENV))
						.orElse(""));
			if (configuredPath.isBlank()) {
				return new BuildCheckpoint(null, new Properties());
			}
			Path checkpointPath = Paths.get(configuredPath);
			Properties props = new Properties();
			if (Files.exists(checkpointPath)) {
				try {
					int maxAgeHours = resolveCheckpointMaxAge();
					FileTime lastModified = Files.getLastModifiedTime(checkpointPath);
					// toHours truncates, so a file 24 h 59 min old gives 24, which is not over the
					// default of 24, and it is still loaded; at 25 h it gives 25 and is discarded.
					long ageHours = Duration
						.between(lastModified.toInstant(), Instant.now())
						.toHours();
					if (ageHours > maxAgeHours) {
						log
							.warn(
								"Suggester checkpoint {} is {}h old (max {}h) – discarding stale entries to prevent skipping needed rebuilds",
								checkpointPath, ageHours, maxAgeHours);
					} else {
						try (InputStream in = Files.newInputStream(checkpointPath)) {
							props.load(in);
						}
					}
				} catch (Exception e) {
					log
						.warn(
							"Unable to read suggester checkpoint file {}: {}",
							checkpointPath, e.getMessage());
				}
			}
			return new BuildCheckpoint(checkpointPath, props);
		}

		/**
		 * A value that is not a number logs a warning and maps to null, which empties the Optional
		 * so the default of 24 applies. A set but invalid property does not fall back to the
		 * environment variable. Zero or negative values are accepted: with 0, any file 1 h old or
		 * more is discarded.
		 */
		private static int resolveCheckpointMaxAge() {
			return Optional
				.ofNullable(System.getProperty(CHECKPOINT_MAX_AGE_PROPERTY))
				.filter(s -> !s.isBlank())
				.or(() -> Optional
					.ofNullable(System.getenv(CHECKPOINT_MAX_AGE_ENV))
					.filter(s -> !s.isBlank()))
				.map(
					s -> {
						try {
							return Integer.parseInt(s);
						} catch (NumberFormatException e) {
							log
								.warn(
									"Invalid value for checkpoint max-age '{}', using default {}h", s,
									CHECKPOINT_DEFAULT_MAX_AGE_HOURS);
							return null;
						}
					})
				.orElse(CHECKPOINT_DEFAULT_MAX_AGE_HOURS);
		}

		void logStatus() {
			if (path == null) {
				log
					.info(
						"Suggester checkpoint persistence disabled (set -D{}=<path> or {} env var to enable)",
						CHECKPOINT_PROPERTY, CHECKPOINT_ENV);
				return;
			}
			log
				.info(
					"Suggester checkpoint enabled at {} with {} verified entries (max age: {}h, override via -D{} or {})",
					path, state.size(), resolveCheckpointMaxAge(),
					CHECKPOINT_MAX_AGE_PROPERTY, CHECKPOINT_MAX_AGE_ENV);
		}

		boolean isVerified(String replicaName, String dictionary) {
			return "VERIFIED".equals(state.getProperty(makeKey(replicaName, dictionary)));
		}

		/**
		 * With no path, the pair is not even kept in memory. Otherwise each call rewrites the
		 * whole file with every entry held so far.
		 */
		void markVerified(String replicaName, String dictionary) {
			if (path == null) {
				return;
			}
			state.setProperty(makeKey(replicaName, dictionary), "VERIFIED");
			persist();
		}

		private String makeKey(String replicaName, String dictionary) {
			// replicaName is already "collection/name@node", giving keys like
			// "items/core_node1@host|dict".
			return replicaName + "|" + dictionary;
		}

		/**
		 * Creates missing parent directories first. A write failure is only logged, so the run
		 * continues and only the file on disk falls behind.
		 */
		private void persist() {
			try {
				Path parent = this.path.getParent();
				if (parent != null) {
					Files.createDirectories(parent);
				}
				try (OutputStream out = Files.newOutputStream(this.path)) {
					state.store(out, "Suggester build checkpoint");
				}
			} catch (Exception e) {
				log
					.warn(
						"Unable to persist suggester checkpoint file {}: {}",
						this.path, e.getMessage());
			}
		}
	}

	/**
	 * A case-insensitive substring test on the node name; a null name counts as not a coordinator,
	 * so that replica is kept.
	 */
	private static boolean isCoordinatorNode(String nodeId) {
		return nodeId != null
			&& nodeId.toLowerCase(Locale.ROOT).contains("coordinator");
	}
}
