/*
 * Stand-in for an Atoti Server application that loads the Limits connector: it does the host's
 * part and no more. It provides the host beans that the auto-configurations inject (the cube
 * manager with one catalog and one cube, the content, configuration and data export services, the
 * JWT service, the machine-to-machine security DSL, the users and the host's own security), and it
 * starts the Limits server stand-in. Its settings are in example.properties beside it.
 */
package com.ixdaro.example;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo.LevelType;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.activepivot.server.intf.api.dataexport.IDataExportService;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.tech.contentserver.storage.api.IContentService;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.api.security.dsl.MachineToMachineSecurityDsl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

/** The example Atoti Server application. */
@SpringBootApplication
@PropertySource("classpath:com/ixdaro/example/example.properties")
public class ExampleAtotiServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleAtotiServerApplication.class, args);
    }

    /**
     * The cube: a slicing as-of date hierarchy, a booking hierarchy with an ALL level, the exposure
     * of each book, and the KPI measures of the Exposure Limit, computed by LIMITS_LOOK_UP.
     */
    @Bean
    public ExampleCube cube(@Value("${limits.autoconfiguration.limits-base-url}") String limitUrl) {
        LocalDate asOfDate = LocalDate.parse("2026-12-10");
        Map<String, Properties> kpiMeasures = new LinkedHashMap<>();
        kpiMeasures.put("Exposure Limit Status", kpiMeasure(limitUrl, "KPI STATUS", "Exposure", "kpiFiltersEnabled", "true"));
        kpiMeasures.put("Exposure Limit Goal", kpiMeasure(limitUrl, "KPI GOAL", "Exposure", "defaultValue", "0"));
        kpiMeasures.put("Exposure Limit Value", kpiMeasure(limitUrl, "KPI VALUE", "Exposure"));
        for (String retrievalType : List.of("LOWER_LIMIT", "WARNING_THRESHOLD", "ABSOLUTE_VALUE_IND")) {
            kpiMeasures.put("Net Exposure Limit " + retrievalType,
                    kpiMeasure(limitUrl, "KPI GOAL", "Net Exposure", "RetrievalType", retrievalType));
        }
        ExampleCube cube = new ExampleCube(List.of(
                new ExampleHierarchy("Measures", "Measures", 0, List.of(LevelType.REGULAR), List.of("Measures"),
                        List.of(new Object[] {"contributors.COUNT"}, new Object[] {"Exposure"}),
                        new Object[] {"contributors.COUNT"}),
                new ExampleHierarchy("AsOfDate", "AsOfDate", 1, List.of(LevelType.TIME), List.of("AsOfDate"),
                        List.of(new Object[] {asOfDate.minusDays(1)}, new Object[] {asOfDate}),
                        new Object[] {asOfDate}),
                new ExampleHierarchy("Booking", "Booking", 2, List.of(LevelType.ALL, LevelType.REGULAR, LevelType.REGULAR),
                        List.of("ALL", "Desk", "Book"),
                        List.of(new Object[] {"AllMember", "DeskA", "Book1"}, new Object[] {"AllMember", "DeskA", "Book2"},
                                new Object[] {"AllMember", "DeskB", "Book3"}, new Object[] {"AllMember", "DeskC", "Book4"}),
                        new Object[] {"AllMember"})),
                Map.of("Exposure Limit", "[Measures].[Exposure]"),
                Map.of(new HierarchyIdentifier("AsOfDate", "AsOfDate"), List.of("[AsOfDate].[AsOfDate].[" + asOfDate + "]")),
                List.of(fact(asOfDate, "DeskA", "Book1", 70), fact(asOfDate, "DeskA", "Book2", 50),
                        fact(asOfDate, "DeskB", "Book3", -85), fact(asOfDate, "DeskC", "Book4", 40),
                        fact(asOfDate.minusDays(1), "DeskA", "Book1", 30)),
                kpiMeasures);
        cube.getCalculatedMembers().add(new ExampleConfigurationService.CalculatedMember(
                "[Measures].[Net Exposure]", "[Measures].[Exposure]", Map.of(), List.of(), List.of()));
        return cube;
    }

    private static ExampleCube.Fact fact(LocalDate asOfDate, String desk, String book, double exposure) {
        return new ExampleCube.Fact(List.of(new Object[] {asOfDate}, new Object[] {"AllMember", desk, book}),
                Map.of("Exposure", exposure));
    }

    /** The properties of a KPI measure of the Exposure Limit, computed by LIMITS_LOOK_UP. */
    private static Properties kpiMeasure(String limitUrl, String statement, String underlyingMeasure, String... more) {
        Properties properties = new Properties();
        properties.setProperty("pluginKey", "LIMITS_LOOK_UP");
        properties.setProperty("parameterId", "Exposure Limit");
        properties.setProperty("limitUrl", limitUrl);
        properties.setProperty("parameterAsOfDateLevel", "AsOfDate@AsOfDate@AsOfDate");
        properties.setProperty("UnderlyingMeasureName", underlyingMeasure);
        properties.setProperty("KPI Type", "Greater Than");
        properties.setProperty("KPI Evaluation Statement", statement);
        for (int i = 0; i < more.length; i += 2) {
            properties.setProperty(more[i], more[i + 1]);
        }
        return properties;
    }

    @Bean
    public IActivePivotManager activePivotManager(ExampleCube cube, @Value("${example.catalog}") String catalog,
            @Value("${example.cube}") String cubeName) {
        return new Manager(catalog, cubeName, cube);
    }

    @Bean(destroyMethod = "stop")
    public LimitsServerStandIn limitsServer(@Value("${example.limits-server.port}") int port) throws IOException {
        return new LimitsServerStandIn(port);
    }

    /** The stand-in has no context values to propagate to the user's queries. */
    @Bean
    public IContextValuePropagator contextValuePropagator() {
        return () -> { };
    }

    /** The content service, with the KPI folder and its owners. */
    @Bean
    public IActivePivotContentService contentService(@Value("${example.kpi-owners}") List<String> kpiOwners) {
        IContentService content = path -> "/entitlements/kpi".equals(path) ? () -> kpiOwners : null;
        return new IActivePivotContentService() {
            @Override
            public IActivePivotContentService withRootPrivileges() {
                return this;
            }

            @Override
            public IContentService getContentService() {
                return content;
            }
        };
    }

    @Bean
    public IConfigurationService configurationService(IActivePivotManager activePivotManager) {
        return new ExampleConfigurationService(activePivotManager);
    }

    @Bean
    public IDataExportService dataExportService(IActivePivotManager activePivotManager) {
        return new ExampleDataExportService(activePivotManager);
    }

    /** A sign-in stand-in: the token is the principal and its authorities, encoded. */
    @Bean
    public IJwtService jwtService() {
        // Unlike a JSON Web Token, this token is only the Base64 of
        // "principal:authority1,authority2", with no header and no signature.
        return (principal, authorities) -> Base64.getEncoder().encodeToString(
                (principal + ":" + String.join(",", authorities)).getBytes(StandardCharsets.UTF_8));
    }

    @Bean
    public MachineToMachineSecurityDsl machineToMachineSecurityDsl() {
        return new MachineToMachineSecurityDsl();
    }

    /** The host's users: the Limits service principal and a user. */
    @Bean
    public UserDetailsService userDetailsService(@Value("${limits.autoconfiguration.service-principal}") String principal) {
        return new InMemoryUserDetailsManager(
                User.withUsername(principal).password("{noop}limits").roles("TECH").build(),
                User.withUsername("user").password("{noop}user").roles("USER").build());
    }

    /** The host's own security, for its other URLs. */
    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    public SecurityFilterChain hostSecurityFilterChain(HttpSecurity http) throws Exception {
        return http.authorizeHttpRequests(auth -> auth.anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .csrf(AbstractHttpConfigurer::disable)
                .build();
    }

    /** The cube manager, with one catalog holding the cube. */
    record Manager(String catalog, String cubeName, ExampleCube cube) implements IActivePivotManager {

        @Override
        public String getName() {
            return "ExampleManager";
        }

        @Override
        public String getActivePivotVersion() {
            return "6.2.0";
        }

        @Override
        public Map<String, ICatalog> getCatalogs() {
            return Map.of(catalog, new Catalog(cubeName, cube));
        }

        @Override
        public Map<String, ExampleCube> getActivePivots() {
            return Map.of(cubeName, cube);
        }

    }

    /** The catalog, holding the cube. */
    record Catalog(String cubeName, ExampleCube cube) implements ICatalog {

        @Override
        public Set<String> getActivePivots() {
            return Set.of(cubeName);
        }

        @Override
        public IMultiVersionActivePivot getActivePivot(String name) {
            return cubeName.equals(name) ? cube : null;
        }
    }
}
