package eu.bratavex.pace.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import eu.bratavex.pace.tree.support.TreeNodeDef;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a deduplication: the model the records are read into, the clustering
 * functions that block them and the decision tree that compares two records of a block.
 */
public class DedupConfig implements Serializable {

  private String identifier;
  private List<FieldDef> model;
  private List<ClusteringDef> clustering;
  private String treeRoot;
  private Map<String, TreeNodeDef> decisionTree = new LinkedHashMap<>();

  public static DedupConfig load(final String json) throws IOException {
    return new ObjectMapper().readValue(json, DedupConfig.class);
  }

  public Map<String, TreeNodeDef> decisionTree() {
    return decisionTree;
  }

  /** The name of the model field identifying a record. */
  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public List<FieldDef> getModel() {
    return model;
  }

  public void setModel(List<FieldDef> model) {
    this.model = model;
  }

  public List<ClusteringDef> getClustering() {
    return clustering;
  }

  public void setClustering(List<ClusteringDef> clustering) {
    this.clustering = clustering;
  }

  /** The node the evaluation of the tree starts from. */
  public String getTreeRoot() {
    return treeRoot;
  }

  public void setTreeRoot(String treeRoot) {
    this.treeRoot = treeRoot;
  }

  public void setDecisionTree(Map<String, TreeNodeDef> decisionTree) {
    this.decisionTree = decisionTree;
  }
}
