package eu.bratavex.dhp.oa.dedup;

public class DedupUtility {
  private DedupUtility() {}

  /** The folder of an entity type in a graph: basePath/entityType. */
  public static String createEntityPath(final String basePath, final String entityType) {
    return String.format("%s/%s", basePath, entityType);
  }
}
