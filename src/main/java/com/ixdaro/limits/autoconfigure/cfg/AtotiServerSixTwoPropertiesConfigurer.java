/*
 * Works out the connection settings that the Limits autoconfiguration needs from a running Atoti
 * server. These are the server name from its catalog, the Atoti base URL (configured, or derived
 * from the Spring server properties) and a set of REST URLs built with LimitsRestUrlBuilder. The
 * URLs form a chain: the pivot REST URL sits on the base URL, and the discovery, configuration,
 * MDX query and execute URLs sit on top of that, while the suffix methods build the same parts
 * with no base. It also picks a slicing date level from the cube hierarchies and reads the KPI
 * folder owners from the content service. Results are not stored; each call recomputes from the
 * injected dependencies.
 */
package com.ixdaro.limits.autoconfigure.cfg;

import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.ATOTI_LIMITS_REST_SERVICES_PREFIX;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.limits.autoconfigure.common.AAtotiServerPropertiesConfigurer;
import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.autoconfigure.common.LimitsRestUrlBuilder;
import com.ixdaro.limits.core.shared.LookUpPostProcessor;
import com.ixdaro.limits.services.levelpath.LevelPathRestService;
import com.ixdaro.limits.services.levelpath.RestServiceConfig;
import com.ixdaro.tech.contentserver.storage.api.IContentEntry;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.autoconfigure.ServerProperties;

/**
 * Extracts configuration properties as needed.
 */
