package eu.bratavex.pace.tree.support;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the decision tree: its fields are compared and their scores aggregated; a score at or
 * above the threshold leads to the positive node, a lower one to the negative node, and a node whose
 * fields could not be compared (a value missing on either side) to the undefined node. A next node
 * is the name of another node or a {@link MatchType}.
 */
public class TreeNodeDef implements Serializable {

  private List<FieldConf> fields;
  private AggType aggregation = AggType.AVG;
  private double threshold;
  private String positive;
  private String negative;
  private String undefined;

  public List<FieldConf> getFields() {
    return fields;
  }

  public void setFields(List<FieldConf> fields) {
    this.fields = fields;
  }

  public AggType getAggregation() {
    return aggregation;
  }

  public void setAggregation(AggType aggregation) {
    this.aggregation = aggregation;
  }

  public double getThreshold() {
    return threshold;
  }

  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  public String getPositive() {
    return positive;
  }

  public void setPositive(String positive) {
    this.positive = positive;
  }

  public String getNegative() {
    return negative;
  }

  public void setNegative(String negative) {
    this.negative = negative;
  }

  public String getUndefined() {
    return undefined;
  }

  public void setUndefined(String undefined) {
    this.undefined = undefined;
  }
}
