package stub.cli;

import browserstack.shaded.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the CLI binary's stand-in (see Main): locator healing for the AI self-heal calls:
 * remembers, per locator, the element it last found (tag, attributes, text, as the
 * agent describes it after each successful find), and when that locator fails, builds alternate
 * locators from the remembered element's other attributes and its text. Each alternate is looked
 * for in the page source sent with the failure; the first that occurs exactly once wins, else the
 * first that occurs at all. None occurring: no answer.
 */
final class SelfHeal {

    /** Attributes tried in this order: the ones pages keep stable first. */
    private static final String[] ATTRIBUTES = {
            "id", "name", "data-testid", "data-test", "data-test-id", "data-qa", "data-cy", "aria-label",
            "placeholder", "title", "alt", "for", "href", "src", "value", "class"
    };

    /** A healed locator. */
    static final class Locator {
        final String using;
        final String value;

        Locator(String using, String value) {
            this.using = using;
            this.value = value;
        }
    }

    /** Snapshots by "session\nusing\nvalue" and, for any session, by "\nusing\nvalue". */
    private final Map<String, JsonNode> snapshots = new LinkedHashMap<>();

    synchronized void record(String sessionId, String using, String value, JsonNode snapshot) {
        if (snapshot == null || !snapshot.isObject() || !snapshot.hasNonNull("tag")) {
            return;
        }
        snapshots.put(sessionId + "\n" + using + "\n" + value, snapshot);
        snapshots.put("\n" + using + "\n" + value, snapshot);
    }

    /** The healed locator for a failed one, or null. */
    synchronized Locator heal(String sessionId, String using, String value, String pageSource) {
        JsonNode snapshot = snapshots.get(sessionId + "\n" + using + "\n" + value);
        if (snapshot == null) {
            snapshot = snapshots.get("\n" + using + "\n" + value);
        }
        if (snapshot == null) {
            return null;
        }
        String tag = snapshot.path("tag").asText();
        List<String[]> candidates = new ArrayList<>(); // {using, value, text to look for in the page}
        JsonNode attributes = snapshot.path("attributes");
        for (String name : ATTRIBUTES) {
            String attribute = attributes.path(name).asText("");
            // The failed locator names this attribute value: that is what changed on the page.
            if (attribute.trim().isEmpty() || mentions(value, attribute)) {
                continue;
            }
            candidates.add(new String[] {"css selector", tag + "[" + name + "=\"" + cssString(attribute) + "\"]",
                    name + "=\"" + htmlEscape(attribute) + "\""});
        }
        Iterator<Map.Entry<String, JsonNode>> others = attributes.fields();
        while (others.hasNext()) {
            Map.Entry<String, JsonNode> other = others.next();
            String attribute = other.getValue().asText("");
            if (other.getKey().startsWith("data-") && !contains(ATTRIBUTES, other.getKey())
                    && !attribute.trim().isEmpty() && !mentions(value, attribute)) {
                candidates.add(new String[] {"css selector",
                        tag + "[" + other.getKey() + "=\"" + cssString(attribute) + "\"]",
                        other.getKey() + "=\"" + htmlEscape(attribute) + "\""});
            }
        }
        String text = snapshot.path("text").asText("").replaceAll("\\s+", " ").trim();
        if (!text.isEmpty() && !mentions(value, text) && !(text.contains("'") && text.contains("\""))) {
            String quoted = text.contains("'") ? "\"" + text + "\"" : "'" + text + "'";
            candidates.add(new String[] {"xpath", "//" + tag + "[normalize-space(.)=" + quoted + "]", ">" + htmlText(text) + "<"});
        }
        if (pageSource == null || pageSource.isEmpty()) {
            return candidates.isEmpty() ? null : new Locator(candidates.get(0)[0], candidates.get(0)[1]);
        }
        String page = pageSource.replaceAll("\\s+", " ").replace("> ", ">").replace(" <", "<");
        String[] anyMatch = null;
        for (String[] candidate : candidates) {
            int count = occurrences(page, candidate[2]);
            if (count == 1) {
                return new Locator(candidate[0], candidate[1]);
            }
            if (count > 1 && anyMatch == null) {
                anyMatch = candidate;
            }
        }
        return anyMatch == null ? null : new Locator(anyMatch[0], anyMatch[1]);
    }

    /** Whether the locator names {@code text} as a whole word (not as part of a longer name). */
    private static boolean mentions(String locator, String text) {
        for (int at = locator.indexOf(text); at >= 0; at = locator.indexOf(text, at + 1)) {
            int end = at + text.length();
            if ((at == 0 || !isNameChar(locator.charAt(at - 1))) && (end == locator.length() || !isNameChar(locator.charAt(end)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_';
    }

    private static int occurrences(String page, String needle) {
        int count = 0;
        for (int at = page.indexOf(needle); at >= 0; at = page.indexOf(needle, at + needle.length())) {
            count++;
        }
        return count;
    }

    private static boolean contains(String[] names, String name) {
        for (String candidate : names) {
            if (candidate.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String cssString(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String htmlEscape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String htmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
