package com.browserstack.config;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Facts about this JVM and its process: class path, command line, working directory and the Maven
 * installation. Kept free of logging, since the logger set-up itself reads them.
 */
public class JavaProperties {

    private static volatile String[] processCommandLine = null;
    private static volatile String mavenPath = null;

    private JavaProperties() {
    }

    /**
     * The class path this JVM was started with; under a Surefire fork it names only the booter
     * jar. Null when the property is not set.
     */
    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    /**
     * The tokens of this JVM's command line, the executable first, so that the same command can be
     * started again.
     */
    public static String[] getProcessCommandLine() {
        String[] commandLine = processCommandLine;
        if (commandLine == null) {
            synchronized (JavaProperties.class) {
                if (processCommandLine == null) {
                    processCommandLine = readProcessCommandLine();
                }
                commandLine = processCommandLine;
            }
        }
        return commandLine.clone();
    }

    private static String[] readProcessCommandLine() {
        Optional<String> command = Optional.empty();
        try {
            ProcessHandle.Info info = ProcessHandle.current().info();
            command = info.command();
            Optional<String[]> arguments = info.arguments();
            if (command.isPresent() && arguments.isPresent() && arguments.get().length > 0) {
                List<String> tokens = new ArrayList<>();
                tokens.add(command.get());
                tokens.addAll(Arrays.asList(arguments.get()));
                return tokens.toArray(new String[0]);
            }
        } catch (Throwable ignored) {
            // Falls through to the other sources.
        }

        Path procCmdLine = Paths.get("/proc/self/cmdline");
        try {
            if (Files.isReadable(procCmdLine)) {
                String raw = new String(Files.readAllBytes(procCmdLine), Charset.defaultCharset());
                List<String> tokens = new ArrayList<>();
                for (String token : raw.split("\u0000")) {
                    if (!token.isEmpty()) {
                        tokens.add(token);
                    }
                }
                if (!tokens.isEmpty()) {
                    // The executable as started may be a bare name; the resolved path is kept
                    // when known.
                    if (command.isPresent()) {
                        tokens.set(0, command.get());
                    }
                    return tokens.toArray(new String[0]);
                }
            }
        } catch (Throwable ignored) {
            // Falls through to rebuilding the command line.
        }

        // Rebuilt from what the JVM reports: java binary, JVM options, class path and main class
        // or jar with its arguments.
        List<String> tokens = new ArrayList<>();
        tokens.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        tokens.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        String classPath = getClassPath();
        String javaCommand = System.getProperty("sun.java.command", "").trim();
        String[] mainAndArgs = javaCommand.isEmpty() ? new String[0] : javaCommand.split(" ");
        boolean isJar = mainAndArgs.length > 0 && mainAndArgs[0].endsWith(".jar");
        if (isJar) {
            tokens.add("-jar");
        } else if (classPath != null && !classPath.isEmpty()) {
            tokens.add("-cp");
            tokens.add(classPath);
        }
        tokens.addAll(Arrays.asList(mainAndArgs));
        return tokens.toArray(new String[0]);
    }

    /**
     * The Maven home: the maven.home property, M2_HOME, MAVEN_HOME, or the installation of the mvn
     * found on the PATH. An empty string when none is found.
     */
    public static String getMavenPath() {
        String path = mavenPath;
        if (path == null) {
            synchronized (JavaProperties.class) {
                if (mavenPath == null) {
                    mavenPath = findMavenHome();
                }
                path = mavenPath;
            }
        }
        return path;
    }

    private static String findMavenHome() {
        for (String candidate : new String[] {System.getProperty("maven.home"), System.getenv("M2_HOME"), System.getenv("MAVEN_HOME")}) {
            if (candidate != null && !candidate.trim().isEmpty() && new File(candidate.trim()).isDirectory()) {
                return candidate.trim();
            }
        }

        String pathEnv = System.getenv("PATH");
        if (pathEnv == null) {
            return "";
        }
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");
        String[] executables = isWindows ? new String[] {"mvn.cmd", "mvn.bat", "mvn"} : new String[] {"mvn"};
        for (String dir : pathEnv.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            for (String executable : executables) {
                try {
                    Path mvn = Paths.get(dir, executable);
                    if (!Files.isRegularFile(mvn)) {
                        continue;
                    }
                    // The PATH entry is often a link (e.g. /usr/bin/mvn); the real file sits in
                    // <maven home>/bin.
                    Path binDir = mvn.toRealPath().getParent();
                    Path home = binDir != null ? binDir.getParent() : null;
                    if (home != null && Files.isDirectory(home.resolve("lib"))) {
                        return home.toString();
                    }
                } catch (Throwable ignored) {
                    // Next candidate.
                }
            }
        }
        return "";
    }
}
