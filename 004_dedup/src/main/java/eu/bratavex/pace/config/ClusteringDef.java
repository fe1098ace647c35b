package eu.bratavex.pace.config;

import java.io.Serializable;

/** A clustering function and the field of the model it draws the blocking keys from. */
public class ClusteringDef implements Serializable {

  private String name;
  private String field;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }
}
