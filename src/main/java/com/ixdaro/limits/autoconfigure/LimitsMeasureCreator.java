/*
 * Keeps Limits-created calculated members on the Atoti cubes in step with the limit cache. It
 * reads each cube's existing calculated members and KPIs into CubeCalculatedMembersAndKpis records
 * and passes them, along with a fresh snapshot of cached KPI names, to the inherited creation
 * logic. Members are created or dropped through the configuration service while running as the
 * authorized Limits user. A drop is written as MDX text and then parsed back into a cube name and
 * a member name before removal.
 */
package com.ixdaro.limits.autoconfigure;

import static com.ixdaro.limits.core.shared.constants.LimitsCreatedMeasuresConstants.DROP_MEMBER_MDX;

import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IMdxElementDescription;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.autoconfigure.component.ALimitsMeasureCreator;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.core.shared.services.IAuthenticatedLimitsUserService;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@Getter
public class LimitsMeasureCreator extends ALimitsMeasureCreator {

	/**
	 * Properties for the limits connection.
	 */
	protected final LimitsConnectionConfigurationProperties connectionConfigurationProperties;

	/** Runs actions as the authorized user */
	protected final IAuthenticatedLimitsUserService authenticatedLimitsUserService;

	/**
	 * Performs the actual removal of calculated members and the execution of MDX definition
	 * statements.
	 */
	protected final IConfigurationService configurationService;

	/** The limit cache */
	protected final ILimitCacheService limitCacheService;

	/** ActivePivotManager */
	protected final IActivePivotManager activePivotManager;

	/** Context value propagation service. */
	protected final IContextValuePropagator contextValuePropagator;

	@Override
	public void refreshLimitKpiNames() {
		// Replaces the inherited limitKpiNames holder with an unmodifiable copy of the cache's
		// KPI-name keys, so later changes to the cache map do not reach the snapshot.
		limitKpiNames.set(Set.copyOf(limitCacheService.getLimitsByKpiName().keySet()));
	}

	@Override
	public void createLimitsMeasures() {
		// The snapshot is refreshed first so that the creation step works from the cache's current
		// KPI names together with the members already on the server.
		refreshLimitKpiNames();
		createCubeMeasures(getServerMeasureNamesAndKpis());
	}

	@Override
	public void dropCalculatedMeasures(
		String cubeName,
		String kpiName,
		List<String> measures
	) {
		// Each measure is dropped in its own executeDropMdx call. A ConflictException for one
		// member, raised when another calculated member depends on it, is only logged and the loop
		// moves on to the rest. Other exceptions still propagate, and an empty list does nothing.
		for (String measure : measures) {
			try {
				List<String> mdxDropStatements =
					List.of(String.format(DROP_MEMBER_MDX, cubeName, measure));
				executeDropMdx(mdxDropStatements);
			} catch (ConflictException e) {
				log.warn("Cannot delete the calculated member [{}] of KPI [{}] on cube [{}] because another calculated member depends on it.",
					measure,
					kpiName,
					cubeName,
					e);
			}
		}
	}

	@Override
	public Set<CubeCalculatedMembersAndKpis> getServerMeasureNamesAndKpis() {
		Set<CubeCalculatedMembersAndKpis> cubeMeasures = new HashSet<>();
		// The user context is set before any catalog is read, so every lookup below runs with it.
		contextValuePropagator.setUserContext();

		Collection<ICatalog> catalogs = activePivotManager.getCatalogs().values();
		for (ICatalog catalog : catalogs) {
			Set<String> activePivots = catalog.getActivePivots();
			for (String activePivot : activePivots) {
				final IMultiVersionActivePivot pivot = catalog.getActivePivot(activePivot);
				final IMdxContext mdxContext = pivot.getContext().get(IMdxContext.class);

				// A cube without an MDX context is skipped and adds no record.
				if (mdxContext == null) {
					continue;
				}
				// Member unique names are reduced to the bare name, so [Measures].[Var Limit]
				// becomes Var Limit; a name not of that shape passes through unchanged. KPIs keep
				// their unique name and the expression of their value.
				cubeMeasures.add(new CubeCalculatedMembersAndKpis(activePivot,
					mdxContext.getCalculatedMembers().stream()
						.map(IMdxElementDescription::getUniqueName)
						.map(m -> m.replaceAll("\\[Measures\\]\\.\\[([^]]+)\\]", "$1"))
						.toList(), mdxContext.getKpis().stream()
					.map(k -> new KpiNameAndValue(k.getUniqueName(),
						k.getValue().getExpression()))
					.toList()
				));
			}
		}
		return cubeMeasures;
	}

	@Override
	public void executeDropMdx(final List<String> mdxDropStatements) {
		authenticatedLimitsUserService.runAsAuthorizedUser(() -> {
			for (String mdx : mdxDropStatements) {
				// The statement is parsed back into names because removeCalculatedMember takes a
				// cube name and a member name, not MDX text.
				final CubeAndCalculatedMember cubeAndCalculatedMember =
					extractCubeAndCalculatedMeasure(mdx);
				configurationService.removeCalculatedMember(
					cubeAndCalculatedMember.getCubeName(),
					cubeAndCalculatedMember.getCalculatedMember());
				log.info("Dropped calculated member: {}",cubeAndCalculatedMember.getCalculatedMember());
			}
		});
	}

	@Override
	public void executeCreateMdx(final List<String> mdxCreateStatements, final String kpiName) {
		authenticatedLimitsUserService.runAsAuthorizedUser(() -> {
			for (String mdx : mdxCreateStatements) {
				List<String> limitsCreatedMeasuresOwners =
					getLimitsConnectionProperties().getContentServer()
						.getLimitsCreatedMeasuresOwners();
				// The owners are copied into a new list so that adding reader roles never alters
				// the configured owners list. Owners are therefore always readers as well, and a
				// role found in both lists appears twice.
				List<String> measureReaders = new ArrayList<>(limitsCreatedMeasuresOwners);
				measureReaders.addAll(getReaderRoles(kpiName));
				configurationService.executeMdxDefinitionStatement(mdx,
					limitsCreatedMeasuresOwners,
					measureReaders);
				log.info("Executed MDX CREATE statement: {}", mdx);
			}
		});
	}
}
