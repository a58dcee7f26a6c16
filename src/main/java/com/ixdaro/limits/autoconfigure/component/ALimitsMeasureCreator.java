package com.ixdaro.limits.autoconfigure.component;

import static com.ixdaro.limits.core.shared.constants.LimitsCreatedMeasuresConstants.AVAILABLE_AMOUNT_CALC_MEMBER_MDX;
import static com.ixdaro.limits.core.shared.constants.LimitsCreatedMeasuresConstants.AVAILABLE_AMOUNT_SUFFIX;
import static com.ixdaro.limits.core.shared.constants.LimitsCreatedMeasuresConstants.UTILIZATION_CALC_MEMBER_MDX;
import static com.ixdaro.limits.core.shared.constants.LimitsCreatedMeasuresConstants.UTILIZATION_SUFFIX;

import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.core.shared.autoconfigure.LimitsConnectionProperties;
import com.ixdaro.limits.core.shared.dto.KpiPermissionsDTO;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class ALimitsMeasureCreator implements ILimitsMeasureCreator {

	/**
	 * Regex to match DROP MEMBER statements for calculated measures, capturing the cube name and the measure name.<br>
	 * e.g. DROP MEMBER [Cube Name].[Measures].[Measure Name]<br><br>
	 *
	 * Groups:
	 * <ol>
	 *     <li>Cube name</li>
	 *     <li>Measure name</li>
	 * </ol>
	 */
	public static final Pattern DROP_MEMBER_REGEX = Pattern.compile("DROP MEMBER \\[([^\\]]+)]\\.\\[Measures]\\.\\[([^\\]]+)]");
	/**
	 * Includes the opening bracket. Callers append the name and the closing "]".
	 */
	public static final String MEASURES = "[Measures].[";

	@Setter
	protected List<KpiPermissionsDTO> kpiPermissions = new ArrayList<>();

	/**
	 * Holds an immutable snapshot swapped whole by refreshLimitKpiNames. It starts empty, so until
	 * the first refresh no KPI counts as a Limits KPI and no measure is created.
	 */
	protected final AtomicReference<Set<String>> limitKpiNames = new AtomicReference<>(Set.of());

	/**
	 * Refresh {@link #limitKpiNames the cached Limits KPI names}.
	 */
	public abstract void refreshLimitKpiNames();

	/**
	 * Execute CREATE MDX statements.
	 *
	 * @param mdxStatements the MDX statements to execute
	 * @param kpiName the name of the KPI for which the measures are created
	 */
	public abstract void executeCreateMdx(List<String> mdxStatements, String kpiName);

	/**
	 * Execute DROP MDX statements.
	 *
	 * @param mdxStatements the MDX statements to execute
	 */
	public abstract void executeDropMdx(List<String> mdxStatements);

	/**
	 * Drop calculated measures for the given cube and measure names.
	 *
	 * @param cubeName the name of the cube containing the calculated measures to drop
	 * @param kpiName the name of the KPI for which the measures are dropped
	 * @param serverMeasures the list of measure names to drop, without the [Measures] prefix
	 */
	public abstract void dropCalculatedMeasures(String cubeName, String kpiName, List<String> serverMeasures);

	/**
	 * @return the {@link LimitsConnectionConfigurationProperties}
	 */
	public abstract LimitsConnectionConfigurationProperties getConnectionConfigurationProperties();

	/**
	 * Get the measure names and KPIs from the server.<br><br>
	 * Each {@link CubeCalculatedMembersAndKpis} contains the cube name, the list of calculated measures and the KPI names and values for that cube.
	 *
	 * @return the set of {@link CubeCalculatedMembersAndKpis}
	 */
	public abstract Set<CubeCalculatedMembersAndKpis> getServerMeasureNamesAndKpis();

	/**
	 * @return the {@link LimitsConnectionProperties}
	 */
	protected LimitsConnectionProperties getLimitsConnectionProperties() {
		return getConnectionConfigurationProperties().getAutoconfiguration();
	}

	@Override
	public void dropLimitsMeasures(final List<SimpleLimit> deletedLimits) {
		// Several limits sharing one KPI collapse into one name, so each KPI is dropped at most
		// once.
		deleteLimitsMeasures(deletedLimits.stream().map(SimpleLimit::getKpiName).collect(Collectors.toSet()));
	}

	@Override
	public void deleteLimitsMeasures(final Set<String> kpiNames) {
		// Refresh first so that KPIs still used by other limits keep their measures. Only names
		// missing from the fresh set are dropped.
		refreshLimitKpiNames();

		deleteMeasureEmptyKpis(kpiNames, limitKpiNames.get());
	}

	/**
	 * Drop the Limits measures of the given KPI in every cube where they exist.
	 *
	 * @param kpiName the name of the KPI for which the measures are dropped
	 * @param serverMeasureNamesAndKpis information about the server measures and KPIs, retrieved from {@link #getServerMeasureNamesAndKpis()}
	 */
	protected void dropKpiMeasures(final String kpiName, final Set<CubeCalculatedMembersAndKpis> serverMeasureNamesAndKpis) {
		// Drops run per cube. Cubes where the KPI has no Limits measures are skipped.
		for (CubeCalculatedMembersAndKpis cubeMembersAndKpis : serverMeasureNamesAndKpis) {
			var cubeName = cubeMembersAndKpis.getCubeName();
			var measures = limitsMeasuresOf(kpiName, cubeMembersAndKpis.getCalculatedMembers());

			// Avoids issuing a drop with an empty list.
			if (measures.isEmpty()) {
				continue;
			}

			dropCalculatedMeasures(cubeName, kpiName, measures);
		}
	}

	@Override
	public void updateLimitsMeasures(final List<SimpleLimit> updatedLimits) {
		// Drop must precede create because creation only adds missing measures. This drop
		// refreshes the names and removes only KPIs that are no longer Limits KPIs.
		dropLimitsMeasures(updatedLimits);
		createLimitsMeasures();
	}

	@Override
	public void updateLimitsKpisMeasures(final List<KpiPermissionsDTO> kpiPermissions) {
		// Stored before recreation so the new permissions are in place when the measures are
		// created again.
		setKpiPermissions(kpiPermissions);

		Set<String> kpiNames = kpiPermissions.stream().map(KpiPermissionsDTO::getKpiName).collect(Collectors.toSet());
		// Fetched once and shared by every KPI below. It reflects the server before any of these
		// drops.
		Set<CubeCalculatedMembersAndKpis> serverMeasureNamesAndKpis = getServerMeasureNamesAndKpis();
		// Unlike deleteLimitsMeasures, this drops every listed KPI whether or not it is still a
		// Limits KPI, so recreation rebuilds them all.
		kpiNames.forEach(kpiName -> dropKpiMeasures(kpiName, serverMeasureNamesAndKpis));
		createLimitsMeasures();
	}

	/**
	 * Exact, case-sensitive match on KPI name plus suffix, against names without the [Measures].
	 * prefix. Other measures of the cube are never selected.
	 */
	private static List<String> limitsMeasuresOf(final String kpiName, final List<String> cubeMeasureNames) {
		return cubeMeasureNames.stream()
				.filter(measure -> measure.equals(kpiName + AVAILABLE_AMOUNT_SUFFIX) ||
								  measure.equals(kpiName + UTILIZATION_SUFFIX))
				.collect(Collectors.toList());
	}

	/**
	 * Build the unique name of a measure.
	 *
	 * @param measure a measure name
	 * @return a unique name for regular measures.
	 */
	public static String toMeasureUniqueName(final String measure) {
		// For example, "Cost" becomes "[Measures].[Cost]". A "]" inside the name is not escaped.
		return MEASURES + measure + "]";
	}

	/**
	 * Check if the KPI exists in the updated list of KPI names and remove the corresponding measure if not.
	 *
	 * @param potentialKpiNamesToDelete a list of KPI names to potentially delete
	 * @param updatedKpiNames  a list of updated KPI names to check against
	 */
	protected void deleteMeasureEmptyKpis(final Set<String> potentialKpiNamesToDelete, final Set<String> updatedKpiNames) {
		// One server read serves all the names in the loop.
		Set<CubeCalculatedMembersAndKpis> serverMeasureNames = getServerMeasureNamesAndKpis();
		for (String kpiNameToDelete : potentialKpiNamesToDelete) {
			if (!updatedKpiNames.contains(kpiNameToDelete)) {
				// not a Limits KPI anymore, remove its measures if any
				dropKpiMeasures(kpiNameToDelete, serverMeasureNames);
			}
		}
	}

	/**
	 * Create series of MDX queries using all the relevant information and create corresponding calculated measures on the server.
	 *
	 * @param serverMeasureNames information about the server measures and KPIs, retrieved from {@link #getServerMeasureNamesAndKpis()}
	 */
	protected void createCubeMeasures(final Set<CubeCalculatedMembersAndKpis> serverMeasureNames) {
		for (CubeCalculatedMembersAndKpis cubeMembersAndKpis : serverMeasureNames) {
			for (KpiNameAndValue kpi : cubeMembersAndKpis.getKpis()) {
				createLimitsMeasures(
						cubeMembersAndKpis.getCalculatedMembers(),
						cubeMembersAndKpis.getCubeName(),
						kpi.getKpiName(),
						kpi.getKpiValue()
				);
			}
		}
	}

	/**
	 * Create missing Limits measures for a KPI.
	 *
	 * @param existingMeasureNames the names of existing measures
	 * @param cubeName the cube name
	 * @param kpiName the KPI name
	 * @param kpiValue the KPI measure
	 */
	protected void createLimitsMeasures(final List<String> existingMeasureNames, final String cubeName, final String kpiName, final String kpiValue) {
		// Uses the cached names, which only change on refresh. Other KPIs get no measures.
		if (limitKpiNames.get().contains(kpiName)) {
			List<String> newCalculatedMembersMdx = new ArrayList<>();
			// Throws IllegalArgumentException for an unsupported value format before any MDX is
			// built. That also stops the loop in createCubeMeasures.
			String underlyingMeasure = getUnderlyingMeasureName(kpiValue);
			SourceKpi sourceKpi = new SourceKpi(cubeName, kpiName, underlyingMeasure);

			// Each measure is checked on its own, so only the missing one of the pair is created.
			if (isCalculatedMemberMissing(existingMeasureNames, kpiName + AVAILABLE_AMOUNT_SUFFIX)) {
				newCalculatedMembersMdx.add(buildAvailableAmountMDXStatement(sourceKpi));
			}
			if (isCalculatedMemberMissing(existingMeasureNames, kpiName + UTILIZATION_SUFFIX)) {
				newCalculatedMembersMdx.add(buildUtilizationPercentageMdxStatements(sourceKpi));
			}
			// Both measures already exist, so nothing is sent to the server.
			if (!newCalculatedMembersMdx.isEmpty()) {
				executeCreateMdx(newCalculatedMembersMdx, kpiName);
			}
		} else {
			log.debug("KPI {} is not a limits KPI, no calculated members will be created.", kpiName);
		}
	}

	/**
	 * Extract the underlying measure name from the KPI value.
	 *
	 * @param kpiValue the KPI value, e.g. [Measures].[Some Measure]
	 * @return the underlying measure name without the [Measures] prefix and brackets, e.g. 'Some Measure'
	 */
	protected String getUnderlyingMeasureName(final String kpiValue) {
		if (kpiValue.startsWith("[Measures]")) {
			// Strips the prefix, then every "]". For example, "[Measures].[Some Measure]" becomes
			// "Some Measure".
			var underlyingMeasure = kpiValue.replace(MEASURES, "");
			underlyingMeasure = underlyingMeasure.replace("]", "");
			return underlyingMeasure;
		} else if (kpiValue.startsWith("ActiveMeasure(")) {
			// e.g. "ActiveMeasure(\"UnderlyingMeasureName\", \"Cost\", \"NumberFormat\", \"#,##0.00\")"
			String underlyingMeasureRegex = "\"UnderlyingMeasureName\",\\s*\"([^\"]+)\",";
			// The trailing comma is required, so the name must be followed by another argument. In
			// the example above the capture is "Cost".
			Pattern pattern = Pattern.compile(underlyingMeasureRegex);
			var matcher = pattern.matcher(kpiValue);

			// find, not matches, so the pair may appear anywhere in the argument list.
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		// Reached for any other prefix, or an ActiveMeasure without the pair.
		throw new IllegalArgumentException("Could not extract underlying measure name from KPI value: " + kpiValue);
	}

	/**
	 * Check if a calculated measure with the given name is missing from the list of existing measure names.
	 *
	 * @param existingMeasureNames the names of existing measures
	 * @param kpiNameWithSuffix the name to check for existence
	 * @return true if the measure does not exist, false otherwise
	 */
	protected boolean isCalculatedMemberMissing(final List<String> existingMeasureNames, final String kpiNameWithSuffix) {
		return existingMeasureNames.stream().noneMatch(measure -> measure.equals(kpiNameWithSuffix));
	}

	/**
	 * Argument order must follow the placeholders of AVAILABLE_AMOUNT_CALC_MEMBER_MDX. The last
	 * two arguments are in the opposite order to the utilization builder.
	 */
	protected String buildAvailableAmountMDXStatement(final SourceKpi sourceKpi) {
		// @formatter:off
		return String.format(AVAILABLE_AMOUNT_CALC_MEMBER_MDX,
			sourceKpi.getCubeName(),
			sourceKpi.getKpiName(),
			sourceKpi.getKpiName(),
			sourceKpi.getUnderlyingMeasure(),
			sourceKpi.getKpiName(),
			sourceKpi.getUnderlyingMeasure()
		);
		// @formatter:on
	}

	/**
	 * Argument order must follow the placeholders of UTILIZATION_CALC_MEMBER_MDX.
	 */
	protected String buildUtilizationPercentageMdxStatements(final SourceKpi sourceKpi) {
		// @formatter:off
		return String.format(UTILIZATION_CALC_MEMBER_MDX,
			sourceKpi.getCubeName(),
			sourceKpi.getKpiName(),
			sourceKpi.getKpiName(),
			sourceKpi.getUnderlyingMeasure(),
			sourceKpi.getUnderlyingMeasure(),
			sourceKpi.getKpiName()
		);
		// @formatter:on
	}

	/**
	 * Get the reader roles for a given KPI name.
	 *
	 * @param kpiName the name of the KPI
	 * @return a list of reader roles that have access to the KPI
	 */
	protected List<String> getReaderRoles(final String kpiName) {
		// Null only if the setter was given null, since the field starts as an empty list. No
		// roles means no restriction.
		if (kpiPermissions == null) {
			log.warn("KPI permissions are not available, all users will be able to view the KPIs and calculated measures.");
			return List.of();
		}

		// The first entry for the KPI wins and later duplicates are ignored. An unknown KPI gets
		// no roles.
		return kpiPermissions.stream()
			.filter(kpiPermission -> kpiPermission.getKpiName().equals(kpiName))
			.findFirst()
			.map(KpiPermissionsDTO::getRoles)
			.orElse(List.of());
	}

	/**
	 * Extract the cube name and calculated measure name from a DROP MEMBER statement
	 *
	 * @param mdxStatement the DROP MEMBER statement in the format DROP MEMBER [Cube Name].[Measures].[Measure Name]
	 * @return a {@link CubeAndCalculatedMember} containing the cube name and the unique name of the calculated measure, or null if the statement does not match
	 */
	protected CubeAndCalculatedMember extractCubeAndCalculatedMeasure(final String mdxStatement) {
		var matcher = DROP_MEMBER_REGEX.matcher(mdxStatement);
		// The whole statement must match, so a trailing ";" or extra text yields null.
		if (matcher.matches()) {
			// For example, "DROP MEMBER [C].[Measures].[M]" gives cube "C" and "[Measures].[M]".
			return new CubeAndCalculatedMember(matcher.group(1), MEASURES + matcher.group(2) + "]");
		}
		return null; // not a DROP statement
	}

	@Setter
	@Data
	@AllArgsConstructor
	public static class SourceKpi {
		private String cubeName;
		private String kpiName;
		private String underlyingMeasure;
	}

	/**
	 * Information about a cube containing kpi and calculated measures
	 */
	@Getter
	@Setter
	@Data
	@AllArgsConstructor
	public static class CubeCalculatedMembersAndKpis {

		/**
		 * the name of the cube
		 */
		protected String cubeName;
		/**
		 * the list of calculated measures in the cube without [Measures]. prefix
		 */
		protected List<String> calculatedMembers;
		/**
		 * the list of KPIs in the cube, each with its name and value
		 */
		protected List<KpiNameAndValue> kpis;
	}

	@Setter
	@Getter
	@Data
	@AllArgsConstructor
	public static class KpiNameAndValue {
		protected String kpiName;
		protected String kpiValue;
	}

	/**
	 * Information about a cube containing the calculated measures
	 * @param cubeName the name of the cube
	 * @param calculatedMember the unique name of the calculated measure, e.g. [Measures].[Calculated Measure Name]
	 */
	@Data
	@AllArgsConstructor
	protected static class CubeAndCalculatedMember {
		public final String cubeName;
		public final String calculatedMember;
	}
}
