package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Tells which test framework and which automation libraries the run uses, from the versions of
 * their jars on the classpath (read the same way as the agent's other version checks). The
 * classpath is read once; every method answers from that one reading.
 */
public class FrameworkDetectionUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(FrameworkDetectionUtils.class);

    /**
     * Dependency name to its Maven coordinates (group, artifact); the first coordinates found on
     * the classpath give the version.
     */
    private static final Map<String, String[][]> DEPENDENCIES = new LinkedHashMap<>();

    static {
        DEPENDENCIES.put("testng", new String[][]{{"org.testng", "testng"}});
        DEPENDENCIES.put("cucumber-core", new String[][]{{"io.cucumber", "cucumber-core"}, {"info.cukes", "cucumber-core"}});
        DEPENDENCIES.put("cucumber-testng", new String[][]{{"io.cucumber", "cucumber-testng"}, {"info.cukes", "cucumber-testng"}});
        DEPENDENCIES.put("cucumber-junit-platform-engine", new String[][]{{"io.cucumber", "cucumber-junit-platform-engine"}});
        DEPENDENCIES.put("cucumber-junit", new String[][]{{"io.cucumber", "cucumber-junit"}, {"info.cukes", "cucumber-junit"}});
        DEPENDENCIES.put("junit-jupiter", new String[][]{{"org.junit.jupiter", "junit-jupiter-api"}});
        DEPENDENCIES.put("junit", new String[][]{{"junit", "junit"}});
        DEPENDENCIES.put("serenity-core", new String[][]{{"net.serenity-bdd", "serenity-core"}});
        DEPENDENCIES.put("gauge-java", new String[][]{{"com.thoughtworks.gauge", "gauge-java"}});
        DEPENDENCIES.put("selenium", new String[][]{{"org.seleniumhq.selenium", "selenium-remote-driver"}, {"org.seleniumhq.selenium", "selenium-java"}});
        DEPENDENCIES.put("appium", new String[][]{{"io.appium", "java-client"}});
        DEPENDENCIES.put("playwright", new String[][]{{"com.microsoft.playwright", "playwright"}});
    }

    /**
     * Runner classes that give the framework away once loaded, for runs whose classpath property
     * does not list the test dependencies (e.g. Gradle workers).
     */
    private static final String[][] RUNNER_CLASSES = {
            {"com.thoughtworks.gauge.GaugeRuntime", "gauge"},
            {"net.serenitybdd.core.Serenity", "serenity"},
            {"io.cucumber.testng.AbstractTestNGCucumberTests", "cucumber-testng"},
            {"io.cucumber.junit.platform.engine.CucumberTestEngine", "cucumber-junit5"},
            {"io.cucumber.junit.Cucumber", "cucumber-junit4"},
            {"org.testng.TestNG", "testng"},
            {"org.junit.platform.launcher.core.LauncherFactory", "junit5"},
            {"org.junit.runner.JUnitCore", "junit4"},
    };

    /**
     * Package prefixes of the test frameworks, in the slash form the transformer sees.
     */
    private static final String[] FRAMEWORK_PACKAGES = {
            "org/testng/", "org/junit/", "junit/", "io/cucumber/", "cucumber/", "courgette/",
            "net/serenitybdd/", "net/thucydides/", "com/thoughtworks/gauge/", "org/apache/maven/surefire/",
    };

    /**
     * Stays null until the first read. An empty map means the read happened and found nothing,
     * even if the read failed.
     */
    private static Map<String, String> dependencyVersions = null;
    /**
     * Only a non-null answer is cached. A null answer is worked out again on the next call, but
     * the dependency versions are cached, so only the loaded-class check can give a new result.
     */
    private static volatile String detectedFramework = null;
    /**
     * Returned as the live object. A key appears only once its step has run.
     */
    private static final JSONObject sessionTimes = new JSONObject();

    /**
     * The framework of this run: the one the parent process detected (handed down in
     * BROWSERSTACK_DETECTED_FRAMEWORK), else the one the classpath shows, else the one whose
     * runner is already loaded. Null when none is found.
     */
    public static synchronized String getAutoDetectedFramework(Instrumentation instrumentation) {
        if (detectedFramework != null) {
            return detectedFramework;
        }
        long start = System.currentTimeMillis();
        String fromParent = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_DETECTED_FRAMEWORK");
        if (!UtilityMethods.isNullOrEmpty(fromParent)) {
            detectedFramework = fromParent;
        } else {
            detectedFramework = frameworkFromDependencies(getDependencyVersions());
            if (detectedFramework == null && instrumentation != null) {
                detectedFramework = frameworkFromLoadedClasses(instrumentation);
            }
        }
        sessionTimes.put("frameworkDetection", System.currentTimeMillis() - start);
        logger.debug("Auto-detected framework: {}", detectedFramework);
        return detectedFramework;
    }

    /**
     * The order of the checks is the precedence. Gauge and Serenity win over the runners they use.
     * Cucumber-core without any Cucumber runner falls through to the plain checks, e.g.
     * cucumber-core with only junit gives "junit4".
     */
    private static String frameworkFromDependencies(Map<String, String> versions) {
        if (versions.containsKey("gauge-java")) {
            return "gauge";
        }
        if (versions.containsKey("serenity-core")) {
            return "serenity";
        }
        if (versions.containsKey("cucumber-core")) {
            // Plain TestNG next to cucumber-core is enough, and it is checked before the JUnit 5
            // engine, so a classpath with both reports "cucumber-testng".
            if (versions.containsKey("cucumber-testng") || versions.containsKey("testng")) {
                return "cucumber-testng";
            }
            if (versions.containsKey("cucumber-junit-platform-engine")) {
                return "cucumber-junit5";
            }
            if (versions.containsKey("cucumber-junit")) {
                return "cucumber-junit4";
            }
        }
        if (versions.containsKey("testng")) {
            return "testng";
        }
        if (versions.containsKey("junit-jupiter")) {
            return "junit5";
        }
        if (versions.containsKey("junit")) {
            return "junit4";
        }
        return null;
    }

    private static String frameworkFromLoadedClasses(Instrumentation instrumentation) {
        try {
            List<String> loaded = new ArrayList<>();
            for (Class<?> loadedClass : instrumentation.getAllLoadedClasses()) {
                loaded.add(loadedClass.getName());
            }
            for (String[] runner : RUNNER_CLASSES) {
                if (loaded.contains(runner[0])) {
                    return runner[1];
                }
            }
        } catch (Throwable t) {
            logger.debug("Unable to detect framework from loaded classes: {}", t.toString());
        }
        return null;
    }

    /**
     * Versions of the known dependencies found on the classpath, by dependency name; read once.
     */
    private static synchronized Map<String, String> getDependencyVersions() {
        if (dependencyVersions != null) {
            return dependencyVersions;
        }
        long start = System.currentTimeMillis();
        Map<String, String> versions = new LinkedHashMap<>();
        try {
            String classPath = JavaProperties.getClassPath();
            if (classPath != null) {
                for (String entry : classPath.split(File.pathSeparator)) {
                    // Class directories and jar paths that do not exist are skipped. The case is
                    // ignored, so ".JAR" also counts.
                    if (!entry.toLowerCase().endsWith(".jar") || !new File(entry).isFile()) {
                        continue;
                    }
                    // Opened once for all dependencies; a Surefire booter jar lists the real
                    // classpath in its manifest, which the version reader looks into.
                    try (JarFile jarFile = new JarFile(entry)) {
                        for (Map.Entry<String, String[][]> dependency : DEPENDENCIES.entrySet()) {
                            // A version found in an earlier jar is handed on to the reads of later
                            // jars. A dependency not yet seen starts from "".
                            String version = versions.getOrDefault(dependency.getKey(), "");
                            for (String[] coordinates : dependency.getValue()) {
                                version = readVersion(jarFile, entry, coordinates, version);
                            }
                            // An empty version means not found, so such dependencies never get an
                            // entry.
                            if (!version.isEmpty()) {
                                versions.put(dependency.getKey(), version);
                            }
                        }
                    } catch (Throwable t) {
                        // A jar that cannot be opened is skipped, and the other entries are still
                        // read.
                        logger.debug("Unable to read classpath entry {}: {}", entry, t.toString());
                    }
                }
            }
        } catch (Throwable t) {
            logger.debug("Unable to read the classpath for framework detection: {}", t.toString());
        }
        // Set even after a failure, so a failed scan is never retried.
        dependencyVersions = versions;
        sessionTimes.put("classpathScan", System.currentTimeMillis() - start);
        return dependencyVersions;
    }

    /**
     * The version of one dependency if this jar is it (or, for a booter jar, lists it), in both
     * the Maven repository layout (group/as/path/artifact/) and Gradle's cache (group.name/artifact/).
     */
    private static String readVersion(JarFile jarFile, String entry, String[] coordinates, String version) {
        String group = coordinates[0];
        String artifact = coordinates[1];
        // E.g. "org.testng" and "testng" give the Maven layout "/org/testng/testng/" and the
        // Gradle layout "/org.testng/testng/". Each layout is tried with the platform separator
        // and with '/' in the URL form.
        List<String> groupParts = new ArrayList<>(Arrays.asList(group.split("\\.")));
        groupParts.add(artifact);
        // Whole path segments only: "junit/junit/" must not match "org/junit/junit/...", nor
        // "cucumber-junit" match "cucumber-junit-platform-engine".
        String mavenLayout = File.separator + String.join(File.separator, groupParts) + File.separator;
        String mavenLayoutUrl = "/" + String.join("/", groupParts) + "/";
        version = BrowserStackJavaAgent.extractClassPathJarVersion(jarFile, mavenLayout, mavenLayoutUrl, entry, version);
        String gradleLayout = File.separator + group + File.separator + artifact + File.separator;
        String gradleLayoutUrl = "/" + group + "/" + artifact + "/";
        return BrowserStackJavaAgent.extractClassPathJarVersion(jarFile, gradleLayout, gradleLayoutUrl, entry, version);
    }

    /**
     * Retransforms the test-framework classes the transformer patches that were loaded before it
     * was added. Only a transformer added for retransformation (autoDetectFramework) sees them.
     */
    public static void retransformClasses(Instrumentation instrumentation) {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (instrumentation == null || !instrumentation.isRetransformClassesSupported()
                    || config == null || !config.isAutoDetectFramework()) {
                return;
            }
            // A class is retransformed only when it is both a patch target and inside a framework
            // package. Patched classes outside FRAMEWORK_PACKAGES are left alone here.
            List<String> targets = Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY);
            for (Class<?> loadedClass : instrumentation.getAllLoadedClasses()) {
                // E.g. "org.testng.TestNG" becomes "org/testng/TestNG". Nested classes keep their
                // '$'.
                String name = loadedClass.getName().replace('.', '/');
                if (!targets.contains(name) || !isFrameworkClass(name) || !instrumentation.isModifiableClass(loadedClass)) {
                    continue;
                }
                try {
                    // One class at a time, so one failure does not stop the rest.
                    instrumentation.retransformClasses(loadedClass);
                    logger.debug("Retransformed framework class loaded early: {}", loadedClass.getName());
                } catch (Throwable t) {
                    logger.debug("Unable to retransform {}: {}", loadedClass.getName(), t.toString());
                }
            }
        } catch (Throwable t) {
            logger.debug("Failed to retransform framework classes: {}", t.toString());
        }
    }

    private static boolean isFrameworkClass(String slashName) {
        for (String prefix : FRAMEWORK_PACKAGES) {
            if (slashName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The TestNG version on the classpath, "" when there is none.
     */
    public static String getTestngVersion() {
        // Triggers the classpath read if it has not happened yet.
        return getDependencyVersions().getOrDefault("testng", "");
    }

    /**
     * The cucumber-core version on the classpath, "" when there is none.
     */
    public static String getCucumberVersion() {
        return getDependencyVersions().getOrDefault("cucumber-core", "");
    }

    /**
     * The version of a detected automation library ("selenium", "appium", "playwright"), or null.
     */
    public static Object getAutoDetectedDependency(String name) {
        return getDependencyVersions().get(name);
    }

    /**
     * How long the classpath reading and the framework detection took, in milliseconds.
     */
    public static Object getSessionTimes() {
        return sessionTimes;
    }

    /**
     * The known dependencies found, as "name:version", or null before the classpath was read.
     */
    public static Iterable<String> getAllFWDependencies() {
        // Unlike the version getters, this never triggers the classpath read.
        Map<String, String> versions = dependencyVersions;
        if (versions == null) {
            return null;
        }
        List<String> dependencies = new ArrayList<>();
        for (Map.Entry<String, String> dependency : versions.entrySet()) {
            dependencies.add(dependency.getKey() + ":" + dependency.getValue());
        }
        return dependencies;
    }
}
