/*
 * A logback message converter that passes every rendered message through
 * UtilityMethods.redactForLogging. Each argument is redacted before it is substituted into the
 * SLF4J pattern, and the fully formatted string is then redacted again.
 */
package com.browserstack.logger;

import browserstack.shaded.ch.qos.logback.classic.pattern.MessageConverter;
import browserstack.shaded.ch.qos.logback.classic.spi.ILoggingEvent;
import browserstack.shaded.org.slf4j.helpers.MessageFormatter;

import com.browserstack.utils.UtilityMethods;

public class RedactingMessageConverter extends MessageConverter {

    @Override
    public String convert(ILoggingEvent event) {
        String message;
        Object[] args = event.getArgumentArray();
        // Without arguments, the raw message is redacted without any formatting, so a literal "{}"
        // in it stays as it is.
        if (args == null || args.length == 0) {
            message = event.getMessage();
            return UtilityMethods.redactForLogging(message);
        }

        // A new array is used, so the event's own argument array is left unmodified.
        Object[] redactedArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            redactedArgs[i] = UtilityMethods.redactForLogging(args[i]);
        }

        // Format the redacted message using the original pattern and redacted args
        return UtilityMethods.redactForLogging(
                MessageFormatter.arrayFormat(event.getMessage(), redactedArgs).getMessage());
    }
}
