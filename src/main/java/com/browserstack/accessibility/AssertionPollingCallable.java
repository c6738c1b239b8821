/*
 * Polls an accessibility results endpoint until the response status is anything other than 404,
 * then returns the response's data map or, failing that, the whole response. Each pass waits until
 * the server's next_poll_time or five seconds, whichever is later, and rebuilds the URL with a
 * fresh timestamp.
 */
package com.browserstack.accessibility;

import browserstack.shaded.okhttp3.HttpUrl;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.time.Instant;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class AssertionPollingCallable implements Callable<HashMap<String, Object>> {

    static {
        BrowserstackLoggerFactory.getLogger(AssertionPollingCallable.class);
    }

    private String testRunUuid;
    private String resultType;
    private String sessionId;
    private Long nextPollTime;

    public AssertionPollingCallable(String testRunUuid, String resultType, String sessionId) {
        this.testRunUuid = testRunUuid;
        this.resultType = resultType;
        this.sessionId = sessionId;
    }

    @Override
    public HashMap<String, Object> call() throws Exception {

        HashMap<String, Object> responseData = new HashMap<>();

        // A response without a status counts as 200 and ends the loop, so only an explicit 404
        // causes another poll.
        do {
            // On the first pass the response is empty, so the default is now and the sleep is the
            // 5000 ms floor; a next_poll_time 12000 ms ahead sleeps 12000 ms.
            nextPollTime = Long.valueOf(String.valueOf(responseData.getOrDefault("next_poll_time", Instant.now().toEpochMilli())));
            // Wait at least 5 seconds between polls
            Thread.sleep(Math.max(nextPollTime - Instant.now().toEpochMilli(), 5000L));

            HttpUrl.Builder resultsUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("app-accessibility.browserstack.com")
                .addPathSegment("automate")
                .addPathSegment("api")
                .addPathSegment("v1")
                .addQueryParameter("test_run_uuid", testRunUuid)
                .addQueryParameter("session_id", sessionId)
                .addQueryParameter("timestamp", String.valueOf(Instant.now().toEpochMilli()));

            // Any resultType other than "results", ignoring case, fetches the summary instead.
            if (resultType.equalsIgnoreCase("results")) {
                responseData = RequestUtils.results(resultsUrl);
            } else {
                responseData = RequestUtils.resultsSummary(resultsUrl);
            }
        } while (String.valueOf(responseData.getOrDefault("status", "200")).equals("404"));

        if (responseData.get("data") != null) {
            return (HashMap<String, Object>) responseData.get("data");
        } else {
            return responseData;
        }
    }

}
