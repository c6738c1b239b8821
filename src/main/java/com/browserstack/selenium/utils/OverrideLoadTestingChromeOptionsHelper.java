package com.browserstack.selenium.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;

/**
 * Adds default headless/reliability arguments to the Chrome options when
 * {@code overrideLoadTesting} is enabled in the configuration.
 *
 * <p>Existing options are read from {@code goog:chromeOptions} or {@code chromeOptions};
 * when neither is present, options are created only if {@code browserName} references
 * Chrome. {@code --headless} is added unless {@code BSTACK_SELENIUM_HEADLESS} is
 * {@code false}, in which case any headless argument is removed.
 */
public final class OverrideLoadTestingChromeOptionsHelper {
  private static final Logger logger =
        BrowserstackLoggerFactory.getLogger(OverrideLoadTestingChromeOptionsHelper.class);

  // Arguments added to the Chrome options when missing.
  private static final String[] defaultArgs = {
        "--no-first-run",
        "--no-default-browser-check",
        "--disable-extensions",
        "--disable-default-apps",
        "--disable-gpu",
        "--disable-dev-shm-usage",
        "--disable-software-rasterizer",
        "--no-sandbox",
        "--disable-background-timer-throttling",
        "--disable-backgrounding-occluded-windows",
        "--disable-renderer-backgrounding",
        "--disable-features=TranslateUI",
        "--disable-ipc-flooding-protection",
        "--disable-web-security",
        "--disable-logging",
        "--silent"};

  private OverrideLoadTestingChromeOptionsHelper() {}

