package com.ixdaro.limits.autoconfigure.component;

import com.ixdaro.limits.core.shared.dto.KpiPermissionsDTO;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;

import java.util.List;
import java.util.Set;

/**
 * Creation adds only members that are missing. A member whose definition must change has to be
 * dropped first, which is why the update methods drop before recreating.
 */
public interface ILimitsMeasureCreator {

	/**
	 * Create missing MDX calculated members for all the Limits KPIs on the cube.
	 */
	void createLimitsMeasures();

	/**
	 * Delete all the MDX calculated members of the given KPI.
	 *
	 * @param kpisNameToDelete the list of KPIs to delete calculated members
	 */
	void deleteLimitsMeasures(Set<String> kpisNameToDelete);

	/**
	 * Drop the calculated measures corresponding to the deleted limits.
	 *
	 * @param deletedLimits the deleted limits for which the measures are to be dropped
	 */
	void dropLimitsMeasures(List<SimpleLimit> deletedLimits);

	/**
	 * Update the calculated measures corresponding to the given limits.
	 * <p>
	 * Drops all measures corresponding to the updated limits, and recreate the measures.
	 *
	 * @param updatedLimits the updated limits.
	 */
	void updateLimitsMeasures(List<SimpleLimit> updatedLimits);

    /**
     * Update the calculated measures corresponding to the given KPI permissions.
     * <p>
     * Drops all measures corresponding to the updated KPI permissions, and recreate the measures.
     *
     * @param kpiPermissions the updated KPI permissions.
     */
	void updateLimitsKpisMeasures(List<KpiPermissionsDTO> kpiPermissions);

	/**
	 * Set the KPI permissions for the application.
	 *
	 * @param kpiPermissions the list of KPI permissions to set
	 */
	void setKpiPermissions(List<KpiPermissionsDTO> kpiPermissions);
}
