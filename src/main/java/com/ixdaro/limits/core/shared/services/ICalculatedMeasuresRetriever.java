package com.ixdaro.limits.core.shared.services;

import com.ixdaro.limits.core.shared.dto.contentserver.CalculatedMeasures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Interface to turn for calculated measures queries.
 */
public interface ICalculatedMeasuresRetriever {

	/**
	 * Method to retrieve calculated measures.
	 *
	 * @return calculated measures
	 */
	CalculatedMeasures getCalculatedMeasures();

	/**
	 * Get measure name out of the pivot name. As Calculated measures are defined for an APM, it is important to remove the reference to it.
	 *
	 * @param name
	 * 		name of the Measure on an APM
	 * @return name of the measure without the reference to the APM
	 */
	default String extractMeasureNameFromPivotName(final String name) {
		// Every "[Measures].[name]" becomes "name" and other text is kept. For example,
		// "[Measures].[pnl.SUM]" gives "pnl.SUM".
		return name.replaceAll("\\[Measures\\]\\.\\[([^]]+)\\]", "$1");
	}

	/**
	 * Transform a Map to a List of String. Used to get every element of the Map.
	 *
	 * @param properties
	 * 		Map of properties to flattened
	 * @return a list of all element in the properties map
	 */
	default List<String> getFlattenedCalculatedMeasureProperties(final Map<String, String> properties) {
		// Each entry yields its key and then its value, so the list is twice the map's size. Pair
		// order follows the map's iteration order.
		List<String> flattenedProperties = new ArrayList<>();
		for (Map.Entry<String, String> keyValueProperty : properties.entrySet()) {
			flattenedProperties.add(keyValueProperty.getKey());
			flattenedProperties.add(keyValueProperty.getValue());
		}
		return flattenedProperties;
	}

}
