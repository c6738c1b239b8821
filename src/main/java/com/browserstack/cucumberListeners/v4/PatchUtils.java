/*
 * Each method returns a fresh string of Javassist source for one Cucumber v4 patch, and no state
 * is shared between calls. The feature snippet leaves a local map named "data" for the caller's
 * code to use, so that code must be appended after it in the same method body. Each event snippet
 * checks the runtime class of the event $1, builds its own HashMap and passes it to one static
 * CucumberListener method. Every generated try ends by handing the Throwable to the logging
 * method.
 */
package com.browserstack.cucumberListeners.v4;

/**
 * Javassist source for the Cucumber v4 patches (CucumberFeature.sendTestSourceRead and
 * ThreadLocalRunnerSupplier$LocalEventBus.send) that feed CucumberListener.
 *
 * The event-bus snippets are concatenated into one insertBefore, so each one is a block of its own
 * with its own variable names, tests the type of the event ($1) itself and never lets an error
 * escape into Cucumber.
 */
public class PatchUtils {
  /**
   * These names are pasted into the generated source as plain text, so they are written fully
   * qualified and are resolved only when Javassist compiles the patch.
   */
  private static final String LOG_ERROR = "com.browserstack.utils.UtilityMethods.logExceptionFromPatch";
  private static final String LISTENER = "com.browserstack.cucumberListeners.v4.CucumberListener";
  private static final String HELPER = "com.browserstack.cucumberListeners.v4.EspressoHelper";

  /**
   * Declares the local "data" (a HashMap) and fills "featurePath" (java.net.URI), "source" (the
   * Gherkin text) and "feature" (the gherkin.ast.Feature); the caller appends the rest of the
   * block that uses "data".
   */
  public static String getFeatureStartedPatch() {
    StringBuilder patch = new StringBuilder();
    // "data" is declared outside both try blocks, so it stays in scope for the caller's appended
    // code even when both blocks fail and it is still empty.
    patch.append("java.util.HashMap data = new java.util.HashMap();\n");
    patch.append("try {\n");
    // getUri() returns a String in early 4.x releases and a java.net.URI in later ones.
    patch.append("    java.lang.Object bsFeatureUri = this.getUri();\n");
    patch.append("    if (bsFeatureUri instanceof java.net.URI) {\n");
    patch.append("        data.put(\"featurePath\", bsFeatureUri);\n");
    patch.append("    } else if (bsFeatureUri != null) {\n");
    // The Java literal '\\\\' becomes the source text '\\', which Javassist reads as one
    // backslash. For example, "features\a.feature" becomes "features/a.feature" before it goes to
    // java.net.URI, whose constructor does not accept a raw backslash.
    patch.append("        data.put(\"featurePath\", new java.net.URI(bsFeatureUri.toString().replace('\\\\', '/')));\n");
    patch.append("    }\n");
    // The URI and the source are read in separate try blocks, so a bad URI still lets "source" and
    // "feature" be stored, and the reverse also holds.
    patch.append("} catch (java.lang.Throwable bsFeatureUriError) {\n");
    patch.append("    " + LOG_ERROR + "(bsFeatureUriError);\n");
    patch.append("}\n");
    patch.append("try {\n");
    patch.append("    data.put(\"source\", this.gherkinSource);\n");
    // getGherkinFeature() is called twice; the null check keeps getFeature() from running on a
    // missing Gherkin document, and in that case "feature" is left out.
    patch.append("    if (this.getGherkinFeature() != null) {\n");
    patch.append("        data.put(\"feature\", this.getGherkinFeature().getFeature());\n");
    patch.append("    }\n");
    patch.append("} catch (java.lang.Throwable bsFeatureSourceError) {\n");
    patch.append("    " + LOG_ERROR + "(bsFeatureSourceError);\n");
    patch.append("}\n");
    return patch.toString();
  }

  /**
   * EspressoHelper fills the map from the event's test case before scenarioStarted reads it. No
   * result is added, because the scenario has not run yet.
   */
  public static String getScenarioStartedPatch() {
    StringBuilder patch = new StringBuilder();
    patch.append("{\n");
    patch.append("    try {\n");
    patch.append("        if ($1 instanceof cucumber.api.event.TestCaseStarted) {\n");
    patch.append("            java.util.HashMap bsScenarioStartedData = new java.util.HashMap();\n");
    patch.append("            " + HELPER + ".addDataToEventData(bsScenarioStartedData, ((cucumber.api.event.TestCaseStarted) $1).getTestCase());\n");
    patch.append("            " + LISTENER + ".scenarioStarted(bsScenarioStartedData);\n");
    patch.append("        }\n");
    patch.append("    } catch (java.lang.Throwable bsScenarioStartedError) {\n");
    patch.append("        " + LOG_ERROR + "(bsScenarioStartedError);\n");
    patch.append("    }\n");
    patch.append("}\n");
    return patch.toString();
  }

