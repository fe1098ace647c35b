package eu.bratavex.dhp.schema.common;

/**
 * The entity types of the graph, each stored in the folder of its name.
 */
public enum EntityType {
	publication, dataset, otherresearchproduct, software
}
