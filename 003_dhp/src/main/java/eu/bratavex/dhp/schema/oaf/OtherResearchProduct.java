/*
 * Adds no fields to Result; ModelSupport maps EntityType.otherresearchproduct to it.
 */
package eu.bratavex.dhp.schema.oaf;

public class OtherResearchProduct extends Result {
}
