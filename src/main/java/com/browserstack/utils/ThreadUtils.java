/*
 * Launches one CustomRunner thread per platform, starting at the given platform index. Every
 * thread gets the same process command line and three fresh temp directories: error reports, data
 * file and a general temp directory. Two of the directory paths are also published as system
 * properties. Each thread also gets the local identifier, build identifier and app URL read from
 * the config. The abort-build listener is started before any runner, and SDK_PRE_TEST timing is
 * recorded. The caller then blocks until every thread in the shared static list has finished.
 */
package com.browserstack.utils;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.CustomRunner;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.testOrchestration.TestOrchestrationUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * This class holds the functionality the logic around spawning threads on instances.
 */
public class ThreadUtils {

    /** The threads. */
    private static ArrayList<Thread> threads = new ArrayList<>();

    public static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ThreadUtils.class);


    /**
     * Gets the thread list.
     *
     * @return the thread list
     */
    public static ArrayList<Thread> getThreadList() {
        return threads;
    }

    /**
     * Sets the thread list.
     *
     * @param threadsList the new thread list
     */
    public static void setThreadList(ArrayList<Thread> threadsList) {
        // Replaces the shared list. Later spawns append to it and then join every thread it holds,
        // including threads from earlier calls; joining a finished thread returns at once.
        threads = threadsList;
    }

    /**
     * Spawn threads for all platforms starting from the platform index.
     *
     * @param index          the index
     * @param browserStackConfig the browser stack config
     */
    @Measured(event = Events.SDK_PRE_TEST, stage = Stage.START)
    public static void spawnThreadsForPlatformIndex(int index, BrowserStackConfig browserStackConfig) {
        try {
            // These stay empty when the config has no local options, build identifier or app
            // entry.
            String binaryLocalID = "";
            String binaryBuildID = "";
            String binaryAppUrl = "";

            File errorReportsDir = Files.createTempDir();
            String[] commandExecutor = JavaProperties.getProcessCommandLine();
            String errorReportsDirPath = errorReportsDir.getAbsolutePath();
            // The same path is also passed to each runner through its constructor.
            System.setProperty("browserstackErrorReportsDirectory", errorReportsDirPath);
            // deleteOnExit removes the directory at JVM exit only if it is empty by then.
            errorReportsDir.deleteOnExit();

            File browserstackDataFile = Files.createTempDir();
            String browserstackDataFilePath = browserstackDataFile.getAbsolutePath();
            System.setProperty("browserStackDataFile", browserstackDataFilePath);
            browserstackDataFile.deleteOnExit();

            File tempDir = Files.createTempDir();
            String tempDirPath = tempDir.getAbsolutePath();
            tempDir.deleteOnExit();

            if (browserStackConfig.getBrowserStackLocalOptions() != null) {
                binaryLocalID = browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier");
            }

            if (browserStackConfig.getBuildIdentifier() != null) {
                binaryBuildID = browserStackConfig.getBuildIdentifier();
            }

            if (browserStackConfig.getAppOptions() != null && browserStackConfig.getAppOptions().get("app") != null) {
                binaryAppUrl = browserStackConfig.getAppOptions().get("app");
            }

            // Start the abort build listener process
            TestOrchestrationUtils.getInstance().startAbortBuildOnFailureRunner(tempDirPath);

            // Example: with 5 platforms and index 2, runners get "2", "3" and "4". An index at or
            // past the size starts no thread, so only the join runs.
            for (int i = index; i < browserStackConfig.getPlatforms().size(); i++) {
                Thread tmpThread = new Thread(new CustomRunner(commandExecutor, String.valueOf(i), binaryLocalID, binaryBuildID, binaryAppUrl, errorReportsDirPath, browserstackDataFilePath, tempDirPath));
                tmpThread.start();
                threads.add(tmpThread);
            }
            // Success is recorded once all threads have started, not when they finish.
            PerformanceTester.end(Events.SDK_PRE_TEST.toString(), Events.SDK_PRE_TEST + ":start", Events.SDK_PRE_TEST + ":end", true, null, null, null, null);
        } catch (Exception e) {
            LOGGER.debug("Error in spawning threads", e);
            PerformanceTester.end(Events.SDK_PRE_TEST.toString(), Events.SDK_PRE_TEST + ":start", Events.SDK_PRE_TEST + ":end", false, e.toString(), null, null, null);
            // Threads already started before a failure are left running and are never joined.
            throw new RuntimeException(e);
        }
        // make main thread wait for each thread to be finished
        threads.forEach(track -> {
            try {
                track.join();
            } catch (InterruptedException e) {
                // An interrupt stops the join loop, so later threads in the list stay unjoined.
                throw new RuntimeException(e);
            }
        });
    }
}
