package eu.bratavex.pace.tree.support;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The outcome of the evaluation of a tree, with the stats of each node evaluated on its path. */
public class TreeStats implements Serializable {

  private final Map<String, TreeNodeStats> stats = new LinkedHashMap<>();
  private MatchType result;

  public MatchType getResult() {
    return result;
  }

  void setResult(final MatchType result) {
    this.result = result;
  }

  public Map<String, TreeNodeStats> getStats() {
    return stats;
  }
}
