/*
 * The OrcidAuthor list of one record, keyed by enrichingId rather than id. EnrichingPair carries
 * the same list type in its enriching field.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import eu.bratavex.dhp.utils.OrcidAuthor;

import java.io.Serializable;
import java.util.List;

public class OrcidAuthors implements Serializable {

	private String enrichingId;

	private List<OrcidAuthor> authorList;

	public String getEnrichingId() {
		return enrichingId;
	}

	public void setEnrichingId(String enrichingId) {
		this.enrichingId = enrichingId;
	}

	public List<OrcidAuthor> getAuthorList() {
		return authorList;
	}

	public void setAuthorList(List<OrcidAuthor> authorList) {
		this.authorList = authorList;
	}
}
