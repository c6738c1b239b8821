package stub.cli;

import browserstack.sdk.v1.Sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The accessibility section of the bin session answer: the stand-in's own scan scripts (resources
 * under stub/cli/accessibility/, run by the agent in the page through executeAsyncScript with the
 * scan parameters first and the callback last) and the Selenium commands before which a scan runs.
 *
 * <p>"scan" checks the page for images without alternate text, form fields without labels, buttons
 * and links without a name, and a missing lang or title, and keeps each scan in the page's session
 * storage (or on window where the page has none). "getResults" answers the issues of the test run
 * named by {@code thTestRunUuid}, "getResultsSummary" their counts, and "saveResults" both, after
 * which the run's scans leave the page's store.
 */
final class AccessibilityScripts {

    private static final String[] SCRIPTS = {"scan", "getResults", "getResultsSummary", "saveResults"};

    /** Commands that may change or leave the page: the page is scanned before each of them. */
    private static final String[] COMMANDS_TO_WRAP = {
            "get", "findElement", "findElements", "clickElement", "sendKeysToElement", "submitElement",
            "actions", "goBack", "goForward", "refresh", "close"
    };

    private AccessibilityScripts() {
    }

    static Sdk.Accessibility section() {
        String common = resource("common.js");
        Sdk.Accessibility.AccessibilityOptions.Builder options = Sdk.Accessibility.AccessibilityOptions.newBuilder();
        for (String name : SCRIPTS) {
            options.addScripts(Sdk.Accessibility.AccessibilityOptions.AccessibilityScript.newBuilder()
                    .setName(name)
                    .setCommand(common + resource(name + ".js")));
        }
        Sdk.Accessibility.AccessibilityOptions.CommandsToWrap.Builder commands =
                Sdk.Accessibility.AccessibilityOptions.CommandsToWrap.newBuilder();
        for (String command : COMMANDS_TO_WRAP) {
            commands.addCommands(Sdk.Accessibility.AccessibilityOptions.AccessibilityCommand.newBuilder()
                    .setName(command)
                    .setLibrary("selenium")
                    .setModule("org.openqa.selenium.remote")
                    .setMethod(command)
                    .setClass_("RemoteWebDriver"));
        }
        return Sdk.Accessibility.newBuilder().setOptions(options.setCommandsToWrap(commands)).build();
    }

    private static String resource(String name) {
        try (InputStream in = AccessibilityScripts.class.getResourceAsStream("accessibility/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource stub/cli/accessibility/" + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
