/*
 * Adds no fields to Result; ModelSupport maps EntityType.dataset to it.
 */
package eu.bratavex.dhp.schema.oaf;

public class Dataset extends Result {
}
