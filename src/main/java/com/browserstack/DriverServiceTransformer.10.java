package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolFactoryImpl;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class-file transformer that splices Java source snippets into third-party classes with
 * Javassist. Every snippet catches Throwable so that a failure never breaks the host method.
 */
public class DriverServiceTransformer implements ClassFileTransformer {

    static final Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
    private ScopedClassPoolFactoryImpl classPoolFactory = new ScopedClassPoolFactoryImpl();
    private BrowserStackConfig config;
    /**
     * Static, so every transformer instance shares it. It is a concurrent set because classes may
     * be transformed on several threads at once.
     */
    private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

    // Tags Allure results with the running platform so runs on different platforms are kept apart
    private void instrumentAllureMethods(String className, CtMethod[] declaredMethods) throws CannotCompileException {
        if (className.equalsIgnoreCase("io/qameta/allure/AllureLifecycle")) {
            for (CtMethod constructor : declaredMethods) {
                // Matched with contains, so every method whose name includes this text gets the
                // snippet.
                if (constructor.getName().contains("scheduleTestCase")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("try { \n");
                    builder.append("    String platformString = \"\";\n");
                    // Type arguments are kept in comments because the Javassist compiler does not
                    // accept generics. The parameters are copied so the extra entry goes into a
                    // new list passed to setParameters.
                    builder.append("    java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/ paramsList = new java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/(result.getParameters());\n");

                    // The framework is checked once, when the class is transformed, so only one
                    // branch is compiled into the bytecode.
                    if(this.config.getFramework().contains("testng")){
                        builder.append("    for (int i = 0; i < paramsList.size(); i++) \n");
                        builder.append("    {\n");
                        builder.append("        io.qameta.allure.model.Parameter parameter = (io.qameta.allure.model.Parameter) paramsList.get(i);\n");
                        builder.append("        if(parameter.getName().equalsIgnoreCase(\"platform\")) {\n");
                        builder.append("            platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(parameter.getValue()); break; }\n");
                        builder.append("    }\n");
                        // When no "platform" parameter is found, the platform is looked up with an
                        // empty string.
                        builder.append("    if (platformString.isEmpty()) platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(\"\");\n");;
                    }else{
                        builder.append("    platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(String.valueOf(com.browserstack.utils.UtilityMethods.getRunningPlatformIndex()));\n");
                    }
                    builder.append("    io.qameta.allure.model.Parameter envParam = new io.qameta.allure.model.Parameter();\n");
                    builder.append("    envParam.setName(\"BSPlatform\");\n");
                    builder.append("    envParam.setValue(platformString);\n");
                    builder.append("    paramsList.add(envParam);\n");
                    builder.append("    result.setParameters(paramsList);\n");
                    builder.append("} catch(java.lang.Throwable e) {}\n");

                    // Runs before the original body, so the list is replaced before scheduling
                    // continues.
                    constructor.insertBefore(builder.toString());
                }
            }
        }
        if (className.equalsIgnoreCase("io/qameta/allure/model/TestResult")) {
            for (CtMethod constructor : declaredMethods) {
                if (constructor.getName().contains("setHistoryId")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("try { \n");
                    if(this.config.getFramework().contains("testng"))
                    {
                        // Changes setHistoryId's argument before it is stored, so the same test
                        // run on different threads or platforms gets distinct history ids. For
                        // example, "abc" on platform index 1 becomes "abc1".
                        builder.append("        value = value + Thread.currentThread().getName();\n");
                    }else{
                    builder.append("        value = value + String.valueOf(com.browserstack.utils.UtilityMethods.getRunningPlatformIndex());\n");
                    }
                    builder.append("} catch(java.lang.Throwable e) {}\n");
                    constructor.insertBefore(builder.toString());
                }
            }
        }

    }

