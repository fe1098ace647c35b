/*
 * Walks the decision tree of the configuration for two rows. It starts at the tree root and, at
 * each node, compares the node's fields of both rows and stores their scores in the returned
 * TreeStats. It then follows the node's undefined, positive or negative branch. The walk stops
 * when the current name equals a MatchType constant name.
 */
package eu.bratavex.pace.tree.support;

import eu.bratavex.pace.config.DedupConfig;
import eu.bratavex.pace.tree.Comparators;
import java.util.Arrays;
import org.apache.spark.sql.Row;

/** Evaluates the decision tree of a configuration on a pair of records of its model. */
public class TreeProcessor {

  private final DedupConfig config;

  public TreeProcessor(final DedupConfig config) {
    this.config = config;
  }

  public TreeStats evaluateTree(final Row a, final Row b) {
    final TreeStats treeStats = new TreeStats();
    String current = config.getTreeRoot();
    while (!isOutcome(current)) {
      final TreeNodeDef node = config.decisionTree().get(current);
      // A name already in the stats means the path came back to a node, so the walk would never
      // end.
      if (node == null || treeStats.getStats().containsKey(current)) {
        throw new IllegalStateException("the decision tree has no node or a loop at: " + current);
      }
      final TreeNodeStats nodeStats = new TreeNodeStats();
      for (FieldConf field : node.getFields()) {
        nodeStats.addScore(
            Comparators.compare(
                field.getComparator(), a.get(a.fieldIndex(field.getField())), b.get(b.fieldIndex(field.getField()))));
      }
      treeStats.getStats().put(current, nodeStats);
      // This is also true for a node with no fields, because allMatch on no scores is true.
      if (nodeStats.isUndefined()) {
        current = node.getUndefined();
      } else if (nodeStats.getFinalScore(node.getAggregation()) >= node.getThreshold()) {
        current = node.getPositive();
      } else {
        current = node.getNegative();
      }
    }
    treeStats.setResult(MatchType.valueOf(current));
    return treeStats;
  }

  private static boolean isOutcome(final String name) {
    return Arrays.stream(MatchType.values()).anyMatch(t -> t.name().equals(name));
  }
}
