package com.ixdaro.limits.autoconfigure.common;

import com.ixdaro.limits.core.shared.autoconfigure.LimitsConnectionProperties;
import com.ixdaro.limits.core.shared.exception.LimitsRuntimeException;

import java.net.InetAddress;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.autoconfigure.ServerProperties;

/**
 * Atoti Server configurator implementations can automatically deduce the Atoti server properties.
 */
@Slf4j
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@SuppressWarnings("java:S1192")
public abstract class AAtotiServerPropertiesConfigurer {
  /**
   * Common IxdaRo server URLs
   */
  public static final String KPI_FOLDER_PATH = "/entitlements/kpi";
  public static final String PING_SUFFIX = "/startup";
  public static final String LIMITS_REST_V9 = "/ixdaro/pivot/rest/v9";

  /**
   * Common IxdaRo server properties
   */
  public static final String DEFAULT_CATALOG_NAME = "Catalog";
  /**
   * The message names the property the user must set to bypass the default catalog name.
   */
  public static final String DEFAULT_CATALOG_EXCEPTION =
      "Cannot autoconfigure the server name from the default catalog name ('"
          + DEFAULT_CATALOG_NAME
          + "'). Please explicitly set the server name via the `"
          + "limits.autoconfiguration.server-name"
          + "` property.";
  /**
   * This and the next template use SLF4J "{}" placeholders and are meant for the logger, not for
   * String.format.
   */
  public static final String NO_CATALOG_FOUND_TEMPLATE
      = "Could not find any catalogs for ActivePivot manager {} but would have expected some as the cube is up. ";
  public static final String MULTIPLE_CATALOGS_FOUND_TEMPLATE
      = "There are more than one catalogs for ActivePivot manager {}. "
           + "This is unusual as we would only have expected one catalog.";
  /**
   * This template uses "%s" placeholders and is formatted with String.format in getDateDimension.
   */
  public static final String EXPECTED_UNIQUE_SLICING_DATE_HIERARCHY_TEMPLATE
      = "Expected a unique slicing Date hierarchy but found multiple : %s and %s";

  /**
   * Autoconfiguration methods as abstract methods
   */
  public abstract String getAutoConfiguredServerName();

  public abstract String getAutoConfiguredAtotiBaseUrl();

  public abstract String getAutoConfiguredRestUrl();

  public abstract String getAutoConfiguredDiscoveryUrl();

  /**
   * Cube configuration endpoints
   */
  public abstract String getAutoConfiguredCubeConfigurationUrl();

  public abstract String getAutoConfiguredCubeConfigurationSuffix();

  public abstract String getAutoConfiguredCubeMdxDownloadUrl();

  /**
   * Cube query endpoints
   */
  public abstract String getAutoConfiguredCubeMdxQueryUrl();

  /**
   * Execute endpoints
   */
  public abstract String getAutoConfiguredCubeExecuteSuffix();

  public abstract String getAutoConfiguredCubeConfigurationExecuteUrl();

  public abstract String getAutoConfiguredCubeDiscoverySuffix();

  public abstract String getAutoConfiguredServerVersion();

  public abstract String getAutoConfiguredAsOfDate();

  /**
   * Content Server properties
   */
  public abstract String getAutoConfiguredContentServerUrl();

  public abstract List<String> getAutoConfiguredContentServerLimitsCreatedMeasuresOwners();

  /**
   * Level Path REST service URL
   */
  public abstract String getAutoConfiguredLevelPathRestService();

  /**
   * Limits base URL, from which the other Limits URLs are derived
   */
  public abstract String getAutoConfiguredLimitsBaseUrl();

  /**
   * Limits Ping URL: the URL that will be called to assess the server is available
   *
   * @param limitsBaseUrl the Limits base URL
   */
  public abstract String getAutoConfiguredLimitsPingUrl(String limitsBaseUrl);

  /**
   * Limits REST URL: the URL that will be called to query limits
   *
   * @param limitsBaseUrl the Limits base URL
   */
  public abstract String getAutoConfiguredLimitsRestUrl(String limitsBaseUrl);

  /**
   * Limits discovery URL: the URL that will be called to retrieve discovery information
   *
   * @param limitsBaseUrl the Limits base URL
   */
  public abstract String getAutoConfiguredLimitsDiscoveryUrl(String limitsBaseUrl);