  /**
   * Hook steps also raise TestStepFinished. Only a PickleStepTestStep passes this test, so hook
   * completions never reach stepFinished. The step is read from the public testStep field and the
   * outcome from the public result field.
   */
  public static String getStepFinishedPatch() {
    StringBuilder patch = new StringBuilder();
    patch.append("{\n");
    patch.append("    try {\n");
    patch.append("        if ($1 instanceof cucumber.api.event.TestStepFinished\n");
    patch.append("                && ((cucumber.api.event.TestStepFinished) $1).testStep instanceof cucumber.api.PickleStepTestStep) {\n");
    patch.append("            cucumber.api.event.TestStepFinished bsStepFinishedEvent = (cucumber.api.event.TestStepFinished) $1;\n");
    patch.append("            java.util.HashMap bsStepFinishedData = new java.util.HashMap();\n");
    patch.append("            bsStepFinishedData.put(\"pickleStep\", ((cucumber.api.PickleStepTestStep) bsStepFinishedEvent.testStep).getPickleStep());\n");
    patch.append("            bsStepFinishedData.put(\"testCase\", bsStepFinishedEvent.getTestCase());\n");
    patch.append("            bsStepFinishedData.put(\"stepResult\", bsStepFinishedEvent.result);\n");
    patch.append("            " + LISTENER + ".stepFinished(bsStepFinishedData);\n");
    patch.append("        }\n");
    patch.append("    } catch (java.lang.Throwable bsStepFinishedError) {\n");
    patch.append("        " + LOG_ERROR + "(bsStepFinishedError);\n");
    patch.append("    }\n");
    patch.append("}\n");
    return patch.toString();
  }

  /**
   * The map gets the same fields from the test case as at scenario start, plus "result", so the
   * listener can match the finish to the start it saw earlier.
   */
  public static String getScenarioFinishedPatch() {
    StringBuilder patch = new StringBuilder();
    patch.append("{\n");
    patch.append("    try {\n");
    patch.append("        if ($1 instanceof cucumber.api.event.TestCaseFinished) {\n");
    patch.append("            cucumber.api.event.TestCaseFinished bsScenarioFinishedEvent = (cucumber.api.event.TestCaseFinished) $1;\n");
    patch.append("            java.util.HashMap bsScenarioFinishedData = new java.util.HashMap();\n");
    patch.append("            " + HELPER + ".addDataToEventData(bsScenarioFinishedData, bsScenarioFinishedEvent.getTestCase());\n");
    patch.append("            bsScenarioFinishedData.put(\"result\", bsScenarioFinishedEvent.result);\n");
    patch.append("            " + LISTENER + ".scenarioFinished(bsScenarioFinishedData);\n");
    patch.append("        }\n");
    patch.append("    } catch (java.lang.Throwable bsScenarioFinishedError) {\n");
    patch.append("        " + LOG_ERROR + "(bsScenarioFinishedError);\n");
    patch.append("    }\n");
    patch.append("}\n");
    return patch.toString();
  }

  /**
   * The HookTestStep check lets Gherkin steps pass through untouched. The map has only "hookStep"
   * and "testCase", because no result exists before the hook runs.
   */
  public static String getPatchForHookStarted() {
    StringBuilder patch = new StringBuilder();
    patch.append("{\n");
    patch.append("    try {\n");
    patch.append("        if ($1 instanceof cucumber.api.event.TestStepStarted\n");
    patch.append("                && ((cucumber.api.event.TestStepStarted) $1).testStep instanceof cucumber.api.HookTestStep) {\n");
    patch.append("            cucumber.api.event.TestStepStarted bsHookStartedEvent = (cucumber.api.event.TestStepStarted) $1;\n");
    patch.append("            java.util.HashMap bsHookStartedData = new java.util.HashMap();\n");
    patch.append("            bsHookStartedData.put(\"hookStep\", bsHookStartedEvent.testStep);\n");
    patch.append("            bsHookStartedData.put(\"testCase\", bsHookStartedEvent.getTestCase());\n");
    patch.append("            " + LISTENER + ".hookStarted(bsHookStartedData);\n");
    patch.append("        }\n");
    patch.append("    } catch (java.lang.Throwable bsHookStartedError) {\n");
    patch.append("        " + LOG_ERROR + "(bsHookStartedError);\n");
    patch.append("    }\n");
    patch.append("}\n");
    return patch.toString();
  }

  /**
   * This check and the one in getStepFinishedPatch test testStep against two different types. So
   * when both snippets sit in the same send method, a TestStepFinished event reaches at most one
   * of hookFinished and stepFinished.
   */
  public static String getPatchForHookFinished() {
    StringBuilder patch = new StringBuilder();
    patch.append("{\n");
    patch.append("    try {\n");
    patch.append("        if ($1 instanceof cucumber.api.event.TestStepFinished\n");
    patch.append("                && ((cucumber.api.event.TestStepFinished) $1).testStep instanceof cucumber.api.HookTestStep) {\n");
    patch.append("            cucumber.api.event.TestStepFinished bsHookFinishedEvent = (cucumber.api.event.TestStepFinished) $1;\n");
    patch.append("            java.util.HashMap bsHookFinishedData = new java.util.HashMap();\n");
    patch.append("            bsHookFinishedData.put(\"hookStep\", bsHookFinishedEvent.testStep);\n");
    patch.append("            bsHookFinishedData.put(\"testCase\", bsHookFinishedEvent.getTestCase());\n");
    patch.append("            bsHookFinishedData.put(\"hookResult\", bsHookFinishedEvent.result);\n");
    patch.append("            " + LISTENER + ".hookFinished(bsHookFinishedData);\n");
    patch.append("        }\n");
    patch.append("    } catch (java.lang.Throwable bsHookFinishedError) {\n");
    patch.append("        " + LOG_ERROR + "(bsHookFinishedError);\n");
    patch.append("    }\n");
    patch.append("}\n");
    return patch.toString();
  }
}
