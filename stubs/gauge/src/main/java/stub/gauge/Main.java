/*
 * Stand-in for the gauge binary (the Gauge test runner with its Java plugin), enough for
 *
 *   gauge run [--dir=<project dir>] [--env <name>] [--fail-safe] [<spec file or directory>...]
 *
 * of a Java project (a manifest.json with "Language": "java"), as gauge-maven-plugin starts it, and
 * no more. Like Gauge, it reads env/<name>/*.properties, then env/default/*.properties, of the project
 * into the environment, where a variable already set wins; specs default to gauge_specs_dir, else
 * specs. It starts gauge-java's runner (com.thoughtworks.gauge.GaugeRuntime --start) in a JVM with
 * the project's class path (gauge_custom_classpath, which gauge-maven-plugin sets), the JVM options of
 * gauge_jvm_args (where a -javaagent goes) and GAUGE_PROJECT_ROOT, in the project directory, and talks
 * to it over gauge-java's own gRPC runner API in Gauge's order: each step validated; suite data store
 * and execution start; for each spec its data store and start, for each scenario its data store and
 * start, each step's start, execute and end (the scenario's remaining steps are skipped after a
 * failure), the scenario's end; the spec's end; the execution end; then kill, waiting for the runner
 * JVM to exit. A scenario with a step the runner can't run is skipped, as Gauge does. Prints what ran
 * and exits 1 when a step, hook or validation failed, unless --fail-safe is given (2 on a usage error).
 */
package stub.gauge;

