package com.browserstack.junit4;

import com.browserstack.utils.UtilityMethods;

/**
 * Generates the Javassist source that feeds JUnit 4 RunNotifier events, Parameterized runners and
 * FrameworkMethod failures to Junit4ExecutionListener. The source refers to classes by their fully
 * qualified names and uses no generics, autoboxing or enhanced for loops.
 *
 * The RunNotifier patches declare a local HashMap named data that the caller's appended code passes
 * to Junit4ExecutionListener, so data is declared outside the try block; when reading the event
 * fails, data stays without "isTest" and the listener ignores it. Keys: isTest (Boolean),
 * className, methodName, displayName, originalClassObject (Class), categoryAnnotation (ArrayList of
 * category class names), failure (Throwable), ignore (Boolean) and ignoreMessage.
 */
public class Junit4PatchUtils {

    // Description.getDisplayName() is "methodName(className)", the form JUnit itself parses.
    private static final String DISPLAY_NAME_PATTERN = "\"([\\\\s\\\\S]*)\\\\((.*)\\\\)\"";

    /**
     * For fireTestStarted and fireTestFinished ($1 is the Description). Up to 4.8 the class and
     * method are read from the display name, since older Descriptions lack getClassName,
     * getMethodName and getTestClass.
     */
    public static String getJunit4PatchForTest(boolean uptoJunit4_8) {
        StringBuilder sb = new StringBuilder();
        sb.append("java.util.HashMap data = new java.util.HashMap(); \n");
        sb.append("try { \n");
        sb.append("  org.junit.runner.Description _bStackDescription = $1; \n");
        sb.append(getDescriptionDataCode(uptoJunit4_8));
        sb.append(getCatchCode());
        return sb.toString();
    }

    /**
     * For fireTestFailure ($1 is the Failure): the test's data plus its exception under "failure".
     */
    public static String getPatchForFailedTest(boolean uptoJunit4_8) {
        StringBuilder sb = new StringBuilder();
        sb.append("java.util.HashMap data = new java.util.HashMap(); \n");
        sb.append("try { \n");
        sb.append("  org.junit.runner.Description _bStackDescription = $1.getDescription(); \n");
        sb.append(getDescriptionDataCode(uptoJunit4_8));
        // Stored as the Throwable itself, not its message.
        sb.append("  data.put(\"failure\", $1.getException()); \n");
        sb.append(getCatchCode());
        return sb.toString();
    }

    /**
     * For fireTestIgnored ($1 is the Description): marked "ignore", with the @Ignore reason of the
     * method, or else of its class, as "ignoreMessage".
     */
    public static String getPatchForIgnoredTest(boolean uptoJunit4_8) {
        StringBuilder sb = new StringBuilder();
        sb.append("java.util.HashMap data = new java.util.HashMap(); \n");
        sb.append("try { \n");
        sb.append("  org.junit.runner.Description _bStackDescription = $1; \n");
        sb.append(getDescriptionDataCode(uptoJunit4_8));
        sb.append("  data.put(\"ignore\", java.lang.Boolean.TRUE); \n");
        // The method's @Ignore is checked first, and the class's is used only when the method has
        // none.
        sb.append("  org.junit.Ignore _bStackIgnore = (org.junit.Ignore) _bStackDescription.getAnnotation(org.junit.Ignore.class); \n");
        sb.append("  if (_bStackIgnore == null && _bStackTestClass != null) { \n");
        sb.append("    _bStackIgnore = (org.junit.Ignore) _bStackTestClass.getAnnotation(org.junit.Ignore.class); \n");
        sb.append("  } \n");
        // An empty reason leaves ignoreMessage unset rather than storing "".
        sb.append("  if (_bStackIgnore != null && _bStackIgnore.value() != null && _bStackIgnore.value().length() > 0) { \n");
        sb.append("    data.put(\"ignoreMessage\", _bStackIgnore.value()); \n");
        sb.append("  } \n");
        sb.append(getCatchCode());
        return sb.toString();
    }

    /**
     * For fireTestAssumptionFailed ($1 is the Failure): JUnit skips such a test, so it is marked
     * "ignore" with the assumption's message as "ignoreMessage".
     */
    public static String getPatchForAssumptionFailure(boolean uptoJunit4_8) {
        StringBuilder sb = new StringBuilder();
        sb.append("java.util.HashMap data = new java.util.HashMap(); \n");
        sb.append("try { \n");
        sb.append("  org.junit.runner.Description _bStackDescription = $1.getDescription(); \n");
        sb.append(getDescriptionDataCode(uptoJunit4_8));
        sb.append("  data.put(\"ignore\", java.lang.Boolean.TRUE); \n");
        sb.append("  if ($1.getMessage() != null) { \n");
        sb.append("    data.put(\"ignoreMessage\", $1.getMessage()); \n");
        sb.append("  } \n");
        sb.append(getCatchCode());
        return sb.toString();
    }

