package com.browserstack.testOps;

import com.browserstack.utils.UtilityMethods;

/**
 * The reporting build of this run: its hashed id and the JWT that authorises event uploads. The
 * parent sets both from the build start response; child processes start with the values the
 * parent exported to their environment.
 */
public class Config {
  private static volatile Config instance;

  private volatile String authToken;
  private volatile String buildHashedId;

  private Config() {
    // Both values are read once, on first use. OBSERVABILITY_BUILD_HASHED_ID takes precedence over
    // BROWSERSTACK_TESTHUB_UUID.
    String jwt = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT");
    String hashedId = UtilityMethods.getPropertyFromEnvOrSystem("OBSERVABILITY_BUILD_HASHED_ID");
    if (UtilityMethods.isNullOrEmpty(hashedId)) {
      hashedId = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
    }
    // Unset values stay null, so nothing is exported to children before a build exists.
    this.authToken = UtilityMethods.isNullOrEmpty(jwt) ? null : jwt;
    this.buildHashedId = UtilityMethods.isNullOrEmpty(hashedId) ? null : hashedId;
  }

  public static Config getInstance() {
    // This double-checked locking relies on instance being volatile, so other threads never see a
    // half-built Config.
    if (instance == null) {
      synchronized (Config.class) {
        if (instance == null) {
          instance = new Config();
        }
      }
    }
    return instance;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getBuildHashedId() {
    return buildHashedId;
  }

  public void setBuildHashedId(String buildHashedId) {
    this.buildHashedId = buildHashedId;
  }

  public boolean isBuildAndAuthPresent() {
    // An empty string set through a setter counts as absent.
    return !UtilityMethods.isNullOrEmpty(authToken) && !UtilityMethods.isNullOrEmpty(buildHashedId);
  }
}