import gauge.messages.Messages;
import gauge.messages.Messages.ExecutionInfo;
import gauge.messages.Messages.ExecuteStepRequest;
import gauge.messages.Messages.ScenarioInfo;
import gauge.messages.Messages.SpecInfo;
import gauge.messages.Messages.StepInfo;
import gauge.messages.RunnerGrpc;
import gauge.messages.Spec.Parameter;
import gauge.messages.Spec.ProtoExecutionResult;
import gauge.messages.Spec.ProtoStepValue;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Main {

    private static final String PORT_LINE = "Listening on port:";

    private final RunnerGrpc.RunnerBlockingStub runner;
    private final ExecutionInfo suiteInfo;
    private boolean failed;

    private Main(RunnerGrpc.RunnerBlockingStub runner, String projectName) {
        this.runner = runner;
        this.suiteInfo = ExecutionInfo.newBuilder().setProjectName(projectName).setNumberOfExecutionStreams(1).build();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !"run".equals(args[0])) {
            System.err.println("usage: gauge run [--dir=<project dir>] [--env <name>] [--fail-safe] [<spec file or directory>...]");
            System.exit(2);
        }
        Path dir = Paths.get("").toAbsolutePath();
        String envName = "default";
        boolean failSafe = false;
        List<String> specArgs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--dir=")) {
                dir = Paths.get(args[i].substring("--dir=".length())).toAbsolutePath();
            } else if (args[i].equals("--env") && i + 1 < args.length) {
                envName = args[++i];
            } else if (args[i].equals("--fail-safe")) {
                failSafe = true;
            } else if (!args[i].startsWith("-")) {
                specArgs.add(args[i]);
            }
        }
        Path manifest = dir.resolve("manifest.json");
        if (!Files.isRegularFile(manifest)
                || !"java".equals(new JSONObject(Files.readString(manifest)).optString("Language"))) {
            System.err.println("Failed to run specs: " + dir + " is not a Gauge Java project (manifest.json with \"Language\": \"java\")");
            System.exit(2);
        }

        Map<String, String> env = new HashMap<>(System.getenv());
        loadProperties(dir.resolve("env").resolve(envName), env);
        loadProperties(dir.resolve("env").resolve("default"), env);
        env.put("GAUGE_PROJECT_ROOT", dir.toString());
        env.putIfAbsent("gauge_screenshots_dir", dir.resolve(".gauge").resolve("screenshots").toString());
        Files.createDirectories(Paths.get(env.get("gauge_screenshots_dir")));
        if (specArgs.isEmpty()) {
            specArgs.add(env.getOrDefault("gauge_specs_dir", "specs"));
        }
        List<Path> specPaths = new ArrayList<>();
        for (String spec : specArgs) {
            specPaths.add(dir.resolve(spec));
        }
        List<Specs.Spec> specs = new ArrayList<>();
        for (Path file : Specs.files(specPaths)) {
            specs.add(Specs.parse(file));
        }

        Process process = startRunner(dir, env);
        int port = waitForPort(process);
        ManagedChannel channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
        Main run = new Main(RunnerGrpc.newBlockingStub(channel), dir.getFileName().toString());
        try {
            run.run(specs);
        } finally {
            try {
                run.runner.kill(Messages.KillProcessRequest.newBuilder().build());
            } catch (StatusRuntimeException closed) {
                // the runner shuts its server down as it answers
            }
            channel.shutdownNow();
        }
        int runnerExit = process.waitFor();
        if (runnerExit != 0) {
            System.err.println("The runner exited with " + runnerExit);
        }
        System.exit((run.failed && !failSafe) || runnerExit != 0 ? 1 : 0);
    }

    /** Sets each property of the *.properties files in dir that the environment doesn't hold yet. */
    private static void loadProperties(Path dir, Map<String, String> env) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".properties")).sorted().collect(Collectors.toList())) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
                properties.stringPropertyNames().forEach(name -> env.putIfAbsent(name, properties.getProperty(name).trim()));
            }
        }
    }

    private static Process startRunner(Path dir, Map<String, String> env) throws IOException {
        String classpath = env.get("gauge_custom_classpath");
        if (classpath == null || classpath.isEmpty()) {
            System.err.println("Failed to start the Java runner: gauge_custom_classpath (the project's class path) is not set");
            System.exit(2);
        }
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        String jvmArgs = env.getOrDefault("gauge_jvm_args", "").trim();
        if (!jvmArgs.isEmpty()) {
            command.addAll(List.of(jvmArgs.split("\\s+")));
        }
        command.addAll(List.of("-cp", classpath, "com.thoughtworks.gauge.GaugeRuntime", "--start"));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().clear();
        builder.environment().putAll(env);
        return builder.start();
    }

    /**
     * Passes the runner's output on (the message of each of gauge-java's JSON log lines, debug
     * lines left out) and returns the port its "Listening on port:" line names.
     */
    private static int waitForPort(Process process) throws Exception {
        CompletableFuture<Integer> port = new CompletableFuture<>();
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String message = line;
                    String level = "";
                    if (line.startsWith("{")) {
                        try {
                            JSONObject json = new JSONObject(line);
                            message = json.optString("message", line);
                            level = json.optString("logLevel");
                        } catch (JSONException notJson) {
                            // printed as it is
                        }
                    }
                    if (message.startsWith(PORT_LINE)) {
                        port.complete(Integer.parseInt(message.substring(PORT_LINE.length()).trim()));
                    } else if (!level.equals("debug")) {
                        System.out.println(message);
                    }
                }
            } catch (IOException e) {
                port.completeExceptionally(e);
            }
            port.completeExceptionally(new IOException("the runner exited before it listened"));
        }, "runner-output");
        output.setDaemon(true);
        output.start();
        return port.get();
    }

    private void run(List<Specs.Spec> specs) {
        Map<String, String> invalidSteps = validate(specs);
        runner.initializeSuiteDataStore(Messages.SuiteDataStoreInitRequest.newBuilder().setStream(1).build());
        ProtoExecutionResult suiteStart = runner.startExecution(Messages.ExecutionStartingRequest.newBuilder()
                .setCurrentExecutionInfo(suiteInfo).setStream(1).build()).getExecutionResult();
        if (!report("Before suite hook", suiteStart)) {
            for (Specs.Spec spec : specs) {
                runSpec(spec, invalidSteps);
            }
        }
        report("After suite hook", runner.finishExecution(Messages.ExecutionEndingRequest.newBuilder()
                .setCurrentExecutionInfo(suiteInfo).setStream(1).build()).getExecutionResult());
    }

    /** Validates every step once; returns the invalid ones (step text with "{}") with the reason. */
    private Map<String, String> validate(List<Specs.Spec> specs) {
        Map<String, String> invalid = new LinkedHashMap<>();
        Map<String, Boolean> validated = new HashMap<>();
        for (Specs.Spec spec : specs) {
            for (Specs.Scenario scenario : spec.scenarios) {
                for (Specs.Step step : scenario.steps) {
                    if (validated.put(step.parsed, true) != null) {
                        continue;
                    }
                    Messages.StepValidateResponse response = runner.validateStep(Messages.StepValidateRequest.newBuilder()
                            .setStepText(step.parsed).setNumberOfParameters(step.parameters.size())
                            .setStepValue(ProtoStepValue.newBuilder().setStepValue(step.parsed)
                                    .setParameterizedStepValue(step.parameterized).addAllParameters(step.parameters))
                            .build());
                    if (!response.getIsValid()) {
                        invalid.put(step.parsed, response.getErrorMessage());
                        System.out.println("[ValidationError] " + spec.file + ": " + response.getErrorMessage() + " => '" + step.text + "'");
                        failed = true;
                    }
                }
            }
        }
        return invalid;
    }

    private void runSpec(Specs.Spec spec, Map<String, String> invalidSteps) {
        System.out.println("# " + spec.name);
        SpecInfo.Builder specInfo = SpecInfo.newBuilder().setName(spec.name).setFileName(spec.file.toString()).addAllTags(spec.tags);
        runner.initializeSpecDataStore(Messages.SpecDataStoreInitRequest.newBuilder().setStream(1).build());
        ProtoExecutionResult start = runner.startSpecExecution(Messages.SpecExecutionStartingRequest.newBuilder()
                .setCurrentExecutionInfo(info(specInfo, null, null)).setStream(1).build()).getExecutionResult();
        if (report("Before spec hook", start)) {
            specInfo.setIsFailed(true);
        } else {
            for (Specs.Scenario scenario : spec.scenarios) {
                if (scenario.steps.stream().anyMatch(step -> invalidSteps.containsKey(step.parsed))) {
                    System.out.println("  ## " + scenario.name + "  (skipped: a step has no implementation)");
                    continue;
                }
                if (runScenario(specInfo, scenario)) {
                    specInfo.setIsFailed(true);
                }
            }
        }
        report("After spec hook", runner.finishSpecExecution(Messages.SpecExecutionEndingRequest.newBuilder()
                .setCurrentExecutionInfo(info(specInfo, null, null)).setStream(1).build()).getExecutionResult());
    }

    /** Runs one scenario; true when it failed. */
    private boolean runScenario(SpecInfo.Builder specInfo, Specs.Scenario scenario) {
        System.out.println("  ## " + scenario.name);
        ScenarioInfo.Builder scenarioInfo = ScenarioInfo.newBuilder().setName(scenario.name).addAllTags(scenario.tags);
        runner.initializeScenarioDataStore(Messages.ScenarioDataStoreInitRequest.newBuilder().setStream(1).build());
        ProtoExecutionResult start = runner.startScenarioExecution(Messages.ScenarioExecutionStartingRequest.newBuilder()
                .setCurrentExecutionInfo(info(specInfo, scenarioInfo, null)).setStream(1).build()).getExecutionResult();
        scenarioInfo.setIsFailed(report("Before scenario hook", start));
        for (Specs.Step step : scenario.steps) {
            if (scenarioInfo.getIsFailed()) {
                System.out.println("    - " + step.text + "  (skipped)");
                continue;
            }
            ExecuteStepRequest request = ExecuteStepRequest.newBuilder().setActualStepText(step.text)
                    .setParsedStepText(step.parsed).setStream(1)
                    .addAllParameters(step.parameters.stream().map(value -> Parameter.newBuilder()
                            .setParameterType(Parameter.ParameterType.Static).setValue(value).build())
                            .collect(Collectors.toList()))
                    .build();
            StepInfo.Builder stepInfo = StepInfo.newBuilder().setStep(request);
            ProtoExecutionResult result = runner.startStepExecution(Messages.StepExecutionStartingRequest.newBuilder()
                    .setCurrentExecutionInfo(info(specInfo, scenarioInfo, stepInfo)).setStream(1).build()).getExecutionResult();
            if (!result.getFailed()) {
                result = runner.executeStep(request).getExecutionResult();
            }
            stepInfo.setIsFailed(result.getFailed()).setErrorMessage(result.getErrorMessage()).setStackTrace(result.getStackTrace());
            scenarioInfo.setIsFailed(result.getFailed());
            ProtoExecutionResult end = runner.finishStepExecution(Messages.StepExecutionEndingRequest.newBuilder()
                    .setCurrentExecutionInfo(info(specInfo, scenarioInfo, stepInfo)).setStream(1).build()).getExecutionResult();
            System.out.println("    " + (result.getFailed() ? "x " : "v ") + step.text);
            report("Step", result);
            if (report("After step hook", end)) {
                scenarioInfo.setIsFailed(true);
            }
        }
        ProtoExecutionResult end = runner.finishScenarioExecution(Messages.ScenarioExecutionEndingRequest.newBuilder()
                .setCurrentExecutionInfo(info(specInfo, scenarioInfo, null)).setStream(1).build()).getExecutionResult();
        if (report("After scenario hook", end)) {
            scenarioInfo.setIsFailed(true);
        }
        return scenarioInfo.getIsFailed();
    }

    private ExecutionInfo info(SpecInfo.Builder spec, ScenarioInfo.Builder scenario, StepInfo.Builder step) {
        ExecutionInfo.Builder info = suiteInfo.toBuilder().setCurrentSpec(spec);
        if (scenario != null) {
            info.setCurrentScenario(scenario);
        }
        if (step != null) {
            info.setCurrentStep(step);
        }
        return info.build();
    }

    /** Prints a result's messages and, when it failed, what failed; true when it failed. */
    private boolean report(String what, ProtoExecutionResult result) {
        result.getMessageList().forEach(message -> System.out.println("      " + message));
        if (result.getFailed()) {
            failed = true;
            System.out.println("      " + what + " failed: " + result.getErrorMessage());
            if (!result.getStackTrace().isEmpty()) {
                System.out.println("      " + result.getStackTrace().trim().replace("\n", "\n      "));
            }
        }
        return result.getFailed();
    }
}
