package eu.bratavex.pace.tree.support;

/** The outcome of the evaluation of a tree, and the names that end a path of it. */
public enum MatchType {
  MATCH,
  NO_MATCH
}
