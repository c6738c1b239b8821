/*
 * Runs the configured Gradle tasks for one platform index through the Gradle Tooling API and
 * records the result as a Gradle exit code. It can also stop running Gradle processes from the
 * operating system. main reads task arguments and settings from the shared config, then cleans and
 * recreates a build directory for that index. It connects to the project in the working directory
 * and runs the tasks with the given environment. Build output and errors go to the console and to
 * one shared log file through two TeeOutputStream instances that share one closed flag.
 */
package com.browserstack;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.plexus.util.FileUtils;
import org.gradle.tooling.BuildException;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.GradleConnectionException;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;

public class GradleTaskExecutor {

    /**
     * Holds the connection from the latest main call as shared static state, and main's finally
     * block closes it.
     */
    private static ProjectConnection connection = null;
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(GradleTaskExecutor.class);
    /**
     * Java home of the running JVM, which is passed to the launched build so Gradle runs on the
     * same runtime.
     */
    private static String javaHome = System.getProperty("java.home");

    /**
     * Polls once a second by running "ps -p" with the pid, and treats any output line containing
     * the pid as proof the process is still alive. It returns after a run prints no such line, and
     * an IO error or interrupt ends the wait after logging.
     */
    private static void waitForProcessTermination(String pid) {
        try {
            boolean isProcessRunning = true;
            while (isProcessRunning) {
                Process checkProcess = Runtime.getRuntime().exec("ps -p " + pid);
                BufferedReader checkReader = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()));
                String checkLine;
                // Reset before each scan so that a run with no matching line ends the outer loop.
                isProcessRunning = false;
                while ((checkLine = checkReader.readLine()) != null) {
                    if (checkLine.contains(pid)) {
                        isProcessRunning = true;
                        break;
                    }
                }
                checkProcess.waitFor();
                if (isProcessRunning) {
                    // Wait for 1 second before checking again
                    Thread.sleep(1000);
                }
            }
            logger.debug("Gradle Process with PID " + pid + " has terminated gracefully.");
        } catch (IOException | InterruptedException e) {
            logger.error("Error occurred while trying to wait for process termination : " + e.toString());
        }
    }

    // This method kills the gradle process gracefully, checking every second
    public static void killGradleGracefully(int gradleExitCode) {
        try {
            // Lowercased so names such as "Windows 10" match "win".
            String OS = System.getProperty("os.name").toLowerCase();
            // Windows case
            if (OS.contains("win")) {
                // Asks wmic for the process ids of java.exe processes whose command line contains
                // the Gradle app-name property, which prints a header line followed by the ids.
                Process process = Runtime.getRuntime().exec("wmic process where \"caption='java.exe' and commandline like '%Dorg.gradle.appname=gradle%'\" get processid");
                process.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only all-digit lines are ids, so the header and blank lines are skipped;
                    // each kill is followed by a wait, so processes are stopped one after another.
                    if (line.trim().matches("\\d+")) {
                        // Found processId, now kill it
                        Runtime.getRuntime().exec("taskkill /PID " + line.trim());
                        GradleTaskExecutor.waitForProcessTermination(line.trim());
                    }
                }
                // Returns so the Unix branch below never runs on Windows.
                return;
            }
            
            // macOS/Linux case
            ProcessBuilder processBuilder = new ProcessBuilder("pgrep", "-f", "Dorg.gradle.appname=gradle");
            // pgrep -f matches against the full command line and prints one pid per line.
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Found processId, now kill it
                Runtime.getRuntime().exec("kill -s SIGTERM " + line.trim() + " && (exit " + gradleExitCode + ")");
                GradleTaskExecutor.waitForProcessTermination(line.trim());
            }
            process.waitFor();
        } catch (Throwable e) {
            // Every failure, Errors included, is logged and swallowed, so callers never get an
            // exception from this method.
            logger.error("Error occurred while attempting to kill Gradle process gracefully : " + e.toString());
        }
    }

    /**
     * Every exit path sets the Gradle exit code: 0 on success or when no task is left, and 1 on a
     * connect failure, a build failure or any other throwable. The whole envs map is also handed
     * to the build as its environment.
     */
    public static void main(Map<String, String> envs) {
        try {
            logger.debug("Starting GradleTaskExecutor with platform index: {}", envs.get("platformIndex"));
            
            /*
            * Get the Config Data
            * */
            JSONObject gradleMConfigData = BrowserStackConfig.getInstance().getGradleMConfig();

            // For example, platformIndex "2" gives user.dir/bstack_build_2, so each platform index
            // writes to its own directory.
            String buildDir = UtilityMethods
                    .getSystemIndependentPath(System.getProperty("user.dir"), "bstack_build_" + envs.get("platformIndex"));

            // Passed to Gradle as an argument that points the project's buildDir property at this
            // per-index directory.
            String buildDirArg = UtilityMethods.getSystemIndependentPath("-Dorg.gradle.project.buildDir=" + buildDir);
            String outputLogFileAddr = UtilityMethods.getSystemIndependentPath(buildDir, "bstack_output.log");
            
            // Clean the build directory first
            try {
                // Removes output from earlier runs, and a failed delete only logs a warning.
                FileUtils.deleteDirectory(buildDir);
                logger.debug("Successfully cleaned build directory: {}", buildDir);
            } catch (Exception e) {
                logger.warn("Could not clean build directory: {}, continuing...", e.getMessage());
            }
            
            GradleConnector instanceConnector = GradleConnector.newConnector()
                    .forProjectDirectory(new File(System.getProperty("user.dir")));

            // An empty gradleHome leaves the connector on its default distribution, while a
            // missing key throws here and ends in the Throwable handler with exit code 1.
            if(!gradleMConfigData.get("gradleHome").toString().isEmpty()) {
                logger.info("Using Gradle Installation " + gradleMConfigData.get("gradleHome"));
                instanceConnector.useInstallation(new File(gradleMConfigData.get("gradleHome").toString()));
            }

            try {
                connection = instanceConnector.connect();
                logger.debug("Successfully connected to Gradle");
            } catch (Exception e) {
                logger.error("Failed to connect to Gradle: {}", e.getMessage());
                UtilityMethods.setGradleExitCode(1);
                return;
            }
            BuildLauncher buildLauncher = connection.newBuild();

            JSONArray argsList = (JSONArray) gradleMConfigData.get("taskArgs");

            ArrayList<String> cleanedTaskArgs = new ArrayList<>();

            // Drops every "clean" entry, so ["clean", "test"] becomes ["test"], because the build
            // directory was already cleaned above; a non-string entry throws ClassCastException.
            for (int i = 0; i < argsList.size(); i++) {
                if (!argsList.get(i).equals("clean")) {
                    cleanedTaskArgs.add((String) argsList.get(i));
                }
            }

            // A list that held only "clean", or nothing at all, leaves nothing to run, and that
            // counts as success.
            if (cleanedTaskArgs.isEmpty()) {
                logger.warn("No valid Gradle tasks found to execute, skipping...");
                UtilityMethods.setGradleExitCode(0);
                return;
            }

            buildLauncher.forTasks(cleanedTaskArgs.toArray(new String[0]));
            
            // Add rerun-tasks to force task execution
            buildLauncher.addArguments(buildDirArg, "--rerun-tasks");
            buildLauncher.setEnvironmentVariables(envs);
            
            // Ensure the build directory exists
            File buildDirFile = new File(buildDir);
            // The directory was deleted above and must exist before the log file inside it is
            // opened.
            if (!buildDirFile.exists()) {
                buildDirFile.mkdirs();
                logger.debug("Created build directory: {}", buildDir);
            }
            
            // Both tees write to this one file stream and share one closed flag, so closing either
            // tee stops file writes from both while console output goes on.
            FileOutputStream fileOutputStream = new FileOutputStream(outputLogFileAddr);
            final AtomicBoolean closed = new AtomicBoolean(false);
            TeeOutputStream outputStream = new TeeOutputStream(fileOutputStream, System.out, closed);
            TeeOutputStream errorStream = new TeeOutputStream(fileOutputStream, System.err, closed);

            buildLauncher.setStandardError(errorStream);
            buildLauncher.setStandardOutput(outputStream);
            buildLauncher.setJavaHome(new File(javaHome));

            // Set custom gradle logging level and property in system properties
            System.setProperty("org.gradle.logging.level", gradleMConfigData.get("logLevel").toString());
            
            logger.debug("Starting Gradle build execution...");
            // Blocks until the build ends, and a failing build throws BuildException.
            buildLauncher.run();
            logger.debug("Gradle build completed successfully");
            
            UtilityMethods.setGradleExitCode(0);
        } catch (BuildException e) {
            logger.warn("Gradle build failed for Platform Index: {} - This may be expected in some test scenarios. Error: {}", 
                       envs.get("platformIndex"), e.getMessage());
            UtilityMethods.setGradleExitCode(1);
        } catch (GradleConnectionException e) {
            logger.error("Gradle connection failed for Platform Index: {} - Error: {}", 
                        envs.get("platformIndex"), e.getMessage());
            UtilityMethods.setGradleExitCode(1);
        } catch (Throwable e) {
            UtilityMethods.setGradleExitCode(1);
            logger.error("Unexpected error while spawning gradle platform task for Platform Index : " + envs.get("platformIndex") + ", Stacktrace : " + UtilityMethods.getStackTraceAsString(e));
        } finally {
            // Runs whatever the outcome, and an error while closing is only logged as a warning.
            if (connection != null) {
                try {
                    connection.close();
                    logger.debug("Gradle connection closed successfully");
                } catch (Exception e) {
                    logger.warn("Error closing Gradle connection: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Copies every write and flush to a primary stream and a console stream. Writes to the primary
     * are skipped once the shared flag is set, and console IOExceptions are ignored so that
     * console trouble never stops the log. Each call locks on primaryStream, so tees that share
     * one primary never interleave bytes inside a single write.
     */
    static final class TeeOutputStream
            extends OutputStream {

        private final OutputStream primaryStream;
        private final OutputStream consoleStream;
        /**
         * Shared by every tee over the same primary stream; once it is set, all of them stop
         * writing to that primary.
         */
        private final AtomicBoolean closed;

        TeeOutputStream(OutputStream primaryStream, OutputStream consoleStream, AtomicBoolean closed) {
            this.primaryStream = primaryStream;
            this.consoleStream = consoleStream;
            this.closed = closed;
        }

        @Override
        public final void write(int b) throws IOException {
            synchronized (primaryStream) {
                if (!closed.get()) {
                    primaryStream.write(b);
                }
                try {
                    consoleStream.write(b);
                } catch (IOException e) {
                }
            }
        }

        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
            synchronized (primaryStream) {
                if (!closed.get()) {
                    primaryStream.write(buffer, offset, length);
                }
                try {
                    consoleStream.write(buffer, offset, length);
                } catch (IOException e) {
                }
            }
        }

        @Override
        public final void flush() throws IOException {
            synchronized (primaryStream) {
                if (!closed.get()) {
                    primaryStream.flush();
                }
                try {
                    consoleStream.flush();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public final void close() throws IOException {
            synchronized (primaryStream) {
                // compareAndSet makes sure the primary is closed at most once, even when several
                // tees share the flag.
                if (closed.compareAndSet(false, true)) {
                    primaryStream.close();
                    // consoleStream is left open
                }
            }
        }
    }
}
