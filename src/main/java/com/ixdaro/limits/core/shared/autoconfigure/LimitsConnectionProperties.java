package com.ixdaro.limits.core.shared.autoconfigure;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import lombok.Data;
import lombok.NoArgsConstructor;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Base properties of Limits Server connection.
 */
@Data
@NoArgsConstructor
@JsonSerialize(as = LimitsConnectionProperties.class)
@JsonDeserialize(as = LimitsConnectionProperties.class)
@SuppressWarnings("JavadocMethod")
public class LimitsConnectionProperties implements Serializable {
  /** The server's name */
  protected String serverName;

  /** The Atoti server's base URL */
  protected String atotiBaseUrl;

  /** The Atoti server's REST URL */
  protected String atotiServerRestUrl;

  /** The Atoti server's discovery URL */
  protected String atotiDiscoveryUrl;

  /** The Atoti server's configuration URL */
  protected String atotiConfigurationUrl;

  /** The Atoti server's MDX query URL */
  protected String atotiMdxQueryUrl;

  /** The Atoti server's MDX download URL */
  protected String atotiMdxDownloadUrl;

  /** The Atoti server's configuration execute URL */
  protected String atotiConfigurationExecuteUrl;

  /** The Atoti server's configuration suffix */
  protected String atotiConfigurationSuffix;

  /** The Atoti server's discovery suffix */
  protected String atotiDiscoverySuffix;

  /** The Atoti server's execute suffix */
  protected String atotiExecuteSuffix;

  /** The as-of date of the Atoti server queries. */
  protected String asOfDate;

  /** The version of the Atoti Server. */
  protected String serverVersion;

  /** The properties of the Content Server. */
  protected LimitsConnectionContentServerProperties contentServer =
      new LimitsConnectionContentServerProperties();

  /** The Limits app's base URL */
  protected String limitsBaseUrl;

  /** The Limits app's REST URL */
  protected String limitsRestUrl;

  /** The Limits app's REST discovery URL */
  protected String limitsDiscoveryUrl;

  /** The Limits app's REST level path URL */
  protected String levelPathUrl;

  /** The Limits app's ping URL */
  protected String limitsPingUrl;

  /** The retry delay in milliseconds */
  protected long connectionDelay = 10_000;

  /** The number of connection attempts */
  protected long connectionAttempts = -1;

  /** The service principal used when connecting to the Limits application. */
  protected String servicePrincipal;

  /**
   * Whether to connect to the Limits Server when the Spring ApplicationReadyEvent is launched.
   */
  protected boolean connectOnApplicationReadyEvent = true;

  /** Whether the Limits connection is enabled. */
  protected boolean enabled = true;

  /**
   * Merge the content of this properties with the other one. Other properties are an override so
   * their non-null values win.
   *
   * @param other The overriding properties
   */
  public void mergeFrom(LimitsConnectionProperties other) {
    // Each value of other replaces this one only when it is non-null, so null means "not set". An
    // empty string or empty list still counts as set and overrides. The primitive fields
    // (connectionDelay, connectionAttempts, connectOnApplicationReadyEvent, enabled) are not
    // merged, and this object keeps its own values. For example, if this has serverName "a" and
    // other has serverName null, serverName stays "a". The argument must not be null, because its
    // fields are read directly.
    mergeProperty(other.serverName, this::setServerName);
    mergeProperty(other.atotiBaseUrl, this::setAtotiBaseUrl);
    mergeProperty(other.atotiServerRestUrl, this::setAtotiServerRestUrl);
    mergeProperty(other.atotiDiscoveryUrl, this::setAtotiDiscoveryUrl);
    mergeProperty(other.atotiConfigurationUrl, this::setAtotiConfigurationUrl);
    mergeProperty(other.atotiMdxQueryUrl, this::setAtotiMdxQueryUrl);
    mergeProperty(other.atotiMdxDownloadUrl, this::setAtotiMdxDownloadUrl);
    mergeProperty(other.atotiConfigurationExecuteUrl, this::setAtotiConfigurationExecuteUrl);
    mergeProperty(other.atotiConfigurationSuffix, this::setAtotiConfigurationSuffix);
    mergeProperty(other.atotiDiscoverySuffix, this::setAtotiDiscoverySuffix);
    mergeProperty(other.atotiExecuteSuffix, this::setAtotiExecuteSuffix);
    mergeProperty(other.asOfDate, this::setAsOfDate);
    mergeProperty(other.serverVersion, this::setServerVersion);
    mergeProperty(other.limitsBaseUrl, this::setLimitsBaseUrl);
    mergeProperty(other.limitsRestUrl, this::setLimitsRestUrl);
    mergeProperty(other.limitsDiscoveryUrl, this::setLimitsDiscoveryUrl);
    mergeProperty(other.levelPathUrl, this::setLevelPathUrl);
    mergeProperty(other.limitsPingUrl, this::setLimitsPingUrl);
    mergeProperty(other.servicePrincipal, this::setServicePrincipal);
    // A null contentServer in other leaves this contentServer untouched. This object's
    // contentServer must not be null here: each bound method reference checks its receiver when it
    // is created, so a null receiver throws even if every value is null.
    if (other.contentServer != null) {
      mergeProperty(other.contentServer.url, contentServer::setUrl);
      mergeProperty(other.contentServer.version, contentServer::setVersion);
      mergeProperty(other.contentServer.name, contentServer::setName);
      // A non-null list replaces the whole list by reference instead of merging its elements.
      mergeProperty(other.contentServer.limitsCreatedMeasuresOwners, contentServer::setLimitsCreatedMeasuresOwners);
    }
  }

  /**
   * The setter runs only for a non-null value, so a null override never clears a value that is
   * already set.
   */
  private static <T> void mergeProperty(T otherProperty, Consumer<T> propertySetter) {
    if (otherProperty != null) {
      propertySetter.accept(otherProperty);
    }
  }


  /**
   * Content server properties.
   */
  @Data
  @NoArgsConstructor
  public static class LimitsConnectionContentServerProperties implements Serializable {
    /** The Content Server URL This Limits Server application is linked with. */
    protected String url;

    /** The Content Server version. */
    protected String version;

    /** The Content Server name. */
    protected String name;

    /** The list of possible owners of the created measures. */
    private List<String> limitsCreatedMeasuresOwners;
  }
}
