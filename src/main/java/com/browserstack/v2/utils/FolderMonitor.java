package com.browserstack.v2.utils;

import browserstack.shaded.commons.io.monitor.FileAlterationListener;
import browserstack.shaded.commons.io.monitor.FileAlterationMonitor;
import browserstack.shaded.commons.io.monitor.FileAlterationObserver;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FolderMonitor
 *
 * <p>Watches a directory with a polling {@link FileAlterationMonitor} and collects newly created files.
 * {@link #flush()} runs an immediate {@link FileAlterationObserver#checkAndNotify()} so callers can pick up
 * files created between scans.
 */
public class FolderMonitor implements FileAlterationListener {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(FolderMonitor.class);

    /** Default poll interval in milliseconds. */
    public static final long DEFAULT_POLL_INTERVAL_MS = 1000L;

    /**
     * Written from the monitor thread and read by callers, hence the synchronized list.
     */
    private final List<File> pendingNewFiles = Collections.synchronizedList(new ArrayList<File>());
    private final FileAlterationMonitor monitor;
    private final FileAlterationObserver observer;
    /**
     * Volatile so isRunning sees changes made on another thread.
     */
    private volatile boolean running = false;

    public FolderMonitor(String path, long pollIntervalMs) {
        File directory = new File(path);
        observer = new FileAlterationObserver(directory);
        observer.addListener(this);
        monitor = new FileAlterationMonitor(pollIntervalMs, observer);
    }

    public void start() throws Exception {
        monitor.start();
        running = true;
    }

    /**
     * Polls the directory immediately (same as one scan iteration). Use before reading {@link #getNewFiles()} after tests
     * that may have just created files, to avoid missing a file creation between timer ticks.
     */
    public void flush() {
        try {
            // Calling this from the caller's thread can run at the same time as a timer scan;
            // failures are swallowed so callers still get the files collected so far.
            observer.checkAndNotify();
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Runs {@link #flush()}, then returns the paths of the files created since the last call and clears them.
     */
    public List<Path> getNewFilesSinceStart() {
        flush();
        // Iteration over a synchronized list must hold its lock, and the copy and clear happen
        // together so no file added in between is lost.
        synchronized (pendingNewFiles) {
            List<Path> paths = new ArrayList<Path>();
            for (File f : pendingNewFiles) {
                paths.add(f.toPath());
            }
            pendingNewFiles.clear();
            return paths;
        }
    }

    public void stop() throws Exception {
        monitor.stop();
        // running is set false only after stop returns; if stop throws, the monitor still reads as
        // running.
        running = false;
    }

    /**
     * Stops the folder monitor if one is provided and it is running, logging any error at debug level.
     *
     * @param folderMonitor the monitor to stop; may be {@code null}
     */
    public static void stopQuietly(FolderMonitor folderMonitor) {
        if (folderMonitor != null && folderMonitor.isRunning()) {
            try {
                folderMonitor.stop();
            } catch (Exception e) {
                logger.debug("Error stopping FolderMonitor: {}", e.getMessage());
            }
        }
    }

    /**
     * True once {@link #start()} has completed and until {@link #stop()} has completed.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Forces a poll ({@link #flush()}) then returns observed new files.
     */
    public List<File> getNewFiles() {
        flush();
        // Unlike getNewFilesSinceStart, this does not clear pending files, so repeat calls return
        // the same files again.
        return new ArrayList<File>(pendingNewFiles);
    }

    @Override
    public void onStart(FileAlterationObserver observer) {
    }

    @Override
    public void onDirectoryCreate(File directory) {
    }

    @Override
    public void onDirectoryChange(File directory) {
    }

    @Override
    public void onDirectoryDelete(File directory) {
    }

    @Override
    public void onFileCreate(File file) {
        // Only file creation is tracked; changes, deletions and new directories are ignored.
        pendingNewFiles.add(file);
    }

    @Override
    public void onFileChange(File file) {
    }

    @Override
    public void onFileDelete(File file) {
    }

    @Override
    public void onStop(FileAlterationObserver observer) {
    }
}
