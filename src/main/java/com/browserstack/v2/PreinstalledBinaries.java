package com.browserstack.v2;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Resolves binaries (browserstack-cli, percy, BrowserStackLocal) that are pre-installed next to
 * the SDK jar instead of being downloaded by the SDK.
 *
 * <p>A found binary is never run from where it was found: it is copied into a helper-owned
 * staging directory and run from there.</p>
 *
 * <ul>
 *   <li>Only the directory holding the SDK jar is consulted.</li>
 *   <li>Everything is fail-open: if no matching binary is found, or a found binary can't be staged
 *       or doesn't run, null is returned and the normal download path is used.</li>
 *   <li>Only active when auto-update is disabled.</li>
 * </ul>
 */
public final class PreinstalledBinaries {

    public static final String CLI = "browserstack-cli";
    public static final String PERCY = "percy";
    public static final String LOCAL = "BrowserStackLocal";

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PreinstalledBinaries.class);

    // Version probe argument per known binary; names without an entry are never run.
    private static final Map<String, String> probeArguments;
    static {
        // LinkedHashMap keeps the insertion order; the map is then made unmodifiable so no caller
        // can add names that would be run.
        Map<String, String> probes = new LinkedHashMap<String, String>();
        probes.put(CLI, "version");
        probes.put(PERCY, "--version");
        probes.put(LOCAL, "--version");
        probeArguments = Collections.unmodifiableMap(probes);
    }

    /**
     * Used twice per probe: by the killer thread and by waitFor, so a probe can take up to about
     * 30 s after its output closes.
     */
    private static final long PROBE_TIMEOUT_MS = 30_000L;

    // How old a leftover staging file must be before it's considered abandoned by a dead process
    // rather than belonging to a staging copy still in progress in another JVM.
    private static final long STALE_TEMP_FILE_AGE_MS = 120_000L;

    // Distinguishes staging temp files within this process; combined with the PID for other JVMs.
    private static final AtomicLong stagingCounter = new AtomicLong();

    // Resolution only happens while auto-update is disabled.
    private static volatile boolean autoUpdateDisabled = false;

    /**
     * Synchronized because resolve may run on several threads; iteration still needs the map's own
     * lock, as getUsed does.
     */
    private static final Map<String, String> usedBinaries =
            Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private PreinstalledBinaries() {
    }

    public static void setAutoUpdateDisabled(boolean disabled) {
        autoUpdateDisabled = disabled;
    }

    public static boolean isAutoUpdateDisabled() {
        return autoUpdateDisabled;
    }

    /**
     * Binaries resolved so far, as binary → probed version.
     */
    public static Map<String, String> getUsed() {
        synchronized (usedBinaries) {
            // Copies under the lock so callers get a snapshot that won't change or throw while
            // they iterate.
            return new LinkedHashMap<String, String>(usedBinaries);
        }
    }

    /**
     * If a preinstalled binary named {@code binary} exists alongside the SDK jar and responds to a
     * version probe, return the path of a staged copy for the caller to start; otherwise return
     * null so callers fall back to the normal download path.
     */
    public static String resolve(String binary) {
        // Checked first so that nothing on disk is touched while auto-update is on.
        if (!autoUpdateDisabled) {
            return null;
        }
        try {
            File trustedDir = findBinariesDirectory();
            File candidate = (trustedDir == null) ? null : findExact(trustedDir, binary);
            if (candidate == null) {
                return null;
            }
            File staged = stageBinary(candidate);
            if (staged == null) {
                return null;
            }
            String version = probeVersion(binary, staged);
            if (version == null) {
                logger.warn("Ignoring {}: {} did not run here",
                        binary, candidate.getAbsolutePath());
                return null;
            }
            // Recorded only after a successful probe, so every entry maps a binary to version
            // output that actually ran.
            usedBinaries.put(binary, version);
            logger.info("Using provisioned {} {} from {}",
                    binary, version, candidate.getAbsolutePath());
            // The staged path is returned, never the candidate's own path.
            return staged.getAbsolutePath();
        } catch (Throwable t) {
            // Fail open: any problem here must never break the normal download path.
            logger.debug("Could not look up {}: {}", binary, t.toString());
            return null;
        }
    }

    /** Copies a candidate into a helper-owned directory and marks it executable. */
    private static File stageBinary(File candidate) {
        File tempCopy = null;
        try {
            String writableDir = SdkCliUtils.getWritableDir();
            if (UtilityMethods.isNullOrEmpty(writableDir)) {
                return null;
            }
            // Under the shared temp directory the subdirectory name carries the user name, so
            // users on one machine don't share a staging directory.
            String subdirName;
            if (isUnderTempDir(writableDir)) {
                String user = System.getProperty("user.name");
                // For example user "jo doe" gives "tmp-bundled-jo_doe"; characters outside
                // letters, digits, '.', '_' and '-' become '_'.
                subdirName = "tmp-bundled-"
                        + (UtilityMethods.isNullOrEmpty(user) ? "unknown" : user.replaceAll("[^A-Za-z0-9._-]", "_"));
            } else {
                subdirName = "tmp-bundled";
            }
            File dir = new File(Paths.get(writableDir, subdirName).toString());
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            // Done on every call, not only when the directory is created, so a pre-existing
            // directory is tightened too.
            restrictPermissions(dir); // another user on a shared machine can't swap our staged binaries
            if (!isPrivateDirectory(dir)) {
                return null;
            }
            cleanStaleTempFiles(dir);
            File existing = new File(dir, candidate.getName());
            // Comparing by SHA-256 avoids rewriting a file another process may be running right
            // now.
            if (isSameExecutable(candidate, existing)) {
                return existing; // already staged — don't rewrite an executable file
            }
            // Process-unique temp name so concurrent stagings never write the same file; the move
            // into place is last-writer-wins with identical content.
            tempCopy = new File(dir, candidate.getName() + ".tmp."
                    + UtilityMethods.getCurrentProcessId() + "-" + stagingCounter.incrementAndGet());
            Files.copy(candidate.toPath(), tempCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only the owner can execute the staged copy.
            if (!tempCopy.setExecutable(true, true)) {
                // Returns null without moving, and the finally block then deletes the temp copy.
                return null;
            }
            // Move into place atomically so a reader never sees a half-written binary;
            // filesystems that can't move atomically fall back to a direct copy.
            try {
                Files.move(tempCopy.toPath(), existing.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                // This fallback is not atomic, so a reader may briefly see a partly written file.
                Files.copy(tempCopy.toPath(), existing.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared so the finally block doesn't delete a file that has already been moved into
            // place.
            tempCopy = null;
            return existing;
        } catch (Throwable t) {
            logger.debug("Could not stage {}: {}", candidate.getAbsolutePath(), t.toString());
            return null;
        } finally {
            if (tempCopy != null && tempCopy.exists() && !tempCopy.delete()) {
                logger.debug("Failed to delete {}", tempCopy.getAbsolutePath());
            }
        }
    }

    private static boolean isUnderTempDir(String path) {
        try {
            String tmp = System.getProperty("java.io.tmpdir");
            if (UtilityMethods.isNullOrEmpty(tmp)) {
                return false;
            }
            // Compares path components after normalizing, so "/tmpfoo" does not count as under
            // "/tmp".
            return Paths.get(path).toAbsolutePath().normalize()
                    .startsWith(Paths.get(tmp).toAbsolutePath().normalize());
        } catch (Throwable t) {
            return true; // can't tell → treat as the world-writable temp fallback (fail closed)
        }
    }

    /** Best-effort owner-only permissions (skipped on non-POSIX filesystems like Windows/NTFS). */
    private static void restrictPermissions(File dir) {
        try {
            if (!dir.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
                return;
            }
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"));
        } catch (Throwable t) {
            logger.debug("Could not restrict {}: {}", dir.getAbsolutePath(), t.toString());
        }
    }

    /** True if dir is a real directory owned by this user with owner-only permissions; always true off POSIX. */
    private static boolean isPrivateDirectory(File dir) {
        Path probe = null;
        try {
            Path path = dir.toPath();
            if (!path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                return true;
            }
            if (Files.isSymbolicLink(path)) {
                return false;
            }
            // A file this process creates is owned by its user, also when the user has no name.
            probe = Files.createTempFile(path, ".owner-probe", null);
            UserPrincipal me = Files.getOwner(probe, LinkOption.NOFOLLOW_LINKS);
            return me.equals(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS))
                    && PosixFilePermissions.fromString("rwx------")
                            .equals(Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS));
        } catch (Throwable t) {
            return false;
        } finally {
            if (probe != null) {
                probe.toFile().delete();
            }
        }
    }

    private static boolean isSameExecutable(File candidate, File existing) {
        // A non-executable existing file is always restaged, which also resets its executable bit.
        if (!existing.isFile() || !existing.canExecute()) {
            return false;
        }
        try {
            return java.util.Arrays.equals(sha256(candidate), sha256(existing));
        } catch (Throwable t) {
            return false;
        }
    }

    private static byte[] sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    private static void cleanStaleTempFiles(File dir) {
        // Matches the staging temp names: <name>.tmp.<pid>-<counter>.
        File[] leftovers = dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String name) {
                // Matches names like "percy.tmp.1234-7"; files such as "percy.tmp" or
                // "percy.tmp.x" are kept.
                return name.matches(".*\\.tmp\\.[\\d-]+$");
            }
        });
        if (leftovers == null) {
            return;
        }
        // With a 120 s age, a file last modified 3 minutes ago is deleted and one from 1 minute
        // ago is kept.
        long cutoff = System.currentTimeMillis() - STALE_TEMP_FILE_AGE_MS;
        for (File leftover : leftovers) {
            // Fresh temp files may belong to a concurrent JVM still writing them.
            if (leftover.lastModified() < cutoff && !leftover.delete()) {
                logger.debug("Failed to delete {}", leftover.getAbsolutePath());
            }
        }
    }

    /**
     * Runs {@code <binary> <versionArg>} and returns its output, or null if it doesn't exit in time,
     * exits non-zero, prints nothing, or can't be run. The output is read to the end so a verbose
     * child can't block on a full pipe; a hung child is killed after the timeout.
     */
    private static String probeVersion(String binary, File file) {
        String versionArg = probeArguments.get(binary);
        if (versionArg == null) {
            return null;
        }
        Process process = null;
        Thread killer = null;
        try {
            // Merging stderr into stdout lets one reader drain both, so neither pipe can fill and
            // stall the child.
            process = new ProcessBuilder(file.getAbsolutePath(), versionArg)
                    .redirectErrorStream(true)
                    .start();
            final Process started = process;
            final long timeoutMillis = PROBE_TIMEOUT_MS;
            // Kills the probe if it runs past the timeout.
            killer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeoutMillis);
                        started.destroyForcibly();
                    } catch (InterruptedException ignored) {
                        // Interrupting here only sets the flag on this dying thread; the probe is
                        // not killed.
                        Thread.currentThread().interrupt(); // probe finished in time — disarm
                    }
                }
            }, "bstack-provisioned-probe");
            killer.setDaemon(true);
            killer.start();
            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Keep scanning past the cap: a child with verbose output must not block on a
                    // full pipe while we wait for its exit.
                    if (output.length() < 200) {
                        output.append(line).append(' ');
                    }
                }
            } finally {
                reader.close();
            }
            // Reading ends at end of stream, which a child can reach before exiting; waitFor still
            // bounds the wait for its exit.
            boolean finished = process.waitFor(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!finished) {
                return null;
            }
            String version = output.toString().trim();
            // Both a zero exit code and non-blank output are required; output of only whitespace
            // counts as nothing.
            return (process.exitValue() == 0 && !version.isEmpty()) ? version : null;
        } catch (Throwable t) {
            logger.debug("Could not probe {}: {}", file.getAbsolutePath(), t.toString());
            return null;
        } finally {
            if (killer != null) {
                killer.interrupt();
            }
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /** First file, in name order, whose name matches {@code binary}. */
    private static File findExact(File dir, String binary) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        // Sorting by name makes the choice deterministic when several files match, since listFiles
        // has no fixed order.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        for (File file : files) {
            if (file.isFile() && nameMatches(file.getName(), binary)) {
                return file;
            }
        }
        return null;
    }

    private static boolean nameMatches(String fileName, String binary) {
        String base = fileName;
        int dot = base.lastIndexOf('.');
        // dot > 0 keeps a leading dot, so ".percy" stays whole rather than becoming empty.
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        base = base.toLowerCase();
        String target = binary.toLowerCase();
        // Case-insensitive, extension ignored: the bare name or any name ending in "-<name>".
        return base.equals(target) || base.endsWith("-" + target);
    }

    /** The directory holding the SDK jar. */
    private static File findBinariesDirectory() {
        try {
            CodeSource source = PreinstalledBinaries.class.getProtectionDomain().getCodeSource();
            if (source == null) {
                return null;
            }
            URL location = source.getLocation();
            // Only a local file location can give a jar path; other protocols fall back to
            // downloading.
            if (location == null || !"file".equalsIgnoreCase(location.getProtocol())) {
                return null;
            }
            File jar = new File(location.toURI());
            // Running from a directory of classes rather than a jar gives no binaries directory.
            if (!jar.isFile()) {
                return null;
            }
            File dir = jar.getParentFile();
            return (dir != null && dir.isDirectory()) ? dir : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
