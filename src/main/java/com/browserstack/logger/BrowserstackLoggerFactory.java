/*
 * Builds one private logback LoggerContext when the class loads and hands out loggers from it.
 * When a BrowserStack YAML file exists, the log directory comes from a CLI property, then the
 * BROWSERSTACK_LOG_DIR environment variable, then a logDir key in that YAML file, and otherwise
 * "log". The chosen directory is made absolute and published as the BROWSERSTACK_LOG_DIR system
 * property before a classpath logback XML configures the context. The getLogger methods re-run the
 * guarded initializer and fall back to the SLF4J LoggerFactory while the context is null.
 * setLoggingLevel does nothing until initialization has succeeded, because it reads the shared
 * context and factoryLogger.
 */
package com.browserstack.logger;

import browserstack.shaded.ch.qos.logback.classic.Level;
import browserstack.shaded.ch.qos.logback.classic.LoggerContext;
import browserstack.shaded.ch.qos.logback.classic.filter.ThresholdFilter;
import browserstack.shaded.ch.qos.logback.classic.util.ContextInitializer;
import browserstack.shaded.ch.qos.logback.core.Appender;
import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

import com.browserstack.config.YamlConfigLoader;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BrowserstackLoggerFactory {


    /**
     * Null until initializeLoggerContext finishes configuring a context, and it stays null if that
     * fails, so each public method checks it before use.
     */
    private static LoggerContext loggerContext = null;
    /**
     * Logger for messages of this factory itself, taken from our own context.
     */
    private static Logger factoryLogger = null;

    static {
        // Initialize the static fields when the class is first loaded
        try {
            // Any Throwable that escapes is printed to stderr and not rethrown, so the class still
            // loads with both fields left null.
            loggerContext = initializeLoggerContext();
            if (loggerContext != null) {
                factoryLogger = loggerContext.getLogger(BrowserstackLoggerFactory.class);
            }
        } catch (Throwable t) {
            System.err.println("CRITICAL: BrowserstackLoggerFactory static initialization failed: " + t.getMessage());
            t.printStackTrace(System.err);
        }
    }

    /**
     * The outer null check skips the lock once a context exists, and the inner check stops two
     * threads from building two contexts. loggerContext is assigned only after configureByResource
     * returns, so a failure leaves it null and a later call retries the whole sequence.
     */
    private static LoggerContext initializeLoggerContext() {
        if (loggerContext == null) {
            synchronized (BrowserstackLoggerFactory.class) {
                if (loggerContext == null) {
                    try {
                        YamlConfigLoader instance = YamlConfigLoader.getInstance();
                        HashMap cliArgs = YamlConfigLoader.getPropertiesFromCLI();
                        // The CLI value is read here but is used only on the branch where the YAML
                        // file exists.
                        String logDirCLIValue = getLogDirPath(cliArgs);
                        File ymlFile = instance.getBrowserStackYmlFile(cliArgs);
                        String finalLogPath;
                        if (ymlFile != null && ymlFile.exists()) {
                            Map ymlMap = instance.convertYamlFileToMap(ymlFile, new HashMap<>());
                            String logDirYMLValue = null;
                            // The first YAML key equal to logDir, ignoring case, wins.
                            for (Map.Entry entry : (Set<Map.Entry>) ymlMap.entrySet()) {
                                if (((String) entry.getKey()).equalsIgnoreCase("logDir")) {
                                    logDirYMLValue = String.valueOf(entry.getValue());
                                    break;
                                }
                            }

                            String logDirENVValue = System.getenv("BROWSERSTACK_LOG_DIR");

                            // For example, with no CLI value, BROWSERSTACK_LOG_DIR=out and logDir:
                            // logs in the YAML, finalLogPath becomes "out". An empty string at any
                            // level counts as absent.
                            if (logDirCLIValue != null && !logDirCLIValue.isEmpty()) {
                                finalLogPath = logDirCLIValue;
                            } else if (logDirENVValue != null && !logDirENVValue.isEmpty()) {
                                finalLogPath = logDirENVValue;
                            } else if (logDirYMLValue != null && !logDirYMLValue.isEmpty()) {
                                finalLogPath = logDirYMLValue;
                            } else {
                                finalLogPath = "log"; // default log directory
                            }
                        } else {
                                // Without a YAML file, the CLI and environment values are not
                                // consulted.
                                finalLogPath = "log";
                        }

                        String absoluteLogPath = getAbsoluteLogDirPath(finalLogPath);
                        // This is set before the configuration resource is read, so that
                        // configuration can resolve the directory as a system property.
                        System.setProperty("BROWSERSTACK_LOG_DIR", absoluteLogPath);

                        LoggerContext contextTemp = new LoggerContext();

                        // Android sessions use the espresso logback configuration.
                        String androidFlag = System.getProperty(
                            "IS_ANDROID_SESSION",
                            "false"
                        );

                        // Only the exact lowercase "true" selects the espresso configuration.
                        // "TRUE" selects the default one.
                        boolean isAndroid = androidFlag.equals("true");

                        URL url;

                        if (isAndroid) {
                            url = BrowserstackLoggerFactory.class.getClassLoader()
                                .getResource("browserstack-espresso-logback.xml");
                        } else {
                            url = BrowserstackLoggerFactory.class.getClassLoader()
                                .getResource("browserstack-logback.xml");
                        }

                        ContextInitializer contextInitializer = new ContextInitializer(contextTemp);
                        contextInitializer.configureByResource(url);
                        loggerContext = contextTemp;

                        // This root logger comes from the SLF4J LoggerFactory binding, not from
                        // contextTemp. The INFO level therefore applies to the binding's own root
                        // logger whenever that logger has an appender named "console".
                        browserstack.shaded.ch.qos.logback.classic.Logger LoggerObj =
                                (browserstack.shaded.ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

                        if (LoggerObj.iteratorForAppenders() != null) {
                            Iterator<?> iteratorForAppenders = LoggerObj.iteratorForAppenders();
                            while (iteratorForAppenders.hasNext()) {
                                Appender next = (Appender) iteratorForAppenders.next();
                                if (next.getName().equals("console")) {
                                    LoggerObj.setLevel(Level.INFO);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // The error is swallowed here, so callers see a null context and take the
                        // fallback paths.
                        System.err.println("Browserstack logger initialization failed: " + e.getMessage());
                        e.printStackTrace(System.err);
                    }
                }
            }
        }
        return loggerContext;
    }

    /**
     * Returns the value of the first key equal to browserstack.logDir, ignoring case. It returns
     * null for a null or empty map, or when no key matches.
     */
    public static String getLogDirPath(Map<String, String> propertiesFromCLI) {
        String logDir = null;
        if (propertiesFromCLI != null && !propertiesFromCLI.isEmpty()) {
            for (Map.Entry<String, String> entry : propertiesFromCLI.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("browserstack.logDir")) {
                    logDir = entry.getValue();
                    break;
                }
            }
        }
        return logDir;
    }

    /**
     * @return Absolute path of the directory given by user to save logs
     */
    public static String getAbsoluteLogDirPath(String path) {
        // Relative paths are resolved against user.dir. An absolute path whose parent is missing
        // falls back to user.dir/log. For example, with user.dir=/work, "logs/../out" gives
        // /work/out, and "/a/b" with /a missing gives /work/log. The directory itself is not
        // created here.
        Path logPath = Paths.get(path);
        if (logPath.isAbsolute()) {
            if (Files.notExists(logPath.getParent())) {
                System.err.println("Unable to create the custom log directory due to non-existent parent directories. Logs will be stored in the default directory.\n");
                logPath = Paths.get(System.getProperty("user.dir")).resolve("log").normalize();
            } else {
                logPath = logPath.normalize();
            }
        } else {
            logPath = Paths.get(System.getProperty("user.dir")).resolve(logPath).normalize();
        }
        return logPath.toString();
    }

    /**
     * Each call re-enters the initializer, so a context that failed to build earlier gets another
     * attempt.
     */
    public static Logger getLogger(String name) {
        // Ensure the context is initialized
        initializeLoggerContext();

        if (loggerContext == null) {
            // Fallback to the default SLF4J factory if our context failed to initialize
            System.err.println("WARNING: BrowserstackLoggerFactory context is null, returning NOP logger for: " + name);
            return LoggerFactory.getLogger(name);
        }

        return loggerContext.getLogger(name);
    }

    /**
     * This is the class-keyed variant. It follows the same initialize-then-fallback path as
     * getLogger(String).
     */
    public static Logger getLogger(Class<?> clazz) {
        // Ensure the context is initialized
        initializeLoggerContext();

        if (loggerContext == null) {
            // Fallback to the default SLF4J factory if our context failed to initialize
            System.err.println("WARNING: BrowserstackLoggerFactory context is null, returning NOP logger for: " + clazz);
            return LoggerFactory.getLogger(clazz);
        }

        return loggerContext.getLogger(clazz);
    }

    /**
     * Unlike getLogger, this method does not try to initialize the context. The level match is
     * case-sensitive, so "DEBUG" maps to INFO. A null levelStr throws at the switch, and the catch
     * below reports it.
     */
    public static void setLoggingLevel(String levelStr) {
        if (loggerContext == null) {
            System.err.println("WARNING: BrowserstackLoggerFactory context is null, cannot set logging level");
            return;
        }

        try {
            Level level;
            switch (levelStr) {
                case "trace":
                    level = Level.TRACE;
                    break;
                case "debug":
                    level = Level.DEBUG;
                    break;
                case "warn":
                    level = Level.WARN;
                    break;
                case "error":
                    level = Level.ERROR;
                    break;
                default:
                    level = Level.INFO;
            }
            if (!(loggerContext instanceof LoggerContext))
                return;
            final LoggerContext configurator = loggerContext;
            // Loggers matched by name keep their own level. Instead, a ThresholdFilter is added to
            // each of their FILEAPPENDER appenders, while every other logger gets setLevel.
            // Filters accumulate across calls, and each one denies events below its own level.
            // After "warn" and then "debug", for example, DEBUG events are still dropped by the
            // WARN filter.
            configurator.getLoggerList().forEach(logger1 -> {
                            if (logger1.getName().contains("com.browserstack") ||
                                    logger1.getName().equals("stdoutPrinter") ||
                                    logger1.getName().equals("browserStackAutomationFileDebugger")) {
                                if (logger1.iteratorForAppenders() != null) {
                                    Iterator<?> iteratorForAppenders = logger1.iteratorForAppenders();
                                    while (iteratorForAppenders.hasNext()) {
                                        Appender appender = (Appender) iteratorForAppenders.next();
                                        if (appender.getName().equals("FILEAPPENDER")) {
                                            ThresholdFilter filter = new ThresholdFilter();
                                            filter.setLevel(level.levelStr);
                                            filter.start();
                                            appender.addFilter(filter);
                                        }
                                    }
                                }
                            } else {
                                logger1.setLevel(level);
                            }
                            // factoryLogger belongs to this same context, so whether this trace
                            // appears depends on the levels just applied.
                            if (factoryLogger != null) {
                                factoryLogger.debug("Log Level set to {} for logger {}", logger1.getLevel(), logger1.getName());
                            }
                        }
            );
        } catch (Throwable e) {
            // Any failure is logged or printed, never propagated to the caller.
            String message = String.format("Set Log Level to Debug failed - %s", e);
            if (factoryLogger != null) {
                factoryLogger.error(message);
            } else {
                System.err.println(message);
            }
        }
    }
}
