/*
 * Bridges Serenity test events to BrowserStack reporting. Source snippets built by the get...Patch
 * methods are injected into Serenity's listener and call back into the static methods here at test
 * start, at each step and at test finish. Per-scenario state lives in maps keyed by a context id
 * (story id followed by platform index) and guarded by the class lock, while per-thread state (the
 * current TestData and, in one mode, banked log entries) lives in ThreadLocals. testStarted
 * creates a SerenityContainer, stepStarted and stepFinished record step maps into it or into a
 * pending list, and testFinished completes it, sends a TestRunFinished event, flushes banked logs
 * and finally marks the browser session. a11yScanStart, injected for non-Cucumber tests, and
 * a11yScanEnd run a separate per-thread path, while markSessionContext marks sessions directly and
 * records their ids so the testFinished fallback does not repeat the work.
 */
package com.browserstack.serenityListeners;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.utils.CustomTagManager;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * All members are static, so one set of maps serves every thread in the JVM. Code that touches
 * containers, pendingStepData or bankedDataByTest does so under the class lock, either by being
 * static synchronized or through synchronized (SerenityEventListener.class) blocks.
 */
public class SerenityEventListener {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SerenityEventListener.class);
    /**
     * Static fields initialize in textual order, so config must stay above isLegacySerenity.
     * isSerenityVersionOld reads config, and if it were still null the resulting
     * NullPointerException would be caught and would make isLegacySerenity true.
     */
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();
    /**
     * True whenever isSerenityVersionOld returns false. That covers a version that
     * isComparableVersionSmall does not rank below 3.9.8, no detectable version at all, and a
     * failed detection. It picks the log-banking strategy and, in the patches, the
     * net.thucydides.model.domain package over net.thucydides.core.model.
     */
    private static Boolean isLegacySerenity = !isSerenityVersionOld();
    /**
     * Maps a context id, which is the story id followed by the platform index, to the container of
     * the scenario running under it.
     */
    private static final HashMap<String, SerenityContainer> containers = new HashMap<>();
    /**
     * Step maps recorded for a context id while no container exists for it. testStarted and
     * testFinished reset the entry to an empty list rather than removing it.
     */
    private static final HashMap<String, ArrayList<Map<String, String>>> pendingStepData = new HashMap<>();
    /**
     * Banked log entries for the test running on this thread, used only when isLegacySerenity is
     * false. withInitial gives each thread its own empty list on first access.
     */
    private static final ThreadLocal<ArrayList<JSONObject>> threadBankedData = ThreadLocal.withInitial(() -> new ArrayList<>());
    /**
     * Banked log entries used when isLegacySerenity is true, keyed by test name, a hyphen and the
     * platform index, e.g. Valid login-0. The key built in bankDataForTestFinish must equal the
     * one flushBankedData builds from the container's scenario name.
     */
    private static final HashMap<String, ArrayList<JSONObject>> bankedDataByTest = new HashMap<>();
    /**
     * Maps Serenity result adjectives to reporting statuses using exact-case keys. A lookup of an
     * unlisted or differently cased word, such as PASSING, returns null.
     */
    private static final HashMap<String, String> resultStatusMap = new HashMap<String, String>() {{
        put("Unsuccessful", "failed");
        put("Compromised", "failed");
        put("Broken", "failed");
        put("Failing", "failed");
        put("Aborted", "failed");
        put("Skipped", "skipped");
        put("Ignored", "skipped");
        put("Pending", "skipped");
        put("Passing", "passed");
        put("Undefined", "pending");
    }};

    /**
     * Shared service that receives test runs, logs and screenshots from this class.
     */
    private static final ServiceInterface testOpsService =
        Listener.getInstance();

    // Session IDs already marked by markSessionContext, so the
    // testFinished fallback does not mark them a second time.
    private static final Set<String> markedSessionIds =
        ConcurrentHashMap.newKeySet();

    /**
     * TestData of the test on this thread, set by a11yScanStart and read and then removed by
     * a11yScanEnd. a11yScanEnd does nothing while it is unset.
     */
    private static final ThreadLocal<TestData> currentTestData = new ThreadLocal<>();

    /**
     * Takes the serenity version from the framework version map, or failing that the serenity-core
     * jar version found on the class path, and reports whether it ranks below 3.9.8. With neither
     * source available, or on any throwable, it returns false.
     */
    private static Boolean isSerenityVersionOld() {
        try {
            String jarPath = JavaProperties.getClassPath();
            String version = config.getFrameworkVersionMap().get("serenity");
            // The version map wins over the jar; the jar is read only when the map has no serenity
            // entry.
            if((version != null || jarPath != null) && (UtilityMethods.isComparableVersionSmall(version != null ? version : UtilityMethods.getJarVersion(jarPath, "serenity-core"), "3.9.8"))) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in detecting serenity-core version : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            return false;
        }
    }

    /**
     * Returns null when no testStarted or testFinished has stored a container for contextId, and
     * also after testFinished has removed it.
     */
    public static synchronized SerenityContainer getCurrentSerenityContainerInstance(String contextId) {
        return containers.get(contextId);
    }

    /**
     * For TestOps sessions, standard out and standard error are replaced by LogReportingAPI
     * streams wrapping the current ones, with the boolean set for the error stream. Failures are
     * only logged.
     */
    public static void testStoryStarted() {
        try {
            if(config != null && config.isTestOpsSession()) {
                System.setOut(new LogReportingAPI(System.out, false));
                System.setErr(new LogReportingAPI(System.err, true));
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in patching log stream : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Called from the injected test-started snippet for Cucumber sources. Every throwable is
     * swallowed and logged so the Serenity run continues.
     */
    public static void testStarted(String contextId, String testName, String storyId, String narrative, String path, ZonedDateTime time) {
        try {
            // Makes the feature path relative to the working directory. With a working directory
            // of /work/app and a match of /work/app/src/test/resources/login.feature, path becomes
            // /src/test/resources/login.feature, keeping the leading slash. Without a match, the
            // given path is kept.
            String fullPath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), path);
            if(fullPath != null) {
                path = fullPath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");
            }
            // A fresh random UUID identifies this run; a null start time is passed on as null.
            SerenityContainer containerInstance = new SerenityContainer(
                    time != null ? time.toInstant() : null,
                    UUID.randomUUID().toString(),
                    storyId,
                    narrative,
                    path,
                    testName,
                    testName,
                    "Scenario");
            // Resetting pendingStepData here drops any steps recorded for this context before the
            // container existed. From this point on, new steps go straight into the container.
            synchronized (SerenityEventListener.class) {
                containers.put(contextId, containerInstance);
                pendingStepData.put(contextId, new ArrayList<>());
            }
            // Clears this thread's banked logs so entries left by a previous test on the same
            // thread are not attached to this one.
            threadBankedData.get().clear();
            // Thread ids are cast to int, and testFinished uses the same cast when it removes the
            // entry.
            CurrentTestMap.addToCurrentTestMap((int) Thread.currentThread().getId(), containerInstance.getUUID());
            // Syncs with the currently active driver at test start; testFinished does the same at
            // the end.
            ObservabilityUtilityMethods.sendSync(BrowserStackDriverMap.getCurrentActiveDriver(), config);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Test Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    // Registers the current test's TestData for accessibility and/or
    // observability sessions and starts the accessibility scan when enabled.
    public static void a11yScanStart(String name, List<String> tags) {
        try {
            if(config == null) return;
            boolean a11y = AccessibilityUtilityMethods.isAccessibilityAutomationSession(config);
            // hostedOps needs both a TestOps session and build and auth details. When neither it
            // nor accessibility applies, no TestData is created and a11yScanEnd later finds
            // nothing to do.
            boolean hostedOps = config.isTestOpsSession() && Config.getInstance().isBuildAndAuthPresent();
            if(!a11y && !hostedOps) return;
            ArrayList<String> tagList = new ArrayList<>();
            if(tags != null) {
                for(String tag : tags) {
                    // Keep only the part after the first colon of each tag.
                    if(tag == null) {
                        continue;
                    }
                    String normalized = tag;
                    int colon = normalized.indexOf(':');
                    // Examples: @type:smoke becomes smoke; a tag whose only colon is its last
                    // character, such as env:, is kept whole; a tag with no colon is kept
                    // unchanged.
                    if(colon >= 0 && colon < normalized.length() - 1) {
                        normalized = normalized.substring(colon + 1);
                    }
                    tagList.add(normalized);
                }
            }
            // The framework is fixed to serenity. The tag list may be empty but is never null.
            TestData testData = (TestData) new TestData()
                    .setName(name)
                    .setUuid()
                    .setStartedAt()
                    .setFramework("serenity")
                    .setTags(tagList);
            // Stored both in the thread local, where a11yScanEnd reads it, and in CurrentTestMap
            // under the current thread's id.
            currentTestData.set(testData);
            CurrentTestMap.addToCurrentTestMapFromThreadId(testData.getOrSetUuid(), testData);
            // Observability-only sessions stop here, with the TestData registered but no scan
            // started.
            if(!a11y) return;
            logger.debug("Serenity accessibility scan start for test: {}", name);
            // No driver is passed at scan start.
            AccessibilityUtilityMethods.onAccessibilityScanStart(null, config, testData, null);
        } catch (Throwable e) {
            // Failures are logged at debug level only, so a failed scan start cannot fail the
            // test.
            logger.debug("Serenity accessibility scan start skipped: " + e);
        }
    }

    /**
     * Ends the test registered by a11yScanStart on this thread. It stops the accessibility scan,
     * then, for TestOps sessions with build and auth, completes the TestData and sends it. The
     * thread's TestData is cleared afterwards in every case. Each part has its own try, so a scan
     * failure does not stop the observability report.
     */
    public static void a11yScanEnd(Object driver, String status, String name, String scope) {
        TestData testData = currentTestData.get();
        if(testData == null) return;
        try {
            if (config != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                logger.debug("Serenity accessibility scan end for test: {}", testData.getName());
                AccessibilityUtilityMethods.onAccessibilityScanEnd(
                        SeleniumMethodUtils.castToRemoteDriver(driver), config, testData, null);
            }
        } catch (Throwable e) {
            logger.debug("Serenity accessibility scan end skipped: " + e);
        }
        try {
            if(config != null && config.isTestOpsSession() && Config.getInstance().isBuildAndAuthPresent()) {
                // A name from the caller only fills in a missing one; a name set at scan start is
                // kept.
                if(!UtilityMethods.isNullOrEmpty(name) && UtilityMethods.isNullOrEmpty(testData.getName())) {
                    testData.setName(name);
                }
                // A non-empty scope replaces the scope list with a single entry.
                if(!UtilityMethods.isNullOrEmpty(scope)) {
                    ArrayList<String> scopeList = new ArrayList<>();
                    scopeList.add(scope);
                    testData.setScope(scopeList);
                }
                testData.setFinishedAt();
                Result result;
                // Status words are compared ignoring case. Failing, Compromised, Broken, Aborted
                // and Unsuccessful map to failed, and Skipped, Ignored and Pending map to skipped.
                // Anything else, including null, empty and Undefined, is reported as passed.
                String s = status != null ? status : "";
                if(s.equalsIgnoreCase("failing") || s.equalsIgnoreCase("compromised") ||
                        s.equalsIgnoreCase("broken") || s.equalsIgnoreCase("aborted") ||
                        s.equalsIgnoreCase("unsuccessful")) {
                    result = new Result("failed", null, new ArrayList<>());
                } else if(s.equalsIgnoreCase("skipped") || s.equalsIgnoreCase("ignored") ||
                        s.equalsIgnoreCase("pending")) {
                    result = Result.skipped();
                } else {
                    result = Result.passed();
                }
                testData.stop(result);
                logger.debug("Serenity observability testFinished for test: {} result: {}",
                        testData.getName(), testData.getResultStatus());
                // Sent through the same testOpsService that testFinished uses for the Cucumber
                // TestRunFinished events.
                testOpsService.testFinished(testData);
            }
        } catch (Throwable e) {
            logger.debug("Serenity observability testFinished failed: " + e);
        } finally {
            // Runs even when sending failed, so the next test on this thread cannot inherit this
            // TestData.
            currentTestData.remove();
            try {
                // Has its own try, so a failure here is logged without escaping the finally block.
                CurrentTestMap.removeFromCurrentTestMapFromThreadId();
            } catch (Throwable e) {
                logger.debug("Serenity a11y cleanup: removeFromCurrentTestMap failed: " + e);
            }
        }
    }

    // Marks the BrowserStack session name and status from the Serenity test
    // outcome, through the live driver or else through the REST API with the
    // stored session id. For the "Test outcome unavailable" placeholder it only
    // stores the driver's session id. Marked session ids are remembered so the
    // testFinished fallback skips them.
    public static void markSessionContext(String test, String storyID, String status, String failureMessage, Object driverObject) {
        // test and status are dereferenced without null checks. A null in either throws, is logged
        // by the outer catch at error level, and leaves the session id unrecorded.
        try {
            String id = null;
            logger.debug("Updating session name : " + storyID + " - " + test + ":" + SeleniumMethodUtils.castToRemoteDriver(driverObject));
            // The placeholder outcome is not marked. Instead, the live driver's session id is
            // stored through addToSerenity4DriverId, and the branches below read a session id back
            // through getSerenity4DriverId.
            if(test.equalsIgnoreCase("Test outcome unavailable")) {
                if(SeleniumMethodUtils.castToRemoteDriver(driverObject) != null) {
                    logger.debug("Adding driver for thread id " + UtilityMethods.getCurrentThreadId());
                    try {
                        ObservabilitySeleniumUtilityMethods.addToSerenityDriver4DriverId(SeleniumMethodUtils.castToRemoteDriver(driverObject).getSessionId().toString());
                    } catch (Throwable e) {
                        logger.debug("Error in getting id: " + e);
                    }
                }
                return;
            }
            // The stored session id is fetched only when castToRemoteDriver yields null. A
            // RemoteWebDriver that is no longer alive therefore leaves id null, and neither the
            // name nor the status gets marked.
            if(SeleniumMethodUtils.castToRemoteDriver(driverObject) == null) {
                logger.debug("Getting driver for thread id " + UtilityMethods.getCurrentThreadId());
                id = ObservabilitySeleniumUtilityMethods.getSerenity4DriverId();
            }
            logger.debug("Updating session name : " + storyID + " - " + test + ":" + SeleniumMethodUtils.castToRemoteDriver(driverObject) + " : " + id);
            // The name is storyID, a spaced hyphen and test, e.g. Login - Valid user. The live
            // driver is preferred, and the REST API with the stored id is the fallback.
            if(SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(driverObject))) {
                SeleniumMethodUtils.markSessionName(storyID + " - " + test, SeleniumMethodUtils.castToRemoteDriver(driverObject));
            } else if(id != null) {
                SeleniumMethodUtils.markSessionNameRestApi(id, storyID + " - " + test);
            } else {
                logger.debug("Serenity session marking: no live driver and no sessionId resolved; session name not marked");
            }
            logger.debug("Updating session status : " + status + " : " + SeleniumMethodUtils.castToRemoteDriver(driverObject));
            // Only Passing and the four failure words Failing, Compromised, Broken and Aborted set
            // a status, matched ignoring case. Unsuccessful, Skipped, Pending and the like leave
            // the status unmarked. A pass sends an empty reason and a failure sends
            // failureMessage.
            if(status.equalsIgnoreCase("Passing")) {
                if(SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(driverObject))) {
                    SeleniumMethodUtils.markSessionStatus("passed", "", SeleniumMethodUtils.castToRemoteDriver(driverObject));
                } else if(id != null) {
                    SeleniumMethodUtils.markSessionStatusRestApi(id, "", "passed");
                } else {
                    logger.debug("Serenity session marking: no live driver and no sessionId resolved; 'passed' status not marked");
                }
            } else if(status.equalsIgnoreCase("Failing") || status.equalsIgnoreCase("Compromised") ||
                    status.equalsIgnoreCase("Broken") || status.equalsIgnoreCase("Aborted")) {
                if(SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(driverObject))) {
                    SeleniumMethodUtils.markSessionStatus("failed", failureMessage, SeleniumMethodUtils.castToRemoteDriver(driverObject));
                } else if(id != null) {
                    SeleniumMethodUtils.markSessionStatusRestApi(id, failureMessage, "failed");
                } else {
                    logger.debug("Serenity session marking: no live driver and no sessionId resolved; 'failed' status not marked");
                }
            } else {
                logger.debug("Serenity session marking: status '" + status + "' is not pass/fail; status not marked");
            }
            // Runs after every status branch, including the unmarked ones, so a session left
            // without a status here is still recorded and the testFinished fallback will not mark
            // it either. The id comes from the stored id, or else from the driver's own session.
            try {
                String sid = id;
                if(sid == null) {
                    RemoteWebDriver remoteDriver =
                            SeleniumMethodUtils.castToRemoteDriver(driverObject);
                    if(remoteDriver != null && remoteDriver.getSessionId() != null) {
                        sid = remoteDriver.getSessionId().toString();
                    }
                }
                if(sid != null) {
                    markedSessionIds.add(sid);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            logger.error("Error in setting test context " + e);
        }
    }

    // Fallback marking of the session name and status when a test finishes.
    // Skipped when the status is neither pass nor fail, when no driver and no
    // session id can be resolved, or when markSessionContext already marked
    // the session.
    public static void markSessionFromTestFinished(String name, String title,
                                                    String status, String message,
                                                    TestNgCurrentRemoteWebdriver threadDriver) {
        try {
            if(config == null) return;
            // Null texts become empty strings, so the name and message built below never contain
            // the word null.
            if(name == null) name = "";
            if(title == null) title = "";
            if(message == null) message = "";
            // Accept raw Serenity outcomes (Passing/Failing/...) through
            // resultStatusMap or case-insensitively; anything else is not marked.
            String normalized = status == null ? null : resultStatusMap.get(status);
            if(normalized == null && status != null) {
                if(status.equalsIgnoreCase("Passing")) normalized = "passed";
                else if(status.equalsIgnoreCase("Failing") ||
                        status.equalsIgnoreCase("Compromised") ||
                        status.equalsIgnoreCase("Broken") ||
                        status.equalsIgnoreCase("Aborted")) normalized = "failed";
            }
            if(normalized == null) {
                logger.debug("Serenity testFinished marking: status '{}' is not pass/fail (skip/pending/ignored); not marking", status);
                return;
            }

            // Resolve a driver: the given one, then the thread's TestNG
            // driver, then the static TestNG-Cucumber driver.
            TestNgCurrentRemoteWebdriver resolved = threadDriver;
            // Each lookup has its own try, so a source that throws just moves resolution on to the
            // next one.
            if(resolved == null) {
                try { resolved = BrowserStackDriverMap.getTestNGCurrentThreadDriver(); }
                catch (Throwable ignored) {}
            }
            if(resolved == null) {
                try { resolved = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver(); }
                catch (Throwable ignored) {}
            }

            RemoteWebDriver rawDriver = null;
            String sessionId = null;
            if(resolved != null) {
                try { rawDriver = resolved.getRemoteWebDriver(); }
                catch (Throwable ignored) {}
                try { sessionId = resolved.getSessionId(); }
                catch (Throwable ignored) {}
            }
            // Without an id from a driver, this falls back to getSerenity4DriverId, the same
            // lookup markSessionContext uses when it has no RemoteWebDriver.
            if(sessionId == null) {
                try { sessionId = ObservabilitySeleniumUtilityMethods.getSerenity4DriverId(); }
                catch (Throwable ignored) {}
            }
            // Skip only when BOTH driver AND sessionId are null.
            if(rawDriver == null && sessionId == null) {
                logger.debug("Serenity testFinished marking: no driver and no sessionId resolved from any source; leaving session unmarked (status={})", normalized);
                return;
            }

            // Do not mark again a session already marked by markSessionContext.
            if(sessionId != null && markedSessionIds.contains(sessionId)) {
                logger.debug("Serenity testFinished marking: session {} already marked by primary path; skipping fallback", sessionId);
                return;
            }

            boolean alive;
            try {
                // A liveness check that throws counts as not alive, which leaves marking to the
                // REST path.
                alive = SeleniumMethodUtils.isDriverAlive(
                        SeleniumMethodUtils.castToRemoteDriver(rawDriver));
            } catch (Throwable ignored) {
                alive = false;
            }
            // title comes first. testFinished passes storyId as title and testName as name, which
            // gives the same storyId - test form that markSessionContext uses.
            String name_ = title + " - " + name;
            // Only failures carry the message; passed and any other status send an empty reason.
            String msg = normalized.equals("failed") ? message : "";
            // When the driver is alive and a session id is known, both the driver calls and the
            // REST calls below run, so the same name and status are sent twice.
            if(alive) {
                // Live driver path — marks via the driver itself.
                try {
                    SeleniumMethodUtils.markSessionName(name_,
                            SeleniumMethodUtils.castToRemoteDriver(rawDriver));
                } catch (Throwable e) {
                    logger.debug("Serenity testFinished marking: live-driver markSessionName failed: " + e);
                }
                // The name and the status are set in separate tries, so a failed name update still
                // lets the status go out.
                try {
                    SeleniumMethodUtils.markSessionStatus(normalized, msg,
                            SeleniumMethodUtils.castToRemoteDriver(rawDriver));
                } catch (Throwable e) {
                    logger.debug("Serenity testFinished marking: live-driver markSessionStatus failed: " + e);
                }
            } else {
                logger.debug("Serenity testFinished marking: driver not alive; marking via REST API (sessionId={})", sessionId);
            }
            // REST path — runs whenever a sessionId is known, regardless of
            // driver liveness.
            if(sessionId != null) {
                // Name and status each have their own try, so a failed name call does not stop the
                // status call.
                try {
                    SeleniumMethodUtils.markSessionNameRestApi(sessionId, name_);
                } catch (Throwable e) {
                    logger.debug("Serenity testFinished marking: REST markSessionName failed for sessionId=" + sessionId + ": " + e);
                }
                try {
                    SeleniumMethodUtils.markSessionStatusRestApi(sessionId, msg, normalized);
                } catch (Throwable e) {
                    logger.debug("Serenity testFinished marking: REST markSessionStatus failed for sessionId=" + sessionId + ": " + e);
                }
            } else {
                logger.debug("Serenity testFinished marking: no sessionId resolved; cannot mark via REST API");
            }
            logger.debug("Serenity testFinished marking: sessionId={} status={} driverAlive={} resolvedDriver={}",
                    sessionId, normalized, alive, resolved != null);
        } catch (Throwable e) {
            logger.debug("Serenity testFinished marking failed: " + e);
        }
    }

    // Completes the test's container, sends TestRunFinished, flushes banked
    // log data, and always runs the fallback session marking afterwards.
    public static void testFinished(String contextId, String testName, String status, String storyId, String featureId, String filePath, String failureReason, String shortFailureReason, StackTraceElement[] stackTrace, String failureType, Long duration, List<String> tags, Map<String, String> examplesTable, ZonedDateTime endTime) {
        try {
            SerenityContainer container;
            synchronized (SerenityEventListener.class) {
                container = containers.get(contextId);
            }
            // An existing container was created by testStarted, and duration is passed as null for
            // it. The branch below, which has no start time, passes Serenity's duration instead.
            // resultStatusMap.get gives null for a status it lacks.
            if (container != null) {
                container.update(failureReason, shortFailureReason, stackTrace, resultStatusMap.get(status), failureType, null, tags, examplesTable, endTime != null ? endTime.toInstant() : null);
            } else {
                // When testStarted never ran for this context, the container is built here with
                // the same path handling and a null start time.
                String fullPath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), filePath);
                if(fullPath != null) {
                    filePath = fullPath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");
                }
                SerenityContainer contain = new SerenityContainer(
                        null,
                        UUID.randomUUID().toString(),
                        storyId,
                        featureId,
                        filePath,
                        testName,
                        testName,
                        "Scenario");
                synchronized (SerenityEventListener.class) {
                    containers.put(contextId, container);
                }
                container = contain;
                container.update(failureReason, shortFailureReason, stackTrace, resultStatusMap.get(status), failureType, duration, tags, examplesTable, endTime != null ? endTime.toInstant() : null);
                // Steps recorded in pendingStepData while no container existed are replayed into
                // the new container in recording order.
                synchronized (SerenityEventListener.class) {
                    ArrayList<Map<String, String>> data = pendingStepData.get(contextId);
                    if(data != null) {
                        for(Map<String, String> map : data) {
                            container.addStepData(map);
                        }
                    }
                }
            }
            // A TestRunFinished event goes out for TestOps or accessibility sessions, and only
            // when build and auth are present. Other sessions still run the metadata reset,
            // flushing and cleanup below.
            if(config != null && (config.isTestOpsSession() || AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) && Config.getInstance().isBuildAndAuthPresent()) {
                testOpsService.testFinished(buildTestRunPayload(container, "TestRunFinished"));
            }
            // Clear the per-test custom metadata so the next test starts fresh.
            try {
                // This runs after buildTestRunPayload has read the metadata. Clearing it before
                // the send would drop custom_metadata from the payload.
                CustomTagManager.clearTestLevelCustomMetadata();
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] [SDK-6445] Skipped Serenity custom_metadata reset : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }
            // Banked logs are stamped with this container's UUID before the container is removed.
            // flushBankedData reads that UUID and, when isLegacySerenity is true, the scenario
            // name.
            flushBankedData(container);
            synchronized (SerenityEventListener.class) {
                containers.remove(contextId);
            }
            // Uses the same int-cast thread id that testStarted used to register the UUID.
            CurrentTestMap.removeFromCurrentTestMap((int) Thread.currentThread().getId());
            synchronized (SerenityEventListener.class) {
                // The pending list is replaced with an empty one rather than removed, so the
                // context id keeps an entry.
                pendingStepData.put(contextId, new ArrayList<>());
            }
            ObservabilityUtilityMethods.sendSync(BrowserStackDriverMap.getCurrentActiveDriver(), config);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Test Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        } finally {
            // The fallback marking runs even when the body above threw.
            // markSessionFromTestFinished itself skips sessions that markSessionContext already
            // recorded.
            try {
                TestNgCurrentRemoteWebdriver resolved = null;
                try {
                    resolved = BrowserStackDriverMap.getCurrentActiveDriver();
                } catch (Throwable ignored) {}
                // Argument order maps testName to name, storyId to title and failureReason to
                // message.
                markSessionFromTestFinished(testName, storyId, status, failureReason, resolved);
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Serenity testFinished marking fallback failed : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            }
        }
    }

    /**
     * Records a step start as a map of strings. The class lock serialises it with stepFinished and
     * with the container work in testStarted and testFinished.
     */
    public static synchronized void stepStarted(String contextId, String description, ZonedDateTime startTime) {
        try {
            // Descriptions containing ({ are not reported as steps and return before anything is
            // recorded.
            if (description.contains("({")) {
                return;
            }
            SerenityContainer container = containers.get(contextId);
            Map<String, String> stepData = new HashMap<>();
            stepData.put("id", UUID.randomUUID().toString());
            // The keyword is the first space-separated token and must be one of
            // CUCUMBER_JAVA_STEP_KEYWORDS, compared by exact case. For example, Given the user
            // logs in yields keyword Given and text the user logs in, while a description whose
            // first word is not listed is dropped.
            stepData.put("keyword", description.split(" ")[0]);
            if(!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(stepData.get("keyword"))) return;
            // replace removes every occurrence of the keyword followed by a space, not only the
            // leading one.
            stepData.put("text", description.replace(stepData.get("keyword") + " ", ""));
            // Times are ISO-8601 instants from Instant.toString, which stepFinished later parses
            // with Instant.parse to compute the duration. A missing start time uses the current
            // time.
            stepData.put("started_at", startTime != null ? startTime.toInstant().toString() : Instant.now().toString());
            stepData.put("finished_at", null);
            stepData.put("duration", null);
            // A fresh step is pending with no finish time, and stepFinished matches on exactly
            // these two markers.
            stepData.put("result", "pending");
            // Without a container, the step goes to the pending list for this context, created on
            // first use, and testFinished replays it later.
            if(container != null) {
                container.addStepData(stepData);
            } else {
                if(pendingStepData.get(contextId) == null) {
                    pendingStepData.put(contextId, new ArrayList<>());
                }
                pendingStepData.get(contextId).add(stepData);
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Step Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    public static synchronized void stepFinished(String contextId, String description, Throwable failure, String pending, boolean isPending, boolean isIgnored, ZonedDateTime endTime) {
        try {
            if (description.contains("({")) {
                return;
            }
            // Uses the same filtering and keyword split as stepStarted, so a finish pairs with its
            // start only when both descriptions yield the same keyword and text.
            SerenityContainer container = containers.get(contextId);
            Map<String, String> stepData = new HashMap<>();
            stepData.put("keyword", description.split(" ")[0]);
            if(!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(stepData.get("keyword"))) return;
            stepData.put("text", description.replace(stepData.get("keyword") + " ", ""));
            stepData.put("finished_at", endTime != null ? endTime.toInstant().toString() : Instant.now().toString());
            if(failure != null) {
                // failure_reason is the throwable's toString, e.g. java.lang.AssertionError:
                // expected true. failure_type is AssertionError when that text contains
                // AssertionError, and UnhandledError otherwise.
                stepData.put("failure_reason", failure.toString() != null ? failure.toString(): failure.getMessage().replaceAll("\n", " "));
                stepData.put("failure_type", failure.toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                stepData.put("result", "failed");
            } else if(isPending || isIgnored) {
                stepData.put("result", "skipped");
                if(pending != null) {
                    stepData.put("failure_reason", pending);
                }
            } else {
                stepData.put("result", "passed");
            }
            // With a container present, matching is left to updateStepData and the pending list is
            // not touched.
            if(container != null) {
                container.updateStepData(stepData);
                return;
            }
            ArrayList<Map<String, String>> data = pendingStepData.get(contextId);
            // Searches newest first for an unfinished pending entry with the same keyword and
            // text, so a step repeated within one scenario closes its latest open start. Keys from
            // the finish map overwrite those of the start, while id and started_at stay.
            for(int i = data.size() - 1; i >= 0; i--) {
                Map<String, String> map = data.get(i);
                if((map.get("keyword") + map.get("text")).equals(stepData.get("keyword") + stepData.get("text")) && map.get("finished_at") == null && map.get("result").equals("pending")) {
                    for(String key : stepData.keySet()) {
                        map.put(key, stepData.get(key));
                    }
                    // Duration is stored as whole milliseconds in a string: a start of 10:00:00Z
                    // and a finish of 10:00:01.250Z give 1250.
                    map.put("duration", Duration.between(Instant.parse(map.get("started_at")), Instant.parse(map.get("finished_at"))).toMillis() + "");
                    data.set(i, map);
                    pendingStepData.put(contextId, data);
                    // Only the first match is updated; a finish with no matching open start
                    // changes nothing.
                    return;
                }
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Step Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Holds a log or screenshot event until the test finishes, when flushBankedData sends it with
     * the test run UUID.
     */
    public static synchronized void bankDataForTestFinish(JSONObject data) {
        if(!isLegacySerenity) {
            // When isLegacySerenity is false, the entry goes to the calling thread's list. Only a
            // testFinished running on that same thread flushes it.
            threadBankedData.get().add(data);
            return;
        }
        // Otherwise the entry is keyed by the current Serenity test name and platform index, e.g.
        // Valid login-0, and the list is created on first use.
        String name = CurrentTestMap.getSerenity4CurrentTestName() + "-" + UtilityMethods.getRunningPlatformIndex();
        if(bankedDataByTest.get(name) == null) {
            bankedDataByTest.put(name, new ArrayList<>());
        }
        ArrayList<JSONObject> existingData = bankedDataByTest.get(name);
        existingData.add(data);
        bankedDataByTest.put(name, existingData);
    }

    private static void flushBankedData(SerenityContainer container) {
        String uuid = container.getUUID();
        ArrayList<JSONObject> dataObjects = null;
        String name = null;
        // The key must match the one from bankDataForTestFinish, but here it is built from the
        // container's scenario name rather than from CurrentTestMap.
        if(isLegacySerenity) {
            name = container.getScenarioName() + "-" + UtilityMethods.getRunningPlatformIndex();
            synchronized (SerenityEventListener.class) {
                dataObjects = bankedDataByTest.get(name);
            }
        } else {
            dataObjects = threadBankedData.get();
        }
        // With nothing banked under the key, it returns without resetting the store.
        if (dataObjects == null) {
            return;
        }

        for (int i = 0; i < dataObjects.size(); ++i) {
            JSONObject logJSON = dataObjects.get(i);
            // Each entry has its own try, so one malformed entry is logged and the rest still go
            // out.
            try {
                // The JSONObject copy is shallow, so logs is the banked list itself and the
                // trimming below changes the stored entry too.
                JSONObject log = new JSONObject((Map) logJSON.get("data"));
                ArrayList<JSONObject> logs = (ArrayList<JSONObject>) log.get("logs");
                // Only the first log of each entry is kept, stamped with test_run_uuid. An entry
                // with an empty logs list sends nothing.
                if (logs.size() > 0) {
                    JSONObject firstLog = logs.get(0);
                    firstLog.put("test_run_uuid", uuid);
                    logs.clear();
                    logs.add(firstLog);
                    log.put("logs", logs);
                    // requestKind picks the channel. Screenshot:LogCreated goes to onScreenshot
                    // wrapped in a one-element JSONArray, LogReportingAPI:LogCreated goes to
                    // logCreated, and any other kind is not sent.
                    if (logJSON.get("requestKind").toString().equals("Screenshot:LogCreated")) {
                        JSONArray logsJSON = new JSONArray();
                        logsJSON.add(log);
                        logsJSON.toJSONString();
                        testOpsService.onScreenshot(logsJSON);
                    } else if (logJSON.get("requestKind").toString().equals("LogReportingAPI:LogCreated")) {
                        log.toJSONString();
                        testOpsService.logCreated(log);
                    }
                }
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in batching banked data : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            }
        }
        // After the loop the store is emptied, per key or per thread, so the next test does not
        // resend these entries.
        if(isLegacySerenity) {
            synchronized (SerenityEventListener.class) {
                bankedDataByTest.put(name, new ArrayList<>());
            }
        } else {
            threadBankedData.get().clear();
        }
    }

    /**
     * Builds an event of the form event_type plus test_run from the container. If anything throws
     * midway, the event is returned with whatever was filled in, possibly without test_run.
     */
    private static JSONObject buildTestRunPayload(SerenityContainer container, String eventType) {
        JSONObject event = new JSONObject();
        try {
            event.put("event_type", eventType);
            JSONObject testRun = new JSONObject();
            testRun.put("framework", "Serenity");
            testRun.put("uuid", container.getUUID());
            testRun.put("name", container.getName());
            // scope repeats the test name, while scopes is a one-element list holding the feature
            // name.
            testRun.put("scope", container.getName());
            testRun.put("scopes", Arrays.asList(container.getFeatureName()));
            testRun.put("file_name", container.getFileParams().get("file_name"));
            testRun.put("location", container.getFileParams().get("location"));
            testRun.put("vc_filepath", container.getFileParams().get("vc_filepath"));
            testRun.put("result", container.getStatus());
            // getTestMarkers is read by position: index 0 is the start, 1 the finish and 2 the
            // duration in milliseconds.
            testRun.put("started_at", container.getTestMarkers().get(0));
            testRun.put("finished_at", container.getTestMarkers().get(1));
            testRun.put("duration_in_ms", container.getTestMarkers().get(2));
            testRun.put("tags", container.getTags());
            testRun.put("meta", container.getMeta());
            // Failure fields are added for any event type containing Finished. The body with the
            // code is added only for TestRunFinished, ignoring case.
            if(eventType.contains("Finished")) {
                testRun.put("failure", container.getFailureParams().get("failure"));
                testRun.put("failure_reason", container.getFailureParams().get("failure_reason"));
                testRun.put("failure_type", container.getFailureParams().get("failure_type"));
            }
            if(eventType.equalsIgnoreCase("TestRunFinished")) {
                JSONObject code = new JSONObject();
                code.put("lang", "java");
                code.put("code", container.getCode());
                testRun.put("body", code);
            }
            // The banked-data name is passed to getIntegrationsData only when isLegacySerenity is
            // true, and null otherwise. It uses the same name and platform-index key as
            // bankDataForTestFinish.
            String nameForBankedData = CurrentTestMap.getSerenity4CurrentTestName() + "-" + UtilityMethods.getRunningPlatformIndex();
            testRun.put("integrations", ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, isLegacySerenity ? nameForBankedData : null));
            // Adds the test-level custom metadata when present; a failure here
            // does not drop the rest of the payload.
            try {
                Map<String, Map<String, Object>> serenityCustomMetadata =
                    CustomTagManager.getTestLevelCustomMetadata();
                // Only non-empty metadata is added, as the value returned by deepCopyMetadata
                // rather than the manager's own map.
                if (serenityCustomMetadata != null && !serenityCustomMetadata.isEmpty()) {
                    testRun.put("custom_metadata", CustomTagManager.deepCopyMetadata(serenityCustomMetadata));
                }
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] [SDK-6445] Skipped Serenity custom_metadata : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }
            event.put("test_run", testRun);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        return event;
    }

    // Source snippets injected into Serenity's listener methods. The flag
    // chooses whether the listener's own timestamp variable or null is
    // passed to the call.
    public static String getTestStartedPatch(Boolean includeStartTime) {
        // The snippet is compiled inside Serenity's listener, so testSource, storyUnderTest,
        // testName and, when the flag is true, startTime must be in scope there. A null Boolean
        // flag throws when it is unboxed while the snippet is built.
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if(this.testSource != null && this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");
        // By operator precedence, the platform index is appended only when storyUnderTest exists,
        // and a missing story gives an empty context id. For example, story id login with index 1
        // gives login1.
        patch.append("        com.browserstack.serenityListeners.SerenityEventListener.testStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testName, this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), " + (includeStartTime ? "startTime" : "null") + ");\n");
        patch.append("    }\n");
        // The emitted catch logs and swallows any throwable, so a failure in the hook does not
        // break the Serenity run.
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }

    // For non-Cucumber tests: collects the current outcome's tags and calls
    // a11yScanStart with the test name.
    public static String getA11yScanStartAfterPatch() {
        // Generic parameters sit inside comments in the emitted text, so the compiled snippet uses
        // raw types.
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        // Runs for a null or non-Cucumber test source, the opposite condition to the other
        // patches.
        patch.append("    if(this.testSource == null || !this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");
        // Collect the outcome's tags as strings.
        patch.append("        java.util.ArrayList/*<java.lang.String>*/ a11yTags = new java.util.ArrayList/*<java.lang.String>*/();\n");
        // isLegacySerenity picks the TestOutcome class: net.thucydides.model.domain when true,
        // net.thucydides.core.model when false.
        if (isLegacySerenity) {
            patch.append("        net.thucydides.model.domain.TestOutcome a11yOutcome = this.getBaseStepListener() == null ? null : this.getBaseStepListener().getCurrentTestOutcome();\n");
        } else {
            patch.append("        net.thucydides.core.model.TestOutcome a11yOutcome = this.getBaseStepListener() == null ? null : this.getBaseStepListener().getCurrentTestOutcome();\n");
        }
        // A missing step listener, outcome or tag collection leaves the tag list empty, and
        // a11yScanStart still runs.
        patch.append("        if(a11yOutcome != null && a11yOutcome.getAllTags() != null) {\n");
        patch.append("            java.lang.Object[] a11yTagsArray = a11yOutcome.getAllTags().toArray();\n");
        // Each tag is turned into text with toString; a11yScanStart then keeps the part after the
        // first colon.
        patch.append("            for(int i=0;i<a11yTagsArray.length;i++) { a11yTags.add(a11yTagsArray[i].toString()); }\n");
        patch.append("        }\n");
        patch.append("        com.browserstack.serenityListeners.SerenityEventListener.a11yScanStart(testName, a11yTags);\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Builds the snippet that collects the current outcome's tags, example row and failure stack
     * trace and passes them to testFinished for Cucumber sources. finishTime is referenced only
     * when the flag is true.
     */
    public static String getTestFinishedPatch(Boolean includeFinishTime) {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        if (isLegacySerenity) {
            patch.append("    net.thucydides.model.domain.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n");
        } else {
            patch.append("    net.thucydides.core.model.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n");
        }
        // Convert testOutcome.getAllTags() into a list of strings.
        patch.append("    java.util.ArrayList/*<java.lang.String>*/ testTags = new java.util.ArrayList/*<java.lang.String>*/();\n");
        patch.append("    java.lang.Object[] testTagsArray = testOutcome.getAllTags().toArray();\n");
        patch.append("    for(int i=0;i<testTagsArray.length;i++) {\n");
        patch.append("        testTags.add(testTagsArray[i].toString());\n");
        patch.append("    }\n");
        // Resolve last-step examples data.
        if (isLegacySerenity) {
            patch.append("    net.thucydides.model.domain.DataTable dataTable = testOutcome.getDataTable();\n");
        } else {
            patch.append("    net.thucydides.core.model.DataTable dataTable = testOutcome.getDataTable();\n");
        }
        // The example row is taken at the index of the last test step: with three steps, row 2 is
        // read.
        patch.append("    int last = testOutcome.getTestSteps().size() - 1;\n");
        patch.append("    java.util.Map/*<java.lang.String,java.lang.String>*/ examplesMap = new java.util.HashMap/*<java.lang.String,java.lang.String>*/();\n");
        // Without a data table, the examples map stays empty.
        patch.append("    if(dataTable != null) {\n");
        if (isLegacySerenity) {
            patch.append("      net.thucydides.model.domain.DataTable.RowValueAccessor row = dataTable.row(last);\n");
        } else {
            patch.append("      net.thucydides.core.model.DataTable.RowValueAccessor row = dataTable.row(last);\n");
        }
        patch.append("      examplesMap = row.toStringMap();\n");
        patch.append("    }\n");
        // Stack trace of the test failure, empty if there is none.
        patch.append("    StackTraceElement[] failureStacktrace = new StackTraceElement[0];\n");
        patch.append("    if(testOutcome.getTestFailureCause() != null) {\n");
        patch.append("        failureStacktrace = testOutcome.getTestFailureCause().getStackTrace();\n");
        patch.append("    }\n");
        // The context id here comes from the outcome's user story plus the platform index, while
        // the other patches use storyUnderTest. Both must give the same string for testFinished to
        // find the container made by testStarted. The arguments fill testFinished's parameters in
        // order, so the narrative goes to featureId and the story path to filePath.
        patch.append("    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testFinished(testOutcome.getUserStory().getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testOutcome.getTitle(), testOutcome.getResult().getAdjective(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), testOutcome.getErrorMessage(), testOutcome.getTestFailureErrorType(), failureStacktrace, testOutcome.getStartedAt(), testOutcome.getDuration(), testTags, examplesMap, " + (includeFinishTime ? "finishTime" : "null") + ");\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }

    // Patch for step start/finish/failed/ignored/pending. `includeTime`
    // applies to START and FINISH only; the other types always pass null.
    public static String getStepMethodPatch(String type, Boolean includeTime) {
        // A null flag throws on unboxing only for START and FINISH, the types that read it. An
        // unknown type emits only the try block, the Cucumber check and an empty body.
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        // A null testSource throws inside the emitted try and is only logged.
        patch.append("if(this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");
        if(type.equals("START")) {
            // START reads the step name from stepDescription. The other types use the top of
            // stepStack as the description, so it must still hold the step when the hook runs.
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), stepDescription.getName(), " + (includeTime ? "startTime" : "null") +");\n");
        } else if(type.equals("FINISH")) {
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, false, " + (includeTime ? "time" : "null") + ");\n");
        } else if(type.equals("FAILED")) {
            // FAILED passes the exception from failure. IGNORED sets isIgnored, and PENDING sets
            // isPending with message as the reason, so stepFinished records both as skipped.
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), failure.getException(), (java.lang.String)null, false, false, null);\n");
        } else if(type.equals("IGNORED")) {
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, true, null);\n");
        } else if(type.equals("PENDING")) {
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, message, true, false, null);\n");
        }
        patch.append("}\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }

}
