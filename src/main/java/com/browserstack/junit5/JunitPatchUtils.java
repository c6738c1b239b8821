/*
 * Builds Java source fragments for insertion into JUnit 5 engine methods, picking code by the
 * configured JUnit 5 version, plus two runtime helpers that the inserted code calls back into. The
 * fragments declare locals such as _bStackTestTags, _bStackClassName, _bStackMethod, scopes,
 * _bStackDisplayName and _bStackParentId. getExecutionStartedPatch and getExecutionFinishedPatch
 * then read those locals to call JunitExecutionListener, so the pieces must be joined in the order
 * those two methods use. Tokens such as $1, $e, this, context and dynamicTestExecutor stay as
 * plain text, so they must resolve in the method that receives the fragment.
 */
package com.browserstack.junit5;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;

// Generated patch code refers to classes by their fully qualified names
public class JunitPatchUtils {
    /**
     * Used only by setThrowable to report reflection failures.
     */
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(JunitPatchUtils.class);
    /**
     * JVM descriptor in internal form, with slashes and $ for the nested type, for a method taking
     * (JupiterEngineExecutionContext, Node.DynamicTestExecutor) and returning
     * JupiterEngineExecutionContext; getTestRetryPatch calls execute with exactly these two
     * arguments.
     */
    public static String EXECUTE_METHOD_SIGNATURE = "(Lorg/junit/jupiter/engine/execution/JupiterEngineExecutionContext;Lorg/junit/platform/engine/support/hierarchical/Node$DynamicTestExecutor;)Lorg/junit/jupiter/engine/execution/JupiterEngineExecutionContext;";
    public static boolean isVersionGreaterThan(String version) {
        // Compares the configured JUnit 5 version with the given one; whether an equal version
        // counts as larger is decided inside isComparableVersionLarge.
        return UtilityMethods.isComparableVersionLarge(BrowserStackConfig.getInstance().getJunit5Version(), version);
    }

    public static String getClassDescriptorClass() {
        // Returns a slash-separated internal class name: ClassBasedTestDescriptor for versions
        // past 5.6.0, ClassTestDescriptor otherwise.
        if (isVersionGreaterThan("5.6.0")) {
            return "org/junit/jupiter/engine/descriptor/ClassBasedTestDescriptor";
        }
        return "org/junit/jupiter/engine/descriptor/ClassTestDescriptor";
    }

    public static String getAfterAllMethodName() {
        // Name prefix of the synthetic lambda method to look for: lambda$invokeAfterAllMethods
        // past 5.1.0, lambda$null for older versions.
        if (isVersionGreaterThan("5.1.0")) {
            return "lambda$invokeAfterAllMethods";
        }
        return "lambda$null";
    }

    public static String getHookFailCatchCode() {
        // Body for a catch handler: it reports the caught $e through hookFail with a null first
        // argument, then rethrows it so the original failure still propagates.
        StringBuilder sb = new StringBuilder("{ \n")
                .append("   com.browserstack.junit5.JunitExecutionListener.hookFail((Object) null, (java.lang.Throwable) $e); \n" + "   throw $e; \n")
                .append("}");
        return sb.toString();
    }

