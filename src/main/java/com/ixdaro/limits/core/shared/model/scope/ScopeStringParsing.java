package com.ixdaro.limits.core.shared.model.scope;

/**
 * Finds the operator of a scope location string such as {@code "Desk@Booking@Booking=DeskA"}.
 */
public final class ScopeStringParsing {

	private ScopeStringParsing() {
	}

	/**
	 * @param locationString the scope location string.
	 * @return the operator whose separator occurs first (at the same index, the lower parsing order
	 *     wins), or {@code null} when none occurs.
	 */
	public static OperatorMatch findFirstOperator(final String locationString) {
		ScopeValueOperator found = null;
		int foundIndex = -1;
		for (final ScopeValueOperator operator : ScopeValueOperator.values()) {
			final int index = locationString.indexOf(operator.getLevelMemberSeparator());
			if (index >= 0 && (found == null || index < foundIndex
					|| (index == foundIndex && operator.getParsingOrder() < found.getParsingOrder()))) {
				found = operator;
				foundIndex = index;
			}
		}
		return found == null ? null : new OperatorMatch(found);
	}

	/**
	 * @param operator the operator found.
	 */
	public record OperatorMatch(ScopeValueOperator operator) {
	}

}
