package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.testOps.Listener;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.module.ObservabilityModule;

import java.time.Instant;
import java.util.ArrayList;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Custom Log4j2 Appender that forwards log events to BrowserStack
 * Observability, correlated with the current test or hook.
 */
@Plugin(name = "ObservabilityLog4jAppender", category = "Core", elementType = "appender")
public class Log4jAppender extends AbstractAppender {
	
	/**
	 * Creates a new Log4j Appender instance.
	 *
	 * @param name   Name of the appender as configured in {@code log4j2.xml}.
	 * @param filter Optional filter applied to log events before they are appended.
	 */
	protected Log4jAppender(String name, Filter filter) {
		// The third argument is the layout; it is null because append reads the formatted message
		// directly and never applies a layout.
		super(name, filter, null);
	}

	/**
	 * Factory method used by Log4j2 to construct the appender when parsing
	 * {@code log4j2.xml} configuration.
	 *
	 * @param name   Name of the appender.
	 * @param filter Optional log event filter.
	 * @return A configured {@link Log4jAppender} instance.
	 */
	@PluginFactory
	public static Log4jAppender createAppender(@PluginAttribute("name") String name,
			@PluginElement("Filter") Filter filter) {
		// Log4j2 calls this when it builds the configuration, with the "name" attribute and any
		// nested Filter element from the appender's config entry.
		return new Log4jAppender(name, filter);
	}

	/**
	 * Processes a Log4j log event and forwards it either to the SDK CLI
	 * observability module, when loaded, or as a TestOps "log created" event.
	 *
	 * @param event The Log4j event to process.
	 */
	@Override
	public void append(LogEvent event) {
		// Everything is caught, Throwable included, so a failure in forwarding can never reach the
		// logging call in the test code.
		try {
			String level = event.getLevel().toString();
			String message = event.getMessage().getFormattedMessage();

			// Null or empty messages are dropped, so blank log lines produce no event.
			if (message != null && !(message.isEmpty())) {
				// When the observability module is loaded, the framework's LOG tracking takes the
				// event and the TestOps payload below is not built.
				SdkCLI instance = SdkCLI.getInstance();
				if (instance.isModuleLoaded(ObservabilityModule.class) && !message.equals("")) {
					instance.getTestFramework().trackEvent(TestFrameworkState.LOG, HookState.PRE, level,
							message);
				} else {
					JSONObject request = new JSONObject();
					request.put("event_type", "LogCreated");

					JSONObject log = new JSONObject();
					log.put("timestamp", Instant.now().toString());
					log.put("level", level);
					log.put("message", message);
					log.put("kind", "TEST_LOG");
					log.put("http_response", new JSONObject());

					// Hook and test ids are per-thread, so a log is tied to whatever test or hook
					// the logging thread is running.
					String hookId = CurrentTestMap.getHookForCurrentThread();
					String testId = CurrentTestMap.getTestForCurrentThread();
					// A hook id stored as the literal text "null" counts as no hook; the log then
					// goes to the test run, whose id may itself be null.
					if (hookId == null || hookId.equals("null")) {
						log.put("test_run_uuid", testId);
					} else {
						log.put("hook_run_uuid", hookId);
					}

					// The payload carries a list of logs even though each call sends exactly one.
					ArrayList<JSONObject> logs = new ArrayList<>();
					logs.add(log);
					request.put("logs", logs);

					// Nothing is sent unless the config exists and this is a TestOps session; the
					// payload is built first and then thrown away.
					if ((BrowserStackConfig.getInstance() != null)
							&& (BrowserStackConfig.getInstance().isTestOpsSession())) {
						Listener.getInstance().logCreated(request);
					}
				}
			}
		} catch (Throwable e) {
			// The final true/false flags are passed through to the debug reporter unchanged.
			LogReportingAPI.observabilityDebug("\n" + "[" + java.time.Instant.now().toString() + "]"
					+ "[ OBSERVABILITY ] Exception in sending Log4J log : "
					+ ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
		}
	}
}
