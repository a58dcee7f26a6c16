/*
 * Stand-in for the Atoti Server host's data export service and its query engine, in their plainest
 * form: it sums the cube's facts to the points of the queried location, and computes the
 * post-processed measures through the engine's contract: the registry creates the post-processor
 * of the measure's plugin key, it is initialised with the measure's properties, then computed at
 * the location with an aggregates retriever that prefetches the facts under a cube filter and keeps
 * the cells that the post-processor's transform procedure writes, by point.
 */
package com.ixdaro.example;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.server.intf.api.dataexport.IDataExportService;
import com.ixdaro.activepivot.server.json.api.dataexport.JsonDataExportOrder;
import com.ixdaro.limits.core.shared.LookUpPostProcessor;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import tools.jackson.databind.json.JsonMapper;

/** Exports the values of measures at the points of a location of a cube, as JSON rows. */
public class ExampleDataExportService implements IDataExportService {

    private final IActivePivotManager manager;

    public ExampleDataExportService(IActivePivotManager manager) {
        this.manager = manager;
    }

    @Override
    public StreamingResponseBody streamMdxQuery(JsonDataExportOrder order) {
        ExampleCube cube = (ExampleCube) manager.getActivePivots().get(order.getCube());
        if (cube == null) {
            throw new IxdaRoRuntimeException("Unknown cube: " + order.getCube());
        }
        List<String> stored = new ArrayList<>(List.of(ExampleCube.COUNT));
        Collection<String> measureNames = cube.getAllMeasureNames();
        for (String measure : order.getMeasures()) {
            if (!measureNames.contains(measure)) {
                throw new IxdaRoRuntimeException("Unknown measure: " + measure);
            }
            if (!cube.getPostProcessedMeasures().containsKey(measure)) {
                stored.add(measure);
            }
        }
        ILocation location = toLocation(cube, order.getLocation());
        Result points = new Retriever(cube).retrieveAggregates(List.of(location), stored.toArray(String[]::new),
                CubeFilter.builder().build());
        Map<String, Map<List<List<Object>>, Object>> postProcessed = new HashMap<>();
        for (String measure : order.getMeasures()) {
            Properties properties = cube.getPostProcessedMeasures().get(measure);
            if (properties != null) {
                postProcessed.put(measure, compute(cube, measure, properties, location));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        points.rows().forEach((point, values) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < point.size(); i++) {
                List<ILevelInfo> levels = cube.getHierarchies().get(i + 1).getLevels();
                for (int j = 0; j < point.get(i).size(); j++) {
                    if (levels.get(j).getLevelType() != ILevelInfo.LevelType.ALL) {
                        row.put(LookUpPostProcessor.levelToLevelPath(levels.get(j)), String.valueOf(point.get(i).get(j)));
                    }
                }
            }
            for (String measure : order.getMeasures()) {
                row.put(measure, postProcessed.containsKey(measure)
                        ? postProcessed.get(measure).get(point) : values[stored.indexOf(measure)]);
            }
            rows.add(row);
        });
        byte[] json = JsonMapper.builder().build().writeValueAsBytes(rows);
        return output -> output.write(json);
    }

    /** The cells the post-processor of the measure writes at the points of the location. */
    private static Map<List<List<Object>>, Object> compute(ExampleCube cube, String measure, Properties properties,
            ILocation location) {
        AAdvancedPostProcessor postProcessor = (AAdvancedPostProcessor) Registry.getExtendedPlugin(IPostProcessor.class)
                .create(properties.getProperty("pluginKey"), measure, cube);
        try {
            postProcessor.init(properties);
        } catch (IxdaRoException e) {
            throw new IxdaRoRuntimeException(e.getMessage(), e);
        }
        Retriever retriever = new Retriever(cube);
        postProcessor.compute(location, retriever);
        return retriever.cells;
    }

    /** The location of the level paths: "*" or a level left out above a given one is every member. */
    private static ILocation toLocation(ExampleCube cube, Map<String, String> members) {
        List<ExampleHierarchy> hierarchies = cube.getHierarchies();
        Object[][] path = new Object[hierarchies.size() - 1][];
        for (int i = 0; i < path.length; i++) {
            ExampleHierarchy hierarchy = hierarchies.get(i + 1);
            List<ILevelInfo> levels = hierarchy.getLevels();
            int depth = 0;
            for (int j = 0; j < levels.size(); j++) {
                depth = members.containsKey(LookUpPostProcessor.levelToLevelPath(levels.get(j))) ? j + 1 : depth;
            }
            path[i] = depth == 0 ? ((ExampleHierarchy.Member) hierarchy.getDefaultMember()).getObjectPath() : new Object[depth];
            for (int j = 0; j < depth; j++) {
                String member = members.getOrDefault(LookUpPostProcessor.levelToLevelPath(levels.get(j)), "*");
                path[i][j] = "*".equals(member) ? null : member;
                for (Object[] memberPath : hierarchy.memberPaths(j)) {
                    if (memberPath[j].toString().equals(member)) {
                        path[i][j] = memberPath[j];
                    }
                }
            }
        }
        return new Location(path);
    }

