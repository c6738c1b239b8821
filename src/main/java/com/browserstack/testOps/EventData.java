package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What a test run and a hook run have in common: identity, location, timing and outcome. The
 * setters return this object so calls can be chained.
 */
public class EventData {
  /**
   * The source of the test or hook. VanillaJavaFramework reads this field by its name through
   * reflection.
   */
  private String code;
  /**
   * The scopes enclosing the test or hook, outermost first. VanillaJavaFramework reads this field
   * by its name through reflection.
   */
  private List<String> scopes = new ArrayList<>();

  private String uuid;
  private String name;
  private String filePath;
  private String absolutePath;
  private String vcFilePath;
  private Instant startedAt;
  private Instant finishedAt;
  private Long duration;
  private String framework;
  private List<String> tags = new ArrayList<>();
  private String rerunId;
  private String eventType;
  private Result result;
  private JSONObject meta;
  private boolean testRunStartedSent = false;

  public EventData setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * This replaces any uuid already set.
   */
  public EventData setUuid() {
    this.uuid = UUID.randomUUID().toString();
    return this;
  }

  public EventData setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public EventData setCode(String code) {
    this.code = code;
    return this;
  }

  public EventData setFilePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  /**
   * Finds the source file of the class under the working directory. The path is kept relative, the
   * way UtilityMethods.getFilePathFromClassName gives it, and the absolute path is rebuilt from it
   * for the version-control path.
   */
  public EventData setFilePathFromClassName(String className) {
    this.filePath = UtilityMethods.getFilePathFromClassName(className);
    if (this.filePath != null) {
      Path cwd = Paths.get(".").toAbsolutePath().normalize();
      Path parent = Paths.get("../").toAbsolutePath().normalize();
      // getFilePathFromClassName is relative to the parent of the working directory, except when
      // that parent is the file-system root.
      Path base = parent.getParent() == null ? cwd : parent;
      // With cwd "/home/u/proj" and file path "proj/src/T.java", this gives
      // "/home/u/proj/src/T.java". With cwd "/proj", the parent "/" is the root, so cwd is the
      // base.
      setAbsolutePath(base.resolve(this.filePath).toString());
    }
    return this;
  }

  /**
   * The file name is the path relative to the working directory when the file is under it, and
   * the path as given otherwise.
   */
  public EventData setFilePathFromAbsolutePath(String absolutePath) {
    setAbsolutePath(absolutePath);
    String relativePath = absolutePath;
    String cwd = System.getProperty("user.dir");
    // The separator in the prefix stops cwd "/home/u/proj" from matching "/home/u/proj2/T.java". A
    // path equal to cwd itself is kept absolute.
    if (absolutePath != null && cwd != null && absolutePath.startsWith(cwd + File.separator)) {
      relativePath = absolutePath.substring(cwd.length() + 1);
    }
    this.filePath = relativePath;
    return this;
  }

  public EventData setAbsolutePath(String absolutePath) {
    this.absolutePath = absolutePath;
    // Worked out again from the new path when an event is built.
    this.vcFilePath = null;
    return this;
  }

  public EventData setStartedAt() {
    return setStartedAt(Instant.now());
  }

  public EventData setStartedAt(Instant startedAt) {
    this.startedAt = startedAt;
    return this;
  }

  public EventData setFinishedAt() {
    return setFinishedAt(Instant.now());
  }

  public EventData setFinishedAt(Instant finishedAt) {
    this.finishedAt = finishedAt;
    return this;
  }

  /**
   * Duration in milliseconds.
   */
  public EventData setDuration(long duration) {
    this.duration = duration;
    return this;
  }

  public EventData setFramework(String framework) {
    this.framework = framework;
    return this;
  }

  public EventData setScope(List<String> scopes) {
    // The list is copied, so later changes by the caller do not reach this record; null becomes an
    // empty list.
    this.scopes = scopes == null ? new ArrayList<>() : new ArrayList<>(scopes);
    return this;
  }

  public EventData setTags(List<String> tags) {
    this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    return this;
  }

  /**
   * The name the test is selected by when failed tests are run again.
   */
  public EventData setRerunId(String rerunId) {
    this.rerunId = rerunId;
    return this;
  }

