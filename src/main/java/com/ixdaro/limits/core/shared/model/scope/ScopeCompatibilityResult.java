package com.ixdaro.limits.core.shared.model.scope;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The result of the compatibility check of a scope with a coordinate. A new result is not
 * compatible; {@link #init()} starts an accumulation of location results.
 */
@Getter
@NoArgsConstructor
public class ScopeCompatibilityResult {

	public static final ScopeCompatibilityResult VALID_EXPLICIT_RESULT = new ScopeCompatibilityResult(true);
	public static final ScopeCompatibilityResult VALID_WILDCARD_RESULT = new ScopeCompatibilityResult(true);
	public static final ScopeCompatibilityResult INVALID_RESULT = new ScopeCompatibilityResult(false);

	private boolean compatible;

	private ScopeCompatibilityResult(final boolean compatible) {
		this.compatible = compatible;
	}

	/**
	 * Starts a compatible accumulation.
	 */
	public void init() {
		this.compatible = true;
	}

	/**
	 * Accumulates the result of one scope location.
	 *
	 * @param result the location result, left unchanged.
	 */
	public void append(final ScopeCompatibilityResult result) {
		this.compatible &= result.compatible;
	}

}
