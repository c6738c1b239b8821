/*
 * Gathers helpers for the test-reporting flow: it picks integration data from whichever driver
 * library is present, collects custom tags from environment and config, and flushes the shared
 * request batcher when a session ends. It also turns throwables into text and strips the project
 * folder from rerun feature paths. It resolves a test method by name and parameter type names
 * through reflection, then rebuilds its signature as text. Lastly, it filters events against the
 * configured skip list and sends a timestamped sync annotation through a live remote driver. Most
 * helpers catch their own errors and return a neutral value, so callers never see an exception.
 */
package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.testOps.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObservabilityUtilityMethods {
    private static String fileSeparatorRegex = UtilityMethods.getFileSeparatorRegex();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ObservabilityUtilityMethods.class);


    public static JSONObject getIntegrationsData() {
        // Playwright takes priority over Selenium, and only when the current run is a Playwright
        // session; with neither library installed the result is null.
        if (UtilityMethods.isPlayWrightInstalled() && PlaywrightUtils.isPlaywrightSession()) {
            JSONObject integrations = PlaywrightUtils.getCloudProviderInfo();
            return integrations;
        } else if (UtilityMethods.isSeleniumInstalled()) {
            JSONObject integrationInfo = ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, null);
            return integrationInfo;
        }
        return null;
    }

    public static ArrayList<String> getCustomTags(BrowserStackConfig config) {
        ArrayList<String> customTags = new ArrayList<String>();
        Map<String, String> env = System.getenv();
        // The plain CUSTOM_TAG variable is added first; numbered ones like CUSTOM_TAG_1 follow in
        // the environment map's iteration order, and empty values are dropped from both.
        if (env.get("CUSTOM_TAG") != null && env.get("CUSTOM_TAG").length() > 0) {
            customTags.add(env.get("CUSTOM_TAG"));
        }
        for (Map.Entry<String, String> entry : env.entrySet()) {
            if ((entry.getKey()).matches("^CUSTOM_TAG_\\d+$") && entry.getValue().length() > 0) {
                customTags.add(entry.getValue());
            }
        }

        // Config tags are appended last, so environment tags come before them in the list.
        if (config.getObservabilityCustomTags().size() > 0) {
            customTags.addAll(config.getObservabilityCustomTags());
        }
        return customTags;
    }

    public static void processBatchedRequests(String sdkType) {
        logger.debug("Processing batch requests with type: " + sdkType);
        try {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            if (browserStackConfig == null) {
                return;
            }
            // A Serenity request proceeds only in a Serenity test-ops session and a Global request
            // only in a test-ops session; any other sdkType goes straight to the build and auth
            // check.
            if (!(sdkType.equalsIgnoreCase("Serenity") && !browserStackConfig.isTestOpsSerenitySession())) {
                if (!(sdkType.equalsIgnoreCase("Global") && !browserStackConfig.isTestOpsSession())) {
                    Config config = Config.getInstance();
                    // Without build and auth details the batcher is left alone, so nothing queued
                    // is flushed.
                    if (!config.isBuildAndAuthPresent()) {
                        return;
                    }
                    RequestBatcher requestBatcher = RequestBatcher.getInstance();
                    if (requestBatcher != null) {
                        requestBatcher.tearDown();
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("Exception in processing batch requests: " + UtilityMethods.getStackTraceAsString(t), false, true);
        }
    }


    public static String getStackTraceAsString(Throwable t){
        try{
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            return sw.toString();
        }catch (Throwable e){
            if(t != null){
                return t.toString();
            }else{
                return "";
            }
        }
    }

    public static String getSanitizedRerunFeatures(String features){

        StringBuilder sb = new StringBuilder();
        try {
            // The last segment of the working directory is taken as the project name; with
            // user.dir "/home/u/shop" it is "shop".
            String[] projectNameArr = System.getProperty("user.dir").toString().split(fileSeparatorRegex);
            String projectName = projectNameArr[projectNameArr.length - 1];

            String[] featuresArray = features.split(",");
            for(String feature: featuresArray){
                String newFeature = feature.trim();
                if(!newFeature.isEmpty()){
                    // Both slash styles are checked so rerun paths from either platform lose the
                    // prefix. With project "shop", input " shop/a.feature, ,b.feature" becomes
                    // "a.feature,b.feature".
                    if(!projectName.isEmpty() && (newFeature.startsWith(projectName + "/") || newFeature.startsWith(projectName + "\\"))){
                        newFeature = newFeature.substring(projectName.length() + 1);
                    }

                    if(sb.length() > 0){
                        sb.append(",");
                    }
                    sb.append(newFeature);
                }
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][TEST REPORTING AND ANALYTICS] Exception in sanitizing features for rerun : " + getStackTraceAsString(t) + "\n",
                false, true
            );
        }

        return sb.toString();
    }

    public static List<String> getBacktraceFromThrowable(Throwable throwable) {
        StackTraceElement[] backtrace = new StackTraceElement[0];
        backtrace = throwable.getStackTrace();
        List<String> backtraceList = new ArrayList<String>();
        // The first entry is the throwable's own description; every stack frame then follows as
        // its own newline-terminated entry.
        backtraceList.add(throwable.toString() + "\n");
        for (StackTraceElement stackTraceElement : backtrace) {
            backtraceList.add(stackTraceElement.toString() + "\n");
        }

        return backtraceList;
    }

    /**
     * Resolves a test method by class, name, and comma-separated parameter type string.
     *
     * @param className           binary class name (e.g. {@code com.example.MyTest})
     * @param methodName          test method name
     * @param conventionParamsStr comma-separated parameter types or {@code null} for no-parameter form
     * @return the matching {@link Method} or {@code null} if not found
     */
    public static Method resolveTestMethod(String className, String methodName, String conventionParamsStr) {
        try {
            Class<?> testClass = Class.forName(className);
            // A null or blank parameter string parses to an empty array, so the exact search looks
            // for the no-argument overload first.
            Class<?>[] declaredParams = parseParameterTypes(conventionParamsStr);

            // A null array means some type name could not be loaded, so the exact search is
            // skipped and only the name-based fallback runs.
            if (declaredParams != null) {
                Class<?> current = testClass;
                // Declared methods of each superclass are searched too, stopping before Object, so
                // inherited test methods are found.
                while (current != null && current != Object.class) {
                    for (Method method : current.getDeclaredMethods()) {
                        if (method.getName().equals(methodName)) {
                            Class<?>[] actualParams = method.getParameterTypes();
                            if (actualParams.length != declaredParams.length) continue;

                            boolean matches = true;
                            for (int i = 0; i < actualParams.length; i++) {
                                // Types must match exactly; a subtype or boxed type does not
                                // count, so Integer will not match an int parameter.
                                if (!actualParams[i].equals(declaredParams[i])) {
                                    matches = false;
                                    break;
                                }
                            }

                            if (matches) return method;
                        }
                    }
                    current = current.getSuperclass();
                }
            }

            // Fall back to the first method with a matching name
            Class<?> current = testClass;
            while (current != null && current != Object.class) {
                for (Method method : current.getDeclaredMethods()) {
                    if (method.getName().equals(methodName)) return method;
                }
                current = current.getSuperclass();
            }
        } catch (Throwable t) {
            logger.debug("resolveTestMethod: error resolving {}.{}: {}", className, methodName, t.getMessage());
        }
        return null;
    }

    /**
     * Parses a comma-separated parameter-type string into Class objects.
     *
     * @param conventionParamsStr input string (comma-separated types or empty for zero params)
     * @return array of resolved Class objects, or {@code null} if a type cannot be resolved
     */
    private static Class<?>[] parseParameterTypes(String conventionParamsStr) {
        if (conventionParamsStr == null || conventionParamsStr.trim().isEmpty()) {
            return new Class<?>[0];
        }

        // For example, "java.lang.String, int" yields {String.class, int.class}, since each piece
        // is trimmed before lookup.
        String[] paramTypeNames = conventionParamsStr.split(",");
        Class<?>[] paramTypes = new Class<?>[paramTypeNames.length];

        for (int i = 0; i < paramTypeNames.length; i++) {
            String typeName = paramTypeNames[i].trim();
            if (primitiveTypes.containsKey(typeName)) {
                paramTypes[i] = primitiveTypes.get(typeName);
            } else {
                try {
                    paramTypes[i] = Class.forName(typeName);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
        return paramTypes;
    }

    /**
     * Primitive keywords are looked up here because Class.forName cannot load names like "int".
     */
    private static final Map<String, Class<?>> primitiveTypes = new HashMap<String, Class<?>>() {{
        put("boolean", boolean.class);
        put("byte", byte.class);
        put("char", char.class);
        put("short", short.class);
        put("int", int.class);
        put("long", long.class);
        put("float", float.class);
        put("double", double.class);
        put("void", void.class);
    }};

    /**
     * Recreates a Java-style method declaration string from a {@link Method} instance via reflection.
     *
     * @param method the Java Method object to be recreated
     * @return the method's annotations and signature as a Java-style declaration, or {@code null} on error
     */
    public static String recreateMethodBody(Method method) {
        StringBuilder builder = new StringBuilder();

        if (method == null) {
            return null;
        }

        try {
            for (Annotation annotation : method.getAnnotations())
                builder.append("@").append(annotation.annotationType().getSimpleName()).append("\n");

            builder.append("public ").append(method.getReturnType().getSimpleName()).append(" ").append(method.getName()).append("(");

            // Parameter names come from reflection, so they read arg0, arg1 and so on unless the
            // class was compiled with parameter names kept. A login(String) method with @Test
            // gives "@Test\npublic void login(String arg0); ".
            builder.append(Arrays.stream(method.getParameters()).map(param -> param.getType().getSimpleName() + " " + param.getName()).collect(Collectors.joining(", ")));
            builder.append("); ");

            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks whether a given event name should be skipped based on the configured skipEvents list.
     *
     * @param eventName the name of the event to check
     * @return {@link Boolean#TRUE} if the event should be skipped, {@link Boolean#FALSE} otherwise
     */
    public static Boolean shouldSkipEvent(String eventName) {
        try {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            // A missing config, a non-list value or any other error falls into the catch and means
            // the event is not skipped.
            ArrayList<String> skipEvents = (ArrayList<String>) browserStackConfig.getTestObservabilityOptions().get("skipEvents");
            if (skipEvents != null && skipEvents.contains(eventName)) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        catch (Exception e) {
            LogReportingAPI.observabilityDebug("Error in shouldSkipEvent: " + getStackTraceAsString(e) + "\n", false, true);
            return Boolean.FALSE;
        }
    }

    @Measured(event = Events.SDK_O11Y_SYNC, stage = Stage.SINGLE)
    public static void sendSync(TestNgCurrentRemoteWebdriver driver, BrowserStackConfig browserStackConfig) {
        // Sync is sent only in Automate sessions; otherwise nothing is logged.
        if (!browserStackConfig.isAutomateSession()) {
            return;
        }

        if (driver == null || driver.getRemoteWebDriver() == null) {
            LogReportingAPI.observabilityDebug("sendSync failed - driver not found", false, false);
            return;
        }

        if (!driver.isDriverAlive()) {
            LogReportingAPI.observabilityDebug("sendSync failed - driver not alive", false, false);
            return;
        }

        // The marker carries the current epoch milliseconds, for example
        // "ObservabilitySync:1700000000000", and is sent as a debug-level annotation.
        AutomationUtils.seleniumAnnotate(browserStackConfig, "ObservabilitySync:" + new Timestamp(System.currentTimeMillis()).getTime(), "debug", driver);
    }
}
