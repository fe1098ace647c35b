/*
 * Serializable bean that ties one StructuredProperty pid to the rank of the author it belongs to.
 * newInstance fills both fields in one call, and nothing checks that the rank is set or that the
 * pid is non-null.
 */
package eu.bratavex.dhp.enrich.graph;

import eu.bratavex.dhp.schema.oaf.StructuredProperty;

import java.io.Serializable;

/**
 * A pid for the author of the given rank.
 */
public class AuthorPid implements Serializable {

	private Integer rank;

	private StructuredProperty pid;

	public static AuthorPid newInstance(Integer rank, StructuredProperty pid) {
		AuthorPid authorPid = new AuthorPid();
		authorPid.setRank(rank);
		authorPid.setPid(pid);
		return authorPid;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public StructuredProperty getPid() {
		return pid;
	}

	public void setPid(StructuredProperty pid) {
		this.pid = pid;
	}
}
