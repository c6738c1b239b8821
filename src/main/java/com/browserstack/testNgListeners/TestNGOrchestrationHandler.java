/*
 * Reorders the classes of a TestNG XML suite to match an order from the base orchestration
 * handler, and afterwards folds the results of split-out tests back under their original test
 * names. orchestrate collects class names from explicit classes and scanned packages across the
 * suite and its child suites. It asks the base class for an order and trims the suite to the
 * returned classes. It then either sets class indexes inside the existing tests or replaces the
 * tests with one cloned test per class, each named with a class marker. The flag
 * onlyTestClassesReordered and the base ordering state together gate every result-processing
 * method. processTestRunner records runners by temp name, and getFinalTestRunnerList and
 * processTestResult group them by the name that getXmlTestOriginalName recovers, merging each
 * group into one runner.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOrchestration.TestOrchestrationHandler;
import com.browserstack.testOrchestration.TestOrchestrationOptions;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.testng.ISuiteResult;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestRunner;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;
import org.testng.internal.PackageUtils;
import org.testng.internal.TestResult;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlPackage;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class TestNGOrchestrationHandler extends TestOrchestrationHandler {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNGOrchestrationHandler.class);
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * Both this and orchestrationOptions are read once from the config singleton in the
     * constructor and reused by every later call.
     */
    private BrowserStackConfig config;
    private TestOrchestrationOptions orchestrationOptions;
    /**
     * Set by orchestrate when classes were only re-indexed inside the existing tests; nothing was
     * split, so testResultsShouldBeProcessed turns off all result merging.
     */
    private boolean onlyTestClassesReordered = false;

    /**
     * Suite results keyed by original test name; they persist across processTestResult calls, so
     * runners seen later keep merging into the same target runner.
     */
    private ConcurrentHashMap<String, ISuiteResult> suiteResults = new ConcurrentHashMap();
    /**
     * Runners keyed by temp test name, filled by processTestRunner, where the first runner stored
     * under a name wins.
     */
    private ConcurrentHashMap<String, TestRunner> testRunners = new ConcurrentHashMap();

    public TestNGOrchestrationHandler() {
        this.config = BrowserStackConfig.getInstance();
        this.orchestrationOptions = this.config.getTestOrchestrationOptions();
    }

    @Override
    public boolean isFrameworkVersionSupportedForTestOrdering() {
        // The comparison is delegated to UtilityMethods; the warning in logTestOrderingChecks is
        // printed whenever this returns false.
        return UtilityMethods.isComparableVersionLarge(this.config.getTestNGVersion(), "7.0.0");
    }

    @Override
    public void logTestOrderingChecks() {
        // When the base class says no checks need logging, nothing is printed, including the
        // version warning.
        if (!shouldLogTestOrderingChecks()) {
            return;
        }
        super.logTestOrderingChecks();
        // The version warning goes to both the debug log and stdout, so users see it without debug
        // logging.
        if (!(isFrameworkVersionSupportedForTestOrdering())) {
            logger.info("Test Reordering can't work as it needs TestNG version >= 7.0.0. Please upgrade your TestNG version.");
            stdoutLogger.info("Test Reordering can't work as it needs TestNG version >= 7.0.0. Please upgrade your TestNG version.");
        }
    }

    public boolean testResultsShouldBeProcessed() {
        // Merging is needed only when the base class reports ordering as enabled and applied and
        // tests were actually split into per-class clones.
        if (!testOrderingEnabled() ||
            !isTestOrderingApplied() ||
            onlyTestClassesReordered) return false;
        return true;
    }

    private static boolean hasTestListenerPresent(XmlSuite xmlSuite) {
        try {
            // Each listener name is loaded by Class.forName; a name that fails to load throws into
            // the catch below, which ends the scan and returns false.
            List<String> listeners = xmlSuite.getListeners();
            for (String listener : listeners) {
                Class<?> listenerClass = Class.forName(listener);
                // The listener counts when it implements ITestListener directly, through a
                // superclass or through a sub-interface.
                if (ITestListener.class.isAssignableFrom(listenerClass)) {
                    logger.debug("ITestListener present for the given test suite");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.debug("[isITestListenerPresent] Exception in checking listeners for test suite: "
                    + UtilityMethods.getStackTraceAsString(e));
        }
        return false;
    }

    private static boolean isTestConfigurationMethod(Method method) {
        try {
            // Check if the method is annotated with @BeforeTest or @AfterTest
            if (method != null && (method.getAnnotation(BeforeTest.class) != null ||
                    method.getAnnotation(AfterTest.class) != null)) {
                logger.debug("Test level hook present for the method: " + method.getName());
                return true;
            }
        } catch (Exception e) {
            logger.debug("[isTestConfigurationMethod] Exception in checking test level hook: " + UtilityMethods.getStackTraceAsString(e));
        }
        return false;
    }

    private static boolean isGroupDependentTestMethod(Method method) {
        try {
            // Check if the method is annotated with @Test and has a nonempty dependsOnGroups list
            if (method != null && method.getAnnotation(Test.class) != null &&
                    method.getAnnotation(Test.class).dependsOnGroups().length > 0) {
                logger.debug("Test method: " + method.getName() + " is dependent on group(s).");
                return true;
            }
        } catch (Exception e) {
            logger.debug("[isGroupDependentTestMethod] Exception in checking dependent group for test method: " + UtilityMethods.getStackTraceAsString(e));
        }
        return false;
    }

    private static void logReorderingWarning(String methodName, String reason) {
        // For example, ("x", "y") produces "[x] Test Reordering will not work as expected due to
        // y.", logged to both loggers.
        String msg = String.format("[%s] Test Reordering will not work as expected due to %s.", methodName, reason);
        logger.info(msg);
        stdoutLogger.info(msg);
    }

    private boolean hasProblematicMethods(Class<?> clazz) {
        try {
            for (Method method : clazz.getDeclaredMethods()) {
                if (isTestConfigurationMethod(method)) {
                    logReorderingWarning("hasProblematicMethods", "the presence of configuration methods like BeforeTest/AfterTest");
                    return true;
                }
                if (isGroupDependentTestMethod(method)) {
                    logReorderingWarning("hasProblematicMethods", "the presence of dependent tests");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.debug("[hasProblematicMethods] Error checking test methods in class {}: {}",
                    clazz.getName(), e.getMessage());
        }
        return false;
    }

    /**
     * Package order and scan order fix the order of the result. For example, packages p1 (A, B)
     * and p2 (B, C) with testClasses [B, C] and existing [C] give [B]: A is not ordered, C is
     * already explicit, and the second B is removed by distinct.
     */
    private List<XmlClass> getClassesFromPackages(List<XmlPackage> xmlPackages, List<String> testClasses, List<XmlClass> existingClasses) {
        // Null or empty packages, or a null testClasses, yield an immutable empty list;
        // existingClasses must be non-null because it is streamed directly.
        if (xmlPackages == null || xmlPackages.isEmpty() || testClasses == null) {
            return Collections.emptyList();
        }

        Set<String> existingClassNames = existingClasses.stream()
                .map(XmlClass::getName)
                .collect(Collectors.toSet());

        // A set makes each membership test constant time instead of a scan of the list.
        HashSet<String> testClassesSet = new HashSet<>(testClasses);

        return xmlPackages.stream()
                .flatMap(xp -> getTestClassesFromPackage(xp.getName()).stream())
                .filter(testClassesSet::contains)
                .filter(cls -> !existingClassNames.contains(cls))
                .distinct()
                .map(XmlClass::new)
                .collect(Collectors.toList());
    }

    /**
     * A true result means per-class test splitting is avoided. Only the top suite's listeners are
     * checked for an ITestListener, while class checks cover every test of every child suite. The
     * first hit returns immediately.
     */
    public boolean onlyTestClassesToBeReordered(XmlSuite suite) {
        if (hasTestListenerPresent(suite)) {
            logReorderingWarning("onlyTestClassesToBeReordered", "the presence of ITestListener implementation");
            return true;
        }

        // When called from orchestrate, restrictToClasses has already flattened packages into
        // classes, so the package loop below mostly finds nothing to scan.
        List<XmlSuite> suites = getSuiteAndChildSuites(suite);
        for (XmlSuite children : suites) {
            for (XmlTest test : children.getTests()) {
                for (XmlClass c : test.getClasses()) {
                    if (hasProblematicMethods(c.getSupportClass())) {
                        return true;
                    }
                }

                for (XmlPackage xp : test.getPackages()) {
                    try {
                        List<String> classes = getTestClassesFromPackage(xp.getName());
                        for (String className : classes) {
                            try {
                                // Loading with initialize set to false lets the annotations be
                                // read without running the class's static initializers.
                                Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
                                if (hasProblematicMethods(clazz)) {
                                    return true;
                                }
                            } catch (Exception e) {
                                // A class that fails to load is skipped and does not stop the scan
                                // of the remaining classes.
                                logger.debug("[onlyTestClassesToBeReordered] Error checking test methods in class {}: {}", className, e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        logger.debug("[onlyTestClassesToBeReordered] Error discovering classes from package {}: {}", xp.getName(), e.getMessage());
                    }
                }
            }
        }
        return false;
    }

    /**
     * This is the inverse of getXmlTestOriginalName. For example, "Run-3" with first class a.B
     * gives "Run-3-browserstack:a.B" when the automation flag is off and "Run-browserstack:a.B-3"
     * when it is on.
     */
    public String getXmlTestTempName(final XmlTest xmlTest) {
        try {
            // The options object is checked directly here rather than through the base
            // testOrderingEnabled; with ordering off the name passes through unchanged.
            if (orchestrationOptions == null || !orchestrationOptions.testOrderingEnabled()) {
                return xmlTest.getName();
            }

            final String originalName = xmlTest.getName();

            final String className = getFirstClassName(xmlTest);
            // A test with no class and no scannable package keeps its name, so it later groups
            // under itself.
            if (className == null) return originalName;

            if (config.isBStackAutomationEnabled()) {
                // With the automation flag on, the marker is inserted before the last "-" segment;
                // a name without "-" falls through to the plain suffix below.
                String[] parts = originalName.split("-");
                if (parts.length >= 2) {
                    String lastPart = parts[parts.length - 1];
                    return originalName.replace("-" + lastPart, "-browserstack:" + className + "-" + lastPart);
                }
            }
            return originalName + "-browserstack:" + className;

        } catch (Exception e) {
            // Any failure falls back to the untouched name, so callers always get a usable key.
            logger.debug("[getXmlTestTempName] Error in getting tmp test name for test orchestration: " + UtilityMethods.getStackTraceAsString(e));
            return xmlTest.getName();
        }
    }

    /**
     * Explicit classes take precedence. Otherwise only the first package is scanned and its first
     * test class is used. Null means neither source yields a class or the scan failed.
     */
    private String getFirstClassName(XmlTest xmlTest) {
        if (!xmlTest.getClasses().isEmpty()) {
            return xmlTest.getClasses().get(0).getName();
        }
        if (!xmlTest.getPackages().isEmpty()) {
            try {
                List<String> classes = getTestClassesFromPackage(xmlTest.getPackages().get(0).getName());
                if (classes.isEmpty()) return null;
                return classes.get(0);
            } catch (Exception e) {
                logger.debug("[getFirstClassName] Error getting first class from package for test name: {}", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Names are restored only while results are processed; otherwise they pass through, because no
     * temp names were introduced.
     */
    public String getXmlTestOriginalName(String xmlTestName) {
        try {
            if (!testResultsShouldBeProcessed()) return xmlTestName;

            // Names without the marker, such as tests that were never split, are returned as they
            // are.
            String origTestName = xmlTestName;
            if (xmlTestName.contains("-browserstack:")) {
                String[] parts = xmlTestName.split("-");
                int suffixPosition = 1;
                // Without the automation flag the marker must be the last segment. For example,
                // "Run-3-browserstack:a.B" splits into [Run, 3, browserstack:a.B], and stripping
                // the last segment gives "Run-3". With the flag on, position 1 is kept when the
                // last segment itself holds the marker.
                if (config.isBStackAutomationEnabled() && !parts[parts.length - 1].contains("browserstack:")) suffixPosition = 2;
                // Renames are undone only when the chosen segment itself carries "browserstack:".
                // With BStack automation on, the temp name keeps a trailing "-<suffix>" segment
                // after the class, so the marker sits second from the end, unless the last segment
                // holds it (a temp name with the plain suffix). Example:
                // "T-browserstack:a.B-1" splits into [T, browserstack:a.B, 1], and removing
                // "-browserstack:a.B" gives "T-1". A class or package name containing "-" breaks
                // this split, and the name is then returned unchanged.
                if (parts.length >= suffixPosition && parts[parts.length - suffixPosition].contains("browserstack:")) {
                    // String.replace removes every occurrence of the segment. A name marked twice
                    // with the same class, such as "R-browserstack:a.B-browserstack:a.B",
                    // therefore still comes back as "R".
                    origTestName = xmlTestName.replace("-" + parts[parts.length - suffixPosition], "");
                }
            }

            return origTestName;
        } catch (Exception e) {
            logger.debug("[getXmlTestOriginalName] Error in original name for xmlTest: " + UtilityMethods.getStackTraceAsString(e));
            return xmlTestName;
        }
    }

    /**
     * The walk is depth-first with each parent listed before its children; null child entries are
     * skipped, and a null root gives an empty immutable list.
     */
    private List<XmlSuite> getSuiteAndChildSuites(XmlSuite xmlSuite) {
        if (xmlSuite == null) return Collections.emptyList();
        List<XmlSuite> suiteList = new ArrayList<>();
        suiteList.add(xmlSuite);
        for (XmlSuite suite : xmlSuite.getChildSuites()) {
            if (suite != null) suiteList.addAll (getSuiteAndChildSuites(suite));
        }
        return suiteList;
    }

    /**
     * TestNG's PackageUtils scans the package with empty include and exclude lists, and only names
     * passing isTestClass are kept. Nothing is cached, so every caller triggers a fresh scan. A
     * blank name or a scan failure yields an empty list.
     */
    private List<String> getTestClassesFromPackage(String packageName) {
        if (packageName == null || packageName.trim().isEmpty()) {
            logger.debug("[getTestClassesFromPackage] Package name is null or empty, skipping package scan");
            return Collections.emptyList();
        }

        try {
            List<String> classes = Arrays.stream(PackageUtils.findClassesInPackage(packageName, new ArrayList<>(), new ArrayList<>()))
                .filter(this::isTestClass)
                .collect(Collectors.toList());

            logger.debug("[getTestClassesFromPackage] Found {} test classes in package {}", classes.size(), packageName);
            return classes;
        } catch (Exception e) {
            logger.debug("[getTestClassesFromPackage] Error scanning package {}: {}", packageName, e.getMessage());
            return Collections.emptyList();
        }
    }

    private boolean isTestClass(String className) {
        if (className == null || className.trim().isEmpty()) {
            return false;
        }

        try {
            // Loaded without initialization, as elsewhere, so that checking a class does not run
            // its static initializer.
            Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());

            if (clazz.isAnnotationPresent(Test.class)) {
                return true;
            }

            // Otherwise look for @Test on any declared method
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Test.class)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            logger.debug("[isTestClass] Failed to load class {}: {}", className, e.getMessage());
            return false;
        }
    }

    /**
     * For every test in the suite tree, explicit classes not in the ordered list are dropped and
     * package entries are replaced by their ordered test classes. A test can be left with no
     * classes at all.
     */
    private void restrictToClasses(XmlSuite suite, List<String> testClasses) {
        List<XmlSuite> childSuites = getSuiteAndChildSuites(suite);
        for (XmlSuite test : childSuites) {
            for (XmlTest xmlTest : test.getTests()) {
                // This only filters; the remaining classes keep their XML order until the ordering
                // step.
                xmlTest.getClasses().removeIf(cls -> !testClasses.contains(cls.getName()));
                if (!xmlTest.getPackages().isEmpty()) {
                    List<XmlClass> packageClasses = getClassesFromPackages(
                        xmlTest.getPackages(),
                        testClasses,
                        xmlTest.getClasses()
                    );
                    xmlTest.getClasses().addAll(packageClasses);
                    // Clear packages since we've flattened them to individual classes
                    xmlTest.getPackages().clear();
                }
            }
        }
    }

    /**
     * Splitting is not used here: every test keeps its identity and name, and only class positions
     * change.
     */
    private void reorderTestClasses(XmlSuite suite, List<String> testClasses) {
        logger.debug("[reorderTestClasses] Ordering only the test classes within the tests");
        List<XmlSuite> childSuites = getSuiteAndChildSuites(suite);

        // Process packages within each test
        for (XmlSuite test : childSuites) {
            for (XmlTest xmlTest : test.getTests()) {
                if (!xmlTest.getPackages().isEmpty()) {
                    List<XmlClass> packageClasses = getClassesFromPackages(
                        xmlTest.getPackages(),
                        testClasses,
                        xmlTest.getClasses()
                    );
                    xmlTest.getClasses().addAll(packageClasses);
                    xmlTest.getPackages().clear();
                }
            }
        }

        // Each class's index is its position in the ordered list. For example, order [C, A] gives
        // C index 0 and A index 1 in every test that lists them, so a class shared by two tests
        // gets the same index in both.
        for (int i = 0; i < testClasses.size(); i++) {
            String className = testClasses.get(i);
            for (XmlSuite test : childSuites) {
                for (XmlTest xmlTest : test.getTests()) {
                    for (XmlClass xmlClass : xmlTest.getClasses()) {
                        if (className.equals(xmlClass.getName())) xmlClass.setIndex(i);
                    }
                }
            }
        }
    }

    /**
     * For each ordered class, the first test in the depth-first suite walk that lists it,
     * explicitly or through a scanned package, becomes a template. The template is cloned with
     * only that class, so each class runs in its own test.
     */
    private void reorderTests(XmlSuite suite, List<String> testClasses) {
        List<XmlTest> testList = new ArrayList<>();
        for (String cls : testClasses) {
            final String className = cls;
            XmlTest test = getSuiteAndChildSuites(suite).stream()
                    .flatMap(xmlSuite -> xmlSuite.getTests().stream())
                    .filter(xmlTest -> {
                        // Check explicit classes first
                        if (xmlTest.getClasses().stream().anyMatch(xmlClass -> className.equals(xmlClass.getName()))) {
                            return true;
                        }
                        // Check classes from packages
                        return xmlTest.getPackages().stream()
                            .anyMatch(xp -> {
                                try {
                                    List<String> packageClasses = getTestClassesFromPackage(xp.getName());
                                    return packageClasses.contains(className);
                                } catch (Exception e) {
                                    logger.debug("[testContainsClass] Error processing package {} during class search: {}", xp.getName(), e.getMessage());
                                    return false;
                                }
                            });
                    })
                    .findFirst()
                    .orElse(null);
            if (test != null) {
                XmlTest clonedTest = (XmlTest) test.clone();
                ArrayList<XmlClass> xmlClasses = new ArrayList<>();
                // The test's own XmlClass entry is reused when the class was listed explicitly; a
                // class found only through a package gets a fresh XmlClass.
                xmlClasses.add(test.getClasses().stream()
                        .filter(xmlClass -> className.equals(xmlClass.getName()))
                        .findFirst()
                        .orElseGet(() -> new XmlClass(className)));
                clonedTest.setClasses(xmlClasses);
                clonedTest.setPackages(Collections.emptyList()); // Clear packages
                // Method selectors and the parameters from getAllParameters are copied onto the
                // clone so that it selects and parameterizes like the template test.
                clonedTest.setMethodSelectors(test.getMethodSelectors());
                clonedTest.setParameters(test.getAllParameters());
                // Distinct temp names keep the clones apart during the run. For example, test
                // "Regression" with ordered [a.B, a.C] yields "Regression-browserstack:a.B" and
                // "Regression-browserstack:a.C" with the automation flag off, both mapping back to
                // "Regression".
                clonedTest.setName(getXmlTestTempName(clonedTest));
                testList.add(clonedTest);
            }
        }
        // The suite's tests are replaced by the clones in the received order, and child suites
        // keep no tests of their own. A class found in no test is dropped.
        getSuiteAndChildSuites(suite).forEach(s -> s.setTests(new ArrayList<>()));
        suite.setTests(testList);
        logger.debug("[reorderTests] Ordering tests based on the received order");
    }

    /**
     * Returns true only when an order was received and applied. Any exception leaves the suite in
     * whatever state it had reached and returns false.
     */
    public Boolean orchestrate(XmlSuite suite) {
        try {
            // The enabled flag is recorded before the early exit, so instrumentation holds it even
            // when ordering is off.
            addToOrderingInstrumentationData("enabled", testOrderingEnabled());
            if (!testOrderingEnabled()) return false;

            long startTime = System.currentTimeMillis();

            logger.debug("[orchestrate] Test ordering enabled. Ordering tests");

            List<String> testClassesOrTestFiles = new ArrayList<>();
            // The set removes duplicates while the list keeps first-seen order. For example, tests
            // listing [A, B] and [B, C] produce [A, B, C].
            HashSet<String> seenClasses = new HashSet<>();

            // Preserve existing class list from XML first
            getSuiteAndChildSuites(suite).forEach(s ->
                s.getTests().forEach(t -> {
                    // Add explicit classes first to maintain order
                    t.getClasses().forEach(xmlClass -> {
                        String className = xmlClass.getName();
                        if (seenClasses.add(className)) {
                            testClassesOrTestFiles.add(className);
                        }
                    });
                    // Then add classes from packages if any
                    t.getPackages().forEach(xmlPackage -> {
                        try {
                            List<String> packageClasses = getTestClassesFromPackage(xmlPackage.getName());
                            packageClasses.forEach(cls -> {
                                if (seenClasses.add(cls)) {
                                    testClassesOrTestFiles.add(cls);
                                }
                            });
                        } catch (Exception e) {
                            logger.debug("Error discovering classes from package {}: {}",
                                xmlPackage.getName(), e.getMessage());
                        }
                    });
                })
            );

            // Class names are converted to test files, reordered by the base class, and mapped
            // back to class names using the original list. A null result means no order is
            // available, and the suite is left untouched.
            List<String> orderedTestClasses = getTestClassesFromTestFiles(
                    reorderTestFiles(getTestFilesFromTestClasses(testClassesOrTestFiles)),
                    testClassesOrTestFiles);

            if (null == orderedTestClasses) {
                logger.warn("[orchestrate] Received null response for ordered test classes. Not ordering test classes.");
                return false;
            }

            // Restricting first flattens the packages, so the problem check that follows inspects
            // exactly the classes that will run.
            restrictToClasses(suite, orderedTestClasses);
            if (onlyTestClassesToBeReordered(suite)) {
                reorderTestClasses(suite, orderedTestClasses);
                // This flag makes testResultsShouldBeProcessed return false, so the result-merging
                // methods skip tests that were never split.
                onlyTestClassesReordered = true;
                addToOrderingInstrumentationData("onlyReorderedTestClasses", true);
            } else {
                reorderTests(suite, orderedTestClasses);
            }

            // Elapsed milliseconds since startTime, covering discovery, the ordering request and
            // the rewrite of the suite.
            addToOrderingInstrumentationData("timeTakenToApply", System.currentTimeMillis() - startTime);
            updateBuildIdentifier();

            return true;
        } catch (Exception e) {
            logger.debug("[orchestrate] Exception in handling test orchestration for suite: " + UtilityMethods.getStackTraceAsString(e));
        }
        return false;
    }

    /**
     * Tests sharing a name are collapsed into one: classes and packages are merged without
     * duplicates by name, and the first test's other settings are kept. Locking on the suite
     * serializes concurrent calls for the same suite.
     */
    public void processTestSuite(XmlSuite orchestrationSuite) {
        synchronized (orchestrationSuite) {
            try {
                if (!testResultsShouldBeProcessed()) return;
                logger.debug("[processTestSuite] Merging tests for test orchestration");

                // The rebuilt test list follows this map's iteration order, which is not the order
                // of the input tests.
                ConcurrentHashMap<String, XmlTest> testMap = new ConcurrentHashMap<>();

                // Iterate through the original list of XmlTests
                for (XmlTest test : orchestrationSuite.getTests()) {
                    String name = test.getName();
                    if (!testMap.containsKey(name)) {
                        // Clone the entire test including its name for new entries
                        XmlTest cloned = (XmlTest) test.clone();
                        cloned.setName(name);  // Preserve the original name
                        cloned.setClasses(new ArrayList<>(test.getClasses()));
                        cloned.setPackages(new ArrayList<>(test.getPackages()));
                        cloned.setMethodSelectors(test.getMethodSelectors());
                        testMap.put(name, cloned);
                    } else {
                        // Merge classes and packages with unique elements, preserving name
                        XmlTest existingTest = testMap.get(name);

                        // Merge classes
                        Set<String> existingClasses = existingTest.getClasses().stream()
                                    .map(XmlClass::getName)
                                    .collect(Collectors.toSet());
                        // Set.add returns false for names already present, so this filter also
                        // drops duplicates within the incoming test itself.
                        List<XmlClass> classesToAdd = test.getClasses().stream()
                                    .filter(cls -> existingClasses.add(cls.getName()))
                                    .collect(Collectors.toList());

                        if (!classesToAdd.isEmpty()) {
                            List<XmlClass> mergedClasses = new ArrayList<>(existingTest.getClasses());
                            mergedClasses.addAll(classesToAdd);
                            existingTest.setClasses(mergedClasses);
                        }

                        // Merge packages
                        Set<String> existingPackages = existingTest.getPackages().stream()
                                .map(XmlPackage::getName)
                                .collect(Collectors.toSet());
                        List<XmlPackage> packagesToAdd = test.getPackages().stream()
                                    .filter(pkg -> existingPackages.add(pkg.getName()))
                                    .collect(Collectors.toList());

                        if (!packagesToAdd.isEmpty()) {
                            List<XmlPackage> mergedPackages = new ArrayList<>(existingTest.getPackages());
                            mergedPackages.addAll(packagesToAdd);
                            existingTest.setPackages(mergedPackages);
                        }
                    }
                }

                // Update the orchestrationSuite's test list with the merged tests
                orchestrationSuite.setTests(new ArrayList<>(testMap.values()));
            } catch (Exception e) {
                logger.debug("[processTestSuite] Error in processing test orchestration suite test results: " + UtilityMethods.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Results are copied from source into target for each outcome. A method already present in the
     * target's category is skipped. Once a method is added, its further results are skipped too,
     * so at most one result per method and category is copied. For example, three passed
     * invocations of m, absent from target, give one copied result.
     */
    public void mergeTestRunners(TestRunner source, TestRunner target) {
        try {
            if (!testResultsShouldBeProcessed()) return;
            // Runners are merged only when they share an original name. Callers pass runners
            // grouped by original name, so differing original names mean there is nothing to do.
            if (!getXmlTestOriginalName(source.getName()).equals(getXmlTestOriginalName(target.getName())))
                    return;
            for (ITestNGMethod method : source.getPassedTests().getAllMethods()) {
                for (Object result : source.getPassedTests().getResults(method).toArray()) {
                    if (!target.getPassedTests().getAllMethods().contains(method)) {
                        target.addPassedTest(method, (ITestResult) result);
                    }
                }
            }
            for (ITestNGMethod method : source.getFailedTests().getAllMethods()) {
                for (Object result : source.getFailedTests().getResults(method).toArray()) {
                    if (!target.getFailedTests().getAllMethods().contains(method)) {
                        target.addFailedTest(method, (ITestResult) result);
                    }
                }
            }
            for (ITestNGMethod method : source.getFailedButWithinSuccessPercentageTests().getAllMethods()) {
                for (Object result : source.getFailedButWithinSuccessPercentageTests().getResults(method).toArray()) {
                    if (!target.getFailedButWithinSuccessPercentageTests().getAllMethods().contains(method)) {
                        target.addFailedButWithinSuccessPercentageTest(method, (ITestResult) result);
                    }
                }
            }
            for (ITestNGMethod method : source.getSkippedTests().getAllMethods()) {
                for (Object result : source.getSkippedTests().getResults(method).toArray()) {
                    if (!target.getSkippedTests().getAllMethods().contains(method)) {
                        target.addSkippedTest(method, (ITestResult) result);
                    }
                }
            }
            // Configuration results are copied only when the version helper ranks the TestNG
            // version above 7.4.0, and without the per-method presence check used for test
            // results.
            if (UtilityMethods.isComparableVersionLarge(BrowserStackConfig.getInstance().getTestNGVersion(), "7.4.0")) {
                for (ITestNGMethod method : source.getConfigurationsScheduledForInvocation().getAllMethods()) {
                    for (Object result : source.getConfigurationsScheduledForInvocation().getResults(method).toArray()) {
                        target.getConfigurationsScheduledForInvocation().addResult((TestResult) result);
                    }
                }
                for (ITestNGMethod method : source.getPassedConfigurations().getAllMethods()) {
                    for (Object result : source.getPassedConfigurations().getResults(method).toArray()) {
                        target.getPassedConfigurations().addResult((TestResult) result);
                    }
                }
                for (ITestNGMethod method : source.getFailedConfigurations().getAllMethods()) {
                    for (Object result : source.getFailedConfigurations().getResults(method).toArray()) {
                        target.getFailedConfigurations().addResult((TestResult) result);
                    }
                }
                for (ITestNGMethod method : source.getSkippedConfigurations().getAllMethods()) {
                    for (Object result : source.getSkippedConfigurations().getResults(method).toArray()) {
                        target.getSkippedConfigurations().addResult((TestResult) result);
                    }
                }
            }
        } catch(Exception e) {
            logger.debug("[mergeTestRunners] Error in merging test runners for test orchestration: " + UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * The key comes from the runner's XmlTest through getXmlTestTempName, and only the first
     * runner seen under each key is kept.
     */
    public void processTestRunner(TestRunner testRunner) {
        try {
            if (!testResultsShouldBeProcessed()) return;
            // A runner whose XmlTest already carries a temp name gets the marker a second time,
            // for example "R-browserstack:a.B-browserstack:a.B". getXmlTestOriginalName still
            // reduces that to "R".
            String testName = getXmlTestTempName(testRunner.getTest());
            if (testRunners.containsKey(testName)) return;
            testRunners.put(testName, testRunner);
        } catch(Exception e) {
            logger.debug("[processTestRunner] Exception in processing test runner:" + UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * The caller's list is replaced in place by one runner per original name. The runner first met
     * in the key iteration becomes the target, and the others are merged into it. The resulting
     * list follows HashMap order.
     */
    public void getFinalTestRunnerList(List<TestRunner> runner) {
        try {
            if (!testResultsShouldBeProcessed()) return;

            logger.debug("[getFinalTestRunnerList] Processing test runner list");

            HashMap<String, TestRunner> testRunnerList = new HashMap<>();

            for (String testName : this.testRunners.keySet()) {
                String originalTestName = getXmlTestOriginalName(testName);
                if (testRunnerList.containsKey(originalTestName)) {
                    mergeTestRunners(this.testRunners.get(testName), testRunnerList.get(originalTestName));
                } else {
                    testRunnerList.put(originalTestName, this.testRunners.get(testName));
                }
            }
            // The list is emptied in place so that the caller's own list object receives the
            // merged runners.
            runner.removeAll(runner);
            runner.addAll(testRunnerList.values());
        } catch(Exception e) {
            logger.debug("[getFinalTestRunnerList] Exception in getting final test runner list:" + UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Each recorded runner is merged into the runner behind the suite result stored under its
     * original name. The first time, that result is taken from resultMap and cached in
     * suiteResults; runners whose original name is in neither place are skipped. The cached
     * entries are then written back into resultMap.
     */
    public void processTestResult(Map<String, ISuiteResult> resultMap) {
        synchronized (resultMap) {
            try {
                if (!testResultsShouldBeProcessed()) return;

                logger.debug("[processTestResult] Processing test result");

                for (String testRunnerName : testRunners.keySet()) {
                    String originalTestName = getXmlTestOriginalName(testRunnerName);
                    if (suiteResults.containsKey(originalTestName)) {
                        mergeTestRunners(
                            testRunners.get(testRunnerName),
                            (TestRunner) suiteResults.get(originalTestName).getTestContext()
                        );
                    } else if (resultMap.get(originalTestName) != null) {
                        mergeTestRunners(
                            testRunners.get(testRunnerName),
                            (TestRunner) resultMap.get(originalTestName).getTestContext()
                        );
                        suiteResults.put(originalTestName, resultMap.get(originalTestName));
                    }
                }

                // Writing the cached entries back makes resultMap hold the merged runners even
                // when an earlier call had already cached them.
                for (String key : suiteResults.keySet()) {
                    resultMap.put(key, suiteResults.get(key));
                }
            } catch (Exception e) {
                logger.debug("[processTestResult] Exception in processing test results:" + UtilityMethods.getStackTraceAsString(e));
            }
        }
    }
}
