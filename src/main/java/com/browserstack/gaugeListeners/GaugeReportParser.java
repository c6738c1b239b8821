package com.browserstack.gaugeListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a Gauge specification (.spec, Markdown) for the steps of its scenarios. A spec heading is
 * "# name" (or a line underlined with "="), a scenario heading "## name" (or a line underlined
 * with "-"), a step a line starting with "*", "Tags:" lines hold the tags, and a line of "___"
 * starts the teardown steps that run after every scenario. Steps written before the first
 * scenario are context steps that run before every scenario.
 */
public class GaugeReportParser {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(GaugeReportParser.class);

    /**
     * The texts of the steps the scenario runs, in order: the context steps, its own steps and the
     * teardown steps, each without the leading "*". Empty when the file or the scenario is not
     * found.
     */
    public static List<String> getStepsForScenario(String specFilePath, String scenarioName) {
        SpecModel spec = parseSpec(specFilePath);
        if (spec == null || scenarioName == null) {
            return new ArrayList<>();
        }
        for (ScenarioModel scenario : spec.scenarios) {
            // Headings are stored trimmed, so only the caller's name needs trimming. The match is
            // exact and case-sensitive, and the first of two same-named scenarios wins.
            if (scenarioName.trim().equals(scenario.name)) {
                return spec.getAllSteps(scenario);
            }
        }
        logger.debug("Scenario '{}' not found in spec file {}", scenarioName, specFilePath);
        return new ArrayList<>();
    }

    /**
     * Null when the file cannot be read.
     */
    static SpecModel parseSpec(String specFilePath) {
        if (specFilePath == null || specFilePath.isEmpty()) {
            return null;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(specFilePath), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            logger.debug("Unable to read spec file {}: {}", specFilePath, e.toString());
            return null;
        }

        SpecModel spec = new SpecModel();
        ScenarioModel currentScenario = null;
        boolean inTeardown = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // On the last line next is "", which isUnderline rejects, so a last-line heading is
            // never taken as underlined.
            String next = i + 1 < lines.size() ? lines.get(i + 1).trim() : "";

            // Tested before "#" because every "##" line also starts with "#".
            if (line.startsWith("##")) {
                currentScenario = spec.addScenario(line.substring(2).trim());
                inTeardown = false;
            } else if (line.startsWith("#")) {
                spec.name = line.substring(1).trim();
            } else if (!line.isEmpty() && isUnderline(next, '-') && !line.startsWith("*")) {
                currentScenario = spec.addScenario(line);
                inTeardown = false;
                i++;
            } else if (!line.isEmpty() && isUnderline(next, '=') && !line.startsWith("*")) {
                spec.name = line;
                i++;
            } else if (isUnderline(line, '_')) {
                // Teardown mode lasts until the next scenario heading, so later steps go to
                // teardownSteps for every scenario.
                inTeardown = true;
            } else if (line.toLowerCase().startsWith("tags:")) {
                List<String> tags = splitTags(line.substring("tags:".length()));
                if (currentScenario == null) {
                    spec.tags.addAll(tags);
                } else {
                    currentScenario.tags.addAll(tags);
                }
            } else if (line.startsWith("*")) {
                String step = line.substring(1).trim();
                // A lone "*" adds no step.
                if (step.isEmpty()) {
                    continue;
                }
                if (inTeardown) {
                    spec.teardownSteps.add(step);
                } else if (currentScenario == null) {
                    spec.contextSteps.add(step);
                } else {
                    currentScenario.steps.add(step);
                }
            }
        }
        return spec;
    }

    private static boolean isUnderline(String line, char c) {
        // Shorter lines, including empty ones, never count, so "--" is not an underline.
        if (line.length() < 3) {
            return false;
        }
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) != c) {
                return false;
            }
        }
        return true;
    }

    private static List<String> splitTags(String tagsText) {
        List<String> tags = new ArrayList<>();
        // Blank entries are dropped: " a, ,b" gives [a, b].
        for (String tag : Arrays.asList(tagsText.split(","))) {
            if (!tag.trim().isEmpty()) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    static final class SpecModel {
        String name;
        final List<String> tags = new ArrayList<>();
        final List<String> contextSteps = new ArrayList<>();
        final List<String> teardownSteps = new ArrayList<>();
        final List<ScenarioModel> scenarios = new ArrayList<>();

        private ScenarioModel addScenario(String scenarioName) {
            ScenarioModel scenario = new ScenarioModel(scenarioName);
            scenarios.add(scenario);
            return scenario;
        }

        List<String> getAllSteps(ScenarioModel scenario) {
            // A new list on each call, so callers may change it without touching the model.
            List<String> steps = new ArrayList<>(contextSteps);
            steps.addAll(scenario.steps);
            steps.addAll(teardownSteps);
            return steps;
        }
    }

    static final class ScenarioModel {
        final String name;
        final List<String> tags = new ArrayList<>();
        final List<String> steps = new ArrayList<>();

        private ScenarioModel(String name) {
            this.name = name;
        }
    }
}