  /**
   * Find all needed URL, properties, etc.
   */
  public void autoConfigure(final LimitsConnectionProperties atotiServerProperties) {
    // Each step fills only properties that are still null, so values set explicitly in
    // configuration are kept, even when they disagree with what would be derived.
    autoConfigureAtotiServer(atotiServerProperties);
    autoConfigureContentServer(atotiServerProperties);
    autoConfigureLimits(atotiServerProperties);

    // As of date and Atoti Server version
    setIfNull(
        atotiServerProperties::getAsOfDate,
        this::getAutoConfiguredAsOfDate,
        atotiServerProperties::setAsOfDate);
    // The content server version was already filled from getAutoConfiguredServerVersion(), not
    // from this property, so an explicitly set server version does not carry over to the content
    // server.
    setIfNull(
        atotiServerProperties::getServerVersion,
        this::getAutoConfiguredServerVersion,
        atotiServerProperties::setServerVersion);

    // These values are logged only at debug level and only after every fallback has run, so they
    // show the final resolved configuration.
    log.debug("==== Atoti Server Properties ====");
    log.debug("Server Name = {}", atotiServerProperties.getServerName());
    log.debug("Server version = {}", atotiServerProperties.getServerVersion());
    log.debug("Atoti Server base URL = {}", atotiServerProperties.getAtotiBaseUrl());
    log.debug("Atoti Server REST URL = {}", atotiServerProperties.getAtotiServerRestUrl());
    log.debug("Atoti Server discovery URL = {}", atotiServerProperties.getAtotiDiscoveryUrl());
    log.debug(
        "Atoti Server configuration URL = {}", atotiServerProperties.getAtotiConfigurationUrl());
    log.debug("Atoti Server mdx query URL = {}", atotiServerProperties.getAtotiMdxQueryUrl());
    log.debug("Atoti Server mdx download URL = {}", atotiServerProperties.getAtotiMdxDownloadUrl());
    log.debug(
        "Atoti Server configuration execute URL = {}",
        atotiServerProperties.getAtotiConfigurationExecuteUrl());
    log.debug(
        "Atoti Server configuration suffix = {}", atotiServerProperties.getAtotiConfigurationSuffix());
    log.debug(
        "Atoti Server discovery suffix = {}", atotiServerProperties.getAtotiDiscoverySuffix());
    log.debug("Atoti Server execute suffix = {}", atotiServerProperties.getAtotiExecuteSuffix());
    log.debug("As of date dimension = {}", atotiServerProperties.getAsOfDate());

    log.debug("Content Server URL = {}", atotiServerProperties.getContentServer().getUrl());
    log.debug("Content Server name = {}", atotiServerProperties.getContentServer().getName());
    log.debug("Content Server version = {}", atotiServerProperties.getContentServer().getVersion());

    log.debug("Level Path URL = {}", atotiServerProperties.getLevelPathUrl());

    log.debug("Limits Base URL = {}", atotiServerProperties.getLimitsBaseUrl());
    log.debug("Limits REST URL = {}", atotiServerProperties.getLimitsRestUrl());
    log.debug("Limits discovery URL = {}", atotiServerProperties.getLimitsDiscoveryUrl());
    log.debug("Limits Ping URL = {}", atotiServerProperties.getLimitsPingUrl());
  }

  /**
   * Autoconfigure Limits related properties
   */
  private void autoConfigureLimits(final LimitsConnectionProperties atotiServerProperties) {
    // The base URL has to be resolved first because the ping, REST and discovery URLs below are
    // derived from it.
    setIfNull(
        atotiServerProperties::getLimitsBaseUrl,
        this::getAutoConfiguredLimitsBaseUrl,
        atotiServerProperties::setLimitsBaseUrl);

    // Limits urls
    String limitsBaseUrl = atotiServerProperties.getLimitsBaseUrl();
    setIfNull(
        atotiServerProperties::getLimitsPingUrl,
        () -> getAutoConfiguredLimitsPingUrl(limitsBaseUrl),
        atotiServerProperties::setLimitsPingUrl);
    setIfNull(
        atotiServerProperties::getLimitsRestUrl,
        () -> getAutoConfiguredLimitsRestUrl(limitsBaseUrl),
        atotiServerProperties::setLimitsRestUrl);
    setIfNull(
        atotiServerProperties::getLimitsDiscoveryUrl,
        () -> getAutoConfiguredLimitsDiscoveryUrl(limitsBaseUrl),
        atotiServerProperties::setLimitsDiscoveryUrl);
  }

