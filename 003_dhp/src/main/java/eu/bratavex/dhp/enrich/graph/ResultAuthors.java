/*
 * Serializable bean holding four of Result's fields under the same names and types: id, author,
 * dataInfo and dateofacceptance. Because the names match, a result record read by field name fills
 * these and drops the rest, and renaming a field here breaks that match.
 */
package eu.bratavex.dhp.enrich.graph;

import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.schema.oaf.DataInfo;
import eu.bratavex.dhp.schema.oaf.Field;

import java.io.Serializable;
import java.util.List;

/**
 * The minimal projection of a result the author enrichment reads.
 */
public class ResultAuthors implements Serializable {

	private String id;

	private List<Author> author;

	private DataInfo dataInfo;

	private Field dateofacceptance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Author> getAuthor() {
		return author;
	}

	public void setAuthor(List<Author> author) {
		this.author = author;
	}

	public DataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(DataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	public Field getDateofacceptance() {
		return dateofacceptance;
	}

	public void setDateofacceptance(Field dateofacceptance) {
		this.dateofacceptance = dateofacceptance;
	}
}