    /**
     * The fragment starts at the parent of descriptorVar, not the test itself, and climbs to the
     * root, so scopes is ordered innermost first. For a test in Inner nested in Outer, it gives
     * [Inner, Outer]. It skips TestFactory and TestTemplate descriptors, and any node that is a
     * container with no source and is not a test, which is how the engine root is left out. Each
     * debug log sits in its own try/catch, so a logging failure cannot stop collection. The locals
     * leaf and scopes are unprefixed, so the host method must not already declare them.
     */
    public static String getScopesPatchCode(String descriptorVar) {
        StringBuilder sb = new StringBuilder()
                // Retrieve TestDescriptor parent
                .append( "   org.junit.platform.engine.TestDescriptor leaf = " + descriptorVar + ".getParent().orElse(null); \n")

                // Initialize the scopes list
                .append("   java.util.ArrayList/*<java.lang.String>*/\n scopes = new java.util.ArrayList/*<java.lang.String>*/(); \n")

                // --- DIAGNOSTIC: log before walking ---
                .append("   try { \n")
                .append("       com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: getScopesPatchCode start for test: \" + " + descriptorVar + ".getDisplayName() + \", parentPresent=\" + " + descriptorVar + ".getParent().isPresent()); \n")
                .append("   } catch (Throwable _e) { \n")
                .append("       com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_e); \n")
                .append("   } \n")
                .append("   int _bStackScopeIndex = 0; \n")

                // Get the list of parent containers
                .append("   while (leaf != null) { \n")

                // Skip dynamic/factory test containers
                .append("       java.lang.String tdClassName = leaf.getClass().getName(); \n")
                // --- DIAGNOSTIC: log every node we visit ---
                .append("       try { \n")
                .append("           com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: scope[\" + _bStackScopeIndex + \"] class=\" + tdClassName + \", displayName=\" + leaf.getDisplayName()); \n")
                .append("       } catch (Throwable _e) { \n")
                .append("           com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_e); \n")
                .append("       } \n")
                .append("       if (!tdClassName.equals(\"org.junit.jupiter.engine.descriptor.TestFactoryTestDescriptor\") && !tdClassName.equals(\"org.junit.jupiter.engine.descriptor.TestTemplateTestDescriptor\")) { \n")
                // --- DIAGNOSTIC: log isContainer/isEngineDescriptor for non-skipped nodes ---
                .append("           boolean _bStackIsEngineDescriptor = leaf.isContainer() && !leaf.getSource().isPresent() && !leaf.isTest(); \n")
                .append("           try { \n")
                .append("               com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: scope[\" + _bStackScopeIndex + \"] isRoot=\" + leaf.isRoot() + \", isContainer=\" + leaf.isContainer() + \", isEngineDescriptor=\" + _bStackIsEngineDescriptor); \n")
                .append("           } catch (Throwable _e) { \n")
                .append("               com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_e); \n")
                .append("           } \n")
                // Skip the engine descriptor only
                .append("           if (!_bStackIsEngineDescriptor) { \n")
                .append("               scopes.add(leaf.getDisplayName()); \n")
                // --- DIAGNOSTIC: log added scope ---
                .append("               try { \n")
                .append("                   com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: scope[\" + _bStackScopeIndex + \"] ADDED: \" + leaf.getDisplayName()); \n")
                .append("               } catch (Throwable _e) { \n")
                .append("                   com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_e); \n")
                .append("               } \n")
                .append("           } else { \n")
                // --- DIAGNOSTIC: log skipped scope ---
                .append("               try { \n")
                .append("                   com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: scope[\" + _bStackScopeIndex + \"] SKIPPED (EngineDescriptor): \" + leaf.getDisplayName()); \n")
                .append("               } catch (Throwable _e) { \n")
                .append("                   com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_e); \n")
                .append("               } \n")
                .append("           } \n")
                .append("       } else { \n")
                // --- DIAGNOSTIC: log skipped dynamic/factory descriptor ---
                .append("           try { \n")
                .append("               com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: scope[\" + _bStackScopeIndex + \"] SKIPPED (TestFactory/Template): \" + leaf.getDisplayName()); \n")
                .append("           } catch (Throwable _e) { \n")
                .append("               com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_e); \n")
                .append("           } \n")
                .append("       } \n")
                .append("       leaf = leaf.getParent().orElse(null); \n")
                .append("       _bStackScopeIndex++; \n")
                .append("   } \n")

                // --- DIAGNOSTIC: log final scopes ---
                .append("   try { \n")
                .append("       if (scopes.isEmpty()) { \n")
                .append("           com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: scopes EMPTY after collection for test: \" + " + descriptorVar + ".getUniqueId().toString()); \n")
                .append("       } else { \n")
                .append("           com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: final scopes (bottom-up, size=\" + scopes.size() + \"): \" + scopes.toString()); \n")
                .append("       } \n")
                .append("   } catch (Throwable _e) { \n")
                .append("       com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_e); \n")
                .append("   } \n");

        // _bStackScopeIndex in the logs counts every visited node, skipped ones included, so it
        // gives the height above the test and not the position in scopes.
        return sb.toString();
    }

