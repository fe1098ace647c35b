/*
 * Maps each EntityType to its schema class in a LinkedHashMap that the static block fills once, so
 * iteration follows publication, dataset, otherresearchproduct, software.
 */
package eu.bratavex.dhp.schema.common;

import eu.bratavex.dhp.schema.oaf.Dataset;
import eu.bratavex.dhp.schema.oaf.OtherResearchProduct;
import eu.bratavex.dhp.schema.oaf.Publication;
import eu.bratavex.dhp.schema.oaf.Result;
import eu.bratavex.dhp.schema.oaf.Software;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelSupport {
	private ModelSupport() {}

	/**
	 * The class of each entity type, in a fixed order.
	 */
	@SuppressWarnings("rawtypes")
	public static final Map<EntityType, Class> entityTypes = new LinkedHashMap<>();

	static {
		entityTypes.put(EntityType.publication, Publication.class);
		entityTypes.put(EntityType.dataset, Dataset.class);
		entityTypes.put(EntityType.otherresearchproduct, OtherResearchProduct.class);
		entityTypes.put(EntityType.software, Software.class);
	}

	@SuppressWarnings("unchecked")
	public static boolean isResult(EntityType type) {
		// All four mapped classes extend Result, so this is true for each type. A type with no
		// entry would make get return null, and isAssignableFrom would then throw.
		return Result.class.isAssignableFrom(entityTypes.get(type));
	}
}
