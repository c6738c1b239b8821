/*
 * Lookups answer from Cucumber's Gherkin parser output for sources handed over earlier through
 * addTestSourceReadEvent, so that call must come first for a URI. Every lookup goes through
 * getGherkinDocument, which reads the document cache and enters the synchronized parse only on a
 * miss. A URI with no stored source, or a source that yields no document, gives null and caches
 * nothing, so a later lookup made after the source arrives still succeeds.
 */
package com.browserstack.cucumberListeners;

import io.cucumber.gherkin.GherkinParser;
import io.cucumber.messages.types.Background;
import io.cucumber.messages.types.Envelope;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.FeatureChild;
import io.cucumber.messages.types.GherkinDocument;
import io.cucumber.messages.types.Rule;
import io.cucumber.messages.types.RuleChild;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.Source;
import io.cucumber.messages.types.SourceMediaType;
import io.cucumber.messages.types.Step;
import io.cucumber.messages.types.TableRow;
import io.cucumber.plugin.event.TestSourceRead;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the Gherkin source of every feature read in the run, keyed by feature URI, and answers
 * feature, scenario and step keyword lookups from its parsed AST. A source is parsed on its first
 * lookup, and each line of the file is mapped to the node that starts there.
 */
public class TestSourcesModelProxy {
    /**
     * A later event for the same URI replaces the stored one here but leaves an already parsed
     * document and node map in place.
     */
    private final Map<URI, TestSourceRead> pathToReadEventMap = new ConcurrentHashMap<>();
    private final Map<URI, GherkinDocument> pathToAstMap = new ConcurrentHashMap<>();
    /**
     * Per URI, each line number maps to the node that starts there, and each node links to its
     * parent, so an upward walk reaches the enclosing scenario, rule or feature.
     */
    private final Map<URI, Map<Long, AstNode>> pathToNodeMap = new ConcurrentHashMap<>();

    public TestSourcesModelProxy() {
    }

    public void addTestSourceReadEvent(URI path, TestSourceRead event) {
        pathToReadEventMap.put(path, event);
    }

    /**
     * Null when no source was read for the URI or the source has no feature.
     */
    public Feature getFeature(URI path) {
        GherkinDocument document = getGherkinDocument(path);
        return document == null ? null : document.getFeature().orElse(null);
    }

    /**
     * The scenario (or outline) that owns the given line: the scenario's own line, one of its
     * steps, or, for an outline, one of its example rows. Null for lines outside any scenario.
     */
    public Scenario getScenarioDefinition(URI path, int line) {
        AstNode node = getAstNode(path, line);
        // For an example row the walk goes row, Examples, Scenario and returns the outline; a
        // background step climbs through Background and Feature and ends at null.
        while (node != null && !(node.node instanceof Scenario)) {
            node = node.parent;
        }
        return node == null ? null : (Scenario) node.node;
    }

    /**
     * The keyword of the step on the given line as written in the source, with its trailing space
     * (for example "Given "), or null when no step starts on that line.
     */
    public String getKeywordFromSource(URI uri, int stepLine) {
        AstNode node = getAstNode(uri, stepLine);
        // Only a step matches, so the line of a scenario, examples block or table row gives null.
        if (node != null && node.node instanceof Step) {
            return ((Step) node.node).getKeyword();
        }
        return null;
    }

    private AstNode getAstNode(URI path, int line) {
        // Called for its side effect: the parse builds the node map this method reads next.
        if (getGherkinDocument(path) == null) {
            return null;
        }
        Map<Long, AstNode> nodeMap = pathToNodeMap.get(path);
        // The int is widened to long because the map keys are the Long line numbers the parser
        // reports.
        return nodeMap == null ? null : nodeMap.get((long) line);
    }

    private GherkinDocument getGherkinDocument(URI path) {
        if (path == null) {
            return null;
        }
        GherkinDocument document = pathToAstMap.get(path);
        // Unlocked fast path; only a cache miss takes this instance's lock.
        if (document == null) {
            document = parseGherkinSource(path);
        }
        return document;
    }

