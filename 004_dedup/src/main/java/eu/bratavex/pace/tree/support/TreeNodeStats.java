package eu.bratavex.pace.tree.support;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The scores of the fields of an evaluated node; -1 for a field that could not be compared. */
public class TreeNodeStats implements Serializable {

  private final List<Double> scores = new ArrayList<>();

  void addScore(final double score) {
    scores.add(score);
  }

  /** True when no field of the node could be compared. */
  boolean isUndefined() {
    return scores.stream().allMatch(s -> s < 0);
  }

  public double getFinalScore(final AggType aggregation) {
    switch (aggregation) {
      case AVG:
      default:
        return scores.stream().mapToDouble(Double::doubleValue).average().orElse(-1);
    }
  }
}