    /**
     * The fragment sets _bStackParentDisplayName only for test nodes that have a parent, and
     * leaves it null for containers. Only template invocations and dynamic tests get the parent
     * name prepended with a space: parent "add(int)" and invocation "[1] 2" give "add(int) [1] 2".
     */
    public static String getDisplayNamePatchCode(String descriptorVar) {
        BrowserStackConfig bstackConfig = BrowserStackConfig.getInstance();
        String junit5Version = bstackConfig.getJunit5Version();
        StringBuilder sb = new StringBuilder()
                .append("   java.lang.String _bStackDisplayName = " + descriptorVar + ".getDisplayName(); \n")
                .append("   java.lang.String _bStackParentDisplayName = null; \n")
                .append("   org.junit.platform.engine.TestDescriptor _bStackTestParent = " + descriptorVar + ".getParent().orElse(null); \n")
                .append("   if (" + descriptorVar + ".isTest() && _bStackTestParent != null) { \n")
                .append("       _bStackParentDisplayName = _bStackTestParent.getDisplayName(); \n");

        // Past 5.5.0 the fragment checks only the type of the last unique-id segment. Older
        // versions search the whole unique-id string, which also matches when an ancestor segment
        // has those words.
        if (UtilityMethods.isComparableVersionLarge(junit5Version, "5.5.0")) {
            sb.append("       boolean _bStackTestTemplate = \"test-template-invocation\".equals(" + descriptorVar + ".getUniqueId().getLastSegment().getType()); \n")
              .append("       boolean _bStackDynamicTest = \"dynamic-test\".equals(" + descriptorVar + ".getUniqueId().getLastSegment().getType()); \n");
        } else {
            sb.append("       java.lang.String _bStackUniqueIdStr = " + descriptorVar + ".getUniqueId().toString(); \n")
              .append("       boolean _bStackTestTemplate = _bStackUniqueIdStr != null && _bStackUniqueIdStr.contains(\"test-template-invocation\"); \n" + "       boolean _bStackDynamicTest = _bStackUniqueIdStr != null && _bStackUniqueIdStr.contains(\"dynamic-test\"); \n");
        }
        sb.append("       if (_bStackTestTemplate || _bStackDynamicTest) { \n")
          .append("           _bStackDisplayName = _bStackParentDisplayName + \" \" + _bStackDisplayName; \n")
          .append("       } \n")
          .append("   } \n");
        return sb.toString();
    }

    /**
     * The fragment empties this.selectors and adds one selectUniqueId selector per failed id, in
     * array order. An empty array leaves the selectors empty. Each id is pasted as-is between
     * quotes in the generated source.
     */
    public static String getRerunTestsPatchCode(String[] failedTestIds) {
        StringBuilder sb = new StringBuilder(" this.selectors.clear(); \n");
        for (String failedTestId: failedTestIds) {
            sb.append(" this.selectors.add(org.junit.platform.engine.discovery.DiscoverySelectors.selectUniqueId(\"" + failedTestId + "\")); \n");
        }
        return sb.toString();
    }

    /**
     * Sets the {@code throwable} field of the given throwable collector to {@code null} using reflection.
     */
    public static void setThrowableNull(Object throwableCollector) {
        // Clears the stored failure by writing null through setThrowable.
        setThrowable(throwableCollector, null);
    }