  /**
   * Merges the default arguments into the Chrome options of the given capabilities.
   *
   * @param config the BrowserStack configuration
   * @param inputCapabilities the capabilities being applied to the session
   * @return new capabilities with the default Chrome-options args merged in, or the original
   *     capabilities if override-load-testing is not enabled, no Chrome options can be
   *     resolved, nothing changed or an error occurred
   */
  public static Capabilities inject(BrowserStackConfig config, Capabilities inputCapabilities) {
    // A null capabilities object is returned as is; a null or false override flag also leaves the
    // capabilities untouched, so only an explicit TRUE enables the merge.
    if (inputCapabilities == null || !Boolean.TRUE.equals(config.getOverrideLoadTesting())) {
      return inputCapabilities;
    }

    try {
      String seleniumVersion = config.getSeleniumVersion();
      boolean w3cEnabled;
      try {
        // Any failure from the W3C check, including errors, falls back to true rather than
        // aborting the merge.
        w3cEnabled = SeleniumMethodUtils.isW3CEnabled(seleniumVersion, inputCapabilities);
      } catch (Throwable t) {
        // If it cannot be determined, assume W3C.
        w3cEnabled = true;
      }
      UtilityMethods.printLogFromPatch("DBG(overrideLoadTesting): w3cEnabled="
            + w3cEnabled + ", seleniumVersion=" + seleniumVersion);

      // Key matching the W3C state, used when new options are created.
      String preferredMember = w3cEnabled ? "goog:chromeOptions" : "chromeOptions";
      String[] allMembers = {"goog:chromeOptions", "chromeOptions"};

      // Walk goog: first, then chromeOptions; the first populated one is the source.
      Map<String, Object> chromeOpts = null;
      String sourceKey = null;
      // The order of allMembers matters: when both keys hold maps, goog:chromeOptions wins and
      // chromeOptions is ignored as a source.
      for (String key : allMembers) {
        Object raw = inputCapabilities.getCapability(key);
        if (raw instanceof Map) {
          // The map is copied so that adding args never mutates the caller's capabilities; a
          // non-Map value under either key is treated as absent.
          chromeOpts = new HashMap<>((Map<String, Object>) raw);
          sourceKey = key;
          break;
        }
      }
      if (chromeOpts == null) {
        // Only create Chrome options when browserName references Chrome.
        Object browserNameObj = inputCapabilities.getCapability("browserName");
        // Matching is case-insensitive and by substring, so a name such as "Chrome" or
        // "chrome-headless" both qualify.
        String browserName = browserNameObj != null ? browserNameObj.toString().toLowerCase() : "";
        if (browserName.contains("chrome")) {
          chromeOpts = new HashMap<>();
          sourceKey = preferredMember;
        }
      }

      if (chromeOpts == null) {
        // No Chrome options and not a Chrome browser: leave the capabilities unchanged.
        UtilityMethods.printLogFromPatch(
              "OverrideLoadTestingChromeOptionsHelper: chromeOptions absent; skipped default args"
                    + " (likely non-Chrome)");
        return inputCapabilities;
      }

      List<String> args = new ArrayList<>();
      // A non-List "args" value is discarded, and null entries are dropped; other entries are kept
      // as their string form.
      Object existing = chromeOpts.get("args");
      if (existing instanceof List) {
        for (Object argValue : (List<?>) existing) {
          if (argValue != null) {
            args.add(String.valueOf(argValue));
          }
        }
      }

      boolean modified = false;
      for (String flag : defaultArgs) {
        // Matching is exact, so "--disable-gpu " with a trailing space counts as missing and the
        // flag is added again.
        if (!args.contains(flag)) {
          args.add(flag);
          modified = true;
        }
      }

      // Headless toggle from BSTACK_SELENIUM_HEADLESS: the environment variable is read
      // first, the system property is the fallback.
      String headless = System.getenv("BSTACK_SELENIUM_HEADLESS");
      // An empty environment variable falls through to the system property, the same as an unset
      // one.
      if (UtilityMethods.isNullOrEmpty(headless)) {
        headless = System.getProperty("BSTACK_SELENIUM_HEADLESS");
      }
      // Headless ON unless explicitly set to "false". Empty/unset = on.
      boolean shouldHeadless = UtilityMethods.isNullOrEmpty(headless)
            || !"false".equalsIgnoreCase(headless.trim());
      // Any existing "--headless" or "--headless=..." form counts, so a user's "--headless=new" is
      // kept and no second flag is added.
      boolean presentAlready = args.stream().anyMatch(OverrideLoadTestingChromeOptionsHelper::isHeadlessArg);
      if (shouldHeadless) {
        if (!presentAlready) {
          args.add("--headless");
          modified = true;
        }
      } else if (presentAlready) {
        // Removal drops every headless variant, not just the one this method would add.
        args.removeIf((Predicate<String>) OverrideLoadTestingChromeOptionsHelper::isHeadlessArg);
        modified = true;
      }
      UtilityMethods.printLogFromPatch("OverrideLoadTestingChromeOptionsHelper: headless="
            + shouldHeadless + " (BSTACK_SELENIUM_HEADLESS)");

      // Returning the original object here keeps callers' identity checks meaningful when nothing
      // was added or removed.
      if (!modified) {
        UtilityMethods.printLogFromPatch(
              "OverrideLoadTestingChromeOptionsHelper: all default args already present"
                    + " (w3c=" + w3cEnabled + ")");
        return inputCapabilities;
      }

      chromeOpts.put("args", args);

      // Selenium 4+ gets only the W3C key; older versions get the source key,
      // mirrored to the preferred key when they differ.
      MutableCapabilities out = new MutableCapabilities(inputCapabilities);
      // The Selenium version alone decides the output key here, independent of the w3cEnabled
      // result used to pick preferredMember.
      boolean useW3c = !UtilityMethods.isComparableVersionSmall(seleniumVersion, "4.0.0");
      if (useW3c) {
        out.setCapability("goog:chromeOptions", new HashMap<>(chromeOpts));
        // Drop the legacy key from the W3C payload.
        if (out.getCapability("chromeOptions") != null) {
          // The capabilities are rebuilt from a map copy to remove "chromeOptions" entirely rather
          // than leaving it set to a value.
          Map<String, Object> w3cCaps = new HashMap<>(out.asMap());
          w3cCaps.remove("chromeOptions");
          out = new MutableCapabilities(w3cCaps);
        }
        UtilityMethods.printLogFromPatch("OverrideLoadTestingChromeOptionsHelper: merged "
              + "default chromeOptions args using W3C key for Selenium " + seleniumVersion);
      } else {
        // sourceKey cannot be null here: every path that leaves chromeOpts non-null also assigns
        // sourceKey.
        out.setCapability(sourceKey, new HashMap<>(chromeOpts));
        if (!sourceKey.equals(preferredMember)) {
          out.setCapability(preferredMember, new HashMap<>(chromeOpts));
        }
        UtilityMethods.printLogFromPatch("OverrideLoadTestingChromeOptionsHelper: merged "
              + "default chromeOptions args (key='" + sourceKey + "', w3c=" + w3cEnabled + ")");
      }
      try {
        // Serialization is for the debug log only; a failure must not discard the merged result.
        String dumpString = new ObjectMapper().writeValueAsString(chromeOpts);
        UtilityMethods.printLogFromPatch("DBG(overrideLoadTesting): chromeOptions after merge="
              + dumpString);
      } catch (Throwable t) {
        // Ignore serialization failure in diagnostics.
      }
      return out;
    } catch (Throwable t) {
      logger.debug("OverrideLoadTestingChromeOptionsHelper.inject: failure {}",
            UtilityMethods.getStackTraceAsString(t));
      return inputCapabilities;
    }
  }

  private static boolean isHeadlessArg(String arg) {
    if (arg == null) {
      return false;
    }
    String a = arg.trim().toLowerCase();
    // Case and surrounding whitespace are ignored, so " --HEADLESS=new " is recognised.
    return a.equals("--headless") || a.startsWith("--headless=");
  }
}