    private synchronized GherkinDocument parseGherkinSource(URI path) {
        // Checked again under the lock, since another thread may have parsed the same URI while
        // this one waited.
        GherkinDocument parsed = pathToAstMap.get(path);
        if (parsed != null) {
            return parsed;
        }
        TestSourceRead event = pathToReadEventMap.get(path);
        if (event == null) {
            return null;
        }
        // A path ending in ".md" is parsed as Markdown Gherkin, and any other path as plain
        // Gherkin.
        SourceMediaType mediaType = path.toString().endsWith(".md")
                ? SourceMediaType.TEXT_X_CUCUMBER_GHERKIN_MARKDOWN
                : SourceMediaType.TEXT_X_CUCUMBER_GHERKIN_PLAIN;
        Envelope sourceEnvelope = Envelope.of(new Source(path.toString(), event.getSource(), mediaType));
        // Only the GherkinDocument envelope is requested; envelopes that carry no document are
        // filtered out, and the first document is kept.
        GherkinParser parser = GherkinParser.builder()
                .includeSource(false)
                .includeGherkinDocument(true)
                .includePickles(false)
                .build();
        GherkinDocument document = parser.parse(sourceEnvelope)
                .map(envelope -> envelope.getGherkinDocument().orElse(null))
                .filter(doc -> doc != null)
                .findFirst()
                .orElse(null);
        if (document == null) {
            return null;
        }

        Map<Long, AstNode> nodeMap = new HashMap<>();
        Feature feature = document.getFeature().orElse(null);
        if (feature != null) {
            AstNode featureNode = new AstNode(feature, null);
            nodeMap.put(feature.getLocation().getLine(), featureNode);
            // A child holds a rule, a background or a scenario; rule children hang under the rule
            // node, so their parent chain passes through the rule before reaching the feature.
            for (FeatureChild child : feature.getChildren()) {
                if (child.getRule().isPresent()) {
                    Rule rule = child.getRule().get();
                    AstNode ruleNode = new AstNode(rule, featureNode);
                    nodeMap.put(rule.getLocation().getLine(), ruleNode);
                    for (RuleChild ruleChild : rule.getChildren()) {
                        if (ruleChild.getBackground().isPresent()) {
                            addBackground(nodeMap, ruleChild.getBackground().get(), ruleNode);
                        }
                        if (ruleChild.getScenario().isPresent()) {
                            addScenario(nodeMap, ruleChild.getScenario().get(), ruleNode);
                        }
                    }
                }
                if (child.getBackground().isPresent()) {
                    addBackground(nodeMap, child.getBackground().get(), featureNode);
                }
                if (child.getScenario().isPresent()) {
                    addScenario(nodeMap, child.getScenario().get(), featureNode);
                }
            }
        }
        // The node map is stored before the document because getAstNode checks the document and
        // then reads the map; this order means a reader that sees a document also finds its map.
        pathToNodeMap.put(path, nodeMap);
        pathToAstMap.put(path, document);
        return document;
    }

    private static void addBackground(Map<Long, AstNode> nodeMap, Background background, AstNode parent) {
        AstNode backgroundNode = new AstNode(background, parent);
        nodeMap.put(background.getLocation().getLine(), backgroundNode);
        for (Step step : background.getSteps()) {
            nodeMap.put(step.getLocation().getLine(), new AstNode(step, backgroundNode));
        }
    }

    private static void addScenario(Map<Long, AstNode> nodeMap, Scenario scenario, AstNode parent) {
        AstNode scenarioNode = new AstNode(scenario, parent);
        nodeMap.put(scenario.getLocation().getLine(), scenarioNode);
        for (Step step : scenario.getSteps()) {
            // Steps and example rows become children of the scenario node, which is how
            // getScenarioDefinition resolves their lines to the scenario.
            nodeMap.put(step.getLocation().getLine(), new AstNode(step, scenarioNode));
        }
        for (Examples examples : scenario.getExamples()) {
            AstNode examplesNode = new AstNode(examples, scenarioNode);
            nodeMap.put(examples.getLocation().getLine(), examplesNode);
            for (TableRow row : examples.getTableBody()) {
                nodeMap.put(row.getLocation().getLine(), new AstNode(row, examplesNode));
            }
        }
    }

    /**
     * One tree link: the parsed Gherkin message object and its enclosing node, where the feature's
     * parent is null.
     */
    private static final class AstNode {
        private final Object node;
        private final AstNode parent;

        private AstNode(Object node, AstNode parent) {
            this.node = node;
            this.parent = parent;
        }
    }
}