  /**
   * Overrides the event type the listener sends this record as ("TestRunStarted",
   * "TestRunFinished", ...).
   */
  public EventData setEventType(String eventType) {
    this.eventType = eventType;
    return this;
  }

  public EventData setResult(Result result) {
    this.result = result;
    return this;
  }

  /**
   * Records the outcome. The finish time is now unless one was set before, and the duration runs
   * from the start to the finish.
   */
  public void stop(Result result) {
    this.result = result;
    // A finish time set earlier is kept. The duration can be negative if that time precedes the
    // start.
    if (this.finishedAt == null) {
      this.finishedAt = Instant.now();
    }
    // Without a start time, any duration set before is left as it was.
    if (this.startedAt != null) {
      this.duration = Duration.between(this.startedAt, this.finishedAt).toMillis();
    }
  }

  public String uuid() {
    return uuid;
  }

  public String getOrSetUuid() {
    if (uuid == null) {
      setUuid();
    }
    return uuid;
  }

  public String getName() {
    return name;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getFramework() {
    return framework;
  }

  public List<String> getTags() {
    // This returns the stored list itself, so changes made through it show up in later events.
    return tags;
  }

  public Map getMeta() {
    return meta;
  }

  public void setMeta(JSONObject meta) {
    this.meta = meta;
  }

  public boolean isTestRunStartedSent() {
    return testRunStartedSent;
  }

  public void setTestRunStartedSent(boolean testRunStartedSent) {
    this.testRunStartedSent = testRunStartedSent;
  }

  protected Instant getStartedAt() {
    return startedAt;
  }

  protected String getEventType() {
    return eventType;
  }

  protected Result getResult() {
    return result;
  }

  protected String getRerunId() {
    return rerunId;
  }

  /**
   * Fields sent in both the started and the finished event.
   */
  protected JSONObject commonEventData() {
    JSONObject data = new JSONObject();
    data.put("uuid", uuid);
    data.put("name", name);
    JSONObject body = new JSONObject();
    body.put("lang", "java");
    body.put("code", code);
    data.put("body", body);
    // The innermost scope is used: ["Root", "LoginTest"] gives "LoginTest". An empty list gives
    // "".
    data.put("scope", scopes.isEmpty() ? "" : scopes.get(scopes.size() - 1));
    // Copies keep a payload already built from changing when the record changes later.
    data.put("scopes", new ArrayList<>(scopes));
    data.put("file_name", filePath);
    data.put("location", filePath);
    data.put("vc_filepath", getVcFilePath());
    data.put("started_at", startedAt != null ? startedAt.toString() : null);
    data.put("framework", framework);
    data.put("tags", new ArrayList<>(tags));
    return data;
  }

  /**
   * Outcome fields, added to the finished event once the run has a result.
   */
  protected JSONObject resultEventData() {
    JSONObject data = new JSONObject();
    // Without a result, a finished event carries no outcome fields.
    if (result == null) {
      return data;
    }
    data.put("result", result.getResult());
    data.put("finished_at", finishedAt != null ? finishedAt.toString() : null);
    data.put("duration_in_ms", duration);
    if (result.isFailed()) {
      JSONObject failure = new JSONObject();
      failure.put("backtrace", result.backtrace());
      List<JSONObject> failures = new ArrayList<>();
      failures.add(failure);
      data.put("failure", failures);
      data.put("failure_reason", result.getException() != null ? result.getException().toString() : null);
      data.put("failure_type", result.failureType());
    }
    return data;
  }

  /**
   * The path relative to the repository root. Android runs report paths of the machine that built
   * the tests, so the file path given for them is used as it is.
   */
  private String getVcFilePath() {
    if (UtilityMethods.isNullOrEmpty(absolutePath) || BrowserStackConfig.getInstance().getAndroidSession()) {
      return filePath;
    }
    if (vcFilePath == null) {
      // The value is cached until setAbsolutePath clears it. A null result is worked out again on
      // each call.
      vcFilePath = UtilityMethods.calculateVcFilePath(absolutePath);
    }
    return vcFilePath;
  }
}
