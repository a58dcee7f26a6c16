/*
 * Stand-in for the Atoti Server host: the example cube, its single version and its context, which
 * holds the MDX context (default members, calculated members and KPIs).
 */
package com.ixdaro.example;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiValueDescription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** A cube with one version, whose context is itself. */
public class ExampleCube implements IActivePivot, IMultiVersionActivePivot, IActivePivotVersion, IContext, IMdxContext {

    private final List<ExampleHierarchy> hierarchies;
    private final List<ICalculatedMemberDescription> calculatedMembers = new CopyOnWriteArrayList<>();
    private final List<IKpiDescription> kpis;
    private final Map<HierarchyIdentifier, List<String>> defaultMembers;

    /**
     * @param hierarchies the hierarchies, the measures hierarchy first
     * @param kpis the KPI names with the MDX expression of their values
     * @param defaultMembers the MDX default members, by hierarchy
     */
    public ExampleCube(List<ExampleHierarchy> hierarchies, Map<String, String> kpis,
            Map<HierarchyIdentifier, List<String>> defaultMembers) {
        this.hierarchies = hierarchies;
        this.defaultMembers = defaultMembers;
        this.kpis = kpis.entrySet().stream().<IKpiDescription>map(kpi -> new Kpi(kpi.getKey(), kpi::getValue)).toList();
    }

    @Override
    public List<ExampleHierarchy> getHierarchies() {
        return hierarchies;
    }

    @Override
    public IActivePivotVersion getHead() {
        return this;
    }

    @Override
    public IContext getContext() {
        return this;
    }

    @Override
    public <T> T get(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    /** The dimensions of the axis hierarchies, the measures left out. */
    @Override
    public List<? extends IDimension> getDimensions() {
        return hierarchies.subList(1, hierarchies.size()).stream()
                .collect(Collectors.groupingBy(h -> h.getDimensionInfo().getName(), Collectors.toList()))
                .entrySet().stream()
                .map(dimension -> new Dimension(dimension.getKey(), dimension.getValue()))
                .toList();
    }

    @Override
    public Map<HierarchyIdentifier, List<String>> getDefaultMembers() {
        return defaultMembers;
    }

    @Override
    public List<ICalculatedMemberDescription> getCalculatedMembers() {
        return calculatedMembers;
    }

    @Override
    public List<IKpiDescription> getKpis() {
        return kpis;
    }

    private record Dimension(String getName, List<? extends IHierarchy> getHierarchies) implements IDimension {
    }

    private record Kpi(String getUniqueName, IKpiValueDescription getValue) implements IKpiDescription {
    }
}