  private void autoConfigureContentServer(final LimitsConnectionProperties atotiServerProperties) {
    LimitsConnectionProperties.LimitsConnectionContentServerProperties contentServerProperties =
        atotiServerProperties.getContentServer();

    // Content server URL and version
    setIfNull(
        contentServerProperties::getUrl,
        this::getAutoConfiguredContentServerUrl,
        contentServerProperties::setUrl);
    // By default this falls back to the Atoti server version (see
    // getAutoConfiguredContentServerVersion).
    setIfNull(
        contentServerProperties::getVersion,
        this::getAutoConfiguredContentServerVersion,
        contentServerProperties::setVersion);

    // Owners of Limits-created measures
    if (contentServerProperties.getLimitsCreatedMeasuresOwners() == null
        || contentServerProperties.getLimitsCreatedMeasuresOwners().isEmpty()) {
      // Unlike setIfNull, an empty list is also replaced here. The list is used as returned, with
      // no trailing-slash handling.
      contentServerProperties.setLimitsCreatedMeasuresOwners(
          getAutoConfiguredContentServerLimitsCreatedMeasuresOwners());
    }
  }

  /**
   * Each URL and suffix is resolved on its own. An explicitly set base URL does not change the
   * other auto-configured URLs, since those come from their own getters and not from this
   * property.
   */
  private void autoConfigureAtotiServer(final LimitsConnectionProperties atotiServerProperties) {
    // Server name
    setIfNull(
        atotiServerProperties::getServerName,
        this::getAutoConfiguredServerName,
        atotiServerProperties::setServerName);

    // Server URL
    setIfNull(
        atotiServerProperties::getAtotiBaseUrl,
        this::getAutoConfiguredAtotiBaseUrl,
        atotiServerProperties::setAtotiBaseUrl);

    // Server REST URL
    setIfNull(
        atotiServerProperties::getAtotiServerRestUrl,
        this::getAutoConfiguredRestUrl,
        atotiServerProperties::setAtotiServerRestUrl);

    // Server discovery URL
    setIfNull(
        atotiServerProperties::getAtotiDiscoveryUrl,
        this::getAutoConfiguredDiscoveryUrl,
        atotiServerProperties::setAtotiDiscoveryUrl);

    // Configuration URL and suffix
    setIfNull(
        atotiServerProperties::getAtotiConfigurationUrl,
        this::getAutoConfiguredCubeConfigurationUrl,
        atotiServerProperties::setAtotiConfigurationUrl);
    setIfNull(
        atotiServerProperties::getAtotiConfigurationSuffix,
        this::getAutoConfiguredCubeConfigurationSuffix,
        atotiServerProperties::setAtotiConfigurationSuffix);

    // Discovery suffix
    setIfNull(
        atotiServerProperties::getAtotiDiscoverySuffix,
        this::getAutoConfiguredCubeDiscoverySuffix,
        atotiServerProperties::setAtotiDiscoverySuffix);

    // MDX download URL
    setIfNull(
        atotiServerProperties::getAtotiMdxDownloadUrl,
        this::getAutoConfiguredCubeMdxDownloadUrl,
        atotiServerProperties::setAtotiMdxDownloadUrl);

    // MDX queries URL
    setIfNull(
        atotiServerProperties::getAtotiMdxQueryUrl,
        this::getAutoConfiguredCubeMdxQueryUrl,
        atotiServerProperties::setAtotiMdxQueryUrl);

    // Execute suffix and configuration execute URL
    setIfNull(
        atotiServerProperties::getAtotiExecuteSuffix,
        this::getAutoConfiguredCubeExecuteSuffix,
        atotiServerProperties::setAtotiExecuteSuffix);
    setIfNull(
        atotiServerProperties::getAtotiConfigurationExecuteUrl,
        this::getAutoConfiguredCubeConfigurationExecuteUrl,
        atotiServerProperties::setAtotiConfigurationExecuteUrl);

    // LevelPath REST endpoint URL
    setIfNull(
        atotiServerProperties::getLevelPathUrl,
        this::getAutoConfiguredLevelPathRestService,
        atotiServerProperties::setLevelPathUrl);
  }

