package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.NotFoundException;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.cucumberListeners.v4.PatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instruments Serenity and Cucumber methods with Javassist, injecting calls into the listeners;
 * class names arrive in slash form, e.g. "net/thucydides/core/steps/StepEventBus".
 */
public class DriverServiceTransformer implements ClassFileTransformer {
	/**
	 * Concurrent set because the JVM may call a transformer from several class-loading threads at
	 * once.
	 */
	private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();
	final static Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
	private BrowserStackConfig config;

	/**
	 * Any Throwable, including a compile error in the injected source, is only logged at debug, so
	 * a failed patch leaves the class unpatched but still loadable.
	 */
	private void patchSerenityClass(String className, CtMethod[] methods) {
		try {

			BrowserStackConfig browserStackConfig = getBrowserStackConfig();
			String testContextVersion;

			if (!UtilityMethods
					.isNullOrEmpty(testContextVersion = (String) browserStackConfig.getFrameworkVersionMap().get("serenity"))) {
				boolean isBrowserstackRuntimePluginPresent = !UtilityMethods
						.isNullOrEmpty((String) config.getFrameworkVersionMap().get("serenity-browserstack"));
				boolean serenityOverridePlugin = config.getTestContextOptions().isSerenityOverridePlugin();
				// True only for 2.x versions; 3.0.0 itself is excluded explicitly.
				boolean isSerenityVersionICompatible = UtilityMethods.isComparableVersionLarge(testContextVersion,
						"2.0.0")
						&& UtilityMethods.isComparableVersionSmall(testContextVersion,
								"3.0.0")
						&& !testContextVersion.equalsIgnoreCase("3.0.0");

				// Skips patching only when the version is in that window and the
				// serenity-browserstack plugin is present, unless the override is set. E.g. 2.6.0
				// with the plugin: no patch; the same with the override: patched; 3.1.0: always
				// patched.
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
								// The driver argument is null while the facade still reports
								// itself as uninitialised, so the listener calls must accept a
								// null driver.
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
					// Outside the 2.x window the hook moves to the end-of-test enhancer, and local
					// drivers are also passed as null via isARemoteDriver.
					if (className.equalsIgnoreCase("net/serenitybdd/core/webdriver/enhancers/AtTheEndOfAWebDriverTest")) {
						// patch it for serenity versions outside the 2.0.0 - 3.0.0 range
						for (CtMethod classMethod : methods) {
							// Matched by name only, so every overload gets the prefix and must
							// have parameters named testOutcome and driver.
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

	/**
	 * Unlike patchSerenityClass, compile errors propagate to the caller here.
	 */
	private static void patchSerenityStepBus(String className, CtMethod[] methods) throws CannotCompileException {
		if (className.equalsIgnoreCase("net/thucydides/core/steps/session/TestSessionContext")) {
			for (CtMethod classMethod : methods) {
				// for v4
				if (classMethod.getName().equalsIgnoreCase("setCurrentTestName")
						&& classMethod.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V")) {
					StringBuilder injectedCode = new StringBuilder();
					// The empty catch keeps a failure in recording the name from breaking
					// Serenity's own setCurrentTestName.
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
						// Boolean.TRUE selects the patch variant for overloads that carry a
						// ZonedDateTime.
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
					// A failed test goes through the same finish patch as a finished one.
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
	/**
	 * Cucumber v4: feature start and the event bus.
	 */
	private static void patchCucumberFeatureClass(String className, CtMethod[] methods) throws CannotCompileException {
		if (className
				.equals("cucumber/runtime/model/CucumberFeature")) {
			for (CtMethod ctMethod : methods) {
				if (ctMethod.getName().equals("sendTestSourceRead")) {
					String fileContentList = UtilityMethods.getFeatureFileList();
					// The list is embedded in a Java string literal via %s, so it must contain no
					// unescaped quote or the inserted source won't compile.
					fileContentList = UtilityMethods.sanitizeJsonString(fileContentList);
					// The featureFiles line uses the variable data, which must be declared earlier
					// in this same string by the feature-started prefix, since insertBefore
					// compiles the whole string as one block.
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
					// All handlers are prepended to send as one block, so every event passes
					// through each of them.
					String code = PatchUtils.getScenarioStartedPatch() + PatchUtils.getStepFinishedPatch() +
							PatchUtils.getScenarioFinishedPatch() + PatchUtils.getPatchForHookStarted() + PatchUtils.getPatchForHookFinished();
					ctMethod.insertBefore(code);

				}
			}
		}
	}

	/**
	 * Cucumber v1: scenarios, steps and Java hooks.
	 */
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
					// scenarioFinished is reached only on normal return; a scenario that throws
					// never reports it.
					classMethod.insertAfter(scenarioFinishCode.toString());
				}
			}
		}

		if (className.equalsIgnoreCase("cucumber/runtime/Runtime")) {
			for (CtMethod classMethod : methods) {
				// Matched by name only, so every overload of runStep and addStepToCounterAndResult
				// is prefixed.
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

					// On failure the hook is reported finished with the throwable and it is
					// rethrown, so Cucumber still sees the error; hookFinished(null) after the
					// body covers normal return.
					methodCatchCode.append("{ \n")
							.append("    com.browserstack.cucumberListeners.v1.TestCaseListener.hookFinished($e);")
							.append("    throw $e; \n").append("}");

					classMethod.insertBefore(hookStartCode.toString());
					// Looking up Throwable in the default pool may throw NotFoundException, hence
					// this method's throws clause.
					classMethod.addCatch(methodCatchCode.toString(),
							ClassPool.getDefault().get("java.lang.Throwable"));
					classMethod.insertAfter(hookFinishCode.toString());
				}
			}
		}
	}

}
