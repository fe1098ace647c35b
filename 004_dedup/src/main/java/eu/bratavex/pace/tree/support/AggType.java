package eu.bratavex.pace.tree.support;

/** How the scores of the fields of a node make its score. */
public enum AggType {
  /** The mean of the field scores. */
  AVG
}