    /**
     * Stores every parameter set of a Parameterized class, in order, under the class name, so
     * "test[N]" can be shown with its parameters. Up to 4.10 this runs after the Parameterized(Class)
     * constructor and reads the list its runners hold; later it runs after createRunnersForParameters,
     * whose first argument holds the parameter sets (a set that is a single value is wrapped in an
     * array). That method sits on Parameterized up to 4.12 and on Parameterized$RunnersFactory
     * after.
     */
    public static String getPatchForParameterizedTest(String junit4Version) {
        StringBuilder sb = new StringBuilder();
        sb.append("try { \n");
        sb.append("  java.util.ArrayList _bStackParams = new java.util.ArrayList(); \n");
        String testClassName;
        if (UtilityMethods.isComparableVersionSmall(junit4Version, "4.10")) {
            // Only the first runner is read. setAccessible lets the field be read whatever its
            // access modifier.
            sb.append("  if (this.runners != null && !this.runners.isEmpty()) { \n");
            sb.append("    java.lang.Object _bStackRunner = this.runners.get(0); \n");
            sb.append("    java.lang.reflect.Field _bStackParamsField = _bStackRunner.getClass().getDeclaredField(\"fParameterList\"); \n");
            sb.append("    _bStackParamsField.setAccessible(true); \n");
            sb.append("    _bStackParams.addAll((java.util.List) _bStackParamsField.get(_bStackRunner)); \n");
            sb.append("  } \n");
            testClassName = "getTestClass().getName()";
        } else {
            sb.append("  java.util.Iterator _bStackIterator = $1.iterator(); \n");
            sb.append("  while (_bStackIterator.hasNext()) { \n");
            sb.append("    java.lang.Object _bStackParam = _bStackIterator.next(); \n");
            // A primitive array cannot be cast to Object[], so new int[]{1,2} becomes one
            // parameter. A String[]{"a","b"} becomes two parameters, and null becomes {null}.
            sb.append("    if (_bStackParam != null && _bStackParam.getClass().isArray() && !_bStackParam.getClass().getComponentType().isPrimitive()) { \n");
            sb.append("      _bStackParams.add((java.lang.Object[]) _bStackParam); \n");
            sb.append("    } else { \n");
            sb.append("      _bStackParams.add(new java.lang.Object[] { _bStackParam }); \n");
            sb.append("    } \n");
            sb.append("  } \n");
            // The test class is read through a different expression depending on which class the
            // patch is inserted into.
            testClassName = UtilityMethods.isComparableVersionSmall(junit4Version, "4.12")
                    ? "getTestClass().getName()" : "this.testClass.getName()";
        }
        sb.append("  com.browserstack.junit4.Junit4ExecutionListener.storeParametersForTest(").append(testClassName).append(", _bStackParams); \n");
        sb.append(getCatchCode());
        return sb.toString();
    }

    /**
     * addCatch body for FrameworkMethod.invokeExplosively: reports the failed hook and rethrows.
     * The reflected method is in the field fMethod up to 4.11 and method after.
     */
    public static String getHookFailCatchCode(boolean uptoJunit4_11) {
        String fieldName = uptoJunit4_11 ? "fMethod" : "method";
        StringBuilder sb = new StringBuilder("{ \n")
                .append("   com.browserstack.junit4.Junit4ExecutionListener.hookFail(this.").append(fieldName).append(", (java.lang.Throwable) $e); \n")
                .append("   throw $e; \n")
                .append("}");
        return sb.toString();
    }

