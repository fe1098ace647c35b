/*
 * Adds no fields to Result; ModelSupport maps EntityType.publication to it.
 */
package eu.bratavex.dhp.schema.oaf;

public class Publication extends Result {
}