    /**
     * Writes the field named throwable, found by ReflectionUtils.setFieldValueRecursively on the
     * collector object. Any exception is logged at debug level and swallowed, so the caller
     * carries on without knowing whether the write took effect.
     */
    public static void setThrowable(Object throwableCollector, Throwable throwable) {
        try {
            ReflectionUtils.setFieldValueRecursively(throwableCollector, "throwable", throwable);
        } catch (Exception e) {
            logger.debug(new StringBuilder().append("Exception in setting throwable value ").append(UtilityMethods.getStackTraceAsString(e)).toString());
        }
    }

    // Retrieve Test’s class for which execution started along with the Method
    public static String getClassAndMethodPatchCode(String descriptorVar) {
        BrowserStackConfig bstackConfig = BrowserStackConfig.getInstance();
        String junit5Version = bstackConfig.getJunit5Version();
        // Both _bStackClassName and _bStackMethod stay null unless the source is a MethodSource,
        // for example for class-level containers.
        StringBuilder sb = new StringBuilder()
                .append("  org.junit.platform.engine.TestSource _bStackTestSource = " + descriptorVar + ".getSource().orElse(null); \n ")
                .append("  java.lang.String _bStackClassName = null; \n"
                        + "   java.lang.reflect.Method _bStackMethod = null; \n ")
                // Logic to retrieve Class Name & Method Name

                .append("  if (_bStackTestSource instanceof org.junit.platform.engine.support.descriptor.MethodSource) { \n"
                        + "       _bStackClassName = ((org.junit.platform.engine.support.descriptor.MethodSource) _bStackTestSource).getClassName(); \n ");

        // Past 5.7.0 the fragment takes the Method straight from MethodSource.getJavaMethod. Older
        // versions rebuild it from the class name, method name and parameter-type string through
        // resolveTestMethod. In that case any Throwable is logged, and _bStackMethod stays null.
        if (UtilityMethods.isComparableVersionLarge(junit5Version, "5.7.0")) {
            sb.append("      _bStackMethod = ((org.junit.platform.engine.support.descriptor.MethodSource) _bStackTestSource).getJavaMethod(); \n");
        } else {
            sb.append("      try { \n")
              .append("          org.junit.platform.engine.support.descriptor.MethodSource _bStackMethodSource = (org.junit.platform.engine.support.descriptor.MethodSource) _bStackTestSource; \n")
              .append("          _bStackMethod = com.browserstack.utils.ObservabilityUtilityMethods.resolveTestMethod( \n"
                      + "              _bStackMethodSource.getClassName(), \n").append("              _bStackMethodSource.getMethodName(), \n"
                              + "              _bStackMethodSource.getMethodParameterTypes()); \n").append("      } catch (java.lang.Throwable _bStackEx) { \n" + "          com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_bStackEx); \n")
              .append("      } \n");
        }
        // Closes the MethodSource if opened above; the version branch only fills in its body.
        sb.append("  } \n ");
        return sb.toString();
    }

    /**
     * Each tag is turned into a String with toString and copied into a fresh list; a descriptor
     * with no tags yields an empty list. The loop index i is unprefixed, so it must not clash with
     * a local in the host method.
     */
    public static String getTestTagsPatchCode(String descriptorVar) {
        StringBuilder sb = new StringBuilder("    java.util.ArrayList/*<java.lang.String>*/ _bStackTestTags = new java.util.ArrayList/*<java.lang.String>*/();\n")
                .append("    java.lang.Object[] _bStackTestTagsArray = " + descriptorVar + ".getTags().toArray();\n")
                .append("    for(int i=0;i<_bStackTestTagsArray.length;i++) {\n")
                .append("        _bStackTestTags.add(_bStackTestTagsArray[i].toString());\n")
                .append("    }\n");
        return sb.toString();
    }

