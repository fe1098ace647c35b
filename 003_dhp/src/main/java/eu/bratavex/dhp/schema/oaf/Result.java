/*
 * Common base of Publication, Dataset, OtherResearchProduct and Software, which add no fields.
 * GraphDelta reads and writes these records as JSON through bean encoders and joins graph and
 * delta on id, so a delta record replaces a graph record only when their ids match. Pids appear
 * both here and on each Instance, and nothing merges the two lists.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;
import java.util.List;

public class Result implements Serializable {

	private String id;

	private DataInfo dataInfo;

	private List<Author> author;

	private Field dateofacceptance;

	private List<StructuredProperty> title;

	private List<StructuredProperty> pid;

	private List<Instance> instance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(DataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	public List<Author> getAuthor() {
		return author;
	}

	public void setAuthor(List<Author> author) {
		this.author = author;
	}

	public Field getDateofacceptance() {
		return dateofacceptance;
	}

	public void setDateofacceptance(Field dateofacceptance) {
		this.dateofacceptance = dateofacceptance;
	}

	public List<StructuredProperty> getTitle() {
		return title;
	}

	public void setTitle(List<StructuredProperty> title) {
		this.title = title;
	}

	public List<StructuredProperty> getPid() {
		return pid;
	}

	public void setPid(List<StructuredProperty> pid) {
		this.pid = pid;
	}

	public List<Instance> getInstance() {
		return instance;
	}

	public void setInstance(List<Instance> instance) {
		this.instance = instance;
	}
}
