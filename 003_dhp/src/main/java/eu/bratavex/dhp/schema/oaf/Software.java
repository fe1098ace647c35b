/*
 * Adds no fields to Result; ModelSupport maps EntityType.software to it.
 */
package eu.bratavex.dhp.schema.oaf;

public class Software extends Result {
}
