/*
 * Part of the gauge stand-in (see Main): reads Gauge specifications, Markdown files:
 *
 *   # Spec heading
 *   Tags: login, smoke
 *
 *   ## Scenario heading
 *   Tags: fast
 *   * Open "https://example.com" and read the title
 *
 * Other lines (descriptions) are ignored, and so are steps before the first scenario. A quoted
 * parameter of a step is a static parameter; the runner looks the step up by its text with each
 * parameter as "{}".
 */
package stub.gauge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Specs {

    private static final Pattern PARAMETER = Pattern.compile("\"([^\"]*)\"");

    static final class Spec {
        final Path file;
        String name;
        final List<String> tags = new ArrayList<>();
        final List<Scenario> scenarios = new ArrayList<>();

        Spec(Path file) {
            this.file = file;
            this.name = file.getFileName().toString();
        }
    }

    static final class Scenario {
        final String name;
        final List<String> tags = new ArrayList<>();
        final List<Step> steps = new ArrayList<>();

        Scenario(String name) {
            this.name = name;
        }
    }

    static final class Step {
        /** As written, e.g. {@code Open "https://example.com"}. */
        final String text;
        /** With each parameter as "{}", e.g. {@code Open {}}: the key the runner knows the step by. */
        final String parsed;
        /** With each parameter as "<value>", e.g. {@code Open <https://example.com>}. */
        final String parameterized;
        final List<String> parameters = new ArrayList<>();

        Step(String text) {
            this.text = text;
            StringBuilder parsed = new StringBuilder();
            StringBuilder parameterized = new StringBuilder();
            Matcher m = PARAMETER.matcher(text);
            int from = 0;
            while (m.find()) {
                parameters.add(m.group(1));
                parsed.append(text, from, m.start()).append("{}");
                parameterized.append(text, from, m.start()).append('<').append(m.group(1)).append('>');
                from = m.end();
            }
            this.parsed = parsed.append(text.substring(from)).toString();
            this.parameterized = parameterized.append(text.substring(from)).toString();
        }
    }

    private Specs() {
    }

    /** The spec files a run names: each file as it is, each directory's *.spec files in name order. */
    static List<Path> files(List<Path> paths) throws IOException {
        List<Path> files = new ArrayList<>();
        for (Path path : paths) {
            if (Files.isDirectory(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    files.addAll(walk.filter(p -> p.toString().endsWith(".spec") && Files.isRegularFile(p))
                            .sorted().collect(Collectors.toList()));
                }
            } else if (Files.isRegularFile(path)) {
                files.add(path);
            } else {
                throw new IOException("no such spec file or directory: " + path);
            }
        }
        return files;
    }

    static Spec parse(Path file) throws IOException {
        Spec spec = new Spec(file.toAbsolutePath().normalize());
        Scenario scenario = null;
        for (String raw : Files.readAllLines(file)) {
            String line = raw.trim();
            if (line.startsWith("## ")) {
                scenario = new Scenario(line.substring(3).trim());
                spec.scenarios.add(scenario);
            } else if (line.startsWith("# ")) {
                spec.name = line.substring(2).trim();
            } else if (line.regionMatches(true, 0, "Tags:", 0, 5)) {
                List<String> tags = scenario != null ? scenario.tags : spec.tags;
                Arrays.stream(line.substring(5).split(",")).map(String::trim).filter(t -> !t.isEmpty()).forEach(tags::add);
            } else if (line.startsWith("* ") && scenario != null) {
                scenario.steps.add(new Step(line.substring(2).trim()));
            }
        }
        return spec;
    }
}
