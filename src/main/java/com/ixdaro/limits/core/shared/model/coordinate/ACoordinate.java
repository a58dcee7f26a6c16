package com.ixdaro.limits.core.shared.model.coordinate;

import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.WILDCARD;

import com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties;
import com.ixdaro.limits.core.shared.model.scope.ScopeLevelMemberLookupPPDTO;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Abstract class that provides line of business scopes
 *
 */
@EqualsAndHashCode(exclude = "coordinateMembers")
public abstract class ACoordinate<C extends ACoordinate<?>> {

  public static final String ALL_MEMBER = LookupPPSharedProperties.ALL_MEMBER;
  @Getter
  protected LinkedHashMap<String, ScopeLevelMemberLookupPPDTO> levelMembersByLevelName = new LinkedHashMap<>();
  /**
   * Cached set derived from the level members. Null means it must be rebuilt. Every mutator that
   * changes levels resets it to null, and it is left out of equality because it is derived.
   */
  protected Set<String> coordinateMembers;

  protected ACoordinate() {
    // default constructor
  }

  protected ACoordinate(Map<String, String> location) {
    // Levels keep the map's iteration order, and that order drives toCsvString and toString
    // output.
    location.forEach(this::addExpressedLevel);
  }

  /**
   * Put a new level giving its name and coordinate.
   *
   * @param levelName        The name of the level.
   * @param scopeLevelMember The level member of the level corresponding to the provided name.
   */
  public void addLevelMemberByLevelName(String levelName, ScopeLevelMemberLookupPPDTO scopeLevelMember) {
    levelMembersByLevelName.put(levelName, scopeLevelMember);
    coordinateMembers = null;
  }

  /**
   * Put a new level giving its name and coordinate.
   *
   * @param levelPath   The path of the level.
   * @param levelMember The value of the member of the level corresponding to the provided path.
   */
  public void addExpressedLevel(String levelPath, String levelMember) {
    levelMembersByLevelName.put(levelPath, new ScopeLevelMemberLookupPPDTO(levelPath, levelMember));
    coordinateMembers = null;
  }

  public boolean containsLevel(String levelName) {
    return levelMembersByLevelName.containsKey(levelName);
  }

  public void removeLevel(String levelName) {
    levelMembersByLevelName.remove(levelName);
    coordinateMembers = null;
  }


  public ScopeLevelMemberLookupPPDTO getScopeLevelMemberForSelectedLevel(String selectedLevel) {
    return levelMembersByLevelName.get(selectedLevel);
  }

  /**
   * Given a set of members, returns true if none of them is contained in this coordinate. Returns
   * false if the set is empty or contains the wildcard "*".
   *
   * @param membersToCheck the list of members, for an attribute of a limit.
   */
  public boolean doesNotContainAnyMember(final Set<String> membersToCheck) {
    // An empty set or a wildcard means the attribute covers every member, so it can never be
    // excluded.
    if (membersToCheck.isEmpty() || membersToCheck.contains(WILDCARD)) {
      return false;
    }
    // Get membersToCheck from coordinate
    Set<String> members = this.getCoordinateMembers();
    // If no member, we are on All member hierarchy slicing
    if (members.isEmpty()) {
      // A coordinate without any level expresses nothing, so no checked member can be in it.
      return true;
    } else if (members.size() == 1) {
      // Single-member path avoids streaming. The result is the same as the general case.
      return !membersToCheck.contains(members.iterator().next());
    } else {
      return membersToCheck.stream().noneMatch(members::contains);
    }

  }

  public String getMemberValue(String level) {
    ScopeLevelMemberLookupPPDTO scopeLevelMember = getScopeLevelMemberForSelectedLevel(level);
    if (scopeLevelMember != null) {
      return scopeLevelMember.getSelectedLevelMemberValue();
    }
    // Null when the level is not expressed in this coordinate.
    return null;
  }

  public void addAllMemberLevel(String levelName) {
    // Unlike the other mutators, this one does not reset coordinateMembers.
    levelMembersByLevelName.put(levelName, new ScopeLevelMemberLookupPPDTO(levelName, ALL_MEMBER));
  }

  @Override
  public String toString() {
    String values = this.toCsvString(", ");
    return "{" + values + "}";
  }


  public String toCsvString() {
    return toCsvString("|");
  }


  public String toCsvString(String separator) {
    return this.levelMembersByLevelName
        .values()
        .stream()
        .map(ScopeLevelMemberLookupPPDTO::toScopeString)
        .collect(Collectors.joining(separator));
  }

  /**
   * Shallow copy: the new map is independent but shares the same level member DTOs.
   */
  public LinkedHashMap<String, ScopeLevelMemberLookupPPDTO> copyExpressedLevels() {
    LinkedHashMap<String, ScopeLevelMemberLookupPPDTO> copiedLevels =
        LinkedHashMap.newLinkedHashMap(levelMembersByLevelName.size());
    copiedLevels.putAll(levelMembersByLevelName);
    return copiedLevels;
  }

  public Set<String> getCoordinateMembers() {
    // The returned set is the cache itself, so changes made by a caller persist until the next
    // level mutation.
    if (coordinateMembers == null) {
      coordinateMembers = new HashSet<>();
      for (ScopeLevelMemberLookupPPDTO levelMember : levelMembersByLevelName.values()) {
        coordinateMembers.add(levelMember.getSelectedLevelMemberValue());
        // A total-of-slicing level also counts as the ALL member, so checks against ALL match it.
        if (levelMember.isTotalOfSlicingHierarchyLevels()) {
          coordinateMembers.add(ALL_MEMBER);
        }
      }
    }
    return coordinateMembers;
  }

  /**
   * Checks whether every expressed level of this coordinate is at an explicit member.
   *
   * @return true if this coordinate is filled with explicit members at all expressed levels.
   */
  public boolean isDefinedAtExplicitMember() {
    return levelMembersByLevelName
        .values()
        .stream()
        .allMatch(ScopeLevelMemberLookupPPDTO::isExplicitLevelMember);
  }

  public abstract C copyCoordinate();

  /**
   * Creates a new coordinate. Prefer not to use: use {@link #copyCoordinate()} instead.
   *
   * @return a brand new instance of {@code C}.
   */
  @Deprecated(since = "4.1.1", forRemoval = true)
  public abstract C newCoordinate();

}
