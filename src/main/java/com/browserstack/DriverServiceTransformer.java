package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtClass;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.NotFoundException;
import browserstack.shaded.javassist.bytecode.Descriptor;
import browserstack.shaded.javassist.expr.ExprEditor;
import browserstack.shaded.javassist.expr.MethodCall;
import browserstack.shaded.javassist.runtime.Desc;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolFactoryImpl;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolRepositoryImpl;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.gaugeListeners.GaugePatchUtils;
import com.browserstack.patch.BrowserStackClass;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Java agent transformer that rewrites selected Selenium, Appium, test framework and build tool
 * classes at load time. Which patches apply depends on the class name, the BrowserStackConfig and
 * the library versions found.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
  final static Logger logger =
      com.browserstack.logger.BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

  private ScopedClassPoolFactoryImpl classPoolFactory = new ScopedClassPoolFactoryImpl();
  private ClassPool classPool;
  private BrowserStackConfig config;

  private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

  public BrowserStackConfig getBrowserStackConfig() {
    return config;
  }

  public void setBrowserStackConfig(BrowserStackConfig bsConfig) {
    this.config = bsConfig;
  }

  /**
   * Must run before transform, since transform reads config and uses classPool as the parent of
   * each scoped pool.
   */
  public void init(BrowserStackConfig config) {
    // Makes Javassist's runtime descriptor lookups (used by $sig, $type and $class in inserted
    // code) resolve through the thread context class loader.
    Desc.useContextClassLoader = true;
    this.classPool = ClassPool.getDefault();
    this.config = config;
  }

  @Override
  public byte[] transform(
      ClassLoader loader,
      String className,
      Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain,
      final byte[] classfileBuffer) {
    // Classes outside the list are returned untouched without parsing, which keeps the cost low
    // for every other class the JVM loads.
    if (!Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY).contains(className) && !BrowserStackClass.shouldPatchClass(className))
      return classfileBuffer;

    byte[] byteCode = classfileBuffer;
    // A scoped pool per loader, with the default pool as parent, so names used in inserted source
    // resolve against the loader that is defining this class.
    ClassPool classPool =
        classPoolFactory.create(
            loader, this.classPool, ScopedClassPoolRepositoryImpl.getInstance());
    try {
      // Parses the bytes actually being loaded rather than whatever the pool would find on the
      // classpath.
      CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
      final CtMethod[] methods = ctClass.getDeclaredMethods();
      final CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      // Computed once per class and reused by the JUnit conditions below.
      boolean isLoadTestingSession = LoadTestUtils.isLoadTestingSession();

      if (getBrowserStackConfig().shouldPatch()) {
        // Only HttpCommandExecutor and AppiumCommandExecutor pass this check.
        if ((className.equalsIgnoreCase("org/openqa/selenium/remote/service/DriverService")
            || className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
            || className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor"))
            && (className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                || className.equalsIgnoreCase(
                    "io/appium/java_client/remote/AppiumCommandExecutor"))) {
          for (CtMethod m : methods) {
            StringBuilder beforeBody = new StringBuilder();
            if (m.getMethodInfo().getName().equals("execute")
                && className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")) {

              try {

                beforeBody.append("try { \n");
                beforeBody.append(
                    "    if (!org.openqa.selenium.remote.DriverCommand.NEW_SESSION.equals(command.getName()) && com.browserstack.utils.UtilityMethods.getOptimalHubFlag().equals(\"true\")) { \n");
                beforeBody.append("        java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
                // Without a known Selenium version, the inserted code only builds the URL and
                // leaves the client as it is.
                if (config.getSeleniumVersion() != null && !config.getSeleniumVersion().isEmpty()) {
                    // The field and factory names used in the inserted source differ by Selenium
                    // version. Versions below 4.0.0-alpha-7 use defaultClientFactory. Versions
                    // above 4.40.0 set client through reflection. Others assign it directly.
                    if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "4.0.0-alpha-7")) {
                    beforeBody.append("        this.client = this.defaultClientFactory.createClient(url); \n");
                    } else if (UtilityMethods.isComparableVersionLarge(config.getSeleniumVersion(), "4.40.0")) {
                      beforeBody.append(getClientConfigWithProxy());
                      beforeBody.append("        org.openqa.selenium.remote.http.HttpClient newClient = this.httpClientFactory.createClient(customConfig); \n");
                      beforeBody.append("        java.lang.reflect.Field clientField = org.openqa.selenium.remote.HttpCommandExecutor.class.getDeclaredField(\"client\"); \n");
                      beforeBody.append("        clientField.setAccessible(true); \n");
                      beforeBody.append("        clientField.set(this, newClient); \n");
                    } else {
                      beforeBody.append(getClientConfigWithProxy());
                      beforeBody.append("        this.client = this.httpClientFactory.createClient(customConfig); \n");
                    }
                }
                beforeBody.append("    } \n");
                beforeBody.append("} catch (java.lang.Throwable e) { \n");
                beforeBody.append("    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);");
                beforeBody.append("} \n");
                // Placed outside the try/catch, so the flag is cleared on every execute call. That
                // includes calls where rebuilding the client failed and NEW_SESSION calls, which
                // never swap the client. The client is therefore replaced at most once each time
                // the flag is set to "true".
                beforeBody.append(
                    "com.browserstack.utils.UtilityMethods.setOptimalHubFlag(\"false\");");

                m.insertBefore(beforeBody.toString());
              } catch (Throwable t) {
                logger.error("Error in patching execute method:", t);
              }
            }
          }

          for (CtConstructor ctcons : constructors) {
            String methodDescriptor = ctcons.getMethodInfo().getDescriptor();

            // Matches every constructor that takes a java.net.URL parameter. Because this is
            // inserted before the body, a null server address is replaced by the hub URL before
            // the original code uses it.
            if (methodDescriptor.contains("java/net/URL")) {
              StringBuilder bodyAfter = new StringBuilder();
              bodyAfter.append(
                      "if (addressOfRemoteServer == null) {\n"
                          + "addressOfRemoteServer = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());\n"
                          + "}\n");
              String errorWrappedSrc = wrapWithExceptionLogging(bodyAfter.toString());
              ctcons.insertBefore(errorWrappedSrc);
            }
          }
        }
      }

      if (className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor")) {
        for (CtMethod ctm : methods) {
          if (ctm.getMethodInfo().getName().equals("execute")) {
            // The exact descriptor restricts the patch to execute(Command) and leaves other
            // execute overloads untouched. Unlike the block above, this runs whether or not
            // shouldPatch() is true.
            if (ctm.getMethodInfo()
                .getDescriptor()
                .equals("(Lorg/openqa/selenium/remote/Command;)Lorg/openqa/selenium/remote/Response;")) {
              addExecuteDriverInitCatch(ctm, "appium");
            }
          }
        }
      }

      // Instrument all Gauge tests
      patchGaugeClass(className, ctClass, methods);
      
      // SkipScenarioException patching for Gauge framework
      if (className.equals("com/thoughtworks/gauge/SkipScenarioException")) {
        logger.debug("Attempting to patch SkipScenarioException class: {}", className);
        // Each constructor is patched in its own try, so a missing or failing one does not prevent
        // the other. Absence is logged as a warning, and any other failure as an error.
        try {
          // Patch the constructor with String parameter
          CtConstructor constructorStringArg = ctClass.getDeclaredConstructor(new CtClass[] {
              ctClass.getClassPool().get("java.lang.String")
          });
          constructorStringArg.insertBefore(GaugePatchUtils.getPatchForSkipScenarioExceptionConstructorStringArg());
          logger.debug("Successfully patched SkipScenarioException(String) constructor");
        } catch (NotFoundException e) {
          logger.warn("SkipScenarioException(String) constructor not found: {}", e.getMessage());
        } catch (Exception e) {
          logger.error("Failed to patch SkipScenarioException(String) constructor: {}", e.getMessage(), e);
        }
        
        // Patch the constructor with String and Throwable parameters
        try {
          CtConstructor constructorStringThrowableArg = ctClass.getDeclaredConstructor(new CtClass[] {
              ctClass.getClassPool().get("java.lang.String"),
              ctClass.getClassPool().get("java.lang.Throwable")
          });
          constructorStringThrowableArg.insertBefore(GaugePatchUtils.getPatchForSkipScenarioExceptionConstructorStringThrowableArg());
          logger.debug("Successfully patched SkipScenarioException(String, Throwable) constructor");
        } catch (NotFoundException e) {
          logger.warn("SkipScenarioException(String, Throwable) constructor not found: {}", e.getMessage());
        } catch (Exception e) {
          logger.error("Failed to patch SkipScenarioException(String, Throwable) constructor: {}", e.getMessage(), e);
        }
      }
      
      // ValidateStepProcessor patching for Gauge framework
      if (className.equals("com/thoughtworks/gauge/processor/ValidateStepProcessor")) {
        logger.debug("Attempting to patch ValidateStepProcessor class: {}", className);
        try {
          // Find the validateStep method with specific signature for StepValidateRequest parameter
          CtClass[] paramTypes = Descriptor.getParameterTypes(
              "(Lgauge/messages/Messages$StepValidateRequest;)Lgauge/messages/Messages$StepValidateResponse;", 
              ctClass.getClassPool());
          CtMethod validateStepMethod = ctClass.getDeclaredMethod("validateStep", paramTypes);
          
          // Insert before the method
          validateStepMethod.insertBefore(GaugePatchUtils.getPatchForValidateStepProcessorValidateStep());
          logger.debug("Successfully patched ValidateStepProcessor.validateStep method (insertBefore)");
          
          // Insert after the method
          validateStepMethod.insertAfter(GaugePatchUtils.getPatchForValidateStepProcessorValidateStepAfter());
          logger.debug("Successfully patched ValidateStepProcessor.validateStep method (insertAfter)");
        } catch (NotFoundException e) {
          logger.warn("ValidateStepProcessor.validateStep method not found: {}", e.getMessage());
        } catch (Exception e) {
          logger.error("Failed to patch ValidateStepProcessor.validateStep method: {}", e.getMessage(), e);
        }
      }

      if (getBrowserStackConfig().shouldPatch()) {

        String seleniumVersion = config.getSeleniumVersion();
        if (!UtilityMethods.isNullOrEmpty(seleniumVersion)) {
          HashMap hashMap = getBrowserStackConfig().getProxySettings();
          Supplier<Boolean> checkNettyPatch =
              () -> {
                // Both suppliers return false unless the proxy settings include authentication.
                if (!UtilityMethods.hasHttpProxyWithAuth(hashMap)) {
                  return false;
                }
                // The netty patch targets only Selenium versions within the 4.0.0 to 4.14.0 range.
                if (!UtilityMethods.isComparableVersionBetween(
                    seleniumVersion, "4.0.0", "4.14.0")) {
                  logger.debug("Skipped netty patch due to Selenium version: {}", seleniumVersion);
                  return false;
                }
                return true;
              };
          Supplier<Boolean> checkJdkHttpClientPatch =
              () -> {
                if (!UtilityMethods.hasHttpProxyWithAuth(hashMap)) {
                  return false;
                }
                if (!UtilityMethods.isComparableVersionLarge(seleniumVersion, "4.5.0")) {
                  logger.debug(
                      "Skipped jdk-http-client patch due to Selenium version: {}", seleniumVersion);
                  return false;
                }

                String currentJavaVersion = System.getProperty("java.version");
                // Strings such as "1.8.0_292" compare below 11.0.0, so the patch is skipped on
                // Java 8.
                if (!UtilityMethods.isComparableVersionLarge(currentJavaVersion, "11.0.0")) {
                  logger.debug(
                      "Skipped jdk-http-client patch due to Java version: {}", currentJavaVersion);
                  return false;
                }

                return true;
              };

          // Builds a runtime check that is true when the property is unset or equals the given
          // type. For example, apply("netty") yields System.getProperty("webdriver.http.factory",
          // "netty").equals("netty").
          Function<String, String> wdFactoryCheck =
              (factoryType) ->
                  String.format(
                      "java.lang.System.getProperty(\"webdriver.http.factory\", \"%s\").equals(\"%s\")",
                      factoryType, factoryType);

          // The supplier is evaluated only after the class name matches, so its version checks and
          // skip messages occur only for NettyClient.
          if (className.equalsIgnoreCase("org/openqa/selenium/remote/http/netty/NettyClient")
              && checkNettyPatch.get()) {
            Optional<CtMethod> maybeMethod = findMethodByName(methods, "createHttpClient");
            if (!maybeMethod.isPresent()) {
              logger.debug("Method not found: NettyClient.createHttpClient");
            } else {
              StringBuilder proxyToAuthenticate = new StringBuilder();
              proxyToAuthenticate.append("new org.asynchttpclient.proxy.ProxyServer.Builder");
              // The values are baked into the bytecode when the class is transformed. The port is
              // inserted without quotes, so it must read as a numeric literal. Host, user and
              // password are placed inside string literals.
              proxyToAuthenticate.append(
                  String.format(
                      "(\"%s\", %s)\n", hashMap.get("proxyHost"), hashMap.get("proxyPort")));
              proxyToAuthenticate.append("    .setNonProxyHost(\"localhost\")\n");
              proxyToAuthenticate.append("    .setNonProxyHost(\"127.0.0.1\")\n");
              proxyToAuthenticate.append("    .setRealm(");
              proxyToAuthenticate.append("      new org.asynchttpclient.Realm.Builder");
              proxyToAuthenticate.append(
                  String.format(
                      "(\"%s\", \"%s\")\n", hashMap.get("proxyUser"), hashMap.get("proxyPassword")));
              proxyToAuthenticate.append("        .setUsePreemptiveAuth(true)\n");
              proxyToAuthenticate.append(
                  "        .setScheme(org.asynchttpclient.Realm.AuthScheme.BASIC)\n");
              proxyToAuthenticate.append("        .build()    ).build()");

              AtomicBoolean proxyAuthSet = new AtomicBoolean(false);
              maybeMethod
                  .get()
                  .instrument(
                      new ExprEditor() {
                        @Override
                        public void edit(MethodCall m) throws CannotCompileException {
                          if (Objects.equals(m.getMethodName(), "setFollowRedirect")
                              && m.getClassName()
                                  .equals("org/asynchttpclient/DefaultAsyncHttpClientConfig$Builder")) {
                            // Both branches keep setFollowRedirect(false). The proxy is added only
                            // when the netty factory is selected at runtime. $0 is the builder and
                            // $_ receives the result.
                            m.replace(
                                String.format(
                                    "if (%s) {"
                                        + "\n  $_ = $0.setFollowRedirect(false);"
                                        + "\n  $_ = $0.setProxyServer(%s);"
                                        + "\n} else {"
                                        + "\n  $_ = $0.setFollowRedirect(false);"
                                        + "\n}",
                                    wdFactoryCheck.apply("netty"), proxyToAuthenticate));
                            proxyAuthSet.set(true);
                          }
                        }
                      });
              logger.debug("[proxy-auth] NettyClient patched={}", proxyAuthSet.get());
            }
          } else if (className.equalsIgnoreCase("org/openqa/selenium/remote/http/netty/NettyClient$Factory")
              && checkNettyPatch.get()) {
            Optional<CtMethod> maybeMethod = findMethodByName(methods, "createClient");
            if (!maybeMethod.isPresent()) {
              logger.debug("Method not found: NettyClient$Factory.createClient");
            } else {
              // Replaces the caller's ClientConfig with a default one that keeps only baseUrl and
              // readTimeout, so any other setting on it is dropped. It does this only when the
              // netty factory is selected and both $1 and its baseUrl are non-null.
              String editConfig =
                  "try {\n"
                      + "  if ("
                      + wdFactoryCheck.apply("netty")
                      + ") {"
                      + "    if ($1 != null && $1.baseUrl() != null) {\n"
                      + "      $1 = org.openqa.selenium.remote.http.ClientConfig.defaultConfig()\n        .baseUrl($1.baseUrl())\n"
                      + "        .readTimeout($1.readTimeout());\n"
                      + "    }\n"
                      + "  }"
                      + "} catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}";
              maybeMethod.get().insertBefore(editConfig);
              logger.debug("[proxy-auth] NettyClient$Factory patched={}", true);
            }
          } else if (className.equalsIgnoreCase("org/openqa/selenium/remote/http/jdk/JdkHttpClient")
              && checkJdkHttpClientPatch.get()) {
            Optional<CtConstructor> maybeConstructor =
                findConstructorByDescriptor(
                    constructors,
                    "(Lorg/openqa/selenium/remote/http/ClientConfig;)V");
            if (!maybeConstructor.isPresent()) {
              logger.debug("Constructor not found: JdkHttpClient(ClientConfig)");
            } else {
              AtomicBoolean proxyAuthSet = new AtomicBoolean(false);
              maybeConstructor
                  .get()
                  .instrument(
                      new ExprEditor() {
                        public void edit(MethodCall m) throws CannotCompileException {
                          if (Objects.equals(m.getMethodName(), "newBuilder")
                              && m.getClassName().equals("java/net/http/HttpClient")) {
                            // The replacement refers to the constructor's own locals (builder,
                            // proxy, proxyAuth) and to SimpleAuthProxySelector and
                            // SimpleAuthAuthenticator by simple name, so these must exist in
                            // JdkHttpClient's constructor scope.
                            m.replace(
                                String.format(
                                    "if (%s) {"
                                        + "\n  builder = java.net.http.HttpClient.newBuilder()"
                                        + "\n    .proxy(new SimpleAuthProxySelector(proxy))"
                                        + "\n    .authenticator(new SimpleAuthAuthenticator(proxyAuth.username(), proxyAuth.password()));"
                                        + "\n} else {"
                                        + "\n  builder = java.net.http.HttpClient.newBuilder();"
                                        + "\n}",
                                    wdFactoryCheck.apply("jdk-http-client")));
                            proxyAuthSet.set(true);
                          }
                        }
                      });

              logger.debug("[proxy-auth] JdkHttpClient patched={}", proxyAuthSet);
            }
          }
        }

        patchExecutableMethods(className, methods);
        patchInternetExplorerConstructors(className, constructors);
        patchSafariDriver(className, methods, constructors);
      }
      // These patches run whether or not shouldPatch() is true. The class name checks happen
      // inside each helper.
      instrumentRemoteWebDriver(className, methods, constructors);
      patchRemoteWebDriverBuilder(className, methods);
      patchRemoteWebElement(className, methods);
      instrumentAllureMethods(className, methods);
      // CDP endpoint patching applies only when the capabilities contain a seleniumCdp key.
      if (getBrowserStackConfig().getCapabilities() != null
          && getBrowserStackConfig().getCapabilities().containsKey("seleniumCdp")) {
        patchCdpEndpointFinder(className, methods);
      }
      patchAppiumDriverConstructors(className, constructors);

      if (config.isBStackAutomationEnabled()
          && className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")) {
        Optional<CtConstructor> maybeConstructor =
            findConstructorByDescriptor(
                constructors,
                "(Ljava/util/Map;Lorg/openqa/selenium/remote/http/ClientConfig;Lorg/openqa/selenium/remote/http/HttpClient$Factory;)V");

        if (!maybeConstructor.isPresent()) {
          logger.debug("Constructor not found: HttpCommandExecutor(Map, ClientConfig, HttpClient.Factory)");
        } else {
          StringBuilder bodyAfter = new StringBuilder();
          bodyAfter.append("if (com.browserstack.utils.BrowserStackDriverMap.isSDKWebDriver()) {\n");
          bodyAfter.append("    com.browserstack.utils.UtilityMethods.logFromPatch(\"SDK enabled, patching remote server\");\n");
          bodyAfter.append("    remoteServer = com.browserstack.utils.UtilityMethods.getHubUrlasUrl();\n ");
          bodyAfter.append("} else {\n ");
          bodyAfter.append("    com.browserstack.utils.UtilityMethods.logFromPatch(\"SDK disabled, not patching remote server\");\n ");
          bodyAfter.append("}\n ");
          String errorWrappedSrc = wrapWithExceptionLogging(bodyAfter.toString());
          // Inserted after the original body, so it overrides the remoteServer value the
          // constructor assigned. It runs only when isSDKWebDriver() is true at runtime.
          maybeConstructor.get().insertAfter(errorWrappedSrc);
        }
      }

      patchPlaywrightMethods(className, methods);
      patchPlaywrightClass(className, methods);

      patchAndroidMethods(className, methods);

      if (config.getFramework() != null
          && (config.getFramework().contains("cucumber")
              || config.isA11yEnabledCucumberSerenitySession())) {
        String cucumberVersion =
            UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "cucumber-core");
        applyCucumberPatches(className, methods, constructors);
        patchCourgetteMethods(className, methods);
        patchCucumberJunitConstructors(className, constructors);
        // Only cucumber-core versions starting with 4. or 1. get a version-specific patch. Any
        // other version gets only the common Cucumber patches.
        if (cucumberVersion.startsWith("4.")) {
          patchCucumberFeatureClass(className, methods);
        } else if (cucumberVersion.startsWith("1.")) {
          patchCucumberScenarioClass(className, methods);
        }
        if (getBrowserStackConfig().shouldPatch()) {
          patchDataProviderAnnotation(className, methods);
          patchCucumberOptions(className, methods, constructors);
        }
      }

      if (config.isTestOpsSession() || AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
        patchTestNGLog4testngLogger(className, methods);
        patchSerenityStepBus(className, methods);
      }

      if ((config.getFramework() != null && config.getFramework().equalsIgnoreCase("junit5")) 
           || ((isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit5Version())))) {
        patchJunit5Methods(className, methods);
      }

      if ((config.isTHJunitSession()
              && config.getFramework() != null
              && config.getFramework().equalsIgnoreCase("junit4")) ||
              (isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit4Version()))) {
        patchJunit4Methods(className, methods, constructors);
      }

      if ((config.getFramework() != null && config.getFramework().equalsIgnoreCase("junit5"))
          || isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit5Version())
          ) {
        patchTestMethodDescriptor(className, methods);
      }

      if (config.isTestNgBasedFramework()
          && config.getTestOrchestrationOptions().retryTestsOnFailureEnabled()) {
        try {
          if (className.equalsIgnoreCase("org/apache/maven/surefire/api/report/SimpleReportEntry")
              || className.equalsIgnoreCase("org/apache/maven/surefire/report/SimpleReportEntry")) {
            Optional<CtMethod> ignoredMethodOptional = findMethodByName(methods, "ignored");
            if (!ignoredMethodOptional.isPresent()) {
              logger.debug("Method with name ignored not present in class: {}", className );
            } else {
              StringBuilder beforeBody = new StringBuilder();
              // While a TestNG retry is in progress, an ignored report entry is turned into one
              // carrying an exception, and the original body is skipped.
              beforeBody.append("if(com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getCurrentTestRetryCount().intValue() > 0) {\n");
              String surefirApiVersion = (String)
                  config.getFrameworkVersionMap().get("surefire-api");
              // ignored() takes different parameters across surefire-api versions. The version
              // chosen decides which $n positions hold the arguments passed on: seven above
              // 3.0.0-M6, five above 3.0.0-M4, otherwise three.
              if (UtilityMethods.isComparableVersionLarge(surefirApiVersion, "3.0.0-M6")) {
                beforeBody.append("  return withException($1, $2, $3, $4, $5, $6, new org.apache.maven.surefire.report.PojoStackTraceWriter($3, $5, new java.lang.Exception($7)));\n");
              } else if (UtilityMethods.isComparableVersionLarge(surefirApiVersion, "3.0.0-M4")) {
                beforeBody.append("  return withException($1, $2, $3, $4, new org.apache.maven.surefire.report.PojoStackTraceWriter($1, $3, new java.lang.Exception($5)));\n");
              } else {
                beforeBody.append("  return withException($1, $2, new org.apache.maven.surefire.report.PojoStackTraceWriter($1, $2, new java.lang.Exception($3)));\n");
              }
              beforeBody.append("}\n");
              String beforeBodyWithErrorHandling = wrapWithExceptionLogging(beforeBody.toString());
              ignoredMethodOptional.get().insertBefore(beforeBodyWithErrorHandling);
            }
          }
        } catch(Exception e) {
          logger.error("Error in patching testng surefire reporting: {}", UtilityMethods.getStackTraceAsString(e));
        }
      }
      if (config.isTestNgBasedFramework()
          && UtilityMethods.isComparableVersionLarge(
              config.getTestNGVersion(), "7.0.0")
          && config.getTestOrchestrationOptions().testOrderingEnabled()) {
        if (className.equalsIgnoreCase("org/testng/SuiteRunner")) {
          // privateRun is only patched when runTest exists
          boolean runTestFound = true;
          try {
            Optional<CtMethod> runTestMethodOptional = findMethodByName(methods, "runTest");
            if (!runTestMethodOptional.isPresent()) {
              logger.debug("Method with name runTest not present in class: {}", className );
              runTestFound = false;
            } else {
              StringBuilder beforeBody = new StringBuilder();
              beforeBody.append("com.browserstack.testOrchestration.TestOrchestrationHandler testOrchestrationHandler = com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();\n");
              beforeBody.append("if (testOrchestrationHandler instanceof com.browserstack.testNgListeners.TestNGOrchestrationHandler) {\n");
              // tr and suiteResults are resolved as names inside SuiteRunner.runTest. The
              // before-hook sees the runner, and the after-hook sees the results once runTest
              // returns normally.
              beforeBody.append("  ((com.browserstack.testNgListeners.TestNGOrchestrationHandler)testOrchestrationHandler).processTestRunner(tr);\n");
              beforeBody.append("}\n");
              String beforeBodyWithErrorHandling = wrapWithExceptionLogging(beforeBody.toString());
              runTestMethodOptional.get().insertBefore(beforeBodyWithErrorHandling);

              StringBuilder afterBody = new StringBuilder();
              afterBody.append("com.browserstack.testOrchestration.TestOrchestrationHandler testOrchestrationHandler = com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();\n");
              afterBody.append("if (testOrchestrationHandler instanceof com.browserstack.testNgListeners.TestNGOrchestrationHandler) {\n");
              afterBody.append("  ((com.browserstack.testNgListeners.TestNGOrchestrationHandler)testOrchestrationHandler).processTestResult(suiteResults);\n");
              afterBody.append("}\n");
              String afterBodyWithErrorHandling = wrapWithExceptionLogging(afterBody.toString());
              runTestMethodOptional.get().insertAfter(afterBodyWithErrorHandling);
            }
          } catch(Exception e) {
            logger.debug("Error in patching testng runTest: {}", UtilityMethods.getStackTraceAsString(e));
          }

          if (runTestFound) {
            try {
              Optional<CtMethod> privateRunMethodOptional = findMethodByName(methods, "privateRun");
              if (!privateRunMethodOptional.isPresent()) {
                logger.debug("Method with name privateRun not present in class: {}", className );
              } else {
                StringBuilder afterBody = new StringBuilder();
                afterBody.append("com.browserstack.testOrchestration.TestOrchestrationHandler testOrchestrationHandler = com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();\n");
                afterBody.append("if (testOrchestrationHandler instanceof com.browserstack.testNgListeners.TestNGOrchestrationHandler) {\n");
                afterBody.append("  ((com.browserstack.testNgListeners.TestNGOrchestrationHandler)testOrchestrationHandler).getFinalTestRunnerList(testRunners);\n");
                afterBody.append("}\n");
                String afterBodyWithErrorHandling = wrapWithExceptionLogging(afterBody.toString());
                privateRunMethodOptional.get().insertAfter(afterBodyWithErrorHandling);
              }
            } catch(Exception e) {
              logger.debug("Error in patching testng privateRun: {}", UtilityMethods.getStackTraceAsString(e));
            }
          }
        }

        if (className.equalsIgnoreCase("org/testng/xml/XmlTest")) {
          try {
            Optional<CtMethod> getNameMethodOptional = findMethodByName(methods, "getName");
            if (!getNameMethodOptional.isPresent()) {
              logger.debug("Method with name getName not present in class: {}", className );
            } else {
              StringBuilder beforeBody = new StringBuilder();
              beforeBody.append("com.browserstack.testOrchestration.TestOrchestrationHandler testOrchestrationHandler = com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();\n");
              beforeBody.append("if (testOrchestrationHandler instanceof com.browserstack.testNgListeners.TestNGOrchestrationHandler) {\n");
              // When the TestNG orchestration handler is active, the original name comes from the
              // handler and the original body is skipped. Otherwise getName runs unchanged.
              beforeBody.append("  return ((com.browserstack.testNgListeners.TestNGOrchestrationHandler)testOrchestrationHandler).getXmlTestOriginalName(m_name);\n");
              beforeBody.append("}\n");
              String beforeBodyWithErrorHandling = wrapWithExceptionLogging(beforeBody.toString());
              getNameMethodOptional.get().insertBefore(beforeBodyWithErrorHandling);
            }
          } catch(Exception e) {
            logger.debug("Error in patching testng getName: {}", UtilityMethods.getStackTraceAsString(e));
          }
        }
      }

      if (config.isTestNgBasedFramework()
          && config.getTestOrchestrationOptions().abortBuildOnFailureEnabled()) {
        try {
          if (className.equalsIgnoreCase("org/testng/internal/BaseInvoker") ||
              className.equalsIgnoreCase("org/testng/internal/invokers/BaseInvoker")) {
            Optional<CtMethod> runInvokedMethodListenersMethodOptional = findMethodByName(methods, "runInvokedMethodListeners");
            if (!runInvokedMethodListenersMethodOptional.isPresent()) {
              logger.debug("Method with name runInvokedMethodListeners not present in class: {}", className );
            } else {
              runInvokedMethodListenersMethodOptional.get().instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                  if (Objects.equals(m.getClassName(), "org.testng.IInvokedMethodListener")
                      && Objects.equals(m.getMethodName(), "afterInvocation")
                  ) {
                    StringBuilder afterBody = new StringBuilder();
                    afterBody.append(
                        "java.lang.reflect.Method testMethod = (java.lang.reflect.Method) dataProvider;\n");
                    afterBody.append(
                        "if ($2.getTestContext() != null && $2.getTestContext().getName() != null && dataProvider != null) {\n");
                    // When a test context name and dataProvider are present, the listener receives
                    // a one-element Method array built from dataProvider. A null result becomes a
                    // fresh TestResult in both branches.
                    afterBody.append("  $1.$proceed(listener, method, ($3 != null) ? $3 : new org.testng.internal.TestResult(), new java.lang.reflect.Method[] { testMethod });\n");
                    afterBody.append("} else {\n");
                    afterBody.append(
                        "  $1.$proceed(listener, $2, ($3 != null) ? $3 : new org.testng.internal.TestResult(), $4);\n");
                    afterBody.append("}\n");
                    m.replace(wrapWithExceptionLogging(afterBody.toString()));
                  }
                }
              });
            }
          }
        } catch(Exception e) {
          logger.debug("Error in patching testng runInvokedMethodListeners: {}", UtilityMethods.getStackTraceAsString(e));
        }
      }

      patchSerenityClass(className, methods);

      applyBrowserStackPatches(className, methods);

      // With patching disabled, the class is emitted here. Every patch below this point applies
      // only when shouldPatch() is true.
      if (!getBrowserStackConfig().shouldPatch()) {
        ctClass.rebuildClassFile();
        byteCode = ctClass.toBytecode();
        // Removes the class from the pool, so a later transform of the same name parses fresh
        // bytes instead of reusing this edited copy.
        ctClass.detach();
        return byteCode;
      }

      // Applies when a framework is set but contains none of the supported framework names.
      if (config.getFramework() != null
          && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS)
              .noneMatch(value -> config.getFramework().contains(value))) {
        patchParallelExecutionConfiguration(className, constructors);
      }

      if (config.getFramework() != null &&
            (config.getFramework().contains("junit4") || config.getFramework().contains("serenity"))) {
        patchSurefireBooterDeserializer(className, constructors);
      }

      // Instrumenting JUnit 4 classes
      if ((config.getFramework() != null && config.getFramework().equalsIgnoreCase("junit4"))
          || (isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit4Version()))) {
        patchJunitClasses(className, methods);
      }

      if (config.shouldPatch() && config.getFramework() != null && (!config.getFramework().contains("testng") && config.getPlatforms() != null)) {
        patchSurefireReportEntry(className, constructors);
      }

      if (config.shouldPatch() && config.getStaticWebDriver()) {
        addStaticDriverPatches(className, methods);
      }

      if (config.shouldPatch()) {
        patchDriverConstructors(className, constructors);
      }
      ctClass.rebuildClassFile();
      byteCode = ctClass.toBytecode();
      ctClass.detach();
    } catch (Throwable t) {
      // Any failure lands here. If it happens before toBytecode, byteCode still holds the original
      // bytes, so the class loads unmodified and partial edits are discarded.
      logger.error(t.getLocalizedMessage());
      t.printStackTrace();
    }
    return byteCode;
  }

}
