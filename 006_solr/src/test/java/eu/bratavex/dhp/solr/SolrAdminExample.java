/*
 * Runs SolrAdmin.buildAllSuggesters against an in-process cluster from startCluster, which
 * SolrAdminTest also uses to set up its collection. main then prints the checkpoint file if the
 * system property names one, and shuts the cluster down even when the build throws.
 */
package eu.bratavex.dhp.solr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;

/**
 * Starts a one-node SolrCloud in-process, indexes a few documents and builds and verifies both
 * suggest dictionaries on every replica; run with -Dsolr.suggester.checkpoint.file=PATH to print
 * the checkpoint.
 */
public class SolrAdminExample {

	/**
	 * Dictionary names passed to SolrAdmin here and in SolrAdminTest.
	 */
	public static final List<String> DICTIONARIES = List.of("titleSuggester", "authorSuggester");

	/** A one-node cluster holding the collection, one shard of the given replicas, with a few documents. */
	public static MiniSolrCloudCluster startCluster(String collection, int replicas) throws Exception {
		MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solr"), JettyConfig.builder().build());
		// The configset is uploaded under the name "suggest", which createCollection then refers
		// to.
		cluster.uploadConfigSet(Paths.get(SolrAdminExample.class.getResource("/configsets/suggest/conf").toURI()), "suggest");
		CloudSolrClient client = cluster.getSolrClient();
		// With a single node, maxShardsPerNode must let every replica onto it.
		CollectionAdminRequest.createCollection(collection, "suggest", 1, replicas).setMaxShardsPerNode(replicas).process(client);
		cluster.waitForActiveCollection(collection, 1, replicas);
		// Each row is id, title, author.
		String[][] docs = { { "1", "Apache Solr in action", "Emma Stone" }, { "2", "Suggesters explained", "Sam Hill" } };
		for (String[] doc : docs) {
			SolrInputDocument d = new SolrInputDocument();
			d.addField("id", doc[0]);
			d.addField("title", doc[1]);
			d.addField("author", doc[2]);
			client.add(collection, d);
		}
		// The commit makes the documents visible before any suggester is built from them.
		client.commit(collection);
		return cluster;
	}

	public static void main(String[] args) throws Exception {
		MiniSolrCloudCluster cluster = startCluster("items", 1);
		try {
			CloudClientParams params = new CloudClientParams();
			params.setCollection("items");
			params.setSuggestDictionaries(DICTIONARIES);
			params.setSuggesterBuildTimeoutSeconds(60);
			SolrAdmin.buildAllSuggesters(cluster.getSolrClient(), params);

			String checkpoint = System.getProperty("solr.suggester.checkpoint.file");
			System.out.println("checkpoint " + checkpoint + ":");
			// Without the property only the header line prints.
			if (checkpoint != null) {
				Files.readAllLines(Path.of(checkpoint)).forEach(System.out::println);
			}
		} finally {
			cluster.shutdown();
		}
	}
}
