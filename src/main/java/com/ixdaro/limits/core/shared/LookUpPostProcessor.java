package com.ixdaro.limits.core.shared;

import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.PROP_LIMIT_URL;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.ALL_MEMBER;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.LIMITS_PLUGIN_KEY;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.PARAM_DEFAULT_VALUE;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.PROP_AS_OF_DATE_LEVEL;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.PROP_KPI_FILTERS_ENABLED;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.PROP_KPI_STATEMENT_TYPE_PROPERTY;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.PROP_KPI_TYPE;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.PROP_PARAMETER_ID;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.PROP_UNDERLYING_MEASURE_NAME;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.RETRIEVAL_TYPE_PROPERTY;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.WILDCARD;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.autoconfigure.service.impl.EvaluatorCacheKey;
import com.ixdaro.limits.core.shared.cache.LimitLevelDescriptionCache;
import com.ixdaro.limits.core.shared.model.coordinate.ACoordinate;
import com.ixdaro.limits.core.shared.model.coordinate.FullyQualifiedLevel;
import com.ixdaro.limits.core.shared.model.coordinate.LocationCoordinate;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.ixdaro.limits.core.shared.model.scope.ScopeLevelMemberLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLevelMemberPairLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLocationLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLookupPPDTO;
import com.ixdaro.limits.core.shared.services.CalculatedMeasuresResolver;
import com.ixdaro.limits.core.shared.services.LimitsKpiEvaluator;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LookUpPostProcessor extends AAdvancedPostProcessor
    implements IPartitionedPostProcessor, IEvaluator {

  public static final String AP_VERSION = "6.2";
  protected boolean isPartitioned = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;
  protected String limitsUrl;
  /** Provide the level expressing the Limit Dates Hierarchy AsOfDate level in the cube dimension. */
  protected ILevelInfo asOfDateLevel;
  /** Provide the Limits kpi name identifier in the parameterId property. */
  @Getter protected String parameter;
  /** Provide the default evaluation Value. */
  protected Double defaultValue = null;
  /** Limits Evaluator provide with current Limit context including its limit scopes. */
  @Setter protected LimitsKpiEvaluator limitsKpiEvaluator;
  /** Retrieval type, only read when the underlying measure is a calculated measure. */
  protected String retrievalType;
  /** Limits KPI Type, that scopes limits to be included in the KPI */
  protected String limitKpiType;
  /** Limits KPI Evaluation, that scopes limits to determine the KPI related to a calculation. */
  protected String kpiStatementType;

  protected boolean isCalculatedMeasure;
  public static final String IS_USING_EXPLICIT_LOCATION_SCOPES =
      "Is Using Explicit Location Scopes";
  protected static final boolean DEFAULT_IS_USING_EXPLICIT_SCOPE = false;
  protected boolean isUsingExplicitLocationScopes = false;
  /**
   * When {@code true}, the prefetcher keeps the query location and intersects the query filter with
   * the limit-specific filter. Otherwise it builds its own location and uses only the limit-specific
   * filter.
   */
  @Getter protected boolean kpiFiltersEnabled;

  /**
   * Collection of names of levels. Each name is in format {@link LookUpPostProcessor#levelToLevelPath(ILevelInfo)}.
   * It always contains the set of levels that are expressed by the Cube (the dimensions it contains). Initialized in
   * {@link #init(Properties)}.
   */
  public final Set<String> levelsAlwaysExpressedByCube = new HashSet<>();

  /**
   * List of measures (underlying and/or calculated) retrieved to evaluate the limits on the queried
   * data.
   */
  protected List<String> evaluationMeasures = new ArrayList<>();

  @Setter protected CalculatedMeasuresResolver calculatedMeasuresResolver;

  protected LookUpPostProcessorPrefetcher prefetcher;
  /** Service providing the limits of a KPI. */
  @Getter @Setter protected ILimitCacheService limitCacheService;

  @Getter @Setter protected ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache;

  /**
   * Registers this post-processor in the registry if it is not already registered.
   *
   * @param remoteServerAPVersion The AP version as a String, which must start with {@link
   *     #AP_VERSION}.
   */
  public static void addMeasureToRegistry(final String remoteServerAPVersion) {
    // This is a prefix test, so any version string beginning with AP_VERSION, such as a patch
    // version, is accepted. Anything else throws before registration.
    if (!remoteServerAPVersion.startsWith(AP_VERSION)) {
      throw new IxdaRoRuntimeException(
          String.format(
              "Incorrect LookUpPostProcessor versions! Expected %s but actually %s",
              AP_VERSION, remoteServerAPVersion));
    }
    // Registration is skipped when the key is already present, so repeated calls are harmless.
    if (!Registry.getExtendedPlugin(IPostProcessor.class).keys().contains(LIMITS_PLUGIN_KEY)) {
      Registry.getExtendedPlugin(IPostProcessor.class)
          .add(LIMITS_PLUGIN_KEY, "Limits Lookup PostProcessor", LookUpPostProcessor.class);
    }
  }

  /**
   * Constructor for {@link LookUpPostProcessor}.
   *
   * @param name Name of this plugin.
   * @param creationContext Context to create new plugins.
   */
  public LookUpPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    super.init(properties);

    // ------------------------------------------------------------------------------------------
    // Read properties needed for initialisation
    // ------------------------------------------------------------------------------------------
    final String parameterPropValue = properties.getProperty(PROP_PARAMETER_ID);
    if (parameterPropValue == null) {
      throw new IxdaRoRuntimeException("null parameterId is not authorized.");
    }
    // The parameter is trimmed because it is the key used to fetch limits and cached evaluators.
    this.parameter = parameterPropValue.trim();

    // Default Value, only used when set. Could be empty.
    final String defaultValueString = properties.getProperty(PARAM_DEFAULT_VALUE);
    // Parsing follows the JVM default locale, and NumberFormat reads only the leading number. For
    // example, "1,5" gives 1.5 where the comma is the decimal separator, but 15 where it groups
    // thousands. A missing property leaves defaultValue null.
    final NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
    try {
      defaultValue =
          (defaultValueString != null) ? format.parse(defaultValueString).doubleValue() : null;
    } catch (ParseException e) {
      throw new IxdaRoException(
          "Error parsing defaultValue. Expecting a Double value, but was provided: "
              + defaultValueString,
          e);
    }

    isPartitioned = IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);
    // The URL of the Limits server, we have to provide it.
    limitsUrl = properties.getProperty(PROP_LIMIT_URL);
    if (limitsUrl == null) {
      throw new IxdaRoException(
          "No URL provided for the Limits server."
              + " Please provide the: (limitUrl) property in the ActiveMeasure definition.");
    }
    // Parse the parameterAsOfDateLevel property value which should have the syntax
    // Level@Hierarchy@Dimension
    final String asOfDateLevelPropValue = properties.getProperty(PROP_AS_OF_DATE_LEVEL);
    // Setting the AsOf date level instance from the provided input in the plugin property.
    try {
      // The property must list level, hierarchy and dimension, in that order, as levelToLevelPath
      // produces. A missing property or fewer than three parts fails inside the try block and is
      // rethrown with the value.
      final String[] fullAsOfDateLevel = asOfDateLevelPropValue.split(FullyQualifiedLevel.PATH_SEPARATOR);
      asOfDateLevel =
          HierarchiesUtil.getLevel(
              this.getActivePivot(), fullAsOfDateLevel[2], fullAsOfDateLevel[1], fullAsOfDateLevel[0]);
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(
          "Error with provided AsOfDate Level Property with value: " + asOfDateLevelPropValue, e);
    }
    // This is reached only when the lookup succeeded but found no level.
    if (asOfDateLevel == null) {
      throw new IxdaRoException(
          "The AsOfDate Level Property is null. This property must be set.");
    }
    // Recomputing the levels always expressed by the cube
    levelsAlwaysExpressedByCube.clear();
    // The set is cleared first so a repeated init does not keep levels from an earlier cube state.
    levelsAlwaysExpressedByCube.addAll(computeLevelsExpressedByCube());

    final String isUsingExplicitLocationScopesProp =
        properties.getProperty(IS_USING_EXPLICIT_LOCATION_SCOPES);
    // An empty value falls back to the default. Boolean.parseBoolean treats anything other than
    // "true" (ignoring case) as false.
    if (isUsingExplicitLocationScopesProp != null && !isUsingExplicitLocationScopesProp.isEmpty()) {
      isUsingExplicitLocationScopes = Boolean.parseBoolean(isUsingExplicitLocationScopesProp);
    } else {
      isUsingExplicitLocationScopes = DEFAULT_IS_USING_EXPLICIT_SCOPE;
    }

    final String underlyingMeasure =
        properties.getProperty(PROP_UNDERLYING_MEASURE_NAME);
    if (underlyingMeasure == null) {
      throw new IxdaRoRuntimeException(
          "No underlying measure provided for property: (UnderlyingMeasureName).");
    }
    // A measure unknown to the cube's measures provider is treated as a calculated measure.
    isCalculatedMeasure = !measuresProvider.getAllMeasureNames().contains(underlyingMeasure);

    if (!isCalculatedMeasure) {
      // addToUnderlyingMeasures appends to the existing list and returns that same list, so the
      // order of entries decides which one evaluate reads as the last index.
      evaluationMeasures = this.addToUnderlyingMeasures(List.of(underlyingMeasure));

    } else {
      evaluationMeasures =
          this.addToUnderlyingMeasures(
              calculatedMeasuresResolver.getCalculatedMeasure(underlyingMeasure));
    }
    // retrievalType stays null for plain measures. It is still passed into the evaluator cache key
    // and the evaluator.
    if (isCalculatedMeasure) {
      // Only provided if we are processing a calculatedMeasure
      retrievalType = properties.getProperty(RETRIEVAL_TYPE_PROPERTY);
    }

    limitKpiType = properties.getProperty(PROP_KPI_TYPE);
    kpiStatementType = properties.getProperty(PROP_KPI_STATEMENT_TYPE_PROPERTY);

    final String kpiFiltersEnabledProperty =
        properties.getProperty(PROP_KPI_FILTERS_ENABLED);
    // A missing property parses to false, which selects the limit-only filter and the rebuilt
    // location.
    this.kpiFiltersEnabled = Boolean.parseBoolean(kpiFiltersEnabledProperty);
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
    // The prefetcher receives this post-processor's evaluationMeasures list as the measures to
    // prefetch.
    prefetcher = new LookUpPostProcessorPrefetcher(this);
    final List<IPrefetcher<?>> prefetchers = new ArrayList<>();
    prefetchers.add(prefetcher);
    return prefetchers;
  }

  /**
   * Compute the set of levels whose corresponding hierarchies are expressed by the cube: the
   * hierarchies without an AllMember, and those with an MDX default member.
   *
   * @return the set of levels names, given with their path as in {@link
   *     LookUpPostProcessor#levelToLevelPath}.
   */
  protected Set<String> computeLevelsExpressedByCube() {
    final Set<String> excludedLevels = new HashSet<>();
    final Collection<String> mdxDefaultMemberHierarchies = computeMdxDefaultMemberHierarchies();
    // A hierarchy counts as expressed when it has no AllMember or when the MDX context gives it a
    // default member. All of its levels are then added.
    for (final IHierarchy hierarchy : pivot.getHierarchies()) {
      if (HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
        // Measures hierarchy is always skipped.
      } else if (!HierarchiesUtil.isAllMember(hierarchy)
          || mdxDefaultMemberHierarchies.contains(hierarchy.getName())) {
        excludedLevels.addAll(
            hierarchy.getLevels().stream()
                .map(LookUpPostProcessor::levelToLevelPath)
                .collect(Collectors.toList()));
      }
    }
    return excludedLevels;
  }

  /**
   * Method that compute the hierarchies that have a default member in the MDX context.
   *
   * @return A set of hierarchies names that have an MDX default member.
   */
  protected Set<String> computeMdxDefaultMemberHierarchies() {
    final Set<String> mdxDefaultMemberHierarchies = new HashSet<>();
    // With no MDX context in the current context, no hierarchy is treated as having an MDX default
    // member.
    final IMdxContext mdxContext = this.getContext().get(IMdxContext.class);
    if (mdxContext != null) {
      final Map<HierarchyIdentifier, List<String>> defaultMembers = mdxContext.getDefaultMembers();
      for (final Map.Entry<HierarchyIdentifier, List<String>> entry : defaultMembers.entrySet()) {
        final HierarchyIdentifier hierarchyIdentifier = entry.getKey();
        mdxDefaultMemberHierarchies.add(hierarchyIdentifier.getHierarchyName());
      }
    }
    return mdxDefaultMemberHierarchies;
  }

  @Override
  public void evaluate(
      final ILocation location, final IRecordReader underlyingValues, final IWritableCell resultCell) {
    // Nothing to do ...
    // This method needs to be implemented for IEvaluator.
  }

  /**
   * Adds the given measures to the evaluation measures.
   *
   * @param underlyingMeasuresToAdd List of underlying measures names.
   * @return The collection of evaluation measures for this post processor.
   */
  protected List<String> addToUnderlyingMeasures(final List<String> underlyingMeasuresToAdd) {
    this.evaluationMeasures.addAll(underlyingMeasuresToAdd);
    return this.evaluationMeasures;
  }

  @Override
  public void compute(
      final ILocation location, final IAdvancedAggregatesRetriever retriever) {
    // Get the prefetched data
    final IIterableAggregatesRetrievalResult result =
        retrieveNamedPrefetchAggregatesWithAnalysisLevels(
            location, LookUpPostProcessorPrefetcher.LOOK_UP_PREFETCHER_NAME, retriever);
    // Without prefetched data nothing is contributed, so the location gets no value.
    if (result == null || result.isEmpty()) {
      return;
    }
    // Get handlers to the measures needed for evaluation
    final int[] measureIds = result.getMeasureIds(evaluationMeasures);
    // Compute the desired values with the prefetched data
    retriever.transformAndContribute(
        result, measureIds, this.createProcedure(result, measureIds));
  }

  /**
   * Proposes the post processor to be executed with analysis levels.
   *
   * @return Whether this post-processor supports analysis levels.
   */
  @Override
  protected boolean supportsAnalysisLevels() {
    return true;
  }

  @Override
  public String getType() {
    return LIMITS_PLUGIN_KEY;
  }

  /**
   * Sets the levels on which the local retrieval made by this post-processor is partitioned, and
   * computes the range levels of the location when partitioning on range levels is enabled.
   *
   * @param location The location of the query (e.g. {2023-01-01,AAPL})
   * @param partitioningLevels The partitioning levels.
   */
  @Override
  public void setPartitioningLevels(
      final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
    super.setPartitioningLevels(location, partitioningLevels);
    // Range levels are computed only when partitioning on range levels was enabled by the
    // properties.
    if (isPartitioned) {
      LocationUtil.computeRangeLevels(
          location, this.getActivePivot().getHierarchies(), () -> partitioningLevels);
    }
  }

  /**
   * Registers indices of the analysis hierarchies and analysis levels to be expanded in direct
   * queries. If {@code null} is returned, no analysis levels will be expanded.
   *
   * <p>When the properties define none, each analysis hierarchy is expanded down to its first level
   * that is not the ALL level.
   *
   * @param properties the properties the post processor was created with
   * @return the indices of analysis levels expanded in direct queries
   * @throws PostProcessorInitializationException if an error occurs
   */
  @Override
  protected TIntIntMap registerAnalysisLevelsToExpand(final Properties properties)
      throws PostProcessorInitializationException {
    final TIntIntMap withProperties = super.registerAnalysisLevelsToExpand(properties);
    if (withProperties == null) {
      final TIntIntMap analysisLevelsToExpand = new TIntIntHashMap();
      final int noEntryValue = analysisLevelsToExpand.getNoEntryValue();
      final List<? extends IHierarchy> hierarchies = this.getActivePivot().getHierarchies();
      for (final IHierarchy hierarchy : hierarchies) {
        // Ordinal 0 is the measure hierarchy, and only analysis hierarchies are expanded.
        if (hierarchy.getOrdinal() != 0
            && hierarchy.getHierarchyInfo() instanceof IAnalysisHierarchyInfo) {
          // Not the measure hierarchy and it is an analysis hierarchy
          final List<ILevelInfo> levels = hierarchy.getLevels();
          for (final ILevelInfo level : levels) {
            if (level.getLevelType() != ILevelInfo.LevelType.ALL) {
              // Skip AllMember of all level, it is fake analysis level
              final int analysisHierarchyIdx = level.getHierarchyInfo().getOrdinal() - 1;
              final int analysisLvlIdx = level.getOrdinal();
              final int currentRestriction = analysisLevelsToExpand.get(analysisHierarchyIdx);
              // Keeps the smallest level ordinal, so each analysis hierarchy is expanded down to
              // its first level that is not ALL.
              if (currentRestriction == noEntryValue || currentRestriction > analysisLvlIdx) {
                // if no default restriction or that of this level is more restrictive
                analysisLevelsToExpand.put(analysisHierarchyIdx, analysisLvlIdx);
              }
            }
          }
        }
      }
      // An empty map is turned into null, which means no analysis level is expanded.
      return analysisLevelsToExpand.isEmpty() ? null : analysisLevelsToExpand;
    }
    return withProperties;
  }

  protected ITransformProcedure createProcedure(
      final IIterableAggregatesRetrievalResult result,
      final int[] measureIds) {
    return new LookupTransformationProcedure(result, measureIds);
  }

  @Override
  public void reduce(
      final ILocation location,
      final List<IAggregatesRetrievalResult> partialResults,
      final IPostProcessedRetrievalResultWriter writer) {
    if (partialResults == null || partialResults.isEmpty()) {
      return;
    }
    final int numResults = partialResults.size();
    // A single partial result was already transformed in compute and is contributed directly. The
    // cast requires it to be iterable.
    if (numResults == 1) {
      // Just write the result as is as its already been transformed in the compute method
      writer.contribute(
          (IIterableAggregatesRetrievalResult) partialResults.getFirst());
    } else {
      writer.contributeAll(partialResults);
    }
  }

  /**
   * Return the underlying measure for this postprocessor.
   *
   * @param properties the properties with values given by the plugin bean
   * @return the underlying measures for this postprocessor
   * @throws PostProcessorInitializationException if an error occurs
   */
  @Override
  protected List<String> initializeUnderlyingMeasures(final Properties properties)
      throws PostProcessorInitializationException {
    List<String> underlyings = super.initializeUnderlyingMeasures(properties);
    // When no underlying measure is configured, the fact count is used so that every location with
    // contributors is returned.
    if (underlyings.isEmpty()) {
      // happens if not set in plugin bean
      // The count of facts is used by default as locations are returned thanks to the
      // contributors.COUNT
      underlyings.add("contributors.COUNT");
    }
    return underlyings;
  }

  /**
   * Evaluate method to compute result of the Kpi compute.
   *
   * @param location the location where we want to retrieve information
   * @param underlyingValues the parameter of the methods - the underlying values needed
   * @return The Kpi result of the current computation.
   */
  public Object evaluate(
      final IPointLocationReader location, final IRecordReader underlyingValues) {
    // The cast requires the members of the as-of-date level to be LocalDate values. Any other
    // member type raises a ClassCastException here.
    final LocalDate asOfDate = (LocalDate) LocationUtil.getCoordinate(location, asOfDateLevel);
    // The coordinate is built only when the as-of-date member of this location is non-null. With a
    // wildcard as-of-date, the coordinate holds no levels.
    final Coordinate currentCoordinate =
        Coordinate.createCoordinates(
            this.pivot,
            location,
            limitsKpiEvaluator.getLimitLevelDescriptionCache(),
            new SlicingLevelInfoMember(asOfDateLevel, asOfDate));
    if (isCalculatedMeasure) {
      return limitsKpiEvaluator.retrieveCalculatedMeasureResult(currentCoordinate, asOfDate);
    }
    // The evaluation measure is located at the last index of the array containing all retrieved
    // measures.
    return limitsKpiEvaluator.evaluateKpi(
        currentCoordinate, asOfDate, underlyingValues.read(evaluationMeasures.size() - 1));
  }

  /** {@inheritDoc} */
  @Override
  protected int computeOutputType(final Properties properties) {
    return Types.TYPE_OBJECT;
  }

  /**
   * The path is level, hierarchy and dimension joined by the separator, which is the same order
   * init expects for the as-of-date level property.
   */
  public static String levelToLevelPath(final ILevelInfo level) {
    final String levelName = level.getName();
    final String hierarchyName = level.getHierarchyInfo().getName();
    final String dimensionName = level.getHierarchyInfo().getDimensionInfo().getName();
    return levelName + FullyQualifiedLevel.PATH_SEPARATOR + hierarchyName
        + FullyQualifiedLevel.PATH_SEPARATOR + dimensionName;
  }

  /**
   * Wrapper class to identify and store the level information of the parameter needed to fetch the
   * limits for the {@link Coordinate}s.
   */
  public record SlicingLevelInfoMember(ILevelInfo levelInfo, Object memberValue) {

    /**
     * Test if the memberValue equals the coordinate retrieved from the location value that
     * corresponds.
     *
     * @param location the location to retrieve member value from.
     * @return {@code true} if the memberValue is the same as value found in the location.
     */
    public boolean matches(final ILocation location) {
      // A null member value never matches, whatever the location holds.
      return memberValue != null && memberValue.equals(LocationUtil.getCoordinate(location, levelInfo));
    }
  }

  /**
   * Transformation procedure that performs the evaluation of the limited kpi for a location or
   * extract the value for calculated measures.
   */
  protected class LookupTransformationProcedure implements ITransformProcedure {

    protected final IIterableAggregatesRetrievalResult result;
    protected final int[] measureIds;
    protected Object[] underlyingMeasures;

    public LookupTransformationProcedure(
        final IIterableAggregatesRetrievalResult result, final int[] measureIds) {
      this.result = result;
      this.measureIds = measureIds;
      this.underlyingMeasures = new Object[measureIds.length];
    }

    @Override
    public void doTransform(
        final IPointLocationReader pointReader,
        final int rowId,
        final IRecordReader underlyingValues,
        final IWritableCell resultCell) {
      // Only the first underlying value is kept.
      underlyingMeasures[0] = underlyingValues.read(0);

      final Object evaluationResult = LookUpPostProcessor.this.evaluate(pointReader, underlyingValues);

      // Write the result with the writer matching its type
      switch (evaluationResult) {
        case null -> resultCell.writeNull();
        case Integer intResult -> resultCell.writeInt(intResult);
        case Double doubleResult -> resultCell.writeDouble(doubleResult);
        case Boolean booleanResult -> resultCell.writeBoolean(booleanResult);
        default -> resultCell.write(evaluationResult);
      }
    }

    @Override
    public int getTransformedType() {
      return Types.TYPE_OBJECT;
    }
  }

  protected static class LookUpPostProcessorPrefetcher extends UnderlyingMeasuresPrefetcher {

    public static final String LOOK_UP_PREFETCHER_NAME = "LookUpPrefetcher";
    protected LookUpPostProcessor postProcessor;
    /**
     * The limits list is assigned by configureLimit on the first location computation. It is read
     * from then on by the location and filter builders.
     */
    protected List<SimpleLimit> limits;
    // cached limit-specific cube filter
    protected ICubeFilter limitsCubeFilter;

    public LookUpPostProcessorPrefetcher(final LookUpPostProcessor postProcessor) {
      super(
          LOOK_UP_PREFETCHER_NAME,
          postProcessor.getMeasuresProvider(),
          postProcessor.evaluationMeasures);
      this.postProcessor = postProcessor;
    }

    @Override
    protected Collection<ILocation> computeLocations(final ILocation location) {
      // Limit Evaluator is built from the Limit received so that we can iterate over all the
      // coordinate and retrieve the underlying data.
      synchronized (this) {
        // The check and the build run under the prefetcher's lock, so concurrent queries build the
        // evaluator and assign limits only once. The limits field is assigned only inside
        // configureLimit.
        if (postProcessor.limitsKpiEvaluator == null) {
          // Building Limits Evaluator in order to perform the limit matching on the result set
          // of the retriever.
          this.configureLimit();
        }
      }
      // Build a filtered location for prefetching only needed data
      final ILocation newLocation = buildFilteredLocation(postProcessor, limits, location);

      return Collections.singletonList(newLocation);
    }

    @Override
    protected ICubeFilter computeFilter(final ICubeFilter queryFilter) {
      if (postProcessor.isKpiFiltersEnabled()) {
        final ICubeFilter cubeFilter =
            postProcessor.removeAnalysisLevelsFromFilter(super.computeFilter(queryFilter));
        // The query filter, with its analysis levels removed, is intersected with the
        // limit-specific filter. Data must therefore satisfy both.
        return applyFilters(cubeFilter.edit()).build();
      } else {
        // Here the query filter is ignored entirely and only the limit-specific filter applies.
        return getOrBuildLimitSpecificCubeFilter();
      }
    }

    /**
     * Returns the limit-specific cube filter and builds it if needed.
     * @return the limit-specific cube filter
     */
    private ICubeFilter getOrBuildLimitSpecificCubeFilter() {
      // The limit-specific filter is built once from the current limits and reused for the
      // prefetcher's lifetime. Limits loaded later are not reflected in it.
      if (this.limitsCubeFilter == null) {
        this.limitsCubeFilter = buildLimitSpecificCubeFilter();
      }
      return limitsCubeFilter;
    }

    /**
     * Builds the limit-specific cube filter from the aggregated scope locations of the limits.
     *
     * @return the limit-specific cube filter
     */
    private ICubeFilter buildLimitSpecificCubeFilter() {
      ICubeFilterBuilder filterBuilder = CubeFilter.builder();
      // Only aggregated scope locations contribute. When no limit has one, the builder's unedited
      // filter is returned.
      for (final SimpleLimit limit : this.limits) {
        final ScopeLookupPPDTO scope = limit.getScope();
        for (final ScopeLocationLookupPPDTO scopeLocation : scope.getScopeLocations()) {
          if (scopeLocation.isAggregated()) {
            // Every scope location is chained onto the same builder, so the includes and excludes
            // of all limits accumulate into one filter.
            filterBuilder = applyFiltersOnAggregatedScope(scopeLocation, filterBuilder);
          }
        }
      }
      return filterBuilder.build();
    }

    /**
     * Intersects the given filter builder with the limit-specific cube filter.
     *
     * @param cubeFilterBuilder the builder for the {@link ICubeFilter} to be edited.
     * @return the edited filter
     */
    private ICubeFilterBuilder applyFilters(ICubeFilterBuilder cubeFilterBuilder) {
      return cubeFilterBuilder.intersect(getOrBuildLimitSpecificCubeFilter());
    }

    /**
     * Apply an aggregated scope location on the cube filter: its member paths are included when the
     * scope location is inclusive, excluded otherwise.
     *
     * @param scopeLocation the scoping location of the current limit to be newly considered in the
     *     cube filter
     * @param initialFilter the initial filter to apply filters on top of.
     * @return the cube filter with the editions
     */
    private ICubeFilterBuilder applyFiltersOnAggregatedScope(
        final ScopeLocationLookupPPDTO scopeLocation, final ICubeFilterBuilder initialFilter) {
      final IHierarchyInfo hierarchyInfo = getHierarchyInfo(scopeLocation);
      final List<List<String>> explicitMemberPaths = scopeLocation.getLevelMemberPaths();
      ICubeFilterBuilder resultFilter = initialFilter;

      // An inclusive scope location adds its member paths to the filter, and a non-inclusive one
      // removes them. Each path is handled separately.
      if (scopeLocation.isInclusive()) {
        for (final List<String> memberPath : explicitMemberPaths) {
          resultFilter =
              resultFilter.includeMembersWithConditions(
                  hierarchyInfo.getIdentifier(), toFilterPath(memberPath));
        }
      } else {
        for (final List<String> memberPath : explicitMemberPaths) {
          resultFilter =
              resultFilter.excludeMembersWithConditions(
                  hierarchyInfo.getIdentifier(), toFilterPath(memberPath));
        }
      }

      return resultFilter;
    }

    /**
     * Convert a provided path, potentially containing wildcards (*), into a valid filter path.
     *
     * @param memberPath The initial path of members.
     * @return The path where wildcards are replaced by {@link TrueCondition#TRUE}.
     */
    private static Object[] toFilterPath(final List<String> memberPath) {
      // For example, a path [EU, WILDCARD, Desk1] becomes [EU, TRUE, Desk1], so any member at the
      // second depth matches.
      return memberPath.stream()
          .map(member -> WILDCARD.equals(member) ? TrueCondition.TRUE : member)
          .toArray();
    }

    /**
     * Retrieve the target {@link IHierarchyInfo} corresponding to the info of the considered {@link
     * ScopeLocationLookupPPDTO}.
     *
     * @param scopeLocation the scope location representing the filter edits.
     * @return the underlying hierarchy info
     */
    private IHierarchyInfo getHierarchyInfo(final ScopeLocationLookupPPDTO scopeLocation) {
      return getHierarchy(scopeLocation).getHierarchyInfo();
    }

    /**
     * Retrieve the target {@link IHierarchy} corresponding to the info of the considered {@link
     * ScopeLocationLookupPPDTO}.
     *
     * @param scopeLocation the scope location representing the filter edits.
     * @return the underlying hierarchy
     */
    private IHierarchy getHierarchy(final ScopeLocationLookupPPDTO scopeLocation) {
      // The selected level name must be a description that LevelIdentifier can parse. Only its
      // dimension and hierarchy names are used to find the hierarchy.
      final LevelIdentifier level =
          LevelIdentifier.fromDescription(scopeLocation.getSelectedLevelName());
      return HierarchiesUtil.getHierarchy(
          postProcessor.pivot, level.getDimensionName(), level.getHierarchyName());
    }

    private void configureLimit() {
      this.limits = getLimits();
      // An evaluator cached under the parameter and the statement/retrieval key is reused.
      // Otherwise one is built from the fetched limits and put into the cache.
      LimitsKpiEvaluator limitsKpiEvaluator =
          postProcessor
              .getLimitsKpiEvaluatorCache()
              .getKpiEvaluator(
                  postProcessor.parameter,
                  new EvaluatorCacheKey(
                      postProcessor.kpiStatementType, postProcessor.retrievalType));
      if (limitsKpiEvaluator == null) {
        limitsKpiEvaluator =
            new LimitsKpiEvaluator(
                limits,
                postProcessor.kpiStatementType,
                postProcessor.limitKpiType,
                postProcessor.defaultValue,
                postProcessor.retrievalType,
                postProcessor.isUsingExplicitLocationScopes);
        postProcessor.setLimitsKpiEvaluator(limitsKpiEvaluator);
        postProcessor.getLimitsKpiEvaluatorCache().putKpiEvaluator(postProcessor.getParameter(), limitsKpiEvaluator);
      } else {
        postProcessor.setLimitsKpiEvaluator(limitsKpiEvaluator);
      }
    }

    protected List<SimpleLimit> getLimits() {
      final ILimitCacheService cacheService = postProcessor.getLimitCacheService();
      // With no cache service a warning is logged and no limits are used, so the prefetch falls
      // back to the query location.
      if (cacheService == null) {
        log.warn("Limits cache service is null. Limits will not be fetched.");
        return Collections.emptyList();
      }
      return cacheService.getLimitsByKpiName(postProcessor.parameter);
    }

    /**
     * Compute a location constructed from the provided locations and ensuring coherence against the
     * filters contained in the limits.
     *
     * @param limits The current limits for which we are building the specific location configured
     *     for the prefetcher.
     * @param location The incoming query location
     * @return The filtered location.
     */
    private static ILocation buildFilteredLocation(
        final LookUpPostProcessor postProcessor,
        final List<SimpleLimit> limits,
        final ILocation location) {
      // With no limits the prefetch uses the query location unchanged. This includes the empty
      // list returned when there is no cache service.
      if (limits == null || limits.isEmpty()) {
        return location;
      }
      final ILocation filteredLocation;
      if (postProcessor.isKpiFiltersEnabled()) {
        // With kpi filters enabled, the limit scoping is carried by the cube filter in
        // computeFilter, so the location is not rewritten.
        filteredLocation = location;
      } else {
        // The incoming location is kept as is when the kpi filters are enabled.
        // Otherwise a new location is built, keeping the members of wildcard, slicing and as of
        // date levels, and the AllMember elsewhere.
        final int hierarchyCount = location.getHierarchyCount();
        final List<? extends IHierarchy> hierarchies =
            postProcessor.getActivePivot().getHierarchies();
        final Set<ScopeLookupPPDTO> scopes =
            limits.stream().map(SimpleLimit::getScope).collect(Collectors.toSet());
        // Collects all the selected levels names associated to the scopes of limits
        final Set<String> scopeLevels = new HashSet<>();
        final ILevelInfo asOfDateLevel = postProcessor.asOfDateLevel;
        final String fullAsOfDateLevel = levelToLevelPath(asOfDateLevel);
        for (final ScopeLookupPPDTO scope : scopes) {
          for (final ScopeLocationLookupPPDTO scopeLocation : scope.getScopeLocations()) {
            final String selectedLevelName = scopeLocation.getSelectedLevelName();
            if (selectedLevelName != null) {
              scopeLevels.add(selectedLevelName);
            }
            final String allMemberLevelName = scopeLocation.getAllMemberLevelName();
            if (allMemberLevelName != null) {
              scopeLevels.add(allMemberLevelName);
            }
          }
        }
        final List<LocationCoordinate> coordinates = new ArrayList<>();
        for (int i = 0; i < hierarchyCount; i++) {
          final int levelDepth = location.getLevelDepth(i);
          // +1 to handle @measures@measures with measure hierarchy ordinal equals to 0
          final IHierarchy hierarchy = hierarchies.get(i + 1);
          final boolean slicing = HierarchiesUtil.isSlicing(hierarchy);
          final List<ILevelInfo> levels = hierarchy.getLevels();
          final List<Object> pathMembers = new ArrayList<>();
          for (int j = 0; j < levelDepth; j++) {
            // j is also the level index in the hierarchy
            final ILevelInfo locationLevel = levels.get(j);
            final String levelName = levelToLevelPath(locationLevel);
            final Object levelMemberValue = location.getCoordinate(i, j);
            final boolean isWildcard = levelMemberValue == null;
            // Members are kept as they stand for a wildcard (null), for a slicing hierarchy or for
            // the as-of-date level. In any other hierarchy only the first level is written, as
            // ALL_MEMBER, and deeper levels are dropped. For example, a non-slicing location [EU,
            // London, Desk1] becomes [ALL_MEMBER], while the same members on a slicing hierarchy
            // stay [EU, London, Desk1]. A wildcard on the second level of a non-slicing hierarchy
            // gives [ALL_MEMBER, null].
            if (isWildcard || slicing || levelName.equals(fullAsOfDateLevel)) {
              // For slicing hierarchy or as of date hierarchy always filter the members
              pathMembers.add(levelMemberValue);
            } else if (j == 0) {
              // Otherwise overwrite with allmember
              pathMembers.add(ALL_MEMBER);
            }
          }
          // One coordinate is added per location hierarchy, so the new location has the same
          // hierarchy count and order as the incoming one.
          coordinates.add(new LocationCoordinate(pathMembers.toArray()));
        }
        final Object[][] newLocationArray =
            coordinates.stream().map(LocationCoordinate::toPath).toArray(Object[][]::new);
        filteredLocation = new Location(newLocationArray);
      }
      return filteredLocation;
    }
  }

  /**
   * This class contains all expressed levels with their member value, keyed by the selected level
   * name.
   */
  public static class Coordinate extends ACoordinate<Coordinate> {

    protected static Coordinate createCoordinates(
        final IActivePivot pivot,
        final ILocation location,
        final LimitLevelDescriptionCache limitLevelDescriptionCache,
        final SlicingLevelInfoMember asOfDateSlicingLevel) {
      return new Coordinate(pivot, location, limitLevelDescriptionCache, asOfDateSlicingLevel);
    }

    /** Empty constructor of the class. */
    public Coordinate() {
      super();
    }

    /**
     * Constructor of the coordinate that builds out of the input combinations of selected levels
     * and their respective members.
     *
     * @param location The input map containing the direct mapping between the selected level and
     *     its member value.
     */
    public Coordinate(final Map<String, String> location) {
      super(location);
    }

    /**
     * Method to perform a copy of the current coordinate.
     *
     * @return The copied coordinate.
     */
    @Override
    public Coordinate copyCoordinate() {
      Coordinate clone = new Coordinate();
      // The copy receives copyExpressedLevels rather than the current map, so edits on the clone
      // are made on its own map.
      clone.levelMembersByLevelName = copyExpressedLevels();
      return clone;
    }

    /**
     * Method to create a new empty coordinate.
     *
     * @return The new coordinate.
     */
    @Override
    public Coordinate newCoordinate() {
      return new Coordinate();
    }

    /**
     * Constructor of the coordinate that builds from its location.
     *
     * <p>The creation ignores expressed levels that are associated to a hierarchy that is not in
     * the {@link LimitLevelDescriptionCache}.
     *
     * @param pivot Provides the location to translate with the cube level.
     * @param location the input map containing the direct mapping between the selected level and
     *     its member value.
     */
    public Coordinate(
        final IActivePivot pivot,
        final ILocation location,
        final LimitLevelDescriptionCache limitLevelDescriptionCache,
        final SlicingLevelInfoMember slicingLevelInfoMember) {
      levelMembersByLevelName = new LinkedHashMap<>();
      // Get level names from location
      final List<? extends IHierarchy> hiers = pivot.getHierarchies();
      // Without a matching as-of-date member the coordinate is left with an empty level map. Every
      // hierarchy after this point is skipped.
      if (slicingLevelInfoMember == null || !slicingLevelInfoMember.matches(location)) {
        // Slicing hierarchies are a requirement to build the limit lookup coordinate
        return;
      }
      for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); hierIdx++) {
        // offset index of 1 because we have to jump over measure hierarchy at index 0
        final IHierarchy hierarchy = hiers.get(hierIdx + 1);
        final List<ILevelInfo> levels = hierarchy.getLevels();
        final List<FullyQualifiedLevel> levelDescriptions =
            levels.stream().map(Coordinate::levelToIdentifierDescription).toList();
        final boolean scopedAtSlicingHierarchyTotal =
            isSlicingHierarchyScopedAtTotal(
                hierarchy, levelDescriptions, limitLevelDescriptionCache);
        // The default-member check runs only when the hierarchy is scoped at its total. That check
        // casts the hierarchy to IAxisHierarchy, which isSlicingHierarchyScopedAtTotal has already
        // verified.
        final boolean slicedAtDefaultMember =
            scopedAtSlicingHierarchyTotal && isSlicedAtDefaultMember(hierarchy, location, hierIdx);
        // get existing info for all the coordinates of this hierarchy
        final ScopeLevelMemberLookupPPDTO levelMember = new ScopeLevelMemberLookupPPDTO();
        final int locationLevelDepth = location.getLevelDepth(hierIdx);
        for (int levelIndex = 0; levelIndex < locationLevelDepth; levelIndex++) {
          // retrieve the location level information
          final String levelName = levelToLevelPath(levels.get(levelIndex));
          // Cheap verification that the level should be included or not to avoid filling with
          // data coming from the cube default member only applying to unwanted level.
          final boolean includeLevel =
              scopedAtSlicingHierarchyTotal
                  || limitLevelDescriptionCache.containsLevel(levelName)
                  || isDefinedMultiLevelOrParent(limitLevelDescriptionCache, levelDescriptions);
          if (!includeLevel) {
            continue;
          }
          final Object levelMemberValue = location.getCoordinate(hierIdx, levelIndex);
          final String memberValue;
          // A null member is a wildcard and is recorded as the string "*", so the limit matching
          // sees it as a wildcard rather than skipping the level.
          if (levelMemberValue == null) {
            // A null member is a wildcard and is recorded as "*".
            memberValue = "*";
          } else {
            memberValue = levelMemberValue.toString();
          }
          // Setting the coordinate value
          levelMember.addLevelMemberPair(
              new ScopeLevelMemberPairLookupPPDTO(levelName, memberValue));
        }
        // only add hierarchies with expressed levels
        if (!levelMember.getLevelMemberPairs().isEmpty()) {
          // Recording the information that slices the hierarchy
          levelMember.setSlicedAtDefaultMember(slicedAtDefaultMember);
          // The total flag is set only for a hierarchy scoped at its total, and only when it is
          // either on its default member or not expanded to its deepest level. For example, a
          // 3-level hierarchy at depth 2 is flagged, and at depth 3 it is not unless it sits on
          // the default member.
          levelMember.setTotalOfSlicingHierarchyLevels(
              scopedAtSlicingHierarchyTotal &&
                  (slicedAtDefaultMember || locationLevelDepth < levels.size()));
          // Entries are keyed by the selected level name. A second hierarchy producing the same
          // name would replace the first, and the LinkedHashMap keeps the insertion order of
          // hierarchies.
          levelMembersByLevelName.put(levelMember.getSelectedLevelName(), levelMember);
        }
      }
    }

    /**
     * Verify that the hierarchy is a slicing axis hierarchy whose AllMember level is known to the
     * limits.
     *
     * @param hierarchy The hierarchy to check.
     * @param levelDescriptions The level descriptions of the hierarchy.
     * @param limitLevelDescriptionCache The cache to check for level existence.
     * @return {@code true} if the hierarchy has been scoped at its total.
     */
    private static boolean isSlicingHierarchyScopedAtTotal(
        final IHierarchy hierarchy,
        final List<FullyQualifiedLevel> levelDescriptions,
        final LimitLevelDescriptionCache limitLevelDescriptionCache) {
      // getFirst requires the hierarchy to have at least one level. The AllMember level is derived
      // from the first level's description.
      return hierarchy instanceof IAxisHierarchy
          && HierarchiesUtil.isSlicing(hierarchy)
          && limitLevelDescriptionCache.containsAllMemberLevel(
              levelDescriptions.getFirst().getOrBuildFullyQualifiedAllMemberLevel());
    }

    /**
     * Compute if the location expresses the hierarchy only at its first level, on its default
     * member.
     *
     * @param hierarchy The hierarchy to check for input in the location.
     * @param location The underlying cube location.
     * @param hierarchyIndex The hierarchy index in the location.
     * @return {@code true} if the hierarchy is sliced on its default member. {@code false} otherwise.
     */
    private static boolean isSlicedAtDefaultMember(
        final IHierarchy hierarchy, final ILocation location, final int hierarchyIndex) {
      // Only a location expressed at exactly depth 1 can be on the default member. Deeper or empty
      // depths return false.
      if (location.getLevelDepth(hierarchyIndex) != 1) {
        return false;
      }
      final Object expressedMember = location.getCoordinate(hierarchyIndex, 0);
      return expressedMember != null
          && expressedMember.equals(
              HierarchiesUtil.getDefaultMember((IAxisHierarchy) hierarchy));
    }

    /**
     * Convert a level into a {@link FullyQualifiedLevel} made of its dimension, hierarchy and level
     * names.
     *
     * @param level The level to convert.
     * @return The fully qualified description of the level.
     */
    protected static FullyQualifiedLevel levelToIdentifierDescription(final ILevelInfo level) {
      final String levelName = level.getName();
      final String hierarchyName = level.getHierarchyInfo().getName();
      final String dimensionName = level.getHierarchyInfo().getDimensionInfo().getName();
      // The constructor takes dimension, hierarchy and level, which is the reverse of the order in
      // levelToLevelPath.
      return new FullyQualifiedLevel(dimensionName, hierarchyName, levelName);
    }

    /**
     * Evaluates if a given level sequence refers to a defined multi level sequence of coming from a
     * direct parent of a sequence of levels defined in the limits.
     *
     * @param limitLevelDescriptionCache The cache containing the defined hierarchies.
     * @param levelDescriptions The incoming levels.
     * @return {@code true} if the level sequence is internal to the full hierarchy or of one of its
     *     parent.
     */
    private static boolean isDefinedMultiLevelOrParent(
        final LimitLevelDescriptionCache limitLevelDescriptionCache,
        final List<FullyQualifiedLevel> levelDescriptions) {
      final FullyQualifiedLevel fullyQualifiedLevel = levelDescriptions.getFirst();
      final String allMember = fullyQualifiedLevel.getOrBuildFullyQualifiedAllMemberLevel();
      // A hierarchy whose AllMember level is known to the limits never counts here. Its levels are
      // only included through the scoped-at-total check for slicing hierarchies.
      if (limitLevelDescriptionCache.containsAllMemberLevel(allMember)) {
        return false;
      }
      return limitLevelDescriptionCache.containsLevels(levelDescriptions);
    }
  }
}
