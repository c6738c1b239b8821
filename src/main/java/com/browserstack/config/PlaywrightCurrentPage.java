/*
 * Wraps a Playwright Page along with the session's status, name, collected error messages and a
 * platform details map, and sends session commands through that page. updateStatus,
 * updateSessionName and annotateSession each build an {"action","arguments"} JSON object, prefix
 * it with "browserstack_executor: ", and pass that string as the argument of a no-op page.evaluate
 * call. updateStatus and updateSessionName do nothing unless BrowserStackConfig.shouldPatch() is
 * true, and updateStatus sends at most once per instance. All three catch any Throwable and log
 * it.
 */
package com.browserstack.config;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.microsoft.playwright.Page;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaywrightCurrentPage {
    /**
     * represents the Page object and store the platformDetails
     */
    private Page page;
    private String testStatus;
    private String sessionStatus;
    private String sessionName;
    private ArrayList<String> sessionErrorMessage;
    private HashMap<String,String> platformDetails;
    /**
     * Set once a status has been handled; volatile so that a write from one thread is seen by a
     * later updateStatus call on another thread.
     */
    private volatile boolean statusUpdated;

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightCurrentPage.class);

    /**
     * pageNumber and source are not stored and testStatus starts null; a null error list is
     * replaced with an empty one so that addSessionErrorMessage can append to it.
     */
    public PlaywrightCurrentPage(Page page, Integer pageNumber, String source, String sessionStatus, String sessionName, ArrayList<String> sessionErrorMessage) {
        this.platformDetails = new HashMap<>();
        this.statusUpdated = false;
        this.page = page;
        this.sessionStatus = sessionStatus;
        this.sessionName = sessionName;
        if(sessionErrorMessage == null) {
            this.sessionErrorMessage = new ArrayList<>();
        } else {
            this.sessionErrorMessage = sessionErrorMessage;
        }
    }

    public Page getPwPage() {
        return page;
    }

    public HashMap<String, String> getPlatformDetails() {
        return platformDetails;
    }

    public void setPlatformDetails(HashMap<String, String> platformDetails) {
        this.platformDetails = platformDetails;
    }

    /**
     * Fetch browser version directly from the Page object via Playwright API.
     * Returns null if it cannot be determined.
     */
    public String getBrowserVersionFromPage() {
        try {
            // Walks from page to context to browser; a null at any step throws, which the catch
            // turns into a null result.
            String version = this.page.context().browser().version();
            return version;
        } catch (Throwable t) {
            logger.debug("getBrowserVersionFromPage: unable to fetch browser version from page, falling back. Error: {}", t.toString());
            return null;
        }
    }

    public void updateStatus() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if(!config.shouldPatch()) {
            return;
        }
        if(this.statusUpdated) {
            return;
        }
        // A null status or the literal text "null" in any case sends nothing and leaves
        // statusUpdated false, so a later call can still report.
        if(this.sessionStatus != null && !this.sessionStatus.equalsIgnoreCase("null"))
        {
            try
            {
                JSONObject sessionObject = new JSONObject();
                JSONObject dataObject = new JSONObject();
                sessionObject.put("action","setSessionStatus");

                // With status "failed", the reason joins the errors with " | ", so ["a","b"] gives
                // "a | b"; the error annotation is sent before the status command, and the failed
                // status is sent even when shouldSkipSessionStatus is true.
                if (this.sessionErrorMessage != null && this.sessionStatus.equalsIgnoreCase("failed")) {
                    dataObject.put("status","failed");
                    String annotationData = StringUtils.join(this.sessionErrorMessage, " | ");
                    dataObject.put("reason",annotationData);
                    sessionObject.put("arguments",dataObject);
                    String setFailedArgument = String.format("browserstack_executor: %s", sessionObject);
                    String finalScreenshot;
                    if(this.sessionName != null) {
                        finalScreenshot = this.sessionName + " failed with error: " + annotationData;
                    } else {
                        finalScreenshot = "Session failed with error: " + annotationData;
                    }
                    this.annotateSession(finalScreenshot, "error");
                    this.page.evaluate("_ => {}", setFailedArgument);
                    this.statusUpdated = true;
                    return;
                }
                // Any other status, for example "skipped", is reported as passed with an empty
                // reason.
                dataObject.put("status","passed");
                dataObject.put("reason","");
                sessionObject.put("arguments",dataObject);
                String setFailedArgument = String.format("browserstack_executor: %s", sessionObject);
                String finalScreenshot;
                if(this.sessionName != null) {
                    finalScreenshot = this.sessionName + " Passed!";
                } else {
                    finalScreenshot = "Session passed!: ";
                }
                this.annotateSession(finalScreenshot, "info");
                // Only the passed status honours shouldSkipSessionStatus; the annotation above is
                // sent either way.
                if(!config.shouldSkipSessionStatus()) {
                    this.page.evaluate("_ => {}", setFailedArgument);
                }
                // Marked as done even when the status command was skipped, so a later call does
                // not send it.
                this.statusUpdated = true;

            } catch (Throwable throwable)
            {
                logger.error(throwable.getLocalizedMessage());
                throwable.printStackTrace();
            }

        }

    }

    /**
     * Both config checks come first; a null name then returns without changing the stored name.
     */
    public void updateSessionName(String sessionName) {
        if(!BrowserStackConfig.getInstance().shouldPatch()) {
            return;
        }
        if(BrowserStackConfig.getInstance().getTestContextOptions().isSkipSessionName()) {
            return;
        }
        try
        {
            JSONObject sessionObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            sessionObject.put("action","setSessionName");
            if(sessionName == null) {
                return;
            }
            // The name is stored before it is sent, so it is kept even if evaluate throws.
            this.setSessionName(sessionName);
            dataObject.put("name", sessionName);
            sessionObject.put("arguments",dataObject);
            String setFailedArgument = String.format("browserstack_executor: %s", sessionObject);
            this.page.evaluate("_ => {}", setFailedArgument);

        } catch (Throwable throwable)
        {
            logger.error(throwable.getLocalizedMessage());
            throwable.printStackTrace();
        }
    }

    /**
     * Unlike the other two senders, this one does not check shouldPatch; a null message or level
     * sends nothing.
     */
    public void annotateSession(String annotationMessage, String annotationLevel) {
        try
        {
            JSONObject sessionObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            sessionObject.put("action","annotate");

            if(annotationMessage == null || annotationLevel == null) {
                return;
            }

            dataObject.put("data", annotationMessage);
            dataObject.put("level", annotationLevel);
            sessionObject.put("arguments",dataObject);
            String setFailedArgument = String.format("browserstack_executor: %s", sessionObject);
            this.page.evaluate("_ => {}", setFailedArgument);

        } catch (Throwable throwable)
        {
            logger.error(throwable.getLocalizedMessage());
            throwable.printStackTrace();
        }
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public ArrayList<String> getSessionErrorMessage() {
        return sessionErrorMessage;
    }

    public void setSessionErrorMessage(ArrayList<String> sessionErrorMessage) {
        this.sessionErrorMessage = sessionErrorMessage;
    }

    public void addSessionErrorMessage(String sessionErrorMessage) {
        this.sessionErrorMessage.add(sessionErrorMessage);
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

}
