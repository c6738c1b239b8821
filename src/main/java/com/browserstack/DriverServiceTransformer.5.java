package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtBehavior;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolFactoryImpl;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.selenium.SeleniumPatchUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import java.lang.instrument.ClassFileTransformer;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewrites Playwright and Selenium driver classes with Javassist as they load. The patches are
 * compiled once per class at transform time, so every config and SdkCLI check made here is fixed
 * into the bytecode from then on.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    static final Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
    private ScopedClassPoolFactoryImpl scopedClassPoolFactory = new ScopedClassPoolFactoryImpl();
    private ClassPool classPool;
    private BrowserStackConfig config;
    private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

    // Redirects Playwright browser launch/connect to the BrowserStack hub and hooks page creation and close.
    private void patchPlaywrightMethods(final String className, final CtMethod[] ctMethods)
            throws CannotCompileException {
        // Class names arrive in JVM internal form with slashes and are matched ignoring case.
        if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserTypeImpl")) {
            for (final CtMethod ctMethod : ctMethods) {
                if (ctMethod.getName().equalsIgnoreCase("launch")) {
                    if (config.isBStackAutomationEnabled()) {
                        try {
                            StringBuilder patch = new StringBuilder();
                            // Whether the CLI is running is read once, at transform time. If the
                            // CLI runs, the hub URL is built when the method is called. Otherwise
                            // the caps are read now and frozen into the bytecode as a literal.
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
                                // These caps come from the config at class-load time, so later
                                // changes to them never reach this launch().
                                JSONObject capabilitiesObject = PlaywrightUtils.getPlaywrightCaps();
                                String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                                String hubUrl = Constants.PLAYWRIGHT_HUB_URL + caps;
                                // The caps are URL-encoded, so their quotes become %22 and cannot
                                // end the string literal in the generated source.
                                patch.append("return (com.microsoft.playwright.impl.BrowserImpl) connect(\"").append(hubUrl).append("\", null);\n");
                            }
                            // The patch ends in a return, so the original launch() body never runs
                            // while automation is enabled. Compile failures are caught below and
                            // leave launch() unpatched.
                            ctMethod.insertBefore(patch.toString());
                        } catch (Throwable t) {
                            logger.error(t.getLocalizedMessage());
                            t.printStackTrace();
                        }
                    }
                    // This runs even when automation is off or the patch above failed to compile,
                    // so launch failures are still reported.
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
                            // The accessibility session check is fixed at transform time. The
                            // platform check in the generated code runs on each call.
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
                            // $1 is connect()'s first argument. Overwriting it before the original
                            // body runs makes that body dial the hub instead of the caller's
                            // endpoint.
                            patch.append("$1 = wsEndpoint; \n");
                        } else {
                            JSONObject capabilitiesObject = PlaywrightUtils.getPlaywrightCaps();
                            String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                            String hubUrl = Constants.PLAYWRIGHT_HUB_URL + caps;
                            if (config.isBStackAutomationEnabled()) {
                                // The URL is stored here, at transform time, before any connect()
                                // call happens.
                                PlaywrightUtils.setWsUrl(hubUrl);
                                if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                                    // Returns before the original body, so the caller's endpoint
                                    // is ignored entirely.
                                    patch.append(String.format("  return (com.microsoft.playwright.Browser) connectOverCDP(\"%s\");\n", hubUrl));
                                } else {
                                    patch.append(String.format("$1 = \"%s\";\n", hubUrl));
                                }
                            } else {
                                // Without BrowserStack automation, the caller's endpoint is kept
                                // but passed through mergeCaps.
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
                        // Declared before the branches so every path below assigns it. The else
                        // opened at the end of this append is closed only after the
                        // version-specific line.
                        patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = null;\n")
                                .append("if (com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession(com.browserstack.config.BrowserStackConfig.getInstance()) && com.browserstack.playwright.PlaywrightUtils.isPlatformSupportedForAccessibility()) {\n")
                                .append("  com.browserstack.utils.UtilityMethods.logFromPatch(\"[newPage] getting Page from browser Contexts\");\n")
                                .append("  holdNewPage = (com.microsoft.playwright.impl.PageImpl) com.browserstack.playwright.PlaywrightUtils.getCurrentPage(this);\n")
                                .append("} else {\n");
                        String playwrightVersion;
                        // If no Playwright version is recorded, or it is below 1.53.0 (per the
                        // logged message), newPageImpl() is used. Otherwise the page is looked up
                        // by the guid in the "newPage" reply.
                        if ((playwrightVersion = (String) BrowserStackConfig.getInstance().getFrameworkVersionMap().get("playwright")) != null
                                && UtilityMethods.isComparableVersionLarge(playwrightVersion, "1.53.0")) {
                            patch.append("  com.browserstack.utils.UtilityMethods.logFromPatch(\"[newPage] getting Page from connection.getExistingObject as Playwright version is >= 1.53.0\");\n")
                                    .append("  holdNewPage = (com.microsoft.playwright.impl.PageImpl) connection.getExistingObject(sendMessage(\"newPage\").getAsJsonObject().getAsJsonObject(\"page\").get(\"guid\").getAsString());\n");
                        } else {
                            patch.append("  com.browserstack.utils.UtilityMethods.logFromPatch(\"[newPage] getting Page from newPageImpl as Playwright version is < 1.53.0\");\n")
                                    .append("  holdNewPage = (com.microsoft.playwright.impl.PageImpl) newPageImpl();\n");
                        }
                        patch.append("}\n");
                        // PRE and POST are both sent after the page already exists. Each is in its
                        // own try, so a failing tracker never stops page creation.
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
                            // In accessibility sessions the page comes from getCurrentPage(this),
                            // and the "newPage" message is never sent.
                            patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = (com.microsoft.playwright.impl.PageImpl) com.browserstack.playwright.PlaywrightUtils.getCurrentPage(this);");
                        } else {
                            String playwrightVersion;
                            if ((playwrightVersion = (String) BrowserStackConfig.getInstance().getFrameworkVersionMap().get("playwright")) != null
                                    && UtilityMethods.isComparableVersionLarge(playwrightVersion, "1.53.0")) {
                                patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = (com.microsoft.playwright.impl.PageImpl) connection.getExistingObject(sendMessage(\"newPage\").getAsJsonObject().getAsJsonObject(\"page\").get(\"guid\").getAsString());\n");
                            } else {
                                patch.append("com.microsoft.playwright.impl.PageImpl holdNewPage = (com.microsoft.playwright.impl.PageImpl) newPageImpl();\n");
                            }
                        }
                    }
                    // The thread id is narrowed to int. close() narrows the same way, so both
                    // sides use the same map key. Two ids that differ only above 32 bits would
                    // share an entry.
                    patch.append("com.browserstack.config.PlaywrightCurrentPage pwCurrPage = new com.browserstack.config.PlaywrightCurrentPage(holdNewPage, Integer.valueOf((int) Thread.currentThread().getId()), null, null, null, null);");
                    patch.append("com.browserstack.utils.PlaywrightDriverMap.addToPlaywrightPageMap(Integer.valueOf((int) Thread.currentThread().getId()), pwCurrPage);");
                    patch.append("com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightPageCreation();");
                    // The original newPage() body is skipped. This block is now the whole method.
                    patch.append("return holdNewPage;");
                    ctMethod.insertBefore(patch.toString());
                }
                // This is a plain if, not else-if. The name can match only one of the two checks
                // anyway.
                if (ctMethod.getName().equalsIgnoreCase("close")) {
                    StringBuilder patch = new StringBuilder();
                    // With the CLI running, close() only emits the QUIT PRE event. The
                    // accessibility scan end and the status update below are left to the CLI side.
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
                        // Every error is swallowed, so close() always reaches its original body.
                        patch.append("try {\n")
                                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                .append("  if (pwPage != null) {\n")
                                .append("    com.browserstack.accessibility.AccessibilityPlaywrightScanHandler.onAccessibilityScanEnd(null);\n")
                                .append("    com.browserstack.playwright.PlaywrightUtils.markCurrentSessionOnClose();\n")
                                .append("    pwPage.updateStatus();\n")
                                .append("  }\n")
                                .append("} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); }\n");
                    }
                    // There is no return here, so the original close() runs after the hooks.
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
                            // Without the CLI or automation, the caller's endpoint is kept but
                            // merged with the caps.
                            insertCode.append("$1 = com.browserstack.playwright.PlaywrightUtils.mergeCaps($1); \n");
                        }
                        // Every branch above appends code, so this check only protects against an
                        // empty insert.
                        if (insertCode.length() > 0) {
                            ctMethod.insertBefore(wrapWithExceptionLogging(insertCode.toString()));
                        }
                    } catch (Throwable t) {
                        // Unlike the Playwright patches, this logs the stack trace through the
                        // logger instead of stderr.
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
                // This must be tested before the plain options case, because both match the same
                // descriptor. Selenium below 3.5.3 is handed Capabilities instead of options.
                if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.5.3")
                        && constructorDesc.contains("org/openqa/selenium/ie/InternetExplorerOptions"))
                    ctConstructor.insertBefore("return super(options.toCapabilities());");
                else if (constructorDesc.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    // "options" and "capabilities" are source parameter names, so these patches
                    // compile only when the class carries parameter names.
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
                // Below Selenium 3.6.0 only the SafariOptions constructors are redirected. The
                // others run unchanged.
                if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.6.0")) {
                    if (constructorDesc.contains("org/openqa/selenium/safari/SafariOptions")) {

                        ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled(
                                "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null), safariOptions.toCapabilities());"));
                    }
                } else {
                    if (constructorDesc.contains("org/openqa/selenium/safari/SafariOptions")) {

                        // On Selenium below 4.8.1, any constructor taking SafariOptions forwards
                        // $1. That assumes the options are the first parameter on those versions.
                        if (constructorDesc.equals("(Lorg/openqa/selenium/safari/SafariOptions;)V")
                                || UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "4.8.1")) {
                            ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled("return super($1);"));


                        } else if (constructorDesc.startsWith("(Lorg/openqa/selenium/safari/SafariOptions;")) {
                            ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled("return super($1);"));
                        } else {
                            // Here SafariOptions is not the first parameter, so $2 is taken as the
                            // options.
                            ctConstructor.insertBefore(SeleniumPatchUtils.wrapWithSDKEnabled("return super($2);"));
                        }
                    }
                }
            }
            for (final CtMethod ctMethod : ctMethods) {
                // Only Selenium below 2.53.1 is affected. On later versions these methods keep
                // their bodies.
                if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "2.53.1")) {
                    if (ctMethod.getName().equalsIgnoreCase("startClient") || ctMethod.getName().equalsIgnoreCase("stopClient")) {
                        // Turns startClient() and stopClient() into no-ops, so no local Safari
                        // client is started or stopped.
                        ctMethod.insertBefore("return;");
                    }
                }
            }
        }
    }
}
