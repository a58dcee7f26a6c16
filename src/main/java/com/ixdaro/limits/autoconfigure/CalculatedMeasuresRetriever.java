/*
 * Collects the calculated members defined in the MDX context of every cube in every catalog and
 * turns them into a name-keyed CalculatedMeasures result. getCalculatedMeasures calls
 * getCalculatedMembersFromServer. That method walks the catalogs inside runAsAuthorizedUser after
 * setting the user context. getCalculatedMeasures then copies each member's unique name,
 * expression and flattened properties into a CalculatedMeasure.
 */
package com.ixdaro.limits.autoconfigure;

import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.limits.core.shared.dto.contentserver.CalculatedMeasure;
import com.ixdaro.limits.core.shared.dto.contentserver.CalculatedMeasures;
import com.ixdaro.limits.core.shared.services.IAuthenticatedLimitsUserService;
import com.ixdaro.limits.core.shared.services.ICalculatedMeasuresRetriever;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class CalculatedMeasuresRetriever implements ICalculatedMeasuresRetriever {

  /**
   * The user service sets the identity under which catalogs and cube contexts are read, and the
   * propagator pushes that user's context values before any cube context is queried.
   */
  protected final IAuthenticatedLimitsUserService authenticatedLimitsUserService;
  protected final IActivePivotManager activePivotManager;
  protected final IContextValuePropagator contextValuePropagator;

  @Override
  public CalculatedMeasures getCalculatedMeasures() {
    final Set<ICalculatedMemberDescription> calculatedMembers = getCalculatedMembersFromServer();

    final Map<String, CalculatedMeasure> calculatedMeasures = new HashMap<>();
    // With no catalogs, no cubes or no MDX contexts the set is empty, and the result wraps an
    // empty map.
    for (final ICalculatedMemberDescription calculatedMember : calculatedMembers) {
      final CalculatedMeasure calculatedMeasure = new CalculatedMeasure();
      calculatedMeasure.setName(calculatedMember.getUniqueName());
      calculatedMeasure.setRawMeasureExpression(calculatedMember.getExpression());
      // The raw and MDX expressions both receive the member's expression unchanged.
      calculatedMeasure.setMdxExpression(calculatedMember.getExpression());
      calculatedMeasure.setMdxProperties(
          getFlattenedCalculatedMeasureProperties(calculatedMember.getAdditionalProperties()));

      // Entries are keyed by the name derived from the unique name. If two members derive the same
      // key, put keeps whichever one the HashSet yields last, and that order is not defined.
      calculatedMeasures.put(
          extractMeasureNameFromPivotName(calculatedMember.getUniqueName()), calculatedMeasure);
    }

    return new CalculatedMeasures(calculatedMeasures);
  }

  /** Finds all the {@link ICalculatedMemberDescription} from the server. */
  public Set<ICalculatedMemberDescription> getCalculatedMembersFromServer() {
    // A set, so a member returned by several cubes is kept once when its descriptions compare
    // equal.
    final Set<ICalculatedMemberDescription> calculatedMembers = new HashSet<>();

    authenticatedLimitsUserService.runAsAuthorizedUser(
        () -> {
          // Set before any cube is read, so that the context values read below belong to the
          // authorized user.
          contextValuePropagator.setUserContext();

          final Collection<ICatalog> catalogs = activePivotManager.getCatalogs().values();
          for (ICatalog catalog : catalogs) {
            final Set<String> activePivots = catalog.getActivePivots();
            for (final String activePivot : activePivots) {
              final IMultiVersionActivePivot pivot = catalog.getActivePivot(activePivot);
              final IMdxContext mdxContext = pivot.getContext().get(IMdxContext.class);
              // A cube without an MDX context contributes nothing and is skipped with a debug
              // message, so the rest of the scan still runs.
              if (mdxContext == null) {
                log.debug("Cannot find calculated members because MdxContext is null.");
              } else {
                calculatedMembers.addAll(mdxContext.getCalculatedMembers());
              }
            }
          }
        });

    // The set is filled inside the callback and returned once runAsAuthorizedUser returns.
    return calculatedMembers;
  }
}