    /** Retrieves aggregates from the cube's facts and keeps the cells contributed, by point. */
    private static final class Retriever implements IAdvancedAggregatesRetriever {

        private final ExampleCube cube;
        private final Map<List<List<Object>>, Object> cells = new HashMap<>();

        private Retriever(ExampleCube cube) {
            this.cube = cube;
        }

        /** The export has no filter of its own. */
        @Override
        public ICubeFilter getQueryFilter() {
            return CubeFilter.builder().build();
        }

        /** Sums the facts that pass the filter to the points of the locations they fall in. */
        @Override
        public Result retrieveAggregates(Collection<ILocation> locations, String[] measures, ICubeFilter filter) {
            Map<List<List<Object>>, double[]> rows = new LinkedHashMap<>();
            for (ILocation location : locations) {
                for (ExampleCube.Fact fact : cube.getFacts()) {
                    List<List<Object>> point = pointOf(location, fact);
                    if (point != null && accepts((CubeFilter) filter, fact)) {
                        double[] values = rows.computeIfAbsent(point, p -> new double[measures.length]);
                        for (int k = 0; k < measures.length; k++) {
                            // Every stored measure is summed here as a double, a missing value
                            // counting 0.0 and each fact adding 1 to the count measure, unlike the
                            // real engine, which aggregates each measure with its own aggregation
                            // function.
                            values[k] += ExampleCube.COUNT.equals(measures[k]) ? 1 : fact.values().getOrDefault(measures[k], 0.0);
                        }
                    }
                }
            }
            return new Result(rows, List.of(measures));
        }

        private boolean accepts(CubeFilter filter, ExampleCube.Fact fact) {
            for (int i = 0; i < fact.paths().size(); i++) {
                if (!filter.accepts(cube.getHierarchies().get(i + 1).getIdentifier(), fact.paths().get(i))) {
                    return false;
                }
            }
            return true;
        }

        /** The point of the location the fact falls in, null when an explicit member leaves it out. */
        private static List<List<Object>> pointOf(ILocation location, ExampleCube.Fact fact) {
            List<List<Object>> point = new ArrayList<>();
            for (int i = 0; i < location.getHierarchyCount(); i++) {
                Object[] factPath = fact.paths().get(i);
                List<Object> members = new ArrayList<>();
                for (int j = 0; j < location.getLevelDepth(i); j++) {
                    Object member = location.getCoordinate(i, j);
                    if (member != null && !member.equals(factPath[j])) {
                        return null;
                    }
                    members.add(factPath[j]);
                }
                point.add(members);
            }
            return point;
        }

        @Override
        public void transformAndContribute(IIterableAggregatesRetrievalResult result, int[] measureIds,
                ITransformProcedure procedure) {
            int[] rowId = {0};
            ((Result) result).rows().forEach((point, values) -> {
                Cell cell = new Cell();
                procedure.doTransform(new Point(point), rowId[0]++, index -> values[measureIds[index]], cell);
                if (cell.written) {
                    cells.put(point, cell.value);
                }
            });
        }
    }

    /** The aggregates of the measures, by point. */
    private record Result(Map<List<List<Object>>, double[]> rows, List<String> measures)
            implements IIterableAggregatesRetrievalResult {

        @Override
        public boolean isEmpty() {
            return rows.isEmpty();
        }

        @Override
        public int[] getMeasureIds(List<String> measureNames) {
            return measureNames.stream().mapToInt(measures::indexOf).toArray();
        }
    }

    /** The location of one point. */
    private static final class Point extends Location implements IPointLocationReader {

        private Point(List<List<Object>> point) {
            super(point.stream().map(List::toArray).toArray(Object[][]::new));
        }
    }

    /** A cell that keeps what is written into it. */
    private static final class Cell implements IWritableCell {

        private Object value;
        private boolean written;

        @Override
        public void writeNull() {
            write(null);
        }

        @Override
        public void writeInt(int value) {
            write(value);
        }

        @Override
        public void writeDouble(double value) {
            write(value);
        }

        @Override
        public void writeBoolean(boolean value) {
            write(value);
        }

        @Override
        public void write(Object value) {
            this.value = value;
            this.written = true;
        }
    }
}
