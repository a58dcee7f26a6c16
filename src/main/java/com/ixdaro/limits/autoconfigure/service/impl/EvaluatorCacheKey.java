package com.ixdaro.limits.autoconfigure.service.impl;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Key that defines the specificities of a limit evaluator on a particular KPI.
 */
@EqualsAndHashCode
@AllArgsConstructor
public class EvaluatorCacheKey {
	/**
	 * Equality and hashing use both fields, and null values are allowed.
	 */
	String kpiStatementType;
	String retrievalType;
}
