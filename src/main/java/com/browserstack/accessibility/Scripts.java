/*
 * Keeps the accessibility script commands (scan, get results, results summary, save results) and a
 * list of commands to wrap in one lazily created instance. On first creation the constructor reads
 * commands.json under the user's .browserstack directory, if it exists, and passes it to
 * parseFromJSON. fromJSON reloads that same file later, and toJSON replaces it with a given body.
 * parseFromJSON accepts several JSON layouts, parseFromJSONForCLI fills the same fields from an
 * Sdk.Accessibility message, and shouldWrapCommand checks names against whichever list was stored
 * last.
 */
package com.browserstack.accessibility;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Scripts {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(Scripts.class);

    /**
     * The four script fields stay null until a parse or setter supplies a non-null command for the
     * matching name.
     */
    private String performScan = null;
    private String getResults = null;
    private String getResultsSummary = null;
    private String saveTestResults = null;
    /**
     * Entries are JSON objects looked up by their "name" key in shouldWrapCommand; null until a
     * parse or the setter runs.
     */
    private JSONArray commandsToWrap;

    /**
     * Built from the user.home property, so a home of /home/u gives /home/u/.browserstack.
     */
    private String browserstackDir = Paths.get(System.getProperty("user.home"), ".browserstack").toString();

    /**
     * Field initializers run in declaration order and before the constructor body, so
     * browserstackDir is already set here and this path is ready when the constructor checks for
     * the file.
     */
    private String commandsFilePath = Paths.get(browserstackDir, "commands.json").toString();

    private static Scripts instance = null;

    /**
     * The first call runs the constructor and with it the file load; later calls return that same
     * object without rereading the file.
     */
    public static Scripts getInstance() {
        if(instance == null) {
            instance = new Scripts();
        }
        return instance;
    }

    /**
     * If the file is missing, every field stays null; any read, parse or cast failure is caught
     * and logged, so creating the instance never throws.
     */
    private Scripts() {
        // initialize config from file if present
        if(Files.exists(Paths.get(this.commandsFilePath))) {
            File file = new File(this.commandsFilePath);
            JSONParser jsonParser = new JSONParser();

            try (FileReader reader = new FileReader(file)) {
                Object obj = jsonParser.parse(reader);
                // A file whose top level is not a JSON object fails this cast, and the failure is
                // logged by the catch below.
                JSONObject scriptsJson = (JSONObject) obj;
                this.parseFromJSON(scriptsJson);
            } catch (Throwable e) {
                logger.error("Failed to initialize Browserstack Accessibility Config : " + e);
            }
        }
    }

    public void setCommandsToWrap(JSONArray commandsToWrap) {
        this.commandsToWrap = commandsToWrap;
    }

    public JSONArray getCommandsToWrap() {
        return this.commandsToWrap;
    }

    public String getPerformScan() {
        return performScan;
    }

    public void setPerformScan(String performScan) {
        this.performScan = performScan;
    }

    public String getGetResults() {
        return getResults;
    }

    public void setGetResults(String getResults) {
        this.getResults = getResults;
    }

    public String getGetResultsSummary() {
        return getResultsSummary;
    }

    public void setGetResultsSummary(String getResultsSummary) {
        this.getResultsSummary = getResultsSummary;
    }

    public String getSaveTestResults() {
        return saveTestResults;
    }

    public void setSaveTestResults(String saveTestResults) {
        this.saveTestResults = saveTestResults;
    }

    /**
     * Compares against each entry's "name" ignoring case, so "click" matches {"name":"Click"}; a
     * null list or null name gives false.
     */
    public boolean shouldWrapCommand(String commandName) {
        if (commandsToWrap == null || commandName == null) {
            return false;
        }
        for (Object obj : commandsToWrap) {
            JSONObject command = (JSONObject) obj;
            if (command.get("name").toString().equalsIgnoreCase(commandName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scripts are read from top-level "scripts" first, and only when that key is absent from
     * accessibility.options.scripts.
     */
    public void parseFromJSON(JSONObject scripts) {
        try {
            // Handle different script formats
            Object scriptsValue = scripts.get("scripts");
            if (scriptsValue == null && scripts.get("accessibility") instanceof JSONObject) {
                JSONObject accessibility = (JSONObject) scripts.get("accessibility");
                if (accessibility.get("options") instanceof JSONObject) {
                    scriptsValue = ((JSONObject) accessibility.get("options")).get("scripts");
                }
            }
            // Array form is a list of {"name","command"} objects; non-object entries are skipped
            // and names are matched case-insensitively by applyScript.
            if (scriptsValue instanceof JSONArray) {
                // Handle array format
                for (Object scriptObj : (JSONArray) scriptsValue) {
                    if (scriptObj instanceof JSONObject) {
                        JSONObject script = (JSONObject) scriptObj;
                        // A non-string name or command throws ClassCastException here, which jumps
                        // to the outer catch and skips the commandsToWrap step as well.
                        String name = (String) script.get("name");
                        String command = (String) script.get("command");
                        applyScript(name, command);
                    }
                }
            } else if (scriptsValue instanceof JSONObject) {
                // Handle object format
                JSONObject scriptsJSON = (JSONObject) scriptsValue;
                // Object form uses fixed keys; a missing or non-string value becomes null, which
                // applyScript ignores, so the earlier value of that script is kept.
                applyScript("scan", Scripts.toStringOrNull(scriptsJSON.get("scan")));
                applyScript("saveResults", Scripts.toStringOrNull(scriptsJSON.get("saveResults")));
                applyScript("getResults", Scripts.toStringOrNull(scriptsJSON.get("getResults")));
                applyScript("getResultsSummary", Scripts.toStringOrNull(scriptsJSON.get("getResultsSummary")));
            }

            // Accept both camelCase and snake_case, and also nested under accessibility.options
            Object commandsObj = scripts.get("commandsToWrap");
            // Lookup order is top-level camelCase, then top-level snake_case, then the same two
            // keys under accessibility.options.
            if (commandsObj == null) {
                commandsObj = scripts.get("commands_to_wrap");
            }
            if (commandsObj == null && scripts.get("accessibility") instanceof JSONObject) {
                JSONObject accessibility = (JSONObject) scripts.get("accessibility");
                if (accessibility.get("options") instanceof JSONObject) {
                    JSONObject options = (JSONObject) accessibility.get("options");
                    commandsObj = options.get("commandsToWrap");
                    if (commandsObj == null) {
                        commandsObj = options.get("commands_to_wrap");
                    }
                }
            }
            // Always a fresh array: either the "commands" array of an object or a bare array is
            // copied in, and any other shape leaves it empty, which still replaces the previous
            // list.
            JSONArray normalized = new JSONArray();
            if (commandsObj instanceof JSONObject) {
                JSONObject commandsToWrapJson = (JSONObject) commandsObj;
                Object commandsArray = commandsToWrapJson.get("commands");
                if (commandsArray instanceof JSONArray) {
                    normalized.addAll((JSONArray) commandsArray);
                }
            } else if (commandsObj instanceof JSONArray) {
                normalized.addAll((JSONArray) commandsObj);
            }
            this.setCommandsToWrap(normalized);
        } catch (Exception e) {
            logger.debug("Failed to parse from JSON Scripts {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Rereads the same file as the constructor; if the file is unreadable or not a JSON object,
     * json stays null and the current state is left unchanged.
     */
    public void fromJSON() {
        try {
            JSONParser parser = new JSONParser();
            
            JSONObject json = null;
            try(FileReader reader = new FileReader(this.commandsFilePath)) {
                Object obj = parser.parse(reader);
                json = (JSONObject) obj;
            } catch (Exception e) {
                logger.debug("Failed read file " + e);
            }
            if(json== null) return;
            this.parseFromJSON(json);
        } catch (Exception e) {
            logger.debug("Failed read json from file " + e);
        }
    }

    /**
     * Creates the directory if needed, then writes the body's JSON text using the platform default
     * charset; the in-memory fields are not updated, so fromJSON must be called to load what was
     * written.
     */
    public void toJSON(JSONObject body) {
        try {
            UtilityMethods.makePath(this.browserstackDir);
            if(Files.exists(Paths.get(this.commandsFilePath))) {
                // delete the file
                Files.delete(Paths.get(this.commandsFilePath));
            }
            Files.write(Paths.get(this.commandsFilePath), body.toJSONString().getBytes());
        } catch (Exception e) {
            logger.debug("Failed to convert json " + e);
        }
    }

    /**
     * Unlike applyScript, names here must match exactly, so "GetResults" is ignored; nothing is
     * caught, so an exception reaches the caller.
     */
    public void parseFromJSONForCLI(Sdk.Accessibility accessibilityConfig) {
        Sdk.Accessibility.AccessibilityOptions options = accessibilityConfig.getOptions();
        
        // Parse scripts
        for(Sdk.Accessibility.AccessibilityOptions.AccessibilityScript script : options.getScriptsList()) {
            switch (script.getName()) {
                case "scan":
                    this.setPerformScan(script.getCommand());
                    break;
                case "getResults":
                    this.setGetResults(script.getCommand());
                    break;
                case "getResultsSummary":
                    this.setGetResultsSummary(script.getCommand());
                    break;
                case "saveResults":
                    this.setSaveTestResults(script.getCommand());
                    break;
            }
        }
        // Parse commands to wrap
        JSONArray jsonArray = new JSONArray();
        for(Sdk.Accessibility.AccessibilityOptions.AccessibilityCommand command : options.getCommandsToWrap().getCommandsList()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", command.getName());
            jsonObject.put("library", command.getLibrary());
            jsonObject.put("module", command.getModule());
            jsonObject.put("method", command.getMethod());
            jsonObject.put("class", command.getClass_());
            jsonArray.add(jsonObject);
        }
        this.setCommandsToWrap(jsonArray);
    }

    /**
     * Both arguments must be non-null, so a missing command never clears a script that is already
     * set; the name is lowercased so "SaveResults" and "saveresults" both set saveTestResults.
     */
    private void applyScript(String name, String command) {
        if (name == null || command == null) {
            return;
        }
        switch (name.toLowerCase()) {
            case "scan":
                this.setPerformScan(command);
                break;
            case "getresults":
                this.setGetResults(command);
                break;
            case "getresultssummary":
                this.setGetResultsSummary(command);
                break;
            case "saveresults":
                this.setSaveTestResults(command);
                break;
            default:
                // ignore unknown names
                break;
        }
    }

    /**
     * Only real strings pass through; numbers, objects or null all become null.
     */
    private static String toStringOrNull(Object value) {
        return value instanceof String ? (String) value : null;
    }
}
