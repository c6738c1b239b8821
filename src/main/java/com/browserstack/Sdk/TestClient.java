package com.browserstack.Sdk;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.VanillaJavaFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.module.AccessibilityModule;
import com.browserstack.v2.module.ObservabilityModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

/**
 * Manual test lifecycle management client for vanilla java-generic tests
 * 
 * <p>
 * Provides simple methods for setting test metadata and managing the test
 * lifecycle.
 * 
 * <p>
 * Basic usage:
 * 
 * <pre>{@code
 * TestClient client = new TestClient();
 * client.setTestName("my-test");
 * client.setTestHierarchy(Arrays.asList("MyClass", "myTestMethod"));
 * client.setFilePath("src/test/java/com/example/MyClass.java");
 * client.start();
 * 
 * // Test code here...
 * 
 * client.finish(true); // or finish(false, errorMsg, throwable)
 * }</pre>
 */
public class TestClient {

	private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestClient.class);

	private final BrowserStackConfig config;
	private final ServiceInterface reporter;
	private final Integer threadId;

	// Test data fields - set manually by developer
	private String testName;
	private List<String> scopes;
	private String filePath;
	private String vcFilePath;

	// Test state
	private TestData testData;
	private Instant startedAt;
	private boolean started = false;
	private boolean finished = false;

	/**
	 * Constructor for TestClient
	 * 
	 * <p>
	 * This creates a test client with no default values. All metadata must be
	 * explicitly set by the developer:
	 * <ul>
	 * <li>setTestName(name) - Name of the test (mandatory)</li>
	 * <li>setTestHierarchy(List<String> scope) - Hierarchical description (mandatory)</li>
	 * <li>setFilePath(String filePath) - Path to the test file (mandatory)</li>
	 * </ul>
	 */
	public TestClient() {
		this.config = BrowserStackConfig.getInstance();
		this.reporter = Listener.getInstance();
		this.threadId = UtilityMethods.getCurrentThreadId();

		// Initialize with null values - developer must set these
		this.testName = null;
		this.scopes = null;
		this.filePath = null;
		this.vcFilePath = null;

		logger.debug("TestClient: Created instance on thread {} - MUST set testName, scopes, and filePath before start()", threadId);
	}

	/**
	 * Set the test name (mandatory field for Test Reporting feature)
	 * 
	 * @param testName Test name (cannot be null or empty)
	 * @return TestClient for method chaining
	 */
	public TestClient setTestName(String testName) {
		// Invalid input is logged and ignored, and any earlier value is kept. Valid names are
		// trimmed before they are stored.
		if (testName == null || testName.trim().isEmpty()) {
			logger.error("Test name cannot be null or empty - this is a mandatory field for Test Reporting feature");
			return this;
		}
		this.testName = testName.trim();
		logger.debug("TestClient: Set mandatory testName to: '{}'", this.testName);
		
		Map<String, Object> customData = new HashMap<>();
		customData.put("sessionName", this.testName);
		customData.put("testName", this.testName);
		
		SdkCLI cli = SdkCLI.getInstance();
		// The INIT_TEST PRE event is sent only when the CLI is running. Calling this again sends
		// another event.
		if (cli.isRunning()) {
			cli.getTestFramework().trackEvent(TestFrameworkState.INIT_TEST, HookState.PRE, customData);
		}
		
		return this;
	}

	/**
	 * Set the test hierarchy scopes (mandatory field for Test Reporting feature)
	 * 
	 * @param scopes List of hierarchical descriptions (cannot be null or empty)
	 * @return TestClient for method chaining
	 */
	public TestClient setTestHierarchy(List<String> scopes) {
		if (scopes == null || scopes.isEmpty()) {
			logger.error("TestHierarchy cannot be null or empty - this is a mandatory field for Test Reporting feature");
			return this;
		}
		// A copy is stored, so later changes to the caller's list do not affect the reported
		// scope.
		this.scopes = new ArrayList<>(scopes);
		logger.debug("TestClient: Set mandatory testHierarchy to: {}", this.scopes);
		return this;
	}

	/**
	 * Set the file path (mandatory field for Test Reporting feature)
	 * 
	 * @param filePath Path to the test file (cannot be null or empty)
	 * @return TestClient for method chaining
	 */
	public TestClient setFilePath(String filePath) {
		if (filePath == null || filePath.trim().isEmpty()) {
			logger.warn("FilePath is Empty.");
			return this;
		}
		this.filePath = filePath.trim();
		logger.debug("TestClient: Set mandatory filePath to: '{}'", this.filePath);
		return this;
	}

	/**
	 * Set the vcFilePath for VCS
	 * 
	 * @param vcFilePath Path to test file relative to the working directory (optional)
	 * @return TestClient for method chaining
	 */
	public TestClient setVcFilePath(String vcFilePath) {
		// Not trimmed or validated. A null value keeps the absolute path chosen by the detection
		// logic in createTestData.
		this.vcFilePath = vcFilePath;
		logger.debug("TestClient: Set custom vcFilePath to: '{}'", this.vcFilePath);
		return this;
	}

	/**
	 * Start the test lifecycle
	 * 
	 * <p>
	 * This method validates required fields, creates TestData, and sends a
	 * TestRunStarted event. Must be called after setting testName, scopes, and
	 * filePath manually.
	 * 
	 * <p>
	 * Required fields:
	 * <ul>
	 * <li>testName - must be set with setTestName()</li>
	 * <li>scopes - must be set with setTestHierarchy()</li>
	 * <li>filePath - must be set with setFilePath()</li>
	 * </ul>
	 */
	public void start() {
		// Starting twice only logs a warning and then proceeds. TestData is rebuilt and a second
		// started event is sent.
		if (started) {
			logger.warn("Test '" + testName + "' has already been started");
		}

		// Validate required fields are set
		if (this.testName == null || this.testName.trim().isEmpty()) {
			logger.error(
					"TestName must be set before calling start() - use setTestName() - this is a mandatory field for Test Reporting feature");
		}
		if (this.scopes == null || this.scopes.isEmpty()) {
			logger.error(
					"TestHierarchy must be set before calling start() - use setTestHierarchy() - this is a mandatory field for Test Reporting feature");
		}
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			logger.error(
					"FilePath must be set before calling start() - use setFilePath() - this is a mandatory field for Test Reporting feature");
		}

		// Detect caller information for scalable file path discovery
		CallerInfo callerInfo = detectCaller();
		logger.debug("TestClient: Detected caller - class: '{}', source file: '{}'", 
				callerInfo.className, callerInfo.sourceFile);
		
		// Extract method body from source code instead of using reflection
		String methodBody = readMethodBodyFromFile(callerInfo.sourceFile);
		if (methodBody != null) {
			logger.info("TestClient: Extracted method body from source file:");
			logger.info("Method Body: {}", methodBody);
		} else {
			logger.debug("TestClient: Could not extract method body from file");
		}

		try {
			logger.debug("TestClient: Starting test '{}' with scopes: {} and filePath: '{}'", testName, scopes,
					filePath);

			// Without a Test Reporting session the test is marked as started right away
			if (!config.isTestOpsSession()) {
				logger.debug("TestClient: Observability not enabled, skipping test start");
				started = true;
			}

			// Create test data for TestRunStarted event
			this.testData = createTestData(methodBody, callerInfo);
			this.startedAt = Instant.now();

			// Send TestRunStarted event
			try {
				logger.debug("TestClient: Sending TestRunStarted event for '{}'", testName);
				Map<String, Object> startedEventData = testData.startedEventData();
				logger.info("TestClient: TestRunStarted event data: {}", startedEventData);
				SdkCLI cli = SdkCLI.getInstance();
				// Any active CLI path takes precedence over the in-process reporter. Exactly one
				// of the two receives the event.
				if (cli.isRunning() || cli.isModuleLoaded(ObservabilityModule.class) || cli.isModuleLoaded(AccessibilityModule.class)) {
					cli.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.PRE, testData);
					started = true;
				} else {
					reporter.testStarted(testData);
				}
				logger.info("TestClient: TestRunStarted sent successfully for '{}'", testName);
			} catch (Exception e) {
				logger.error("TestClient: Failed to send TestRunStarted event for '{}': {}", testName, e.getMessage(),
						e);
			}

			// Set even when sending failed above, so finish() will still run its reporting and
			// cleanup.
			started = true;
			try {
				TestNgCurrentRemoteWebdriver tr = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(threadId);
				// Only a tracker with no status yet is marked. A status already set by the driver
				// side is left as it is.
				if (tr != null && tr.getSessionStatus() == null) {
					tr.setSessionStatus("in_progress");
					logger.debug("TestClient: marked tracker sessionStatus=in_progress for thread {}", threadId);
				}
			} catch (Throwable t) {
				logger.debug("TestClient: could not set in_progress sentinel: {}", t.getMessage());
			}

		} catch (Exception e) {
			logger.error("TestClient: Error starting test '{}': {}", testName, e.getMessage(), e);
		}
	}

	/**
	 * Finish the test lifecycle
	 * 
	 * @param passed       true if test passed, false if failed
	 * @param errorMessage Error message for failed tests (optional, can be null)
	 * @param throwable    Exception/throwable for failed tests (optional, can be
	 *                     null)
	 */
	public void finish(boolean passed, String errorMessage, Throwable throwable) {
		// Both guards only log. finish() always proceeds, and a second call sends a second
		// finished event.
		if (!started) {
			logger.error("Test '" + testName + "' has not been started yet on Test Reporting and Analytics dashboard");
		}
		if (finished) {
			logger.error("Test '" + testName + "' has already been finished");
		}

		try {
			logger.debug("TestClient: Finishing test '{}' with result: {}", testName, passed ? "PASSED" : "FAILED");

			Instant finishedAt = Instant.now();
			// A duration of 0 is used when start() never set startedAt. For example, start at
			// ...1000 ms and finish at ...3500 ms gives 2500.
			long duration = startedAt != null ? finishedAt.toEpochMilli() - startedAt.toEpochMilli() : 0;

			// Create result based on passed/failed status
			Result result;
			if (passed) {
				result = Result.passed();
			} else {
				result = Result.failed(throwable);
			}

			// Update test data with finish information
			testData.setResult(result).setFinishedAt(finishedAt).setDuration(duration);

			// Add logs from CLI post hooks to testData for TestRunFinished event
			try {
				SdkCLI cli = SdkCLI.getInstance();
				// Logs are attached only when the observability module is loaded, and only from
				// the POST hook of TEST for the current instance.
				if (cli.isModuleLoaded(ObservabilityModule.class)) {
					VanillaJavaFramework framework = (VanillaJavaFramework) cli.getTestFramework();
					TestFrameworkInstance currentInstance = framework.getCurrentTestInstance();
					List logs = VanillaJavaFramework.getLogEntries(currentInstance, TestFrameworkState.TEST, HookState.POST);
					if (logs != null && !logs.isEmpty()) {
						testData.setLogs(logs);
						logger.debug("TestClient: Attached {} logs to testData for TestRunFinished event", logs.size());
					} else {
						logger.debug("TestClient: No logs found to attach for TestRunFinished event");
					}
				}
			} catch (Exception e) {
				logger.error("TestClient: Error attaching logs to TestRunFinished event: {}", e.getMessage(), e);
			}

			// Send TestRunFinished event
			try {
				logger.debug("TestClient: Sending TestRunFinished event for '{}'", testName);
				// The event type is switched here because the same TestData object was created as
				// TestRunStarted.
				testData.setEventType("TestRunFinished");
				Map<String, Object> finishedEventData = testData.finishedEventData();
				logger.info("TestClient: TestRunFinished event data: {}", finishedEventData);
				SdkCLI cli = SdkCLI.getInstance();
				if (cli.isRunning() || cli.isModuleLoaded(ObservabilityModule.class) || cli.isModuleLoaded(AccessibilityModule.class)) {
					cli.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, testData);
				} else {
					reporter.testFinished(testData);
				}
				logger.info("TestClient: TestRunFinished sent successfully for '{}', result: {}, duration: {}ms",
						testName, result.getResult(), duration);
			} catch (Exception e) {
				logger.error("TestClient: Failed to send TestRunFinished event for '{}': {}", testName, e.getMessage(),
						e);
			}

			// Mark final Automate session status to match pass/fail result
			if (config != null && config.shouldPatch() && !config.shouldSkipSessionStatus()) {
				try {
					String status = passed ? "passed" : "failed";
					// The reason is empty for passes and for failures without a message.
					String reason = (!passed && errorMessage != null) ? errorMessage : "";
					TestNgCurrentRemoteWebdriver currentSessionTracker = BrowserStackDriverMap
							.getTestNgCurrentRemoteWebdriverHashMap().get(threadId);
					if (currentSessionTracker != null) {
						currentSessionTracker.setSessionStatus(status);
						if (!passed && errorMessage != null) {
							currentSessionTracker.setSessionErrorMessage(new ArrayList<>(Collections.singletonList(errorMessage)));
						}
						String sessionId = currentSessionTracker.getSessionId();
						if (sessionId != null && !sessionId.isEmpty()) {
							SeleniumMethodUtils.markSessionStatusRestApi(sessionId, reason, status);
						}
					}
				} catch (Throwable t) {
					logger.debug("TestClient: failed to mark final Automate session status: {}", t.getMessage());
				}
			}

		} catch (Exception e) {
			logger.error("TestClient: Error finishing test '{}': {}", testName, e.getMessage(), e);
		} finally {
			// Clean up CurrentTestMap (mimicking WebDriver behavior)
			clearCurrentTest();
			finished = true;
		}
	}

	/**
	 * Convenience method without error message or throwable
	 */
	public void finish(boolean passed) {
		finish(passed, null, null);
	}

	/**
	 * Convenience method for passed tests
	 */
	public void Pass() {
		finish(true, null, null);
	}

	/**
	 * Convenience method for failed tests with error message
	 */
	public void Fail(String errorMessage) {
		finish(false, errorMessage, null);
	}

	/**
	 * Convenience method for failed tests with throwable
	 */
	public void Fail(Throwable throwable) {
		// A null throwable is reported as the message "Test failed".
		finish(false, throwable != null ? throwable.getMessage() : "Test failed", throwable);
	}

	/**
	 * Getter methods for debugging and verification
	 */
	public String getTestName() {
		return testName;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isFinished() {
		return finished;
	}

	public Integer getThreadId() {
		return threadId;
	}

	public List<String> getScopes() {
		// Throws if called before setTestHierarchy succeeded, because scopes is still null then.
		return new ArrayList<>(scopes);
	}

	public String getFilePath() {
		return filePath;
	}

	public String getVcFilePath() {
		return vcFilePath;
	}

	/**
	 * Create TestData object for reporting
	 */
	private TestData createTestData(String methodBody, CallerInfo callerInfo) {
		TestData testData = new TestData();
		testData.setName(testName).setFramework("java-generic").setEventType("TestRunStarted").setStartedAt();

		// Smart file path detection - try automatic first, fall back to manual
		try {
			// A detected source file wins, then the class name, then the manual filePath. The
			// manual path is the only branch that depends on setFilePath().
			if (callerInfo.sourceFile != null) {
				// High confidence: Use detected source file
				logger.debug("TestClient: Using detected source file path: '{}'", callerInfo.sourceFile);
				testData.setFilePathFromAbsolutePath(callerInfo.sourceFile);
				logger.debug("TestClient: Source file path set successfully");
			} else if (callerInfo.className != null) {
				// Low confidence: Use TestData automatic discovery (may find .class)
				logger.debug("TestClient: Source file not found, trying automatic discovery for class: '{}'", callerInfo.className);
				testData.setFilePathFromClassName(callerInfo.className);
				logger.warn("TestClient: Using automatic discovery - may find .class instead of .java file");
			} else {
				// No caller info available, fall back to manual filePath
				logger.debug("TestClient: No caller info available, falling back to manual filePath");
				testData.setFilePath(filePath);
				try {
					testData.setAbsolutePath(Paths.get(filePath).toAbsolutePath().toString());
				} catch (Exception e) {
					logger.debug("TestClient: Could not compute absolute path for fallback: {}", e.getMessage());
				}
			}
			
			// If user provided vcFilePath explicitly, override the absolute path for VCS mapping
			if (vcFilePath != null) {
				try {
					// The custom path is resolved against the normalized working directory. For
					// example, cwd /w with tests/A.java gives /w/tests/A.java on a system that
					// uses / as separator.
					String cwd = Paths.get(".").toAbsolutePath().normalize().toString();
					String absoluteVcPath = cwd + File.separator + vcFilePath;
					testData.setAbsolutePath(absoluteVcPath);
					logger.debug("TestClient: Override with custom vcFilePath '{}'", vcFilePath);
				} catch (Exception e) {
					logger.debug("TestClient: Could not set custom vcFilePath: {}", e.getMessage());
				}
			}
		} catch (Exception e) {
			// Fallback to manual filePath if anything goes wrong
			logger.debug("TestClient: Error in file path setup, using manual filePath: {}", e.getMessage());
			// Any failure in path setup falls back to the manual filePath, which may itself be
			// null.
			testData.setFilePath(filePath);
		}

		testData.setScope(new ArrayList<>(scopes));

		String finalCode;
		if (methodBody != null && !methodBody.trim().isEmpty()) {
			finalCode = methodBody;
				logger.debug("TestClient: Using extracted method body ({} characters)", methodBody.length());
		} else {
			// Used when no body could be read. It embeds testName, so a missing name yields
			// "public void null() ...".
			finalCode = String.format("public void %s() { /* Vanilla Java test with WebDriver */ }", testName);
			logger.debug("TestClient: Using fallback generated test body");
		}
		testData.setCode(finalCode);

		// Build metadata with CBT status
		Map<String, Object> meta = buildMetadata();
		JSONObject metaJson = new JSONObject(meta);
		testData.setMeta(metaJson);

		logger.debug("TestClient: Created TestData with scopes: {}, filePath: '{}', vcFilePath: '{}'", scopes, filePath, vcFilePath);
		return testData;
	}

	/**
	 * Build metadata including CBT session status and browser details
	 */
	private Map<String, Object> buildMetadata() {
		Map<String, Object> meta = new HashMap<>();
		meta.put("test_framework", "java-generic");
		meta.put("manual_integration", true);
		meta.put("agent_version", config.getBrowserstackSDK());
		meta.put("test_type", "functional");

		// Extract CBT session info from patched WebDriver via BrowserStackDriverMap
		TestNgCurrentRemoteWebdriver currentDriver = BrowserStackDriverMap.getCurrentActiveDriverIncludingStatic();

		// Session data comes from the active driver on any thread, including static ones, not from
		// the tracker for threadId.
		if (currentDriver != null && currentDriver.getRemoteWebDriver() != null) {
		    try {
		        RemoteWebDriver driver = currentDriver.getRemoteWebDriver();
		        SessionId sessionId = driver.getSessionId();
		        
		        if (sessionId != null) {
		            meta.put("browserstack_session_id", sessionId.toString());
		            meta.put("cbt_session_linked", true);
		            logger.debug("TestClient: Extracted CBT session ID from patched driver: {}", sessionId.toString());
		            
		            // Add browser info from capabilities
		            try {
		                String browser = driver.getCapabilities().getBrowserName();
		                // The W3C capability names are tried first, then the legacy "version" and
		                // then "platform"/"os".
		                Object browserVersion = driver.getCapabilities().getCapability("browserVersion");
		                if (browserVersion == null) {
		                    browserVersion = driver.getCapabilities().getCapability("version");
		                }
		                Object platform = driver.getCapabilities().getCapability("platformName");
		                if (platform == null) {
		                    platform = driver.getCapabilities().getCapability("platform");
		                }
		                if (platform == null) {
		                    platform = driver.getCapabilities().getCapability("os");
		                }
		                
		                if (browser != null) meta.put("browser", browser.toString());
		                if (browserVersion != null) meta.put("browser_version", browserVersion.toString());
		                if (platform != null) meta.put("platform", platform.toString());
		                
		                logger.debug("TestClient: Extracted browser info from patched driver - {}/{}/{}", 
		                    browser, browserVersion, platform);
		            } catch (Exception capEx) {
		                logger.debug("TestClient: Could not extract browser capabilities from patched driver: {}", capEx.getMessage());
		            }
		        } else {
		            // cbt_session_linked is always present in the metadata: true only when a
		            // session id was read.
		            meta.put("cbt_session_linked", false);
		            logger.debug("TestClient: No session ID available from patched WebDriver");
		        }
		    } catch (Exception e) {
		        meta.put("cbt_session_linked", false);
		        logger.debug("TestClient: Error extracting CBT session info from patched driver: {}", e.getMessage());
		    }
		} else {
		    meta.put("cbt_session_linked", false);
		    logger.debug("TestClient: No active WebDriver found in BrowserStackDriverMap");
		}

		return meta;
	}

	/**
	 * Caller detection: class location first, then filesystem search
	 */
	private CallerInfo detectCaller() {
		try {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			// Three or fewer frames means there is no caller above start(), so both fields come
			// back null and createTestData falls back to the manual filePath.
			if (stack.length <= 3) {
				return new CallerInfo(null, null);
			}

			// Index 3 is the caller of start(): 0 is getStackTrace, 1 is detectCaller, 2 is start.
			// This holds only while detectCaller is called directly from start(), so adding a
			// wrapper method between them shifts the frame.
			StackTraceElement caller = stack[3];
			String className = caller.getClassName();
			String fileName = caller.getFileName();

			logger.debug("TestClient: Scalable detection for class: '{}', file: '{}'", className, fileName);

			// Approach 1: Try to find real source file using class location
			String sourceFile = findSourceFromClassLocation(className);
			if (sourceFile != null) {
				logger.debug("TestClient: Found source via class location: '{}'", sourceFile);
				return new CallerInfo(className, sourceFile);
			}

			// Approach 2: Try to find via filesystem search
			sourceFile = searchSourceFile(className, fileName);
			if (sourceFile != null) {
				logger.debug("TestClient: Found source via filesystem search: '{}'", sourceFile);
				return new CallerInfo(className, sourceFile);
			}

			logger.debug("TestClient: Scalable detection could not find source file");
			return new CallerInfo(className, null);

		} catch (Exception e) {
			logger.debug("TestClient: Error in scalable caller detection: {}", e.getMessage());
			return new CallerInfo(null, null);
		}
	}

	/**
	 * Find source file from class location using reflection
	 */
	private String findSourceFromClassLocation(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			ProtectionDomain protectionDomain = clazz.getProtectionDomain();
			CodeSource codeSource = protectionDomain.getCodeSource();

			if (codeSource != null) {
				URL location = codeSource.getLocation();
				if (location != null) {
					String locationPath = location.getPath();
					logger.debug("TestClient: Class loaded from: '{}'", locationPath);

					// Try to construct source path from class location
					return toSourcePath(locationPath, className);
				}
			}
		} catch (Exception e) {
			logger.debug("TestClient: Could not find source from class location: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Convert class file path to source file path using pattern matching
	 */
	private String toSourcePath(String classFilePath, String className) {
		try {
			// Handle different project structures
			String classPath = className.replace('.', File.separatorChar);

			// Handle inner classes
			if (classPath.contains("$")) {
				// An inner class such as a.B$C maps to a/B, because nested classes live in the
				// outer class's .java file.
				classPath = classPath.substring(0, classPath.indexOf('$'));
			}

			String javaPath = classPath + ".java";

			// Try common source directory patterns
			File classFile = new File(classFilePath);
			File projectRoot = null;

			// A directory location means an exploded classes folder. A jar is searched from its
			// parent folder. Any other kind of location leaves projectRoot null and gives no
			// result.
			if (classFile.isDirectory()) {
				projectRoot = findProjectRoot(classFile);
			} else if (classFile.isFile() && classFilePath.endsWith(".jar")) {
				// For JAR files, look for the project root next to the JAR
				projectRoot = findProjectRoot(classFile.getParentFile());
			}

			if (projectRoot != null) {
				// Try common source patterns
				String[] patterns = { "src/main/java/" + javaPath, "src/test/java/" + javaPath, "src/" + javaPath };

				for (String pattern : patterns) {
					File sourceFile = new File(projectRoot, pattern);
					if (sourceFile.exists()) {
						return sourceFile.getAbsolutePath();
					}
				}
			}

		} catch (Exception e) {
			logger.debug("TestClient: Error converting class location to source: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Find project root by looking for common build files
	 */
	private File findProjectRoot(File startDir) {
		File current = startDir;

		// Climbing stops before the filesystem root, which is never tested as a project root. The
		// first ancestor holding a build marker or a src directory wins.
		while (current != null && current.getParentFile() != null) {
			if (current != null && current.isDirectory()) {
				// Look for common build files
				String[] rootMarkers = { "pom.xml", // Maven
						"build.gradle", // Gradle
						"build.gradle.kts", // Gradle Kotlin
						".git", // Git repository
						"package.json"
				};

				for (String marker : rootMarkers) {
					if (new File(current, marker).exists()) {
						return current;
					}
				}

				// Look for src directory
				if (new File(current, "src").isDirectory()) {
					return current;
				}
			}
			current = current.getParentFile();
		}

		return null;
	}

	/**
	 * Search filesystem for source file using directory walking
	 */
	private String searchSourceFile(String className, String fileName) {
		try {
			// Prefers the file name recorded in the stack frame. Without it the simple class name
			// plus .java is used, with any $ suffix already stripped.
			String targetFileName = fileName != null ? fileName : getSimpleClassName(className) + ".java";
			String currentDir = System.getProperty("user.dir");

			logger.debug("TestClient: Searching for '{}' starting from '{}'", targetFileName, currentDir);

			// Walk up directory tree looking for source files
			File dir = new File(currentDir);

			// The loop starts at user.dir and climbs at most three parents, giving four walks in
			// total. It stops early at the filesystem root.
			for (int i = 0; i < 4; i++) { // Search up to 4 levels
				String found = walkForSource(dir, targetFileName, className);
				if (found != null) {
					return found;
				}

				File parent = dir.getParentFile();
				if (parent == null) {
					break;
				}
				dir = parent;
			}

		} catch (Exception e) {
			logger.debug("TestClient: Error in filesystem search: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Walk directory tree searching for source file
	 */
	private String walkForSource(File directory, final String targetFileName, final String className) {
		if (directory == null || !directory.isDirectory()) {
			return null;
		}

		// Depth 6 bounds each walk. searchSourceFile repeats it from up to four ancestor
		// directories, so one file can be visited by several walks before a match.
		try (Stream<Path> stream = Files.walk(directory.toPath(), 6)) {
			return stream.filter(Files::isRegularFile) // Regular files
					.filter(path -> path.getFileName().toString().equals(targetFileName)) // Matching
																							// filename
					.filter(path -> isSourceForClass(path.toFile(), className)) // Verify it matches the class
					.findFirst().map(Path::toAbsolutePath).map(Path::toString).orElse(null);

		} catch (Exception e) {
			logger.debug("TestClient: Error walking file tree from '{}': {}", directory, e.getMessage());
			return null;
		}
	}

	/**
	 * Verify that file content matches the expected class
	 */
	private boolean isSourceForClass(File file, String className) {
		try {
			// Read first few lines to check package and class
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String simpleClassName = getSimpleClassName(className);
				String packageName = className != null && className.contains(".")
						? className.substring(0, className.lastIndexOf('.'))
						: null;

				// Starts true when the class has no package, so the default-package case needs
				// only a class declaration match. Otherwise a package line containing packageName
				// must be seen.
				boolean hasPackage = (packageName == null || packageName.isEmpty());
				boolean hasClassDeclaration = false;

				String line;
				int lineCount = 0;
				// Only the first 50 lines are inspected. A declaration further down the file
				// yields false and the candidate is skipped.
				while (lineCount < 50 && (line = reader.readLine()) != null) {
					String trimmed = line.trim();

					// Check package declaration
					if (!hasPackage && packageName != null && trimmed.startsWith("package ")) {
						if (trimmed.contains(packageName)) {
							hasPackage = true;
						}
					}

					// Check class declaration
					if (trimmed.contains("class " + simpleClassName) 
							|| trimmed.contains("interface " + simpleClassName)
							|| trimmed.contains("enum " + simpleClassName)) {
						hasClassDeclaration = true;
					}

					// Found both, good enough
					if (hasPackage && hasClassDeclaration) {
						return true;
					}

					lineCount++;
				}
			}
		} catch (Exception e) {
			logger.debug("TestClient: Error validating source file '{}': {}", file, e.getMessage());
		}
		return false;
	}

	/**
	 * Get simple class name from fully qualified name
	 */
	private static String getSimpleClassName(String className) {
		if (className == null)
			return null;
		int lastDot = className.lastIndexOf('.');
		String simpleName = lastDot >= 0 ? className.substring(lastDot + 1) : className;
		// Handle inner classes
		int dollar = simpleName.indexOf('$');
		return dollar >= 0 ? simpleName.substring(0, dollar) : simpleName;
	}

	/**
	 * Read method body from source file using the calling method name
	 * 
	 * @param sourceFile Path to the source file
	 * @return The extracted method body as a string, or null if not found
	 */
	private String readMethodBodyFromFile(String sourceFile) {
		if (sourceFile == null || sourceFile.trim().isEmpty()) {
			logger.debug("TestClient: Cannot extract method body - file path is null or empty");
			return null;
		}
		
		try {
			// Get the calling method name from stack trace
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			if (stack.length <= 3) {
				return null;
			}
			
			// Same frame arithmetic as in detectCaller: 0 getStackTrace, 1 this method, 2 start, 3
			// the test method. This method must stay a direct call from start() for methodName to
			// be the test method's name.
			StackTraceElement caller = stack[3];
			String methodName = caller.getMethodName();
			logger.debug("TestClient: Looking for method '{}' in file '{}'", methodName, sourceFile);
			
			File file = new File(sourceFile);
			if (!file.exists()) {
				logger.debug("TestClient: Source file does not exist: '{}'", sourceFile);
				return null;
			}
			
			// Read entire file content
			StringBuilder fileContent = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = reader.readLine()) != null) {
					fileContent.append(line).append("\n");
				}
			}
			
			String content = fileContent.toString();
			logger.debug("TestClient: Read {} characters from source file", content.length());
			
			try {
				// Find method by name using pattern matching
				String escapedMethodName = Pattern.quote(methodName);
				
				// Pattern to handle:
				// - public/private/protected/static/final modifiers
				// - Generic return types like <T>, Map<String, Object>, etc.
				// - Array return types like String[]
				// - Generic method declarations like <T> T methodName(...)
				// - Line breaks and whitespace variations in the parameter list
				String methodPattern = "(?m)^[^\\n]*\\b" + escapedMethodName + "\\s*\\([^)]*\\)(?:\\s+throws\\s+[^{]*)?\\s*\\{";
				Pattern pattern = Pattern.compile(methodPattern);
				Matcher matcher = pattern.matcher(content);
				
				if (matcher.find()) {
					logger.debug("TestClient: Found method '{}' at position {}-{}", methodName, matcher.start(), matcher.end());
					
					// Extract method body by counting braces
					int start = matcher.start();
					int braceCount = 0;
					int end = -1;
					
					// Find the line that starts the method
					int lineStart = findLineStart(content, start);
					int methodStart = matcher.start();
					
					// Brace counting begins at the match start. Braces inside string literals or
					// comments are counted too. end stays -1 if the braces never balance, and then
					// null is returned.
					for (int i = methodStart; i < content.length(); i++) {
						char c = content.charAt(i);
						if (c == '{') {
							braceCount++;
						} else if (c == '}') {
							braceCount--;
							if (braceCount == 0) {
								end = i + 1;
								break;
							}
						}
					}
					
					if (lineStart != -1 && end != -1) {
						String methodBody = content.substring(lineStart, end);
						String cleanedBody = methodBody.trim();
						logger.debug("TestClient: Successfully extracted {} characters of method body", cleanedBody.length());
						
						// Log to main logs
						logger.info("TestClient: Found method");
						
						return cleanedBody;
					}
				} else {
					// Fallback: log any line containing the method name
					String lineFallbackPattern = "(?m).*\\b" + escapedMethodName + "\\b.*";
					Pattern fallbackRegex = Pattern.compile(lineFallbackPattern);
					Matcher fallbackMatcher = fallbackRegex.matcher(content);
					
					logger.debug("TestClient: Method '{}' not found with enhanced pattern. Looking for any line containing method name...", methodName);
					while (fallbackMatcher.find()) {
						String foundLine = fallbackMatcher.group().trim();
						logger.debug("TestClient: Found line containing '{}': '{}'", methodName, foundLine);
					}
				}
				
				logger.debug("TestClient: Method '{}' not found in source code", methodName);
				return null;
			} catch (Exception e) {
				logger.debug("TestClient: Error finding method '{}' in source: {}", methodName, e.getMessage());
				return null;
			}
			
		} catch (Exception e) {
			logger.debug("TestClient: Error extracting method body from file '{}': {}", sourceFile, e.getMessage());
			return null;
		}
	}
	
	/**
	 * Find the start of the line containing the given position
	 */
	private int findLineStart(String content, int position) {
		for (int i = position; i >= 0; i--) {
			// Walks back to just after the previous newline. Position 0 counts as a line start, so
			// a match at the top of the file returns 0.
			if (i == 0 || content.charAt(i - 1) == '\n') {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Manually trigger quit
	 * 
	 * Terminates the JVM via System.exit(0) so that quit hooks are executed.
	 */
	public static void quit() {
		try {
			logger.info("TestClient: Triggering manual quit for clean process termination");

			// Trigger clean shutdown via System.exit() to execute quit hooks
			logger.debug("TestClient: Triggering System.exit() to execute quit hooks");
			logger.info("TestClient: Initiating clean JVM quit");
			// Exits the JVM with status 0 regardless of test outcomes. Code after this call never
			// runs unless exit throws.
			System.exit(0);
		} catch (Exception e) {
			logger.error("TestClient: Error during manual quit: {}", e.getMessage(), e);
		}
	}

	/**
	 * Clear current test from CurrentTestMap (mimics WebDriver quit behavior)
	 */
	private void clearCurrentTest() {
		if (threadId != null) {
			logger.debug("TestClient: Cleaning up test '{}' from CurrentTestMap with thread_id {}", testName, threadId);
			CurrentTestMap.removeFromCurrentTestMap(threadId);
		}
	}

	/**
	 * Helper class to store caller information
	 */
	static class CallerInfo {
		/**
		 * Either field may be null. A null sourceFile with a className means the class was known
		 * but no source file was found.
		 */
		final String className;
		final String sourceFile;

		CallerInfo(String className, String sourceFile) {
			this.className = className;
			this.sourceFile = sourceFile;
		}
	}
}
