package com.ixdaro.limits.core.shared.services;

import static java.util.Objects.nonNull;

import com.ixdaro.limits.core.shared.dto.contentserver.CalculatedMeasure;
import com.ixdaro.limits.core.shared.dto.contentserver.CalculatedMeasures;
import com.ixdaro.limits.core.shared.exception.LimitsRuntimeException;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Service to retrieve all underlying measures of any calculatedMeasure.
 */
@Slf4j
@RequiredArgsConstructor
public class CalculatedMeasuresResolver {

	/**
	 * Retriever providing the calculated measures of the context.
	 */
	protected final ICalculatedMeasuresRetriever calculatedMeasuresRetriever;

	/**
	 * Last calculated measures loaded through the retriever.
	 */
	protected CalculatedMeasures calculatedMeasures;

	/**
	 * Retrieves all underlying measures of a Calculated or a Post Processor Measure by recursively apply
	 * {@link CalculatedMeasuresResolver#getCalculatedMeasuresUnderlyingMeasures(List, String)}.
	 *
	 * @param underlyingMeasureName
	 * 		Display name of the underlying measure which underlying measures have to found.
	 * @return List of all underlying measures of underlyingMeasureName Calculated Measure.
	 */
	public List<String> getCalculatedMeasure(final String underlyingMeasureName) {
		// The measures are loaded on the first call only; later calls reuse this snapshot until a
		// lookup misses.
		if (calculatedMeasures == null) {
			refreshCalculatedMeasures();
		}
		// A name missing from the snapshot triggers one reload, so measures registered after the
		// first load are still found.
		if (calculatedMeasures.get(underlyingMeasureName) == null) {
			// maybe CalculatedMeasures was generated before calculatedMeasures are added to the context (Cf. start of the
			// app)
			refreshCalculatedMeasures();
		}
		// A name still missing after the reload is neither a calculated nor a post-processor
		// measure, so the call fails instead of returning a guess.
		if (calculatedMeasures.get(underlyingMeasureName) == null) {
			throw new LimitsRuntimeException(
					"Provided underlying measure (" + underlyingMeasureName
					+ ") is of unknown type. It is not a PostProcessor nor is it a Calculated Measure");
		}
		// Each top-level call collects into a new list, so results never carry over between calls.
		return getCalculatedMeasuresUnderlyingMeasures(new ArrayList<>(), underlyingMeasureName);
	}

	/**
	 * Helper operation encapsulating the static
	 * {@link CalculatedMeasuresResolver#getCalculatedMeasuresUnderlyingMeasures(List, String, CalculatedMeasures)}.
	 *
	 * @param underlyingMeasures
	 * 		Current state of found underlying measures. It corresponds to the values to build an ADAPT Underlying measure
	 * 		array.
	 * @param measureName
	 * 		Display name of the underlying measure which underlying measures have to found.
	 * @return List of all underlying measures of measureName Calculated Measure.
	 */
	public List<String> getCalculatedMeasuresUnderlyingMeasures(final List<String> underlyingMeasures, final String measureName) {
		// Reads the snapshot loaded by getCalculatedMeasure or refreshCalculatedMeasures; no
		// reload is done here.
		return getCalculatedMeasuresUnderlyingMeasures(underlyingMeasures, measureName, this.calculatedMeasures);
	}

	/**
	 * Retrieves all underlying measures of a Calculated or a Post Processor Measure.
	 * <p>
	 * This operation is recursive, meaning it can be applied on the result of this one to get more deeply all hidden
	 * underlying measures from LimitsAbstractCalculatedMeasures.
	 *
	 * @param underlyingMeasures
	 * 		Current state of found underlying measures. It corresponds to the values to build an ADAPT Underlying measure
	 * 		array.
	 * @param measureName
	 * 		Display name of the underlying measure which underlying measures have to found.
	 * @param calculatedMeasures
	 * 		Model describing all the Calculated Measures of the context: Post Processors and ADAPT LimitsAbstractCalculatedMeasure.
	 * @return List of all underlying measures of underlyingMeasureName Calculated Measure.
	 */
	public static List<String> getCalculatedMeasuresUnderlyingMeasures(final List<String> underlyingMeasures,
			final String measureName,
			final CalculatedMeasures calculatedMeasures) {
		// Names found in calculatedMeasures are expanded recursively, and any other name is a leaf
		// added as is. Every call appends to the same list, and a leaf reached through two paths
		// is added twice.
		CalculatedMeasure existingMeasureDTO = calculatedMeasures.get(measureName);
		if (nonNull(existingMeasureDTO)) {
			for (String underlyingMeasure : existingMeasureDTO.getUnderlyingMeasures()) {
				CalculatedMeasure underlyingExistingMeasureDTO = calculatedMeasures.get(underlyingMeasure);
				if (nonNull(underlyingExistingMeasureDTO)) {
					getCalculatedMeasuresUnderlyingMeasures(underlyingMeasures,
							underlyingMeasure,
							calculatedMeasures);
				} else {
					underlyingMeasures.add(underlyingMeasure);
				}
			}
		}
		// Every nested call also runs this check. For example, with A -> [B, x] and B -> [],
		// expanding A gives [contributors.COUNT, x].
		if (underlyingMeasures.isEmpty()) {
			underlyingMeasures.add("contributors.COUNT");
		}
		return underlyingMeasures;
	}

	/**
	 * Refresh the calculated measures using the retriever {@link ICalculatedMeasuresRetriever#getCalculatedMeasures()}.
	 */
	protected void refreshCalculatedMeasures() {
		// Replaces the whole snapshot with the retriever's current result.
		calculatedMeasures = calculatedMeasuresRetriever.getCalculatedMeasures();
	}

}