@Slf4j
@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class AtotiServerSixTwoPropertiesConfigurer extends AAtotiServerPropertiesConfigurer {

	/**
	 * Source of the catalogs, cubes, hierarchies and version read below.
	 */
	protected final IActivePivotManager activePivotManager;
	/**
	 * Used with root privileges to read the owners of the KPI folder.
	 */
	protected final IActivePivotContentService contentService;
	protected final LevelPathRestService levelPathRestService;
	/**
	 * Holds the configured Atoti and Limits base URLs under its autoconfiguration section.
	 */
	protected final LimitsConnectionConfigurationProperties limitsAutoconfigurationProperties;
	/**
	 * Supplies the port, servlet context path and SSL settings used when the Atoti base URL has to
	 * be derived.
	 */
	protected final ServerProperties serverProperties;

	@Override
	public String getAutoConfiguredServerName() {
		// The server name is derived from the catalog name
		Map<String, ICatalog> catalogs = activePivotManager.getCatalogs();

		// With no catalog, the manager's own name is returned after a warning, and
		// validateCatalogNameIsNotDefault is not applied.
		if (catalogs.isEmpty()) {
			log.warn(
				NO_CATALOG_FOUND_TEMPLATE,
				activePivotManager.getName());
			return activePivotManager.getName();
		}

		// With several catalogs only a warning is logged. The first key the map's key set yields
		// is used, so which catalog wins depends on the map's iteration order.
		if (catalogs.size() > 1) {
			log.warn(
				MULTIPLE_CATALOGS_FOUND_TEMPLATE,
				activePivotManager.getName());
		}

		return validateCatalogNameIsNotDefault(catalogs.keySet().iterator().next());
	}

	@Override
	public String getAutoConfiguredAtotiBaseUrl() {
		// A configured Atoti base URL always wins; otherwise the URL is derived from the Spring
		// server properties.
		return getOrDeriveBaseUrl(getAtotiBaseUrl(), serverProperties);
	}

	@Override
	public String getAutoConfiguredRestUrl() {
		// Root of the chain used by the discovery, configuration and MDX query URLs. The pivot
		// REST path is appended to the Atoti base URL, and the builder then shapes the result as a
		// CUBE URL.
		return LimitsRestUrlBuilder.builder()
			.baseUrl(getAutoConfiguredAtotiBaseUrl() + "/ixdaro/pivot/rest/v10")
			.urlType(LimitsRestUrlBuilder.UrlType.CUBE)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredDiscoveryUrl() {
		return LimitsRestUrlBuilder.builder()
			.baseUrl(getAutoConfiguredRestUrl())
			.urlType(LimitsRestUrlBuilder.UrlType.DISCOVERY)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredCubeConfigurationUrl() {
		return LimitsRestUrlBuilder.builder()
			.baseUrl(getAutoConfiguredRestUrl())
			.urlType(LimitsRestUrlBuilder.UrlType.CONFIGURATION)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredCubeConfigurationSuffix() {
		// No base URL is set on the builder here, unlike getAutoConfiguredCubeConfigurationUrl,
		// which uses the same CONFIGURATION type on top of the REST URL.
		return LimitsRestUrlBuilder.builder()
			.urlType(LimitsRestUrlBuilder.UrlType.CONFIGURATION)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredCubeMdxDownloadUrl() {
		// Built on the Atoti base URL itself, not on the pivot REST URL as its sibling methods
		// are.
		return LimitsRestUrlBuilder.builder()
			.baseUrl(getAutoConfiguredAtotiBaseUrl())
			.urlType(LimitsRestUrlBuilder.UrlType.MDX_DOWNLOAD)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredCubeDiscoverySuffix() {
		return LimitsRestUrlBuilder.builder()
			.urlType(LimitsRestUrlBuilder.UrlType.DISCOVERY)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredCubeMdxQueryUrl() {
		return LimitsRestUrlBuilder.builder()
			.baseUrl(getAutoConfiguredRestUrl())
			.urlType(LimitsRestUrlBuilder.UrlType.MDX_QUERY)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredCubeExecuteSuffix() {
		return LimitsRestUrlBuilder.builder()
			.urlType(LimitsRestUrlBuilder.UrlType.EXECUTE)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredCubeConfigurationExecuteUrl() {
		// Chains EXECUTE onto the configuration URL, which itself sits on the REST URL, so three
		// builder layers are combined.
		return LimitsRestUrlBuilder.builder()
			.baseUrl(getAutoConfiguredCubeConfigurationUrl())
			.urlType(LimitsRestUrlBuilder.UrlType.EXECUTE)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredAsOfDate() {
		// Hierarchies are gathered across every cube the manager knows, not only those of one
		// catalog.
		List<IHierarchy> hierarchies = activePivotManager.getActivePivots()
			.values()
			.stream()
			.flatMap(p -> p.getHierarchies().stream())
			.collect(Collectors.toList());
		final List<ILevelInfo> possibleSlicingDateLevels = new ArrayList<>();
		for (IHierarchy hierarchy : hierarchies) {

			// The default-member test is made per hierarchy. When it passes, every TIME level of
			// that hierarchy becomes a candidate, not only the level holding the default member.
			for (final ILevelInfo level : hierarchy.getLevels()) {
				// keep time levels of hierarchies whose default member is not on the ALL level
				if (level.getLevelType() == ILevelInfo.LevelType.TIME
					&& hierarchy.getDefaultMember() instanceof IAxisMember axisMember
					&& hierarchy.getLevels().get(axisMember.getLevelOrdinal()).getLevelType()
						!= ILevelInfo.LevelType.ALL) {
					possibleSlicingDateLevels.add(level);
				}
			}
		}
		final List<String> possibleDateDimStrings = possibleSlicingDateLevels.stream()
			.map(LookUpPostProcessor::levelToLevelPath)
			.toList();
		// If no hierarchy qualified, startup fails with an exception rather than guessing a date
		// level. Otherwise getDateDimension chooses among the candidate level paths.
		if (possibleDateDimStrings.isEmpty()) {
			throw new IxdaRoRuntimeException("Could not find a slicing Date hierarchy");
		}
		return getDateDimension(possibleDateDimStrings);
	}

	/**
	 * Get auto-configured content server URL.
	 *
	 * @return The derived content server URL.
	 */
	@Override
	public String getAutoConfiguredContentServerUrl() {
		return getAutoConfiguredAtotiBaseUrl() + "/ixdaro/content/rest/v7";
	}

	/**
	 * Get auto-configured authorized roles to view/manage Limit-generated calculated members on
	 * the server, by looking up what role is the owner of the KPIs folder.
	 *
	 * @return The authorized roles for generated calculated members.
	 */
	@Override
	public List<String> getAutoConfiguredContentServerLimitsCreatedMeasuresOwners() {
		// Root privileges make this lookup independent of the current user's rights on the KPI
		// folder.
		IContentEntry entry = contentService.withRootPrivileges()
			.getContentService()
			.get(KPI_FOLDER_PATH);
		// A missing folder yields null rather than an empty list, so callers must handle a null
		// result.
		if (entry == null) {
			log.error(
				"Could not autoconfigure the KPI owner role(s). This is required to view calculated members created by Limits in "
					+ "the connected server. Please set the limits.autoconfiguration.content-service.limits-created-measures-owners "
					+ "property.");
			return null;
		}
		return entry.getOwners();
	}

	/**
	 * Get auto-configured server version.
	 *
	 * @return A string representation of server's version.
	 */
	@Override
	public String getAutoConfiguredServerVersion() {
		return activePivotManager.getActivePivotVersion();
	}

	/**
	 * Get auto-configured level path rest service.
	 *
	 * @return The URL of the level path rest service deployed on the server.
	 */
	@Override
	public String getAutoConfiguredLevelPathRestService() {
		return getAutoConfiguredAtotiBaseUrl() + RestServiceConfig.LEVEL_PATH_SERVICE_PATH + "/";
	}

	@Override
	public String getAutoConfiguredLimitsBaseUrl() {
		// Unlike the Atoti base URL, the Limits base URL is never derived; it is returned exactly
		// as configured and may be null.
		return getLimitsBaseUrl();
	}

	@Override
	public String getAutoConfiguredLimitsPingUrl(String limitsBaseUrl) {
		return limitsBaseUrl + "/" + ATOTI_LIMITS_REST_SERVICES_PREFIX + PING_SUFFIX;
	}

	@Override
	public String getAutoConfiguredLimitsRestUrl(String limitsBaseUrl) {
		return LimitsRestUrlBuilder.builder()
			.baseUrl(limitsBaseUrl)
			.urlType(LimitsRestUrlBuilder.UrlType.LIMITS_REST)
			.build()
			.buildUrl();
	}

	/**
	 * Same shape as getAutoConfiguredRestUrl but built on the Limits server's base URL; the Limits
	 * discovery URL below builds on it.
	 */
	public String getAutoConfiguredLimitsAtotiCubeUrl(String limitsBaseUrl) {
		return LimitsRestUrlBuilder.builder()
			.baseUrl(limitsBaseUrl + "/ixdaro/pivot/rest/v10")
			.urlType(LimitsRestUrlBuilder.UrlType.CUBE)
			.build()
			.buildUrl();
	}

	@Override
	public String getAutoConfiguredLimitsDiscoveryUrl(String limitsBaseUrl) {
		return LimitsRestUrlBuilder.builder()
			.baseUrl(getAutoConfiguredLimitsAtotiCubeUrl(limitsBaseUrl))
			.urlType(LimitsRestUrlBuilder.UrlType.DISCOVERY)
			.build()
			.buildUrl();
	}

	/**
	 * Gets the Server base URL, including context path. If no baseURL is provided,
	 * will try to derive the base URL from the Spring ServerProperties.
	 *
	 * @param baseUrl              The specified baseURL of the Application, may be null or empty.
	 * @param springServerProperties The Spring serverProperties.
	 * @return The Server url.
	 */
	@Override
	public String getOrDeriveBaseUrl(String baseUrl, ServerProperties springServerProperties) {
		// Null and empty both count as absent; any other value, even one made only of spaces, is
		// returned as is.
		if (!(baseUrl == null || baseUrl.isEmpty())) {
			log.debug("Server Root URL = {}", baseUrl);
			return baseUrl;
		}

		// The host is the name of the loopback address, so a derived URL points at the local
		// machine.
		String hostname = InetAddress.getLoopbackAddress().getHostName();
		Integer port = springServerProperties.getPort();
		String contextPath = springServerProperties.getServlet().getContextPath();
		contextPath = contextPath == null ? "" : contextPath;
		Ssl ssl = springServerProperties.getSsl();
		// HTTPS is used only when an Ssl block exists and is enabled; a null Ssl gives http.
		String protocol = ssl != null && ssl.isEnabled() ? "https" : "http";
		String serverUrl;
		if (port == null) {
			serverUrl = protocol + "://" + hostname + contextPath;
		} else {
			serverUrl = protocol + "://" + hostname + ":" + port + contextPath;
		}
		log.debug("Server Url = {}", serverUrl);
		return serverUrl;
	}

	private String getAtotiBaseUrl() {
		// Reads the configured value from the autoconfiguration section; a null or empty value
		// here is handled by getOrDeriveBaseUrl.
		return this.limitsAutoconfigurationProperties.getAutoconfiguration().getAtotiBaseUrl();
	}

	private String getLimitsBaseUrl() {
		return this.limitsAutoconfigurationProperties.getAutoconfiguration().getLimitsBaseUrl();
	}
}
