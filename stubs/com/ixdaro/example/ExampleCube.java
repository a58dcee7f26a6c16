/*
 * Stand-in for the Atoti Server host: the example cube, its single version and its context, which
 * holds the MDX context (default members, calculated members and KPIs), its facts, and the
 * post-processed measures it declares, which it creates its post-processors with.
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
import com.ixdaro.activepivot.core.intf.api.measures.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** A cube with one version, whose context, measures provider and post-processor creation context is itself. */
public class ExampleCube implements IActivePivot, IMultiVersionActivePivot, IActivePivotVersion, IContext, IMdxContext,
        IMeasuresProvider, IPostProcessorCreationContext {

    /** The measure that counts the facts. */
    public static final String COUNT = "contributors.COUNT";

    private final List<ExampleHierarchy> hierarchies;
    private final List<ICalculatedMemberDescription> calculatedMembers = new CopyOnWriteArrayList<>();
    private final List<IKpiDescription> kpis;
    private final Map<HierarchyIdentifier, List<String>> defaultMembers;
    private final List<Fact> facts;
    private final Map<String, Properties> postProcessedMeasures;

    /**
     * @param hierarchies the hierarchies, the measures hierarchy first
     * @param kpis the KPI names with the MDX expression of their values
     * @param defaultMembers the MDX default members, by hierarchy
     * @param facts the facts
     * @param postProcessedMeasures the post-processed measures, with their properties
     */
    public ExampleCube(List<ExampleHierarchy> hierarchies, Map<String, String> kpis,
            Map<HierarchyIdentifier, List<String>> defaultMembers, List<Fact> facts,
            Map<String, Properties> postProcessedMeasures) {
        this.hierarchies = hierarchies;
        this.defaultMembers = defaultMembers;
        this.facts = facts;
        this.postProcessedMeasures = postProcessedMeasures;
        this.kpis = kpis.entrySet().stream().<IKpiDescription>map(kpi -> new Kpi(kpi.getKey(), kpi::getValue)).toList();
    }

    @Override
    public List<ExampleHierarchy> getHierarchies() {
        return hierarchies;
    }

    @Override
    public IActivePivotVersion getHead() {
        // The cube is its own head and only version, so it never changes, unlike Atoti Server,
        // where each commit gives a new head version.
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

    public List<Fact> getFacts() {
        return facts;
    }

    /** The post-processed measures, with their properties; the plugin key is the property "pluginKey". */
    public Map<String, Properties> getPostProcessedMeasures() {
        return postProcessedMeasures;
    }

    /** The stored measures, those of the facts and the count, then the post-processed ones. */
    @Override
    public Collection<String> getAllMeasureNames() {
        Set<String> names = new LinkedHashSet<>(List.of(COUNT));
        facts.forEach(fact -> names.addAll(fact.values().keySet()));
        names.addAll(postProcessedMeasures.keySet());
        return names;
    }

    @Override
    public IActivePivot getActivePivot() {
        return this;
    }

    @Override
    public IMeasuresProvider getMeasuresProvider() {
        return this;
    }

    /**
     * A fact: the path of its member in each hierarchy but the measures, and its measure values.
     */
    public record Fact(List<Object[]> paths, Map<String, Double> values) {
    }

    private record Dimension(String getName, List<? extends IHierarchy> getHierarchies) implements IDimension {
    }

    private record Kpi(String getUniqueName, IKpiValueDescription getValue) implements IKpiDescription {
    }
}