    /**
     * Must not be null, because comparing with == true unboxes it.
     */
    private static String buildRemoteUrlRegistrationCode(Boolean isCommandExecutorVariable) {
        StringBuilder builder = new StringBuilder();
        builder.append("try {\n");
        if (isCommandExecutorVariable == true)
        {
            // The thread id is cast to int, so the map is keyed per thread.
            builder.append(" com.browserstack.utils.BrowserStackDriverMap.addToRemoteServerURLMap(Integer.valueOf((int) Thread.currentThread().getId()), String.valueOf(((org.openqa.selenium.remote.HttpCommandExecutor)executor).getAddressOfRemoteServer()));\n");
        }else{
            builder.append(" com.browserstack.utils.BrowserStackDriverMap.addToRemoteServerURLMap(Integer.valueOf((int) Thread.currentThread().getId()), remoteAddress.toString());\n");
        }
        builder.append("} catch(Throwable e) {\n");
        // On any failure the entry for this thread is removed, so no earlier URL stays behind.
        builder.append("  com.browserstack.utils.BrowserStackDriverMap.removeFromRemoteServerURLMap(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        builder.append("}\n");
        return builder.toString();
    }

    /**
     * Method used to create clientConfig with Proxy settings
     * Information about Proxy is fetched from config
     *
     * @return A String of clientConfig statement
     */
    private String getClientConfigWithProxy() {

        HashMap<String, Object> proxySettingsMap = this.config.getProxySettings();
        StringBuilder clientConfigBuilder = new StringBuilder();
        // Expects a variable named url in the target method. The read timeout is 8 minutes.
        clientConfigBuilder.append("    org.openqa.selenium.remote.http.ClientConfig customConfig = org.openqa.selenium.remote.http.ClientConfig.defaultConfig().baseUrl(url).readTimeout(java.time.Duration.ofMinutes(8L)); \n");
        try {

            if (proxySettingsMap != null) {
                // HTTP is the default. A PAC proxy of SOCKS type gives SOCKS, and a PAC proxy of
                // any other non-HTTP type adds no proxy.
                if (proxySettingsMap.get("isPacProxy") != null && !String.valueOf(proxySettingsMap.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.HTTP.toString())) {
                    if (String.valueOf(proxySettingsMap.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                        // Values are escaped because they are pasted into Java string literals.
                        clientConfigBuilder.append(" java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyHost")) + "\", java.lang.Integer.parseInt(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyPort")) + "\")));\n");
                        clientConfigBuilder.append(" customConfig = customConfig.proxy(proxy); \n");
                    }

                } else {
                    clientConfigBuilder.append(" java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyHost")) + "\", java.lang.Integer.parseInt(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyPort")) + "\")));\n");
                    clientConfigBuilder.append(" customConfig = customConfig.proxy(proxy); \n");
                }

                // Authentication is added only when both user and password are present.
                if ((proxySettingsMap.get("proxyUser") != null) && (proxySettingsMap.get("proxyPassword") != null)) {
                    clientConfigBuilder.append(" customConfig = customConfig.authenticateAs(new org.openqa.selenium.UsernameAndPassword(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyUser")) + "\", \"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyPassword")) + "\")); \n");
                }

            }
        } catch (Exception ex) {
            // Returns the statements built so far. The base config line is always included.
            logger.error("Failed to set Proxy Settings: ", ex);
        }
        return clientConfigBuilder.toString();
    }

    private String buildPercyDeferCode(String apiUrl) {
        StringBuilder percyCaptureCode = new StringBuilder();
        percyCaptureCode.append("com.browserstack.percy.PercyUtils.deferPercyCapture(\"" + apiUrl + "\");\n");
        return wrapWithExceptionLogging(percyCaptureCode.toString());
    }

    /**
     * Compares exact names and returns the first match in array order, so among overloads the
     * earliest one wins.
     */
    private static Optional<CtMethod> findMethodByName(final CtMethod[] methods, final String name) {
        for (final CtMethod method : methods) {
            if (method.getMethodInfo().getName().equals(name)) {
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    private static Optional<CtConstructor> findConstructorByDescriptor(final CtConstructor[] constructors, final String descriptor) {
        for (final CtConstructor constructor : constructors) {
            final String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
            if (constructorDescriptor == null) {
                continue;
            }
            // Descriptors are compared ignoring case. Constructors without a descriptor are
            // skipped.
            if (constructorDescriptor.equalsIgnoreCase(descriptor)) {
                return Optional.of(constructor);
            }
        }
        return Optional.empty();
    }
}