    /**
     * Fills data from the Description in _bStackDescription and declares _bStackTestClass (the
     * test class, or null). Categories of the method and of its class are read by annotation name,
     * since @Category does not exist before 4.8.
     */
    private static String getDescriptionDataCode(boolean uptoJunit4_8) {
        StringBuilder sb = new StringBuilder();
        sb.append("  data.put(\"isTest\", java.lang.Boolean.valueOf(_bStackDescription.isTest())); \n");
        sb.append("  data.put(\"displayName\", _bStackDescription.getDisplayName()); \n");
        sb.append("  java.lang.Class _bStackTestClass = null; \n");
        if (uptoJunit4_8) {
            // With no match, as for a suite Description like "com.Foo", the whole display name is
            // the class name and methodName stays unset.
            sb.append("  java.lang.String _bStackClassName = _bStackDescription.getDisplayName(); \n");
            sb.append("  java.util.regex.Matcher _bStackMatcher = java.util.regex.Pattern.compile(").append(DISPLAY_NAME_PATTERN).append(").matcher(_bStackClassName); \n");
            sb.append("  if (_bStackMatcher.matches()) { \n");
            sb.append("    data.put(\"methodName\", _bStackMatcher.group(1)); \n");
            sb.append("    _bStackClassName = _bStackMatcher.group(2); \n");
            sb.append("  } \n");
            sb.append("  data.put(\"className\", _bStackClassName); \n");
            sb.append("  try { \n");
            // initialize=false so loading the class runs no static initializers. Any failure
            // leaves the class null.
            sb.append("    _bStackTestClass = java.lang.Class.forName(_bStackClassName, false, java.lang.Thread.currentThread().getContextClassLoader()); \n");
            sb.append("  } catch (java.lang.Throwable _bStackNoClass) { \n");
            sb.append("    _bStackTestClass = null; \n");
            sb.append("  } \n");
        } else {
            sb.append("  if (_bStackDescription.getClassName() != null) { \n");
            sb.append("    data.put(\"className\", _bStackDescription.getClassName()); \n");
            sb.append("  } \n");
            sb.append("  if (_bStackDescription.getMethodName() != null) { \n");
            sb.append("    data.put(\"methodName\", _bStackDescription.getMethodName()); \n");
            sb.append("  } \n");
            sb.append("  _bStackTestClass = _bStackDescription.getTestClass(); \n");
        }
        sb.append("  if (_bStackTestClass != null) { \n");
        sb.append("    data.put(\"originalClassObject\", _bStackTestClass); \n");
        sb.append("  } \n");
        // Method annotations come first, then class annotations. The contains check below makes a
        // category named on both appear once.
        sb.append("  java.util.ArrayList _bStackAnnotations = new java.util.ArrayList(_bStackDescription.getAnnotations()); \n");
        sb.append("  if (_bStackTestClass != null) { \n");
        sb.append("    _bStackAnnotations.addAll(java.util.Arrays.asList(_bStackTestClass.getAnnotations())); \n");
        sb.append("  } \n");
        sb.append("  java.util.ArrayList _bStackCategories = new java.util.ArrayList(); \n");
        sb.append("  for (int _bStackI = 0; _bStackI < _bStackAnnotations.size(); _bStackI++) { \n");
        sb.append("    java.lang.annotation.Annotation _bStackAnnotation = (java.lang.annotation.Annotation) _bStackAnnotations.get(_bStackI); \n");
        sb.append("    if (\"org.junit.experimental.categories.Category\".equals(_bStackAnnotation.annotationType().getName())) { \n");
        // value() is called reflectively because Category is matched by name and never referenced
        // as a type.
        sb.append("      java.lang.Class[] _bStackCategoryClasses = (java.lang.Class[]) _bStackAnnotation.annotationType().getMethod(\"value\", new java.lang.Class[0]).invoke(_bStackAnnotation, new java.lang.Object[0]); \n");
        sb.append("      for (int _bStackJ = 0; _bStackJ < _bStackCategoryClasses.length; _bStackJ++) { \n");
        sb.append("        if (!_bStackCategories.contains(_bStackCategoryClasses[_bStackJ].getName())) { \n");
        sb.append("          _bStackCategories.add(_bStackCategoryClasses[_bStackJ].getName()); \n");
        sb.append("        } \n");
        sb.append("      } \n");
        sb.append("    } \n");
        sb.append("  } \n");
        // The key is absent, not an empty list, when there are no categories.
        sb.append("  if (!_bStackCategories.isEmpty()) { \n");
        sb.append("    data.put(\"categoryAnnotation\", _bStackCategories); \n");
        sb.append("  } \n");
        return sb.toString();
    }

    private static String getCatchCode() {
        // Errors are logged and swallowed so the patched JUnit method carries on. The code after
        // the try still runs with whatever data holds.
        return "} catch (java.lang.Throwable _bStackError) { \n"
                + "  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(_bStackError); \n"
                + "} \n";
    }
}