    /**
     * _bStackParentId stays null for a root descriptor that has no parent.
     */
    public static String getParentIdPatchCode(String descriptorVar) {
        StringBuilder sb = new StringBuilder()
                .append("  org.junit.platform.engine.TestDescriptor _bStackParent = " + descriptorVar + ".getParent().orElse(null); \n ")
                .append("  java.lang.String _bStackParentId = null; \n"
                        + "   if (_bStackParent != null) { \n ").append("      _bStackParentId = _bStackParent.getUniqueId().toString(); \n" + "   } \n ");
        return sb.toString();
    }

    /**
     * Order matters: tags, class and method, scopes and display name each declare locals that the
     * final executionStarted call reads. Because the fragment declares _bStackTestDescriptor
     * itself, the host method must not already have a local with that name.
     */
    public static String getExecutionStartedPatch(String descriptorVar) {
        StringBuilder sb = new StringBuilder()
                .append("  org.junit.platform.engine.TestDescriptor _bStackTestDescriptor = " + descriptorVar + "; \n")
                // Tags
                .append(getTestTagsPatchCode(descriptorVar))
                // Retrieve Test’s class for which execution started
                .append( getClassAndMethodPatchCode(descriptorVar) )
                // Retrieve Test’s Scopes
                .append( getScopesPatchCode(descriptorVar) )
                // Retrieve Test’s display name
                .append( getDisplayNamePatchCode(descriptorVar))
                // Logic to compose and call listener method
                .append("  com.browserstack.junit5.JunitExecutionListener.executionStarted(_bStackTestDescriptor.isTest(), _bStackTestDescriptor.getUniqueId().toString(), _bStackDisplayName, _bStackClassName, _bStackTestTags, _bStackMethod, scopes, (java.lang.Object) _bStackTestDescriptor, _bStackParentDisplayName); \n " );
        return sb.toString();
    }

    /**
     * With captureTestResult false no testExecutionResult is declared, so the host method must
     * already provide a variable of that name. With true, the result is built from $1's throwable
     * collector according to the version.
     */
    public static String getExecutionFinishedPatch(boolean captureTestResult, String descriptorVar) {
        StringBuilder sb = new StringBuilder();
        if (captureTestResult) {
            // Past 5.6.0 toTestExecutionResult is called directly; past 5.3.0 it is called through
            // reflection with invokePrivateMethodRecursively. Older versions rebuild the result by
            // hand: no throwable means successful, TestAbortedException means aborted, anything
            // else means failed.
            if (isVersionGreaterThan("5.6.0")) {
                sb.append(" org.junit.platform.engine.TestExecutionResult testExecutionResult = $1.getThrowableCollector().toTestExecutionResult();");
            } else if (isVersionGreaterThan("5.3.0")) {
                sb.append(" org.junit.platform.engine.TestExecutionResult testExecutionResult = (org.junit.platform.engine.TestExecutionResult) com.browserstack.utils.ReflectionUtils.invokePrivateMethodRecursively($1.getThrowableCollector(), \"toTestExecutionResult\"); \n");
            } else {
                sb.append(" org.junit.platform.engine.TestExecutionResult testExecutionResult = null; \n");
                sb.append(" java.lang.Throwable _bStackRetryThrowable = $1.getThrowableCollector().getThrowable(); \n");
                sb.append(" if (_bStackRetryThrowable == null) { \n");
                sb.append("   testExecutionResult =  org.junit.platform.engine.TestExecutionResult.successful(); \n");
                sb.append(" } else if (_bStackRetryThrowable instanceof org.opentest4j.TestAbortedException){ \n");
                sb.append("   testExecutionResult =  org.junit.platform.engine.TestExecutionResult.aborted(_bStackRetryThrowable); \n");

                sb.append(" } else {\n");
                sb.append("   testExecutionResult =  org.junit.platform.engine.TestExecutionResult.failed(_bStackRetryThrowable);");
                sb.append(" }");
            }
        }
        // _bStackTestStatus is the enum constant's name, such as SUCCESSFUL, ABORTED or FAILED;
        // _bStackThrowable is null when the result carries none.
        sb.append("  org.junit.platform.engine.TestDescriptor _bStackTestDescriptor = " + descriptorVar + "; \n")
          // Extract the test execution status
          .append("  java.lang.String _bStackTestStatus = testExecutionResult.getStatus().toString(); \n"
                   + "   java.lang.Throwable _bStackThrowable = testExecutionResult.getThrowable().orElse(null); \n " )
          .append(getParentIdPatchCode(descriptorVar ))
          // Logic to compose and call listener method
          .append("  com.browserstack.junit5.JunitExecutionListener.executionFinished(_bStackTestDescriptor.isTest(), _bStackTestDescriptor.getUniqueId().toString(), _bStackParentId, _bStackTestStatus, (java.lang.Throwable) _bStackThrowable); \n " );
        return sb.toString();
    }

