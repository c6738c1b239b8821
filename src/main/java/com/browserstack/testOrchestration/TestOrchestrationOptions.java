package com.browserstack.testOrchestration;

import browserstack.shaded.jackson.annotation.JsonIgnore;
import browserstack.shaded.jackson.annotation.JsonIgnoreProperties;
import browserstack.shaded.jackson.annotation.JsonProperty;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The testOrchestrationOptions block of browserstack.yml, bound with Jackson. Environment
 * variables and -D options are applied on top through the setters.
 *
 * <pre>
 * testOrchestrationOptions:
 *   retryTestsOnFailure: { enabled: true, maxRetries: 2 }
 *   abortBuildOnFailure: { enabled: true, maxFailures: 5 }      # or "10%"
 *   runPreviouslyFailedFirst: true
 *   rerunPreviouslyFailed: false
 *   skipFlakyandFailed: false
 *   runSmartSelection: { enabled: true, mode: relevantFirst, source: [ ../other-repo ] }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestOrchestrationOptions {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrchestrationOptions.class);

    /**
     * Every block has a default, so the getters return a usable object when the yml leaves a block
     * out.
     */
    @JsonProperty("retryTestsOnFailure")
    private RetryTestsOnFailure retryTestsOnFailure = new RetryTestsOnFailure();

    @JsonProperty("abortBuildOnFailure")
    private AbortBuildOnFailure abortBuildOnFailure = new AbortBuildOnFailure();

    @JsonProperty("runPreviouslyFailedFirst")
    private boolean runPreviouslyFailedFirst = false;

    @JsonProperty("rerunPreviouslyFailed")
    private boolean rerunPreviouslyFailed = false;

    @JsonProperty("skipFlakyandFailed")
    private boolean skipFlakyandFailed = false;

    @JsonProperty("runSmartSelection")
    private RunSmartSelection runSmartSelection = new RunSmartSelection();

    /**
     * The block as the user wrote it, reported with the instrumentation data.
     */
    @JsonIgnore
    private Map userConfig;

    /**
     * No-argument constructor for Jackson binding.
     */
    public TestOrchestrationOptions() {
    }

    public boolean abortBuildOnFailureEnabled() {
        return abortBuildOnFailure.getEnabled();
    }

    public boolean retryTestsOnFailureEnabled() {
        return retryTestsOnFailure.getEnabled();
    }

    /**
     * Test ordering is on when any of the ordering strategies is.
     */
    public boolean testOrderingEnabled() {
        return getTestOrderingName() != null;
    }

    /**
     * The ordering strategy sent to the ordering service. Smart selection wins over the
     * previously-failed strategies; null when none is on.
     */
    @JsonIgnore
    public String getTestOrderingName() {
        // Checked in this order. With several options on, such as runPreviouslyFailedFirst and
        // skipFlakyandFailed, only the first name is sent.
        if (runSmartSelection.getEnabled()) {
            return "runSmartSelection";
        }
        if (runPreviouslyFailedFirst) {
            return "runPreviouslyFailedFirst";
        }
        if (rerunPreviouslyFailed) {
            return "rerunPreviouslyFailed";
        }
        if (skipFlakyandFailed) {
            return "skipFlakyandFailed";
        }
        return null;
    }

    /**
     * maxFailures given as a percentage ("10%") counts failed tests against all tests; a plain
     * number is an absolute count.
     */
    @JsonIgnore
    public boolean isMaxFailuresPercentageMode() {
        Object maxFailures = abortBuildOnFailure.getMaxFailures();
        // Only a string that ends in "%" is a percentage; spaces around it are allowed, as in "
        // 10% ". A number, or the string "10", is a count.
        return maxFailures instanceof String && ((String) maxFailures).trim().endsWith("%");
    }

    /**
     * The failure limit as a number: a count, or a percentage in percentage mode.
     */
    @JsonIgnore
    public Double getMaxFailures() {
        Object maxFailures = abortBuildOnFailure.getMaxFailures();
        try {
            // The YAML parser gives numbers as Integer or Double, and both are handled here.
            if (maxFailures instanceof Number) {
                return ((Number) maxFailures).doubleValue();
            }
            // Every "%" is removed, so "10%" gives 10.0 and "5" gives 5.0. A null value becomes
            // the text "null", fails to parse, and falls back to the default.
            return Double.valueOf(String.valueOf(maxFailures).trim().replace("%", "").trim());
        } catch (NumberFormatException e) {
            logger.error("Invalid abortBuildOnFailure.maxFailures value {}, using {}", maxFailures, AbortBuildOnFailure.DEFAULT_MAX_FAILURES);
            // Falls back to 5.0 whichever mode was meant.
            return AbortBuildOnFailure.DEFAULT_MAX_FAILURES.doubleValue();
        }
    }

    @JsonIgnore
    public int getMaxRetries() {
        return retryTestsOnFailure.getMaxRetries();
    }

    public Map getUserConfig() {
        return userConfig;
    }

    public void setUserConfig(Map userConfig) {
        this.userConfig = userConfig;
    }

    public boolean getRunPreviouslyFailedFirst() {
        return runPreviouslyFailedFirst;
    }

    public void setRunPreviouslyFailedFirst(boolean runPreviouslyFailedFirst) {
        this.runPreviouslyFailedFirst = runPreviouslyFailedFirst;
    }

    public boolean getRerunPreviouslyFailed() {
        return rerunPreviouslyFailed;
    }

    public void setRerunPreviouslyFailed(boolean rerunPreviouslyFailed) {
        this.rerunPreviouslyFailed = rerunPreviouslyFailed;
    }

    public boolean getSkipFlakyandFailed() {
        return skipFlakyandFailed;
    }

    public void setSkipFlakyandFailed(boolean skipFlakyandFailed) {
        this.skipFlakyandFailed = skipFlakyandFailed;
    }

    public RunSmartSelection getRunSmartSelection() {
        return runSmartSelection;
    }

    public void setRunSmartSelection(RunSmartSelection runSmartSelection) {
        // An empty yml entry keeps the defaults, so callers never see a null block.
        this.runSmartSelection = runSmartSelection == null ? new RunSmartSelection() : runSmartSelection;
    }

    public RetryTestsOnFailure getRetryTestsOnFailure() {
        return retryTestsOnFailure;
    }

    public void setRetryTestsOnFailure(RetryTestsOnFailure retryTestsOnFailure) {
        // A null block becomes the defaults, as with runSmartSelection.
        this.retryTestsOnFailure = retryTestsOnFailure == null ? new RetryTestsOnFailure() : retryTestsOnFailure;
    }

    public AbortBuildOnFailure getAbortBuildOnFailure() {
        return abortBuildOnFailure;
    }

    public void setAbortBuildOnFailure(AbortBuildOnFailure abortBuildOnFailure) {
        this.abortBuildOnFailure = abortBuildOnFailure == null ? new AbortBuildOnFailure() : abortBuildOnFailure;
    }

    /**
     * Retry a failed test up to maxRetries more times.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RetryTestsOnFailure {
        @JsonProperty("enabled")
        private boolean enabled = false;

        @JsonProperty("maxRetries")
        private int maxRetries = 1;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getMaxRetries() {
            return maxRetries;
        }
    }

    /**
     * Skip the remaining tests once maxFailures tests failed, a count or a percentage ("10%").
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AbortBuildOnFailure {
        /**
         * Package-private so that getMaxFailures can use it as the fallback for a value that does
         * not parse.
         */
        static final Integer DEFAULT_MAX_FAILURES = 5;

        @JsonProperty("enabled")
        private boolean enabled = false;

        @JsonProperty("maxFailures")
        private Object maxFailures = DEFAULT_MAX_FAILURES;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * As written in the yml: a number, or a string such as "10%".
         */
        public Object getMaxFailures() {
            return maxFailures;
        }
    }

    /**
     * Order or select tests by their relevance to the code changes. source lists the repositories
     * to read the changes from: folder paths, objects describing remote repositories, or the path
     * of a JSON file holding that list; unset means the working directory.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RunSmartSelection {
        @JsonProperty("enabled")
        private boolean enabled = false;

        @JsonProperty("mode")
        private String mode = "relevantFirst";

        @JsonProperty("source")
        private Object source;

        @JsonIgnore
        private String featureBranchesFromCLI;

        @JsonIgnore
        private String featureBranchesFromENV;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getMode() {
            return mode;
        }

        public Object getSource() {
            return source;
        }

        public void setFeatureBranchesFromCLI(String featureBranches) {
            this.featureBranchesFromCLI = featureBranches;
        }

        public void setFeatureBranchesFromENV(String featureBranches) {
            this.featureBranchesFromENV = featureBranches;
        }

        /**
         * Brings source into list form once the yml, environment and -D values are all known: a
         * JSON file is read, a comma-separated string is split into folders. The feature branches
         * (-D value first, then the environment) are then set on the repository objects of the
         * list, as "name:branch" pairs separated by commas, or as one branch for all of them.
         */
        public void processSourceAfterEnvCli() {
            try {
                // Only a string source is rewritten. A list from the yml is kept as it is.
                if (source instanceof String) {
                    String value = ((String) source).trim();
                    File file = new File(value);
                    // A path is read as JSON only when it ends in ".json" (in any case) and is an
                    // existing regular file. Otherwise, even with a .json name, it is split as a
                    // folder list.
                    if (value.toLowerCase().endsWith(".json") && file.isFile()) {
                        source = new ObjectMapper().readValue(file, List.class);
                    } else {
                        List<String> folders = new ArrayList<>();
                        // "a, b,,c" gives [a, b, c], and an empty string gives an empty list.
                        for (String folder : value.split(",")) {
                            if (!folder.trim().isEmpty()) {
                                folders.add(folder.trim());
                            }
                        }
                        source = folders;
                    }
                }

                String featureBranches = !UtilityMethods.isNullOrEmpty(featureBranchesFromCLI)
                        ? featureBranchesFromCLI : featureBranchesFromENV;
                // Branches can only be set on a list; a null source stays null.
                if (UtilityMethods.isNullOrEmpty(featureBranches) || !(source instanceof List)) {
                    return;
                }
                Map<String, String> branchByRepository = new HashMap<>();
                String branchForAll = null;
                for (String entry : featureBranches.split(",")) {
                    String pair = entry.trim();
                    int colon = pair.indexOf(':');
                    // The colon must come after a name. A pair such as ":main" is taken whole as
                    // the branch for every repository.
                    if (colon > 0) {
                        branchByRepository.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
                    } else if (!pair.isEmpty()) {
                        // When several plain branches are given, the last one wins.
                        branchForAll = pair;
                    }
                }
                for (Object repository : (List<?>) source) {
                    // Folder path strings cannot carry a branch and are skipped.
                    if (!(repository instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> repositoryMap = (Map<String, Object>) repository;
                    // A named pair wins over the branch for all. For example, "api:dev,main" puts
                    // dev on the repository named api and main on every other one. A repository
                    // with no name is looked up as "null".
                    String branch = branchByRepository.getOrDefault(String.valueOf(repositoryMap.get("name")), branchForAll);
                    if (branch != null) {
                        // The repository map from the yml or JSON file is changed in place.
                        repositoryMap.put("featureBranch", branch);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, and source keeps whatever form it had reached.
                logger.error("Unable to process runSmartSelection source: {}", UtilityMethods.getStackTraceAsString(e));
            }
        }
    }
}
