/*
 * Handles Cucumber step events and reporter file naming for the BrowserStack SDK. When the SDK CLI
 * is running with a CucumberFramework, step start and finish are forwarded to it as STEP events
 * and nothing else happens; otherwise the current thread's TestNG remote driver gets session
 * annotations, error messages, status and session-name updates. Reporter output paths are
 * rewritten with a per-thread or per-platform suffix, and each rename is recorded in the shared
 * reporters map under its reporter id and original path. Rerun builds narrow the cucumber.features
 * system property, and JSON report copies are deleted at shutdown for cucumber-testng runs.
 */
package com.browserstack.utils;

import browserstack.shaded.commons.io.FilenameUtils;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.CucumberFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import io.cucumber.plugin.Plugin;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.TestStepFinished;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Uploading Utility class for Cucumber */
public class CucumberUtilityMethods {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CucumberUtilityMethods.class);

    /**
     * Forwards the raw event as a STEP/POST event when the CLI handles Cucumber; otherwise acts
     * only on pickle steps on a thread that has a registered driver. A failed step appends its
     * error and sets the status to "failed" unconditionally, while a passed step sets "passed"
     * only if no status exists yet, so one earlier failure survives later passing steps.
     */
    public static void testStepFinishedListener(TestStepFinished event) {
        if (SdkCLI.getInstance()
                .isRunning()) { // Capturing events, and saving them in the instance of the test framework
            TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
            if (testFramework instanceof CucumberFramework) {
                event.getResult().getStatus();
                // The message is null for steps that finished without an error.
                String statusMessage =
                        event.getResult().getError() != null
                                ? event.getResult().getError().getMessage()
                                : null;
                ((CucumberFramework) testFramework)
                        .trackEvent(
                                TestFrameworkState.STEP,
                                HookState.POST,
                                "STEP_1",
                                Thread.currentThread().getStackTrace(),
                                statusMessage,
                                event,
                                Instant.now());
                // Returning here keeps the driver-based handling below from also running for the
                // same step.
                return;
            }
        }
        // A null driver means this thread has no remote session, so the method does nothing
        // further.
        TestNgCurrentRemoteWebdriver currentDriver = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver();
        if (currentDriver != null
                && event.getTestStep() instanceof PickleStepTestStep) {

            PickleStepTestStep testStep = (PickleStepTestStep) event.getTestStep();

            try {

                if (event.getResult().getStatus().toString().equals("FAILED")
                        && testStep != null) {

                    String errorMessage =
                            event.getResult().getError().getMessage();
                    // With no message the lowercase status is used instead, giving "failed".
                    if (errorMessage == null) {
                        errorMessage =
                                event.getResult().getStatus().toString().toLowerCase();
                    } else {
                        // Newlines are flattened so the annotation stays on one line, e.g.
                        // "expected 1\nbut 2" becomes "expected 1 but 2" and is shown as "Login -
                        // expected 1 but 2".
                        errorMessage = errorMessage.replace("\n", " ");
                    }
                    String messageToDisplay = testStep.getStep().getText() + " - " + errorMessage;
                    // Annotation depends on shouldPatch, but the error message and failed status
                    // below are recorded either way.
                    if (BrowserStackConfig.getInstance().shouldPatch()) {
                        AutomationUtils.seleniumAnnotate(
                                BrowserStackConfig.getInstance(),
                                messageToDisplay,
                                "error",
                                currentDriver);
                    }
                    currentDriver.addSessionErrorMessage(errorMessage);
                    currentDriver.setSessionStatus("failed");
                } else if (event.getResult()
                                .getStatus()
                                .toString()
                                .equals("PASSED")
                        && currentDriver.getRemoteWebDriver() != null
                        && testStep != null) {
                    String messageToDisplay = testStep.getStep().getText() + " - Passed";
                    if (BrowserStackConfig.getInstance().shouldPatch()) {
                        AutomationUtils.seleniumAnnotate(
                                BrowserStackConfig.getInstance(),
                                messageToDisplay,
                                "info",
                                currentDriver);
                    }
                    // An existing status, such as "failed" from an earlier step, is left as it is.
                    if (currentDriver.getSessionStatus() != null) {
                        return;
                    }
                    currentDriver.setSessionStatus("passed");
                }
            } catch (Throwable e) {
                // Any failure is only logged at debug level so it never interrupts the Cucumber
                // run.
                logger.debug(
                        "Exception in testStepFinishedListener(String): " + UtilityMethods.getStackTraceAsString(e));
            }
        }
    }

    /**
     * String-based variant of the listener above: the CLI path builds step data through
     * newStepData, and the fallback path needs a live remote web driver for both outcomes and a
     * non-null error message before it records a failure.
     */
    public static void testStepFinishedListener(String stepStatus, String errorMessage, String stepName) {

        if (SdkCLI.getInstance()
                .isRunning()) { // Capturing events, and saving them in the instance of the test framework
            TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
            if (testFramework instanceof CucumberFramework) {
                Object stepData =
                        ((CucumberFramework) testFramework).newStepData(stepName, stepStatus, errorMessage);
                ((CucumberFramework) testFramework)
                        .trackEvent(
                                TestFrameworkState.STEP,
                                HookState.POST,
                                "STEP_1",
                                Thread.currentThread().getStackTrace(),
                                errorMessage,
                                stepData,
                                Instant.now());
                return;
            }
        }
        TestNgCurrentRemoteWebdriver currentDriver = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver();
        if (currentDriver != null) {

            try {

                if (stepStatus.equalsIgnoreCase("Failed")
                        && currentDriver.getRemoteWebDriver() != null
                        && errorMessage != null
                        && stepName != null) {

                    errorMessage = errorMessage.replaceAll("\n", " ");
                    String messageToDisplay = stepName + " - " + errorMessage;
                    if (BrowserStackConfig.getInstance().shouldPatch()) {
                        AutomationUtils.seleniumAnnotate(
                                BrowserStackConfig.getInstance(),
                                messageToDisplay,
                                "error",
                                currentDriver);
                    }
                    currentDriver.addSessionErrorMessage(errorMessage);
                    currentDriver.setSessionStatus("failed");
                } else if (stepStatus.equalsIgnoreCase("Passed")
                        && currentDriver.getRemoteWebDriver() != null
                        && stepName != null) {
                    String messageToDisplay = stepName + " - Passed";
                    if (BrowserStackConfig.getInstance().shouldPatch()) {
                        AutomationUtils.seleniumAnnotate(
                                BrowserStackConfig.getInstance(),
                                messageToDisplay,
                                "info",
                                currentDriver);
                    }
                    if (currentDriver.getSessionStatus() != null) {
                        return;
                    }
                    currentDriver.setSessionStatus("passed");
                }
            } catch (Throwable e) {
                logger.debug(
                        "Exception in testStepFinishedListener(String, String, String): "
                                + UtilityMethods.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Inserts a suffix before the extension: with appendThreadId, a base name "report" and
     * extension "json" on thread 12 named "main" give "report-12-main.json"; otherwise the running
     * platform index is appended. On any exception the original path is returned unchanged.
     */
    public static String getUpdatedFileName(String originalPath, String reporterId, boolean appendThreadId) {
        String updatedFile = originalPath;
        try {
            final String format = FilenameUtils.getExtension(originalPath);
            final String baseName = UtilityMethods.getFileName(originalPath, format);
            final String modifiedBaseName;
            if (appendThreadId) {
                modifiedBaseName = baseName + "-" + Thread.currentThread().getId() + "-"
                        + Thread.currentThread().getName();
            } else {
                modifiedBaseName = baseName + "-" + UtilityMethods.getRunningPlatformIndex();
            }
            // String.replace swaps every occurrence of "base.ext" in the path; if that joined name
            // does not occur, the path stays the same but is still recorded below.
            updatedFile = originalPath.replace(String.join(".", baseName, format), String.join(".", modifiedBaseName, format));

            // Locking on UtilityMethods.class makes this check-then-create sequence atomic against
            // other callers holding the same lock, so two threads cannot each create a separate
            // inner map or list.
            synchronized (UtilityMethods.class) {
                if (UtilityMethods.getReportersMap().get(reporterId) == null) {
                    UtilityMethods.getReportersMap().put(reporterId, new HashMap<>());
                }
                if (UtilityMethods.getReportersMap().get(reporterId).get(originalPath)
                        == null) {
                    // The original path is stored first, so each list reads [original, renamed,
                    // ...].
                    ArrayList<String> reportFilesArrayList = new ArrayList<>();
                    reportFilesArrayList.add(originalPath);
                    UtilityMethods.getReportersMap().get(reporterId).put(originalPath, reportFilesArrayList);
                }

                // Every call appends, so repeated calls for the same path and thread add duplicate
                // entries.
                UtilityMethods.getReportersMap()
                        .get(reporterId)
                        .get(originalPath)
                        .add(updatedFile);
            }
        } catch (Throwable e) {
            logger.debug("Error in getting updated cucumber reporter file name {}", e.toString());
        }
        return updatedFile;
    }

    /**
     * Chooses the reporter id from the formatter's simple class name, compared case-insensitively;
     * thread-based suffixes are used for all five known formatters, and null arguments or unknown
     * classes return the path unchanged.
     */
    public static String updateReporterFile(Class<? extends Plugin> classObj, String filePath) {
        if (filePath == null || classObj == null) {
            return filePath;
        }

        if (classObj.getSimpleName().equalsIgnoreCase("JsonFormatter")) {
            return getUpdatedFileName(filePath, "json", true);
        }

        if (classObj.getSimpleName().equalsIgnoreCase("PrettyFormatter")) {
            return getUpdatedFileName(filePath, "pretty", true);
        }

        if (classObj.getSimpleName().equalsIgnoreCase("HtmlFormatter")) {
            try {
                String cucumberCoreVersion =
                        UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "cucumber-core");
                // For cucumber-core versions that isComparableVersionSmall reports as below 5.7.0,
                // the HTML path is kept as is; if the version lookup throws, the method falls
                // through and renames it.
                if (UtilityMethods.isComparableVersionSmall(cucumberCoreVersion, "5.7.0")) {
                    return filePath;
                }
            } catch (Throwable e) {
                logger.debug("Error in returning original argument for HtmlFormatter {}", e.toString());
            }
            return getUpdatedFileName(filePath, "html", true);
        }

        if (classObj.getSimpleName().equalsIgnoreCase("RerunFormatter")) {
            return getUpdatedFileName(filePath, "rerun", true);
        }

        if (classObj.getSimpleName().equalsIgnoreCase("MessageFormatter")) {
            return getUpdatedFileName(filePath, "message", true);
        }
        return filePath;
    }

    /**
     * Handles plugin arguments that start with a reporter prefix from CUCUMBER_REPORTER_LIST,
     * renaming them with the platform-index suffix; arguments without an extension or without a
     * matching prefix come back unchanged.
     */
    public static String updateReporterFile(String filePath) {
        String format = FilenameUtils.getExtension(filePath);
        if (format == null || format.isEmpty()) {
            return filePath;
        }

        // A one-element array lets the lambda assign a result; the empty string means no reporter
        // has matched yet.
        final String[] updatedArgument = {""};
        Arrays.stream(Constants.CUCUMBER_REPORTER_LIST).forEach(reporter -> {
            // The isEmpty check makes the first matching prefix in list order win.
            if (filePath.startsWith(reporter) && updatedArgument[0].isEmpty()) {
                updatedArgument[0] = getUpdatedFileName(filePath, reporter, false);
            }
        });

        if (updatedArgument[0].isEmpty()) {
            return filePath;
        }
        return updatedArgument[0];
    }

    /**
     * If rerun build, set cucumber.features system property to only the tests to rerun
     */
    public static void applyRerunFeatureSelection() {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null) return;

            String rerunTests = config.getRerunTests();
            // The literal string "null" is treated the same as a missing value.
            if (rerunTests == null || rerunTests.isEmpty() || rerunTests.equals("null")) {
                return;
            }

            // An empty sanitized result leaves cucumber.features untouched rather than setting it
            // to an empty selection.
            String sanitizedFeatures = ObservabilityUtilityMethods.getSanitizedRerunFeatures(rerunTests);
            if (sanitizedFeatures == null || sanitizedFeatures.isEmpty()) {
                logger.debug("Rerun feature selection skipped, sanitized features empty for rerunTests={}", rerunTests);
                return;
            }
            // Only Cucumber runs that read their options after this call see the narrowed feature
            // list.
            System.setProperty("cucumber.features", sanitizedFeatures);
            logger.debug("Applied rerun feature selection, cucumber.features={}", sanitizedFeatures);
        } catch (Throwable e) {
            // Errors are logged and swallowed, so a failed selection falls back to the normal
            // feature set.
            logger.debug("Failed to apply rerun feature selection", e);
        }
    }

    /**
     * The CLI path posts a STEP/PRE event with status "STARTED". Otherwise the session is renamed
     * to the current scenario name, or to the step definition name when the thread has no scenario
     * data, but only when the name differs ignoring case, a remote driver exists, the framework is
     * not Cucumber-Serenity and patching is enabled; so steps after the first in a scenario do not
     * rename again.
     */
    public static void testStepStartedListener(String stepDefinitionName) {

        if (SdkCLI.getInstance()
                .isRunning()) { // Capturing events, and saving them in the instance of the test framework
            TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
            if (testFramework instanceof CucumberFramework) {
                Object stepData = ((CucumberFramework) testFramework)
                        .newStepData(stepDefinitionName, "STARTED", null);
                ((CucumberFramework) testFramework)
                        .trackEvent(
                                TestFrameworkState.STEP,
                                HookState.PRE,
                                "STEP_1",
                                Thread.currentThread().getStackTrace(),
                                null,
                                stepData,
                                Instant.now());
                return;
            }
        }
        String sessionName = stepDefinitionName;
        try {
            // Scenario data is read from a thread-local, so each thread sees only its own
            // scenario.
            CucumberContainer currentTest = CurrentCucumberDataMap.currentCucumberTestData.get();
            if (currentTest != null) {
                sessionName = currentTest.getScenarioName();
            }
            TestNgCurrentRemoteWebdriver currentDriver = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver();
            if (currentDriver != null
                    && (currentDriver.getSessionName() == null
                            || !currentDriver.getSessionName().equalsIgnoreCase(sessionName))
                    && currentDriver.getRemoteWebDriver() != null
                    && !BrowserStackConfig.getInstance()
                            .getFramework()
                            .equalsIgnoreCase("Cucumber-Serenity")
                    && BrowserStackConfig.getInstance().shouldPatch()) {
                currentDriver.updateSessionName(sessionName);
            }
        } catch (Throwable e) {

            logger.debug("Exception in existingTestStepStartedLogic: " + UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Only deletes cucumber json reports if automation framework is cucumber testng
     */
    public static void deleteCucumberJSONReports(Map<String, ArrayList<String>> reportersMap) {

        try {
            Path destFile;
            // The framework must equal "cucumber-testng" exactly, including case; a null config
            // does not stop the deletion.
            if (BrowserStackConfig.getInstance() != null && !BrowserStackConfig.getInstance().getFramework().equals("cucumber-testng")) {
                return;
            }
            for (Map.Entry<String, ArrayList<String>> reporterEntry : reportersMap.entrySet()) {
                ArrayList<String> files = reporterEntry.getValue();
                if (!UtilityMethods.isNullOrEmpty(files)) {
                    // Starting at index 1 skips the first entry of each list and deletes only the
                    // entries after it.
                    for (int i = 1; i < files.size(); i++) {
                        destFile = Paths.get(files.get(i));
                        File file = new File(files.get(i));
                        // Files that are already gone are skipped; an I/O error ends the whole
                        // loop and is only logged.
                        if (file.exists()) {
                            Files.deleteIfExists(destFile);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.debug("Error in deleting cucumber json reports in shutdown hook - {}", e.toString());
        }
    }
}
