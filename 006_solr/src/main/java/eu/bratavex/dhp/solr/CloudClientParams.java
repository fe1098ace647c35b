package eu.bratavex.dhp.solr;

import java.io.Serializable;
import java.util.List;

/**
 * What SolrAdmin needs of a SolrCloud collection: its name (or an alias of it), the names of its
 * suggest dictionaries and how long a suggester build may take.
 */
public class CloudClientParams implements Serializable {

	private String collection;

	private List<String> suggestDictionaries;

	private int suggesterBuildTimeoutSeconds;

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public List<String> getSuggestDictionaries() {
		return suggestDictionaries;
	}

	public void setSuggestDictionaries(List<String> suggestDictionaries) {
		this.suggestDictionaries = suggestDictionaries;
	}

	public int getSuggesterBuildTimeoutSeconds() {
		return suggesterBuildTimeoutSeconds;
	}

	public void setSuggesterBuildTimeoutSeconds(int suggesterBuildTimeoutSeconds) {
		this.suggesterBuildTimeoutSeconds = suggesterBuildTimeoutSeconds;
	}
}
