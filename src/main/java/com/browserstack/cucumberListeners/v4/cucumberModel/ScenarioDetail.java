package com.browserstack.cucumberListeners.v4.cucumberModel;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One scenario or scenario outline of a Cucumber v4 feature, with the outline's example rows keyed
 * by the source line of each row.
 */
public class ScenarioDetail {
    private String name;
    private String type;
    /**
     * LinkedHashMap keeps the rows in insertion order; adding a row for a line already present
     * replaces that line's values.
     */
    private final Map<Integer, ArrayList<String>> examples = new LinkedHashMap<>();

    public ScenarioDetail() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void addExample(Integer sourceLine, ArrayList<String> cellValues) {
        examples.put(sourceLine, cellValues);
    }

    /**
     * True when a running scenario's name belongs to this one: the same name, or, for an outline,
     * the name with its "<placeholders>" filled in by an example row.
     */
    public boolean matchesName(String scenarioName) {
        if (name == null || scenarioName == null) {
            return false;
        }
        if (name.equals(scenarioName)) {
            return true;
        }
        // Plain scenarios must match exactly; only an outline name containing "<" is turned into a
        // pattern.
        if (!"ScenarioOutline".equals(type) || !name.contains("<")) {
            return false;
        }
        // "Login as <user>" becomes a quoted "Login as " followed by ".*", which matches "Login as
        // bob"; literal text is quoted so regex characters in the name stay literal.
        StringBuilder regex = new StringBuilder();
        int index = 0;
        while (index < name.length()) {
            int open = name.indexOf('<', index);
            int close = open < 0 ? -1 : name.indexOf('>', open);
            // A "<" with no closing ">" is kept as literal text.
            if (open < 0 || close < 0) {
                regex.append(Pattern.quote(name.substring(index)));
                break;
            }
            regex.append(Pattern.quote(name.substring(index, open))).append(".*");
            index = close + 1;
        }
        // matches() needs the whole name to fit, and DOTALL lets a filled-in value contain line
        // breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(scenarioName).matches();
    }

    /**
     * For an example row the values are appended, e.g. "Login (bob, secret)"; any other line gives
     * the plain name.
     */
    public String getNameWithExamplesFromLineNumber(Integer lineNumber) {
        ArrayList<String> values = lineNumber == null ? null : examples.get(lineNumber);
        if (values == null || values.isEmpty()) {
            return name;
        }
        return String.format("%s (%s)", name, String.join(", ", values));
    }

    /**
     * The cell values of the example row on that line; empty for a plain scenario.
     */
    public Object getExampleFromLineNumber(Integer lineNumber) {
        // A new array on each call, so callers can change it without touching the stored row.
        JSONArray values = new JSONArray();
        ArrayList<String> row = lineNumber == null ? null : examples.get(lineNumber);
        if (row != null) {
            values.addAll(row);
        }
        return values;
    }

    public Object getScenarioDetailForMeta() {
        JSONObject scenario = new JSONObject();
        scenario.put("name", name);
        return scenario;
    }
}
