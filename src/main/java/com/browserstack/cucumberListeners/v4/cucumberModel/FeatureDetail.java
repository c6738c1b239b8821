package com.browserstack.cucumberListeners.v4.cucumberModel;

import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One Cucumber v4 feature as read at its TestSourceRead: where the file is, its source, name,
 * description and scenarios.
 */
public class FeatureDetail {
    private String shortPath = "";
    private String featurePath = "";
    private String source = "";
    private String name;
    private String featureDescription;
    private final List<ScenarioDetail> scenarioDetails = new ArrayList<>();

    public FeatureDetail() {
    }

    /**
     * Resolves the feature's URI as Cucumber gives it (for example "classpath:features/a.feature"
     * or "file:src/test/resources/features/a.feature") to the entry of the known feature files
     * that ends with the same path. Without a match the path from the URI is kept.
     */
    public void setFeaturePathFromShortPath(String shortPath, ArrayList<String> featureFiles) {
        // Null becomes "" so getShortPath never returns null and stripScheme below always gets a
        // string.
        this.shortPath = shortPath == null ? "" : shortPath;
        String path = stripScheme(this.shortPath).replace("\\", "/");
        // "././features/a.feature" becomes "features/a.feature" so it can be compared with the
        // known files.
        while (path.startsWith("./")) {
            path = path.substring(2);
        }
        this.featurePath = path;
        // With an empty path or no file list, featurePath stays as the path taken from the URI.
        if (path.isEmpty() || featureFiles == null) {
            return;
        }
        for (String featureFile : featureFiles) {
            if (featureFile == null) {
                continue;
            }
            String candidate = featureFile.replace("\\", "/");
            // The "/" boundary stops "a.feature" from matching "extra.feature" while letting it
            // match "src/test/a.feature".
            if (candidate.equals(path) || candidate.endsWith("/" + path)) {
                // The entry is stored as listed, with its own separators, not the normalized
                // candidate.
                this.featurePath = featureFile;
                return;
            }
        }
    }

    /**
     * The URI text the feature was registered with, used to find it again from a test case.
     */
    public String getShortPath() {
        return shortPath;
    }

    public String getFeaturePath() {
        return featurePath;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source == null ? "" : source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFeatureDescription(String featureDescription) {
        this.featureDescription = featureDescription;
    }

    public void addScenarioDetail(ScenarioDetail scenarioDetail) {
        scenarioDetails.add(scenarioDetail);
    }

    /**
     * An exact name match wins over an outline whose placeholders fit the name; null when neither
     * is found.
     */
    public ScenarioDetail getScenarioDetailsFromScenarioName(String scenarioName) {
        // Exact names are tried over the whole list first, so an outline pattern can never shadow
        // a scenario with that exact name.
        for (ScenarioDetail detail : scenarioDetails) {
            if (detail.getName() != null && detail.getName().equals(scenarioName)) {
                return detail;
            }
        }
        for (ScenarioDetail detail : scenarioDetails) {
            if (detail.matchesName(scenarioName)) {
                return detail;
            }
        }
        return null;
    }

    public Object getFeatureDetailForMeta() {
        JSONObject feature = new JSONObject();
        feature.put("path", featurePath);
        feature.put("name", name);
        feature.put("description", featureDescription);
        return feature;
    }

    static String stripScheme(String uri) {
        String path = uri;
        if (path.startsWith("classpath:")) {
            path = path.substring("classpath:".length());
        } else if (path.startsWith("file:")) {
            path = path.substring("file:".length());
            if (path.startsWith("//")) {
                path = path.substring(2);
            }
        }
        return path;
    }
}