  /**
   * Set a parameter identified by {@code propertyGetter} to the result of {@code
   * autoConfigureSupplier.get()}, without any trailing slash, if {@code propertyGetter.get()}
   * returns null.
   *
   * @param propertyGetter A supplier of the parameter value
   * @param autoConfigureSupplier The supplier that will compute an auto-configured value for the
   *     parameter whose value is currently absent
   * @param propertySetter A consumer that will set the parameter value
   */
  public void setIfNull(
      final Supplier<String> propertyGetter,
      final Supplier<String> autoConfigureSupplier,
      final Consumer<String> propertySetter) {
    // Only null triggers auto-configuration: an empty string counts as set and is kept. The
    // supplier is called only in that case, so derivation is skipped when a value is configured.
    String property = propertyGetter.get();
    if (property == null) {
      String autoConfiguredProperty = autoConfigureSupplier.get();
      // The supplier must not return null, because removeTrailingSlash calls endsWith on it and
      // would throw NullPointerException.
      propertySetter.accept(removeTrailingSlash(autoConfiguredProperty));
    }
  }

  private String removeTrailingSlash(final String url) {
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  /**
   * Validates that a single date dimension is returned.
   *
   * @param possibleDateDimStrings List of string representations of date hierarchies.
   * @return The unique date dimension
   */
  protected static String getDateDimension(final List<String> possibleDateDimStrings) {
    // The list must not be empty, since get(0) throws IndexOutOfBoundsException. Duplicates are
    // accepted: ["D", "D"] returns "D", while ["D", "E"] throws and names both.
    String dateDim = possibleDateDimStrings.get(0);
    if (possibleDateDimStrings.size() > 1) {
      for (String otherDateDim : possibleDateDimStrings) {
        if (!otherDateDim.equals(dateDim)) {
          throw new RuntimeException(
              String.format(EXPECTED_UNIQUE_SLICING_DATE_HIERARCHY_TEMPLATE, dateDim, otherDateDim));
        }
      }
    }
    return dateDim;
  }

  /**
   * The default assumes the Content Server runs with the Atoti server; subclasses override this
   * when it does not.
   */
  public String getAutoConfiguredContentServerVersion() {
    // The default expectation is that the Content Server is installed on the Atoti server.
    return getAutoConfiguredServerVersion();
  }

  /**
   * A non-empty baseUrl is returned as given. A null or empty one is rebuilt from Spring's server
   * properties and the loopback host name.
   */
  public String getOrDeriveBaseUrl(
      final String baseUrl, final ServerProperties springServerProperties) {
    String serverUrl;

    if (baseUrl != null && !baseUrl.isEmpty()) {
      serverUrl = baseUrl;
      log.debug("Server Root URL = {}", baseUrl);
    } else {
      String hostname = InetAddress.getLoopbackAddress().getHostName();
      Integer port = springServerProperties.getPort();

      String contextPath = springServerProperties.getServlet().getContextPath();
      // A null context path becomes "" so that "null" is never appended to the URL.
      contextPath = (contextPath == null) ? "" : contextPath;

      Ssl ssl = springServerProperties.getSsl();
      String protocol = (ssl != null && ssl.isEnabled()) ? "https" : "http";

      if (port == null) {
        serverUrl = protocol + "://" + hostname + contextPath;
      } else {
        serverUrl = protocol + "://" + hostname + ":" + port + contextPath;
      }
      log.debug("Server Url = {}", serverUrl);
    }

    return serverUrl;
  }

  /**
   * Validates some catalog name is not the default one {@link #DEFAULT_CATALOG_NAME}, which cannot
   * be used as server name.
   *
   * @param catalogName Catalog name to check
   * @return The name if it's valid
   */
  protected String validateCatalogNameIsNotDefault(final String catalogName) {
    // The comparison is exact and case-sensitive, so "catalog" passes. A null catalogName throws
    // NullPointerException.
    if (catalogName.equals(DEFAULT_CATALOG_NAME)) {
      // The name isn't unique and cannot be used as server name
      throw new LimitsRuntimeException(DEFAULT_CATALOG_EXCEPTION);
    }

    return catalogName;
  }
}