    /**
     * When the context's collector holds a failure and shouldRetry approves this test's id, the
     * fragment first reports the failed attempt as finished. It then marks a retry boundary and
     * reports a new start, so the listener sees the attempts in sequence. The collector is cleared
     * before execute runs again so the old failure does not leak into the new attempt. The rerun
     * passes through the same patched execute, so each further failure asks shouldRetry again. The
     * value returned by the inner execute call is discarded.
     */
    public static String getTestRetryPatch() {
        StringBuilder sb  = new StringBuilder();

        sb.append(" if (!context.getThrowableCollector().isEmpty()) {\n"
                + "     com.browserstack.utils.UtilityMethods.logFromPatch(\"Junit5: Test failed, checking for retry \");\n").
        append("     if (com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().shouldRetry(this.getUniqueId().toString())) {\n").
        append("         com.browserstack.utils.UtilityMethods.logFromPatch(\"Junit5: Retrying test - \");\n").
        append(getExecutionFinishedPatch(true, "this")).
        append("         com.browserstack.junit5.JunitExecutionListener.markRetryBoundary(this.getUniqueId().toString());\n").
        append(getExecutionStartedPatch("this")).
        // Clear the failure held by the context's ThrowableCollector before executing the test again
        append("         com.browserstack.junit5.JunitPatchUtils.setThrowableNull(context.getThrowableCollector());\n").
        append("         this.execute(context, dynamicTestExecutor);\n").
        append("     } \n" + " } \n");


        return sb.toString();
    }

    /**
     * If the orchestration check reports the build aborted, the fragment stores a
     * TestAbortedException in $1's collector and throws it. TestAbortedException is a
     * RuntimeException, so the catch(Exception) block sees it too, and the instanceof test
     * rethrows it. Any other exception from the check is only logged, so a failing check does not
     * stop the test.
     */
    public static String getAbortBuildOnFailurePatch() {
        StringBuilder sb  = new StringBuilder();

        sb.append("try {  if (com.browserstack.testOrchestration.TestOrchestrationUtils.getInstance().isBuildAbortedOnFailure(true).booleanValue()) {\n").
        append("    org.opentest4j.TestAbortedException abortedException = new org.opentest4j.TestAbortedException(\"Failure count breached max failures. Test suite stopped.\");\n" + "    com.browserstack.junit5.JunitPatchUtils.setThrowable($1.getThrowableCollector(), abortedException);\n").
        append("    throw abortedException;\n").
        append("  }\n").
        append("} catch(Exception e) {\n").
        append("  if (e instanceof org.opentest4j.TestAbortedException) {\n").
        append("    com.browserstack.patch.PatchUtils.LOGGER.debug(\"Junit5: Skipping Test \");\n").
        append("    throw e;\n").
        append("  }\n").
        append("  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);").
        append("}\n");

        // The fragment wraps its code in its own try block, so it can be inserted without an
        // enclosing handler.
        return sb.toString();
    }
}
