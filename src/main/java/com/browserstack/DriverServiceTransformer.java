/*
 * Rewrites third-party classes as the JVM loads them. transform lets through only names listed in
 * Constants.TRANSFORM_CLASSES_ARRAY or accepted by BrowserStackClass. It parses those bytes with a
 * Javassist pool scoped to the defining loader and passes the same arrays of declared methods and
 * constructors to a chain of patch helpers. Each helper tests the slash-form class name and
 * splices Java source into matching members with insertBefore, insertAfter, addCatch, setBody or
 * ExprEditor replacements. Which helpers run, and what source they emit, is settled at transform
 * time from the BrowserStackConfig stored by init, from library versions and from SdkCLI state.
 * The injected source calls back into static SDK utilities and listeners when the patched code
 * runs.
 */
package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtBehavior;
import browserstack.shaded.javassist.CtClass;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.Modifier;
import browserstack.shaded.javassist.NotFoundException;
import browserstack.shaded.javassist.bytecode.Descriptor;
import browserstack.shaded.javassist.expr.ExprEditor;
import browserstack.shaded.javassist.expr.MethodCall;
import browserstack.shaded.javassist.runtime.Desc;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolFactoryImpl;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolRepositoryImpl;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.cucumberListeners.v4.PatchUtils;
import com.browserstack.gaugeListeners.GaugePatchUtils;
import com.browserstack.junit4.Junit4PatchUtils;
import com.browserstack.junit5.JunitExecutionListener;
import com.browserstack.junit5.JunitPatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.patch.BrowserStackClass;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.selenium.SeleniumHandler;
import com.browserstack.selenium.SeleniumPatchUtils;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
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
 *
 * Rewrites selected Selenium, Appium and Playwright classes with Javassist source strings. Class
 * names are compared in the slash-separated internal form and ignore case.
 *
 * Rewrites Playwright and Selenium driver classes with Javassist as they load. The patches are
 * compiled once per class at transform time, so every config and SdkCLI check made here is fixed
 * into the bytecode from then on.
 *
 * Instruments Serenity and Cucumber methods with Javassist, injecting calls into the listeners;
 * class names arrive in slash form, e.g. "net/thucydides/core/steps/StepEventBus".
 *
 * Class-file transformer that edits test-framework classes in place by inserting Java source
 * through javassist. Class names arrive in slash-separated internal form and are matched
 * case-insensitively.
 *
 * Rewrites JUnit 4, JUnit 5 and Surefire classes as they load by inserting Java source through
 * Javassist. Class names arrive in slash form, such as "org/junit/runners/ParentRunner", and are
 * compared case-insensitively.
 *
 * Load-time transformer that uses javassist to inject status and session-name reporting into JUnit
 * 4 and JUnit 5 engine classes. Class names arrive in JVM internal form with slashes, which is why
 * the comparisons below use that form.
 *
 * Class-file transformer that splices Java source snippets into third-party classes with
 * Javassist. Every snippet catches Throwable so that a failure never breaks the host method.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
  /**
   * Shared by the static and instance helpers. It records problems found while building or
   * compiling patches at load time. Failures inside injected code are reported at run time through
   * UtilityMethods.logExceptionFromPatch instead.
   */
  final static Logger logger =
      com.browserstack.logger.BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

  /**
   * Makes the scoped pool for each transform call from the defining class loader and the base
   * pool. Source injected into a class then resolves the types that the class's own loader can
   * see.
   */
  private ScopedClassPoolFactoryImpl classPoolFactory = new ScopedClassPoolFactoryImpl();
  private ScopedClassPoolFactoryImpl scopedClassPoolFactory = new ScopedClassPoolFactoryImpl();
  /**
   * Base pool set by init to ClassPool.getDefault(). Every scoped pool built in transform is
   * created with it as the source pool, and lookups fall back to it.
   */
  private ClassPool classPool;
  /**
   * Read by nearly every helper to choose patches. init or setBrowserStackConfig must supply it
   * before the first listed class arrives, because transform calls shouldPatch on it without a
   * null check.
   */
  private BrowserStackConfig config;

  /**
   * Concurrent set because the JVM may call a transformer from several class-loading threads at
   * once.
   * Concurrent key set, so it can be read and updated from several class-loading threads without
   * external locking.
   * Static, so every transformer instance shares it. It is a concurrent set because classes may
   * be transformed on several threads at once.
   */
  private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

  /**
   * Classes already transformed keep the bytecode chosen under the config that was in force when
   * they loaded. A config set later only affects classes loaded afterwards.
   */
  public BrowserStackConfig getBrowserStackConfig() {
    return config;
  }

  public void setBrowserStackConfig(BrowserStackConfig bsConfig) {
    this.config = bsConfig;
  }

  /**
   * Turns on Javassist's Desc.useContextClassLoader, so class lookups that generated code makes
   * through Desc go through the thread context loader. It then stores the base pool and the config
   * that transform reads.
   */
  public void init(BrowserStackConfig config) {
    Desc.useContextClassLoader = true;
    this.classPool = ClassPool.getDefault();
    this.config = config;
  }

  /**
   * Returns rewritten bytecode for a listed class and the untouched buffer for every other class.
   * The result replaces the input only after toBytecode succeeds, so a Throwable that escapes any
   * helper leaves the class with no patches at all. Helpers that catch their own errors lose only
   * the member they were working on. The order of helper calls matters when two of them touch the
   * same member, because each insertBefore lands in front of code inserted earlier.
   */
  @Override
  public byte[] transform(
      ClassLoader loader,
      String className,
      Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain,
      final byte[] classfileBuffer) {
    // Cheap exit for most classes. The JVM supplies names in slash form, such as
    // org/openqa/selenium/remote/RemoteWebDriver. This list test is exact and case-sensitive,
    // unlike the equalsIgnoreCase checks inside the helpers.
    if (!Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY).contains(className) && !BrowserStackClass.shouldPatchClass(className))
      return classfileBuffer;

    byte[] byteCode = classfileBuffer;
    // Built on every call and outside the try. Tying lookups to this loader means a class defined
    // by a test class loader resolves the Selenium or framework types visible to that loader, not
    // only those on the default pool's path.
    ClassPool classPool =
        classPoolFactory.create(
            loader, this.classPool, ScopedClassPoolRepositoryImpl.getInstance());
    try {
      // The CtClass is made from the supplied bytes, not looked up by name, so it matches exactly
      // what is being defined. That includes changes made by any transformer that ran before this
      // one.
      CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
      // Read once and shared by every helper. All edits accumulate on these same objects, so two
      // helpers that match one member stack their code, and the later insertBefore runs first.
      final CtMethod[] methods = ctClass.getDeclaredMethods();
      final CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      // Computed once per class. Several JUnit helpers below also run in a load-testing session
      // that has a JUnit version recorded, whatever framework name the config holds.
      boolean isLoadTestingSession = LoadTestUtils.isLoadTestingSession();

      if (getBrowserStackConfig().shouldPatch()) {
        // Of the three names tested, only HttpCommandExecutor and AppiumCommandExecutor satisfy
        // the whole condition. DriverService never reaches the body.
        if ((className.equalsIgnoreCase("org/openqa/selenium/remote/service/DriverService")
            || className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
            || className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor"))
            && (className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                || className.equalsIgnoreCase(
                    "io/appium/java_client/remote/AppiumCommandExecutor"))) {
          for (CtMethod m : methods) {
            StringBuilder beforeBody = new StringBuilder();
            // Only execute on HttpCommandExecutor gets the hub-switch preamble.
            // AppiumCommandExecutor passes the class test, but its methods are skipped here. It
            // still gets the URL default for its constructors below.
            if (m.getMethodInfo().getName().equals("execute")
                && className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")) {

              try {

                beforeBody.append("try { \n");
                // NEW_SESSION is excluded, so a session is always created on the client the
                // executor already had. On any other command, while getOptimalHubFlag() returns
                // "true", the executor's client is rebuilt for the URL from getHubUrl().
                beforeBody.append(
                    "    if (!org.openqa.selenium.remote.DriverCommand.NEW_SESSION.equals(command.getName()) && com.browserstack.utils.UtilityMethods.getOptimalHubFlag().equals(\"true\")) { \n");
                beforeBody.append("        java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
                // With no Selenium version known, nothing is appended inside the guarded block,
                // which then only parses the URL. Otherwise the version decides how the new client
                // is built and stored.
                if (config.getSeleniumVersion() != null && !config.getSeleniumVersion().isEmpty()) {
                    // Below 4.0.0-alpha-7, the injected code builds the client from
                    // defaultClientFactory and the bare URL. From that version on, it builds the
                    // client from a ClientConfig that carries the proxy settings. For example,
                    // 3.141.59 takes this branch and 4.10.0 takes the last one.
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
                // This reset sits after the try, so it runs on every execute call, NEW_SESSION
                // included, and whether or not the swap succeeded. A raised flag therefore affects
                // at most the next command, and only if that command is not NEW_SESSION.
                beforeBody.append(
                    "com.browserstack.utils.UtilityMethods.setOptimalHubFlag(\"false\");");

                // insertBefore puts the preamble ahead of the method's own body, so the rest of
                // execute already sends through the new client. A compile failure is logged and
                // leaves execute unpatched, and the constructors below are still tried.
                m.insertBefore(beforeBody.toString());
              } catch (Throwable t) {
                logger.error("Error in patching execute method:", t);
              }
            }
          }

          for (CtConstructor ctcons : constructors) {
            String methodDescriptor = ctcons.getMethodInfo().getDescriptor();

            // Any constructor whose descriptor mentions java/net/URL qualifies, whatever its other
            // parameters are. The source names the parameter addressOfRemoteServer, which
            // Javassist can resolve only from the class's local variable table. A compile error
            // here is not caught locally and reaches transform's outer catch.
            if (methodDescriptor.contains("java/net/URL")) {
              StringBuilder bodyAfter = new StringBuilder();
              bodyAfter.append(
                      "if (addressOfRemoteServer == null) {\n"
                          + "addressOfRemoteServer = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());\n"
                          + "}\n");
              String errorWrappedSrc = wrapWithExceptionLogging(bodyAfter.toString());
              // Inserted before the body, so a null address passed by the caller is replaced with
              // the hub URL before the constructor's own code reads it. A non-null address is
              // kept.
              ctcons.insertBefore(errorWrappedSrc);
            }
          }
        }
      }

      // Applied whatever shouldPatch says. For this exact descriptor, addExecuteDriverInitCatch
      // reads the command name with $1.getName(). A failing newSession on AppiumCommandExecutor is
      // therefore reported under the "appium" label and then rethrown.
      if (className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor")) {
        for (CtMethod ctm : methods) {
          if (ctm.getMethodInfo().getName().equals("execute")) {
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
        // Each constructor has its own try, so a Gauge version that lacks one of them still gets
        // the other patched. The parameter CtClass objects come from the class's own scoped pool.
        // An absent constructor is logged only as a warning.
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
        // Descriptor.getParameterTypes reads only the parameter part of the descriptor, so the
        // return type written there is ignored. The lookup does need Messages$StepValidateRequest
        // to be resolvable in the scoped pool. Both insertions share one try: if insertBefore
        // fails, the insertAfter, which runs only on a normal return, is never attempted.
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

        // Without a Selenium version, none of the three HTTP client classes below is touched. The
        // executable, Internet Explorer and Safari helpers after this block still run.
        String seleniumVersion = config.getSeleniumVersion();
        if (!UtilityMethods.isNullOrEmpty(seleniumVersion)) {
          // Raw map shared by both suppliers and by the Netty source builder. The keys read are
          // proxyHost, proxyPort, proxyUser and proxyPassword.
          HashMap hashMap = getBrowserStackConfig().getProxySettings();
          // A Supplier, so the checks and their debug logs run only after a Netty class name has
          // matched. Both checks need an HTTP proxy with credentials. For example, Selenium 4.10.0
          // passes the 4.0.0 to 4.14.0 range test, while 4.20.0 is skipped with a log line.
          Supplier<Boolean> checkNettyPatch =
              () -> {
                if (!UtilityMethods.hasHttpProxyWithAuth(hashMap)) {
                  return false;
                }
                if (!UtilityMethods.isComparableVersionBetween(
                    seleniumVersion, "4.0.0", "4.14.0")) {
                  logger.debug("Skipped netty patch due to Selenium version: {}", seleniumVersion);
                  return false;
                }
                return true;
              };
          // Applies the same credentials test, then requires Selenium above 4.5.0 and a JVM above
          // 11.0.0, taken from the java.version property. For example, Selenium 4.12.0 on a JVM
          // reporting 17.0.2 passes, and the same Selenium on a JVM reporting 1.8.0 is skipped.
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
                if (!UtilityMethods.isComparableVersionLarge(currentJavaVersion, "11.0.0")) {
                  logger.debug(
                      "Skipped jdk-http-client patch due to Java version: {}", currentJavaVersion);
                  return false;
                }

                return true;
              };

          // Builds a Java boolean expression that is evaluated when the patched code runs, not
          // now. For "netty" it yields System.getProperty("webdriver.http.factory",
          // "netty").equals("netty"). That is true when the property is unset or equals the given
          // name, so the same holds for "jdk-http-client".
          Function<String, String> wdFactoryCheck =
              (factoryType) ->
                  String.format(
                      "java.lang.System.getProperty(\"webdriver.http.factory\", \"%s\").equals(\"%s\")",
                      factoryType, factoryType);

          if (className.equalsIgnoreCase("org/openqa/selenium/remote/http/netty/NettyClient")
              && checkNettyPatch.get()) {
            // findMethodByName returns the first declared method with that exact name, so only one
            // overload of createHttpClient is edited.
            Optional<CtMethod> maybeMethod = findMethodByName(methods, "createHttpClient");
            if (!maybeMethod.isPresent()) {
              logger.debug("Method not found: NettyClient.createHttpClient");
            } else {
              StringBuilder proxyToAuthenticate = new StringBuilder();
              proxyToAuthenticate.append("new org.asynchttpclient.proxy.ProxyServer.Builder");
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

              // An AtomicBoolean because the anonymous ExprEditor can capture only effectively
              // final locals. It only records whether a setFollowRedirect call was found, for the
              // debug line written after instrument.
              AtomicBoolean proxyAuthSet = new AtomicBoolean(false);
              maybeMethod
                  .get()
                  .instrument(
                      new ExprEditor() {
                        @Override
                        public void edit(MethodCall m) throws CannotCompileException {
                          // Each call to DefaultAsyncHttpClientConfig$Builder.setFollowRedirect
                          // inside createHttpClient is replaced. Both branches call it with false
                          // in place of the caller's argument. When the netty factory is the one
                          // selected at run time, setProxyServer is chained as well, so $_ ends up
                          // as the builder carrying the proxy and realm.
                          if (Objects.equals(m.getMethodName(), "setFollowRedirect")
                              && m.getClassName()
                                  .equals("org.asynchttpclient.DefaultAsyncHttpClientConfig$Builder")) {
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
              // Runs before createClient, and only when the netty factory is selected. A non-null
              // ClientConfig $1 that has a base URL is swapped for a default config keeping only
              // baseUrl and readTimeout, which drops any other fields the caller set. Any failure
              // is logged and $1 stays as it was passed.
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
            // Only the single-argument ClientConfig constructor is edited.
            // findConstructorByDescriptor compares ignoring case and returns the first match or
            // empty.
            Optional<CtConstructor> maybeConstructor =
                findConstructorByDescriptor(
                    constructors,
                    "(Lorg/openqa/selenium/remote/http/ClientConfig;)V");
            if (!maybeConstructor.isPresent()) {
              logger.debug("Constructor not found: JdkHttpClient(ClientConfig)");
            } else {
              // Records whether newBuilder was found. The debug line prints the AtomicBoolean
              // itself, whose toString gives true or false.
              AtomicBoolean proxyAuthSet = new AtomicBoolean(false);
              maybeConstructor
                  .get()
                  .instrument(
                      new ExprEditor() {
                        public void edit(MethodCall m) throws CannotCompileException {
                          if (Objects.equals(m.getMethodName(), "newBuilder")
                              && m.getClassName().equals("java.net.http.HttpClient")) {
                            // The builder gets the proxy authenticator only when the
                            // jdk-http-client factory is selected at runtime and an authenticator
                            // is built from the proxy settings. $_ receives the builder.
                            m.replace(
                                String.format(
                                    "$_ = $proceed($$);"
                                        + "\nif (%s) {"
                                        + "\n  java.net.Authenticator authenticator = com.browserstack.utils.UtilityMethods.getJdkHttpClientAuthenticator(null);"
                                        + "\n  if (authenticator != null) $_ = $_.authenticator(authenticator);"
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

        // Each helper checks the class name itself and returns at once for other classes. All
        // three are skipped when patching is off.
        patchExecutableMethods(className, methods);
        patchInternetExplorerConstructors(className, constructors);
        patchSafariDriver(className, methods, constructors);
      }
      // These run whatever shouldPatch says and apply their own config checks. For example, the
      // RemoteWebDriver helper adds its tracking catch only with patching on or the CLI running,
      // and falls back to the plain newSession reporter otherwise.
      instrumentRemoteWebDriver(className, methods, constructors);
      patchRemoteWebDriverBuilder(className, methods);
      patchRemoteWebElement(className, methods);
      instrumentAllureMethods(className, methods);
      // Only the presence of a seleniumCdp key in the capabilities map is tested; its value is
      // never read.
      if (getBrowserStackConfig().getCapabilities() != null
          && getBrowserStackConfig().getCapabilities().containsKey("seleniumCdp")) {
        patchCdpEndpointFinder(className, methods);
      }
      patchAppiumDriverConstructors(className, constructors);

      // With automation enabled, the (Map, ClientConfig, HttpClient.Factory) constructor gets
      // source appended with insertAfter. After the constructor's own body has run, remoteServer
      // is overwritten with getHubUrlAsUrl() for drivers that isSDKWebDriver accepts. Other
      // drivers keep their address, and only a log line is written.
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
          bodyAfter.append("    remoteServer = com.browserstack.utils.UtilityMethods.getHubUrlAsUrl();\n ");
          bodyAfter.append("} else {\n ");
          bodyAfter.append("    com.browserstack.utils.UtilityMethods.logFromPatch(\"SDK disabled, not patching remote server\");\n ");
          bodyAfter.append("}\n ");
          String errorWrappedSrc = wrapWithExceptionLogging(bodyAfter.toString());
          maybeConstructor.get().insertAfter(errorWrappedSrc);
        }
      }

      patchPlaywrightMethods(className, methods);
      patchPlaywrightClass(className, methods);

      patchAndroidMethods(className, methods);

      // Entered for any framework name containing "cucumber", or for a session flagged by
      // isA11yEnabledCucumberSerenitySession whatever the framework name says.
      if (config.getFramework() != null
          && (config.getFramework().toLowerCase().contains("cucumber")
              || config.isA11yEnabledCucumberSerenitySession())) {
        // The version of the cucumber-core jar on the classpath, read at transform time, decides
        // which generation of Cucumber internals is patched. A value starting "4." adds the
        // CucumberFeature and LocalEventBus hooks, one starting "1." adds the CucumberScenario and
        // Runtime hooks, and a value such as 7.14.0 gets neither.
        String cucumberVersion =
            UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "cucumber-core");
        applyCucumberPatches(className, methods, constructors);
        patchCourgetteMethods(className, methods);
        patchCucumberJunitConstructors(className, constructors);
        if (cucumberVersion.startsWith("4.")) {
          patchCucumberFeatureClass(className, methods);
        } else if (cucumberVersion.startsWith("1.")) {
          patchCucumberScenarioClass(className, methods);
        }
        // Forcing parallel data providers and rewriting reporter output paths happen only with
        // patching on.
        if (getBrowserStackConfig().shouldPatch()) {
          patchDataProviderAnnotation(className, methods);
          patchCucumberOptions(className, methods, constructors);
        }
      }

      // TestNG log forwarding and Serenity step-bus events are installed for isTestOpsSession
      // sessions and for accessibility sessions alike.
      if (config.isTestOpsSession() || AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
        patchTestNGLog4testngLogger(className, methods);
        patchSerenityStepBus(className, methods);
      }

      // && binds tighter than ||, so this reads: the framework is junit5 in any case, or this is a
      // load-testing session that has a JUnit 5 version recorded.
      if ((config.getFramework() != null && config.getFramework().equalsIgnoreCase("junit5")) 
           || ((isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit5Version())))) {
        patchJunit5Methods(className, methods);
      }

      // Stricter than the JUnit 4 test near the end of transform. That test patches
      // FrameworkMethod and EachTestNotifier without needing isTHJunitSession, but only when
      // patching is on.
      if ((config.isTHJunitSession()
              && config.getFramework() != null
              && config.getFramework().equalsIgnoreCase("junit4")) ||
              (isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit4Version()))) {
        patchJunit4Methods(className, methods, constructors);
      }

      // Same condition as the junit5 block above, written without the inner parentheses. Operator
      // precedence keeps the meaning identical.
      if ((config.getFramework() != null && config.getFramework().equalsIgnoreCase("junit5"))
          || isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit5Version())
          ) {
        patchTestMethodDescriptor(className, methods);
      }

      // With TestNG retries enabled, Surefire's SimpleReportEntry.ignored, under either package
      // name, is diverted during a retry. When the current retry count is above zero, it returns
      // withException(...) instead of an ignored entry. The stack trace writer is built from a new
      // Exception wrapping the last argument.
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
              beforeBody.append("if(com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getCurrentTestRetryCount().intValue() > 0) {\n");
              // The argument lists follow the parameter count of ignored() in each surefire-api
              // generation: seven above 3.0.0-M6, five above 3.0.0-M4, three otherwise. For
              // example, 2.22.2 takes the last branch and returns withException($1, $2, writer),
              // with the writer built from $1, $2 and new Exception($3).
              String surefireApiVersion = config.getFrameworkVersionMap().get("surefire-api");
              if (UtilityMethods.isComparableVersionLarge(surefireApiVersion, "3.0.0-M6")) {
                beforeBody.append("  return withException($1, $2, $3, $4, $5, $6, new org.apache.maven.surefire.report.PojoStackTraceWriter($3, $5, new java.lang.Exception($7)));\n");
              } else if (UtilityMethods.isComparableVersionLarge(surefireApiVersion, "3.0.0-M4")) {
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
          // runTest hands each TestRunner tr to a TestNGOrchestrationHandler before it runs, and
          // hands over suiteResults after a normal return. The handler is fetched and type-checked
          // when the code runs, so with any other handler type both snippets do nothing. tr and
          // suiteResults must resolve in runTest's scope for the source to compile.
          try {
            Optional<CtMethod> runTestMethodOptional = findMethodByName(methods, "runTest");
            if (!runTestMethodOptional.isPresent()) {
              logger.debug("Method with name runTest not present in class: {}", className );
              runTestFound = false;
            } else {
              StringBuilder beforeBody = new StringBuilder();
              beforeBody.append("com.browserstack.testOrchestration.TestOrchestrationHandler testOrchestrationHandler = com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();\n");
              beforeBody.append("if (testOrchestrationHandler instanceof com.browserstack.testNgListeners.TestNGOrchestrationHandler) {\n");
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
                // Runs after a normal return of privateRun and passes testRunners, which must
                // resolve in privateRun's scope, to getFinalTestRunnerList.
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

        // getName returns handler.getXmlTestOriginalName(m_name) whenever a TestNG orchestration
        // handler is active, so callers see the name the handler maps m_name to. With any other
        // handler, or after an exception inside the snippet, the method's own body runs.
        if (className.equalsIgnoreCase("org/testng/xml/XmlTest")) {
          try {
            Optional<CtMethod> getNameMethodOptional = findMethodByName(methods, "getName");
            if (!getNameMethodOptional.isPresent()) {
              logger.debug("Method with name getName not present in class: {}", className );
            } else {
              StringBuilder beforeBody = new StringBuilder();
              beforeBody.append("com.browserstack.testOrchestration.TestOrchestrationHandler testOrchestrationHandler = com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();\n");
              beforeBody.append("if (testOrchestrationHandler instanceof com.browserstack.testNgListeners.TestNGOrchestrationHandler) {\n");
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

      // Both package paths of BaseInvoker are accepted, and only runInvokedMethodListeners is
      // edited.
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
                  // Every IInvokedMethodListener.afterInvocation call inside
                  // runInvokedMethodListeners is replaced. In both branches a null third argument
                  // becomes a new TestResult. When the test context has a name and dataProvider is
                  // non-null, the fourth argument becomes a one-element Method array holding
                  // dataProvider cast to Method. The replacement is wrapped in try/catch, so an
                  // exception from the listener is logged rather than propagated.
                  if (Objects.equals(m.getClassName(), "org.testng.IInvokedMethodListener")
                      && Objects.equals(m.getMethodName(), "afterInvocation")
                  ) {
                    StringBuilder afterBody = new StringBuilder();
                    afterBody.append(
                        "java.lang.reflect.Method testMethod = (java.lang.reflect.Method) dataProvider;\n");
                    afterBody.append(
                        "if ($2.getTestContext() != null && $2.getTestContext().getName() != null && dataProvider != null) {\n");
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

      // Both run whatever shouldPatch says. The Serenity helper follows its own version and plugin
      // checks, and the BrowserStackClass registry decides its patches per method.
      patchSerenityClass(className, methods);

      applyBrowserStackPatches(className, methods);

      // With patching off, the class is finished here, so the parallelism, Surefire, JUnit 4,
      // static driver and driver constructor patches below are never applied. rebuildClassFile
      // asks Javassist to compact the constant pool when the bytes are written, and detach drops
      // the CtClass from the pool.
      if (!getBrowserStackConfig().shouldPatch()) {
        ctClass.rebuildClassFile();
        byteCode = ctClass.toBytecode();
        ctClass.detach();
        return byteCode;
      }

      // The JUnit platform pool sizing applies only when the framework name contains none of the
      // Constants.SUPPORTED_FRAMEWORKS entries as a substring.
      if (config.getFramework() != null
          && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS)
              .noneMatch(value -> config.getFramework().contains(value))) {
        patchParallelExecutionConfiguration(className, constructors);
      }

      // These are substring tests, so a framework name such as x-junit4 also matches "junit4".
      if (config.getFramework() != null &&
            (config.getFramework().contains("junit4") || config.getFramework().contains("serenity"))) {
        patchSurefireBooterDeserializer(className, constructors);
      }

      // Instrumenting JUnit 4 classes
      if ((config.getFramework() != null && config.getFramework().equalsIgnoreCase("junit4"))
          || (isLoadTestingSession && !UtilityMethods.isNullOrEmpty(config.getJunit4Version()))) {
        patchJunitClasses(className, methods);
      }

      // Report names are rewritten only for non-TestNG frameworks that have a platforms list
      // configured.
      if (config.shouldPatch() && config.getFramework() != null && (!config.getFramework().contains("testng") && config.getPlatforms() != null)) {
        patchSurefireReportEntry(className, constructors);
      }

      // Static driver forwarding is added only when getStaticWebDriver is true.
      if (config.shouldPatch() && config.getStaticWebDriver()) {
        addStaticDriverPatches(className, methods);
      }

      // Runs last, so its prefix lands in front of any code that earlier helpers inserted into the
      // same public constructors.
      if (config.shouldPatch()) {
        patchDriverConstructors(className, constructors);
      }
      // rebuildClassFile marks the constant pool for compaction when toBytecode writes the class.
      // detach then removes the CtClass from the scoped pool, which is not used again after this
      // call.
      ctClass.rebuildClassFile();
      byteCode = ctClass.toBytecode();
      ctClass.detach();
    } catch (Throwable t) {
      logger.error(t.getLocalizedMessage());
      t.printStackTrace();
    }
    return byteCode;
  }

    // Keys ("class#name descriptor") of behaviors that already got the driver init catch
    private static final Set<String> driverInitCatchKeys = ConcurrentHashMap.newKeySet();

    // Patch Selenium WebDriver class implementations
    private static void patchDriverConstructors(String className, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // Exact, case-sensitive membership test, so the constant list must hold slash-form names.
        if (!Arrays.asList(Constants.MODIFY_DRIVER_CLASSES_CONSTRUCTORS).contains(className)) return;

        // Only public constructors get the call, and $args passes their arguments as an Object
        // array with primitives boxed. A constructor insertBefore runs ahead of the super or this
        // call, so beforeDriverConstructor sees the arguments before any superclass setup.
        for (CtConstructor ctConstructor : declaredConstructors) {
            if (Modifier.isPublic(ctConstructor.getModifiers())) {
                ctConstructor.insertBefore("com.browserstack.selenium.SeleniumHandler.beforeDriverConstructor($args);");
            }
        }
    }

    /**
     * Utility method to find a method and log a warning when it is missing.
     */
    private static CtMethod findMethod(CtClass ctClass, String methodName, String methodDescriptor) {
        // getMethod also finds methods inherited from superclasses, unlike getDeclaredMethod. A
        // miss is logged and returned as null, so callers must check for null.
        try {
            return ctClass.getMethod(methodName, methodDescriptor);
        } catch (NotFoundException e) {
            logger.warn("Javassist: Method '{}' with descriptor '{}' not found in class '{}'", methodName, methodDescriptor, ctClass.getName());
            return null;
        }
    }

    //Patching gauge classes
    private void patchGaugeClass(String className, CtClass ctClass, CtMethod[] declaredMethods) throws CannotCompileException {
        // Keys of GAUGE_TEST_EVENTS_MAP are the Gauge processor classes to hook, and each value
        // names a request message type. That value is spliced into the source as both type and
        // getter, so a value X yields gauge.messages.Messages.X request = message.getX(). message
        // must resolve as the name of process's parameter.
        if (Constants.GAUGE_TEST_EVENTS_MAP.keySet().contains(className)) {
            ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("gauge");
            logger.debug("Transforming Gauge processor class: {}", className);

            for (CtMethod ctMethod : declaredMethods) {
                // A fresh builder for each method. It stays empty for every method not named
                // process, including executeHooks, so the insertBefore at the end of the loop
                // inserts an empty snippet for those.
                StringBuilder sb = new StringBuilder();

                if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("process")) {
                    String messageClass = Constants.GAUGE_TEST_EVENTS_MAP.get(className);

                    sb.append("try {");
                    sb.append("    gauge.messages.Messages." + messageClass + " request = message.get" + messageClass + "();");

                    sb.append("  gauge.messages.Messages.ExecutionInfo currentExecutionInfo = request.getCurrentExecutionInfo();");

                    // Generic type arguments sit inside comments because Javassist's source
                    // compiler does not accept generics. The raw List and HashMap types are what
                    // gets compiled.
                    sb.append("  java.util.List/*<String>*/ specTagsList = currentExecutionInfo.getCurrentSpec().getTagsList();");
                    sb.append("  java.util.List/*<String>*/ scenarioTagsList = currentExecutionInfo.getCurrentScenario().getTagsList();");
                    sb.append("  java.util.HashMap/*<String,Object>*/ eventsData = new java.util.HashMap/*<String,Object>*/();");

                    sb.append("  eventsData.put(\"specName\", currentExecutionInfo.getCurrentSpec().getName());");
                    sb.append("  eventsData.put(\"filePath\", currentExecutionInfo.getCurrentSpec().getFileName());");
                    sb.append("  eventsData.put(\"scenarioName\", currentExecutionInfo.getCurrentScenario().getName());");
                    sb.append("  eventsData.put(\"currentScenario\", currentExecutionInfo.getCurrentScenario());");
                    sb.append("   com.browserstack.utils.UtilityMethods.logFromPatch" + "(\"currentExecutionInfo Block from patch::\" + currentExecutionInfo.toString());");

                    sb.append("  eventsData.put(\"specTagsList\", specTagsList);");
                    sb.append("  eventsData.put(\"scenarioTagsList\", scenarioTagsList);");

                    // Every processed event passes the spec file name to
                    // updateDeepestCommonSpecParent before any of the event calls appended below.
                    sb.append("  com.browserstack.gaugeListeners.GaugePatchUtils.updateDeepestCommonSpecParent(currentExecutionInfo.getCurrentSpec().getFileName());");

                    // Both step processors add step details only when a current step is set and
                    // initialized. These are the step text and the failure flag boxed as Boolean,
                    // plus the message and stack trace for a failed step. The step text is then
                    // passed to removeDefinedStep.
                    if (className.contains("StepExecutionStartingProcessor") || className.contains("StepExecutionEndingProcessor")) {
                        sb.append("  gauge.messages.Messages.StepInfo currentStep = currentExecutionInfo.getCurrentStep();");
                        sb.append("  if (currentStep != null && currentStep.isInitialized()) {");

                        sb.append("    eventsData.put(\"stepText\", currentStep.getStep().getActualStepText());");
                        sb.append("    eventsData.put(\"stepIsFailed\", java.lang.Boolean.valueOf(currentStep.getIsFailed()));");
                        sb.append("    if (currentStep.getIsFailed()) {");
                        sb.append("      eventsData.put(\"failureMessage\", currentStep.getErrorMessage());");
                        sb.append("      eventsData.put(\"stackTrace\", currentStep.getStackTrace());");
                        sb.append("    }");
                        sb.append("    com.browserstack.gaugeListeners.GaugePatchUtils.removeDefinedStep(currentStep.getStep().getActualStepText());");
                        sb.append("  }");
                    }

                    // Each processor name selects its own GaugeEventsHub call. The finished
                    // variants also pass the scenario's or the step's isFailed flag, read from
                    // currentExecutionInfo.
                    if (className.contains("ScenarioExecutionStartingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioStarted(eventsData);");
                    }

                    if (className.contains("ScenarioExecutionEndingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioFinished(eventsData,currentExecutionInfo.getCurrentScenario().getIsFailed());");
                    }

                    if (className.contains("StepExecutionStartingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.stepStarted(eventsData);");
                    }
                    if (className.contains("StepExecutionEndingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.stepFinished(eventsData,currentExecutionInfo.getCurrentStep().getIsFailed());");
                    }

                    sb.append("}");

                    // The whole block is wrapped, so a failing getter or listener is logged and
                    // process continues with its own body.
                    sb.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch" + "(e);}");


                } else if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("executeHooks")) {

                    // executeHooks is bracketed by the hook-started and hook-finished patches from
                    // GaugePatchUtils. The finished part is an insertAfter, so it runs only when
                    // the hooks return normally.
                    logger.debug("Found executeHooks method in class: {}, applying hook patches", className);
                    String before = GaugePatchUtils.getPatchForHookStarted();
                    ctMethod.insertBefore(before);
                    String after = GaugePatchUtils.getPatchForHookFinished();
                    ctMethod.insertAfter(after);
                    logger.debug("Patched the Gauge hooks for class: {}", className);
                }
                ctMethod.insertBefore(sb.toString());
            }
        }

        /*
         * Patch for StepExecutionStage class to add entry log
         */
        if (className.equals("com/thoughtworks/gauge/execution/StepExecutionStage")) {
            // executeStep is looked up with findMethod, which uses getMethod, so an inherited
            // method is found too. Its patch is added with insertAfter and therefore runs after
            // executeStep returns normally.
            logger.debug("Attempting to patch Gauge class: {}", className);
            CtMethod executeStepMethod = findMethod(ctClass, "executeStep", "()Lgauge/messages/Spec$ProtoExecutionResult;");
            if (executeStepMethod != null) {
                try {
                    String patch = GaugePatchUtils.getPatchForStepExecutionStageExecuteStepEntryLog();
                    executeStepMethod.insertAfter(patch);
                    logger.debug("Successfully patched {}.{} with entry log", className, "executeStep");
                } catch (Exception e) {
                    logger.error("Failed to patch {}.{}: {}", className, "executeStep", e.getMessage(), e);
                }
            } else {
                logger.warn("Could not find method '{}' in class '{}' to patch.", "executeStep", className);
            }
        }

        // Patch for RunnerServiceHandler.finishExecution
        if (className.equals("com/thoughtworks/gauge/RunnerServiceHandler")) {
            logger.debug("Attempting to patch RunnerServiceHandler class: {}", className);
            try {
                // getDeclaredMethod by name alone returns a single declared method with that name,
                // so if finishExecution were overloaded, only one overload would be patched. Any
                // failure is logged as an error.
                CtMethod finishExecutionMethod = ctClass.getDeclaredMethod("finishExecution");
                String patch = GaugePatchUtils.getPatchForRunnerServiceHandlerFinishExecution();
                finishExecutionMethod.insertBefore(patch);
                logger.debug("Successfully patched RunnerServiceHandler.finishExecution method");
            } catch (Exception e) {
                logger.error("Failed to patch RunnerServiceHandler.finishExecution method: {}", e.getMessage());
            }
        }

        // globally blacklist getJsonObject 
        if (className.equals("com/thoughtworks/gauge/Logger")) {
            // Only getJsonObject is patched here, with an insertAfter whose source GaugePatchUtils
            // builds from the upper-cased name GETJSONOBJECT. The final return is the last
            // statement either way.
            logger.debug("Applying blacklist patches for Gauge Logger class");
            for (CtMethod ctMethod : declaredMethods) {
                String methodName = ctMethod.getMethodInfo().getName();
                
                if (methodName.equals("getJsonObject")) {
                    String patch = GaugePatchUtils.getPatchForGaugeLoggerBlacklist(methodName.toUpperCase());
                    ctMethod.insertAfter(patch);
                    logger.debug("Patched Logger.{}() method for blacklisting", methodName);
                }
            }
            return;
        }
    }

    //Patch for executable file
    private void patchExecutableMethods(String className, CtMethod[] declaredMethods) throws CannotCompileException {
        if(Arrays.asList(Constants.MODIFY_EXECUTABLE_CLASS).contains(className)) {
            for (CtMethod ctMethod: declaredMethods) {
                if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("findDefaultExecutable")){
                    StringBuilder sb = new StringBuilder();
                    sb.append(" try {" + "\n");
                    sb.append(" " + "\n");
                    sb.append("   if (com.browserstack.utils.BrowserStackDriverMap.isSDKWebDriver()) {" + "\n");
                    sb.append("        java.io.File tempFile = null;" + "\n");
                    sb.append("        tempFile = java.io.File.createTempFile(\"Webdriver\",\".exe\");" + "\n");
                    sb.append("        tempFile.deleteOnExit();" + "\n");
                    sb.append("        return tempFile; " + "\n");
                    sb.append("   } " + "\n");
                    sb.append("} catch (java.lang.Throwable e) {} \n ");
                    ctMethod.insertBefore(sb.toString());
                }
            }

        }
    }

    /*
      Apply the patches defined through BrowserStackClass
      to each matching class and method
    */
    private static void applyBrowserStackPatches(String className, CtMethod[] declaredMethods) {
        if (BrowserStackClass.shouldPatchClass(className)) {
            for (CtMethod ctMethod: declaredMethods) {
                if (BrowserStackClass.shouldPatchMethod(className, ctMethod.getMethodInfo().getName())) {
                    for (BrowserStackPatch patch: BrowserStackClass.getMethod(className, ctMethod.getMethodInfo().getName()).getPatches()) {
                        if (patch.shouldPatch()) {
                            logger.debug("Patching class: {}, method: {}", className, ctMethod.getMethodInfo().getName());
                            patch.applyPrefix(ctMethod);
                            patch.applyPostfix(ctMethod);
                        }
                    }
                }
            }
        }
    }

    //Patch for driver classes
    private static void addStaticDriverPatches(String className, CtMethod[] declaredMethods) {
        if (Arrays.asList(Constants.MODIFY_DRIVER_CLASSES).contains(className)) {
            StringBuilder sb = new StringBuilder();
            String methodName = "";
            try {
                for (CtMethod ctMethod: declaredMethods) {

                    boolean isPublic = Modifier.isPublic(ctMethod.getModifiers());
                    boolean isStatic = Modifier.isStatic(ctMethod.getModifiers());
                    if (isPublic && !isStatic) {
                        List<String> params = new ArrayList<>();
                        String returnTypeName = ctMethod.getReturnType().getName();
                        methodName = ctMethod.getName();
                        // $1, $2 ... refer to the method's arguments in the inserted code
                        for (int i = 0; i < ctMethod.getParameterTypes().length; i++) {
                            params.add("$" + (i + 1));
                        }
                        String classParams = String.join(", ", params);
                        String actualClassName = className.replace("/",".");
                        sb.append(" com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] Check for patching. Hashcode: \" + this.hashCode() + \", Thread ID: \" + com.browserstack.utils.UtilityMethods.getCurrentThreadId() + \" Method name : " + methodName + ", Class: " + actualClassName + "\"); \n");
                        sb.append("if(com.browserstack.utils.BrowserStackDriverMap.getStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId())) == \"true\") {");
                        // Driver not disabled for the SDK
                        sb.append("    if(!com.browserstack.utils.BrowserStackDriverMap.isWebDriverHashCodeSDKDisabled(this.hashCode())) {");
                        sb.append("        if(com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver() != null || (com.browserstack.v2.SdkCLI.getInstance().isRunning() && com.browserstack.v2.framework.AutomationFramework.getTrackedInstance() != null)) {");
                        sb.append("            " + actualClassName + " bstackDriver = null;");
                        sb.append("            Object bstackDriverObject = null;");
                        sb.append("            if(com.browserstack.v2.SdkCLI.getInstance().isRunning()) {");
                        sb.append("                bstackDriverObject = com.browserstack.v2.framework.AutomationFramework.resolveDriverForStaticField(this.hashCode());");
                        sb.append("            } else {");
                        sb.append("                bstackDriverObject = com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver().getRemoteWebDriver();");
                        sb.append("            }");
                        sb.append("            com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] bstackDriverObject: \" + (bstackDriverObject != null ? (bstackDriverObject.getClass().getName() + \" Hashcode: \" + bstackDriverObject.hashCode()) : \"Null value\"));");
                        sb.append("            if ( bstackDriverObject instanceof " + actualClassName + ") {");
                        sb.append("                " + actualClassName + " bstackDriver = (" + actualClassName + ") bstackDriverObject;");
                        sb.append("                if (bstackDriver != null && bstackDriver.hashCode() != this.hashCode()) {");
                        sb.append("                    com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] Hashcode mismatch. Calling thread's driver method: \" + bstackDriver.hashCode());");
                        if (returnTypeName.equals("void")) {
                            sb.append("                    bstackDriver." + methodName + "(" + classParams + ");");
                            sb.append("                    return;");
                        } else {
                            sb.append("                    return bstackDriver." + methodName + "(" + classParams + ");");
                        }
                        sb.append("                }");
                        sb.append("            }");
                        sb.append("        }");
                        sb.append("    } else {");
                        // SDK disabled driver handling
                        sb.append("        com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] SDK Disabled driver: \" + this.hashCode());");
                        sb.append("        if(com.browserstack.utils.BrowserStackDriverMap.getCurrentSDKDisabledDriver(this.hashCode()) != null) {");
                        sb.append("            " + actualClassName + " bstackDriver = null;");
                        sb.append("            Object bstackDriverObject = com.browserstack.utils.BrowserStackDriverMap.getCurrentSDKDisabledDriver(this.hashCode()).getRemoteWebDriver();");
                        sb.append("            if ( bstackDriverObject instanceof " + actualClassName + ") {");
                        sb.append("                " + actualClassName + " bstackDriver = (" + actualClassName + ") bstackDriverObject;");
                        sb.append("                if (bstackDriver != null && bstackDriver.hashCode() != this.hashCode()) {");

                        if (returnTypeName.equals("void")) {
                            sb.append("                    bstackDriver." + methodName + "(" + classParams + ");");
                            sb.append("                    return;");
                        } else {
                            sb.append("                    return bstackDriver." + methodName + "(" + classParams + ");");
                        }

                        sb.append("                }");
                        sb.append("            }");
                        sb.append("        }");
                        sb.append("    }");
                        sb.append("}");

                        ctMethod.insertBefore(sb.toString());

                        // StringBuilder need to ready for next appending
                        sb = new StringBuilder();
                    }
                }
            } catch (Throwable e) {
                logger.error("Could not add static driver patch to - {} - {}", className, methodName, e);
            }
        }
    }

    /*
        patching percy methods
     */

    private void patchRemoteWebElement(String className, CtMethod[] declaredMethods) {
        if(className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebElement")  && getBrowserStackConfig().getPercy() && getBrowserStackConfig().getFramework().contains("testng")) {
            PercyCaptureMode percyCaptureMode = getBrowserStackConfig().getPercyCaptureMode();
            for (CtMethod ctMethod: declaredMethods) {
                String methodName = ctMethod.getName();
                try {
                    if (Percy.elementTransforms.getOrDefault(percyCaptureMode, Arrays.asList(new String[0])).contains(methodName)) {
                        String percyCode = buildPercyDeferCode(methodName);
                        ctMethod.insertAfter(percyCode);
                    }
                } catch (Throwable e) {
                    logger.error("Could not patch RemoteWebElement {} with percy", methodName);
                }
            }
        }
    }

    // Patching RemoteWebdriverBuilder
    private void patchRemoteWebDriverBuilder(String className, CtMethod[] declaredMethods) throws CannotCompileException {
        // Check if the selenium version is less than 4.1.0 (required for RemoteWebdriverBuilder)
        if(UtilityMethods.isComparableVersionSmall(this.config.getSeleniumVersion(), "4.1.0")) return;

        if(className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriverBuilder")) {
            for (CtMethod ctMethod : declaredMethods) {
                if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("build")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("try {\n");
                    sb.append("    for(int i = 0; i < requestedCapabilities.size(); i++) {\n");
                    sb.append("        org.openqa.selenium.Capabilities originalCaps = requestedCapabilities.get(i);\n");

                    // Get the bstack:options from the capabilities
                    sb.append("        java.util.Map/*<String, Object>*/ bstackOptions = (java.util.Map/*<String, Object>*/) originalCaps.getCapability(\"bstack:options\");\n");

                    // Get the updated bstack:options
                    sb.append("        java.util.Map/*<String, Object>*/ modifiedBstackOptions = com.browserstack.utils.UtilityMethods.getBstackOptions(bstackOptions, remoteHost);\n");

                    // Create a new capabilities object with the updated bstack:options
                    sb.append("        org.openqa.selenium.MutableCapabilities mutableCaps = new org.openqa.selenium.MutableCapabilities(originalCaps);\n");
                    sb.append("        mutableCaps.setCapability(\"bstack:options\", modifiedBstackOptions);\n");
                    sb.append("        org.openqa.selenium.Capabilities finalCaps = new org.openqa.selenium.ImmutableCapabilities(mutableCaps);\n");

                    // Replace the original capabilities object with the updated one
                    sb.append("        requestedCapabilities.set(i, finalCaps);\n");

                    sb.append("    }\n");
                    sb.append("} catch (Exception e) {\n");
                    sb.append("    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
                    sb.append("}\n");
                    ctMethod.insertBefore(sb.toString());
                }
            }
        }
    }

    /* Insert the before-init patches at the start of the constructor.
        They are inserted in reverse so that they run in list order.
     */
    private static void applyBeforeInitPatches(CtConstructor ctConstructor) {
        List<String> beforeInitPatches = SeleniumHandler.getBeforeInitPatches();

        ListIterator li=beforeInitPatches.listIterator(beforeInitPatches.size());
        while (li.hasPrevious()){
            try {
                ctConstructor.insertBefore((String)li.previous());
            } catch (Throwable e) {
                logger.error("Exception in applying before init patch: ", e);
            }
        }
    }

    private String getPostInitPatch() {
        return wrapInPerformanceTimer(
                "com.browserstack.selenium.SeleniumHandler.afterDriverInit($0, this.capabilities);\n",
                Events.SDK_POST_INITIALIZE.toString()
        );
    }

    // Report driver init failures thrown from the behavior, once per behavior
    private static void addDriverInitCatch(CtBehavior behavior, String className) {
        try {
            String behaviorKey = behavior.getDeclaringClass().getName() + "#" + behavior.getName() + behavior.getMethodInfo().getDescriptor();
            if (!driverInitCatchKeys.add(behaviorKey)) {
                return;
            }
            CtClass throwableClass = ClassPool.getDefault().get("java.lang.Throwable");
            String escapedClassName = className.replace("\"", "\\\"");
            behavior.addCatch("{ com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure($e, \"" + escapedClassName + "\"); throw $e; }", throwableClass);
        } catch (Throwable e) {
            logger.debug("Failed to add driver init error catch: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    // Report driver init failures thrown while executing a "newSession" command
    private static void addExecuteDriverInitCatch(CtMethod ctMethod, String className) {
        try {
            CtClass throwableClass = ClassPool.getDefault().get("java.lang.Throwable");
            String descriptor = ctMethod.getMethodInfo().getDescriptor();
            String commandName;
            if (!descriptor.equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")
                    && !descriptor.equals("(Lorg/openqa/selenium/remote/Command;)Lorg/openqa/selenium/remote/Response;")) {
                commandName = "$1";
            } else {
                commandName = "$1.getName()";
            }
            String escapedClassName = className.replace("\"", "\\\"");
            ctMethod.addCatch("{ try {    if ($1 != null && \"newSession\".equals(" + commandName
                    + ")) {        com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure($e, \""
                    + escapedClassName + "\");    }" + "  } catch (Throwable __driverInitIgnored) {}  throw $e; }", throwableClass);
        } catch (Throwable e) {
            logger.debug("Failed to add driver init execute catch: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    private void instrumentRemoteWebDriver(String finalClassName, CtMethod[] methods, CtConstructor[] constructors) {
        if (finalClassName.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriver")) {
            try {
                for (CtConstructor constructor : constructors) {
                    String desc = constructor.getMethodInfo().getDescriptor();
                    if(!desc.equals("()V")) {
                        logger.trace("Disabling static driver patch for current thread for driver start: {}", constructor.getMethodInfo().getDescriptor());

                        // Add duplicate prevention logic before driver creation
                        StringBuilder duplicatePreventionCodeString = new StringBuilder();
                        duplicatePreventionCodeString.append("{\n");
                        duplicatePreventionCodeString.append("  // Check if this is a Gauge TestOps session before applying duplicate prevention\n");
                        duplicatePreventionCodeString.append("  com.browserstack.config.BrowserStackConfig config = com.browserstack.config.BrowserStackConfig.getInstance();\n");
                        duplicatePreventionCodeString.append("  if (config.isGaugeTestOpsSession()) {\n");
                        duplicatePreventionCodeString.append("    // Prevent duplicate driver creation in the same test context for Gauge TestOps\n");
                        duplicatePreventionCodeString.append("    if (com.browserstack.utils.GaugeTestLifecycleTracker.isDuplicateDriverCreation()) {\n");
                        duplicatePreventionCodeString.append("      com.browserstack.utils.UtilityMethods.logFromPatch(\"[DUPLICATE_PREVENTION] Preventing duplicate RemoteWebDriver creation in Gauge TestOps session for thread: \" + Thread.currentThread().getId());\n");
                        duplicatePreventionCodeString.append("      throw new java.lang.RuntimeException(\"Duplicate RemoteWebDriver creation prevented. Only one driver per test is allowed to avoid duplicate BrowserStack sessions.\");\n");
                        duplicatePreventionCodeString.append("    } else {\n");
                        duplicatePreventionCodeString.append("      com.browserstack.utils.UtilityMethods.logFromPatch(\"[DUPLICATE_PREVENTION] Allowing RemoteWebDriver creation in Gauge TestOps session for thread: \" + Thread.currentThread().getId());\n");
                        duplicatePreventionCodeString.append("    }\n");
                        duplicatePreventionCodeString.append("  }\n");
                        duplicatePreventionCodeString.append("}\n");

                        constructor.insertBefore(duplicatePreventionCodeString.toString());

                        String code = "com.browserstack.utils.BrowserStackDriverMap.disableStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId()));";
                        constructor.insertBefore(code);

                        // Mark driver creation as successful for duplicate prevention (only if not exception)
                        StringBuilder successTrackingCode = new StringBuilder();
                        successTrackingCode.append("{\n");
                        successTrackingCode.append("  // Mark driver creation as successful only for Gauge TestOps sessions\n");
                        successTrackingCode.append("  com.browserstack.config.BrowserStackConfig config = com.browserstack.config.BrowserStackConfig.getInstance();\n");
                        successTrackingCode.append("  if (config.isGaugeTestOpsSession()) {\n");
                        successTrackingCode.append("    com.browserstack.utils.GaugeTestLifecycleTracker.incrementDriverCreationCount();\n");
                        successTrackingCode.append("    com.browserstack.utils.UtilityMethods.logFromPatch(\"[DUPLICATE_PREVENTION] RemoteWebDriver creation completed successfully in Gauge TestOps session for thread: \" + Thread.currentThread().getId());\n");
                        successTrackingCode.append("  }\n");
                        successTrackingCode.append("}\n");

                        // Use insertAfter to only execute if no exception was thrown
                        // This ensures we only mark successful driver creation
                        constructor.insertAfter(successTrackingCode.toString());
                    }
                    if (UtilityMethods.isComparableVersionSmall(this.config.getSeleniumVersion(), "3.3.0")) {
                        if (desc.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/Capabilities;)V")) {
                            logger.debug("Patching RemoteWebDriver constructor (Selenium < 3.3.0): {}", desc);
                            applyBeforeInitPatches(constructor);
                            constructor.insertAfter(getPostInitPatch());
                        }
                    } else {
                        if (desc.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                            logger.debug("Patching RemoteWebDriver constructor (Selenium >= 3.3.0, 2-arg): {}", desc);
                            applyBeforeInitPatches(constructor);
                            constructor.insertAfter(getPostInitPatch());
                        } else if (desc.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/remote/http/ClientConfig;)V")) {
                            logger.debug("Patching RemoteWebDriver constructor (Selenium 4.x with ClientConfig): {}",
                                    desc);
                            applyBeforeInitPatches(constructor);
                            constructor.insertAfter(getPostInitPatch());
                        } else {
                            logger.debug("Skipping RemoteWebDriver constructor (unsupported signature): {}", desc);
                        }
                    }
                }
            } catch (Throwable ex) {
                logger.error("Could not intercept config capabilities- {}", UtilityMethods.getStackTraceAsString(ex));
            }

            for (CtMethod method : methods) {
                if (method.getName().equals("execute") &&
                        (method.getMethodInfo().getDescriptor()
                                .equals("(Ljava/lang/String;Ljava/util/Map;)Lorg/openqa/selenium/remote/Response;") ||
                                method.getMethodInfo().getDescriptor().equals(
                                        "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;"))) {
                    boolean takesCommandPayload = method.getMethodInfo().getDescriptor().equals(
                            "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;");
                    // Patch content for automation command logging
                    try {
                        method.insertAfter(
                                SeleniumPatchUtils.wrapWithTryCatch(SeleniumPatchUtils.getAutomationLoggingPatch(takesCommandPayload)));
                    } catch (Exception e) {
                        logger.debug("Exception is instrumenting A11Y commands for automation - {}", e);
                    }

                    if (getBrowserStackConfig().shouldPatch() || SdkCLI.getInstance().isRunning()) {
                        try {
                            // Called at the start of every execute method
                            StringBuilder beforeCodeString = new StringBuilder();
                            if (takesCommandPayload) {
                                beforeCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1);\n");
                            } else {
                                beforeCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1, $2);\n");
                            }

                            if (SdkCLI.getInstance().isRunning()) {
                                beforeCodeString
                                        .append("java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                beforeCodeString.append("args.put(\"hook\", \"PRE\");");
                                beforeCodeString.append("args.put(\"frameworkState\", \"EXECUTE\");");
                                beforeCodeString.append("args.put(\"command\", newCommand);");
                                beforeCodeString.append("args.put(\"driver\", this);");
                                beforeCodeString.append("args.put(\"arguments\", $args);");
                                beforeCodeString.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                beforeCodeString.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                beforeCodeString.append("com.browserstack.v2.framework.state.HookState.PRE, args);\n");
                            }

                            method.insertBefore(SeleniumPatchUtils.wrapWithTryCatch(beforeCodeString.toString()));

                            // Called at the end of every execute method
                            StringBuilder afterCodeString = new StringBuilder();
                            if (takesCommandPayload) {
                                afterCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1);\n");
                            } else {
                                afterCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1, $2);\n");
                            }

                            if (SdkCLI.getInstance().isRunning()) {
                                afterCodeString
                                        .append("java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                afterCodeString.append("args.put(\"hook\", \"POST\");");
                                afterCodeString.append("args.put(\"frameworkState\", \"EXECUTE\");");
                                afterCodeString.append("args.put(\"command\", newCommand);");
                                afterCodeString.append("args.put(\"driver\", this);");
                                afterCodeString.append("args.put(\"arguments\", $args);");
                                afterCodeString.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                afterCodeString.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                afterCodeString.append("com.browserstack.v2.framework.state.HookState.POST, args);\n");
                            }

                            method.insertAfter(afterCodeString.toString());

                            CtClass exception = ClassPool.getDefault().get("java.lang.Throwable");

                            StringBuilder cb = new StringBuilder();

                            // Report driver init failures raised by newSession commands
                            final String executeDriverSignature = method.getMethodInfo().getDescriptor();
                            String cmdNameForInitCatch = executeDriverSignature.equals(
                                    "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")
                                            ? "$1.getName()" : "$1";
                            cb.append(
                                    "{ if ($e != null && $1 != null && \"newSession\".equals(" + cmdNameForInitCatch + ")) {\n");
                            cb.append(
                                    "      try { com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure($e, \"selenium\"); } catch (Throwable __driverInitIgnored) {}\n");
                            cb.append("  }\n");

                            cb.append("if ($e != null) {\n");

                            cb.append(
                                    "    if ($e.getCause() != null && $e.getCause().toString().contains(\"javax.net.ssl.SSLHandshakeException\") && !com.browserstack.utils.UtilityMethods.getCertIssue()) {\n");
                            cb.append(
                                    "        System.out.println(\"Got SSL Handshake Error, retrying once through a new command executor on the same hub URL : \" + $e.toString());\n");

                            cb.append("        com.browserstack.utils.UtilityMethods.setCertIssue(true);\n");

                            String seleniumVersion = this.config.getSeleniumVersion();

                            // Retries newSession through a freshly created command executor
                            StringBuilder retryNewSessionCode = new StringBuilder();

                            String instantiateCommandExecutor = SeleniumPatchUtils.instantiateCommandExecutor();

                            if (UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.141.59")) {
                                retryNewSessionCode.append(
                                        "if ($1.equals(org.openqa.selenium.remote.DriverCommand.NEW_SESSION)) {");
                                retryNewSessionCode.append(instantiateCommandExecutor);
                                retryNewSessionCode
                                        .append("    org.openqa.selenium.remote.Response retryResponse = execute($1, $2);\n");

                                if (SdkCLI.getInstance().isRunning()) {
                                    retryNewSessionCode.append(
                                            "    java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                    retryNewSessionCode.append("    args.put(\"hook\", \"POST\");");
                                    retryNewSessionCode.append("    args.put(\"frameworkState\", \"EXECUTE\");");
                                    retryNewSessionCode.append("    args.put(\"command\", $1);");
                                    retryNewSessionCode.append("    args.put(\"driver\", this);");
                                    retryNewSessionCode.append("    args.put(\"arguments\", $args);");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                    retryNewSessionCode
                                            .append("    com.browserstack.v2.framework.state.HookState.POST, args);\n");
                                }

                                retryNewSessionCode.append("    return retryResponse;\n }");
                            } else {
                                retryNewSessionCode.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1);\n");

                                retryNewSessionCode
                                        .append("if (newCommand != null && java.util.Objects.equals(newCommand.getName(), org.openqa.selenium.remote.DriverCommand.NEW_SESSION)) {");
                                retryNewSessionCode.append(instantiateCommandExecutor);
                                retryNewSessionCode.append("    org.openqa.selenium.remote.Response retryResponse = execute($1);\n");

                                if (SdkCLI.getInstance().isRunning()) {
                                    retryNewSessionCode.append(
                                            "    java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                    retryNewSessionCode.append("    args.put(\"hook\", \"POST\");");
                                    retryNewSessionCode.append("    args.put(\"frameworkState\", \"EXECUTE\");");
                                    retryNewSessionCode.append("    args.put(\"command\", newCommand);");
                                    retryNewSessionCode.append("    args.put(\"driver\", this);");
                                    retryNewSessionCode.append("    args.put(\"arguments\", $args);");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                    retryNewSessionCode
                                            .append("    com.browserstack.v2.framework.state.HookState.POST, args);\n");
                                }

                                retryNewSessionCode.append("    return retryResponse;\n }");
                            }

                            cb.append(retryNewSessionCode.toString());
                            cb.append("    } else {\n");
                            cb.append("        String err = $e.toString();\n");
                            cb.append(
                                    "        if (com.browserstack.utils.UtilityMethods.checkNudgeLocalError(err)) {\n");
                            if (method.getMethodInfo().getDescriptor().equals(
                                    "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")) {
                                cb.append(
                                        "            if ($1.getName() == \"get\" && $1.getParameters().get(\"url\") != null) {\n");
                                cb.append(wrapInPerformanceTimer(
                                        "com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($1.getParameters().get(\"url\").toString(), true);\n",
                                        Events.SDK_DRIVER_GET.toString()));
                                cb.append("            }\n");
                            } else {
                                cb.append("            if($1 == \"get\" && $2.get(\"url\") != null) {\n");
                                cb.append(wrapInPerformanceTimer(
                                        "com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($2.get(\"url\").toString(), true);\n",
                                        Events.SDK_DRIVER_GET.toString()));
                                cb.append("            }\n");
                            }
                            cb.append("        }\n");
                            cb.append("    }\n");
                            cb.append(
                                    "}\n");
                            cb.append(
                                    "com.browserstack.utils.UtilityMethods.logFromPatch(\"Error while performing execute command with error \" + ($e).getMessage());\n");

                            if (takesCommandPayload) {
                                cb.append(
                                        "org.openqa.selenium.remote.Command commandCopy = new org.openqa.selenium.remote.Command(sessionId, $1);\n");
                            } else {
                                cb.append(
                                        "org.openqa.selenium.remote.Command commandCopy = new org.openqa.selenium.remote.Command(sessionId, $1, $2);\n");
                            }

                            if (SdkCLI.getInstance().isRunning()) {
                                cb.append(
                                        "java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                cb.append("args.put(\"hook\", \"POST\");");
                                cb.append("args.put(\"frameworkState\", \"EXECUTE\");");
                                cb.append("args.put(\"command\", commandCopy);");
                                cb.append("args.put(\"driver\", this);");
                                cb.append("args.put(\"exception\", $e);");
                                cb.append("args.put(\"arguments\", $args);");
                                cb.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                cb.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                cb.append("com.browserstack.v2.framework.state.HookState.POST, args);\n");

                                cb.append(
                                        "org.openqa.selenium.remote.Response response = (org.openqa.selenium.remote.Response) com.browserstack.v2.module.AIModule.getHealingResponse();");
                                cb.append("if (response != null) { \n");
                                cb.append("  return response; \n");
                                cb.append("}\n");

                            }

                            cb.append("throw $e; }");

                            method.addCatch(cb.toString(), exception);
                        } catch (Throwable e) {
                            logger.error("Session Retry Failed on SSL Error | nudgeLocal response Error - ", e);
                        }
                    } else {
                        addExecuteDriverInitCatch(method, "selenium");
                    }
                    // patch for percy auto/on demand
                    try {
                        if (this.getBrowserStackConfig().getPercy() && this.getBrowserStackConfig()
                                .getPercyCaptureMode() != PercyCaptureMode.MANUAL) {
                            StringBuilder sb = new StringBuilder();
                            if (method.getMethodInfo().getDescriptor().equals(
                                    "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")) {
                                sb.append(wrapInPerformanceTimer(
                                        "com.browserstack.percy.PercyUtils.tryPercyScreenshot($1.getName());\n",
                                        Events.SDK_PERCY_AUTO_CAPTURE.toString()));
                                method.insertBefore(sb.toString());
                            } else {
                                sb.append(wrapInPerformanceTimer("com.browserstack.percy.PercyUtils.tryPercyScreenshot($1);\n",
                                        Events.SDK_PERCY_AUTO_CAPTURE.toString()));
                                method.insertBefore(sb.toString());
                            }
                        }

                    } catch (Throwable e) {
                        logger.debug("Error patching percy auto capture -", e);
                    }
                }

                try {
                    // Patch Session File Detector for SDK Web Driver
                    if (this.getBrowserStackConfig().shouldPatch() && method.getName().equalsIgnoreCase("startSession")) {
                        StringBuilder sb = new StringBuilder();

                        sb.append("if (com.browserstack.utils.BrowserStackDriverMap.isSDKWebDriver()) {\n");
                        sb.append(" fileDetector = new org.openqa.selenium.remote.LocalFileDetector();\n");
                        sb.append("}\n");

                        method.insertBefore(sb.toString());

                        method.insertAfter(
                                "com.browserstack.utils.SeleniumMethodUtils.setOptimalHub(this.capabilities);");
                    }

                    if (this.getBrowserStackConfig().shouldPatch()
                            && Objects.equals(method.getName(), "get")
                            && Objects.equals(method.getMethodInfo().getDescriptor(), "(Ljava/lang/String;)V")
                            && !UtilityMethods.castNullToBoolean(this.getBrowserStackConfig().getBrowserstackLocal())) {

                        StringBuilder sb = new StringBuilder();
                        sb.append("try { \n");
                        sb.append(
                                "    com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError(url, false);\n");
                        sb.append("} catch (Exception e) {}\n");

                        method.insertBefore(sb.toString());
                    }
                } catch (Throwable e) {
                    logger.debug("Error patching start session -", e);
                }

                try {
                    if (method.getName().equalsIgnoreCase("quit")) {
                        if (this.getBrowserStackConfig().shouldPatch() || SdkCLI.getInstance().isRunning()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(
                                    "com.browserstack.utils.GaugeTestLifecycleTracker.setDriverQuitInStep(true);\n");

                            if (SdkCLI.getInstance().isRunning()) {
                                sb.append(
                                        "java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                sb.append("args.put(\"hook\", \"PRE\");");
                                sb.append("args.put(\"frameworkState\", \"QUIT\");");
                                sb.append("args.put(\"driver\", this);");
                                sb.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                sb.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.QUIT,\n");
                                sb.append("com.browserstack.v2.framework.state.HookState.PRE, args);\n");
                            }

                            sb.append(
                                    "com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n");

                            sb.append(
                                    "String bstackSessionName = com.browserstack.utils.BrowserStackDriverMap.getSessionName(Integer.valueOf((int) Thread.currentThread().getId()));\n");
                            sb.append("if (testNgCurrentRemoteWebdriver != null) {\n");

                            sb.append("    if (bstackSessionName != null) {\n");
                            sb.append("      testNgCurrentRemoteWebdriver.updateSessionName(bstackSessionName);\n");
                            sb.append("    }\n");

                            sb.append("    testNgCurrentRemoteWebdriver.updateStatus();\n");
                            sb.append(wrapInPerformanceTimer(
                                    "testNgCurrentRemoteWebdriver.quitSessionProcessing();\n",
                                    Events.SDK_DRIVER_QUIT.toString()));
                            sb.append("} else {\n");
                            sb.append(wrapInPerformanceTimer(
                                    "com.browserstack.utils.SeleniumMethodUtils.markSessionStatusThreadInactive(this);\n",
                                    Events.SDK_DRIVER_QUIT.toString()));
                            sb.append("}\n");
                            method.insertBefore(sb.toString());
                        }

                        if (!this.getBrowserStackConfig().shouldPatch()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(
                                    "com.browserstack.utils.GaugeTestLifecycleTracker.setDriverQuitInStep(true);\n");

                            sb.append(
                                    "com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n");

                            sb.append("if (testNgCurrentRemoteWebdriver != null) {\n");
                            sb.append(wrapInPerformanceTimer(
                                    "testNgCurrentRemoteWebdriver.quitSessionProcessing();\n",
                                    Events.SDK_DRIVER_QUIT.toString()));
                            sb.append("} else {\n");
                            sb.append(
                                    "    com.browserstack.utils.UtilityMethods.logFromPatch(\"Driver not found while calling quitSessionProcessing\");\n");
                            sb.append("}\n");
                            method.insertBefore(sb.toString());
                        }

                        if(TestHubUtils.shouldProcessEventForTesthub()){
                            StringBuilder sb = new StringBuilder();
                            sb.append(
                                    "com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriverTestOps =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getCurrentActiveDriver();\n");
                            sb.append("if (testNgCurrentRemoteWebdriverTestOps != null) {\n");
                            sb.append("    com.browserstack.utils.ObservabilitySeleniumUtilityMethods.sendPlatformDetails(testNgCurrentRemoteWebdriverTestOps.getRemoteWebDriver(), testNgCurrentRemoteWebdriverTestOps.getRemoteWebDriver().getCapabilities());\n");
                            sb.append("}\n");
                            method.insertBefore(sb.toString());
                        }
                    }

                    if (this.getBrowserStackConfig().isTestOpsSession()
                            && method.getName().equalsIgnoreCase("getScreenshotAs")
                            && UtilityMethods.getPropertyFromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS") != null
                            && UtilityMethods.getPropertyFromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS")
                                    .equals("true")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("try {\n");
                        sb.append(
                                "  com.browserstack.v2.SdkCLI cli = com.browserstack.v2.SdkCLI.getInstance();\n");
                        sb.append(
                                "  java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();\n");
                        sb.append("  args.put(\"hook\", \"POST\");\n");
                        sb.append("  args.put(\"frameworkState\", \"EXECUTE\");\n");
                        sb.append("  args.put(\"driver\", this);\n");
                        sb.append("  args.put(\"arguments\", $args);");
                        sb.append(
                                "  org.openqa.selenium.remote.Response response_testops = execute(org.openqa.selenium.remote.DriverCommand.SCREENSHOT);\n");
                        sb.append("  Object result_testops = response_testops.getValue();\n");
                        sb.append("  if (result_testops instanceof String) {\n");
                        sb.append(
                                "    String base64EncodedPng_testops = (String) result_testops;\n");
                        sb.append(
                                "    if (cli.isModuleLoaded(com.browserstack.v2.module.ObservabilityModule.class)) {\n");
                        sb.append(
                                "      String screenshotFilePath_testops = com.browserstack.v2.utils.ScreenshotFileUtils.writeBase64ScreenshotToTempFile(base64EncodedPng_testops);\n");
                        sb.append("      args.put(\"isScreenshot\", \"true\");\n");
                        sb.append("      if (!screenshotFilePath_testops.isEmpty()) {\n");
                        sb.append(
                                "        args.put(com.browserstack.v2.module.ObservabilityModule.KEY_SCREENSHOT_FILE_PATH, screenshotFilePath_testops);\n");
                        sb.append("      } else {\n");
                        sb.append(
                                "        args.put(\"screenshot\", base64EncodedPng_testops);\n");
                        sb.append("      }\n");
                        sb.append(
                                "      cli.getAutomationFramework().trackEvent(\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.HookState.POST, args);\n");
                        sb.append("     } else {\n");
                        sb.append(
                                "       com.browserstack.testOps.ScreenshotUtils.processScreenshot(base64EncodedPng_testops);}\n");
                        sb.append("  } else if (result_testops instanceof byte[]) {\n");
                        sb.append("    if (cli.isModuleLoaded(com.browserstack.v2.module.ObservabilityModule.class)) {\n");
                        sb.append(
                                "      String screenshotFilePath_testops = com.browserstack.v2.utils.ScreenshotFileUtils.writeScreenshotBytesToTempFile((byte[]) result_testops);\n");
                        sb.append("      args.put(\"isScreenshot\", \"true\");\n");
                        sb.append("      if (!screenshotFilePath_testops.isEmpty()) {\n");
                        sb.append(
                                "        args.put(com.browserstack.v2.module.ObservabilityModule.KEY_SCREENSHOT_FILE_PATH, screenshotFilePath_testops);\n");
                        sb.append("      } else {\n");
                        sb.append(
                                "        args.put(\"screenshot\", new String(java.util.Base64.getEncoder().encode((byte[]) result_testops)));\n");
                        sb.append("      }\n");
                        sb.append(
                                "      cli.getAutomationFramework().trackEvent(\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.HookState.POST, args);\n");
                        sb.append("     } else {\n");
                        sb.append(
                                "    com.browserstack.testOps.ScreenshotUtils.processScreenshot(new String(java.util.Base64.getEncoder().encode((byte[]) result_testops)));}\n");
                        sb.append("  } else {\n");
                        sb.append("  }\n");
                        sb.append(
                                "} catch(Throwable e){ com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); }\n");
                        method.insertBefore(sb.toString());
                    }

                    if (this.getBrowserStackConfig().getPercy()
                            && this.getBrowserStackConfig().getFramework().contains("testng")) {
                        PercyCaptureMode mode = this.getBrowserStackConfig().getPercyCaptureMode();
                        String methodName = method.getName();
                        if (Percy.driverTransforms.getOrDefault(mode, Arrays.asList(new String[0])).contains(methodName)) {
                            method.insertBefore(buildPercyDeferCode(methodName));
                        }
                    }

                    if (this.getBrowserStackConfig().isTestOpsSession()
                            && !UtilityMethods.isComparableVersionSmall(this.config.getSeleniumVersion(), "3.3.0")
                            && method.getName().equalsIgnoreCase("createExecutor")) {
                        method.insertBefore(buildRemoteUrlRegistrationCode(Boolean.FALSE));
                    }

                } catch (Throwable e) {
                    logger.debug("Error patching percy auto capture -", e);
                }
            }
        }
    }

  private static void patchCdpEndpointFinder(String currentClassName, CtMethod[] ctMethods)
      throws CannotCompileException {
    if (!currentClassName.equalsIgnoreCase("org/openqa/selenium/devtools/CdpEndpointFinder")) {
      return;
    }

    for (CtMethod method : ctMethods) {
      if (method.getName().contains("getCdpEndPoint")) {
        StringBuilder sbuild = new StringBuilder();
        sbuild.append("{ \n");
        sbuild.append("try { \n");
        sbuild.append(
                "    if (com.browserstack.utils.UtilityMethods.getCdpEndpoint() != null) { \n");
        sbuild.append("        java.net.URI reportedUri = com.browserstack.utils.UtilityMethods.getCdpEndpoint();\n");
        sbuild.append("        return java.util.Optional.of(reportedUri);\n");
        sbuild.append("    } else {\n");
        sbuild.append("        return java.util.Optional.empty(); }\n");
        sbuild.append("} catch(java.lang.Throwable e) {\n");
        sbuild.append("    return java.util.Optional.empty(); } }\n");

        method.setBody(sbuild.toString());
      }

      if (method.getMethodInfo().getName().equalsIgnoreCase("getReportedUri")) {
        StringBuilder sbuild = new StringBuilder();
        sbuild.append("if (caps.getCapability(\"se:cdp\") != null) { \n");
        sbuild.append(
                "    com.browserstack.utils.UtilityMethods.setCdpEndpoint(new java.net.URI(String.valueOf(caps.getCapability(\"se:cdp\"))));");
        sbuild.append("}\n");

        method.insertBefore(sbuild.toString());
      }
    }
  }

  private void patchAppiumDriverConstructors(
      String currentClassName, CtConstructor[] javaConstructors) throws CannotCompileException {
    if (!currentClassName.equalsIgnoreCase("io/appium/java_client/AppiumDriver")) {
      return;
    }

    for (CtConstructor constructor : javaConstructors) {
      String descriptor = constructor.getMethodInfo().getDescriptor();
      if (config.shouldPatch()
          && !config.isAppAutomateSession()
          && UtilityMethods.isComparableVersionSmall(config.getAppiumVersion(), "8.4.0")) {
        if (UtilityMethods.isComparableVersionSmall(config.getAppiumVersion(), "7.6.0")
            && !descriptor.equalsIgnoreCase(
                "(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
          StringBuilder builder = new StringBuilder();

          builder.append(
              "if (com.browserstack.utils.SeleniumMethodUtils.isSDKEnabled(desiredCapabilities) && com.browserstack.selenium.SeleniumHandler.isNotAppDriver()) {\n");
          // Instantiating Appium driver from inside a try/catch boundary so failures are
          // reported as a troubleshooting event; the exception is still rethrown.
          builder.append("    io.appium.java_client.remote.AppiumCommandExecutor __bsExec = null;\n");
          builder.append("    try {\n");
          builder.append(
              "        __bsExec = new io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()));\n");
          builder.append("    } catch (Throwable __bsInitErr) {\n");
          builder.append(
              "        com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure(__bsInitErr, \"appium\");\n");
          builder.append("        throw __bsInitErr;\n");
          builder.append("    }\n");
          builder.append("    return super(__bsExec, desiredCapabilities);\n");
          builder.append("}\n");

          constructor.insertBefore(builder.toString());
        } else if (!descriptor.equalsIgnoreCase("(Ljava/net/URL;Ljava/lang/String;Ljava/lang/String;)V")) {
          StringBuilder builder = new StringBuilder();

          builder.append(
              "if (com.browserstack.utils.SeleniumMethodUtils.isSDKEnabled(capabilities) && com.browserstack.selenium.SeleniumHandler.isNotAppDriver()) {\n");
          // See comment on the 7.6.0 sibling above — same rationale.
          builder.append("    io.appium.java_client.remote.AppiumCommandExecutor __bsExec = null;\n");
          builder.append("    try {\n");
          builder.append(
              "        __bsExec = new io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()));\n");
          builder.append("    } catch (Throwable __bsInitErr) {\n");
          builder.append(
              "        com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure(__bsInitErr, \"appium\");\n");
          builder.append("        throw __bsInitErr;\n");
          builder.append("    }\n");
          builder.append("    return super(__bsExec, capabilities);\n");
          builder.append("}\n");

          constructor.insertBefore(builder.toString());
        }
      }
      if (config.isTestOpsSession()
          && descriptor.equalsIgnoreCase(
              "(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
        String block = buildRemoteUrlRegistrationCode(Boolean.TRUE);
        constructor.insertBefore(block);
      }
    }
  }

  private void patchPlaywrightClass(String currentClassName, CtMethod[] ctMethods) {
    try {
      if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
        if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/driver/Driver")) {
          Optional<CtMethod> optionalMethod =
              findMethodByName(ctMethods, "createProcessBuilder");

          if (optionalMethod.isPresent()) {

            StringBuilder sbuild = new StringBuilder();
            sbuild.append("try {\n");
            sbuild.append(
                "   com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightCoreProcCreate(this.driverDir().toString());\n");
            sbuild.append("} catch (Throwable e) {\n");
            sbuild.append(
                "com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
            sbuild.append("}\n");

            optionalMethod.get().insertBefore(sbuild.toString());
            sbuild = new StringBuilder();
            sbuild.append("try {\n");
            sbuild.append("   Integer currentThreadId = com.browserstack.utils.UtilityMethods.getCurrentThreadId();\n");
            sbuild.append("   Integer currentProcessId = com.browserstack.utils.UtilityMethods.getCurrentProcessId();\n");
            sbuild.append("   $_.environment().put(\"BSTACK_JAVA_THREAD_ID\", String.valueOf(currentThreadId));\n");
            sbuild.append("   $_.environment().put(\"BSTACK_JAVA_PROCESS_ID\", String.valueOf(currentProcessId));\n");
            sbuild.append("} catch (Throwable e) {\n");
            sbuild.append(
                "   com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
            sbuild.append("}\n");

            optionalMethod.get().insertAfter(sbuild.toString());
          }
        }

        if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/PlaywrightImpl")) {
          Optional<CtMethod> optionalMethod = findMethodByName(ctMethods, "createImpl");

          if (optionalMethod.isPresent()) {

            StringBuilder sbuild = new StringBuilder();
            sbuild.append("try {\n");
            sbuild.append(
                "    com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightCoreProcSpawn();");
            sbuild.append("} catch (Throwable e) {\n");
            sbuild.append(
                "com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
            sbuild.append("}\n");

            optionalMethod.get().insertBefore(sbuild.toString());
          }
        }
      }

      // Skip Playwright's browser download unless the user has set
      // PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD in the params or the environment.
      if ( config.shouldPatch() &&
          currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/driver/jar/DriverJar")) {
        Optional<CtMethod> optionalMethod =
            findMethodByName(ctMethods, "installBrowsers");

        if (optionalMethod.isPresent()) {
          StringBuilder sbuild = new StringBuilder();
          sbuild.append("{ String existing = (String) $1.get(\"PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD\");\n");
          sbuild.append("  if (existing == null) existing = System.getenv(\"PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD\");\n");
          sbuild.append("  if (existing == null) {\n");
          sbuild.append(
              "    com.browserstack.utils.UtilityMethods.logFromPatch(\"Skipping Playwright browsers download (BrowserStack hub mode). Set PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD to any value to defer to Playwright's own handling.\");\n");
          sbuild.append("    return;\n");
          sbuild.append("  }\n");
          sbuild.append("}");

          try {
            optionalMethod.get().insertBefore(wrapWithExceptionLogging(sbuild.toString()));
          } catch (Throwable installErr) {
            // Best-effort patch: a failure is only logged.
            logger.debug("Failed to install DriverJar.installBrowsers skip patch — Playwright internals may have changed: " + installErr.getMessage());
          }
        }
      }

      // Patch Connection to hook message dispatch for all platforms (not just accessibility)
      if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/Connection")) {
        // Hook into dispatch method to intercept __create__ messages for Browser and AndroidDevice
        Optional<CtMethod> dispatchMethod = findMethodByName(ctMethods, "dispatch");

        if (dispatchMethod.isPresent()) {
          StringBuilder sbuild = new StringBuilder();
          sbuild.append("if (message.method != null && message.method.equals(\"__create__\") && message.params != null && message.params.has(\"type\")) { \n");
          sbuild.append("  String __bsType = message.params.get(\"type\").getAsString(); \n");
          sbuild.append("  if (__bsType.equalsIgnoreCase(\"Browser\") || __bsType.equalsIgnoreCase(\"AndroidDevice\")) { \n");
          sbuild.append("    com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightMessage(message.params); \n");
          sbuild.append("  } \n");
          sbuild.append("} \n");

          dispatchMethod.get().insertBefore(wrapWithExceptionLogging(sbuild.toString()));
        } else {
          logger.debug("Couldn't find dispatch method in com/microsoft/playwright/impl/Connection");
        }

        // Patch internalSendMessage, or sendMessageAsync when it is missing, to log sent commands
        Optional<CtMethod> internalSendMessageMethod = findMethodByName(ctMethods, "internalSendMessage");
        String targetMethodName = "internalSendMessage";
        
        if (!internalSendMessageMethod.isPresent()) {
          internalSendMessageMethod = findMethodByName(ctMethods, "sendMessageAsync");
          targetMethodName = "sendMessageAsync";
        }

        if (internalSendMessageMethod.isPresent()) {
          logger.debug("Installing Playwright per-command EXECUTE/a11y-scan hook on Connection." + targetMethodName);
          // Log before command is sent
          StringBuilder sbuild = new StringBuilder();
          if (SdkCLI.getInstance().isRunning()) {
            sbuild.append("try {\n");
            sbuild.append("      java.util.HashMap cliArgsPre = new java.util.HashMap();\n");
            sbuild.append("      cliArgsPre.put(\"hook\", \"PRE\");\n");
            sbuild.append("      cliArgsPre.put(\"frameworkState\", \"EXECUTE\");\n");
            sbuild.append("      cliArgsPre.put(\"method\", $2);\n");
            sbuild.append("      com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
            sbuild.append("        com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
            sbuild.append("        com.browserstack.v2.framework.state.HookState.PRE,\n");
            sbuild.append("        cliArgsPre);\n");
            sbuild.append("    } catch (Throwable cliExPre) {\n");
            sbuild.append("      com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliExPre);\n");
            sbuild.append("    }\n");
          }
          sbuild.append("com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightMethodExecution($2); \n");

          internalSendMessageMethod.get().insertBefore(wrapWithExceptionLogging(sbuild.toString()));

          // Log after command completes — only when CLI is running
          StringBuilder sbuildAfter = new StringBuilder();
          if (SdkCLI.getInstance().isRunning()) {
            sbuildAfter.append("try {\n");
            sbuildAfter.append("      java.util.HashMap cliArgs = new java.util.HashMap();\n");
            sbuildAfter.append("      cliArgs.put(\"hook\", \"POST\");\n");
            sbuildAfter.append("      cliArgs.put(\"frameworkState\", \"EXECUTE\");\n");
            sbuildAfter.append("      com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
            sbuildAfter.append("        com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
            sbuildAfter.append("        com.browserstack.v2.framework.state.HookState.POST,\n");
            sbuildAfter.append("        cliArgs);\n");
            sbuildAfter.append("    } catch (Throwable cliEx) {\n");
            sbuildAfter.append("      com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliEx);\n");
            sbuildAfter.append("    }\n");
            internalSendMessageMethod.get().insertAfter(wrapWithExceptionLogging(sbuildAfter.toString()));
          }
        } else {
          logger.debug("Couldn't find internalSendMessage/sendMessageAsync method in com/microsoft/playwright/impl/Connection");
        }
      }

      if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/PageImpl")) {
        Optional<CtMethod> screenshotImplMethod =
                findMethodByName(ctMethods, "screenshotImpl");
        if (screenshotImplMethod.isPresent()) {
          StringBuilder sbuild = new StringBuilder();
          if (SdkCLI.getInstance().isRunning()) {
            sbuild.append("if (com.browserstack.v2.SdkCLI.getInstance().isModuleLoaded(com.browserstack.v2.module.ObservabilityModule.class)) {\n");
            sbuild.append("  String screenshotFilePath = com.browserstack.v2.utils.ScreenshotFileUtils.writeScreenshotBytesToTempFile($_);\n");
            sbuild.append("  try {\n");
            sbuild.append("      java.util.HashMap cliArgs = new java.util.HashMap();\n");
            sbuild.append("      cliArgs.put(\"hook\", \"POST\");\n");
            sbuild.append("      cliArgs.put(\"frameworkState\", \"EXECUTE\");\n");
            sbuild.append("      if (!screenshotFilePath.isEmpty()) {\n");
            sbuild.append("        cliArgs.put(com.browserstack.v2.module.ObservabilityModule.KEY_SCREENSHOT_FILE_PATH, screenshotFilePath);\n");
            sbuild.append("      } else {\n");
            sbuild.append("        cliArgs.put(\"screenshot\", java.util.Base64.getEncoder().encodeToString($_));\n");
            sbuild.append("      }\n");
            sbuild.append("      cliArgs.put(\"isScreenshot\", \"true\");\n");
            sbuild.append("      com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
            sbuild.append("        com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
            sbuild.append("        com.browserstack.v2.framework.state.HookState.POST,\n");
            sbuild.append("        cliArgs);\n");
            sbuild.append("    } catch (Throwable cliEx) {\n");
            sbuild.append("      com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliEx);\n");
            sbuild.append("    }\n");
            sbuild.append("}\n");
          }
          sbuild.append("  String base64Screenshot = java.util.Base64.getEncoder().encodeToString($_);\n");
          sbuild.append(wrapInPerformanceTimer(
                  "com.browserstack.playwright.PlaywrightPatchHandler.onScreenshot(base64Screenshot);\n",
                  Events.SDK_O11Y_TAKE_SCREENSHOT.toString()));
          screenshotImplMethod.get().insertAfter(wrapWithExceptionLogging(sbuild.toString()));
        }
        for(CtMethod ctMethod: ctMethods){
          if (ctMethod.getName().equalsIgnoreCase("evaluate")) {
            try {
              // Get the method signature to determine parameter types
              String descriptor = ctMethod.getMethodInfo().getDescriptor();

              StringBuilder sbuild = new StringBuilder();
              if ( descriptor.equals("(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;") ){
                // evaluate(String expression, Object arg) -> Object
                sbuild.append("  Object[] args = {$2};\n");
                sbuild.append("  com.browserstack.playwright.PlaywrightPatchHandler.logAutomationCommandFromPlaywright($1, args, $_);\n");
              }
              if (sbuild.length() > 0) {
                ctMethod.insertAfter(sbuild.toString());
              }
            } catch (Exception e) {
              logger.debug("Could not add automation logging to evaluate method: " + e.getMessage());
            }
          }

          // When the CLI isn't running, mark the current session on close()
          if (ctMethod.getName().equalsIgnoreCase("close") && !SdkCLI.getInstance().isRunning()) {
            try {
              ctMethod.insertBefore("try { com.browserstack.playwright.PlaywrightUtils.markCurrentSessionOnClose(); } catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); }\n");
            } catch (Exception e) {
              logger.debug("Could not add Playwright close-marking to PageImpl.close: " + e.getMessage());
            }
          }
        }
      }
    } catch (Throwable e) {
      logger.error("Unable to modify playwright class: {}", UtilityMethods.getStackTraceAsString(e));
    }
  }

    // Redirects Playwright browser launch/connect to the BrowserStack hub and hooks page creation and close.
    private void patchPlaywrightMethods(final String className, final CtMethod[] ctMethods)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserTypeImpl")) {
            for (final CtMethod ctMethod : ctMethods) {
                if (ctMethod.getName().equalsIgnoreCase("launch")) {
                    if (config.isBStackAutomationEnabled()) {
                        try {
                            StringBuilder patch = new StringBuilder();
                            if (SdkCLI.getInstance().isRunning()) {
                                patch.append("browserstack.shaded.org.json.JSONObject capabilitiesObject = com.browserstack.playwright.PlaywrightUtils.getPlaywrightCaps();\n")
                                        .append("String caps = java.net.URLEncoder.encode(capabilitiesObject.toString(), \"utf-8\");\n")
                                        .append("String wsEndpoint = com.browserstack.config.Constants.PLAYWRIGHT_HUB_URL + caps;\n")
                                        .append("com.browserstack.utils.UtilityMethods.logFromPatch(\"[launch] playwright wsEndpoint: \" + wsEndpoint);\n")
                                        .append("com.browserstack.v2.instance.AutomationFrameworkInstance autoInstance = com.browserstack.v2.framework.AutomationFramework.getTrackedInstance();\n")
                                        .append("if (autoInstance instanceof com.browserstack.v2.instance.PlaywrightInstance) {\n")
                                        .append("  com.browserstack.v2.instance.PlaywrightInstance pwInstance = (com.browserstack.v2.instance.PlaywrightInstance) autoInstance;\n")
                                        .append("  pwInstance.setHubUrl(wsEndpoint);\n")
                                        .append("}\n")
                                        .append("return (com.microsoft.playwright.impl.BrowserImpl) connect(wsEndpoint, null);\n");
                            } else {
                                JSONObject capabilitiesObject = PlaywrightUtils.getPlaywrightCaps();
                                String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                                String hubUrl = Constants.PLAYWRIGHT_HUB_URL + caps;
                                patch.append("return (com.microsoft.playwright.impl.BrowserImpl) connect(\"").append(hubUrl).append("\", null);\n");
                            }
                            ctMethod.insertBefore(patch.toString());
                        } catch (Throwable t) {
                            logger.error(t.getLocalizedMessage());
                            t.printStackTrace();
                        }
                    }
                    addDriverInitCatch((CtBehavior) ctMethod, "playwright");

                } else if (ctMethod.getName().equalsIgnoreCase("connect")) {
                    try {
                        StringBuilder patch = new StringBuilder();
                        if (SdkCLI.getInstance().isRunning()) {
                            patch.append("browserstack.shaded.org.json.JSONObject capabilitiesObject = com.browserstack.playwright.PlaywrightUtils.getPlaywrightCaps();\n")
                                    .append("String caps = java.net.URLEncoder.encode(capabilitiesObject.toString(), \"utf-8\");\n")
                                    .append("String wsEndpoint = com.browserstack.config.Constants.PLAYWRIGHT_HUB_URL + caps;\n")
                                    .append("com.browserstack.v2.instance.AutomationFrameworkInstance autoInstance = com.browserstack.v2.framework.AutomationFramework.getTrackedInstance();\n")
                                    .append("if (autoInstance instanceof com.browserstack.v2.instance.PlaywrightInstance) {\n")
                                    .append("  com.browserstack.v2.instance.PlaywrightInstance pwInstance = (com.browserstack.v2.instance.PlaywrightInstance) autoInstance;\n")
                                    .append("  pwInstance.setHubUrl(wsEndpoint);\n")
                                    .append("}\n");
                            if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                                patch.append("if (com.browserstack.playwright.PlaywrightUtils.isPlatformSupportedForAccessibility()) {\n")
                                        .append("  com.browserstack.utils.UtilityMethods.logFromPatch(\"via connectOverCDP... \");\n")
                                        .append("  return (com.microsoft.playwright.Browser) connectOverCDP(wsEndpoint);\n")
                                        .append("} else {\n")
                                        .append("com.browserstack.utils.UtilityMethods.logFromPatch(\"via connect... \");\n")
                                        .append("  wsEndpoint = wsEndpoint;\n")
                                        .append("}\n");
                            } else {
                                patch.append("com.browserstack.utils.UtilityMethods.logFromPatch(\"via connect... \");\n")
                                        .append("wsEndpoint = wsEndpoint;\n");
                            }
                            patch.append("$1 = wsEndpoint; \n");
                        } else {
                            JSONObject capabilitiesObject = PlaywrightUtils.getPlaywrightCaps();
                            String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                            String hubUrl = Constants.PLAYWRIGHT_HUB_URL + caps;
                            if (config.isBStackAutomationEnabled()) {
                                PlaywrightUtils.setWsUrl(hubUrl);
                                if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                                    patch.append(String.format("  return (com.microsoft.playwright.Browser) connectOverCDP(\"%s\");\n", hubUrl));
                                } else {
                                    patch.append(String.format("$1 = \"%s\";\n", hubUrl));
                                }
                            } else {
                                patch.append("$1 = com.browserstack.playwright.PlaywrightUtils.mergeCaps(wsEndpoint); \n");
                            }
                        }
                        ctMethod.insertBefore(patch.toString());
                    } catch (Throwable t) {
                        logger.error(t.getLocalizedMessage());
                        t.printStackTrace();
                    }
                    addDriverInitCatch((CtBehavior) ctMethod, "playwright");
                } else if (ctMethod.getName().equalsIgnoreCase("connectOverCDP") || ctMethod.getName().equalsIgnoreCase("launchPersistentContext")) {
                    addDriverInitCatch((CtBehavior) ctMethod, "playwright");
                }
            }
        } else if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserContextImpl")) {
            for (final CtMethod ctMethod : ctMethods) {
                if (ctMethod.getName().equalsIgnoreCase("newPage")) {
                    StringBuilder patch = new StringBuilder();
                    if (SdkCLI.getInstance().isRunning()) {
                        patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = null;\n")
                                .append("if (com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession(com.browserstack.config.BrowserStackConfig.getInstance()) && com.browserstack.playwright.PlaywrightUtils.isPlatformSupportedForAccessibility()) {\n")
                                .append("  com.browserstack.utils.UtilityMethods.logFromPatch(\"[newPage] getting Page from browser Contexts\");\n")
                                .append("  holdNewPage = (com.microsoft.playwright.impl.PageImpl) com.browserstack.playwright.PlaywrightUtils.getCurrentPage(this);\n")
                                .append("} else {\n");
                        String playwrightVersion;
                        if ((playwrightVersion = BrowserStackConfig.getInstance().getFrameworkVersionMap().get("playwright")) != null
                                && UtilityMethods.isComparableVersionLarge(playwrightVersion, "1.53.0")) {
                            patch.append("  com.browserstack.utils.UtilityMethods.logFromPatch(\"[newPage] getting Page from connection.getExistingObject as Playwright version is >= 1.53.0\");\n")
                                    .append("  holdNewPage = (com.microsoft.playwright.impl.PageImpl) connection.getExistingObject(sendMessage(\"newPage\").getAsJsonObject().getAsJsonObject(\"page\").get(\"guid\").getAsString());\n");
                        } else {
                            patch.append("  com.browserstack.utils.UtilityMethods.logFromPatch(\"[newPage] getting Page from newPageImpl as Playwright version is < 1.53.0\");\n")
                                    .append("  holdNewPage = (com.microsoft.playwright.impl.PageImpl) newPageImpl();\n");
                        }
                        patch.append("}\n");
                        patch.append("java.util.HashMap cliArgs = new java.util.HashMap();\n")
                                .append("cliArgs.put(\"hook\", \"PRE\");\n")
                                .append("cliArgs.put(\"frameworkState\", \"CREATE\");\n")
                                .append("cliArgs.put(\"page\", holdNewPage);\n")
                                .append("try {\n")
                                .append("  com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n")
                                .append("    com.browserstack.v2.framework.state.AutomationFrameworkState.CREATE,\n")
                                .append("    com.browserstack.v2.framework.state.HookState.PRE,\n")
                                .append("    cliArgs);\n")
                                .append("} catch (Throwable cliEx) {\n")
                                .append("  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliEx);\n")
                                .append("}\n")
                                .append("java.util.HashMap cliArgsPost = new java.util.HashMap();\n")
                                .append("cliArgsPost.put(\"hook\", \"POST\");\n")
                                .append("cliArgsPost.put(\"frameworkState\", \"CREATE\");\n")
                                .append("cliArgsPost.put(\"page\", holdNewPage);\n")
                                .append("try {\n")
                                .append("  com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n")
                                .append("    com.browserstack.v2.framework.state.AutomationFrameworkState.CREATE,\n")
                                .append("    com.browserstack.v2.framework.state.HookState.POST,\n")
                                .append("    cliArgsPost);\n")
                                .append("} catch (Throwable cliExPost) {\n")
                                .append("  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliExPost);\n")
                                .append("}\n");
                    } else {
                        if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                            patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = (com.microsoft.playwright.impl.PageImpl) com.browserstack.playwright.PlaywrightUtils.getCurrentPage(this);");
                        } else {
                            String playwrightVersion;
                            if ((playwrightVersion = BrowserStackConfig.getInstance().getFrameworkVersionMap().get("playwright")) != null
                                    && UtilityMethods.isComparableVersionLarge(playwrightVersion, "1.53.0")) {
                                patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = (com.microsoft.playwright.impl.PageImpl) connection.getExistingObject(sendMessage(\"newPage\").getAsJsonObject().getAsJsonObject(\"page\").get(\"guid\").getAsString());\n");
                            } else {
                                patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = (com.microsoft.playwright.impl.PageImpl) newPageImpl();\n");
                            }
                        }
                    }
                    patch.append("com.browserstack.config.PlaywrightCurrentPage pwCurrPage = new com.browserstack.config.PlaywrightCurrentPage(holdNewPage, Integer.valueOf((int) Thread.currentThread().getId()), null, null, null, null);");
                    patch.append("com.browserstack.utils.PlaywrightDriverMap.addToPlaywrightPageMap(Integer.valueOf((int) Thread.currentThread().getId()), pwCurrPage);");
                    patch.append("com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightPageCreation();");
                    patch.append("return holdNewPage;");
                    ctMethod.insertBefore(patch.toString());
                }
                if (ctMethod.getName().equalsIgnoreCase("close")) {
                    StringBuilder patch = new StringBuilder();
                    if (SdkCLI.getInstance().isRunning()) {
                        patch.append("try {\n")
                                .append("  java.util.HashMap cliArgs = new java.util.HashMap();\n")
                                .append("  cliArgs.put(\"hook\", \"PRE\");\n")
                                .append("  cliArgs.put(\"frameworkState\", \"QUIT\");\n")
                                .append("  com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n")
                                .append("    com.browserstack.v2.framework.state.AutomationFrameworkState.QUIT,\n")
                                .append("    com.browserstack.v2.framework.state.HookState.PRE,\n")
                                .append("    cliArgs);\n")
                                .append("} catch (Throwable cliEx) {\n")
                                .append("  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliEx);\n")
                                .append("}\n");
                    } else {
                        patch.append("try {\n")
                                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                .append("  if (pwPage != null) {\n")
                                .append("    com.browserstack.accessibility.AccessibilityPlaywrightScanHandler.onAccessibilityScanEnd(null);\n")
                                .append("    com.browserstack.playwright.PlaywrightUtils.markCurrentSessionOnClose();\n")
                                .append("    pwPage.updateStatus();\n")
                                .append("  }\n")
                                .append("} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); }\n");
                    }
                    ctMethod.insertBefore(patch.toString());
                }
            }
        }
    }

    // Points Playwright's Android connect() at the BrowserStack hub.
    private void patchAndroidMethods(final String className, final CtMethod[] ctMethods) {
        if (className.equalsIgnoreCase("com/microsoft/playwright/impl/AndroidImpl")) {
            for (final CtMethod ctMethod : ctMethods) {
                if (ctMethod.getName().equalsIgnoreCase("connect")) {
                    try {
                        StringBuilder insertCode = new StringBuilder();
                        if (SdkCLI.getInstance().isRunning()) {
                            insertCode.append("browserstack.shaded.org.json.JSONObject capabilitiesObject = com.browserstack.playwright.PlaywrightUtils.getPlaywrightCaps();\n")
                                    .append("String caps = java.net.URLEncoder.encode(capabilitiesObject.toString(), \"utf-8\");\n")
                                    .append("String wsEndpoint = com.browserstack.config.Constants.PLAYWRIGHT_HUB_URL + caps;\n")
                                    .append("com.browserstack.utils.UtilityMethods.logFromPatch(\"[android.connect] rewrote connect() wsEndpoint to BrowserStack Playwright hub\");\n")
                                    .append("com.browserstack.v2.instance.AutomationFrameworkInstance autoInstance = com.browserstack.v2.framework.AutomationFramework.getTrackedInstance();\n")
                                    .append("if (autoInstance instanceof com.browserstack.v2.instance.PlaywrightInstance) {\n")
                                    .append("  com.browserstack.v2.instance.PlaywrightInstance pwInstance = (com.browserstack.v2.instance.PlaywrightInstance) autoInstance;\n")
                                    .append("  pwInstance.setHubUrl(wsEndpoint);\n")
                                    .append("}\n")
                                    .append("$1 = wsEndpoint;\n");
                        } else if (config.isBStackAutomationEnabled()) {
                            insertCode.append("browserstack.shaded.org.json.JSONObject capabilitiesObject = com.browserstack.playwright.PlaywrightUtils.getPlaywrightCaps();\n")
                                    .append("String caps = java.net.URLEncoder.encode(capabilitiesObject.toString(), \"utf-8\");\n")
                                    .append("String wsEndpoint = com.browserstack.config.Constants.PLAYWRIGHT_HUB_URL + caps;\n")
                                    .append("com.browserstack.playwright.PlaywrightUtils.setWsUrl(wsEndpoint);\n")
                                    .append("$1 = wsEndpoint;\n");
                        } else {
                            insertCode.append("$1 = com.browserstack.playwright.PlaywrightUtils.mergeCaps($1); \n");
                        }
                        if (insertCode.length() > 0) {
                            ctMethod.insertBefore(wrapWithExceptionLogging(insertCode.toString()));
                        }
                    } catch (Throwable t) {
                        logger.error(t.getLocalizedMessage(), t);
                    }
                }
            }
        }
    }

    // Makes the InternetExplorerDriver constructors delegate straight to the remote driver's constructor.
    private void patchInternetExplorerConstructors(final String className, final CtConstructor[] ctConstructors) throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/ie/InternetExplorerDriver")) {
            for (final CtConstructor ctConstructor : ctConstructors) {
                final String constructorDesc = ctConstructor.getMethodInfo().getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.5.3")
                        && constructorDesc.contains("org/openqa/selenium/ie/InternetExplorerOptions"))
                    ctConstructor.insertBefore("return super(options.toCapabilities());");
                else if (constructorDesc.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    ctConstructor.insertBefore("return super(options);");
                } else if (constructorDesc.contains("org/openqa/selenium/Capabilities")) {
                    ctConstructor.insertBefore("return super(capabilities);");
                }
            }
        }
    }

    // Makes the SafariDriver constructors delegate to the remote driver and, on old Selenium, skips client start/stop.
    private void patchSafariDriver(final String className, final CtMethod[] ctMethods, final CtConstructor[] ctConstructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/safari/SafariDriver")) {
            for (final CtConstructor ctConstructor : ctConstructors) {
                String constructorDesc = ctConstructor.getMethodInfo().getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.6.0")) {
                    if (constructorDesc.contains("org/openqa/selenium/safari/SafariOptions")) {

                        ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled(
                                "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null), safariOptions.toCapabilities());"));
                    }
                } else {
                    if (constructorDesc.contains("org/openqa/selenium/safari/SafariOptions")) {

                        if (constructorDesc.equals("(Lorg/openqa/selenium/safari/SafariOptions;)V")
                                || UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "4.8.1")) {
                            ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled("return super($1);"));


                        } else if (constructorDesc.startsWith("(Lorg/openqa/selenium/safari/SafariOptions;")) {
                            ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled("return super($1);"));
                        } else {
                            ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled("return super($2);"));
                        }
                    }
                }
            }
            for (final CtMethod ctMethod : ctMethods) {
                if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "2.53.1")) {
                    if (ctMethod.getName().equalsIgnoreCase("startClient") || ctMethod.getName().equalsIgnoreCase("stopClient")) {
                        ctMethod.insertBefore("return;");
                    }
                }
            }
        }
    }

	private void patchSerenityClass(String className, CtMethod[] methods) {
		try {

			BrowserStackConfig browserStackConfig = getBrowserStackConfig();
			String testContextVersion;

			if (!UtilityMethods
					.isNullOrEmpty(testContextVersion = browserStackConfig.getFrameworkVersionMap().get("serenity"))) {
				boolean isBrowserstackRuntimePluginPresent = !UtilityMethods
						.isNullOrEmpty(config.getFrameworkVersionMap().get("serenity-browserstack"));
				boolean serenityOverridePlugin = config.getTestContextOptions().isSerenityOverridePlugin();
				boolean isSerenityVersionICompatible = UtilityMethods.isComparableVersionLarge(testContextVersion,
						"2.0.0")
						&& UtilityMethods.isComparableVersionSmall(testContextVersion,
								"3.0.0")
						&& !testContextVersion.equalsIgnoreCase("3.0.0");

				boolean patchTestFramework = !(isSerenityVersionICompatible && isBrowserstackRuntimePluginPresent)
						|| serenityOverridePlugin;

				if(!patchTestFramework)
					return;
				if (isSerenityVersionICompatible) {
					if (className.equalsIgnoreCase("net/thucydides/core/steps/BaseStepListener")) {
						// patch it for serenity lower than v3.0.0
						for (CtMethod classMethod : methods) {
							if (classMethod.getName().equalsIgnoreCase("testFinished")
									&& classMethod.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/model/TestOutcome;)V")) {
								StringBuilder injectedCode = new StringBuilder();
								injectedCode.append(
										"com.browserstack.serenityListeners.SerenityEventListener.markSessionContext(outcome.getTitle(), outcome.getStoryTitle(), outcome.getResult().getAdjective(), outcome.getErrorMessage(), " +
												"(!getDriver().toString().equalsIgnoreCase(\"Uninitialised WebDriverFacade\")) ? net.serenitybdd.core.webdriver.RemoteDriver.of(getDriver()) : null); \n");
								injectedCode.append(
										"com.browserstack.serenityListeners.SerenityEventListener.a11yScanEnd((!getDriver().toString().equalsIgnoreCase(\"Uninitialised WebDriverFacade\")) ? " +
												"net.serenitybdd.core.webdriver.RemoteDriver.of(getDriver()) : null, outcome.getResult().getAdjective(), outcome.getTitle(), outcome.getStoryTitle()); \n");

								BrowserStackPatch patch = new BrowserStackPatch(injectedCode.toString(), null);
								patch.applyPrefix(classMethod);
							}
						}
					}
				} else {
					if (className.equalsIgnoreCase("net/serenitybdd/core/webdriver/enhancers/AtTheEndOfAWebDriverTest")) {
						// patch it for serenity versions outside the 2.0.0 - 3.0.0 range
						for (CtMethod classMethod : methods) {
							if (classMethod.getName().equalsIgnoreCase("invokeCustomTeardownLogicWithDriver")) {
								StringBuilder injectedCode = new StringBuilder();
								injectedCode.append(
										"com.browserstack.serenityListeners.SerenityEventListener.markSessionContext(testOutcome.getTitle(), testOutcome.getStoryTitle(), " +
												"testOutcome.getResult().getAdjective(), testOutcome.getErrorMessage(), (!driver.toString().equalsIgnoreCase(\"Uninitialised WebDriverFacade\") && net.serenitybdd.core.webdriver." +
												"RemoteDriver.isARemoteDriver(driver)) ? net.serenitybdd.core.webdriver.RemoteDriver.of(driver) : null); \n");
								
								injectedCode.append(
										"com.browserstack.serenityListeners.SerenityEventListener.a11yScanEnd((!driver.toString().equalsIgnoreCase(\"Uninitialised WebDriverFacade\") && net.serenitybdd.core.webdriver."
												+ "RemoteDriver.isARemoteDriver(driver)) ? net.serenitybdd.core.webdriver.RemoteDriver.of(driver) : null, " +
												"testOutcome.getResult().getAdjective(), testOutcome.getTitle(), testOutcome.getStoryTitle()); \n");
								

								BrowserStackPatch patch = new BrowserStackPatch(injectedCode.toString(), null);
								patch.applyPrefix(classMethod);
							}
						}
					}
				}
			}

		} catch (Throwable t) {
			logger.debug("Exception in setting testContext for serenity: ", t);
		}
	}

	private static void patchSerenityStepBus(String className, CtMethod[] methods) throws CannotCompileException {
		if (className.equalsIgnoreCase("net/thucydides/core/steps/session/TestSessionContext")) {
			for (CtMethod classMethod : methods) {
				// for v4
				if (classMethod.getName().equalsIgnoreCase("setCurrentTestName")
						&& classMethod.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V")) {
					StringBuilder injectedCode = new StringBuilder();
					injectedCode.append("try {\n");
					injectedCode.append(
							"     com.browserstack.utils.CurrentTestMap.setSerenity4CurrentTestName(currentTestName);\n");
					injectedCode.append("} catch (java.lang.Throwable e) {}\n");

					classMethod.insertBefore(injectedCode.toString());
				}
			}
		}
		if (className.equalsIgnoreCase("net/thucydides/core/steps/StepEventBus")) {
			ClientTroubleshootingService.getInstance();
			ClientTroubleshootingService.testFrameworkPatchDetected("serenity");

			for (CtMethod classMethod : methods) {
				if (classMethod.getName().equalsIgnoreCase("updateStoryUnderTest")
						&& (classMethod.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/model/Story;)V")
								|| classMethod.getMethodInfo().getDescriptor()
										.equalsIgnoreCase("(Lnet/thucydides/model/domain/Story;)V"))) {
					StringBuilder injectedCode = new StringBuilder();
					injectedCode.append("try {\n");
					injectedCode.append("    com.browserstack.serenityListeners.SerenityEventListener.testStoryStarted();\n");
					injectedCode.append("} catch (java.lang.Throwable e) {\n");
					injectedCode.append("      e.printStackTrace();\n");
					injectedCode.append("}\n");

					classMethod.insertBefore(injectedCode.toString());
				}
				if (classMethod.getName().equalsIgnoreCase("testStarted")) {
					if (classMethod.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V")
							|| classMethod.getMethodInfo().getDescriptor()
									.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;)V")) {
						classMethod.insertBefore(SerenityEventListener.getTestStartedPatch(Boolean.FALSE));
						// this instruments testStarted method with an a11y scan start.
						classMethod.insertAfter(SerenityEventListener.getA11yScanStartAfterPatch());
					} else if (classMethod.getMethodInfo().getDescriptor()
							.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/time/ZonedDateTime;)V")) {
						classMethod.insertBefore(SerenityEventListener.getTestStartedPatch(Boolean.TRUE));
						// this instruments testStarted method with an a11y scan start.
						classMethod.insertAfter(SerenityEventListener.getA11yScanStartAfterPatch());
					}
				}

				if (classMethod.getName().equalsIgnoreCase("testFinished")) {
					if (classMethod.getMethodInfo().getDescriptor().equalsIgnoreCase("(Z)V")) {
						classMethod.insertBefore(SerenityEventListener.getTestFinishedPatch(Boolean.FALSE));
					} else if (classMethod.getMethodInfo().getDescriptor()
							.equalsIgnoreCase("(ZLjava/time/ZonedDateTime;)V")) {
						classMethod.insertBefore(SerenityEventListener.getTestFinishedPatch(Boolean.TRUE));
					}
				}

				if (classMethod.getName().equalsIgnoreCase("testFailed")
						&& classMethod.getMethodInfo().getDescriptor()
								.equalsIgnoreCase("(Ljava/lang/Throwable;)V")) {
					classMethod.insertBefore(SerenityEventListener.getTestFinishedPatch(Boolean.FALSE));
				}

				if (classMethod.getName().equalsIgnoreCase("stepStarted")) {
					if (classMethod.getMethodInfo().getDescriptor()
							.equalsIgnoreCase("(Lnet/thucydides/core/steps/ExecutedStepDescription;Z)V")) {
						classMethod.insertBefore(SerenityEventListener.getStepMethodPatch("START", Boolean.FALSE));
					} else if (classMethod.getMethodInfo().getDescriptor()
							.equalsIgnoreCase("(Lnet/thucydides/model/steps/ExecutedStepDescription;ZLjava/time/ZonedDateTime;)V")) {
						classMethod.insertBefore(SerenityEventListener.getStepMethodPatch("START", Boolean.TRUE));
					}
				}

				if (classMethod.getName().equalsIgnoreCase("stepFinished")) {
					if (classMethod.getMethodInfo().getDescriptor()
							.equalsIgnoreCase("()V")) {
						classMethod.insertBefore(SerenityEventListener.getStepMethodPatch("FINISH", Boolean.FALSE));
					} else if (classMethod.getMethodInfo().getDescriptor()
							.equalsIgnoreCase("(Ljava/util/List;Ljava/time/ZonedDateTime;)V")) {
						classMethod.insertBefore(SerenityEventListener.getStepMethodPatch("FINISH", Boolean.TRUE));
					}
				}

				if (classMethod.getName().equalsIgnoreCase("stepFailed")
						&& (classMethod.getMethodInfo().getDescriptor()
								.equalsIgnoreCase("(Lnet/thucydides/core/steps/StepFailure;)V")
								|| classMethod.getMethodInfo().getDescriptor()
										.equalsIgnoreCase("(Lnet/thucydides/model/steps/StepFailure;Ljava/util/List;)V"))) {
					classMethod.insertBefore(SerenityEventListener.getStepMethodPatch("FAILED", Boolean.FALSE));
				}

				if (classMethod.getName().equalsIgnoreCase("stepIgnored")
						&& classMethod.getMethodInfo().getDescriptor()
								.equalsIgnoreCase("()V")) {
					classMethod.insertBefore(SerenityEventListener.getStepMethodPatch("IGNORED", Boolean.FALSE));
				}

				if (classMethod.getName().equalsIgnoreCase("stepPending") && classMethod
						.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V")) {
					classMethod.insertBefore(SerenityEventListener.getStepMethodPatch("PENDING", Boolean.FALSE));
				}

			}
		}
	}
	private static void patchCucumberFeatureClass(String className, CtMethod[] methods) throws CannotCompileException {
		if (className
				.equals("cucumber/runtime/model/CucumberFeature")) {
			for (CtMethod ctMethod : methods) {
				if (ctMethod.getName().equals("sendTestSourceRead")) {
					String fileContentList = UtilityMethods.getFeatureFileList();
					fileContentList = UtilityMethods.sanitizeJsonString(fileContentList);
					String code = PatchUtils.getFeatureStartedPatch() +
							String.format("data.put(\"featureFiles\", \"%s\");\n", String.valueOf(fileContentList))
							+ "com.browserstack.cucumberListeners.v4.CucumberListener.featureStarted(data);\n";
					ctMethod.insertBefore(code);
				}

			}
		}
		/**
		 * For instrumenting cucumber V4 hooks and scenario
		 */
		if (className
				.equals("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus")) {
			for (CtMethod ctMethod : methods) {
				if (ctMethod.getName().equals("send")) {
					String code = PatchUtils.getScenarioStartedPatch() + PatchUtils.getStepFinishedPatch() +
							PatchUtils.getScenarioFinishedPatch() + PatchUtils.getPatchForHookStarted() + PatchUtils.getPatchForHookFinished();
					ctMethod.insertBefore(code);

				}
			}
		}
	}

	private static void patchCucumberScenarioClass(String className, CtMethod[] methods)
			throws CannotCompileException, NotFoundException {
		if (className.equalsIgnoreCase("cucumber/runtime/model/CucumberScenario")) {
			ClientTroubleshootingService.getInstance();
			ClientTroubleshootingService.testFrameworkPatchDetected("cucumber");

			for (CtMethod classMethod : methods) {
				if (classMethod.getName().equalsIgnoreCase("run")
						&& classMethod.getMethodInfo().getDescriptor().equals("(Lgherkin/formatter/Formatter;Lgherkin/formatter/Reporter;Lcucumber/runtime/Runtime;)V")) {

					StringBuilder scenarioStartCode = new StringBuilder();
					scenarioStartCode.append(
							"com.browserstack.cucumberListeners.v1.TestCaseListener.scenarioStarted(this, $args[2]);");
					StringBuilder scenarioFinishCode = new StringBuilder();
					scenarioFinishCode.append(
							"com.browserstack.cucumberListeners.v1.TestCaseListener.scenarioFinished(this, $args[2]);");
					classMethod.insertBefore(scenarioStartCode.toString());
					classMethod.insertAfter(scenarioFinishCode.toString());
				}
			}
		}

		if (className.equalsIgnoreCase("cucumber/runtime/Runtime")) {
			for (CtMethod classMethod : methods) {
				if (classMethod.getName().equalsIgnoreCase("runStep")) {
					StringBuilder injectedCode = new StringBuilder();
					injectedCode.append(
							"com.browserstack.cucumberListeners.v1.TestCaseListener.stepStarted(step, this);");
					classMethod.insertBefore(injectedCode.toString());
				}
				if (classMethod.getName().equalsIgnoreCase("addStepToCounterAndResult")) {
					StringBuilder injectedCode = new StringBuilder();
					injectedCode.append(
							"com.browserstack.cucumberListeners.v1.TestCaseListener.stepFinished(result, this);");
					classMethod.insertBefore(injectedCode.toString());
				}
			}
		}

		if (className.equalsIgnoreCase("cucumber/runtime/java/JavaHookDefinition")) {
			for (CtMethod classMethod : methods) {
				if (classMethod.getName().equalsIgnoreCase("execute")) {
					StringBuilder hookStartCode = new StringBuilder(
							"com.browserstack.cucumberListeners.v1.TestCaseListener.hookStarted(this.method);");
					StringBuilder hookFinishCode = new StringBuilder(
							"com.browserstack.cucumberListeners.v1.TestCaseListener.hookFinished(null);");
					StringBuilder methodCatchCode = new StringBuilder();

					methodCatchCode.append("{ \n")
							.append("    com.browserstack.cucumberListeners.v1.TestCaseListener.hookFinished($e);")
							.append("    throw $e; \n").append("}");

					classMethod.insertBefore(hookStartCode.toString());
					classMethod.addCatch(methodCatchCode.toString(),
							ClassPool.getDefault().get("java.lang.Throwable"));
					classMethod.insertAfter(hookFinishCode.toString());
				}
			}
		}
	}

    private static void applyCucumberPatches(String classNameName, CtMethod[] methods, CtConstructor[] constructors) throws CannotCompileException, NotFoundException {
        String classPath = JavaProperties.getClassPath();
        if (classPath != null && UtilityMethods.isComparableVersionSmall(UtilityMethods.getJarVersion(classPath, "cucumber-core"), "4.8.1") && classNameName.equalsIgnoreCase("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("send")) continue;
                StringBuilder sb = new StringBuilder();
                sb.append("try {");
                sb.append("if(event instanceof cucumber.api.event.TestStepStarted) {\n");
                sb.append("cucumber.api.event.TestStepStarted testStepEvent = (cucumber.api.event.TestStepStarted) event;\n");
                sb.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                sb.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                sb.append(" } else if (event instanceof cucumber.api.event.TestStepFinished){ \n");
                sb.append("cucumber.api.event.TestStepFinished testStepEvent = (cucumber.api.event.TestStepFinished) event;\n");
                sb.append("  if(testStepEvent.testStep instanceof cucumber.runner.PickleStepTestStep) {\n");
                sb.append("    cucumber.runner.PickleStepTestStep pickleStepTestStep = (cucumber.runner.PickleStepTestStep) testStepEvent.testStep;\n");
                sb.append("    com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener( testStepEvent.result.getStatus().firstLetterCapitalizedName(), testStepEvent.result.getErrorMessage(), pickleStepTestStep.getStepText());\n");
                sb.append("  }\n");
                sb.append(" }\n");
                sb.append("} catch (java.lang.Throwable e) {}");
                String methodSource = sb.toString();
                method.insertBefore(methodSource);
            }
        } else if(classNameName.equalsIgnoreCase("io/cucumber/core/runtime/SynchronizedEventBus")) {
            ClientTroubleshootingService clientTroubleshootingService = ClientTroubleshootingService.getInstance();
            clientTroubleshootingService.testFrameworkPatchDetected("cucumber");
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("send")) continue;
                StringBuilder sb = new StringBuilder();
                sb.append("try {");
                sb.append("if(event instanceof io.cucumber.plugin.event.TestStepStarted) {\n");
                sb.append("io.cucumber.plugin.event.TestStepStarted testStepEvent = (io.cucumber.plugin.event.TestStepStarted) event;\n");
                sb.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                sb.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.stepStartedHandler(testStepEvent);\n");
                sb.append(" } else if (event instanceof io.cucumber.plugin.event.TestStepFinished){ \n");
                sb.append("com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener((io.cucumber.plugin.event.TestStepFinished) event);\n");
                sb.append("io.cucumber.plugin.event.TestStepFinished testStepEvent = (io.cucumber.plugin.event.TestStepFinished) event;\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.stepFinishedHandler(testStepEvent);\n");
                sb.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseStarted){ \n");
                sb.append("io.cucumber.plugin.event.TestCaseStarted testCaseEvent = (io.cucumber.plugin.event.TestCaseStarted) event;\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.caseStartedHandler(testCaseEvent);\n");
                sb.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseFinished){ \n");
                sb.append("io.cucumber.plugin.event.TestCaseFinished testCaseEvent = (io.cucumber.plugin.event.TestCaseFinished) event;\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.caseFinishedHandler(testCaseEvent);\n");
                sb.append(" }\n");
                sb.append("} catch (java.lang.Throwable e) {}");
                String methodSource = sb.toString();
                try {
                    method.insertBefore(methodSource);
                } catch (Throwable e) {
                    logger.debug("[transformTestNGCucumberRunner] Failed to patch send method of io/cucumber/core/eventbus/AbstractEventBus: {}", e);
                }
            }
        } else if (classNameName.equalsIgnoreCase("cucumber/runtime/java/JavaHookDefinition")){
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("execute")) continue;
                StringBuilder sb = new StringBuilder();
                sb.append("if (method.getDeclaredAnnotations() != null) {\n");
                sb.append("for(int i= 0; i< method.getDeclaredAnnotations().length; i++){\n");
                sb.append("            if ((method.getDeclaredAnnotations()[i].annotationType() != null) && (method.getDeclaredAnnotations()[i].annotationType().equals(cucumber.api.java.After.class))) {\n" +
                        "                com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(scenario.getName());\n" +
                        "            }\n");
                sb.append("        }\n");
                sb.append("}\n");
                method.insertBefore(sb.toString());
            }
        } else if (classNameName.equalsIgnoreCase("cucumber/runtime/Runtime")) {
            for(CtMethod method : methods) {
                if (method.getName().equalsIgnoreCase("addStepToCounterAndResult")) {
                    String addStepToCounterAndResult= "com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");";
                    method.insertBefore(addStepToCounterAndResult);
                }
                if (method.getName().equalsIgnoreCase("addHookToCounterAndResult")) {
                    String addHookToCounterAndResult = "com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");";
                    method.insertBefore(addHookToCounterAndResult);
                }
            }
        } else if(classNameName.equalsIgnoreCase("io/cucumber/plugin/event/TestSourceRead")) {
            for (CtConstructor constructor : constructors) {
                String descriptor = constructor.getMethodInfo().getDescriptor();
                if (!descriptor.equalsIgnoreCase("(Ljava/time/Instant;Ljava/net/URI;Ljava/lang/String;)V")) continue;
                StringBuilder sb = new StringBuilder();
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.featureStartedHandler(this);\n");
                constructor.insertAfter(sb.toString());
            }
        } else if (classNameName.equalsIgnoreCase("io/cucumber/core/runner/Runner")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("executeHook")) continue;
                StringBuilder before = new StringBuilder();
                StringBuilder after = new StringBuilder();
                StringBuilder addCatchSB = new StringBuilder();
                addCatchSB.append("{ \n");
                addCatchSB.append("   com.browserstack.cucumberListeners.TestCaseListener.hookFailedHandler((Object) null, (java.lang.Throwable) $e); \n");
                addCatchSB.append("   throw $e; \n");
                addCatchSB.append("}");
                before.append("com.browserstack.cucumberListeners.TestCaseListener.hooksStartedHandler(hookDefinition);\n");
                after.append("com.browserstack.cucumberListeners.TestCaseListener.hooksFinishedHandler(hookDefinition);\n");
                method.insertBefore(before.toString());
                CtClass eType = ClassPool.getDefault().get("java.lang.Throwable");
                method.addCatch(addCatchSB.toString(), eType);
                method.insertAfter(after.toString());
            }
        }
    }


    /**
     * Patches Courgette classes to correlate TestNG thread IDs with Courgette's
     * worker thread IDs, and to inject the TestNG thread name to child processes.
     *
     * @param classNameName fully qualified class name (with slashes)
     * @param methods array of methods to process
     */
    private static void patchCourgetteMethods(String classNameName, CtMethod[] methods) {
        try {
            if (classNameName.equalsIgnoreCase("courgette/api/testng/TestNGCourgette")) {
                logger.debug("[COURGETTE-DEBUG] Detected TestNGCourgette - capturing TestNG thread context");
                for (CtMethod method : methods) {
                    try {
                        if (method.getName().equalsIgnoreCase("parallelRun")) {
                            String insertBefore = "try {\n" +
                                    "  com.browserstack.courgetteListeners.CourgetteContext.setTestNGThreadNameForCurrentThread(Thread.currentThread().getName());\n" +
                                    "} catch (Throwable e) {}\n";
                            String insertAfter = "try {\n" +
                                    "  com.browserstack.courgetteListeners.CourgetteContext.clearForCurrentThread();\n" +
                                    "} catch (Throwable e) {}\n";
                            method.insertBefore(insertBefore);
                            method.insertAfter(insertAfter, true); // true = always execute (even on exceptions)
                        }
                    } catch (Exception e) {
                        logger.debug("[COURGETTE-DEBUG] Could not patch TestNGCourgette.{}: {}", method.getName(), e.getMessage());
                    }
                }
            } else if (classNameName.equalsIgnoreCase("courgette/runtime/CourgetteFeatureRunner$Builder")) {
                logger.debug("[COURGETTE-DEBUG] Detected CourgetteFeatureRunner$Builder - patching thread correlation");
                for (CtMethod method : methods) {
                    try {
                        if (method.getName().equalsIgnoreCase("addCourgetteSystemProperties")) {
                            String insertAfter = "try {\n"
                                    + "  long courgetteThreadId = Thread.currentThread().getId();\n"
                                    + "  String testngThreadName = com.browserstack.courgetteListeners.CourgetteContext.getTestNGThreadNameForCurrentThread();\n"
                                    + "  if (testngThreadName != null) {\n"
                                    + "    com.browserstack.courgetteListeners.CourgetteContext.mapCourgetteThreadToTestNG(courgetteThreadId, testngThreadName);\n"
                                    + "  }\n"
                                    + "} catch (Throwable e) {}\n";
                            method.insertAfter(insertAfter);
                        } else if (method.getName().equalsIgnoreCase("buildProcess")) {
                            String insertAfter = "try {\n"
                                    + "  long courgetteThreadId = Thread.currentThread().getId();\n"
                                    + "  String testngThreadName = com.browserstack.courgetteListeners.CourgetteContext.getTestNGThreadNameByCourgetteThreadId(courgetteThreadId);\n"
                                    + "  String agentPath = System.getProperty(\"browserstack.agent.path\");\n"
                                    + "  if (agentPath != null && !agentPath.isEmpty()) {\n"
                                    + "    java.util.Map env = $_.environment();\n"
                                    + "    env.put(\"BROWSERSTACK_COURGETTE_CHILD\", \"true\");\n"
                                    + "    com.browserstack.config.BrowserStackConfig config = com.browserstack.config.BrowserStackConfig.getInstance();\n"
                                    + "    String detectedFramework = config.getDetectedFramework();\n"
                                    + "    if (detectedFramework != null && !detectedFramework.isEmpty()) {\n"
                                    + "      env.put(\"BROWSERSTACK_DETECTED_FRAMEWORK\", detectedFramework);\n"
                                    + "    }\n"
                                    + "    String buildIdentifier = config.getBuildIdentifier();\n"
                                    + "    if (buildIdentifier != null && !buildIdentifier.isEmpty()) {\n"
                                    + "      env.put(\"buildIdentifier\", buildIdentifier);\n"
                                    + "    }\n"
                                    + "    if (config.getBrowserStackLocalOptions() != null && config.getBrowserStackLocalOptions().get(\"localIdentifier\") != null) {\n"
                                    + "      env.put(\"localIdentifier\", config.getBrowserStackLocalOptions().get(\"localIdentifier\"));\n"
                                    + "    }\n"
                                    + "    if (config.getAppOptions() != null && config.getAppOptions().get(\"app\") != null) {\n"
                                    + "      env.put(\"appUrl\", config.getAppOptions().get(\"app\"));\n"
                                    + "    }\n"
                                    + "    String binSessionId = com.browserstack.utils.UtilityMethods.getPropertyFromEnvOrSystem(\"BROWSERSTACK_CLI_BIN_SESSION_ID\");\n"
                                    + "    if (binSessionId != null && !binSessionId.isEmpty()) {\n"
                                    + "      env.put(\"BROWSERSTACK_CLI_BIN_SESSION_ID\", binSessionId);\n"
                                    + "    }\n"
                                    + "    String binListenAddr = com.browserstack.utils.UtilityMethods.getPropertyFromEnvOrSystem(\"BROWSERSTACK_CLI_BIN_LISTEN_ADDR\");\n"
                                    + "    if (binListenAddr != null && !binListenAddr.isEmpty()) {\n"
                                    + "      env.put(\"BROWSERSTACK_CLI_BIN_LISTEN_ADDR\", binListenAddr);\n"
                                    + "    }\n"
                                    + "    String errReportsDir = com.browserstack.utils.UtilityMethods.getPropertyFromEnvOrSystem(\"browserstackErrorReportsDirectory\");\n"
                                    + "    if (errReportsDir != null && !errReportsDir.isEmpty()) {\n"
                                    + "      env.put(\"browserstackErrorReportsDirectory\", errReportsDir);\n"
                                    + "    }\n"
                                    + "    String dataFile = com.browserstack.utils.UtilityMethods.getPropertyFromEnvOrSystem(\"browserStackDataFile\");\n"
                                    + "    if (dataFile != null && !dataFile.isEmpty()) {\n"
                                    + "      env.put(\"browserStackDataFile\", dataFile);\n"
                                    + "    }\n"
                                    + "  if (testngThreadName != null) {\n"
                                    + "    env.put(\"platformIndex\", com.browserstack.courgetteListeners.CourgetteContext.getPlatformIndexFromThread(testngThreadName));\n"
                                    + "    env.put(\"BROWSERSTACK_COURGETTE_TESTNG_THREAD\", testngThreadName);\n"
                                    + "    com.browserstack.utils.UtilityMethods.logFromPatch(\"[courgette-debug] Injected TestNG thread name to child: \" + testngThreadName + \" (from Courgette thread: \" + courgetteThreadId + \")\");\n"
                                    + "  }\n"
                                    + "    String existingOptions = (String) env.get(\"JAVA_TOOL_OPTIONS\");\n"
                                    + "    String agentOption = \"-javaagent:\" + agentPath;\n"
                                    + "    if (existingOptions != null && !existingOptions.isEmpty()) {\n"
                                    + "      if (!existingOptions.contains(\"-javaagent:\")) {\n"
                                    + "        env.put(\"JAVA_TOOL_OPTIONS\", existingOptions + \" \" + agentOption);\n"
                                    + "        com.browserstack.utils.UtilityMethods.logFromPatch(\"[courgette-debug] Appended agent to JAVA_TOOL_OPTIONS\");\n"
                                    + "      }\n"
                                    + "    } else {\n"
                                    + "      env.put(\"JAVA_TOOL_OPTIONS\", agentOption);\n"
                                    + "      com.browserstack.utils.UtilityMethods.logFromPatch(\"[courgette-debug] Injected agent to JAVA_TOOL_OPTIONS\");\n"
                                    + "    }\n"
                                    + "  }\n"
                                    + "} catch (Throwable e) {\n"
                                    + "  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n"
                                    + "}\n";
                            method.insertAfter(insertAfter);
                        }
                    } catch (Exception e) {
                        logger.debug("[COURGETTE-DEBUG] Could not patch CourgetteFeatureRunner$Builder.{}: {}", method.getName(), e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("[courgette-debug] Error in transformCourgetteRunner for class {}: {}", classNameName, e.getMessage());
        }
    }

    private static void patchDataProviderAnnotation(String classNameName, CtMethod[] methods) throws CannotCompileException {
        if (classNameName.equalsIgnoreCase("org/testng/internal/annotations/DataProviderAnnotation")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("isParallel")) continue;
                String methodchanges = "return true;\n";
                method.insertBefore(methodchanges);
            }
        }
    }

    private static void patchTestNGLog4testngLogger(String classNameName, CtMethod[] methods) throws CannotCompileException {
            if (classNameName.equalsIgnoreCase("org/testng/log4testng/Logger")) {
                for (CtMethod m : methods) {
                    if (Arrays.asList(Constants.MODIFY_LOG4TESTNG_METHODS).contains(m.getName())) {
                        StringBuilder str = new StringBuilder();
                        str.append("try {");
                        str.append("  com.browserstack.utils.LogReportingAPI.logToObservability(\"" + m.getName().toUpperCase() + "\", message);");
                        str.append("} catch (java.lang.Throwable e) {}");
                        String src = str.toString();
                        try {
                            m.insertBefore(src);
                        } catch(CannotCompileException e) {
                            m.insertBefore(src.replace("message", "$1"));
                        }
                    }
                }
            }
    }

    private void patchCucumberJunitConstructors(String classNameName, CtConstructor[] constructors) throws CannotCompileException {
        if (classNameName.equalsIgnoreCase("io/cucumber/junit/Cucumber") && config.isTHSupportedCucumberJunit4Session()) {
            String rerunTests = this.config.getRerunTests();
            if (rerunTests == null || rerunTests.isEmpty() || rerunTests.equals("null")) {
                return;
            }
            for (CtConstructor constructor : constructors) {
                String source = "com.browserstack.utils.CucumberUtilityMethods.applyRerunFeatureSelection();\n";
                constructor.insertBefore(wrapWithExceptionLogging(source));
            }
        }
    }

    private void patchCucumberOptions(String classNameName, CtMethod[] methods, CtConstructor[] constructors) throws CannotCompileException {
        // The PluginOption path is used for TestNG runs and the RuntimeOptionsBuilder path for all
        // others. The two never both apply to one run. A Courgette child runs no TestNG suite that
        // would merge the renamed files back, and its parent reads the report files it named.
        if (classNameName.equalsIgnoreCase("io/cucumber/core/options/PluginOption") && this.config.getFramework().contains("testng")
                && !com.browserstack.courgetteListeners.CourgetteContext.isCourgetteChildProcess()) {
            for (CtConstructor constructor : constructors) {
                String descriptor = constructor.getMethodInfo().getDescriptor();
                if (!descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/String;)V")) continue;
                String source = "argument = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginClass, argument);\n";
                constructor.insertBefore(source);
            }
        } else if (classNameName.equalsIgnoreCase("io/cucumber/core/options/RuntimeOptionsBuilder") && !this.config.getFramework().contains("testng")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("addPluginName")) continue;
                if (!UtilityMethods.isComparableVersionSmall(this.config.getFrameworkVersionMap().get("cucumber"), "6.2.0")) {
                    String source = " pluginSpecification = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginSpecification);\n";
                    method.insertBefore(source);
                    continue;
                }
                String source = " name = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(name);\n";
                method.insertBefore(source);
            }
        }
    }


    private void patchParallelExecutionConfiguration(String classNameName, CtConstructor[] constructors) throws CannotCompileException {
        if (classNameName.equalsIgnoreCase("org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration")) {
            for (CtConstructor constructor : constructors) {
                StringBuilder sb = new StringBuilder();
                String descriptor = constructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyFromEnvOrSystem("platformIndex");
                if (!(descriptor.equals("(IIIII)V") || descriptor.startsWith("(IIIIIL")) || platformIndex == null || config.getNumberOfParallels() == null)
                    continue;
                sb.append("maxPoolSize = " + config.getNumberOfParallels().toString() + ";");
                sb.append("minimumRunnable = 0;");
                constructor.insertBefore(sb.toString());
            }
        }
    }

    private static String wrapWithExceptionLogging(String src) {
        return "try {\n" +
                src +
                "} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } \n";
    }

    // Wraps injected code with performance marks and logs any exception it throws
    private static String wrapInPerformanceTimer(String methodBody, String identifier) {
        StringBuilder sb = new StringBuilder();

        sb.append("String label = \"").append(identifier).append("\";\n");
        sb.append("String randomLabel = com.browserstack.monitoring.MeasureAspect.getRandomizedLabel(label);\n");

        sb.append("try {\n");
        sb.append("    com.browserstack.monitoring.PerformanceTester.mark(randomLabel+\":start\");\n");
        sb.append("    ").append(methodBody);
        sb.append("    com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", true, null, null, null, null);\n");
        sb.append("} catch (java.lang.Throwable e) {\n");
        sb.append("    com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", false, e.toString(), null, null, null);\n");
        sb.append("    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
        sb.append("} \n");
        return sb.toString();
    }


    private void patchJunit5Methods(String className,CtMethod[] methods) {
        String junit5Version = config.getJunit5Version();
        boolean isTnxFwk = config.isTHJunitSession();
        try {
            if(className.equalsIgnoreCase("org/junit/platform/launcher/core/ExecutionListenerAdapter")) {
                ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("junit5");
                for (CtMethod m: methods) {
                    if(isTnxFwk || SdkCLI.getInstance().isRunning()) {
                        if (m.getName().equals("executionStarted")) {
                            m.insertBefore(JunitPatchUtils.getExecutionStartedPatch("testDescriptor"));
                        }
                        if (m.getName().equals("executionSkipped")) {
                            m.insertBefore(wrapWithExceptionLogging(JunitPatchUtils.getTestTagsPatchCode("testDescriptor") +
                                    JunitPatchUtils.getClassAndMethodPatchCode("testDescriptor") +
                                    JunitPatchUtils.getParentIdPatchCode("testDescriptor") +
                                    JunitPatchUtils.getScopesPatchCode("testDescriptor") +
                                    JunitPatchUtils.getDisplayNamePatchCode("testDescriptor") +
                                    "  com.browserstack.junit5.JunitExecutionListener.executionSkipped((Object)testDescriptor, testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackDisplayName, _bStackClassName, _bStackTestTags, _bStackParentId, _bStackMethod, scopes ); \n "));
                        }
                    }
                    if(m.getName().equals("executionFinished")) {
                        m.insertBefore(wrapWithExceptionLogging(JunitPatchUtils.getExecutionFinishedPatch(false, "testDescriptor")));
                    }
                }
            } else if(isTnxFwk) {
                if (className.equalsIgnoreCase(JunitPatchUtils.getClassDescriptorClass())) {
                    ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("junit5");
                    for (CtMethod method: methods) {
                        if (method.getName().equals("invokeMethodInExtensionContext")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append("com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) context.getTestClass().orElse(null), null); ");
                            StringBuilder insertAfter = new StringBuilder();
                            insertAfter.append("com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) context); ");
                            if (!UtilityMethods.isComparableVersionLarge(junit5Version,"5.5.0")){
                                method.addCatch(JunitPatchUtils.getHookFailCatchCode(),ClassPool.getDefault().get("java.lang.Throwable"));
                            }
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                            method.insertAfter(wrapWithExceptionLogging(insertAfter.toString()));
                        } else if (method.getName().contains("lambda$invokeBeforeAllMethods")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                            StringBuilder insertAfter = new StringBuilder();
                            insertAfter.append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");
                            if (!UtilityMethods.isComparableVersionLarge(junit5Version,"5.5.0")){
                                method.addCatch(JunitPatchUtils.getHookFailCatchCode(),ClassPool.getDefault().get("java.lang.Throwable"));
                            }
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                            method.insertAfter(wrapWithExceptionLogging(insertAfter.toString()));
                        } else if (method.getName().equals("invokeBeforeAllMethodExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        } else if(method.getName().contains(JunitPatchUtils.getAfterAllMethodName())  && method.getSignature().startsWith("(Ljava/lang/reflect/Method;")){
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                            StringBuilder insertAfter = new StringBuilder();
                            insertAfter.append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");
                            if (!UtilityMethods.isComparableVersionLarge(junit5Version,"5.5.0")){
                                method.addCatch(JunitPatchUtils.getHookFailCatchCode(),ClassPool.getDefault().get("java.lang.Throwable"));
                            }
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                            method.insertAfter(wrapWithExceptionLogging(insertAfter.toString()));
                        } else if (method.getName().equals("invokeAfterAllMethodExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        }
                    }
                } else if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {
                    for (CtMethod method: methods) {
                        if (method.getName().equals("invokeBeforeEachExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        } else if (method.getName().equals("invokeAfterEachExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        }
                    }
                } else if (className.equalsIgnoreCase("org/junit/platform/launcher/core/LauncherDiscoveryRequestBuilder")) {
                    String rerunTestsEnv = config.getRerunTests();
                    if (rerunTestsEnv == null) return;
                    String[] rerunTests = JunitExecutionListener.getRerunTests(rerunTestsEnv);
                    for (CtMethod method: methods) {
                        if (method.getName().equals("build")) {
                            method.insertBefore(JunitPatchUtils.getRerunTestsPatchCode(rerunTests));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.debug("Exception in patching Junit Execution {} - {}" , e.getMessage(), UtilityMethods.getStackTraceAsString(e));
        }
    }

    private void patchJunit4Methods(String className,CtMethod[] methods,CtConstructor[] constructors) {
        String junit4Version = config.getJunit4Version();
        boolean uptoJunit4_11 = UtilityMethods.isComparableVersionSmall(junit4Version,"4.11");
        boolean uptoJunit4_10 = UtilityMethods.isComparableVersionSmall(junit4Version,"4.10");
        boolean uptoJunit4_8 = UtilityMethods.isComparableVersionSmall(junit4Version,"4.8");

        try {
            if(className.equalsIgnoreCase("org/junit/runner/notification/RunNotifier")) {
                ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("junit4");
                for (CtMethod m: methods) {
                    if(m.getName().equals("fireTestStarted")) {
                        m.insertBefore(Junit4PatchUtils.getJunit4PatchForTest(uptoJunit4_8) +
                                "  com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n ");
                    }
                    if(m.getName().equals("fireTestFinished")) {
                        m.insertBefore(Junit4PatchUtils.getJunit4PatchForTest(uptoJunit4_8) +
                                "  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    }
                    if(m.getName().equals("fireTestFailure")) {
                        StringBuilder patch = new StringBuilder();
                        patch.append(Junit4PatchUtils.getPatchForFailedTest(uptoJunit4_8));
                        patch.append("  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                        m.insertBefore(patch.toString());
                    }
                    if(m.getName().equals("fireTestIgnored")) {
                        m.insertBefore(Junit4PatchUtils.getPatchForIgnoredTest(uptoJunit4_8) +
                                "  com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n   com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    }
                    if(m.getName().equals("fireTestAssumptionFailed")) {
                        StringBuilder patch = new StringBuilder();
                        patch.append(Junit4PatchUtils.getPatchForAssumptionFailure(uptoJunit4_8));
                        patch.append("  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                        m.insertBefore(patch.toString());
                    }
                    if(m.getName().equals("fireTestRunFinished")) {
                        StringBuilder patch = new StringBuilder();
                        patch.append("  com.browserstack.junit4.Junit4ExecutionListener.testRunFinished(); \n ");
                        m.insertAfter(patch.toString());
                    }

                }
            }

            if(uptoJunit4_10) {
                if(className.equalsIgnoreCase("org/junit/runners/Parameterized")) {
                    for (CtConstructor constructor : constructors) {
                        String descriptor = constructor.getMethodInfo().getDescriptor();
                        if (descriptor.equals("(Ljava/lang/Class;)V")) {
                            constructor.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                        }
                    }
                }
            } else {
                if(className.equalsIgnoreCase("org/junit/runners/Parameterized")) {
                    for (CtMethod m: methods) {
                        if(m.getName().equals("createRunnersForParameters")) {
                            m.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                        }
                    }
                } else if(className.equalsIgnoreCase("org/junit/runners/Parameterized$RunnersFactory")) {
                    for (CtMethod m: methods) {
                        if(m.getName().equals("createRunnersForParameters")) {
                            m.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                        }
                    }
                }
            }

            if(className.equalsIgnoreCase("org/junit/runners/model/FrameworkMethod")) {
                for (CtMethod m: methods) {
                    if(m.getName().equals("invokeExplosively")) {
                        StringBuilder insertBefore = new StringBuilder();
                        StringBuilder insertAfter = new StringBuilder();
                        String fieldName = uptoJunit4_11 ? "fMethod" : "method";

                        insertBefore.append(String.format("com.browserstack.junit4.Junit4ExecutionListener.hookStart(this.%s);", fieldName));
                        insertAfter.append(String.format("com.browserstack.junit4.Junit4ExecutionListener.hookFinish(this.%s);", fieldName));
                        m.insertBefore(insertBefore.toString());
                        m.addCatch(Junit4PatchUtils.getHookFailCatchCode(uptoJunit4_11), ClassPool.getDefault().get("java.lang.Throwable"));
                        m.insertAfter(insertAfter.toString());
                    }
                }
            }

            if(className.equalsIgnoreCase("org/junit/runners/ParentRunner")) {
                for (CtMethod m: methods) {
                    if(m.getName().equals("runLeaf")) {
                        StringBuilder insertBefore = new StringBuilder();
                        insertBefore.append("try { \n");
                        insertBefore.append("   java.lang.String testName = description.getClassName() + \"_\" + description.getMethodName() + \"_\" + description.getDisplayName(); \n ");
                        insertBefore.append("  if (!(com.browserstack.junit4.Junit4ExecutionListener.readEnvVariableReRun(testName))) { \n");
                        insertBefore.append("       return;    } \n");
                        insertBefore.append("} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } \n");
                        m.insertBefore(insertBefore.toString());
                    }
                }
            }

        } catch (Throwable e) {
            logger.debug("Exception in patching Junit Execution {} - {}" , e.getMessage(), UtilityMethods.getStackTraceAsString(e));
        }
    }

    private void patchSurefireBooterDeserializer(String className,CtConstructor[] constructors) throws CannotCompileException {
        if(className.equalsIgnoreCase("org/apache/maven/surefire/booter/BooterDeserializer")) {
            for (CtConstructor constructor : constructors) {
                StringBuilder filterCode = new StringBuilder();
                String descriptor = constructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyFromEnvOrSystem("platformIndex");
                if (descriptor.equalsIgnoreCase("(Ljava/io/InputStream;)V") && platformIndex != null && config.getNumberOfParallels() != null && config.getNumberOfParallels() > 1) {
                    filterCode.append("properties.getProperties().put(\"perCoreThreadCount\", Boolean.toString(" + false + "));\n");
                    if(config.getFramework().contains("cucumber")) {
                        filterCode.append("properties.getProperties().put(\"parallel\", \"methods\");\n");
                        filterCode.append("properties.getProperties().put(\"threadcountmethods\", Integer.toString(" + config.getNumberOfParallels() + "));\n");
                    } else {
                        filterCode.append("properties.getProperties().put(\"parallel\", \"classes\");\n");
                        filterCode.append("properties.getProperties().put(\"threadcountclasses\", Integer.toString(" + config.getNumberOfParallels() + "));\n");
                    }
                    constructor.insertAfter(filterCode.toString());
                }
            }
        }
    }

    private void patchSurefireReportEntry(String className,CtConstructor[] constructors) throws CannotCompileException {
        String framework = config.getFramework();
        String name_source = (framework != null && (framework.contains("junit4") || framework.contains("junit5") || framework.contains("serenity"))) ? "name" : "source";
        if(className.equalsIgnoreCase("org/apache/maven/surefire/api/report/SimpleReportEntry")) {
            for (CtConstructor constructor : constructors) {
                String descriptor = constructor.getMethodInfo().getDescriptor();
                if (descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")
                        || constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lorg/apache/maven/surefire/api/report/RunMode;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                }
            }
        } else if(className.equalsIgnoreCase("org/apache/maven/surefire/report/SimpleReportEntry")) {
            for (CtConstructor constructor : constructors) {
                if (!UtilityMethods.isComparableVersionSmall(config.getFrameworkVersionMap().get("surefire-api"), "3.0.0-M3") && constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                } else if (!UtilityMethods.isComparableVersionSmall(config.getFrameworkVersionMap().get("surefire-api"), "2.20") && constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                } else if (constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                }
            }
        }
    }

  private void patchTestMethodDescriptor(String className, CtMethod[] methods) throws CannotCompileException {
    if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {
      boolean seleniumEnabled = !UtilityMethods.isNullOrEmpty(config.getSeleniumVersion());
      boolean playwrightEnabled = config.getFrameworkVersionMap() != null && config.getFrameworkVersionMap().get("playwright") != null && !config.getFrameworkVersionMap().get("playwright").isEmpty();
      boolean isAutomationEnabled = this.config.isBStackAutomationEnabled();
      for (CtMethod method : methods) {
        if (method.getName().equals("invokeTestMethod") && isAutomationEnabled) {
          StringBuilder patch = new StringBuilder();
          if (seleniumEnabled) {
            patch.append("try {\n")
                .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
                .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                .append("      String sessionName = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n")
                .append("      testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n")
                .append("      testNgCurrentRemoteWebdriver.setTestStatus(null);")
                .append("} catch (java.lang.Throwable e) {} \n ");
          }
          if (playwrightEnabled) {
            patch.append("try {\n")
                .append("  if (!com.browserstack.v2.SdkCLI.getInstance().isRunning()) {\n")
                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                .append("  if (pwPage != null) {\n")
                .append("    String sessionName = getTestMethod().getDeclaringClass().getName() + \" - \" + getTestMethod().getName();\n")
                .append("    pwPage.updateSessionName(sessionName);\n")
                .append("  }\n")
                .append("  }\n")
                .append("} catch (java.lang.Throwable e) {}\n");
          }
          method.insertBefore(patch.toString());

          // insertAfter
          StringBuilder patchAfter = new StringBuilder();
          if (seleniumEnabled) {
            patchAfter.append("try {\n")
                .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
                .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                .append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {")
                .append("          String data = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n")
                .append("           com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(\"passed\", \"\", data);\n")
                .append("      }\n")
                .append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n")
                .append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n")
                .append("      }\n")
                .append("   }\n")
                .append("} catch (java.lang.Throwable e) {} \n ");
          }
          if (playwrightEnabled) {
            patchAfter.append("try {\n")
                .append("  if (!com.browserstack.v2.SdkCLI.getInstance().isRunning()) {\n")
                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                .append("  if (pwPage != null) {\n")
                .append("    if (pwPage.getSessionStatus() == null) {\n")
                .append("      pwPage.setSessionStatus(\"passed\");\n")
                .append("    }\n")
                .append("    pwPage.updateStatus();\n")
                .append("  }\n")
                .append("  }\n")
                .append("} catch (java.lang.Throwable e) {}\n");
          }
          method.insertAfter(patchAfter.toString());
        }

        if (method.getName().equals("invokeTestExecutionExceptionHandlers") && isAutomationEnabled) {
          String methodDesc = method.getMethodInfo().getDescriptor();
          if (methodDesc.equals("(Lorg/junit/jupiter/engine/extension/ExtensionRegistry;Lorg/junit/jupiter/api/extension/ExtensionContext;Ljava/lang/Throwable;)V")) {
            StringBuilder patch = new StringBuilder();
            if (seleniumEnabled) {
              patch.append("try {\n")
                  .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
                  .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                  .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
              if (UtilityMethods.isComparableVersionSmall(config.getJunit5Version(), "5.4.2")) {
                patch.append("      String throwableMessage = ex.getMessage();\n");
              } else {
                patch.append("      String throwableMessage = throwable.getMessage();\n");
              }
              patch.append("      com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(\"failed\", throwableMessage, \"\");\n")
                  .append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {} \n ");
            }
            if (playwrightEnabled) {
              patch.append("try {\n")
                  .append("  if (!com.browserstack.v2.SdkCLI.getInstance().isRunning()) {\n")
                  .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                  .append("  if (pwPage != null) {\n");
              if (UtilityMethods.isComparableVersionSmall(config.getJunit5Version(), "5.4.2")) {
                patch.append("    String throwableMessage = ex.getMessage();\n");
              } else {
                patch.append("    String throwableMessage = throwable.getMessage();\n");
              }
              patch.append("    pwPage.setSessionStatus(\"failed\");\n")
                  .append("    pwPage.addSessionErrorMessage(throwableMessage);\n")
                  .append("  }\n")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {}\n");
            }
            method.insertBefore(patch.toString());
          }
        } else if (method.getName().equals("execute") && method.getSignature().equals(JunitPatchUtils.EXECUTE_METHOD_SIGNATURE)) {
          // Abort build on failure
          try {
            if (config.getTestOrchestrationOptions().abortBuildOnFailureEnabled()) {
              method.insertBefore(JunitPatchUtils.getAbortBuildOnFailurePatch());
            }
          } catch (Exception ex) {
            logger.debug("Exception in patching TestMethodTestDescriptor execute method for abortBuildOnFailure: {}",
                UtilityMethods.getStackTraceAsString(ex));
          }

          // Emit per-test TestRun.Started/Finished for a TH JUnit session or when the SDK CLI is running
          boolean emitPerTestEvents = config.isTHJunitSession() || SdkCLI.getInstance().isRunning();
          boolean retryTestsOnFailure = config.getTestOrchestrationOptions().retryTestsOnFailureEnabled();

          if (emitPerTestEvents) {
            try {
              method.insertBefore(wrapWithExceptionLogging(JunitPatchUtils.getExecutionStartedPatch("this")));
              // when retries are enabled, TestRun.Finished moves to the post-retry insertAfter instead
              if (!retryTestsOnFailure) {
                  method.insertAfter(wrapWithExceptionLogging(JunitPatchUtils.getExecutionFinishedPatch(true, "this")), true);
              }
            } catch (Exception ex) {
              logger.debug("Exception in patching TestMethodTestDescriptor execute method for launcher-independent TestRun emission: {}",
                  UtilityMethods.getStackTraceAsString(ex));
            }
          }

          if (retryTestsOnFailure) {
            try {
              if (JunitPatchUtils.isVersionGreaterThan("5.7.0")) {
                method.insertAfter(wrapWithExceptionLogging(JunitPatchUtils.getTestRetryPatch()));
              } else {
                method.instrument(
                    new ExprEditor() {
                      @Override
                      public void edit(MethodCall m) {
                        if (!m.getMethodName().equals("invokeAfterEachCallbacks"))
                            return;
                        try {
                          m.replace("{ $_ = $proceed($$);" + JunitPatchUtils.getTestRetryPatch() + " }");
                        } catch (Exception ex) {
                          logger.debug("Exception in editing TestMethodTestDescriptor invokeAfterEachCallbacks call: {}",
                              UtilityMethods.getStackTraceAsString(ex));
                        }
                      }
                    });
              }
              // with retries enabled, the (post-retry) TestRun.Finished is emitted here
              if (emitPerTestEvents) {
                method.insertAfter(wrapWithExceptionLogging(JunitPatchUtils.getExecutionFinishedPatch(true, "this")));
              }
            } catch (Exception ex) {
              logger.debug("Exception in patching TestMethodTestDescriptor execute method: {}",
                  UtilityMethods.getStackTraceAsString(ex));
            }
          }
        }
      }
    }
  }

  private void patchJunitClasses(String className, CtMethod[] methods) throws CannotCompileException {
    if (className.equalsIgnoreCase("org/junit/runners/model/FrameworkMethod")) {
      boolean playwrightEnabled = config.getFrameworkVersionMap() != null && config.getFrameworkVersionMap().get("playwright") != null && !config.getFrameworkVersionMap().get("playwright").isEmpty();
      for (CtMethod method : methods) {
        if (method.getName().equalsIgnoreCase("invokeExplosively")) {
          StringBuilder patch = new StringBuilder();
          patch.append("try {\n")
              .append("  String hookType=com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod());\n")
              .append("  if(hookType == null){\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      String sessionName = getMethod().getDeclaringClass().getName() + \"-\" + getName();\n")
              .append("      testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n")
              .append(" }\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());

          if (playwrightEnabled) {
            try {
              StringBuilder startPatch = new StringBuilder();
              startPatch.append("try {\n")
                  .append("  if (com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod()) == null) {\n")
                  .append("    String pwSessionName = getMethod().getDeclaringClass().getName() + \"-\" + getName();\n")
                  .append("    com.browserstack.playwright.PlaywrightUtils.markCurrentSessionName(pwSessionName);\n")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {}\n");
              method.insertBefore(startPatch.toString());

              StringBuilder catchPatch = new StringBuilder();
              catchPatch.append("{\n")
                  .append("  try {\n")
                  .append("    if (com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod()) == null) {\n")
                  .append("      com.browserstack.playwright.PlaywrightUtils.markCurrentSessionFailedAndFlush($e.getMessage());\n")
                  .append("    }\n")
                  .append("  } catch (java.lang.Throwable ignorePw) {}\n")
                  .append("  throw $e;\n")
                  .append("}\n");
              method.addCatch(catchPatch.toString(), ClassPool.getDefault().get("java.lang.Throwable"));

              StringBuilder finallyPatch = new StringBuilder();
              finallyPatch.append("try {\n")
                  .append("  if (com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod()) == null) {\n")
                  .append("    com.browserstack.playwright.PlaywrightUtils.markCurrentSessionPassedAndFlush();\n")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {}\n");
              method.insertAfter(finallyPatch.toString());

            } catch (Throwable t) {
              logger.debug("Could not add Playwright marking to JUnit4 FrameworkMethod.invokeExplosively: {}",
                  UtilityMethods.getStackTraceAsString(t));
            }
          }
        }
      }

    }

    if (className.equalsIgnoreCase("org/junit/internal/runners/model/EachTestNotifier")) {
      for (CtMethod method : methods) {
        if (method.getName().equalsIgnoreCase("addFailure")) {
          StringBuilder patch = new StringBuilder();
          patch.append("try {\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n")
              .append("      String data = \"Failed - \" + targetException.getMessage();\n")
              .append("      if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.SeleniumMethodUtils.annotateTest(data, \"error\", remoteWebDriver);\n")
              .append("      testNgCurrentRemoteWebdriver.addSessionErrorMessage(targetException.getMessage());")
              .append("      testNgCurrentRemoteWebdriver.setSessionStatus(\"failed\");")
              .append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");")
              .append("  }\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());
        }

        if (method.getName().equalsIgnoreCase("fireTestStarted")) {
          StringBuilder patch = new StringBuilder();
          patch.append("try {\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n")
              .append("      if (remoteWebDriver.getSessionId() != null) {\n")
              .append("          testNgCurrentRemoteWebdriver.setTestStatus(null);")
              .append("  }\n}\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());
        }

        if (method.getName().equalsIgnoreCase("fireTestFinished")) {
          StringBuilder patch = new StringBuilder();
          patch.append("try {\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
          if (UtilityMethods.isComparableVersionSmall(config.getJunit4Version(), "4.11")) {
            patch.append("          String data = fDescription.getDisplayName() + \" - Passed\";\n");
          } else {
            patch.append("          String data = description.getDisplayName() + \" - Passed\";\n");
          }
          patch.append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {")
              .append("          if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.SeleniumMethodUtils.annotateTest(data, \"info\", remoteWebDriver);\n")
              .append("      }\n")
              .append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n")
              .append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n")
              .append("      }\n")
              .append("      if (remoteWebDriver.getSessionId() == null) {\n")
              .append("          com.browserstack.utils.SeleniumMethodUtils.markSessionStatusRestApi(testNgCurrentRemoteWebdriver);\n")
              .append("          com.browserstack.utils.BrowserStackDriverMap.removeFromTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()));\n")
              .append("  }\n}\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());

        }
      }
    }
  }

    // Tags Allure results with the running platform so runs on different platforms are kept apart
    private void instrumentAllureMethods(String className, CtMethod[] declaredMethods) throws CannotCompileException {
        if (className.equalsIgnoreCase("io/qameta/allure/AllureLifecycle")) {
            for (CtMethod constructor : declaredMethods) {
                if (constructor.getName().contains("scheduleTestCase")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("try { \n");
                    builder.append("    String platformString = \"\";\n");
                    builder.append("    java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/ paramsList = new java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/(result.getParameters());\n");

                    if(this.config.getFramework().contains("testng")){
                        builder.append("    for (int i = 0; i < paramsList.size(); i++) \n");
                        builder.append("    {\n");
                        builder.append("        io.qameta.allure.model.Parameter parameter = (io.qameta.allure.model.Parameter) paramsList.get(i);\n");
                        builder.append("        if(parameter.getName().equalsIgnoreCase(\"platform\")) {\n");
                        builder.append("            platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(parameter.getValue()); break; }\n");
                        builder.append("    }\n");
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

    private static String buildRemoteUrlRegistrationCode(Boolean isCommandExecutorVariable) {
        StringBuilder builder = new StringBuilder();
        builder.append("try {\n");
        if (isCommandExecutorVariable == true)
        {
            builder.append(" com.browserstack.utils.BrowserStackDriverMap.addToRemoteServerURLMap(Integer.valueOf((int) Thread.currentThread().getId()), String.valueOf(((org.openqa.selenium.remote.HttpCommandExecutor)executor).getAddressOfRemoteServer()));\n");
        }else{
            builder.append(" com.browserstack.utils.BrowserStackDriverMap.addToRemoteServerURLMap(Integer.valueOf((int) Thread.currentThread().getId()), remoteAddress.toString());\n");
        }
        builder.append("} catch(Throwable e) {\n");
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
        clientConfigBuilder.append("    org.openqa.selenium.remote.http.ClientConfig customConfig = org.openqa.selenium.remote.http.ClientConfig.defaultConfig().baseUrl(url).readTimeout(java.time.Duration.ofMinutes(8L)); \n");
        try {

            if (proxySettingsMap != null) {
                if (proxySettingsMap.get("isPacProxy") != null && !String.valueOf(proxySettingsMap.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.HTTP.toString())) {
                    if (String.valueOf(proxySettingsMap.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                        clientConfigBuilder.append(" java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyHost")) + "\", java.lang.Integer.parseInt(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyPort")) + "\")));\n");
                        clientConfigBuilder.append(" customConfig = customConfig.proxy(proxy); \n");
                    }

                } else {
                    clientConfigBuilder.append(" java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyHost")) + "\", java.lang.Integer.parseInt(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyPort")) + "\")));\n");
                    clientConfigBuilder.append(" customConfig = customConfig.proxy(proxy); \n");
                }

                if ((proxySettingsMap.get("proxyUser") != null) && (proxySettingsMap.get("proxyPassword") != null)) {
                    clientConfigBuilder.append(" customConfig = customConfig.authenticateAs(new org.openqa.selenium.UsernameAndPassword(\"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyUser")) + "\", \"" + UtilityMethods.escapeJavaStringLiteral(proxySettingsMap.get("proxyPassword")) + "\")); \n");
                }

            }
        } catch (Exception ex) {
            logger.error("Failed to set Proxy Settings: ", ex);
        }
        return clientConfigBuilder.toString();
    }

    private String buildPercyDeferCode(String apiUrl) {
        StringBuilder percyCaptureCode = new StringBuilder();
        percyCaptureCode.append("com.browserstack.percy.PercyUtils.deferPercyCapture(\"" + apiUrl + "\");\n");
        return wrapWithExceptionLogging(percyCaptureCode.toString());
    }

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
            if (constructorDescriptor.equalsIgnoreCase(descriptor)) {
                return Optional.of(constructor);
            }
        }
        return Optional.empty();
    }
}
