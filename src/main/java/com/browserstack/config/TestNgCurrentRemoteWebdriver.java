package com.browserstack.config;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Per-thread holder of a remote driver and its session name, status and error messages, used to
 * report results when the session ends.
 */
public class TestNgCurrentRemoteWebdriver {
    private RemoteWebDriver remoteWebDriver;
    private Integer threadId; // thread id.
    private String sessionId; // sessionid of browserstack session
    private String sessionStatus; //session status. ( failed / passed )
    private String testStatus; //test status example: pass/fail etc
    private String testName; //test name
    private String sessionName;
    private boolean sdkEnabled = true;

    private ArrayList<String> sessionErrorMessage;
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNgCurrentRemoteWebdriver.class);

    // internal properties
    private PercyCaptureSession percySession;

   /**
    * Creates a  new instance of {@link TestNgCurrentRemoteWebdriver} Class
    * @param remoteWebDriver
    * @param threadId represents the unique thread ID
    * @param sessionId
    * @param sessionStatus
    * @param sessionName
    * @param sessionErrorMessage
    */
    
   public TestNgCurrentRemoteWebdriver(
        RemoteWebDriver remoteWebDriver,
        Integer threadId,
        String sessionId,
        String sessionStatus,
        String sessionName,
        ArrayList<String> sessionErrorMessage) {
        this.remoteWebDriver = remoteWebDriver;
        this.threadId = threadId;
        this.sessionId = sessionId;
        this.sessionStatus = sessionStatus;
        this.sessionName = sessionName;
       
        // A null list is replaced so addSessionErrorMessage can always append without a null
        // check.
        if (sessionErrorMessage == null) {
            this.sessionErrorMessage = new ArrayList<String>();
        } else {
            this.sessionErrorMessage = sessionErrorMessage;
        }
        // The Percy capture session exists only when Percy was enabled at construction time;
        // getPercySession returns null otherwise.
        if (BrowserStackConfig.getInstance().getPercy()) {
            percySession = new PercyCaptureSession();
        }
    }

    /**
     * @return if SDK is enabled, true/false
     */
	public boolean isSDKEnabled() {
		return sdkEnabled;
	}

	 /**
     * @param sdkEnabled
     *            is enabled for current SDK
     */
	public void setSDKEnabled(boolean sdkEnabled) {
		this.sdkEnabled = sdkEnabled;
	}

	/**
     * @return sessionName - represents the session name as a string
     */
	
	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	
	/**
     * returns a collection of session ErrorMessages.
     *
     */
    public ArrayList<String> getSessionErrorMessage() {
        return sessionErrorMessage;
    }

    /**
     * @param sessionErrorMessage
     * represents the Session ErrorMessage as an collection of ArrayList<String> data.
     */
    public void setSessionErrorMessage(ArrayList<String> sessionErrorMessage) {
        this.sessionErrorMessage = sessionErrorMessage;
    }

    /**
     * Update the session status to browserstack for current session.
     */
    public void updateStatus(){
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        logger.debug("Updating session status for sessionId: {}, sessionStatus: {}, sessionErrorMessage: {} {}", this.sessionId, this.sessionStatus, this.sessionErrorMessage,
                (!config.shouldPatch() || config.shouldSkipSessionStatus()));

        // Status is sent only when patching is on and skipping is off; otherwise nothing is
        // reported.
        if (config.shouldPatch() && !config.shouldSkipSessionStatus()) {
            // For java-generic, an "in_progress" status is not sent; TestClient.finish() writes the final status.
            if (this.sessionStatus != null
                    && this.sessionStatus.equalsIgnoreCase("in_progress")
                    && "java-generic".equalsIgnoreCase(config.getFramework())) {
                // For java-generic an "in_progress" status is left unsent so it cannot overwrite
                // the final status written later.
                logger.debug("Skipping markSessionStatus call - TestClient.finish() will write final status for session: {}", this.sessionId);
                return;
            }

            // For java-generic, a missing status is treated as passed.
            if (this.sessionStatus == null
                    && "java-generic".equalsIgnoreCase(config.getFramework())) {
                logger.debug("Defaulting sessionStatus to 'passed' for java-generic session {} (SDK-5349)", this.sessionId);
                // For java-generic a missing status becomes "passed", so the null check below does
                // not skip reporting.
                this.sessionStatus = "passed";
            }

            // Both a real null and the literal text "null" mean no status is known, so no call is
            // made.
            if (this.sessionStatus == null || this.sessionStatus.equalsIgnoreCase("null")) {
                logger.debug("updateStatus() called with null sessionStatus for sessionId: {}. Skipping markSessionStatus call.", this.sessionId);
                return;
            }
            String errorMsg = "";
            if (this.sessionErrorMessage != null) {
                // Messages are joined with " | ", e.g. ["a", "b"] becomes "a | b"; an empty list
                // gives "".
                errorMsg = StringUtils.join(this.sessionErrorMessage, " | ");
            }
            SeleniumMethodUtils.markSessionStatus(this.sessionStatus, errorMsg,
                    this.remoteWebDriver);
        }
    }

    /**
     * Updates the session name for the current running TestCase based on the class and testname available at runtime
     * @param sessionName
     */
	public void updateSessionName(String sessionName) {
		logger.debug("Updating session name to: {}", sessionName);
		this.sessionName = sessionName;
		// The name is stored even when null, but only a non-null name is sent to the remote
		// session.
		if (sessionName != null)
			SeleniumMethodUtils.markSessionName(sessionName, this.remoteWebDriver);

	}

    /**
     * This method quits the WebDriver instance tied to the current test case.
     * Annotated with timing instrumentation to measure the duration of the quit session operation.
     */
    @Measured(event = Events.SDK_AUTOMATE_IDLE_TIMEOUT, stage = Stage.SINGLE)
    public void quitWebDriver() {

        // Check the remoteWebDriver instance and session ID before attempting to quit
        if (this.remoteWebDriver != null && this.remoteWebDriver.getSessionId() != null) {
            // Quit failures are logged and swallowed so session cleanup never throws; a driver
            // whose session id is null is treated as already quit.
            try {
                this.remoteWebDriver.quit();
            } catch (Throwable t) {
                logger.debug("quitWebDriver: Exception while quiting the driver: "
                        + UtilityMethods.getStackTraceAsString(t));
            }
        } else {
            logger.debug("quitWebDriver: remoteWebDriver is null, nothing to quit.");
        }
    }

    /**
     @return current WebDriver instance
     */
    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    /**
     @return current percySession instance
     */
    public PercyCaptureSession getPercySession() {
        return percySession;
    }

    /**
     Add ErrorMessage or Exception msg
     */
    public void addSessionErrorMessage(String errorMessage) {
        logger.debug("[addSessionErrorMessage] errorMessage: " + errorMessage);
        // Fails if the list was replaced with null through setSessionErrorMessage.
        this.sessionErrorMessage.add(errorMessage);

        // Also records the message per platform index, keyed by session name; any failure here,
        // including a null index, is ignored so the message in the list is still kept.
        try {
            Integer currentIndex = UtilityMethods.getRunningPlatformIndex();
            if (currentIndex != null
                    && BrowserStackConfig.getInstance().getExceptionDetails().get(currentIndex) == null) {
                BrowserStackConfig.getInstance().getExceptionDetails().put(currentIndex, new HashMap<>());
            }
            // A later message for the same session name on the same platform replaces the earlier
            // one.
            BrowserStackConfig.getInstance().getExceptionDetails().get(currentIndex).put(this.getSessionName(),errorMessage);
        }catch(Throwable t) {
            // ignore
        }
    }

    /**
     * Process Session/Thread Status and Session Errors
     */
    public void quitSessionProcessing() {

        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        logger.debug("Quit Session Processing for Framework {}", browserStackConfig.getFramework());

        // This block of code updates test case names for all snapshots captured during the lifecycle of the entire test suite.
        // This ensures that the Percy snapshots are uploaded with the correct test case names.

        if (browserStackConfig.getPercy()
                && browserStackConfig.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)
                && browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains("cucumber")) {
                    PercyUtils.autoCapturePercy("testcase");
                }

        // Set Accessibility Session Results and disable the accessibility session
        if (browserStackConfig != null && (browserStackConfig.isTHJunitSession()
                || (browserStackConfig.getFramework() != null && (browserStackConfig.getFramework().contains("cucumber")
                || browserStackConfig.getFramework().contains("serenity"))
                && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)))) {
            // Plain Cucumber or Serenity sessions end the scan through the config and this holder;
            // JUnit-based sessions pass the driver directly.
            if (!browserStackConfig.isTHJunitSession()
                    && !browserStackConfig.isTHSupportedCucumberJunit5Session()
                    && !browserStackConfig.isTHSupportedCucumberJunit4Session()  ) {
                AccessibilityUtilityMethods.onAccessibilityScanEnd(BrowserStackConfig.getInstance(), null,this);
            } else {
                // Handles JUnit, Cucumber Junit, and Serenity Junit session
                AccessibilityUtilityMethods.onAccessibilityScanEnd(this.remoteWebDriver, BrowserStackConfig.getInstance(), null, null);
            }
        }

        // Send the observability sync for this session
        ObservabilityUtilityMethods.sendSync(this,browserStackConfig);
    }


    /**
     * Set a WebDriver instance tied to the current test case.
     *
     * @param remoteWebDriver WebDriver instance for respective worker.
     */
    public void setRemoteWebDriver(RemoteWebDriver remoteWebDriver) {
        this.remoteWebDriver = remoteWebDriver;
    }

    /**
     * returns a unique thread ID for respective test execution
     */
    public Integer getThreadId() {
        return threadId;
    }

    /**
     * Set the thread ID for each test execution
     */
    public void setThreadId(Integer threadId) {
        this.threadId = threadId;
    }

    /**
     * returns a unique sessionId for respective test execution
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Updates the session ID for each test execution
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * returns a unique test status (passed? or failed?) for respective test execution
     */
    public String getTestStatus() {
        return testStatus;
    }

    /**
     * Updates a unique test status for respective test execution
     */
    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    /**
     * returns a unique session status (passed? or failed?) for respective test execution
     */
    public String getSessionStatus() {
        return sessionStatus;
    }

    /**
     * Updates a unique session status for respective test execution
     */
    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    /**
     *
     * @return whether the driver session is still alive
     */
    public boolean isDriverAlive() {
        return SeleniumMethodUtils.isDriverAlive(this.getRemoteWebDriver());
    }

    /**
     *
     * @param testName the test name
     */
    public void setTestName(String testName) {
        this.testName = testName;
    }

    /**
     *
     * @return a unique test name
     */
    public String getTestName() {
        return this.testName;
    }
}
