/*
 * Supports Playwright runs on the BrowserStack platform by building the capabilities merged into a
 * Playwright websocket endpoint and by appending a node hook to Playwright's CLI script that
 * writes per-process, per-thread platform-details JSON files. It also turns Playwright protocol
 * messages into platform-details maps and reports them as CBT session events for the test mapped
 * to the calling thread. State is shared through static fields: an inheritable thread-local
 * endpoint URL, a per-test details map with a last-writer global fallback, and two flags that gate
 * the core-file rewrite. mergeCaps must store the final endpoint on a thread before
 * getCapsFromWsEndpoint, buildPlatformDetailsMap or getCloudProvider can see caps for that thread.
 * The session-marking methods act only on the page registered under the current thread id.
 */
package com.browserstack.playwright;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.LocalFactory;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.config.PlaywrightCurrentPage;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.PlaywrightDriverMap;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * All members are static, so every thread in the JVM shares the flags, the details maps and the
 * fallback, except the endpoint URL, which is held per thread.
 */
public class PlaywrightUtils {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightUtils.class);
    /**
     * Declared as a ThreadLocal but backed by an InheritableThreadLocal, so a thread created after
     * mergeCaps stored a value starts with its parent's endpoint. A thread that never inherited or
     * set a value reads null, and the caps-based lookups then return null.
     */
    private static final ThreadLocal<String> wsUrl = new InheritableThreadLocal<>();
    /**
     * Set by playwrightProcCreateMethodInvoked and never reset. Neither flag is volatile or
     * synchronized.
     */
    private static boolean playwrightProcCreated = false;
    /**
     * Set only after cli.js is written back successfully. A failed or skipped rewrite leaves it
     * false, so shouldModifyPlaywrightCoreJSFile keeps returning true once the process flag is
     * set.
     */
    private static boolean coreFileRewritten = false;
    // Per-test UUID → platform details map, shared across worker threads.
    private static final java.util.concurrent.ConcurrentHashMap<String, HashMap<String, String>> platformDetailsByTest = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Most recently produced platform details, used as the fallback when no
     * per-test entry is known. Under parallel workers this can belong to
     * another session — prefer getPlatformDetailsForTest(testUuid).
     */
    public static HashMap<String, String> finalPlatformDetails = new HashMap<>();

    public static void playwrightProcCreateMethodInvoked() {
        playwrightProcCreated = true;
    }

    /**
     * True only in the window between the Playwright process being created and the first
     * successful rewrite of the CLI file.
     */
    public static boolean shouldModifyPlaywrightCoreJSFile() {
        return playwrightProcCreated && !coreFileRewritten;
    }

    /**
     * The Playwright package is expected under a "package" folder inside dirName, so "/tmp/pw"
     * becomes "/tmp/pw/package". Every throwable from the rewrite is logged at debug and
     * swallowed, so callers never see a failure.
     */
    public static void setPlaywrightPackageDir(final String dirName) {
        try {
            String playwrightPackagePath = Paths.get(dirName, "package").toString();
            logger.debug("Playwright package path discovered: " + playwrightPackagePath);
            rewritePlaywrightCoreJSFile(playwrightPackagePath);
        } catch (Throwable t) {
            logger.debug("Unable to modify playwright core: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Replaces every occurrence of the platform separator from the file.separator property with
     * the value of UtilityMethods.getFileSeparatorRegex(). The result is used for the
     * crConnection.js path embedded in the generated JavaScript and for the details-file path.
     */
    public static String updatePathForOS(String path) {
        final String fileSeparator = System.getProperty("file.separator");
        final String fileSeparatorRegex = UtilityMethods.getFileSeparatorRegex();
        return path.replace(fileSeparator, fileSeparatorRegex);
    }

    /**
     * Pages are keyed by the current thread id narrowed to int. Any lookup failure is turned into
     * null, so callers treat it the same as no registered page.
     */
    private static PlaywrightCurrentPage getCurrentThreadPlaywrightPage() {
        try {
            return PlaywrightDriverMap.getPlaywrightPageMap().get((int) Thread.currentThread().getId());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Does nothing when no page is registered for this thread or the name is null or empty.
     * Failures are only logged at debug.
     */
    public static void markCurrentSessionName(final String sessionName) {
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null || UtilityMethods.isNullOrEmpty(sessionName)) return;
            page.updateSessionName(sessionName);
        } catch (Throwable t) {
            logger.debug("[PW-mark] markCurrentSessionName failed: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Only records the failed status and message on the page and does not send them. They go out
     * when updateStatus runs later, through one of the flush methods or markCurrentSessionOnClose.
     * Those methods keep a status that is already set rather than overwriting it with passed.
     */
    public static void markCurrentSessionFailed(final String errorMessage) {
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            page.setSessionStatus("failed");
            if (!UtilityMethods.isNullOrEmpty(errorMessage)) {
                page.addSessionErrorMessage(errorMessage);
            }
        } catch (Throwable t) {
            logger.debug("[PW-mark] markCurrentSessionFailed failed: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Marks the current thread's Playwright session as failed, records the
     * error message if one is given, and sends the status right away.
     * Errors are only logged.
     */
    public static void markCurrentSessionFailedAndFlush(final String errorMessage) {
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            page.setSessionStatus("failed");
            if (!UtilityMethods.isNullOrEmpty(errorMessage)) {
                page.addSessionErrorMessage(errorMessage);
            }
            // This send is what distinguishes this method from markCurrentSessionFailed.
            page.updateStatus();
        } catch (Throwable t) {
            logger.debug("[PW-mark] markCurrentSessionFailedAndFlush failed: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Marks the current thread's Playwright session as passed unless a status
     * was already set, and sends the status right away. Errors are only logged.
     */
    public static void markCurrentSessionPassedAndFlush() {
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            // A status recorded earlier, such as failed, is kept. Only an unset status defaults to
            // passed.
            if (page.getSessionStatus() == null) {
                page.setSessionStatus("passed");
            }
            page.updateStatus();
        } catch (Throwable t) {
            logger.debug("[PW-mark] markCurrentSessionPassedAndFlush failed: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Runs only when the configured framework name, lowercased, contains "cucumber" or "gauge" and
     * does not contain "testng". For example, "cucumber-testng" returns early, while
     * "cucumber-junit" continues.
     */
    public static void markCurrentSessionOnClose() {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null || config.getFramework() == null) return;
            String fw = config.getFramework().toLowerCase();
            if (!(fw.contains("cucumber") || fw.contains("gauge"))) return;
            // TestNG-based runs are not handled here.
            if (fw.contains("testng")) return;
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            // Prefer the session name recorded for this thread.
            String sessionName = BrowserStackDriverMap.getSessionName((int) Thread.currentThread().getId());
            // The name recorded in the driver map for this thread overwrites any name set earlier
            // through markCurrentSessionName. A null or empty name leaves the page's name
            // unchanged.
            if (!UtilityMethods.isNullOrEmpty(sessionName)) {
                page.updateSessionName(sessionName);
            }
            // This keeps a failed status set earlier on the same page.
            if (page.getSessionStatus() == null) {
                page.setSessionStatus("passed");
            }
            page.updateStatus();
        } catch (Throwable t) {
            logger.debug("[PW-mark] markCurrentSessionOnClose failed: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * The directory is remembered in the bstackPwDir system property, so the first call creates it
     * and later calls in the same JVM return the same path. deleteOnExit only removes the
     * directory at exit if it is empty by then.
     */
    public static String getPlaywrightTempDir() {
        String bstackPwDir = System.getProperty("bstackPwDir");
        if (UtilityMethods.isNullOrEmpty(bstackPwDir)) {
            File tempDir = Files.createTempDir();
            tempDir.deleteOnExit();
            bstackPwDir = tempDir.getAbsolutePath();
            System.setProperty("bstackPwDir", bstackPwDir);
            logger.debug("Playwright temp directory created at: " + bstackPwDir);
        }
        return bstackPwDir;
    }

    public static String getPlaywrightDetailsPath() {
        UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
        // Uses the same bstackPwDir property as getPlaywrightTempDir, so whichever of the two runs
        // first chooses the directory and the other reuses it.
        try {
            String bstackPwDir = System.getProperty("bstackPwDir");
            if (UtilityMethods.isNullOrEmpty(bstackPwDir)) {
                File tempDir = Files.createTempDir();
                tempDir.deleteOnExit();
                bstackPwDir = tempDir.getAbsolutePath();
                System.setProperty("bstackPwDir", bstackPwDir);
                logger.debug("[junit5] Playwright details directory created at: " + bstackPwDir);
            }
            // One details file per process and thread.
            Integer pid = UtilityMethods.getCurrentProcessId();
            String tid = String.valueOf(UtilityMethods.getCurrentThreadId());
            // The name matches the one the node hook builds from BSTACK_JAVA_PROCESS_ID and
            // BSTACK_JAVA_THREAD_ID, so a node process launched with those variables set to this
            // pid and thread id writes the file read here. For example, pid 4242 and thread 17
            // give platformDetails_4242_17.json.
            String junit5Path = String.format("platformDetails_%s_%s.json", pid, tid);
            return updatePathForOS(Paths.get(bstackPwDir).resolve(junit5Path).toString());
        } catch (Throwable t) {
            logger.error("Unable to create playwright directory file: " + UtilityMethods.getStackTraceAsString(t));
            // On failure the result is an empty string rather than null, so callers must check for
            // empty before using it as a path.
            return "";
        }
    }

    public static boolean isPlaywrightSession() {
        return PlaywrightDriverMap.getCurrentPlaywrightPage() != null ? true : false;
    }


    /**
     * Appends a node hook to Playwright's cli.js and writes the file back in place. Every failure
     * is logged rather than thrown, and coreFileRewritten is set only after a successful write.
     */
    public static void rewritePlaywrightCoreJSFile(String playwrightPackagePath) {
        try {
            // The version comes from the framework version map under "playwright". Without it
            // nothing is rewritten and the rewrite flag stays false.
            String playwrightVersion = BrowserStackConfig.getInstance().getFrameworkVersionMap().get("playwright");
            if (UtilityMethods.isNullOrEmpty(playwrightVersion)) {
                logger.debug("Unable to detect playwright version, can not set platform details for playwright");
                return;
            }

            // Newer Playwright versions ship cli.js at the package root, older ones under lib/cli.
            final Path playwrightCliJs = UtilityMethods.isComparableVersionLarge(playwrightVersion, "1.42.0") ? Paths.get(playwrightPackagePath, "cli.js") : Paths.get(playwrightPackagePath, "lib", "cli", "cli.js");
            // Whichever layout the version check selects is the only one tried. If that file does
            // not exist, the method logs and returns without writing.
            final String playwrightCliJsFile = playwrightCliJs.toAbsolutePath().toString();
            if(java.nio.file.Files.exists(Paths.get(playwrightCliJsFile))) {
                logger.debug(String.format("Transform %s from playwright core package", playwrightCliJsFile));
                // The file is read and written back with the platform default charset, and the
                // appended hook text is plain ASCII.
                String fileContent = new String(java.nio.file.Files.readAllBytes(Paths.get(playwrightCliJsFile)));

                String platformDetailsDir = getPlaywrightTempDir();
                // Backslashes are doubled because the directory is embedded in a single-quoted
                // JavaScript literal. For example, C:\tmp\bs becomes C:\\tmp\\bs, which node reads
                // back as the original path.
                String platformDetailsDirEscaped = platformDetailsDir.toString().replace("\\", "\\\\");

                // The hook is tied to this exact file,
                // package/lib/server/chromium/crConnection.js. The require in the generated code
                // points at it.
                Path crConnectionSourcePath = Paths.get(playwrightPackagePath).resolve("lib").resolve("server").resolve("chromium").resolve("crConnection.js");

                // crConnection.js is missing in bundled Playwright layouts; the _onMessage hook is skipped there.
                if (!java.nio.file.Files.exists(crConnectionSourcePath)) {
                    logger.debug("SDK-7796: crConnection.js absent (PW>=1.60 bundled layout) — skipping CRConnection _onMessage injection to avoid hanging driver init; session-linking handled via getSessionDetails fallback.");
                } else {
                    // The absolute path goes through updatePathForOS before it is placed inside
                    // the require call.
                    String crConnectionSourcePathEscaped = updatePathForOS(crConnectionSourcePath.toAbsolutePath().toString());
                    StringBuilder contentToWrite = new StringBuilder();
                    // Appended hook: writes messages carrying BrowserStack params to the
                    // platform details file. Wrapped in try/catch so a failing require or
                    // install only logs in node instead of breaking the CLI.
                    {
                        // The generated script replaces CRConnection.prototype._onMessage with a
                        // getter that returns a wrapper. For each message carrying bStackParams,
                        // the wrapper writes the whole message as JSON to
                        // basePwDir/platformDetails_<javaProcessId>_<javaThreadId>.json, with both
                        // ids defaulting to '0' when the environment variables are absent. It then
                        // always calls the original handler with the same arguments. A later
                        // message for the same pair overwrites the file.
                        contentToWrite.append("try {\n");

                        contentToWrite
                        .append("var bstackCrConn;\n")
                        .append(String.format("try { bstackCrConn = require('%s').CRConnection; } catch (bstackErr) { try { console.debug('BrowserStack Automation: CRConnection require failed despite crConnection.js being present; platform-details _onMessage hook skipped (session linking falls back to getSessionDetails): ' + bstackErr); } catch (bstackLogErr) {} }\n", crConnectionSourcePathEscaped))
                        .append("if (bstackCrConn && bstackCrConn.prototype) {\n")
                        .append("var bstackOrigOnMessage = bstackCrConn.prototype._onMessage;\n")
                        .append("Object.defineProperty(bstackCrConn.prototype, '_onMessage', {\n")
                        .append("    get: function () {\n")
                        .append("        return function _onMessage(message) {\n")
                        .append("            try {\n")
                        .append("                if (message && message.bStackParams) {\n")
                        .append("                    const path = require('path');\n")
                        .append("                    const processId = process.pid;\n")
                        .append("                    const javaThreadId = process.env.BSTACK_JAVA_THREAD_ID || '0';\n")
                        .append("                    const javaProcessId = process.env.BSTACK_JAVA_PROCESS_ID || '0';\n")
                        .append(String.format("const basePwDir = '%s';\n", platformDetailsDirEscaped))
                        .append("                    const fileName = `platformDetails_${javaProcessId}_${javaThreadId}.json`;\n")
                        .append("                    const detailsPath = path.join(basePwDir, fileName);\n")
                        .append("                    require('fs').writeFileSync(detailsPath, JSON.stringify(message));\n")
                        .append("                }\n")
                        .append("            } catch (error) {\n")
                        .append("                console.error('BrowserStack Automation might not work as expected. Error writing message to file:', error);\n")
                        .append("            }\n")
                        .append("            return bstackOrigOnMessage.apply(this, arguments);\n")
                        .append("        };\n")
                        .append("    }\n")
                        .append("});\n")
                        .append("}\n")
                        .append("} catch (bstackHookErr) {\n")
                        .append("    console.error('BrowserStack Automation might not work as expected. Error installing CRConnection hook:', bstackHookErr);\n")
                        .append("}\n");
                    }
                    // The hook is appended after a newline at the end of the content just read, so
                    // it runs once the CLI module has loaded its own code.
                    fileContent += "\n" + contentToWrite.toString();
                }

                try {
                    // The write happens even when the crConnection hook was skipped, and the flag
                    // is still set in that case, so no further rewrite is requested.
                    java.nio.file.Files.write(Paths.get(playwrightCliJsFile), fileContent.getBytes());
                    logger.debug("File rewriting done");
                    logger.debug("Platform details written to directory: " + platformDetailsDirEscaped);
                    coreFileRewritten = true;
                } catch (Throwable t) {
                    // Rethrown as a checked Exception only so that the outer catch logs it at
                    // error level. coreFileRewritten stays false.
                    throw new Exception("Unable to re-write file: " + UtilityMethods.getStackTraceAsString(t));
                }
            } else {
                logger.debug("Playwright core file not found, cannot set platform details for Playwright");
            }
        } catch (Throwable t) {
            logger.error("Unable to re-write file: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Handles two message shapes. The first is one carrying bStackParams (from the CDP hook) or
     * bsParams. The second is one with neither key, which is resolved from the thread's endpoint
     * caps only in local-grid mode. It returns null when the params value is null, when local-grid
     * caps are unavailable, and for parameter-less messages in patched BrowserStack mode.
     */
    public static HashMap<String, String> buildPlatformDetailsMap(String playwrightMessage) {
        PlaywrightCurrentPage page = PlaywrightDriverMap.getCurrentPage();
        HashMap<String, String> platformDetails = new HashMap<>();
        String sessionId = "";
        String browserName;
        String platformName = "";
        String platformVersion = "";
        String browserVersion = "";
        // Malformed JSON throws out of this method, since there is no catch here.
        // sendPlatformDetails catches it, while createAndSetPlatformDetails lets it propagate.
        JSONObject playwrightMessageJson = new JSONObject(playwrightMessage);
        boolean bsParamsOnMessage = playwrightMessageJson.keySet().contains("bsParams");
        boolean bStackParamsOnMessage = playwrightMessageJson.keySet().contains("bStackParams");
        // This reads the caps from this thread's stored endpoint and is null when mergeCaps never
        // stored one for this thread.
        JSONObject playwrightCaps = getCapsFromWsEndpoint();
        if(bsParamsOnMessage || bStackParamsOnMessage) {
            // When both keys are present, bStackParams takes precedence over bsParams.
            JSONObject bsParams = bStackParamsOnMessage
                    ? (JSONObject) playwrightMessageJson.get("bStackParams")
                    : (JSONObject) playwrightMessageJson.get("bsParams");
            if (bsParams==null){
                logger.debug("buildPlatformDetailsMap: bsParams/bStackParams present but null — skipping CBT.");
                return null;
            }
            // The sessionId and browserName values must be strings or absent. platformName and
            // platformVersion stay empty strings when platformDetails is missing.
            sessionId = (String) bsParams.get("sessionId");
            browserName = (String) bsParams.get("browserName");
            JSONObject platformDetailsJson = (JSONObject) bsParams.get("platformDetails");
            if (platformDetailsJson != null) {
                platformName = (String) platformDetailsJson.get("platformName");
                platformVersion = (String) platformDetailsJson.get("platformVersion");
            }

            // Messages from the CDP hook carry no initializer, so the version comes from the live
            // page first and then from the "browser_version" cap. It stays an empty string if
            // neither is available.
            if (bStackParamsOnMessage) {
                // CDP path — no initializer; source browser version from page or caps.
                if (page != null && page.getBrowserVersionFromPage() != null) {
                    browserVersion = page.getBrowserVersionFromPage();
                } else if (playwrightCaps != null) {
                    browserVersion = (String) playwrightCaps.get("browser_version");
                }
            } else {
                if (bsParamsOnMessage) {
                    JSONObject initializerFromMessage = (JSONObject) playwrightMessageJson.get("initializer");
                    if (initializerFromMessage != null) {
                        // The initializer's version replaces the default only when present. Its
                        // name is used only when the params gave no browser name.
                        browserVersion = initializerFromMessage.has("version") ? (String) initializerFromMessage.get("version") : browserVersion;
                        browserName = UtilityMethods.isNullOrEmpty(browserName) ? (initializerFromMessage.has("name") ? (String) initializerFromMessage.get("name") : browserName) : browserName;
                    }
                }
            }

            // The browser requested in the caps takes precedence over the one in the message.
            Object capsBrowser = null;
            if (playwrightCaps != null) {
                capsBrowser = playwrightCaps.has("browser") ? playwrightCaps.get("browser")
                        : (playwrightCaps.has("browserName") ? playwrightCaps.get("browserName") : null);
            }
            String capsBrowserStr = capsBrowser != null ? String.valueOf(capsBrowser) : null;
            // An empty caps browser is ignored. For example, caps browser "chrome" with a message
            // naming "chromium" reports "chrome".
            if (!UtilityMethods.isNullOrEmpty(capsBrowserStr)) {
                browserName = capsBrowserStr;
            }
        } else {
            // This branch is the local-grid case, where the config is missing or not patching.
            // Every field except the session id comes from the endpoint caps, and sessionId is an
            // empty string.
            if (!(BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().shouldPatch())) {
                if (playwrightCaps == null) {
                    logger.debug("Couldn't determine platform for local-grid session (wsEndpoint not visible on current thread).");
                    return null;
                }
                logger.trace("Couldn't find platform related details in playwrightMessage: " + playwrightMessage);
                platformDetails.put("sessionId", sessionId);
                platformDetails.put("browserName", (String) playwrightCaps.get("browser"));
                platformDetails.put("platformName", (String) playwrightCaps.get("os"));
                platformDetails.put("platformVersion", (String) playwrightCaps.get("os_version"));
                // The page's reported version wins over the requested "browser_version" cap.
                platformDetails.put("browserVersion", page != null && page.getBrowserVersionFromPage() != null
                        ? page.getBrowserVersionFromPage()
                        : (String) playwrightCaps.get("browser_version"));
                return platformDetails;
            } else {
                // In patched mode a message without BrowserStack params is dropped and null is
                // returned, so no CBT event or fallback update follows. Only its type and guid are
                // logged, with "?" when absent.
                String messageType = playwrightMessageJson.has("type") ? String.valueOf(playwrightMessageJson.get("type")) : "?";
                String messageGuid = playwrightMessageJson.has("guid") ? String.valueOf(playwrightMessageJson.get("guid")) : "?";
                logger.debug("Skipping CBT for non-BrowserStack-params Playwright message in BrowserStack mode (likely an internal default Browser). type={}, guid={}", messageType, messageGuid);
                return null;
            }
        }

        // All five keys are always present in the returned map, though browserName can be null
        // when neither the params, the initializer nor the caps supplied one.
        platformDetails.put("sessionId", sessionId);
        platformDetails.put("browserName", browserName);
        platformDetails.put("platformName", platformName);
        platformDetails.put("platformVersion", platformVersion);
        platformDetails.put("browserVersion", browserVersion);

        return platformDetails;
    }

    /**
     * Fetch the hashed session id for a Playwright page by issuing the
     * <code>getSessionDetails</code> executor.
     *
     * <p>Returns null if the argument is not a Page, if the executor response
     * can't be parsed, or if both hashed_id candidates are absent/null.
     */
    public static String fetchSessionIdViaGetSessionDetails(Object page) {
        if (!(page instanceof Page)) return null;
        try {
            // The executor command is passed as the evaluate argument to a no-op function.
            // Whatever the remote end returns is parsed below.
            final Object rawResult = ((Page) page).evaluate(
                    "_ => {}",
                    "browserstack_executor: {\"action\":\"getSessionDetails\"}");
            if (rawResult == null) return null;
            JSONObject details;
            // Map results are wrapped directly. Any other result must be text that starts with '{'
            // after trimming, or the method returns null without parsing.
            if (rawResult instanceof Map) {
                details = new JSONObject((Map<?, ?>) rawResult);
            } else {
                String s = rawResult.toString();
                if (UtilityMethods.isNullOrEmpty(s) || !s.trim().startsWith("{")) return null;
                details = new JSONObject(s);
            }
            // Prefer a top-level hashed_id, then automation_session.hashed_id.
            if (details.has("hashed_id") && !UtilityMethods.isNullOrEmpty(String.valueOf(details.get("hashed_id"))) && !"null".equals(String.valueOf(details.get("hashed_id")))) {
                return String.valueOf(details.get("hashed_id"));
            }
            if (details.has("automation_session")) {
                Object as = details.get("automation_session");
                // automation_session may arrive as a nested object or as a JSON string, and both
                // forms are parsed.
                JSONObject asJson = as instanceof JSONObject ? (JSONObject) as : new JSONObject(String.valueOf(as));
                if (asJson.has("hashed_id") && !UtilityMethods.isNullOrEmpty(String.valueOf(asJson.get("hashed_id"))) && !"null".equals(String.valueOf(asJson.get("hashed_id")))) {
                    return String.valueOf(asJson.get("hashed_id"));
                }
            }
        } catch (Throwable t) {
            // Evaluation and parse failures are logged at debug and end in the same null result as
            // a missing id.
            logger.debug("fetchSessionIdViaGetSessionDetails: unable to fetch session details via executor (non-fatal): " + t.toString());
        }
        return null;
    }

    /**
     * A null result leaves the previous fallback unchanged. Parse errors from
     * buildPlatformDetailsMap are not caught here.
     */
    public static void createAndSetPlatformDetails(String playwrightMessage) {
        HashMap<String,String> details = buildPlatformDetailsMap(playwrightMessage);
        if (details != null) {
            finalPlatformDetails = details;
        }
    }

    /**
     * Register platform details under a specific test UUID so later calls
     * to {@link #getCloudProviderInfo(String)} for the same test UUID return
     * THIS test's values, not whichever writer ran last.
     */
    public static void storePlatformDetailsForTest(String testUuid, HashMap<String, String> details) {
        // Null arguments are ignored. A second call for the same test UUID replaces that test's
        // earlier details.
        if (testUuid == null || details == null) return;
        platformDetailsByTest.put(testUuid, details);
        // Also update the global fallback.
        finalPlatformDetails = details;
    }

    /**
     * Falls back to the global details when the UUID is null or has no entry. The global map
     * starts empty, so before any writer runs every field is sent as an empty string.
     */
    public static HashMap<String, String> getPlatformDetailsForTest(String testUuid) {
        if (testUuid == null) return finalPlatformDetails;
        HashMap<String, String> details = platformDetailsByTest.get(testUuid);
        return details != null ? details : finalPlatformDetails;
    }

    /**
     * Build the `cloud_provider_info` payload for the given platform details and
     * config. Returns null if there's no provider info available.
     */
    private static browserstack.shaded.org.json.simple.JSONObject buildCloudProviderInfo(HashMap<String, String> platformDetails, BrowserStackConfig config) {
        // Produces {<provider>: {capabilities: {}, product: "automate", session_id, browser,
        // platform, platform_version, browser_version}}, with each missing detail key sent as an
        // empty string. For example, details {sessionId: "s1"} under a patched config give
        // {"browserstack": {..., "session_id": "s1", "browser": "", ...}}.
        browserstack.shaded.org.json.simple.JSONObject cloudProviderObject = new browserstack.shaded.org.json.simple.JSONObject();
        browserstack.shaded.org.json.simple.JSONObject cloudProviderInfo = new browserstack.shaded.org.json.simple.JSONObject();
        try {
            cloudProviderObject.put("capabilities", new browserstack.shaded.org.json.simple.JSONObject());
            cloudProviderObject.put("product","automate");
            cloudProviderObject.put("session_id", platformDetails.getOrDefault("sessionId", ""));
            cloudProviderObject.put("browser", platformDetails.getOrDefault("browserName", ""));
            cloudProviderObject.put("platform", platformDetails.getOrDefault("platformName", ""));
            cloudProviderObject.put("platform_version", platformDetails.getOrDefault("platformVersion", ""));
            cloudProviderObject.put("browser_version", platformDetails.getOrDefault("browserVersion", ""));
            // The provider key comes from the thread's endpoint and the config through
            // getCloudProvider.
            cloudProviderInfo.put(getCloudProvider(config), cloudProviderObject);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n["+ Instant.now().toString() +"][ OBSERVABILITY ] " + "Exception in populating platform details : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
        // The outer object is empty only when something before this put threw, for example null
        // platform details. In that case null is returned instead of an empty payload.
        if (cloudProviderInfo.isEmpty()) {
            logger.debug("No cloud provider details found, unable to send CBT Info");
            return null;
        }
        return cloudProviderInfo;
    }

    /**
     * Looks up the current thread's test UUID and returns its
     * cloud_provider_info, for callers without an explicit test UUID.
     */
    public static browserstack.shaded.org.json.simple.JSONObject getCloudProviderInfo() {
        String testUuid = CurrentTestMap.getTestForCurrentThread();
        if (testUuid == null) {
            // No test mapped to this thread: the last-written finalPlatformDetails is used,
            // which may belong to another session.
            logger.debug("getCloudProviderInfo() called without test_run_uuid — falling back to last-writer-wins finalPlatformDetails. Under PPP>1 this may attribute CBT to the wrong session. See SDK-4973-followup.");
        }
        return getCloudProviderInfo(testUuid);
    }

    /**
     * A null config is passed through, and getCloudProvider then reports "local_grid".
     */
    public static browserstack.shaded.org.json.simple.JSONObject getCloudProviderInfo(String testUuid) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        HashMap<String, String> platformDetails = getPlatformDetailsForTest(testUuid);
        return buildCloudProviderInfo(platformDetails, config);
    }

    public static void sendPlatformDetails(String playwrightMessage) {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            // Capture the test UUID of the calling thread.
            String testUuid = CurrentTestMap.getTestForCurrentThread();
            // Details are built before the UUID check, so even a thread without a test still
            // refreshes the global fallback.
            HashMap<String, String> platformDetails = buildPlatformDetailsMap(playwrightMessage);
            if (platformDetails == null) {
                logger.debug("sendPlatformDetails: Could not build platform details (no caps).");
                return;
            }
            // Without a test UUID no event is sent, because the payload's test_run needs a uuid.
            if (testUuid == null) {
                // No test mapped to this thread: only keep the details as the global fallback.
                finalPlatformDetails = platformDetails;
                logger.debug("sendPlatformDetails: Can't send CBT info, test is not found");
                return;
            }
            // The details are stored before the payload is built, so a later getCloudProviderInfo
            // for this test returns them even if sending fails or is skipped.
            storePlatformDetailsForTest(testUuid, platformDetails);
            browserstack.shaded.org.json.simple.JSONObject cloudProviderInfo = buildCloudProviderInfo(platformDetails, config);
            browserstack.shaded.org.json.simple.JSONObject testRun = new browserstack.shaded.org.json.simple.JSONObject();
            if (cloudProviderInfo == null) {
                logger.debug("No cloud provider details found, unable to send CBT Info");
                return;
            }
            // The event has the shape {event_type: "CBTSessionCreated", test_run: {integrations:
            // <cloud provider info>, uuid: <test UUID>}}.
            testRun.put("integrations", cloudProviderInfo);
            testRun.put("uuid", testUuid);
            browserstack.shaded.org.json.simple.JSONObject playwrightCbt = new browserstack.shaded.org.json.simple.JSONObject();
            playwrightCbt.put("event_type", "CBTSessionCreated");
            playwrightCbt.put("test_run", testRun);
            // With no config the details stay stored and the event is simply not sent.
            if (config == null) return;
            Listener.getInstance().cbtSessionCreated(playwrightCbt);
        } catch (Throwable t) {
            // Any failure, including a malformed message, is logged at error level and not
            // rethrown.
            logger.error("Unable to parse params from playwright message : " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * The argument must be a BrowserContext, otherwise the cast throws. All contexts of its
     * browser are scanned in order, and the first context that has pages decides the result: its
     * first about:blank page, or else its first page. Later contexts are not examined, and null is
     * returned only when no context has any page.
     */
    public static Page getCurrentPage(Object context) {
        java.util.List<BrowserContext> childContext = ((BrowserContext)context).browser().contexts();
        if (!childContext.isEmpty()) {
            for (BrowserContext browserContext : childContext) {
                if (!browserContext.pages().isEmpty()) {
                    for (Page browserContextPage : browserContext.pages()) {
                        if ("about:blank".equals(browserContextPage.url())) {
                            logger.debug("valid page found with about:blank url");
                            return browserContextPage;
                        }
                    }
                    return browserContext.pages().get(0);
                }
            }
        }
        logger.error("No context or page found");
        return null;
    }

    public static String mergeCaps(String wsEndpoint) {
        try {
            JSONObject caps = getPlaywrightCaps();
            // Expects an endpoint of the form <url>?caps=<url-encoded JSON>. Only the first two
            // pieces of the split are used.
            String[] temp = wsEndpoint.split("\\?caps=");

            // Without a caps segment the endpoint is returned unchanged and the thread's stored
            // URL is not updated.
            if (temp.length < 2) {
                logger.debug("Can't determine cdp endpoint from wsEndpoint: " + wsEndpoint);
                return wsEndpoint;
            }

            String url = temp[0];
            // Endpoints whose host part does not contain the platform's domain are returned
            // unchanged, so SDK caps are never sent to other grids.
            if (!url.contains("browserstack.com")) {
                logger.debug("Skipping adding browserstackSDK caps as not browserstack url " + url);
                return wsEndpoint;
            }

            String encodedCaps = temp[1];
            String capsString = URLDecoder.decode(encodedCaps, "utf-8");

            JSONObject capabilitiesJSON = new JSONObject(capsString);

            // SDK caps overwrite user caps with the same key, so for example a user "browser" is
            // replaced when the config defines one.
            for (String key : caps.keySet()) {
                capabilitiesJSON.put(key, caps.get(key));
            }
            // Flattening runs after the merge, so network log options from either source are
            // turned into dotted caps.
            applyNetworkLogsOptions(capabilitiesJSON);

            encodedCaps = URLEncoder.encode(capabilitiesJSON.toString(), "utf-8");
            String finalWSEndpoint = url + "?caps=" + encodedCaps;
            logger.debug("Final wsEndpoint is  " + url);
            // Stored per thread so that later platform-detail and provider lookups on this thread
            // see the merged caps.
            setWsUrl(finalWSEndpoint);
            return finalWSEndpoint;
        } catch (Exception e) {
            logger.debug("exception in merging Playwright caps: " + UtilityMethods.getStackTraceAsString(e));
            return wsEndpoint;
        }
    }
    
    public static void setWsUrl(String finalWsUrl) {
        wsUrl.set(finalWsUrl);
    }

    public static String getWsUrl() {
        return wsUrl.get();
    }

    /**
     * Decodes the caps segment of this thread's stored endpoint. It returns null when no URL is
     * stored, when there is no caps segment, or when the decoded text is not a JSON object.
     */
    public static JSONObject getCapsFromWsEndpoint() {
        String finalWsUrl = getWsUrl();
        if (finalWsUrl == null) return null;
        try {
            String[] temp = finalWsUrl.split("\\?caps=");
            String jsonString;
             if (temp.length >= 2){
                 String encodedCaps = temp[1];
                 jsonString = URLDecoder.decode(encodedCaps, "utf-8");
                }
             else {
                 throw new Exception("Can't determine cdp endpoint from wsEndpoint");
             }
             return new JSONObject(jsonString);
         } catch (Throwable t) {
            // Only the part before the caps segment is logged, so the caps, which include the
            // username and access key in automation mode, stay out of the log.
            logger.debug("Unable to get caps from finalWsUrl: " + finalWsUrl.split("\\?caps=")[0] + " Stacktrace: " + UtilityMethods.getStackTraceAsString(t));
        }
        return null;
    }

    /**
     * Decides the provider key. With no stored URL the result is "browserstack" only when a config
     * exists and shouldPatch() is true. With a URL it is "browserstack" when a config exists and
     * either the host part contains "browserstack" or shouldPatch() is true. A null config always
     * gives "local_grid".
     */
    public static String getCloudProvider(BrowserStackConfig config) {
        String finalWsUrl = getWsUrl();
        if (finalWsUrl == null) {
            return config != null && config.shouldPatch()
                ? "browserstack"
                : "local_grid";
        }
        String[] arr = finalWsUrl.split("\\?caps=");
        return (config != null && (arr[0].contains("browserstack") || config.shouldPatch()))
            ? "browserstack"
            : "local_grid";
    }

    /**
     * Only JSON objects and Maps are accepted. Strings and every other type give null, so JSON
     * text stored as a string is ignored.
     */
    private static JSONObject toJsonObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        return null;
    }

    /**
     * Flattens user-supplied {@code networkLogsOptions} into dotted
     * {@code browserstack.networkLogsOptions.*} caps. The options are taken from
     * the top-level key, else from its JSON-wire key, else from
     * {@code bstack:options}; the top-level and JSON-wire keys are then removed.
     */
    private static void applyNetworkLogsOptions(JSONObject caps) {
        HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
        JSONObject networkLogsOptions = toJsonObject(caps.opt("networkLogsOptions"));
        String jsonWireKey = jsonWireHashMap.get("networkLogsOptions");
        if (networkLogsOptions == null && jsonWireKey != null) {
            networkLogsOptions = toJsonObject(caps.opt(jsonWireKey));
        }
        JSONObject bstackOpts = toJsonObject(caps.opt("bstack:options"));
        if (networkLogsOptions == null && bstackOpts != null) {
            networkLogsOptions = toJsonObject(bstackOpts.opt("networkLogsOptions"));
        }
        if (networkLogsOptions == null) {
            return;
        }

        // For example, {"captureContent": true} becomes the cap
        // "browserstack.networkLogsOptions.captureContent": true.
        for (String suffix : networkLogsOptions.keySet()) {
            caps.put("browserstack.networkLogsOptions." + suffix, networkLogsOptions.get(suffix));
        }
        // A copy found inside bstack:options is left in place. Only the top-level and JSON-wire
        // keys are removed.
        caps.remove("networkLogsOptions");
        if (jsonWireKey != null) caps.remove(jsonWireKey);
    }

    /**
     * Applies the launch-time caps transformations: the accessibility check on
     * the launch caps, then {@link #applyNetworkLogsOptions(JSONObject)}.
     */
    private static void applyAccessibilityCaps(JSONObject caps) {
        // The accessibility check runs before flattening, so it sees the caps as they were before
        // network log options were rewritten.
        AccessibilityUtilityMethods.checkLaunchCapsForAccessibility(caps);
        applyNetworkLogsOptions(caps);
    }

    /**
     * Flattens a nested accessibility options map into dotted caps, using key_arr as a stack of
     * path segments. For example, key "accessibilityOptions" with {wcagVersion: "x",
     * includeIssueType: {bestPractice: true}} yields "accessibilityOptions.wcagVersion" and
     * "accessibilityOptions.includeIssueType.bestPractice". Each dotted key is replaced by its
     * JSON-wire mapping when one exists.
     */
    public static void setAccessibilityOptions(JSONObject caps, String key, Object value) {
        BrowserStackConfig.getInstance();
        HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
        ArrayList<String> key_arr = new ArrayList<String>(Collections.singletonList(key));

        // The value must be a HashMap; the caller checks this before calling.
        HashMap<String,Object> map = (HashMap<String, Object>) value;
        map.forEach((k,v) -> {
            key_arr.add(k);
            // Only includeIssueType goes one level deeper. Every other entry is written directly,
            // with a nested map written as its value rather than flattened.
            if (Objects.equals(k, "includeIssueType")) {
                HashMap<String, String> issueTypeMap = (HashMap<String, String>) v;
                issueTypeMap.forEach((type, mode) -> {
                    key_arr.add(type);
                    String complexKey = String.join(".", key_arr);
                    caps.put(
                        jsonWireHashMap.containsKey(complexKey)
                            ? jsonWireHashMap.get(complexKey)
                            : complexKey, mode);
                    // Pops the issue type so the next type is joined onto the same parent path.
                    key_arr.remove(key_arr.size() -1);
                });
            }
            else {
                String complexKey = String.join(".", key_arr);
                caps.put(
                    jsonWireHashMap.containsKey(complexKey)
                        ? jsonWireHashMap.get(complexKey)
                        : complexKey, v);
            }
            // Pops this entry's key so the stack holds only the root key again for the next entry.
            key_arr.remove(key_arr.size() -1);
          });
    }

    /**
     * Uses one of three sources. With the SDK CLI running, caps come from the automation
     * framework's driver caps. With BrowserStack automation disabled, only four JSON-wire-keyed
     * caps are sent. Otherwise caps are built from credentials, local settings, the config
     * capabilities and the selected platform.
     */
    public static JSONObject getPlaywrightCaps() {
        JSONObject caps = new JSONObject();
        SdkCLI sdkCLI = SdkCLI.getInstance();
        if (sdkCLI.isRunning()) {
            HashMap<String, Object> hookParams = new HashMap<>();
            hookParams.put("hook", "PRE");
            hookParams.put("frameworkState", "CREATE");
            // The CREATE/PRE event is tracked before the driver caps are read.
            sdkCLI.getAutomationFramework().trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, hookParams);
            Object driverCaps = sdkCLI.getAutomationFramework().getDriverCaps();
            // LinkedHashMap caps are converted to a JSON object. Any other value is cast to
            // JSONObject below, and these CLI returns skip the redacted debug log at the end.
            if (driverCaps instanceof java.util.LinkedHashMap) {
                JSONObject jsonCaps = new JSONObject((java.util.LinkedHashMap) driverCaps);
                applyAccessibilityCaps(jsonCaps);
                return jsonCaps;
            }
            applyAccessibilityCaps((JSONObject) driverCaps);
            return (JSONObject) driverCaps;
        } else {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            // With automation disabled, the caps carry the SDK marker, automation=false, the build
            // hashed id and a copy of the product map, all under their JSON-wire names. This path
            // returns before the accessibility and network-log processing.
            if (!config.isBStackAutomationEnabled()) {
                HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
                caps.put(jsonWireHashMap.get("browserstackSDK"), config.getBrowserstackSDK());
                caps.put(jsonWireHashMap.get("browserstackAutomation"), false);
                caps.put(jsonWireHashMap.get("testhubBuildUuid"), Config.getInstance().getBuildHashedId());
                caps.put(jsonWireHashMap.get("buildProductMap"), new HashMap<>(TestHubUtils.getProductMap()));
                return caps;
            }
            caps.put("browserstack.username", config.getUserName());
            caps.put("browserstack.accessKey", config.getAccessKey());
            caps.put("browserstack.testhubBuildUuid", Config.getInstance().getBuildHashedId());
            caps.put("browserstack.buildProductMap", new HashMap<>(TestHubUtils.getProductMap()));

            // Skips a missing identifier and also the literal text "null", compared ignoring case.
            if (config.getBuildIdentifier() != null && !config.getBuildIdentifier().equalsIgnoreCase("null")) {
                caps.put("browserstack.buildIdentifier", config.getBuildIdentifier());
            }

            // Local settings are added only when the local flag is true. The identifier is added
            // only if either source has one.
            if (UtilityMethods.castNullToBoolean(config.getBrowserstackLocal())) {
                caps.put("browserstack.local", config.getBrowserstackLocal());
                if ((LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null) ||
                        (config.getBrowserStackLocalOptions() != null && config.getBrowserStackLocalOptions().get("localIdentifier") != null)) {
                    // The value is read from the local options when set there, else from LocalFactory.
                    caps.put("browserstack.localIdentifier",
                            config.getBrowserStackLocalOptions() != null && config.getBrowserStackLocalOptions().get("localIdentifier") != null
                                    ? config.getBrowserStackLocalOptions().get("localIdentifier")
                                    : LocalFactory.getInstance().getLocalIdentifier());
                }
            }

            Map<String, Object> capabilities = config.getCapabilities();


            // Config capabilities are copied with their JSON-wire names. The build and project
            // names are also written under "build" and "project", and the comparisons use the key
            // after mapping.
            capabilities.forEach((nnKey, value) -> {
                HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
                String key = jsonWireHashMap.containsKey(nnKey) ? jsonWireHashMap.get(nnKey) : nnKey;
                if (Objects.equals(key, "buildName")) {
                    caps.put("build", value.toString());
                    caps.put(key, value.toString());
                }
                else if (Objects.equals(key, "projectName")) {
                    caps.put("project", value.toString());
                    caps.put(key, value.toString());
                }
                else if (Objects.equals(key, "accessibilityOptions") && value instanceof HashMap)
                {
                    setAccessibilityOptions(caps, key, value);
                }
                else {
                    // Booleans, lists and JSON objects built from maps keep their structure. Every
                    // other value is stored as its toString() form, for example a number 5 becomes
                    // "5".
                    if (value instanceof Boolean) {
                        caps.put(key, value);
                    } else if (value instanceof HashMap) {
                        HashMap<String, Object> j = (HashMap<String, Object>) value;
                        JSONObject json = new JSONObject(j);
                        caps.put(key, json);
                    } else if (value instanceof ArrayList) {
                        caps.put(key, value);
                    } else {
                        caps.put(key, value.toString());
                    }
                }
            });

            //Add caps specific to Automate sessions from BrowserStackConfig instance
            String idx = "0";
            // The environment variable takes precedence over the system property, and the default
            // is platform 0.
            if (System.getenv("platformIndex") != null) {
                idx = System.getenv("platformIndex");
            } else if (System.getProperty("platformIndex") != null) {
                idx = System.getProperty("platformIndex");
            }
            if (config.getPlatforms() != null && !config.getPlatforms().isEmpty()) {
                // The index must parse as an int within the platform list, otherwise parseInt or
                // get throws out of this method.
                Platform platform = config.getPlatforms().get(Integer.parseInt(idx));
                if (platform.getOs() != null)
                    caps.put("os", platform.getOs());
                if (platform.getOsVersion() != null)
                    caps.put("os_version", platform.getOsVersion());

                // The browser is written under both "browser" and "browserName", since readers in
                // this class check "browser" first and then "browserName".
                caps.put("browser", platform.getBrowser());
                caps.put("browserName", platform.getBrowser());
                caps.put("browser_version", platform.getBrowserVersion());

                Map<String, Object> platformCapabilities = platform.getCapabilities();
                // Platform capabilities are applied after the global ones, so they win on
                // duplicate keys, with the same JSON-wire mapping and value rules.
                platformCapabilities.forEach((key, value) -> {
                    HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
                    key = jsonWireHashMap.containsKey(key) ? jsonWireHashMap.get(key) : key;
                    if (value instanceof Boolean) {
                        caps.put(key, value);
                    } else if (value instanceof HashMap) {
                        HashMap<String, Object> j = (HashMap<String, Object>) value;
                        JSONObject json = new JSONObject(j);
                        caps.put(key, json);
                    } else if (value instanceof ArrayList) {
                        caps.put(key, value);
                    } else {
                        caps.put(key, value.toString());
                    }
                });
            }
        }

        // Only the automation-enabled non-CLI path reaches this point. The other paths returned
        // earlier.
        applyAccessibilityCaps(caps);

        // Log a copy without the access key.
        JSONObject loggedCaps = new JSONObject();
        for (String key : caps.keySet()) {
            if (!"browserstack.accessKey".equals(key)) {
                loggedCaps.put(key, caps.get(key));
            }
        }
        logger.debug("Final Playwright caps created: " + String.valueOf(loggedCaps));
        return caps;
    }
    
    /**
     * Checks if accessibility is supported on the current platform.
     * Uses AccessibilityUtilityMethods.isBrowserSupportedForAccessibility()
     * and AccessibilityUtilityMethods.validateBrowserAndVersion() for browser validation.
     * Caps are read from SdkCLI.getInstance().getAutomationFramework().getDriverCaps()
     * 
     * @return true if the platform is supported for accessibility, false otherwise
     */
    public static boolean isPlatformSupportedForAccessibility() {
        try {
            // Get caps from SdkCLI (same source Playwright uses)
            SdkCLI sdkCLI = SdkCLI.getInstance();
            // Without the CLI there are no driver caps to inspect, so the result is false
            // regardless of the config.
            if (!sdkCLI.isRunning()) {
                logger.debug("isPlatformSupportedForAccessibility: CLI is not running");
                return false;
            }

            Object driverCaps = sdkCLI.getAutomationFramework().getDriverCaps();
            if (driverCaps == null) {
                logger.debug("isPlatformSupportedForAccessibility: Driver caps is null");
                return false;
            }

            // Convert caps to JSONObject if needed
            JSONObject capsJson;
            // Only LinkedHashMap and JSONObject caps are understood. Any other type is reported as
            // unsupported.
            if (driverCaps instanceof java.util.LinkedHashMap) {
                capsJson = new JSONObject((java.util.LinkedHashMap) driverCaps);
            } else if (driverCaps instanceof JSONObject) {
                capsJson = (JSONObject) driverCaps;
            } else {
                logger.debug("isPlatformSupportedForAccessibility: Driver caps type not supported: " + driverCaps.getClass().getName());
                return false;
            }

            // Extract browser name from caps (Playwright uses "browser" or "browserName")
            String browser = null;
            // As in the caps this class builds, "browser" takes precedence over "browserName".
            if (capsJson.has("browser")) {
                browser = capsJson.optString("browser");
            } else if (capsJson.has("browserName")) {
                browser = capsJson.optString("browserName");
            }
            
            if (UtilityMethods.isNullOrEmpty(browser)) {
                logger.debug("isPlatformSupportedForAccessibility: Browser name not found in caps, returning false");
                return false;
            }
            
            // Check if browser is supported using AccessibilityUtilityMethods
            if (!AccessibilityUtilityMethods.isBrowserSupportedForAccessibility(browser)) {
                logger.debug("isPlatformSupportedForAccessibility: browser not supported for accessibility: " + String.valueOf(browser));
                return false;
            }

            // Extract browser version from caps (Playwright uses "browser_version" or "browserVersion")
            String browserVersion = null;
            if (capsJson.has("browser_version")) {
                Object versionObj = capsJson.get("browser_version");
                // Numeric versions are turned into text, so 120 becomes "120" and 120.5 becomes
                // "120.5". Other values go through optString.
                browserVersion = (versionObj instanceof Number 
                    ? String.valueOf(versionObj)
                    : capsJson.optString("browser_version"));
            } else if (capsJson.has("browserVersion")) {
                Object versionObj = capsJson.get("browserVersion");
                browserVersion = (versionObj instanceof Number
                    ? String.valueOf(versionObj)
                    : capsJson.optString("browserVersion"));
            }

            if (UtilityMethods.isNullOrEmpty(browserVersion)) {
                logger.debug("isPlatformSupportedForAccessibility: Browser version not found in caps, returning false");
                return false;
            }

            // Validate browser and version using AccessibilityUtilityMethods.validateBrowserAndVersion()
            AccessibilityUtilityMethods.BrowserValidationResult validationResult = 
                AccessibilityUtilityMethods.validateBrowserAndVersion(browser, browserVersion, Constants.InfrastructureType.BROWSERSTACK_HUB);
            
            if (!validationResult.isValid) {
                logger.debug("isPlatformSupportedForAccessibility: {}", validationResult.errorMessage);
                return false;
            }

            // If all checks pass, browser is supported
            return true;
        } catch (Throwable t) {
            // Any failure during the checks gives false, so accessibility is treated as
            // unsupported rather than interrupting the run.
            logger.error("isPlatformSupportedForAccessibility: Error checking browser compatibility: " + UtilityMethods.getStackTraceAsString(t));
            return false;
        }
    }
}
