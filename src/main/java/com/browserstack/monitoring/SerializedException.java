package com.browserstack.monitoring;

import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;
import java.util.Map;

/**
 * An exception flattened to three texts, so it can be written as one "|"-separated line of the
 * error report and read back by another process.
 */
public class SerializedException {
    private final String name;
    private final String message;
    private final String trace;

    /**
     * A null message becomes the text "null" through String.valueOf.
     */
    public SerializedException(Throwable exception) {
        // The report is read line by line and split on "|", so name and message keep neither,
        // and the trace (the last field) is kept on one line.
        this(exception.getClass().getName(),
                oneLine(String.valueOf(exception.getMessage())).replace("|", "/"),
                oneLine(UtilityMethods.getStackTraceAsString(exception)));
    }

    /**
     * Stores the texts unchanged; this constructor removes no line breaks and no "|".
     */
    public SerializedException(String name, String message, String trace) {
        this.name = name;
        this.message = message;
        this.trace = trace;
    }

    private static String oneLine(String text) {
        // \R matches any line break, and the whitespace around it goes too, so "a\n   at b"
        // becomes "a at b".
        return text.trim().replaceAll("\\s*\\R\\s*", " ");
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getTrace() {
        return trace;
    }

    /**
     * A new map is built on each call, so changing it leaves this object as it was.
     */
    public Map<String, String> getMapped() {
        Map<String, String> mapped = new HashMap<String, String>();
        mapped.put("name", name);
        mapped.put("message", message);
        mapped.put("trace", trace);
        return mapped;
    }
}
