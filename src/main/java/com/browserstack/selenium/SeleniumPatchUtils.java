/*
 * Builds Java source text, as strings, for insertion into Selenium and Appium driver methods, so
 * that the patched methods add configured credentials, capabilities, platform choices,
 * accessibility options and proxy settings to the session request, and log executed scripts. Plain
 * values from the shared BrowserStackConfig singleton are written into the text as quoted literals
 * through escapeJavaString. Nested maps and lists become HashMap and ArrayList variable
 * declarations, built by parseOptionsToInjectInBuilder and named through toIdentifier. The
 * capability builders choose a W3C or JSON wire layout, and a merge order, from the configured
 * Selenium version. decodeCapValue and logAutomationCommandFromSelenium are public because the
 * generated code calls them at runtime.
 */
package com.browserstack.selenium;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.LocalFactory;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.utils.UtilityMethods;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SeleniumPatchUtils {
  private static final Logger log = BrowserstackLoggerFactory.getLogger(SeleniumPatchUtils.class);
  /**
   * Read once when the class loads. Every builder asks it for current values at call time, so
   * changes to the config after that point still reach later output.
   */
  private static final BrowserStackConfig config = BrowserStackConfig.getInstance();
  /**
   * Shared by encodeCapValueExpr, which writes a list out as JSON while generating, and
   * decodeCapValue, which reads that JSON back at runtime.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Shared by all calls and threads. Each fallback name from toIdentifier takes the next value, so
   * two fallback names never get the same number.
   */
  private static final AtomicLong optionCounter = new AtomicLong(0);

  /**
   * Makes any value fit between double quotes in generated source. Example: the input a"b becomes
   * a\"b, and a tab becomes the two characters \t. Control characters other than CR, LF and tab
   * are left as they are.
   */
  private static String escapeJavaString(String value) {
    // A null input turns into the four letters null, so callers never get a null back and the
    // emitted literal reads "null".
    String safeValue = String.valueOf(value);
    // The backslash is doubled first. If it came later, the backslashes just added in front of
    // quotes, CR, LF and tab would be doubled again and the literal would decode wrongly.
    return safeValue
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r", "\\r")
        .replace("\n", "\\n")
        .replace("\t", "\\t");
  }

  /**
   * Returns one try/catch block that copies the capabilities in $2 into userCaps and fills a
   * separate accessibilityCaps from the config's accessibility options. It adds the project and
   * build names to userCaps, then assigns the merge of the two back to $2. isMutableCap chooses
   * DesiredCapabilities rather than MutableCapabilities for both objects. If anything in the block
   * throws, logExceptionFromPatch logs it and $2 keeps its earlier value, because the assignment
   * is the last statement in the try.
   */
  public static String modifyAccessibilityCapsJsonWp(boolean isMutableCap) {
    StringBuilder patchedCode = new StringBuilder();
    String projectName = null;
    // projectName is set only when the capabilities map exists and holds a non-null projectName
    // entry. The value's toString is used, so a non-string value still becomes text.
    if (config.getCapabilities() != null && config.getCapabilities().get("projectName") != null) {
      projectName = config.getCapabilities().get("projectName").toString();
    }
    // A null build name means no build capability is emitted below.
    String staticBuildName = UtilityMethods.getStaticBuildName(config);
    // This map must not be null. The forEach below runs while the text is being generated, outside
    // the emitted try, so a null here would throw from this method.
    HashMap<String, Object> accessibilityOptions = config.accessibilityOptions;

    patchedCode.append("try {");

    if (isMutableCap) {
      patchedCode.append(
          "org.openqa.selenium.remote.DesiredCapabilities userCaps = new org.openqa.selenium.remote.DesiredCapabilities($2);");
      patchedCode.append(
          "org.openqa.selenium.remote.DesiredCapabilities accessibilityCaps = new org.openqa.selenium.remote.DesiredCapabilities();");
    } else {
      patchedCode.append(
          "org.openqa.selenium.MutableCapabilities userCaps = new org.openqa.selenium.MutableCapabilities($2);");
      patchedCode.append("org.openqa.selenium.MutableCapabilities accessibilityCaps = new org.openqa.selenium.MutableCapabilities();");
    }
    BrowserStackConfig.getJsonWireHashMap();
    accessibilityOptions.forEach(
        (key, value) -> {
          // includeIssueType is flattened, so each entry becomes its own capability. Example: an
          // entry x=false becomes
          // setCapability("browserstack.accessibilityOptions.includeIssueType.x", "false"). Every
          // value is emitted as a quoted string, so booleans and numbers reach the session as
          // text.
          if (key.equals("includeIssueType")) {
            // The value must be a HashMap. Any other type throws ClassCastException while
            // generating, before any code is returned.
            HashMap<String, Object> screenshotStrategy = (HashMap<String, Object>) accessibilityOptions.get("includeIssueType");
            screenshotStrategy.forEach(
                (screenshotKey, screenshotValue) ->
                    patchedCode.append(
                        String.format(
                            "accessibilityCaps.setCapability(\"%s\", \"%s\");",
                            escapeJavaString(String.format(
                                "browserstack.accessibilityOptions.includeIssueType.%s",
                                screenshotKey)),
                            escapeJavaString(String.valueOf(screenshotValue)))));
          } else {
            // Every other option becomes browserstack.accessibilityOptions.<key>, with the value's
            // text as a string literal.
            patchedCode.append(
                String.format(
                    "accessibilityCaps.setCapability(\"%s\", \"%s\");",
                    escapeJavaString(String.format("browserstack.accessibilityOptions.%s", key)),
                    escapeJavaString(String.valueOf(value))));
          }
        });
    // This is set after the options loop and does not depend on it, so the flag is present even
    // when the options map is empty.
    patchedCode.append("accessibilityCaps.setCapability(\"browserstack.accessibility\", \"true\");");

    if (projectName != null) {
      patchedCode.append(String.format("userCaps.setCapability(\"%s\", \"%s\");", "project", escapeJavaString(projectName)));
    }

    if (staticBuildName != null) {
      patchedCode.append(String.format("userCaps.setCapability(\"%s\", \"%s\");", "build", escapeJavaString(staticBuildName)));
    }

    // With Selenium's merge, the argument's entries are copied over the receiver's. An
    // accessibility key that is also in the user's capabilities therefore takes the accessibility
    // value.
    patchedCode.append("$2 = userCaps.merge(accessibilityCaps);");
    patchedCode.append("}");
    patchedCode.append(
        "catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}");

    return patchedCode.toString();
  }

  /**
   * Returns a try/catch block that reads the bstack:options map from $2 and passes it to
   * setA11yBstackOptions. It stores the returned map under bstack:options on a copy of $2, then
   * assigns the copy back to $2. When bstack:options is absent, null is what gets passed.
   */
  public static String modifyAccessibilityCapsW3C() {
    StringBuilder patchedCode = new StringBuilder();
    if (config.getCapabilities() != null && config.getCapabilities().get("projectName") != null) {
      config.getCapabilities().get("projectName");
    }
    UtilityMethods.getStaticBuildName(config);

    patchedCode.append("try { \n");
    patchedCode.append(
        "  java.util.Map/*<String, Object>*/ bstackOptions = (java.util.Map/*<String, Object>*/) $2.getCapability(\"bstack:options\"); \n");
    patchedCode.append("  java.util.Map/*<String, Object>*/ modifiedBstackOptions = com.browserstack.utils.UtilityMethods.setA11yBstackOptions(bstackOptions);\n");
    patchedCode.append(
        "  org.openqa.selenium.MutableCapabilities userCaps = new org.openqa.selenium.MutableCapabilities($2);");

    patchedCode.append("  userCaps.setCapability(\"bstack:options\", modifiedBstackOptions);");
    patchedCode.append("  $2 = userCaps;");
    patchedCode.append("} \n");
    // Only Exception is caught here, so an Error thrown inside the snippet still propagates out of
    // the patched method.
    patchedCode.append("catch (Exception e) { \n");
    patchedCode.append(" com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); \n");
    patchedCode.append(" }\n");
    return patchedCode.toString();
  }

  /**
   * Returns statements for a W3C session request. seleniumCapsMap collects the vendor options that
   * end up under bstack:options, and browserstackDesiredCapabilities collects root-level
   * capabilities. Both are merged into the patched method's desiredCapabilities or capabilities
   * variable at the end. The platform to use is chosen at runtime from the thread name or from
   * platformIndex. This text has no try of its own, so wrapWithTryCatch can wrap it.
   */
  public static String modifyBrowserStackW3CCaps() {
    StringBuilder patchedCode = new StringBuilder();
    // Maps config key names to W3C names. Keys not in the map are used unchanged, as finalKey
    // below.
    HashMap<String, String> w3CHashMap = BrowserStackConfig.getW3CHashMap();

    patchedCode.append(
        "org.openqa.selenium.MutableCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.MutableCapabilities();\n");

    patchedCode.append("java.util.HashMap/*<String,Object>*/ seleniumCapsMap = new java.util.HashMap/*<String,Object>*/();\n");

    // The user name, access key and build hash are fixed into the generated source as literals
    // when the text is built. Nothing reads them again at runtime.
    patchedCode.append("    seleniumCapsMap.put(\"userName\", \"" + escapeJavaString(config.getUserName()) + "\");\n");

    patchedCode.append("    seleniumCapsMap.put(\"accessKey\", \"" + escapeJavaString(config.getAccessKey()) + "\");\n");

    patchedCode.append(
        "    seleniumCapsMap.put(\"testhubBuildUuid\", \"" + escapeJavaString(Config.getInstance().getBuildHashedId()) + "\");\n");

    StringBuilder productMapBuilder = new StringBuilder();
    // The name buildProductMap is already alphanumeric, so toIdentifier returns it unchanged and
    // the declared variable is buildProductMapoptionsMap. The next line relies on exactly that
    // name.
    patchedCode.append(
        SeleniumPatchUtils.parseOptionsToInjectInBuilder(
            "buildProductMap", TestHubUtils.getProductMap(), productMapBuilder));

    // The declaration is appended before the cast inside parseOptionsToInjectInBuilder. So if the
    // product map is null or not a HashMap, the variable still exists, as an empty map, and this
    // put still compiles.
    patchedCode.append("    seleniumCapsMap.put(\"buildProductMap\", buildProductMapoptionsMap);\n");

    // For a turbo-scale session, only keys that match ATS_SPECIFIC_CAPS, ignoring case, are
    // copied. They keep their configured spelling, and their values are emitted as strings.
    if (config.isTurboScaleSession()) {
      HashMap<String, Object> atsCaps = config.getTurboScaleOptions();
      atsCaps.forEach(
          (key, value) -> {
            if (Arrays.stream(Constants.ATS_SPECIFIC_CAPS).anyMatch((t) -> t.equalsIgnoreCase(key))) {
              patchedCode.append(
                  "    seleniumCapsMap.put(\"" + escapeJavaString(key) + "\", \"" + escapeJavaString(String.valueOf(value)) + "\");\n");
            }
          });
    }

    // A build identifier whose text is "null", in any letter case, is treated as absent. When one
    // is present, the emitted code reads it from the config at runtime instead of embedding it.
    if (config.getBuildIdentifier() != null && !config.getBuildIdentifier().equalsIgnoreCase("null")) {
      patchedCode.append(
          "        seleniumCapsMap.put(\"buildIdentifier\", com.browserstack.config.BrowserStackConfig.getInstance().getBuildIdentifier());\n");
    }

    // Local-testing keys are emitted only when castNullToBoolean accepts the local setting. The
    // setting itself is emitted as its text, for example "true".
    if (UtilityMethods.castNullToBoolean(config.getBrowserstackLocal())) {
      patchedCode.append(
          "    seleniumCapsMap.put(" + "\"local\", \"" + escapeJavaString(String.valueOf(config.getBrowserstackLocal())) + "\");\n");

      // The check passes when either LocalFactory or the local options hold an identifier. The
      // emitted value comes from the local options when they hold one, otherwise from
      // LocalFactory.
      if ((LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier()
              != null)
          || (config.getBrowserStackLocalOptions() != null
              && config.getBrowserStackLocalOptions().get("localIdentifier") != null)) {
        patchedCode.append(
            "    seleniumCapsMap.put(" + "\"localIdentifier\", \""
                + escapeJavaString(String.valueOf(
                    config.getBrowserStackLocalOptions() != null
                        && config.getBrowserStackLocalOptions().get("localIdentifier") != null
                        ? config.getBrowserStackLocalOptions().get("localIdentifier")
                        : LocalFactory.getInstance().getLocalIdentifier())) + "\");\n");
      }
    }

    // The app path goes to the root as appium:app, not into seleniumCapsMap.
    if (config.getAppOptions() != null && config.getAppOptions().containsKey("app")) {
      String appValue = config.getAppOptions().get("app");
      patchedCode.append(
          "    browserstackDesiredCapabilities.setCapability( "
              + "\""
              + "appium:app"
              + "\", \""
              + escapeJavaString(appValue)
              + "\");\n");
    }

    // Each top-level capability is routed either to the root capabilities or into seleniumCapsMap,
    // and rendered according to its runtime type. A capability whose value is null falls through
    // to the last branch and becomes the string "null".
    config
        .getCapabilities()
        .forEach(
            (key, value) -> {
              String finalKey = w3CHashMap.containsKey(key) ? w3CHashMap.get(key) : key;
              String optionsVariableName = toIdentifier(finalKey);
              try {
                // As a side effect, the chromeOptions args list is stored on the config. If the
                // value is not a Map or args is not a List, the exception is logged at debug level
                // and generation carries on with this key.
                if (key.equals("chromeOptions")) {
                  Map<String, Object> chromeOptions =
                      (Map<String, Object>) value;
                  List<String> options = (List<String>) chromeOptions.get("args");
                  BrowserStackConfig.getInstance().setChromeOptionsArgs(options);
                }
              } catch (Exception e) {
                log.debug("Unable to set chromeOptions");
              }
              // A key goes to the root when checkIfCapAllowedAtRoot accepts it, or when it is an
              // Appium-allowed cap and the session is App Automate. Every other key goes into
              // seleniumCapsMap.
              if (UtilityMethods.checkIfCapAllowedAtRoot(finalKey)
                  || (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(finalKey)
                      && config.isAppAutomateSession())) {
                // Only names in APPIUM_ALLOWED_CAPS get the prefix. Example: such a name x becomes
                // appium:x, even when x reached this branch through checkIfCapAllowedAtRoot alone.
                String prefixedKey = toAppiumCapName(finalKey);
                // A Boolean is written as a bare true or false, so it stays a boolean at runtime
                // instead of becoming a string.
                if (value instanceof Boolean) {
                  patchedCode.append(
                      "    browserstackDesiredCapabilities.setCapability(\""
                          + escapeJavaString(prefixedKey)
                          + "\", "
                          + value
                          + ");\n");
                } else if (value instanceof HashMap) {
                  // A new builder is used for each call, so the returned text holds only this
                  // map's declarations, which are appended ahead of the setCapability that uses
                  // <name>optionsMap.
                  StringBuilder optionsMapBuilder = new StringBuilder();
                  patchedCode.append(
                      SeleniumPatchUtils.parseOptionsToInjectInBuilder(
                          optionsVariableName, value, optionsMapBuilder));
                  patchedCode.append(
                      "    browserstackDesiredCapabilities.setCapability(\""
                          + escapeJavaString(prefixedKey)
                          + "\", "
                          + optionsVariableName
                          + "optionsMap );\n");
                } else if (value instanceof ArrayList) {
                  // At root level, every list element is turned into a string. Example: [1, true]
                  // becomes a list of "1" and "true".
                  patchedCode.append(
                      "    java.util.ArrayList/*<String>*/ "
                          + optionsVariableName
                          + "optionsArray = new java.util.ArrayList/*<String>*/();\n");

                  ArrayList<Object> optionsValueList = (ArrayList<Object>) value;
                  optionsValueList.forEach(
                      optionsValue -> {
                        patchedCode.append(
                            "       "
                                + optionsVariableName
                                + "optionsArray.add(\""
                                + escapeJavaString(String.valueOf(optionsValue))
                                + "\"); \n");
                      });
                  patchedCode.append(
                      "    browserstackDesiredCapabilities.setCapability(\""
                          + escapeJavaString(prefixedKey)
                          + "\", "
                          + optionsVariableName
                          + "optionsArray);\n");
                } else if (value instanceof Integer) {
                  // %s prints the Integer's digits, so 5 becomes Integer.valueOf((int) 5). Long,
                  // Double and other number types skip this branch and become quoted strings.
                  patchedCode.append(
                      String.format(
                          "    browserstackDesiredCapabilities.setCapability(\"%s\", Integer.valueOf((int) %s));\n",
                          escapeJavaString(prefixedKey), value));
                } else {
                  patchedCode.append(
                      "    browserstackDesiredCapabilities.setCapability(\""
                          + escapeJavaString(prefixedKey)
                          + "\", \""
                          + escapeJavaString(String.valueOf(value))
                          + "\");\n");
                }
              } else {
                if (value instanceof HashMap) {
                  StringBuilder optionsMapBuilder = new StringBuilder();
                  patchedCode.append(
                      SeleniumPatchUtils.parseOptionsToInjectInBuilder(
                          optionsVariableName, value, optionsMapBuilder));
                  patchedCode.append(
                      "    seleniumCapsMap.put(\""
                          + escapeJavaString(finalKey)
                          + "\", "
                          + optionsVariableName
                          + "optionsMap );\n");
                } else if (value instanceof ArrayList) {
                  // Lists that go into seleniumCapsMap are written out as JSON and decoded at
                  // runtime, so element types survive. Example: [1, true] becomes
                  // decodeCapValue("[1,true]"), which yields an Integer and a Boolean, not the
                  // strings "1" and "true".
                  patchedCode.append(
                      "    java.lang.Object "
                          + optionsVariableName
                          + "optionsArray = "
                          + encodeCapValueExpr(value)
                          + ";\n");
                  patchedCode.append(
                      "    seleniumCapsMap.put(\""
                          + escapeJavaString(finalKey)
                          + "\", "
                          + optionsVariableName
                          + "optionsArray);\n");
                } else if (value instanceof Integer) {
                  // An Integer inside seleniumCapsMap stays numeric, in the same way as at the
                  // root.
                  patchedCode.append(
                      String.format(
                          "seleniumCapsMap.put(\"%s\", Integer.valueOf((int) %s));\n",
                          escapeJavaString(finalKey), value));
                } else {
                  patchedCode.append(
                      "    seleniumCapsMap.put(\""
                          + escapeJavaString(finalKey)
                          + "\", \""
                          + escapeJavaString(String.valueOf(value))
                          + "\");\n");
                }
              }
            });

    // The thread name is split at '@' and its last piece is taken as the session count. Example: a
    // thread named w@2 gives sessionCount "2". A name without '@' splits into itself alone.
    patchedCode.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
    patchedCode.append("    java.lang.String[] threadSplit = threadName.split(\"[@]\");\n");
    patchedCode.append("    java.lang.String sessionCount = null; \n");
    patchedCode.append("    if (threadSplit.length > 0) { \n");
    patchedCode.append("       sessionCount = threadSplit[threadSplit.length -1]; \n");
    patchedCode.append("    } \n");
    patchedCode.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
    patchedCode.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
    // When there is no '@', sessionCount equals the whole thread name, so the index stored is "0".
    // Otherwise the piece after the last '@' is stored. The system property is keyed by the thread
    // name, so each thread keeps its own platform index.
    patchedCode.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
    patchedCode.append(
        "        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
    patchedCode.append("    else { \n");
    patchedCode.append("        System.setProperty(sessionName, sessionCount); }\n");

    // The environment variable takes precedence over the system property. Its value is fixed into
    // the generated code and overrides the thread-derived index for every thread that runs it.
    String platformIndex =
        System.getenv("platformIndex") != null
            ? System.getenv("platformIndex")
            : System.getProperty("platformIndex");
    if (platformIndex != null) {
      patchedCode.append(
          "    System.setProperty(sessionName, " + "\"" + escapeJavaString(platformIndex) + "\"); \n");
    }

    // Each platform becomes an if block that compares the thread's stored index with
    // platformCount, and platformCount goes up by one after each block. Example: with two
    // platforms and a stored index of "1", only the second block's puts run. An index that matches
    // no count leaves every block skipped.
    if (config.getPlatforms() != null && !config.getPlatforms().isEmpty()) {
      config
          .getPlatforms()
          .forEach(
              platform -> {
                patchedCode.append(
                    "    if(System.getProperty(sessionName).equals(String.valueOf(platformCount)))"
                        + " { \n");

                // os, osVersion and browser are emitted only when set.
                if (platform.getOs() != null) {
                  patchedCode.append(
                      "        seleniumCapsMap.put(\"os\", " + "\"" + escapeJavaString(platform.getOs()) + "\");\n");
                }

                if (platform.getOsVersion() != null) {
                  patchedCode.append(
                      "        seleniumCapsMap.put(\"osVersion\", " + "\""
                          + escapeJavaString(platform.getOsVersion())
                          + "\");\n");
                }

                // The same browser value is written under both browserName and browser.
                if (platform.getBrowser() != null) {
                  String browser = platform.getBrowser();
                  patchedCode.append(
                      "        seleniumCapsMap.put(\"browserName\", " + "\"" + escapeJavaString(browser) + "\");\n");
                  patchedCode.append(
                      "        seleniumCapsMap.put(\"browser\", " + "\"" + escapeJavaString(browser) + "\");\n");
                }

                // browserVersion is emitted even when unset, in which case it becomes the string
                // "null".
                patchedCode.append(
                    "        seleniumCapsMap.put(\"browserVersion\", " + "\""
                        + escapeJavaString(String.valueOf(platform.getBrowserVersion()))
                        + "\");\n");

                // Platform capabilities are emitted inside the block, after the top-level ones, so
                // a put here replaces a top-level entry with the same key. Unlike the top-level
                // loop, there is no Integer branch, so integers become strings.
                platform
                    .getCapabilities()
                    .forEach(
                        (key, value) -> {
                          String finalKey = w3CHashMap.containsKey(key) ? w3CHashMap.get(key) : key;
                          String optionsVariableName = toIdentifier(finalKey);
                          try {
                            if (key.equals("chromeOptions")) {
                              Map<String, Object> chromeOptions =
                                  (Map<String, Object>) value;
                              List<String> options =
                                  (List<String>) chromeOptions.get("args");
                              BrowserStackConfig.getInstance().setChromeOptionsArgs(options);
                            }
                          } catch (Exception e) {
                            log.debug("Unable to set chromeOptions");
                          }
                          if (UtilityMethods.checkIfCapAllowedAtRoot(finalKey)
                              || (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS)
                                      .contains(finalKey)
                                  && config.isAppAutomateSession())) {
                            String prefixedKey = toAppiumCapName(finalKey);
                            if (value instanceof Boolean) {
                              patchedCode.append(
                                  "    browserstackDesiredCapabilities.setCapability(\""
                                      + escapeJavaString(prefixedKey)
                                      + "\", "
                                      + value
                                      + ");\n");
                            } else if (value instanceof HashMap) {
                              // Variables declared here are local to this platform's if block, so
                              // two platforms can reuse the same optionsMap or optionsArray name.
                              StringBuilder optionsMapBuilder = new StringBuilder();
                              patchedCode.append(
                                  SeleniumPatchUtils.parseOptionsToInjectInBuilder(
                                      optionsVariableName, value, optionsMapBuilder));
                              patchedCode.append(
                                  "    browserstackDesiredCapabilities.setCapability(\""
                                      + escapeJavaString(prefixedKey)
                                      + "\", "
                                      + optionsVariableName
                                      + "optionsMap );\n");
                            } else if (value instanceof ArrayList) {
                              patchedCode.append(
                                  "    java.util.ArrayList/*<String>*/ "
                                      + optionsVariableName
                                      + "optionsArray = new java.util.ArrayList/*<String>*/();\n");

                              ArrayList<Object> optionsValueList = (ArrayList<Object>) value;
                              optionsValueList.forEach(
                                  optionsValue -> {
                                    patchedCode.append(
                                        "       "
                                            + optionsVariableName
                                            + "optionsArray.add(\""
                                            + escapeJavaString(String.valueOf(optionsValue))
                                            + "\"); \n");
                                  });
                              patchedCode.append(
                                  "    browserstackDesiredCapabilities.setCapability(\""
                                      + escapeJavaString(prefixedKey)
                                      + "\", "
                                      + optionsVariableName
                                      + "optionsArray);\n");
                            } else {
                              patchedCode.append(
                                  "    browserstackDesiredCapabilities.setCapability(\""
                                      + escapeJavaString(prefixedKey)
                                      + "\", \""
                                      + escapeJavaString(String.valueOf(value))
                                      + "\");\n");
                            }
                          } else {
                            if (value instanceof HashMap) {
                              StringBuilder optionsMapBuilder = new StringBuilder();
                              patchedCode.append(
                                  SeleniumPatchUtils.parseOptionsToInjectInBuilder(
                                      optionsVariableName, value, optionsMapBuilder));
                              patchedCode.append(
                                  "    seleniumCapsMap.put(\""
                                      + escapeJavaString(finalKey)
                                      + "\", "
                                      + optionsVariableName
                                      + "optionsMap );\n");
                            } else if (value instanceof ArrayList) {
                              // At the platform level, lists that go to seleniumCapsMap become
                              // string lists, not a JSON round trip as at the top level.
                              patchedCode.append(
                                  "    java.util.ArrayList/*<String>*/ "
                                      + optionsVariableName
                                      + "optionsArray = new java.util.ArrayList/*<String>*/();\n");

                              ArrayList<Object> optionsValueList = (ArrayList<Object>) value;
                              optionsValueList.forEach(
                                  optionsValue -> {
                                    patchedCode.append(
                                        "       "
                                            + optionsVariableName
                                            + "optionsArray.add(\""
                                            + escapeJavaString(String.valueOf(optionsValue))
                                            + "\"); \n");
                                  });
                              patchedCode.append(
                                  "    seleniumCapsMap.put(\""
                                      + escapeJavaString(finalKey)
                                      + "\", "
                                      + optionsVariableName
                                      + "optionsArray);\n");
                            } else {
                              patchedCode.append(
                                  "    seleniumCapsMap.put(\""
                                      + escapeJavaString(finalKey)
                                      + "\", \""
                                      + escapeJavaString(String.valueOf(value))
                                      + "\");\n");
                            }
                          }
                        });
                // Closes this platform's block. The increment after it must stay outside the
                // block, so that the count advances even when the block is skipped.
                patchedCode.append("    } \n");
                patchedCode.append(
                    "    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
              });
    }

    // The branch taken when isComparableVersionSmall(version, "3.6.0") holds works on the patched
    // method's desiredCapabilities variable. The else branch works on its capabilities variable.
    if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.6.0")) {
      patchedCode.append("    if (desiredCapabilities.asMap().containsKey(\"bstack:options\")) {\n");
      patchedCode.append(
          "        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) desiredCapabilities.getCapability(\"bstack:options\");\n");
      // The user's existing bstack:options map is expected to be a HashMap. putAll lets
      // seleniumCapsMap's values replace the user's values for shared keys, while the user's other
      // keys are kept.
      patchedCode.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
      patchedCode.append(
          "        browserstackDesiredCapabilities.setCapability(\"bstack:options\", capabilitiesObject);\n");
      patchedCode.append("    } else {\n");
      patchedCode.append(
          "        browserstackDesiredCapabilities.setCapability(\"bstack:options\", seleniumCapsMap); }\n");
      patchedCode.append(
          "    org.openqa.selenium.MutableCapabilities mutableCapabilities = new org.openqa.selenium.MutableCapabilities(desiredCapabilities);\n");
      // With Selenium's merge, the argument's entries are copied over the receiver's. Under 3.3.0
      // the user's capabilities therefore win conflicts. In the other case the generated
      // capabilities win.
      if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.3.0")) {
        patchedCode.append(
            "    desiredCapabilities = browserstackDesiredCapabilities.merge(mutableCapabilities);\n");
      } else {
        patchedCode.append(
            "    desiredCapabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
      }
    } else {
      // These root values come from whatever the top-level capabilities and the selected platform
      // put into seleniumCapsMap. When neither set them, the capability is set to null.
      patchedCode.append(
          "    browserstackDesiredCapabilities.setCapability(\"browserName\","
              + " seleniumCapsMap.get(\"browserName\"));\n");
      patchedCode.append(
          "    browserstackDesiredCapabilities.setCapability(\"browserVersion\","
              + " seleniumCapsMap.get(\"browserVersion\"));\n");

      // This key name includes literal double-quote characters around bstack:options. It is
      // separate from the plain key, and the code only takes its sessionName from it. A missing
      // sessionName is copied as the string "null".
      patchedCode.append("    String bstackOptionsQuoted = \"\\\"bstack:options\\\"\";");
      patchedCode.append("    if (capabilities.asMap().containsKey(bstackOptionsQuoted)) {\n");
      patchedCode.append(
          "        java.util.HashMap/*<String,Object>*/ quoteCapsObject = (java.util.HashMap/*<String,Object>*/) capabilities.getCapability(bstackOptionsQuoted);\n");
      patchedCode.append(
          "        seleniumCapsMap.put(\"sessionName\", String.valueOf(quoteCapsObject.get(\"sessionName\")));\n");
      patchedCode.append("    }\n");

      patchedCode.append("    if (capabilities.asMap().containsKey(\"bstack:options\")) {\n");
      patchedCode.append(
          "        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) capabilities.getCapability(\"bstack:options\");\n");
      patchedCode.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
      patchedCode.append(
          "        browserstackDesiredCapabilities.setCapability(\"bstack:options\","
              + " capabilitiesObject);\n");
      patchedCode.append("    } else {\n");
      patchedCode.append(
          "        browserstackDesiredCapabilities.setCapability(\"bstack:options\","
              + " seleniumCapsMap);\n");
      patchedCode.append("    }\n");

      patchedCode.append(
          "    org.openqa.selenium.MutableCapabilities mutableCapabilities = new"
              + " org.openqa.selenium.MutableCapabilities(capabilities);\n");
        patchedCode.append("    try { \n");
        // The quoted key is set to null on the copy, so it does not go into the merged request as
        // its own capability.
        patchedCode.append("        if (capabilities.getCapability(bstackOptionsQuoted) != null) {\n");
        patchedCode.append("            mutableCapabilities.setCapability(bstackOptionsQuoted, (String) null);\n");
        patchedCode.append("        }\n");
        // moz:debuggerAddress is nulled on the copy unless the generated browserName is firefox,
        // ignoring case. Any failure in this block is swallowed silently.
        patchedCode.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browserName\") != null){ \n");
        patchedCode.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browserName\")); \n");
        patchedCode.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n mutableCapabilities.setCapability(\"moz:debuggerAddress\", (String) null); } \n");
        patchedCode.append("        } \n");
        patchedCode.append("    } catch (Throwable e) {} \n");
        patchedCode.append("    try { \n");
        // When these environment variables are set, the user's project and build naming keys are
        // nulled on the copy before the merge. The names carried in the generated capabilities are
        // then the ones that remain.
        patchedCode.append("        if (System.getenv(\"BROWSERSTACK_PROJECT_NAME\") != null) { \n");
        patchedCode.append("            mutableCapabilities.setCapability(\"project\", (String) null); \n");
        patchedCode.append("            mutableCapabilities.setCapability(\"projectName\", (String) null); \n");
        patchedCode.append("        } \n");
        patchedCode.append("        if (System.getenv(\"BROWSERSTACK_BUILD_NAME\") != null) { \n");
        patchedCode.append("            mutableCapabilities.setCapability(\"build\", (String) null); \n");
        patchedCode.append("            mutableCapabilities.setCapability(\"buildName\", (String) null); \n");
        patchedCode.append("            mutableCapabilities.setCapability(\"name\", (String) null); \n");
        patchedCode.append("        } \n");
        patchedCode.append("    } catch (Throwable e) {} \n");
        // The generated capabilities are merged over the user copy and the result replaces
        // capabilities.
        patchedCode.append(
          "    capabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
    }

    return patchedCode.toString();
  }

  /**
   * Called from generated code. It returns Jackson's generic form: List, Map, String, Number,
   * Boolean, or null for JSON null. Any parse failure is logged, and an empty ArrayList is
   * returned, so the capability still receives a list.
   */
  public static Object decodeCapValue(String encodedValue) {
    try {
      return objectMapper.readValue(encodedValue, Object.class);
    } catch (Throwable t) {
      log.error("Failed to decode capability value: input='{}'", encodedValue, t);
      return new ArrayList<>();
    }
  }

  // Builds a source expression that restores the value from its JSON form at runtime.
  private static String encodeCapValueExpr(Object value) {
    try {
      String json = objectMapper.writeValueAsString(value);
      // Jackson already escapes control characters inside JSON strings, so only backslashes and
      // quotes need escaping to form a Java literal. Example: the JSON ["a"] becomes the literal
      // [\"a\"], which decodes back to ["a"] at runtime.
      String literal = json.replace("\\", "\\\\").replace("\"", "\\\"");
      return "com.browserstack.selenium.SeleniumPatchUtils.decodeCapValue(\"" + literal + "\")";
    } catch (Throwable t) {
      log.error("Failed to serialize capability value: input='{}'", value, t);
      // If serializing fails, the emitted expression is an empty list, so the generated assignment
      // still compiles.
      return "new java.util.ArrayList()";
    }
  }

  /**
   * Appends a declaration of <name>optionsMap, followed by one put per entry, to builder, and
   * returns the builder's whole content. Text already in builder is returned as well, which is why
   * callers pass a fresh one. Nested maps recurse into the same builder, so they are declared
   * before the parent's put. On any failure, the error is logged and the text built so far is
   * returned, including the declaration.
   */
  public static String parseOptionsToInjectInBuilder(
      String optionsName, Object options, StringBuilder builder) {
    try {
      // Callers usually pass a name that toIdentifier already produced. A name that is already
      // alphanumeric and starts with a letter comes back unchanged, so applying it twice keeps the
      // name the caller refers to.
      String safeName = toIdentifier(optionsName);
      builder.append(
          "    java.util.HashMap/*<String,Object>*/ "
              + safeName
              + "optionsMap = new java.util.HashMap/*<String,Object>*/();\n");
      // The cast comes after the declaration. A null or non-HashMap argument therefore leaves an
      // empty declared map, once the catch below has logged the failure.
      HashMap<String, Object> optionsHashMap = (HashMap<String, Object>) options;
      optionsHashMap.forEach(
          (key, value) -> {
            // Integer values go through java.lang.Integer.valueOf in the generated code. Double and
            // Float values are parsed from their text with java.lang.Double.valueOf.
            if (value instanceof Integer) {
              builder.append(
                  "       "
                      + safeName
                      + "optionsMap.put(\""
                      + escapeJavaString(String.valueOf(key))
                      + "\", java.lang.Integer.valueOf("
                      + value
                      + ")); \n");
            } else if (value instanceof Double || value instanceof Float) {
              builder.append(
                  "       "
                      + safeName
                      + "optionsMap.put(\""
                      + escapeJavaString(String.valueOf(key))
                      + "\", java.lang.Double.valueOf(\""
                      + value
                      + "\")); \n");
            } else if (value instanceof ArrayList) {
              // List elements inside a map become strings, in a <name>optionsArray variable that
              // is declared just before the put that stores it.
              builder.append(
                  "    java.util.ArrayList/*<String>*/ "
                      + safeName
                      + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
              List<Object> values = (ArrayList<Object>) value;
              values.forEach(
                  optionsValue -> {
                    builder.append(
                        "       "
                            + safeName
                            + "optionsArray.add(\""
                            + escapeJavaString(String.valueOf(optionsValue))
                            + "\"); \n");
                  });
              builder.append(
                  "       "
                      + safeName
                      + "optionsMap.put(\""
                      + escapeJavaString(String.valueOf(key))
                      + "\", "
                      + safeName
                      + "optionsArray ); \n");
            } else if (value instanceof Boolean) {
              builder.append(
                  "       "
                      + safeName
                      + "optionsMap.put(\""
                      + escapeJavaString(String.valueOf(key))
                      + "\", java.lang.Boolean.valueOf("
                      + value
                      + ")); \n");
            } else if (value instanceof HashMap) {
              // A nested map's variable name comes only from its own key, not from the parent.
              // Example: under the name opts, the map {a={b=1}} emits optsoptionsMap, then
              // aoptionsMap with put("b", Integer.valueOf(1)), then optsoptionsMap.put("a",
              // aoptionsMap).
              String nestedName = toIdentifier(String.valueOf(key));
              SeleniumPatchUtils.parseOptionsToInjectInBuilder(nestedName, value, builder);
              builder.append(
                  "       "
                      + safeName
                      + "optionsMap.put(\""
                      + escapeJavaString(String.valueOf(key))
                      + "\", "
                      + nestedName
                      + "optionsMap); \n");
            } else {
              // Any other type, including Long, String and null, is emitted as its text in quotes.
              // Example: a null value becomes the string "null".
              builder.append(
                  "       "
                      + safeName
                      + "optionsMap.put(\""
                      + escapeJavaString(String.valueOf(key))
                      + "\", \""
                      + escapeJavaString(String.valueOf(value))
                      + "\"); \n");
            }
          });
    } catch (Throwable t) {
      // The failure is logged, and the partial text in builder is still returned below.
      log.error("Failed to process Options - %e ", t);
    }
    return builder.toString();
  }

  // Turns a capability name into a valid Java identifier, or a unique generated one if that is not possible.
  private static String toIdentifier(String name) {
    // Only ASCII letters and digits are kept. Example: goog:chromeOptions becomes
    // googchromeOptions. A name that is null, becomes empty, or starts with a digit, such as 123,
    // gets the next counter value instead, for example bstackGeneratedOptions0.
    String safeName = name == null ? "" : name.replaceAll("[^a-zA-Z0-9]", "");
    if (safeName.isEmpty() || Character.isDigit(safeName.charAt(0))) {
      return "bstackGeneratedOptions" + optionCounter.getAndIncrement();
    }
    return safeName;
  }

  /**
   * Adds the appium: prefix only to names in APPIUM_ALLOWED_CAPS. Every other name is returned
   * unchanged.
   */
  private static String toAppiumCapName(String capName) {
    if (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(capName)) {
      return String.format("appium:%s", capName);
    }
    return capName;
  }

  /**
   * Returns statements for a JSON wire session request. All settings become root capabilities,
   * mostly with browserstack.-prefixed or underscore names, and there is no bstack:options map. As
   * with the W3C builder, the platform is chosen at runtime from the thread name or platformIndex,
   * and the result is merged into desiredCapabilities or capabilities according to the Selenium
   * version.
   */
  public static String modifyBrowserStackCaps() {
    StringBuilder patchedCode = new StringBuilder();
    // Despite the variable name, the renaming map used here is the JSON wire one.
    HashMap<String, String> w3CHashMap = BrowserStackConfig.getJsonWireHashMap();

    patchedCode.append(
        "org.openqa.selenium.remote.DesiredCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities();\n");

    patchedCode.append(
        "        browserstackDesiredCapabilities.setCapability(" + "\"browserstack.user\", \"" + escapeJavaString(config.getUserName()) + "\");\n");

    patchedCode.append(
        "        browserstackDesiredCapabilities.setCapability("
            + "\"browserstack.key\", \""
            + escapeJavaString(config.getAccessKey())
            + "\");\n");

    patchedCode.append(
        "        browserstackDesiredCapabilities.setCapability("
            + "\"browserstack.testhubBuildUuid\", \""
            + escapeJavaString(Config.getInstance().getBuildHashedId())
            + "\");\n");

    StringBuilder productMapBuilder = new StringBuilder();
    patchedCode.append(
        SeleniumPatchUtils.parseOptionsToInjectInBuilder(
            "buildProductMap", TestHubUtils.getProductMap(), productMapBuilder));
    // The product map is stored as a root capability, not inside a nested options map.
    patchedCode.append(
        "    browserstackDesiredCapabilities.setCapability(\"browserstack.buildProductMap\","
            + " buildProductMapoptionsMap);\n");

    // As in the W3C builder, a build identifier whose text is "null" is skipped. Here, though, its
    // value is embedded as a literal at generation time.
    if ((config.getBuildIdentifier() != null)
        && (!config.getBuildIdentifier().equalsIgnoreCase("null"))) {
      patchedCode.append(
          "        browserstackDesiredCapabilities.setCapability("
              + "\"browserstack.buildIdentifier\", \""
              + escapeJavaString(config.getBuildIdentifier())
              + "\");\n");
    }

    if (UtilityMethods.castNullToBoolean(config.getBrowserstackLocal())) {
      patchedCode.append(
          "        browserstackDesiredCapabilities.setCapability("
              + "\"browserstack.local\", \""
              + escapeJavaString(String.valueOf(config.getBrowserstackLocal()))
              + "\");\n");

      if ((LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier()
              != null)
          || (config.getBrowserStackLocalOptions() != null
              && config.getBrowserStackLocalOptions().get("localIdentifier") != null)) {
        patchedCode.append(
            "        browserstackDesiredCapabilities.setCapability("
                + "\"browserstack.localIdentifier\", \""
                + escapeJavaString(String.valueOf(
                    config.getBrowserStackLocalOptions() != null
                        && config.getBrowserStackLocalOptions().get("localIdentifier") != null
                        ? config.getBrowserStackLocalOptions().get("localIdentifier")
                        : LocalFactory.getInstance().getLocalIdentifier()))
                + "\");\n");
      }
    }

    // On this path, the app goes in under the plain name app, without the appium: prefix.
    if (config.getAppOptions() != null && config.getAppOptions().containsKey("app")) {
      String appValue = config.getAppOptions().get("app");
      patchedCode.append(
          "    browserstackDesiredCapabilities.setCapability( "
              + "\""
              + "app"
              + "\", \""
              + escapeJavaString(appValue)
              + "\");\n");
    }

    // There is no root-versus-options routing here. Every top-level key becomes a root capability,
    // with the appium: prefix when it is an Appium-allowed name.
    config
        .getCapabilities()
        .forEach(
            (key, value) -> {
              String finalKey = w3CHashMap.containsKey(key) ? w3CHashMap.get(key) : key;
              String optionsVariableName = toIdentifier(finalKey);
              String prefixedKey = toAppiumCapName(finalKey);
              if (value instanceof Boolean) {
                patchedCode.append(
                    "    browserstackDesiredCapabilities.setCapability(\""
                        + escapeJavaString(prefixedKey)
                        + "\", "
                        + value
                        + ");\n");
              } else if (value instanceof HashMap) {
                StringBuilder optionsMapBuilder = new StringBuilder();
                patchedCode.append(
                    SeleniumPatchUtils.parseOptionsToInjectInBuilder(
                        optionsVariableName, value, optionsMapBuilder));
                patchedCode.append(
                    "    browserstackDesiredCapabilities.setCapability(\""
                        + escapeJavaString(prefixedKey)
                        + "\", "
                        + optionsVariableName
                        + "optionsMap );\n");
              } else if (value instanceof ArrayList) {
                patchedCode.append(
                    "    java.util.ArrayList/*<String>*/ "
                        + optionsVariableName
                        + "optionsArray = new java.util.ArrayList/*<String>*/();\n");

                ArrayList<Object> optionsValueList = (ArrayList<Object>) value;
                optionsValueList.forEach(
                    optionsValue -> {
                      patchedCode.append(
                          "       "
                              + optionsVariableName
                              + "optionsArray.add(\""
                              + escapeJavaString(String.valueOf(optionsValue))
                              + "\"); \n");
                    });
                patchedCode.append(
                    "    browserstackDesiredCapabilities.setCapability(\""
                        + escapeJavaString(prefixedKey)
                        + "\", "
                        + optionsVariableName
                        + "optionsArray);\n");
              } else if (value instanceof Integer) {
                patchedCode.append(
                    String.format(
                        "    browserstackDesiredCapabilities.setCapability(\"%s\", Integer.valueOf((int) %s));\n",
                        escapeJavaString(prefixedKey), value));
              } else {
                patchedCode.append(
                    "    browserstackDesiredCapabilities.setCapability(\""
                        + escapeJavaString(prefixedKey)
                        + "\", \""
                        + escapeJavaString(String.valueOf(value))
                        + "\");\n");
              }
            });

    patchedCode.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
    patchedCode.append("    java.lang.String[] threadSplit = threadName.split(\"[@]\");\n");
    patchedCode.append("    java.lang.String sessionCount = null; \n");
    patchedCode.append("    if (threadSplit.length > 0) { \n");
    patchedCode.append("       sessionCount = threadSplit[threadSplit.length -1]; \n");
    patchedCode.append("    } \n");
    patchedCode.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
    patchedCode.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
    patchedCode.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
    patchedCode.append(
        "        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
    patchedCode.append("    else { \n");
    patchedCode.append("        System.setProperty(sessionName, sessionCount); }\n");

    String platformIndex =
        System.getenv("platformIndex") != null
            ? System.getenv("platformIndex")
            : System.getProperty("platformIndex");
    if (platformIndex != null) {
      patchedCode.append(
          "    System.setProperty(sessionName, " + "\"" + escapeJavaString(platformIndex) + "\"); \n");
    }

    if (config.getPlatforms() != null && !config.getPlatforms().isEmpty()) {
      config
          .getPlatforms()
          .forEach(
              platform -> {
                patchedCode.append(
                    "    if(System.getProperty(sessionName).equals(String.valueOf(platformCount)))"
                        + " { \n");

                // The platform fields use the names os, os_version, browser and browser_version.
                // browser and browser_version are always emitted, as "null" when unset.
                if (platform.getOs() != null) {
                  patchedCode.append(
                      "        browserstackDesiredCapabilities.setCapability(\"os\", "
                          + "\""
                          + escapeJavaString(platform.getOs())
                          + "\");\n");
                }

                if (platform.getOsVersion() != null) {
                  patchedCode.append(
                      "        browserstackDesiredCapabilities.setCapability(\"os_version\", "
                          + "\""
                          + escapeJavaString(platform.getOsVersion())
                          + "\");\n");
                }

                patchedCode.append(
                    "        browserstackDesiredCapabilities.setCapability(\"browser\", "
                        + "\""
                        + escapeJavaString(String.valueOf(platform.getBrowser()))
                        + "\");\n");

                patchedCode.append(
                    "        browserstackDesiredCapabilities.setCapability(\"browser_version\", "
                        + "\""
                        + escapeJavaString(String.valueOf(platform.getBrowserVersion()))
                        + "\");\n");

                // Platform capabilities use finalKey without any appium: prefix and have no
                // Integer branch, so integers become strings.
                platform
                    .getCapabilities()
                    .forEach(
                        (key, value) -> {
                          String finalKey = w3CHashMap.containsKey(key) ? w3CHashMap.get(key) : key;
                          String optionsVariableName = toIdentifier(finalKey);
                          if (value instanceof Boolean) {
                            patchedCode.append(
                                "    browserstackDesiredCapabilities.setCapability(\""
                                    + escapeJavaString(finalKey)
                                    + "\", "
                                    + value
                                    + ");\n");
                          } else if (value instanceof HashMap) {
                            StringBuilder optionsMapBuilder = new StringBuilder();
                            patchedCode.append(
                                SeleniumPatchUtils.parseOptionsToInjectInBuilder(
                                    optionsVariableName, value, optionsMapBuilder));
                            patchedCode.append(
                                "    browserstackDesiredCapabilities.setCapability(\""
                                    + escapeJavaString(finalKey)
                                    + "\", "
                                    + optionsVariableName
                                    + "optionsMap );\n");
                          } else if (value instanceof ArrayList) {
                            patchedCode.append(
                                "    java.util.ArrayList/*<String>*/ "
                                    + optionsVariableName
                                    + "optionsArray = new java.util.ArrayList/*<String>*/();\n");

                            ArrayList<Object> optionsValueList = (ArrayList<Object>) value;
                            optionsValueList.forEach(
                                optionsValue -> {
                                  patchedCode.append(
                                      "       "
                                          + optionsVariableName
                                          + "optionsArray.add(\""
                                          + escapeJavaString(String.valueOf(optionsValue))
                                          + "\"); \n");
                                });
                            patchedCode.append(
                                "    browserstackDesiredCapabilities.setCapability(\""
                                    + escapeJavaString(finalKey)
                                    + "\", "
                                    + optionsVariableName
                                    + "optionsArray);\n");
                          } else {
                            patchedCode.append(
                                "    browserstackDesiredCapabilities.setCapability(\""
                                    + escapeJavaString(finalKey)
                                    + "\", \""
                                    + escapeJavaString(String.valueOf(value))
                                    + "\");\n");
                          }
                        });
                patchedCode.append("    } \n");
                patchedCode.append(
                    "    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
              });
    }

    // Under 3.3.0, the user's capabilities are merged over the generated ones, so the user wins
    // conflicts. Under 3.6.0, the generated ones win, still on desiredCapabilities. Otherwise
    // capabilities is used, the Firefox debugger-address entry is handled, and failures are
    // logged.
    if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.3.0")) {
      patchedCode.append(
          "    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new"
              + " org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
      patchedCode.append(
          "        desiredCapabilities = browserstackDesiredCapabilities.merge(newDesiredCapabilities);\n");
    } else if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.6.0")) {
      patchedCode.append(
          "    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new"
              + " org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
      patchedCode.append(
          "        desiredCapabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
    } else {
      patchedCode.append(
          "    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new"
              + " org.openqa.selenium.remote.DesiredCapabilities(capabilities);\n");
      patchedCode.append("    try { \n");
      // moz:debuggerAddress is nulled unless the generated browser capability is firefox, ignoring
      // case.
      patchedCode.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browser\") != null){ \n");
      patchedCode.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browser\")); \n");
      patchedCode.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n newDesiredCapabilities.setCapability(\"moz:debuggerAddress\", null); } \n");
      patchedCode.append("        } \n");
      patchedCode.append("    } catch (java.lang.Throwable e) { \n");
      patchedCode.append("        com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); \n");
      patchedCode.append("    } \n");
      patchedCode.append(
          "    capabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
    }
    return patchedCode.toString();
  }

  /**
   * Returns statements that assign a new command executor to the patched method's executor
   * variable, always pointing at the hub URL. When an Appium version is configured, the generated
   * code checks the runtime type of executor to pick an Appium or a plain HTTP executor. Otherwise
   * it builds a plain HTTP executor, using a ClientConfig when the Selenium version allows. If
   * generation fails, the error is logged and whatever was appended so far is returned.
   */
  public static String instantiateCommandExecutor() {
    StringBuilder patchedMethod = new StringBuilder();
    try {
      if (config.getAppiumVersion() != null && !config.getAppiumVersion().isEmpty()) {
        HashMap<String, Object> proxySettings = config.getProxySettings();
        // True only when a PAC flag is present and the PAC type is SOCKS, ignoring case.
        boolean isSocksPac = (proxySettings != null && proxySettings.get("isPacProxy") != null
                                && String.valueOf(proxySettings.get("pacProxyType"))
                                    .equalsIgnoreCase(Proxy.Type.SOCKS.toString()));
        // A custom ClientConfig is used on the Appium path only when proxy settings exist, the
        // proxy is not SOCKS PAC, and the Selenium version is set and not below 4.0.0-alpha-3
        // according to isComparableVersionSmall.
        boolean isComplyingVersion = ((proxySettings != null) && (!isSocksPac) && (config.getSeleniumVersion() != null) && (!config.getSeleniumVersion().isEmpty()) && (!UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "4.0.0-alpha-3")));

        // The Appium client config path also needs isComparableVersionLarge to place the Appium
        // version above 8.2.0.
        boolean isAppiumNewClient = isComplyingVersion && UtilityMethods.isComparableVersionLarge(config.getAppiumVersion(), "8.2.0");

        patchedMethod.append("if (executor instanceof io.appium.java_client.remote.AppiumCommandExecutor) { \n");
        if (isAppiumNewClient) {
          patchedMethod.append("  try { \n");
          patchedMethod.append("    java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
          // The config text refers to url, so it must be appended after the url declaration above.
          patchedMethod.append(getClientConfigWithProxy());
          patchedMethod.append("    executor = new io.appium.java_client.remote.AppiumCommandExecutor(com.browserstack.appium.AppiumUtils.getMobileCommands(), io.appium.java_client.AppiumClientConfig.fromClientConfig(customConfig)); \n");
          patchedMethod.append("  } catch (java.lang.Throwable e) { \n");
          // fallback
          patchedMethod.append("    executor = new io.appium.java_client.remote.AppiumCommandExecutor(com.browserstack.appium.AppiumUtils.getMobileCommands(), new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
          patchedMethod.append("  } \n");
        } else {
          patchedMethod.append(" executor = new io.appium.java_client.remote.AppiumCommandExecutor(com.browserstack.appium.AppiumUtils.getMobileCommands(), new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
        }

        patchedMethod.append("} else { \n");
        // A non-Appium executor that is created while an Appium version is configured gets the
        // same ClientConfig treatment, under the same version and proxy rules.
        if (isComplyingVersion) {
          patchedMethod.append("  try { \n");
          patchedMethod.append("    java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
          patchedMethod.append(getClientConfigWithProxy());
          patchedMethod.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(customConfig); \n");
          patchedMethod.append("  } catch (java.lang.Throwable e) { \n");
          // Fall back
          patchedMethod.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
          patchedMethod.append("  } \n");
        } else {
          patchedMethod.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
        }
        patchedMethod.append("} \n");

      } else if (config.getSeleniumVersion() != null && !config.getSeleniumVersion().isEmpty() && !UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "4.0.0-alpha-3")) {
        patchedMethod.append("try { \n");
        patchedMethod.append("    java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
        patchedMethod.append(getClientConfigWithProxy());
        patchedMethod.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(customConfig); \n");
        patchedMethod.append("} catch (java.lang.Throwable e) { \n");
        // If building the ClientConfig fails on this path, the executor is built with the hub URL,
        // as the other branches fall back to.
        patchedMethod.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
        patchedMethod.append("} \n");
      } else {
        // Versions that fail the check, or that are unset, get an executor built directly from the
        // hub URL, with no timeout or proxy settings.
        patchedMethod.append("executor = new org.openqa.selenium.remote.HttpCommandExecutor(new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
      }
    } catch (Throwable ex) {
      // The log keeps the full stack trace. The returned text may end partway through a block.
      log.error(String.format("Error in instantiating Command Executor - %s", UtilityMethods.getStackTraceAsString(ex)));
    }
    return patchedMethod.toString();
  }

  /**
   * Returns statements that declare customConfig from url, with an eight-minute read timeout, and
   * then add proxy and proxy credentials. Each caller places this text inside a try whose catch
   * builds the executor from the plain URL. A port that fails Integer.parseInt at runtime, or any
   * other failure here, therefore leads to that fallback.
   */
  private static String getClientConfigWithProxy() {
    HashMap<String, Object> proxySettings = config.getProxySettings();
    StringBuilder patchedMethod = new StringBuilder();
    patchedMethod.append("    org.openqa.selenium.remote.http.ClientConfig customConfig = org.openqa.selenium.remote.http.ClientConfig.defaultConfig().baseUrl(url).readTimeout(java.time.Duration.ofMinutes(8L)); \n");
    if (proxySettings != null) {
      try {
        // When the PAC flag is set and the type is not HTTP, a proxy is added only if the type is
        // SOCKS. Any other PAC type gets no proxy. When the flag is absent or the type is HTTP, an
        // HTTP proxy is added.
        if (proxySettings.get("isPacProxy") != null && !String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.HTTP.toString())) {
          if (String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
            // Host and port are fixed into the generated code as their text, so a missing value
            // appears as "null". The port is parsed only when the generated code runs.
            patchedMethod.append(" java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress(\"" + escapeJavaString(String.valueOf(proxySettings.get("proxyHost"))) + "\", java.lang.Integer.parseInt(\"" + escapeJavaString(String.valueOf(proxySettings.get("proxyPort"))) + "\")));\n");
            patchedMethod.append(" customConfig = customConfig.proxy(proxy); \n");
          }
        } else {
          patchedMethod.append(" java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(\"" + escapeJavaString(String.valueOf(proxySettings.get("proxyHost"))) + "\", java.lang.Integer.parseInt(\"" + escapeJavaString(String.valueOf(proxySettings.get("proxyPort"))) + "\")));\n");
          patchedMethod.append(" customConfig = customConfig.proxy(proxy); \n");
        }

        // Proxy credentials are added only when both user and password are non-null. They are
        // embedded as escaped literals.
        if (proxySettings.get("proxyUser") != null && proxySettings.get("proxyPassword") != null) {
          patchedMethod.append(" customConfig = customConfig.authenticateAs(new org.openqa.selenium.UsernameAndPassword(\"" + escapeJavaString(String.valueOf(proxySettings.get("proxyUser"))) + "\", \"" + escapeJavaString(String.valueOf(proxySettings.get("proxyPassword"))) + "\")); \n");
        }
      } catch (Exception ex) {
        log.error(String.format("Failed to set Proxy Settings : %s", ex));
      }
    }

    return patchedMethod.toString();
  }

  /**
   * The code runs only when isSDKWebDriver returns true at runtime. The code passed in must be
   * complete statements, because it is placed inside a block.
   */
  public static String wrapWithSDKEnabled(String code) {
    return "if (com.browserstack.utils.BrowserStackDriverMap.isSDKWebDriver()) {\n"
        + code
        + "}\n";
  }

  /**
   * Any Throwable from the code passed in is logged through logExceptionFromPatch, so the
   * surrounding patched method carries on running.
   */
  public static String wrapWithTryCatch(String code) {
    return "try {\n"
        + code
        + "} catch (java.lang.Throwable e) {"
        + " com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } \n";
  }

  /**
   * Builds code that runs after an execute call, where $_ is the response. It logs only
   * executeScript and executeAsyncScript. takesCommandPayload selects whether $1 is a Command object or
   * the command name with $2 as its parameters.
   */
  public static String getAutomationLoggingPatch(boolean takesCommandPayload) {
    StringBuilder patch = new StringBuilder();
    patch.append("try {\n");

    if (takesCommandPayload) {
      patch.append("  if ($1.getName().equals(\"executeScript\") || $1.getName().equals(\"executeAsyncScript\")) {\n");
      patch.append("    java.util.Map parameters = $1.getParameters();\n");
      // $_ is the response returned by the execute call. Its status and value are passed on to be
      // logged.
      patch.append("    com.browserstack.selenium.SeleniumPatchUtils.logAutomationCommandFromSelenium($1.getName(), parameters, $_.getStatus(), $_.getValue());\n");
      patch.append("  }\n");
    } else {
      patch.append("  if ($1.equals(\"executeScript\") || $1.equals(\"executeAsyncScript\")) {\n");
      patch.append("    com.browserstack.selenium.SeleniumPatchUtils.logAutomationCommandFromSelenium($1, $2, $_.getStatus(), $_.getValue());\n");
      patch.append("  }\n");
    }

    // Only Exception is caught, so an Error thrown while logging would leave the patched method.
    patch.append("} catch (Exception e) {\n");
    patch.append("  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
    patch.append("}\n");
    return patch.toString();
  }

  /**
   * Called from the code emitted by getAutomationLoggingPatch. It returns without logging unless
   * parameters holds a non-null script. Args are serialized as JSON text, and an empty string is
   * used when there are none. Example: args [1, "a"] become [1,"a"]. Status and value are packed
   * into one JSON object for logAutomationCommand. Any exception is printed and not rethrown, so
   * the driver call is never failed by logging.
   */
  public static void logAutomationCommandFromSelenium(String commandName, Map<String, Object> parameters, Object status, Object value) {
    try {
      if (parameters == null || parameters.get("script") == null) {
        return;
      }
      // The script is passed on as its toString text, whatever type it had.
      String script = parameters.get("script").toString();
      String argsStr = "";
      if (parameters.get("args") != null) {
        ObjectMapper mapper = new ObjectMapper();
        argsStr = mapper.writeValueAsString(parameters.get("args"));
      }
      JSONObject responseObj = new JSONObject();
      responseObj.put("status", status);
      responseObj.put("value", value);
      UtilityMethods.logAutomationCommand(script, argsStr, responseObj);
    } catch (Exception e) {
      UtilityMethods.printLogFromPatch(String.format("Error while logging automation logs for driver.execute: %s", UtilityMethods.getStackTraceAsString(e)));
    }
  }

}
