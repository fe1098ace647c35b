/*
 * Exercises SolrAdmin.buildAllSuggesters on one shared cluster holding "items" with two replicas
 * and the alias "itemsAlias". The checkpoint file is named by the solr.suggester.checkpoint.file
 * system property, which the tests set, clear and set again before building. Its entries, one per
 * verified replica and dictionary, decide what a later build skips.
 */
package eu.bratavex.dhp.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.Replica;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SolrAdminTest {

	/**
	 * Started once for the class; the second test adds the collection "later" and the alias "both"
	 * to it.
	 */
	private static MiniSolrCloudCluster cluster;

	@BeforeAll
	static void beforeAll() throws Exception {
		cluster = SolrAdminExample.startCluster("items", 2);
		CollectionAdminRequest.createAlias("itemsAlias", "items").process(cluster.getSolrClient());
	}

	@AfterAll
	static void afterAll() throws Exception {
		// Clearing the property keeps it from leaking into other tests in the same JVM.
		System.clearProperty("solr.suggester.checkpoint.file");
		cluster.shutdown();
	}

	private static void build(String collection, List<String> dictionaries) throws IOException {
		CloudClientParams params = new CloudClientParams();
		params.setCollection(collection);
		params.setSuggestDictionaries(dictionaries);
		params.setSuggesterBuildTimeoutSeconds(60);
		SolrAdmin.buildAllSuggesters(cluster.getSolrClient(), params);
	}

	@Test
	void buildsAndVerifiesEveryReplicaThenSkipsWhatTheCheckpointHolds() throws Exception {
		// A fresh temp folder means the checkpoint does not exist yet.
		Path checkpoint = Files.createTempDirectory("checkpoint").resolve("suggest.properties");
		System.setProperty("solr.suggester.checkpoint.file", checkpoint.toString());

		build("items", SolrAdminExample.DICTIONARIES);

		Properties verified = new Properties();
		try (InputStream in = Files.newInputStream(checkpoint)) {
			verified.load(in);
		}
		// 4 = 2 replicas × 2 dictionaries; each key reads collection/core_nodeN@...|dictionary.
		assertEquals(4, verified.size(), verified::toString);
		assertTrue(verified.stringPropertyNames().stream().allMatch(k -> k.matches("items/core_node\\d+@.+\\|\\w+Suggester")));

		// through the alias, every pair is skipped from the checkpoint, which is then not rewritten
		FileTime written = Files.getLastModifiedTime(checkpoint);
		build("itemsAlias", SolrAdminExample.DICTIONARIES);
		assertEquals(written, Files.getLastModifiedTime(checkpoint));
	}

	@Test
	void rebuildsADictionaryThatSuggestsNothingAndTellsTheCollectionsOfAnAliasApart() throws Exception {
		// "later" is built while empty, so its dictionaries answer with no suggestion; its replicas
		// are named as those of "items"
		CollectionAdminRequest.createCollection("later", "suggest", 1, 2).setMaxShardsPerNode(2).process(cluster.getSolrClient());
		cluster.waitForActiveCollection("later", 1, 2);
		// With no checkpoint file, the build of "later" leaves no entries behind for the check
		// below.
		System.clearProperty("solr.suggester.checkpoint.file");
		build("later", SolrAdminExample.DICTIONARIES);
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", "3");
		doc.addField("title", "Another title");
		doc.addField("author", "Ada Lovelace");
		// Added after the build, so the dictionaries of "later" still suggest nothing until
		// rebuilt.
		cluster.getSolrClient().add("later", doc);
		cluster.getSolrClient().commit("later");

		Path checkpoint = Files.createTempDirectory("checkpoint").resolve("suggest.properties");
		System.setProperty("solr.suggester.checkpoint.file", checkpoint.toString());
		build("items", SolrAdminExample.DICTIONARIES);
		CollectionAdminRequest.createAlias("both", "items,later").process(cluster.getSolrClient());
		// Through "both", the four pairs of "items" are already in the checkpoint and skipped,
		// while those of "later" are rebuilt and added.
		build("both", SolrAdminExample.DICTIONARIES);

		Properties verified = new Properties();
		try (InputStream in = Files.newInputStream(checkpoint)) {
			verified.load(in);
		}
		// 8 = 2 collections × 2 replicas × 2 dictionaries, which holds only because keys carry the
		// collection name though the replica names coincide.
		assertEquals(8, verified.size(), verified::toString);
		for (Replica replica : cluster.getSolrClient().getZkStateReader().getClusterState().getCollection("later").getReplicas()) {
			try (HttpSolrClient core = new HttpSolrClient.Builder(replica.getCoreUrl()).build()) {
				for (String dictionary : SolrAdminExample.DICTIONARIES) {
					SolrQuery query = new SolrQuery();
					query.setRequestHandler("/suggest");
					query.set("suggest", true);
					query.set("suggest.dictionary", dictionary);
					query.set("suggest.q", "a");
					// distrib=false makes each core answer from its own index, so every replica is
					// checked.
					query.set("distrib", false);
					// One suggestion, from the single document, shows the dictionary built empty
					// was rebuilt.
					assertEquals(1, core.query(query).getSuggesterResponse().getSuggestions().get(dictionary).size(), dictionary);
				}
			}
		}
	}

	@Test
	void failsOnAnUnknownCollectionOrDictionary() {
		// The message must name the collection that failed.
		assertTrue(
			assertThrows(IOException.class, () -> build("nosuchcollection", SolrAdminExample.DICTIONARIES))
				.getMessage()
				.contains("nosuchcollection"));
		// the build fails at once on every replica, without the cooldowns
		assertEquals(
			"Suggester build/verify failed on 2 replica(s)",
			assertThrows(IOException.class, () -> build("items", List.of("nosuchSuggester"))).getMessage());
	}
}
