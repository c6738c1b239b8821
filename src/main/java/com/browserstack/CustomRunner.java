/*
 * Launches one child test process with a given command line, passes it the run's settings through
 * environment variables, and waits for it to finish. The constructor adapts any debugger-agent
 * argument so that only platform index "0" keeps one. run() builds the environment from the config
 * singletons, then either hands it to the Gradle task executor or starts the command; on Windows
 * it first swaps a long classpath for a temporary pathing jar. A nonzero exit or a caught failure
 * is written into BrowserStackConfig only if no exit code was recorded before, so the first
 * failure's code is kept.
 */
package com.browserstack;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.GetAvailablePort;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class CustomRunner implements Runnable {

    private final String[] command;
    private final String platformIndex;
    private final String localIdentifier;
    private final String buildIdentifier;
    private final String appUrl;
    private final String errorReportsDirectory;
    private final String browserStackDataFile;
    private final String orchestrationDataDir;
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CustomRunner.class);


    /**
     * Each argument containing agentlib:jdwp is handled in place. For platform "0" it becomes a
     * debug agent that listens on a free port and suspends until a debugger attaches. For any
     * other platform it is dropped, so only that one child starts a debug agent. A rewrite for
     * platform "0" also changes the caller's array, since the entry is written before the array is
     * stored.
     */
    public CustomRunner(String[] command, String platformIndex, String localIdentifier, String buildIdentifier, String appUrl, String errorReportsDirectory, String browserStackDataFile, String orchestrationDataDir) {
        for (int i = 0; i < command.length; i++) {
            if (command[i].contains("agentlib:jdwp")) {
                if (Objects.equals(platformIndex, "0")) {
                    command[i] = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:"
                            .concat(String.valueOf(GetAvailablePort.findAvailablePort()));
                } else {
                    // Removal copies every element except index i into an array one shorter, e.g.
                    // [java, -agentlib..., -cp, x] becomes [java, -cp, x]. i is then stepped back
                    // so the element shifted into slot i is checked too.
                    String[] newCommand = new String[command.length - 1];
                    System.arraycopy(command, 0, newCommand, 0, i);
                    System.arraycopy(command, i + 1, newCommand, i, command.length - i - 1);
                    command = newCommand;
                    i--;
                }
            }
        }
        this.command = command;
        this.platformIndex = platformIndex;
        this.localIdentifier = localIdentifier;
        this.buildIdentifier = buildIdentifier;
        this.appUrl = appUrl;
        this.errorReportsDirectory = errorReportsDirectory;
        this.browserStackDataFile = browserStackDataFile;
        this.orchestrationDataDir = orchestrationDataDir;
    }

    public void run() {
        // The map starts as a copy of this process's environment; the puts below add or override
        // entries for the child only.
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        Map<String, String> envVariables = processBuilder.environment();

        // String.valueOf turns a null field into the text "null", so the child always sees these
        // keys set.
        envVariables.put("platformIndex", String.valueOf(platformIndex));
        envVariables.put("localIdentifier", String.valueOf(localIdentifier));
        envVariables.put("buildIdentifier", String.valueOf(buildIdentifier));
        envVariables.put("appUrl", String.valueOf(appUrl));
        envVariables.put("browserstackErrorReportsDirectory", String.valueOf(errorReportsDirectory));
        envVariables.put("browserStackDataFile", String.valueOf(browserStackDataFile));
        envVariables.put("BROWSERSTACK_TEST_ORCHESTRATION_DATA_DIR", String.valueOf(orchestrationDataDir));
        if(!UtilityMethods.isNullOrEmpty(FrameworkDetectionUtils.getAutoDetectedFramework(null))){
            envVariables.put("BROWSERSTACK_DETECTED_FRAMEWORK",FrameworkDetectionUtils.getAutoDetectedFramework(null));
        }
        String hubUrl = UtilityMethods.getHubUrl();
        if (!UtilityMethods.isNullOrEmpty(hubUrl)) {
            logger.debug("Passing Hub Url from Parent Process: {}", hubUrl);
            envVariables.put("BSTACK_AUT_HUB_URL", hubUrl);
        }
        // The list is read by position and must hold at least three entries, or get throws; these
        // lines lie outside the try below.
        ArrayList<String> accessibilityData = AccessibilityUtilityMethods.getAccessibilityAuthData();
        envVariables.put("ACCESSIBILITY_SCANNER_VERSION", String.valueOf(accessibilityData.get(0)));
        envVariables.put("ACCESSIBILITY_JWT_TOKEN", String.valueOf(accessibilityData.get(1)));
        envVariables.put("ACCESSIBILITY_POLLING_TIMEOUT", String.valueOf(accessibilityData.get(2)));
        Config testOpsConfig = Config.getInstance();
        if(testOpsConfig.getAuthToken()!= null){
        	envVariables.put("BROWSERSTACK_TESTHUB_JWT", String.valueOf(testOpsConfig.getAuthToken()));
        }
        if(testOpsConfig.getBuildHashedId()!= null){
        	envVariables.put("OBSERVABILITY_BUILD_HASHED_ID", String.valueOf(testOpsConfig.getBuildHashedId()));
        	envVariables.put("BROWSERSTACK_TESTHUB_UUID", String.valueOf(testOpsConfig.getBuildHashedId()));
        }
        if(UtilityMethods.getPropertyFromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS") != null){
        	envVariables.put("OBSERVABILITY_ALLOW_SCREENSHOTS",UtilityMethods.getPropertyFromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS"));
        }
        
        // Propagate observability settings from BrowserStackConfig
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        envVariables.put("BSTACK_IS_O11Y_ENABLED", String.valueOf(config.isTestOpsSession()));
        
        // For rerun sessions, pass the rerun test file paths to cucumber.features
        if (config.isTestOpsSerenitySession() && config.getRerunTests() != null && !config.getRerunTests().equals("null")) {
            // The literal text "null", like null itself, counts as having no rerun list.
            envVariables.put("cucumber.features", ObservabilityUtilityMethods.getSanitizedRerunFeatures(config.getRerunTests()));
        }
        
        // For Gauge rerun sessions, extract the spec names and pass them via gauge_specs_dir
        if (config.isGaugeTestOpsSession() && config.getRerunTests() != null && !config.getRerunTests().equals("null")) {
            String rerunTestsStr = config.getRerunTests();
            logger.debug("Processing Gauge rerun specs: {}", rerunTestsStr);
            
            // Entries are comma-separated and may carry a suffix after ':'. Only the part before
            // the first ':' is kept, and the names are joined with spaces, e.g. "a.spec:4, b.spec"
            // gives "a.spec b.spec".
            String[] specEntries = rerunTestsStr.split(",");
            StringBuilder specsBuilder = new StringBuilder();
            
            for (String specEntry : specEntries) {
                String[] parts = specEntry.trim().split(":");
                // An entry made only of ':' splits into no parts and is skipped.
                if (parts.length > 0) {
                    String specName = parts[0].trim();
                    if (specsBuilder.length() > 0) {
                        specsBuilder.append(" ");
                    }
                    specsBuilder.append(specName);
                }
            }
            
            // Skipped when every collected name is empty, so gauge_specs_dir is never set to an
            // empty value.
            if (specsBuilder.length() > 0) {
                String gaugeSpecsDir = specsBuilder.toString();
                envVariables.put("gauge_specs_dir", gaugeSpecsDir);
                logger.debug("Set gauge_specs_dir for rerun: {}", gaugeSpecsDir);
            }
        }
        
        // Pass CLI binary session ID and listen address to the child process if set
        String cliBinSessionId = System.getProperty("BROWSERSTACK_CLI_BIN_SESSION_ID");
        if (cliBinSessionId != null && !cliBinSessionId.isEmpty()) {
            envVariables.put("BROWSERSTACK_CLI_BIN_SESSION_ID", cliBinSessionId);
        }
        String cliBinListenAddr = System.getProperty("BROWSERSTACK_CLI_BIN_LISTEN_ADDR");
        if (cliBinListenAddr != null && !cliBinListenAddr.isEmpty()) {
            envVariables.put("BROWSERSTACK_CLI_BIN_LISTEN_ADDR", cliBinListenAddr);
        }

        try {
            // With a Gradle config present, command is never started: the environment map filled
            // above goes to GradleTaskExecutor instead, and no exit code is read on this path.
            JSONObject gradleMConfig = BrowserStackConfig.getInstance().getGradleMConfig();
            if (gradleMConfig != null) {
            	GradleTaskExecutor.main(envVariables);
            }
            else {
              shortenClasspathForWindows(processBuilder);
              // The child shares this process's standard input, output and error, so its test
              // output appears directly in the parent's console.
              processBuilder.inheritIO();
              Process process = processBuilder.start();
              // Blocks this runner's thread until the child exits.
              int exitValue = process.waitFor();
              if (exitValue != 0) {
                  // Only the first nonzero code is recorded; once getExitCodeList() is non-null,
                  // later failures leave it unchanged.
                  if(BrowserStackConfig.getInstance() != null
                          && BrowserStackConfig.getInstance().getExitCodeList() == null) {
                      BrowserStackConfig.getInstance().setExitCodeList(exitValue);
                  }
                  return;
              }
            }
        } catch (Throwable t) {
            // Any failure, including errors, is printed and recorded as a nonzero exit code, so
            // run() never throws.
            t.printStackTrace();
            if (BrowserStackConfig.getInstance() != null
                    && BrowserStackConfig.getInstance().getExitCodeList() == null) {
                // Records 1 under the same first-failure-only rule as above.
                BrowserStackConfig.getInstance().setExitCodeList(1);
            }
        }
    }

    /**
     * On Windows, replaces the value of the first {@code -cp}/{@code -classpath} argument with a
     * temporary "pathing JAR" — a jar whose manifest {@code Class-Path} attribute lists all the
     * classpath entries — so the command line stays short. No-op on non-Windows or if the pathing
     * JAR cannot be built.
     */
    private static void shortenClasspathForWindows(ProcessBuilder processBuilder) {
        // Any os.name containing "win", in any letter case, counts as Windows.
        if (!System.getProperty("os.name").toLowerCase().contains("win")) {
            return;
        }
        List<String> command = processBuilder.command();
        // Stops one short of the end so that i + 1, the classpath value, always exists; a trailing
        // -cp with no value is ignored.
        for (int i = 0; i < command.size() - 1; i++) {
            String token = command.get(i);
            if (!("-classpath".equals(token) || "-cp".equals(token))) {
                continue;
            }
            String originalClasspath = command.get(i + 1);
            try {
                File pathingJar = createPathingJar(originalClasspath);
                if (pathingJar == null) {
                    return;
                }
                // The list from command() is changed in place and set back, so the child starts
                // with the jar path as its whole classpath.
                command.set(i + 1, pathingJar.getAbsolutePath());
                processBuilder.command(command);
                logger.debug(
                        "SDK-6858: replaced {}-char -classpath with pathing JAR {} to avoid the Windows command-line-length limit",
                        originalClasspath.length(), pathingJar.getAbsolutePath());
            } catch (Throwable t) {
                // If the pathing JAR cannot be used, leave the original -classpath untouched.
                logger.debug("SDK-6858: could not build pathing JAR, leaving -classpath unchanged: {}", t.toString());
            }
            // Only the first -cp or -classpath is handled, whether or not the swap worked.
            return;
        }
    }

    /**
     * Packs the given classpath into a temporary "pathing jar" whose manifest {@code Class-Path}
     * lists the classpath entries. Returns the jar, or {@code null} if the classpath has no
     * entries.
     */
    private static File createPathingJar(String classpath) throws IOException {
        // File.pathSeparator is ';' on Windows; empty pieces from doubled or trailing separators
        // are skipped.
        String[] entries = classpath.split(File.pathSeparator);
        StringBuilder classPathAttr = new StringBuilder();
        for (String entry : entries) {
            if (entry == null || entry.isEmpty()) {
                continue;
            }
            File file = new File(entry);
            // Each entry becomes a file: URL, which escapes characters such as spaces, so entries
            // stay separate in the space-delimited Class-Path, e.g. C:\lib\a.jar becomes
            // file:/C:/lib/a.jar.
            String fileUrl = file.toURI().toURL().toString();
            // a directory entry must end with '/' in a jar Class-Path
            if (file.isDirectory() && !fileUrl.endsWith("/")) {
                fileUrl += "/";
            }
            if (classPathAttr.length() > 0) {
                classPathAttr.append(' ');
            }
            classPathAttr.append(fileUrl);
        }
        // With no usable entry there is nothing to list, and the caller keeps the original
        // classpath.
        if (classPathAttr.length() == 0) {
            return null;
        }

        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // The jar manifest format expects Manifest-Version in the main section.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.CLASS_PATH, classPathAttr.toString());

        // The temp file gets a unique name in the default temp directory. It is removed when this
        // JVM exits, and the child reads it while run() is still waiting on it, before that exit.
        File pathingJar = File.createTempFile("browserstack-classpath", ".jar");
        pathingJar.deleteOnExit();
        // Closing the stream at the end of the try writes the manifest and finishes the jar.
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(pathingJar), manifest)) {
            // only the manifest is written; the jar has no other entries
        }
        return pathingJar;
    }

}
