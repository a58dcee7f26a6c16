package com.ixdaro.limits.core.shared.model.scope;

/**
 * One (level, member) pair of a level member path.
 *
 * @param levelName The name of the level.
 * @param memberValue The member value at that level.
 */
public record ScopeLevelMemberPairLookupPPDTO(String levelName, String memberValue) {
}
