/*
 * Defines four scope operators, each with a display name, an inclusive flag, a separator string,
 * an aggregated flag and a parsing order. Operators can be looked up by display name or inferred
 * from a location string through ScopeStringParsing.
 */
package com.ixdaro.limits.core.shared.model.scope;

import lombok.Getter;

@Getter
public enum ScopeValueOperator {

	EQUAL("EQUALS", true, "=", false, 3),
	TOTAL_EQUALS("TOTAL EQUALS", true, "&=", true, 0),
	NOT_EQUAL("NOT EQUALS", false, "<>", false, 2),
	TOTAL_EXCEPT("TOTAL EXCEPT", false, "&<>", true, 1);

	private final String name;
	private final boolean inclusive;
	private final String levelMemberSeparator;
	private final boolean isAggregated;
	private final int parsingOrder;

	ScopeValueOperator(final String name, final boolean inclusive, final String levelMemberSeparator,
		final boolean isAggregated, final int parsingOrder) {
		this.name = name;
		this.inclusive = inclusive;
		this.levelMemberSeparator = levelMemberSeparator;
		this.isAggregated = isAggregated;
		this.parsingOrder = parsingOrder;
	}

	public static ScopeValueOperator ofName(final String name) {
		// A null name yields null instead of an exception.
		if (null == name)
			return null;
		for (final ScopeValueOperator operator : ScopeValueOperator.values()) {
			// Matches the display name, such as "TOTAL EQUALS" with a space, not the constant name
			// TOTAL_EQUALS; any other name throws.
			if (operator.getName().equals(name))
				return operator;
		}
		throw new IllegalArgumentException(String.format("No ScopeValueOperator defined for name %s", name));
	}

	public static ScopeValueOperator inferOperatorFromString(final String locationString) {
		ScopeStringParsing.OperatorMatch match = ScopeStringParsing.findFirstOperator(locationString);
		// A string with no operator found is treated as EQUAL.
		return match == null ? EQUAL : match.operator();
	}

}
