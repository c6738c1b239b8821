/*
 * Sends Percy visual snapshots and screenshots from tests to the Percy Selenium client, with
 * timing around each call. Each public entry point builds a join point for its own overload and
 * passes it to a private measure method. That method reads the @Measured annotation, records start
 * and end marks, and calls a synchronized capture method. Each capture method replaces the shared
 * Percy client with one built around the given driver, unwrapping a facade driver by reflection
 * first, and logs any Percy failure instead of throwing it. At class load one configured Automate
 * platform is chosen, and in Automate sessions snapshots are sent only from that platform or when
 * no platform index is set.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.UtilityMethods;

import io.percy.selenium.Percy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.openqa.selenium.WebDriver;

public class PercySDK {
  private static final Logger log = BrowserstackLoggerFactory.getLogger(PercySDK.class);
  /**
   * Shared client, rebuilt by setPercy on every capture; it is only set and then used inside
   * methods synchronized on the class, so one capture cannot swap the client under another.
   */
  private static Percy percy = null;

  /**
   * Index of the chosen platform as a decimal string, compared as text with the index
   * UtilityMethods reports for the running thread; it stays null outside Automate sessions, in App
   * Automate sessions or when no platforms are configured.
   */
  private static String platformIndex = null;

  private static ArrayList<Platform> platforms;

  /**
   * Declared before the static blocks, so it is already assigned when the platform choice below
   * reads it.
   */
  private static BrowserStackConfig config = BrowserStackConfig.getInstance();

  // Picks the platform whose browser ranks first in the priority order; later
  // platforms only win when they are not device platforms.
  static {
    if (config.isAutomateSession() && !config.isAppAutomateSession()
        && config.getPlatforms() != null) {
      platforms = config.getPlatforms();
      List<String> browserPriorityOrder =
          Arrays.asList("chrome", "firefox",
              "edge", "safari");
      // Starts from the first platform; a later one must rank strictly better to replace it, so
      // ties keep the earlier index.
      int indexToPick = 0;
      // A browser missing from the list gets -1 from indexOf, which beats every listed browser,
      // and no later platform can go below -1.
      int platformPriority = browserPriorityOrder
          .indexOf(platforms.get(0).getBrowser().toLowerCase());

      // Example: browsers safari, chrome (no device), firefox give priorities 3, 0, 1; chrome at
      // index 1 beats 3, firefox's 1 does not beat 0, so platformIndex becomes "1".
      for (int i = 1; i < platforms.size(); ++i) {
        int currPriority = browserPriorityOrder
            .indexOf(platforms.get(i).getBrowser().toLowerCase());
        Platform currPlatform = platforms.get(i);
        // A platform with a device set is never picked unless it is the first entry, because the
        // first entry is taken without this check.
        if (currPriority < platformPriority
            && currPlatform.getDevice() == null) {
          indexToPick = i;
          platformPriority = currPriority;
        }
      }

      platformIndex = String.valueOf(indexToPick);
    }
  }

  private static void setPercy(WebDriver webDriver) {
    // Builds a new client each call, so the client always wraps the driver of the current request
    // rather than one from an earlier test.
    percy = new Percy(resolveDriver(webDriver));
  }

  /**
   * Returns the driver unchanged when it is null, is not a facade, or cannot be unwrapped. This
   * means a failed unwrap still yields a usable driver.
   */
  private static WebDriver resolveDriver(WebDriver candidateDriver) {
    if (candidateDriver == null) {
      return null;
    }

    boolean isFacade = false;
    Class<?> candidateClass = candidateDriver.getClass();
    // Matches the facade by class name up the superclass chain, so subclasses of the facade are
    // caught and no compile-time reference to that class is needed.
    while (candidateClass != null) {
      if ("net.thucydides.core.webdriver.WebDriverFacade".equals(candidateClass.getName())) {
        isFacade = true;
        break;
      }
      candidateClass = candidateClass.getSuperclass();
    }

    if (!isFacade) {
      return candidateDriver;
    }

    try {
      // The field may be declared on a superclass of the runtime class, so the lookup walks the
      // hierarchy rather than checking one class.
      Field proxiedField = findDeclaredField(candidateDriver.getClass(), "proxiedWebDriver");
      if (proxiedField == null) {
        return candidateDriver;
      }
      proxiedField.setAccessible(true);

      // Reading the field can throw if its value is not a WebDriver or access is refused; the
      // catch below falls back to the facade itself.
      WebDriver resolvedDriver = (WebDriver) proxiedField.get(candidateDriver);
      if (resolvedDriver == null) {
        return candidateDriver;
      }

      log.debug("resolveDriver: Unwrapped WebDriverFacade to {}", resolvedDriver.getClass().getName());
      return resolvedDriver;
    } catch (Exception e) {
      log.debug("resolveDriver: Failed to unwrap WebDriverFacade: {}", e.getMessage());
      return candidateDriver;
    }
  }

  /**
   * getDeclaredField sees only fields declared on one class, so each superclass is tried in turn;
   * null is returned once the walk passes Object.
   */
  private static Field findDeclaredField(Class<?> startClass, String fieldName) {
    Class<?> currentClass = startClass;
    while (currentClass != null) {
      try {
        return currentClass.getDeclaredField(fieldName);
      } catch (NoSuchFieldException ignore) {
        currentClass = currentClass.getSuperclass();
      }
    }
    return null;
  }

  /**
   * Captures a Percy snapshot without extra options.
   *
   * @param webDriver The WebDriver instance used for the automation session.
   * @param name The name of the snapshot to be captured.
   */
  @Measured(event = Events.SDK_PERCY_SNAPSHOT, stage = Stage.SINGLE)
  public static void snapshot(WebDriver webDriver, String name) {
    // Builds the join point from the static part for this overload plus the call arguments;
    // measureSnapshot reads the @Measured annotation through its signature.
    JoinPoint joinPoint = Factory.makeJP(snapshotPoint, null, null, webDriver, name);
    MeasureAspect.aspectOf();
    // measureSnapshot routes to the three-argument snapshot with null options, so this call is
    // timed once here and again by that overload, and it goes through the same platform filter.
    measureSnapshot(webDriver, name, (ProceedingJoinPoint) joinPoint);
  }

  /**
   * Captures a Percy snapshot with the given options. In Automate sessions the
   * snapshot is only taken on the selected platform.
   *
   * @param webDriver Selenium driver instance used to capture a screenshot.
   * @param name Snapshot name which is eventually relayed to Percy.
   */
  @Measured(event = Events.SDK_PERCY_SNAPSHOT, stage = Stage.SINGLE)
  public static void snapshot(WebDriver webDriver, String name, Map<String, Object> options) {
    JoinPoint joinPoint = Factory.makeJP(snapshotWithOptionsPoint, null, null,
        new Object[]{webDriver, name, options});
    MeasureAspect.aspectOf();
    // The measure method reaches captureSnapshot, where the Automate platform filter and the Percy
    // call happen.
    measureSnapshotWithOptions(webDriver, name, options, (ProceedingJoinPoint) joinPoint);
  }

  /**
   * Only ever called from synchronized methods after setPercy, so percy is set here; a null map
   * selects Percy's no-options call.
   */
  private static void percySnapshot(String name, Map<String, Object> options) {
    try {
      if (options == null) {
        percy.snapshot(name);
        return;
      }
      percy.snapshot(name, options);
    } catch (LinkageError e) {
      log.warn("Percy snapshot \"{}\" could not be captured due to an incompatible " +
          "Selenium version on the classpath. percy-java-selenium 2.1.0 requires " +
          "Selenium >= 3.11 (WebDriverWait(WebDriver, Duration) constructor). Please upgrade " +
          "org.seleniumhq.selenium:selenium-java to 3.11 or later. Underlying error: {}", name,
          e.toString());
    } catch (Throwable e) {
      log.debug("Percy snapshot \"{}\" failed: {}", name, UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Unlike snapshots, screenshots have no platform filter and are captured on every platform in an
   * Automate session.
   */
  @Measured(event = Events.SDK_PERCY_SCREENSHOT, stage = Stage.SINGLE)
  public static void screenshot(WebDriver webDriver, String name) {
    JoinPoint joinPoint = Factory.makeJP(screenshotPoint, null, null, webDriver, name);
    MeasureAspect.aspectOf();
    measureScreenshot(webDriver, name, (ProceedingJoinPoint) joinPoint);
  }

  /**
   * Entry point with no timing and an untyped driver; the cast throws ClassCastException if the
   * object is not a WebDriver, before any Percy call.
   */
  public static synchronized void screenshotForCli(Object webDriver, String name) {
    setPercy((WebDriver) webDriver);
    percyScreenshot(name, null);
  }

  @Measured(event = Events.SDK_PERCY_SCREENSHOT, stage = Stage.SINGLE)
  public static void screenshot(WebDriver webDriver, String name, Map<String, Object> options) {
    JoinPoint joinPoint = Factory.makeJP(screenshotWithOptionsPoint, null, null,
        new Object[]{webDriver, name, options});
    MeasureAspect.aspectOf();
    measureScreenshotWithOptions(webDriver, name, options, (ProceedingJoinPoint) joinPoint);
  }

  /**
   * Same error handling as percySnapshot, but calls Percy's screenshot methods; a null map selects
   * the no-options call.
   */
  private static void percyScreenshot(String name, Map<String, Object> options) {
    try {
      if (options == null) {
        percy.screenshot(name);
        return;
      }
      percy.screenshot(name, options);
    } catch (LinkageError e) {
      log.warn("Percy screenshot \"{}\" could not be captured due to an incompatible " +
          "Selenium version on the classpath. percy-java-selenium 2.1.0 requires " +
          "Selenium >= 3.11. Please upgrade " +
          "org.seleniumhq.selenium:selenium-java to 3.11 or later. Underlying error: {}", name,
          e.toString());
    } catch (Throwable e) {
      log.debug("Percy screenshot \"{}\" failed: {}", name, UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Shared pattern of the four measure methods: the event name falls back to the method name when
   * the annotation's event text is empty, and the stage picks the marks. START only marks the
   * start, STOP only ends, and SINGLE uses a randomized label so concurrent calls get distinct
   * marks.
   */
  private static final Object measureSnapshot(WebDriver webDriver, String name, org.aspectj.lang.ProceedingJoinPoint proceedingJoinPoint) {
    org.aspectj.lang.reflect.MethodSignature methodSignature = (org.aspectj.lang.reflect.MethodSignature) proceedingJoinPoint.getSignature();
    java.lang.reflect.Method currentMethod = methodSignature.getMethod();
    Measured annotation = currentMethod.getAnnotation(Measured.class);
    String eventName = com.browserstack.utils.UtilityMethods.isNullOrEmpty(annotation.event().toString())
        ? methodSignature.getName()
        : annotation.event().toString();
    Stage stage = annotation.stage();
    String hookType = annotation.hookType();

    String startMark = eventName + ":start";
    String endMark = eventName + ":end";
    String randomSuffix = MeasureAspect.getRandomizedLabel(eventName);
    Object result = new Object();

    try {
      if (stage == Stage.START) {
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        // Delegates to the public three-argument overload with null options rather than calling
        // Percy directly.
        PercySDK.snapshot(webDriver, name, null);
        result = null;
      } else if (stage == Stage.STOP) {
        PercySDK.snapshot(webDriver, name, null);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      } else if (stage == Stage.SINGLE) {
        startMark = randomSuffix + ":start";
        endMark = randomSuffix + ":end";
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        PercySDK.snapshot(webDriver, name, null);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      }
    } catch (Exception e) {
      MeasureAspect.performanceLogger()
          .warn("Exception in measured method '{}': {}", eventName, com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
      com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, false, e.getMessage(), hookType, null, null);
      // The measured methods return void, so the result is simply whatever default MeasureAspect
      // supplies for that type.
      result = MeasureAspect.defaultValueFor(currentMethod.getReturnType());
    }
    return result;
  }

  /**
   * Synchronized so that setPercy and the snapshot that follows it run as one unit against the
   * shared client.
   */
  private static final synchronized void captureSnapshot(WebDriver webDriver, String name, Map options) {
    setPercy(webDriver);
    if (config.isAutomateSession()) {
      String currentPlatformIndex = UtilityMethods.getPlatformIndex();

      // Sends the snapshot when the running thread has no platform index (empty, null or the text
      // "null") or its index equals the one chosen at class load; other platforms skip it
      // silently.
      if (UtilityMethods.isNullOrEmpty(currentPlatformIndex)
          || currentPlatformIndex.equals("null")
          || currentPlatformIndex != null
          && currentPlatformIndex.equals(platformIndex)) {
        percySnapshot(name, options);
      }
    } else {
      percySnapshot(name, options);
    }
  }

  /**
   * Same timing pattern as measureSnapshot, but it calls captureSnapshot, which applies the
   * platform filter and passes the options through.
   */
  private static final Object measureSnapshotWithOptions(WebDriver webDriver, String name, Map options,
                                                         org.aspectj.lang.ProceedingJoinPoint proceedingJoinPoint) {
    org.aspectj.lang.reflect.MethodSignature methodSignature = (org.aspectj.lang.reflect.MethodSignature) proceedingJoinPoint.getSignature();
    java.lang.reflect.Method currentMethod = methodSignature.getMethod();
    Measured annotation = currentMethod.getAnnotation(Measured.class);
    String eventName = com.browserstack.utils.UtilityMethods.isNullOrEmpty(annotation.event().toString())
        ? methodSignature.getName()
        : annotation.event().toString();
    Stage stage = annotation.stage();
    String hookType = annotation.hookType();

    String startMark = eventName + ":start";
    String endMark = eventName + ":end";
    String randomSuffix = MeasureAspect.getRandomizedLabel(eventName);
    Object result = new Object();

    try {
      if (stage == Stage.START) {
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        PercySDK.captureSnapshot(webDriver, name, options);
        result = null;
      } else if (stage == Stage.STOP) {
        PercySDK.captureSnapshot(webDriver, name, options);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      } else if (stage == Stage.SINGLE) {
        startMark = randomSuffix + ":start";
        endMark = randomSuffix + ":end";
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        PercySDK.captureSnapshot(webDriver, name, options);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      }
    } catch (Exception e) {
      MeasureAspect.performanceLogger()
          .warn("Exception in measured method '{}': {}", eventName, com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
      com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, false, e.getMessage(), hookType, null, null);
      result = MeasureAspect.defaultValueFor(currentMethod.getReturnType());
    }
    return result;
  }

  /**
   * Synchronized for the same reason as captureSnapshot; passes null options, so Percy's
   * no-options screenshot is used.
   */
  private static final synchronized void takeScreenshot(WebDriver webDriver, String name) {
    setPercy(webDriver);
    percyScreenshot(name, null);
  }

  /**
   * Same timing pattern, driving takeScreenshot directly instead of going back through a public
   * overload.
   */
  private static final Object measureScreenshot(WebDriver webDriver, String name, org.aspectj.lang.ProceedingJoinPoint proceedingJoinPoint) {
    org.aspectj.lang.reflect.MethodSignature methodSignature = (org.aspectj.lang.reflect.MethodSignature) proceedingJoinPoint.getSignature();
    java.lang.reflect.Method currentMethod = methodSignature.getMethod();
    Measured annotation = currentMethod.getAnnotation(Measured.class);
    String eventName = com.browserstack.utils.UtilityMethods.isNullOrEmpty(annotation.event().toString())
        ? methodSignature.getName()
        : annotation.event().toString();
    Stage stage = annotation.stage();
    String hookType = annotation.hookType();

    String startMark = eventName + ":start";
    String endMark = eventName + ":end";
    String randomSuffix = MeasureAspect.getRandomizedLabel(eventName);
    Object result = new Object();

    try {
      if (stage == Stage.START) {
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        PercySDK.takeScreenshot(webDriver, name);
        result = null;
      } else if (stage == Stage.STOP) {
        PercySDK.takeScreenshot(webDriver, name);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      } else if (stage == Stage.SINGLE) {
        startMark = randomSuffix + ":start";
        endMark = randomSuffix + ":end";
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        PercySDK.takeScreenshot(webDriver, name);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      }
    } catch (Exception e) {
      MeasureAspect.performanceLogger()
          .warn("Exception in measured method '{}': {}", eventName, com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
      com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, false, e.getMessage(), hookType, null, null);
      result = MeasureAspect.defaultValueFor(currentMethod.getReturnType());
    }
    return result;
  }

  /**
   * Synchronized so that the client swap and the screenshot run as one unit; the options map is
   * passed to Percy unchanged.
   */
  private static final synchronized void captureScreenshot(WebDriver webDriver, String name, Map options) {
    setPercy(webDriver);
    percyScreenshot(name, options);
  }

  /**
   * Same timing pattern, driving captureScreenshot with the caller's options.
   */
  private static final Object measureScreenshotWithOptions(WebDriver webDriver, String name, Map options,
                                                           org.aspectj.lang.ProceedingJoinPoint proceedingJoinPoint) {
    org.aspectj.lang.reflect.MethodSignature methodSignature = (org.aspectj.lang.reflect.MethodSignature) proceedingJoinPoint.getSignature();
    java.lang.reflect.Method currentMethod = methodSignature.getMethod();
    Measured annotation = currentMethod.getAnnotation(Measured.class);
    String eventName = com.browserstack.utils.UtilityMethods.isNullOrEmpty(annotation.event().toString())
        ? methodSignature.getName()
        : annotation.event().toString();
    Stage stage = annotation.stage();
    String hookType = annotation.hookType();

    String startMark = eventName + ":start";
    String endMark = eventName + ":end";
    String randomSuffix = MeasureAspect.getRandomizedLabel(eventName);
    Object result = new Object();

    try {
      if (stage == Stage.START) {
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        PercySDK.captureScreenshot(webDriver, name, options);
        result = null;
      } else if (stage == Stage.STOP) {
        PercySDK.captureScreenshot(webDriver, name, options);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      } else if (stage == Stage.SINGLE) {
        startMark = randomSuffix + ":start";
        endMark = randomSuffix + ":end";
        com.browserstack.monitoring.PerformanceTester.mark(startMark);
        PercySDK.captureScreenshot(webDriver, name, options);
        result = null;
        com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, true, null, hookType, null, null);
      }
    } catch (Exception e) {
      MeasureAspect.performanceLogger()
          .warn("Exception in measured method '{}': {}", eventName, com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
      com.browserstack.monitoring.PerformanceTester.end(eventName, startMark, endMark, false, e.getMessage(), hookType, null, null);
      result = MeasureAspect.defaultValueFor(currentMethod.getReturnType());
    }
    return result;
  }

  /**
   * Static join point descriptions, one per public overload, filled in by the static block below
   * before any public method can run.
   */
  private static JoinPoint.StaticPart snapshotPoint;

  private static JoinPoint.StaticPart snapshotWithOptionsPoint;

  private static JoinPoint.StaticPart screenshotPoint;

  private static JoinPoint.StaticPart screenshotWithOptionsPoint;

  static {
    // The factory is tied to this class; each static part records the method-execution kind, the
    // method name, declaring class, colon-separated parameter types and names, and return type.
    org.aspectj.runtime.reflect.Factory factory =
        new org.aspectj.runtime.reflect.Factory("PercySDK.java", com.browserstack.PercySDK.class);
    snapshotPoint =
        factory.makeSJP("method-execution",
            factory.makeMethodSig("9", "snapshot",        // line 100
                "com.browserstack.PercySDK", "org.openqa.selenium.WebDriver:java.lang.String",
                "driver:name", "",
                "void"),
            100);
    // Describes the three-argument snapshot overload; its parameter types must match that method
    // so getMethod in the measure code resolves it and finds its @Measured annotation.
    snapshotWithOptionsPoint =
        factory.makeSJP("method-execution",
            factory.makeMethodSig("9", "snapshot",        // line 105
                "com.browserstack.PercySDK", "org.openqa.selenium.WebDriver:java.lang.String:java.util.Map",
                "driver:name:options", "",
                "void"),
            105);
    // Describes the two-argument screenshot overload read by measureScreenshot.
    screenshotPoint =
        factory.makeSJP("method-execution",
            factory.makeMethodSig("9", "screenshot",      // line 138
                "com.browserstack.PercySDK", "org.openqa.selenium.WebDriver:java.lang.String",
                "driver:name", "",
                "void"),
            138);
    // Describes the three-argument screenshot overload read by measureScreenshotWithOptions.
    screenshotWithOptionsPoint =
        factory.makeSJP("method-execution",
            factory.makeMethodSig("9", "screenshot",      // line 149
                "com.browserstack.PercySDK", "org.openqa.selenium.WebDriver:java.lang.String:java.util.Map",
                "driver:name:options", "",
                "void"),
            149);
  }

}
