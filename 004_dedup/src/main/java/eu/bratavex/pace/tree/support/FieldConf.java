package eu.bratavex.pace.tree.support;

import java.io.Serializable;

/** A field a node compares, the comparator it compares it with and its weight. */
public class FieldConf implements Serializable {

  private String field;
  private String comparator;
  private double weight = 1.0;

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getComparator() {
    return comparator;
  }

  public void setComparator(String comparator) {
    this.comparator = comparator;
  }

  public double getWeight() {
    return weight;
  }

  public void setWeight(double weight) {
    this.weight = weight;
  }
}
