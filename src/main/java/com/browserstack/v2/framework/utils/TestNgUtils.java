/*
 * Turns TestNG results into maps of reporting fields: name, tags, code, file path, scope chain and
 * data provider metadata. getTestDataFromResult builds the full map for a test. It reuses the
 * private suite-hierarchy walk for scopes and ends with addDataProvider, which may append
 * parameters to the stored name, so that call must come after the name is set.
 * getCommonDataFromResult returns only the scope fields and getBeforeClassData only the file
 * location. getTestResult turns numeric TestNG statuses into lowercase labels.
 */
package com.browserstack.v2.framework.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.TestNGUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.testng.ITestResult;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

public class TestNgUtils {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNgUtils.class);
  /**
   * Turns a dotted class name into a relative path, so com.x.MyTest becomes com/x/MyTest on
   * Unix-like systems.
   */
  private static final String fileSeparator = System.getProperty("file.separator");

  /**
   * Recurses upward through parent suites and returns the innermost suite first. A suite Child
   * inside Root yields [Child, Root], and null yields an empty list.
   */
  private static ArrayList<String> getSuiteHierarchy(XmlSuite suite) {
    ArrayList<String> suiteHierarchy = new ArrayList<>();
    if (suite == null) {
      return suiteHierarchy;
    }

    suiteHierarchy.add(suite.getName());
    suiteHierarchy.addAll(getSuiteHierarchy(suite.getParentSuite()));
    return suiteHierarchy;
  }

  public static HashMap<String, Object> getCommonDataFromResult(ITestResult result) {
    HashMap<String, Object> resultMap = new HashMap<>();
    resultMap.put("scope",
            result.getTestContext().getCurrentXmlTest().getSuite().getName() + "." +
                    result.getTestClass().getName()
    );
    // Reversed so scopes run from outermost to innermost, followed by the class: [Root, Child,
    // com.x.MyTest]. The single scope value is Child.com.x.MyTest.
    ArrayList<String> scopes = new ArrayList<>();
    ArrayList<String> suiteHierarchy = getSuiteHierarchy(result.getTestContext().getCurrentXmlTest().getSuite());
    Collections.reverse(suiteHierarchy);
    scopes.addAll(suiteHierarchy);
    scopes.add(result.getTestClass().getName().toString());
    resultMap.put("scopes", scopes);
    return resultMap;
  }

  public static HashMap<String, Object> getBeforeClassData(ITestResult result) {
    HashMap<String, Object> resultMap = new HashMap<>();

    String file = UtilityMethods.findFileMatcher(
            Paths.get(".").toAbsolutePath().normalize().toString(),
            result.getTestClass().getName().replace(".", fileSeparator)
    );

    if(file != null) {
      String pathString = file;
      // Strips the parent of the working directory plus the separator after it. With working
      // directory /home/u/proj, a match /home/u/proj/src/T.java becomes proj/src/T.java. When that
      // parent is the filesystem root, the path is kept whole.
      if (!fileSeparator.equalsIgnoreCase(Paths.get("../").toAbsolutePath().normalize().toString())) {
        pathString = pathString.replace(
                Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
      }
      // When no file matches, neither file_path nor location is set.
      resultMap.put("file_path", pathString);
      resultMap.put("location", pathString);
    }

    return resultMap;
  }

  public static HashMap<String, Object> getTestDataFromResult(ITestResult result) {
    HashMap<String, Object> resultMap = new HashMap<>();

    Method method = result.getMethod() != null ? result.getMethod().getConstructorOrMethod().getMethod() : null;
    Test annotation = method != null ? method.getAnnotation(Test.class) : null;
    String testName = annotation != null ? annotation.testName() : null;

    // The name comes from TestNG's test name, then the method name, then the XML test name. A
    // non-empty @Test testName is appended, as in login : Login works.
    String testResultName = result.getTestName() != null ? result.getTestName(): result.getName() != null ? result.getName(): result.getTestClass().getXmlTest().getName();
    testResultName += (testName != null && !testName.equals("")) ? " : " + testName: "";
    resultMap.put("name", testResultName);

    if(result.getMethod().getGroups().length > 0) {
      resultMap.put("tags", new ArrayList<>(Arrays.asList(result.getMethod().getGroups())));
    }
    
    resultMap.put("code", result.getMethod().getConstructorOrMethod().toString());

    UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());

    String file = UtilityMethods.findFileMatcher(
        Paths.get(".").toAbsolutePath().normalize().toString(),
        result.getTestClass().getName().replace(".", fileSeparator)
    );

    // A failure while trimming the path, such as substring on an empty result, is only logged and
    // leaves file_path and location unset.
    try {
      if (file != null) {
        String pathString = file;
        if (!fileSeparator.equalsIgnoreCase(Paths.get(".").toAbsolutePath().getParent().normalize().toString())) {
          pathString = pathString.replace(Paths.get(".").toAbsolutePath().getParent().normalize().toString(), "").substring(1);
        }

        resultMap.put("file_path", pathString);
        resultMap.put("location", pathString);
      }
    } catch (Exception error) {
      logger.debug("test file path resolution failed: {}", UtilityMethods.getStackTraceAsString(error));
    }

    resultMap.put("scope",
            result.getTestContext().getCurrentXmlTest().getSuite().getName() + "." +
            result.getTestClass().getName()
    );

    ArrayList<String> scopes = new ArrayList<>();
    ArrayList<String> suiteHierarchy = getSuiteHierarchy(result.getTestContext().getCurrentXmlTest().getSuite());
    Collections.reverse(suiteHierarchy);
    scopes.addAll(suiteHierarchy);
    scopes.add(result.getTestClass().getName());
    resultMap.put("scopes", scopes);

    // Runs last because it may extend the name stored above with the parameter list.
    addDataProvider(result, resultMap);

    return resultMap;
  }

  public static void addDataProvider(ITestResult result, HashMap<String, Object> resultMap) {
    Method method = result.getMethod().getConstructorOrMethod().getMethod();
    Test annotation = method.getAnnotation(Test.class);

    // Methods without @Test, such as configuration methods, get no data provider or parameter
    // data.
    if (annotation == null) {return;}

    String dataProviderName = annotation.dataProvider();
    Class<?> dataProviderClass = annotation.dataProviderClass();

    HashMap<String, String> testObservabilityOptions = SdkCLI.getInstance().getTestObservabilityOptions();
    // The testNameObjectDeserialize option defaults to true when absent. When true, the displayed
    // name uses destructured parameters.
    Boolean shouldDeserializeTestName = UtilityMethods.isTrue(
        testObservabilityOptions.getOrDefault(
            "testNameObjectDeserialize", "true"
        ));

    if(!dataProviderName.trim().isEmpty()) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("data_provider_name", annotation.dataProvider());

      // Object.class is TestNG's default for dataProviderClass, so the class is recorded only when
      // one was set explicitly.
      if (dataProviderClass != Object.class) {
        jsonObject.put("data_provider_class", dataProviderClass.getCanonicalName());
      }

      if (result.getParameters().length > 0) {
        ArrayList<Object> parameters = new ArrayList<>(Arrays.asList(result.getParameters()));
        ArrayList<?> destructuredDPParameters = TestNGUtils.getDestructuredDPParameters(parameters);

        // Destructured values are shown only when the option is on and the list is non-empty.
        // Parameters 1 and a give a name like login (1, a).
        String parametersDisplayed = (shouldDeserializeTestName && destructuredDPParameters.size() > 0 ?
            destructuredDPParameters : parameters).stream()
            .map(String::valueOf)
            .collect(Collectors.joining(", "));

        resultMap.put("name", resultMap.get("name") + String.format(" (%s)", parametersDisplayed));
      }

      resultMap.put("meta", jsonObject);

    } else if (result.getParameters().length > 0) {
      // Without a named data provider, parameters are still reported, and the meta object carries
      // the destructured list instead of provider names.
      JSONObject jsonObject = new JSONObject();

      ArrayList<Object> parameters = new ArrayList<>(Arrays.asList(result.getParameters()));
      ArrayList<?> destructuredDPParameters = TestNGUtils.getDestructuredDPParameters(parameters);

      jsonObject.put("parameters", destructuredDPParameters);

      // Unlike the named branch, this uses the destructured list whenever the option is on, even
      // if that list is empty.
      String parametersDisplayed = (shouldDeserializeTestName ?
          destructuredDPParameters : parameters).stream()
          .map(String::valueOf)
          .collect(Collectors.joining(", "));

      if (parametersDisplayed != null && !parametersDisplayed.equals("")) {
        resultMap.put("name", resultMap.get("name") + String.format(" (%s)", parametersDisplayed));
      }

      resultMap.put("meta", jsonObject);
    }
  }

  /**
   * Maps TestNG status integers to labels. Status 16 is reported as pending, and any code not
   * listed yields unknown_status.
   */
  public static String getTestResult(int status) {
    switch (status) {
      case -1:
        return "created";
      case 1:
        return "passed";
      case 2:
        return "failed";
      case 3:
        return "skipped";
      case 16:
        return "pending";
      case 4:
        return "success_percentage_failure";
      default:
        return "unknown_status";
    }
  }
}
