/*
 * Gathers the SDK's static helpers: shared run state (hub URL, enabled flag, reporter and
 * feature-file maps, a per-thread certificate flag), log redaction, version comparison, HTML
 * report building, build and session lookups over HTTP, CI and git metadata, report-file merging,
 * debug-log upload and driver teardown. Many methods read the BrowserStackConfig singleton and,
 * when the CLI is running, SdkCLI and AutomationFramework state; they usually log errors at debug
 * and return null, empty or a default instead of throwing. Three entry points
 * (generateCIArtifacts, getBuildDetails, quitAllActiveWebDrivers) build an AspectJ join point and
 * hand it to a runMeasured helper, which times the real work through PerformanceTester according
 * to the stage in @Measured. Redaction combines key masking driven by Constants.REDACTED_KEYS with
 * literal replacement of the configured username and access key. The static fields are shared by
 * all threads; only cert_issue is kept per thread.
 */
package com.browserstack.utils;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.commons.compress.archivers.ArchiveEntry;
import browserstack.shaded.commons.compress.archivers.ArchiveOutputStream;
import browserstack.shaded.commons.compress.archivers.tar.TarArchiveEntry;
import browserstack.shaded.commons.compress.archivers.tar.TarArchiveOutputStream;
import browserstack.shaded.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import browserstack.shaded.commons.io.FileUtils;
import browserstack.shaded.commons.io.FilenameUtils;
import browserstack.shaded.commons.io.IOUtils;
import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.node.ObjectNode;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.HttpUrl;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.MultipartBody;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.eclipse.jgit.api.Git;
import browserstack.shaded.org.eclipse.jgit.diff.DiffEntry;
import browserstack.shaded.org.eclipse.jgit.lib.Config;
import browserstack.shaded.org.eclipse.jgit.lib.ObjectId;
import browserstack.shaded.org.eclipse.jgit.lib.ObjectReader;
import browserstack.shaded.org.eclipse.jgit.lib.PersonIdent;
import browserstack.shaded.org.eclipse.jgit.lib.Ref;
import browserstack.shaded.org.eclipse.jgit.lib.Repository;
import browserstack.shaded.org.eclipse.jgit.revwalk.RevCommit;
import browserstack.shaded.org.eclipse.jgit.revwalk.RevTree;
import browserstack.shaded.org.eclipse.jgit.revwalk.RevWalk;
import browserstack.shaded.org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import browserstack.shaded.org.eclipse.jgit.treewalk.CanonicalTreeParser;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.jsoup.Jsoup;
import browserstack.shaded.org.jsoup.nodes.Document;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.YamlConfigLoader;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.selenium.SeleniumMutableCapsUtils;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.module.TestHubModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.Factory;
import org.openqa.selenium.remote.RemoteWebDriver;

public class UtilityMethods {

  /**
   * Two loggers: log writes through this class's logger, while stdoutLogger is the logger named
   * stdoutPrinter; messages meant for the user, such as the build link and the private-domain
   * warning, are sent to both.
   */
  private static final Logger log = BrowserstackLoggerFactory.getLogger(UtilityMethods.class);
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
  /**
   * Reporter files keyed by report format (json, pretty, html, rerun, message) and then by an
   * inner key; each list holds the merged master path at index 0 and the per-platform inputs after
   * it. mergeReporterFiles reads it for surefire runs, and setReportersMap replaces the whole map
   * rather than merging.
   */
  private static HashMap<String, Map<String, ArrayList<String>>> reportersMap = new HashMap<>();
  /**
   * Read by getCredentialPair: the configured username and access key are used for redaction only
   * while this is true.
   */
  private static Boolean isBrowserstackEnabled = false;
  private static URI cdpEndpoint;
  /**
   * Hub used while the CLI is not running; getHubUrlAsUrl reads this field directly in every case.
   */
  private static String hubUrl = Constants.HTTPS_HUB_URL;
  /**
   * Kept per thread, so a certificate problem recorded on one test thread is not seen by others;
   * each new thread starts with false.
   */
  private static ThreadLocal<Boolean> cert_issue = ThreadLocal.withInitial(() -> false);
  /**
   * Holds the first private host seen while browserstackLocal is off. While it is empty
   * nudgeLocalNotSetError keeps checking; once set it stops further checks and is what
   * printNudgeLocalNotSetError prints.
   */
  private static String localNotSetError = "";
  private static String fileSeparator = System.getProperty("file.separator");
  /**
   * Must stay below fileSeparator: static fields initialise in declaration order, and
   * getFileSeparatorRegex reads fileSeparator, which would still be null if this line came first.
   */
  private static String fileSeparatorRegex = getFileSeparatorRegex();

  /**
   * Placeholders for git log --pretty=format, joined with <##> by getGitInfoShellCommand.
   * getGitInfo's shell fallback reads the split output by position, so indexes 0, 1, 2, 7 and 9
   * must keep meaning short hash, full hash, subject, author name and committer name.
   */
  private static String[] gitLogFormatTokens = new String[]{
      "%h", // abbreviated commit hash
      "%H", // commit hash
      "%s", // subject
      "%f", // sanitized subject line, suitable for a filename
      "%b", // body
      "%at", // author date, UNIX timestamp
      "%ct", // committer date, UNIX timestamp
      "%an", // author name
      "%ae", // author email
      "%cn", // committer name
      "%ce", // committer email
      "%N",  // commit notes
      ""                  // empty token for result parsing convenience
  };

  /**
   * Shared lists of project files by kind; getFeatureFileList reads the featureFiles entry.
   * getFileMap hands out this same map, so callers fill it in place.
   */
  private static final HashMap<String, ArrayList<String>> fileMap = new HashMap<>();
  /**
   * One shared Jackson mapper for redaction; an ObjectMapper that is not reconfigured can be used
   * from several threads at once.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  /**
   * Lowercased copy of Constants.REDACTED_KEYS without leading hyphens, filled by the static block
   * below and used for lenient key matching.
   */
  private static final Set<String> redactedKeys = new HashSet<>();

  static {
    // Each key is lowercased and one leading hyphen is dropped; matchesRedactedKey normalises
    // field names the same way, so a listed -Key and a field named KEY both reduce to key.
    for (String key : Constants.REDACTED_KEYS) {
      redactedKeys.add(key.toLowerCase().replaceFirst("^-", ""));
    }
  }

  /**
   * Returns the live map, not a copy; entries added by callers are what getFeatureFileList later
   * serialises.
   */
  public static HashMap<String, ArrayList<String>> getFileMap(){
    return fileMap;
  }

  /**
   * String.split takes a regex, and a lone backslash is not a valid pattern, so a backslash
   * separator is returned escaped; a forward slash needs no escaping and is returned as it is.
   */
  public static String getFileSeparatorRegex() {
    if (UtilityMethods.fileSeparator.equals("\\")) {
      return "\\\\";
    }
    return UtilityMethods.fileSeparator;
  }

  /**
   * True only when no Selenium version was detected and a Playwright version was; with both
   * present the run counts as Selenium. Before the config singleton exists it returns false.
   */
  public static Boolean isPlaywright() {
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    if (browserStackConfig != null) {
      String seleniumVersion = browserStackConfig.getSeleniumVersion();
      String playwrightVersion = browserStackConfig.getFrameworkVersionMap().get("playwright");
      if (isNullOrEmpty(seleniumVersion) && !isNullOrEmpty(playwrightVersion)) {
        return true;
      }
    }
    return false;
  }

  public static Boolean isSeleniumInstalled() {
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    if (browserStackConfig != null) {
      String seleniumVersion = browserStackConfig.getSeleniumVersion();
      return !isNullOrEmpty(seleniumVersion);
    }
    log.debug("[isSeleniumInstalled] BrowserStackConfig not yet initialized - returning false");
    return false;
  }

  public static Boolean isPlayWrightInstalled() {
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    if (browserStackConfig != null) {
      String playwrightVersion = browserStackConfig.getFrameworkVersionMap().get("playwright");
      return !isNullOrEmpty(playwrightVersion);
    }
    return false;
  }

  public static Boolean getBrowserstackEnabled() {
    return isBrowserstackEnabled;
  }

  public static void setBrowserstackEnabled(Boolean browserstackEnabled) {
    UtilityMethods.isBrowserstackEnabled = browserstackEnabled;
  }

  public static HashMap<String, Map<String, ArrayList<String>>> getReportersMap() {
    return reportersMap;
  }

  public static void setReportersMap(HashMap<String, Map<String, ArrayList<String>>> reportersMap) {
    UtilityMethods.reportersMap = reportersMap;
  }

  public static URI getCdpEndpoint() {
    return cdpEndpoint;
  }

  public static void setCdpEndpoint(URI cdpEndpoint) {
    UtilityMethods.cdpEndpoint = cdpEndpoint;
  }

  public static boolean getCertIssue() {
    return cert_issue.get();
  }

  public static void setCertIssue(boolean certIssue) {
    cert_issue.set(certIssue);
  }

  @SuppressWarnings("WeakerAccess")
  public static String getLocalNotSetError() {
    return localNotSetError;
  }

  @SuppressWarnings("WeakerAccess")
  public static void setLocalNotSetError(String localNotSetError) {
    UtilityMethods.localNotSetError = localNotSetError;
  }

  public static String getOptimalHubFlag() {
    return Constants.OPTIMAL_HUB_FLAG;
  }

  /**
   * Writes a mutable static in Constants, so the new flag is seen by every later caller of
   * getOptimalHubFlag.
   */
  public static void setOptimalHubFlag(String flag) {
    Constants.OPTIMAL_HUB_FLAG = flag;
  }

  /**
   * With the CLI running, the hub is the CLI automation framework's optimal URL, or an empty
   * string when there is no framework, except that a load-testing session always gets
   * LTS_INTERNAL_HUB_URL. Without the CLI the value stored by setHubUrl is returned.
   */
  public static String getHubUrl() {
    SdkCLI sdkCLI = SdkCLI.getInstance();
    if (sdkCLI.isRunning()) {
      String optimalUrl = sdkCLI.getAutomationFramework() != null? sdkCLI.getAutomationFramework().getOptimalHubUrl(): "";
      log.debug("Optimal hub url from cli. {}", optimalUrl);
      if (LoadTestUtils.isLoadTestingSession()) {
        log.debug("getHubUrl: LTS active; forcing hub to LTS_INTERNAL_HUB_URL");
        return Constants.LTS_INTERNAL_HUB_URL;
      }
      return optimalUrl;
    } else {
      return hubUrl;
    }
  }

  public static void setHubUrl(String hubUrl) {
    UtilityMethods.hubUrl = hubUrl;
  }

  /**
   * Derives a version from a jar file name. The part before the last dot is the base name; if it
   * still has a dot, the version is the text after the last hyphen (or the first underscore, when
   * that lies further right) in the part before the first dot, plus everything from that dot.
   * selenium-java-4.8.1.jar gives base selenium-java-4.8.1, prefix selenium-java-4, rest .8.1,
   * last hyphen at 13, so 4 plus .8.1 is 4.8.1. A base name with no dot yields an empty string.
   */
  @SuppressWarnings("WeakerAccess")
  public static String getVersionNumber(String file){
    String version = "";
    File jarName = new File(file);
    // The file name needs at least one dot; without one lastIndexOf gives -1 and substring throws.
    String filename = jarName.getName().substring(0, jarName.getName().lastIndexOf("."));
    if(filename.contains(".")) {
      String formatFileName = filename.substring(0, filename.indexOf("."));
      String formatExtension = filename.substring(filename.indexOf("."));
      int index = formatFileName.lastIndexOf("-");
      // An underscore after the last hyphen takes over, so lib_2.1.jar, which has no hyphen, gives
      // index 3 and the version 2.1.
      if(formatFileName.indexOf("_")>index)  index =  formatFileName.indexOf("_");
      version = formatFileName.substring(index+1, filename.indexOf("."))+formatExtension;
    }
    return version;
  }

  public static Boolean castNullToBoolean(Boolean val) {
	  return val != null && val;
  }

  /**
   * Whitespace-only text counts as empty, as well as null and the empty string.
   */
  public static Boolean isNullOrEmpty(String val){
    return val == null || val.equals("") || val.trim().equals("");
  }

  /**
   * Builds the pair of secrets that redactCredentials masks. Config values are read only while the
   * SDK is marked enabled and the config exists; each missing one falls back on its own to the
   * BROWSERSTACK_USERNAME or BROWSERSTACK_ACCESS_KEY environment variable, and either entry may
   * still be null.
   */
  private static List<String> getCredentialPair() {
    String userName = null;
    String accessKey = null;
    if (getBrowserstackEnabled()) {
      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
      if (browserStackConfig != null) {
        userName = browserStackConfig.getUserName();
        accessKey = browserStackConfig.getAccessKey();
      }
    }
    if (userName == null) userName = System.getenv("BROWSERSTACK_USERNAME");
    if (accessKey == null) accessKey = System.getenv("BROWSERSTACK_ACCESS_KEY");
    return Arrays.asList(userName, accessKey);
  }

  /**
   * Two passes. Text wrapped in braces or brackets is parsed as JSON and the value of every
   * sensitive key becomes ****; then every occurrence of the configured username and access key is
   * replaced with [REDACTED], whatever the format. Only the outer characters are checked, so {abc}
   * also tries JSON, fails, is logged at debug and still gets the credential pass. A successful
   * JSON pass re-serialises the text, so whitespace and layout change.
   */
  public static String redactForLogging(String s) {
    if (s == null) return null;
    String trimmed = s.trim();
    boolean looksLikeJson = (trimmed.startsWith("{") && trimmed.endsWith("}"))
        || (trimmed.startsWith("[") && trimmed.endsWith("]"));
    if (looksLikeJson) {
      try {
        JsonNode root = OBJECT_MAPPER.readTree(s);
        redactJsonNode(root);
        s = OBJECT_MAPPER.writeValueAsString(root);
      } catch (Exception e) {
        log.debug("JSON redaction parse failed ({}), falling back to credential scan", e.getClass().getSimpleName());
      }
    }
    return redactCredentials(s, getCredentialPair());
  }

  /**
   * Non-string objects are converted to a Jackson tree so key masking works on maps and beans too;
   * if conversion or writing fails, the object's toString is credential-scanned instead, without
   * key masking. Strings go to the string overload so JSON text is parsed rather than treated as
   * one string value.
   */
  public static String redactForLogging(Object obj) {
    if (obj == null) return null;
    if (obj instanceof String) return redactForLogging((String) obj);
    List<String> creds = getCredentialPair();
    try {
      JsonNode root = OBJECT_MAPPER.valueToTree(obj);
      redactJsonNode(root);
      return redactCredentials(OBJECT_MAPPER.writeValueAsString(root), creds);
    } catch (Exception e) {
      String serialized = String.valueOf(obj);
      return redactCredentials(serialized, creds);
    }
  }

  /**
   * Two matching modes. With useFullPath the field name must equal a raw entry of
   * Constants.REDACTED_KEYS exactly, case and hyphen included. Otherwise the name is lowercased,
   * one leading hyphen dropped, and it matches either as a whole or by its last dotted segment, so
   * a.b.Token is checked as a.b.token and then as token.
   */
  private static boolean matchesRedactedKey(String fieldName, boolean useFullPath) {
    if (fieldName == null) return false;
    if (useFullPath) {
      for (String key : Constants.REDACTED_KEYS) {
        if (key.equals(fieldName)) return true;
      }
      return false;
    }
    String lower = fieldName.toLowerCase().replaceFirst("^-", "");
    if (redactedKeys.contains(lower)) return true;
    int lastDot = lower.lastIndexOf('.');
    // The upper bound rules out a trailing dot: for foo. the last segment would be empty, so the
    // method returns false.
    if (lastDot >= 0 && lastDot < lower.length() - 1) {
      return redactedKeys.contains(lower.substring(lastDot + 1));
    }
    return false;
  }

  /**
   * Uses the lenient mode: case-insensitive, leading hyphen ignored, last dotted segment also
   * tried.
   */
  public static boolean isSensitiveKey(String fieldName) {
    return matchesRedactedKey(fieldName, false);
  }

  /**
   * Plain substring replacement, not a regex, of each credential that is not blank; null or blank
   * entries are skipped, so an unset username or key changes nothing.
   */
  private static String redactCredentials(String s, List<String> creds) {
    if (s == null) return null;
    for (String credential : creds) {
      if (!isNullOrEmpty(credential)) {
        s = s.replace(credential, "[REDACTED]");
      }
    }
    return s;
  }

  public static void redactJsonNode(JsonNode node) {
    redactJsonNode(node, false);
  }

  /**
   * Walks objects and arrays recursively and changes the tree in place. A matching field's whole
   * value, even a nested object or array, becomes the string **** and its subtree is not visited.
   * Matching names are collected first and replaced after the loop over the field names. Scalar
   * nodes are left as they are; a Java null node makes isObject throw.
   */
  public static void redactJsonNode(JsonNode node, boolean useFullPath) {
    if (node.isObject()) {
      ObjectNode objectNode = (ObjectNode) node;
      Iterator<String> fieldNames = objectNode.fieldNames();
      Set<String> keysToRedact = new HashSet<>();
      while (fieldNames.hasNext()) {
        String fieldName = fieldNames.next();
        if (matchesRedactedKey(fieldName, useFullPath)) {
          keysToRedact.add(fieldName);
        } else {
          redactJsonNode(objectNode.get(fieldName), useFullPath);
        }
      }
      for (String key : keysToRedact) {
        objectNode.put(key, "****");
      }
    } else if (node.isArray()) {
      for (JsonNode element : node) {
        redactJsonNode(element, useFullPath);
      }
    }
  }

  public static Boolean isNullOrEmpty(ArrayList<String> arrayList){
    return arrayList == null || arrayList.isEmpty();
  }

  public static boolean isNullOrEmpty(final Map<?, ?> m) {
    return m == null || m.isEmpty();
  }

  /**
   * Backslashes are escaped before quotes; in the other order the backslash added for a quote
   * would itself be doubled, so a"b would come out as a\\"b with the quote no longer escaped,
   * instead of a\"b. A null input becomes the four letters null through String.valueOf.
   */
  public static String escapeJavaStringLiteral(Object input) {
    return String.valueOf(input )
        .replace("\\", "\\\\")
        .replace("\"", "\\\"");
  }

  /**
   * True when version is at or below detectVersion by Maven ComparableVersion ordering, in which
   * 5.7 equals 5.7.0 and 5.6.10 sorts above 5.6.9; so 5.6.0 against 5.7.0 is true. A null version
   * gives false.
   */
  public static Boolean isComparableVersionSmall(String version, String detectVersion){
    if(version != null) {
      ComparableVersion jarComparableVersion = new ComparableVersion(version);
      // An undetected (empty) jar version never matches
      return !jarComparableVersion.equals(new ComparableVersion(""))
          && (jarComparableVersion.compareTo(new ComparableVersion(detectVersion)) <= 0);
    } else {
      return false;
    }
  }

  /**
   * Mirror of isComparableVersionSmall: true when version is at or above detectVersion; a null
   * version gives false.
   */
  public static Boolean isComparableVersionLarge(String version, String detectVersion){
    if(version != null) {
      ComparableVersion jarComparableVersion = new ComparableVersion(version);
      // An undetected (empty) jar version never matches
      return !jarComparableVersion.equals(new ComparableVersion(""))
          && (jarComparableVersion.compareTo(new ComparableVersion(detectVersion)) >= 0);
    } else {
      return false;
    }
  }

  /**
   * Half-open range: the minimum is included and the maximum excluded, so with 4.0 and 5.0 the
   * version 4.0 passes and 5.0 fails. A range whose ends are equal contains nothing, and blank
   * arguments give false.
   */
  public static Boolean isComparableVersionBetween(String version, String minVersion, String maxVersion){
    // Return false if these values are null + if minVersion is larger than maxVersion
    if(!(isNullOrEmpty(version) || isNullOrEmpty(minVersion) || isNullOrEmpty(maxVersion))) {
      ComparableVersion version_v = new ComparableVersion(version);
      ComparableVersion minVersion_v = new ComparableVersion(minVersion);
      ComparableVersion maxVersion_v = new ComparableVersion(maxVersion);
      if(minVersion_v.compareTo(maxVersion_v) >= 0) return false;
      return (version_v.compareTo(minVersion_v) >= 0 && version_v.compareTo(maxVersion_v) < 0);
    } else {
      return false;
    }
  }

  /**
   * Scans every jar on a path-separated class path for requiredArtifact. The running result is
   * passed into BrowserStackJavaAgent.extractClassPathJarVersion for each jar and replaced by what
   * it returns, so that method decides whether a later jar overrides an earlier match. Entries
   * without a .jar extension, such as class folders, are skipped; any error, checked ones
   * included, leaves through rethrowUnchecked without wrapping.
   */
  public static String getJarVersion(String classPath, String requiredArtifact) {
    try {
      String[] classPaths = classPath.split(File.pathSeparator);
      String version = "";
      for (String path : classPaths) {
        String fileExtension = Files.getFileExtension(path);
        if (fileExtension.equalsIgnoreCase("jar")) {
          // Each jar is closed by try-with-resources before the next one is opened.
          try (JarFile jarFile = new JarFile(path)) {
            version = BrowserStackJavaAgent.extractClassPathJarVersion(jarFile, requiredArtifact, requiredArtifact, path, version);
          }
        }
      }
      return version;
    } catch (Throwable t) {
      // The helper always throws, so this throw statement is never reached; it only lets the
      // method end without a return on this path.
      throw rethrowUnchecked(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // At the call site T is inferred as RuntimeException and the cast is erased, so the original
    // throwable object is thrown unchanged.
    throw (T) thrown;
  }

  /**
   * A system property wins over an environment variable of the same name. When neither exists the
   * result is the empty string, never null; an environment variable set to an empty value also
   * gives the empty string.
   */
  public static String getPropertyFromEnvOrSystem(String property) {
    String value = System.getProperty(property);
    Map<String, String> env = System.getenv();
    String env_seed_property = "";
    if (value != null || env.containsKey(property)) {
      env_seed_property = value != null ? value : env.get(property);
    }
    return env_seed_property;
  }

  /**
   * Because the lookup returns an empty string for a missing name, the default applies both when
   * the name is unset and when it is set to an empty value.
   */
  public static String getPropertyFromEnvOrSystemOrDefault(String property, String defaultValue) {
    String propertyValue = getPropertyFromEnvOrSystem(property);
    return propertyValue == null || propertyValue.equals("") ? defaultValue : propertyValue;
  }

  /* method to get home directory (backs-up for non windows and non linux and non unix) */
  public static String homedir() {
    // The user.home property is normally set by the JVM, so the guesses below only run when it is
    // missing. Windows uses USERPROFILE, which may itself be null; macOS and Linux-like names
    // build /Users/<user> or /home/<user> with the platform separator; anything else falls back to
    // the current directory.
    String homedir = System.getProperty("user.home");
    if (homedir != null) {
      return homedir;
    } else {
      // os detection and derivation
      String os =  System.getProperty("os.name").toLowerCase();
      String user = System.getProperty("user.name");
      // guess by os-type
      if (os.contains("win")) {
        return System.getenv("USERPROFILE");
      } else if (os.contains("mac")) {
        return String.join(File.separator, "", "Users", user);
      } else if (os.contains("nix") || os.contains("nux") || os.contains("linux")) {
        return String.join(File.separator, "", "home", user);
      }
      // well, revert to current directory
      return ".";
    }
  }

  /**
   * Maps a session status to a coloured table cell; known statuses get fixed labels, with done
   * shown as Completed. Any other value is capitalised and HTML-encoded, so text from the server
   * cannot add markup. A null status throws, as switch on a null String does, but getFromJson
   * never yields null.
   */
  public static String getSessionStatusHtml(String status){
    switch (status) {
      case "failed" :
        return "<td class=\"bstack-data\" style=\"color:red;\"><font color=\"red\">Failed</font></td>";
      case "passed":
        return "<td class=\"bstack-data\" style=\"color:green;\"><font color=\"green\">Passed</font></td>";
      case "done":
        return "<td class=\"bstack-data\" style=\"color:green;\"><font color=\"green\">Completed</font></td>";
      case "error":
        return "<td class=\"bstack-data\" style=\"color:red;\"><font color=\"red\">Error</font></td>";
      case "timeout":
        return "<td class=\"bstack-data\" style=\"color:#eea326;\"><font color=\"#eea326\">Timeout</font></td>";
      case "running":
        return "<td class=\"bstack-data\" style=\"color:black;\"><font color=\"black\">Running</font></td>";
      default:
        return "<td align=\"center\" class=\"bstack-data\" style=\"color:black;\"><font color=\"black\">" + htmlEncode(capitalizeString(status)) + "</font></td>";
    }
  }

  /**
   * Returns the value for key as a String, or an empty string when data or the value is null.
   * Values must be strings: a number or nested object makes the cast throw ClassCastException.
   */
  @SuppressWarnings("WeakerAccess")
  public static String getFromJson(JSONObject data, String key){
    if(data == null) return "";
    else return data.get(key) != null? (String) data.get(key) : "";
  }

  /**
   * Builds one table row from a sessions API object: linked name, overall status, session status,
   * browser or device, OS, duration and creation time. Every free-text field is HTML-encoded and
   * the link passes through safeHttpUrlForAttribute before it goes into the href.
   */
  public static String addSessionDetailsRow(JSONObject session){
    /* `duration` with status (`color coded`) */
    String overallStatus = getSessionStatusHtml(getFromJson(session, "browserstack_status"));
    String status = getSessionStatusHtml(getFromJson(session, "status"));
    // Duration can be a number, so it is turned into text with String.valueOf rather than
    // getFromJson, whose String cast would fail.
    String duration = session.get("duration") != null? String.valueOf(session.get("duration")) : "" ;
    // Sessions without a browser field show the capitalised device name; otherwise browser and
    // version are joined with a space.
    String browser = session.get("browser") == null ? capitalizeString(getFromJson(session, "device")) : getFromJson(session, "browser") + " " +
        getFromJson(session, "browser_version");
    String OS = getFromJson(session, "os") + " " + getFromJson(session, "os_version");
    String session_name = getSessionName(session);
    String publicURL = getFromJson(session, "public_url");
    // Kept as the raw value when reformatting below fails; a created_at that is not a string makes
    // this cast throw before the try is reached.
    String createdAt = (String) session.get("created_at");
    try {
      //2019-03-29T11:03:47.615Z
      SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
      // Both formatters use the JVM's default time zone and the Z is matched as a literal, so the
      // clock digits pass through unchanged and are only labelled UTC. The output pattern is dd
      // MMM yyyy, HH:mm followed by UTC, with month names in the default locale.
      Date date = dfm.parse((String) session.get("created_at"));
      createdAt = String.format("%s %s", new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date), "UTC");
    } catch(Exception e){
      log.debug(String.format("Exception during formatting date: {}", e));
    }

    // Slots in order: link, name, overall-status cell, status cell, then browser, OS, duration and
    // created time; the two status slots take whole td elements from getSessionStatusHtml.
    String row = "<tr class=\"bstack-row\">\n" +
        "<td class=\"bstack-data session-name\"><a href=\"%s\" target=\"_blank\">%s</a></td>\n" +
        "%s\n" +
        "%s" +
        "<td align=\"center\" class=\"bstack-data\">%s</td> " +
        "<td align=\"center\" class=\"bstack-data\">%s</td> " +
        "<td align=\"center\" class=\"bstack-data\">%s</td> " +
        "<td align=\"center\" class=\"bstack-data\">%s</td> " +
        "</tr>";
    String encodedPublicURL = safeHttpUrlForAttribute(publicURL);
    return String.format(row,
        encodedPublicURL,
        htmlEncode(session_name),
        overallStatus,
        status,
        htmlEncode(capitalizeString(browser)),
        htmlEncode(OS),
        htmlEncode(duration),
        htmlEncode(createdAt));
  }

  /**
   * Escapes the five HTML-significant characters in one pass per character; null becomes an empty
   * string. Existing entities are escaped again, so &lt; turns into &amp;lt;.
   */
  public static String htmlEncode(String value) {
    if (value == null) {
      return "";
    }
    StringBuilder encoded = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); ++i) {
      char ch = value.charAt(i);
      switch (ch) {
        case '&':
          encoded.append("&amp;");
          break;
        case '<':
          encoded.append("&lt;");
          break;
        case '>':
          encoded.append("&gt;");
          break;
        case '"':
          encoded.append("&quot;");
          break;
        case '\'':
          encoded.append("&#x27;");
          break;
        default:
          encoded.append(ch);
          break;
      }
    }
    return encoded.toString();
  }

  /**
   * Allows only http and https URLs, checked case-insensitively after trimming; anything else,
   * null included, becomes # so the href cannot carry another scheme. An accepted URL is
   * HTML-encoded for use inside a quoted attribute.
   */
  public static String safeHttpUrlForAttribute(String value) {
    if (value == null) {
      return "#";
    }
    String trimmed = value.trim();
    String lower = trimmed.toLowerCase(Locale.ENGLISH);
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
      return "#";
    }
    return htmlEncode(trimmed);
  }

  /**
   * StringUtils.capitalize uppercases only the first character and passes null and the empty
   * string through unchanged.
   */
  public static String capitalizeString(String str) {
    return StringUtils.capitalize(str);
  }

  /**
   * Display name for a session: the name field when present; otherwise device plus OS version for
   * mobile, or capitalised browser and version plus OS version for desktop. An os of ios adds an
   * iOS prefix and exactly Windows adds Win, so browser b, version 9, os Windows, os_version 11
   * gives B 9, Win 11; other OS names are not shown.
   */
  @SuppressWarnings("WeakerAccess")
  public static String getSessionName(JSONObject sessions){
    if(!getFromJson(sessions, "name").isEmpty()) return getFromJson(sessions, "name");
    String session_name = "";
    if(!getFromJson(sessions, "device").isEmpty()) {
      session_name = session_name + getFromJson(sessions, "device") + ", ";
      session_name = getFromJson(sessions, "os").equals("ios") ? session_name + "iOS " : session_name;
      session_name += getFromJson(sessions, "os_version");
    } else{
      session_name = session_name + capitalizeString(getFromJson(sessions, "browser") + " " +
          getFromJson(sessions, "browser_version") + ", ");
      session_name = getFromJson(sessions, "os").equals("Windows") ? session_name + "Win " : session_name;
      session_name += getFromJson(sessions, "os_version");
    }
    return session_name;
  }

  private static JoinPoint.StaticPart generateCIArtifactsStaticPart;
  private static JoinPoint.StaticPart getBuildDetailsStaticPart;
  private static JoinPoint.StaticPart quitAllActiveWebDriversStaticPart;

  static {
    Factory factory = new Factory("UtilityMethods.java", UtilityMethods.class);
    generateCIArtifactsStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "generateCIArtifacts", "com.browserstack.utils.UtilityMethods", "browserstack.shaded.org.json.simple.JSONArray:java.lang.String", "sessions:buildLink", "", "void"), 556);
    getBuildDetailsStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getBuildDetails", "com.browserstack.utils.UtilityMethods", "", "", "", "java.util.ArrayList"), 626);
    quitAllActiveWebDriversStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "quitAllActiveWebDrivers", "com.browserstack.utils.UtilityMethods", "", "", "", "void"), 1008);
  }

  /**
   * Entry point for the HTML build report: wraps the call in a join point and runs
   * writeBuildArtifacts inside runMeasuredArtifacts, which times it as a SINGLE-stage event.
   */
  @SuppressWarnings("WeakerAccess")
  @Measured(event = Events.SDK_AUTOMATE_GENERATE_CI_ARTIFACT, stage = Stage.SINGLE)
  public static void generateCIArtifacts(JSONArray sessions, String buildLink) {
    JoinPoint joinPoint = Factory.makeJP(generateCIArtifactsStaticPart, (Object)null, (Object)null, sessions, buildLink);
    MeasureAspect.aspectOf();
    runMeasuredArtifacts(sessions, buildLink, (ProceedingJoinPoint)joinPoint);
  }

  /**
   * Writes ./browserstack-artifacts/browserstack-report.html from the assets/report.html template.
   * Header placeholders are filled first; the text is then split at %SESSIONS_DATA%, the head is
   * written, one row per session appended, and the tail written. The build name comes from the
   * first session, so an empty array or a template without the marker throws, and the catch below
   * only logs that at debug.
   */
  private static final void writeBuildArtifacts(JSONArray sessions, String buildLink) {
    try{
      File direc = Paths.get("./browserstack-artifacts/").toFile();
      if (!direc.exists())
        direc.mkdir();
      // The template is read through the system class loader; if it is absent the stream is null,
      // IOUtils throws and the catch logs it.
      InputStream resourceContents  = ClassLoader.getSystemResourceAsStream("assets/report.html");
      String replaceContent = IOUtils.toString(resourceContents, "UTF-8");
      resourceContents.close();

      FileOutputStream html_file = new FileOutputStream(Paths.get("./browserstack-artifacts/", "browserstack-report.html").toFile());
      // The build URL goes through the same scheme check as the row links and the build name is
      // HTML-encoded like the row fields.
      String htmlReport = replaceContent.replace("{%RESULTS_COUNT%}", sessions.size() + "")
          .replace("{%BUILD_URL%}", safeHttpUrlForAttribute(buildLink))
          .replace("{%BUILD_NAME%}", htmlEncode(String.valueOf(((JSONObject)sessions.get(0)).get("build_name"))));
      html_file.write(htmlReport.split("%SESSIONS_DATA%")[0].getBytes());
      for(Object session: sessions){
        html_file.write(addSessionDetailsRow((JSONObject) session).getBytes());
      }
      html_file.write(htmlReport.split("%SESSIONS_DATA%")[1].getBytes());
      html_file.close();
      log.info(String.format("Generated browserstack build artifacts at %s", "./browserstack-artifacts/"));
    } catch(Throwable ex){
      log.debug(String.format("Failed to generate browserstack build artifacts: %s", ex.toString() + ex.getStackTrace()));
    }
  }

  private static final Object runMeasuredArtifacts(JSONArray sessions, String buildLink, ProceedingJoinPoint joinPoint) {
    MethodSignature signature = (MethodSignature)joinPoint.getSignature();
    Method method = signature.getMethod();
    Measured measured = method.getAnnotation(Measured.class);
    String eventName = isNullOrEmpty(measured.event().toString()) ? signature.getName() : measured.event().toString();
    Stage stage = measured.stage();
    String hookType = measured.hookType();
    String startLabel = eventName + ":start";
    String endLabel = eventName + ":end";
    String singleLabel = MeasureAspect.getRandomizedLabel(eventName);
    Object result = new Object();
    try {
      if (stage == Stage.START) {
        PerformanceTester.mark(startLabel);
        writeBuildArtifacts(sessions, buildLink);
        result = null;
      } else if (stage == Stage.STOP) {
        writeBuildArtifacts(sessions, buildLink);
        result = null;
        PerformanceTester.end(eventName, startLabel, endLabel, true, null, hookType, null, null);
      } else if (stage == Stage.SINGLE) {
        startLabel = singleLabel + ":start";
        endLabel = singleLabel + ":end";
        PerformanceTester.mark(startLabel);
        writeBuildArtifacts(sessions, buildLink);
        result = null;
        PerformanceTester.end(eventName, startLabel, endLabel, true, null, hookType, null, null);
      }
    } catch (Exception ex) {
      MeasureAspect.performanceLogger().warn("Exception in measured method '{}': {}", eventName, getStackTraceAsString(ex));
      PerformanceTester.end(eventName, startLabel, endLabel, false, ex.getMessage(), hookType, null, null);
      result = MeasureAspect.defaultValueFor(method.getReturnType());
    }
    return result;
  }

  /**
   * Finds the dashboard link for the current build. Without a buildName or build capability it
   * warns and returns null. Links already known to the CLI are used directly; otherwise
   * builds.json for automate or app-automate is queried by build name and, when set,
   * build_identifier. The result is a two-item list, hashed build id then link; an empty reply or
   * any failure gives null.
   */
  private static final ArrayList fetchBuildLink() {
    try{
      BrowserStackConfig config = BrowserStackConfig.getInstance();
      if (config.getCapabilities().get("buildName") == null && config.getCapabilities().get("build") == null) {
        log.warn("Unable to show build URL, as build capability is not used");
        stdoutLogger.warn("Unable to show build URL, as build capability is not used");
        return null;
      }
      String credentials = Credentials.basic(config.getUserName(), config.getAccessKey());
      // buildName is preferred over build when both capabilities are set.
      String buildName =
              config.getCapabilities().get("buildName") != null ?
                      ((String) config.getCapabilities().get("buildName")) : ((String) config.getCapabilities().get("build"));
      String product = config.isAppAutomateSession()? "app-automate": "automate";
      String host = config.isAppAutomateSession()?"api-cloud.browserstack.com":"api.browserstack.com";
      OkHttpClient client = FunnelInstrumentation.getHttpClient(config.getProxySettings());
      // The observability link is only printed; it does not end the lookup.
      if(SdkCLI.o11yBuildLink != null) {
        log.info(SdkCLI.o11yBuildLink);
        stdoutLogger.info(SdkCLI.o11yBuildLink);
      }
      // When the CLI already knows the automate build, its hashed id and link are returned without
      // an HTTP call.
      if(SdkCLI.automateBuildLink != null){
        ArrayList<String> responseData = new ArrayList<String>();
        try{
          String buildLink = SdkCLI.automateBuildLink;
          responseData.add(SdkCLI.automateBuildHashedId);
          responseData.add(buildLink);
          log.info("View build on BrowserStack dashboard: {}", buildLink);
          stdoutLogger.info("View build on BrowserStack dashboard: {}", buildLink);
          return responseData;
        }
        catch (Throwable t) {
          log.debug(String.format("Get build link failed - %s", t));
          return responseData;
        }
      }
      HttpUrl url;
      // A build identifier holding the literal text null is treated as unset, the same as a Java
      // null.
      if(config.getBuildIdentifier() != null && !config.getBuildIdentifier().equalsIgnoreCase("null")) {
        String flakyRunsIdentifier = config.getBuildIdentifier();
        url = new HttpUrl.Builder().scheme("https").host(host).addPathSegment(product).addPathSegment("builds.json").addQueryParameter("name", buildName).addQueryParameter("build_identifier", flakyRunsIdentifier).build();
      }else{
        url = new HttpUrl.Builder().scheme("https").host(host).addPathSegment(product).addPathSegment("builds.json").addQueryParameter("name", buildName).build();
      }
      // Request.Builder already defaults to GET; the header named method is sent as an ordinary
      // header.
      Request request = new Request.Builder()
          .url(url)
          .addHeader("Content-Type", "application/json")
          .addHeader("Authorization", credentials)
          .addHeader("method", "GET")
          .build();
      String build_name = "";
      ArrayList<String> responseData = null;
      String server_build_name = "";
      try(Response response = client.newCall(request).execute()){
        String jsonData = response.body().string();
        if(jsonData!=null) {
          JSONParser parser = new JSONParser();
          JSONArray jsonArray = (JSONArray) parser.parse(jsonData);
          // Only the first build in the reply is read.
          if (jsonArray != null  && !jsonArray.isEmpty() && jsonArray.get(0)!=null) {
            JSONObject j_object = (JSONObject) ((JSONObject) jsonArray.get(0)).get("automation_build");
            // The link keeps public_url up to the text public-build and appends builds/ and the
            // hashed id, giving the address logged as the dashboard link.
            String buildLink = ((String) j_object.get("public_url")).split("public-build")[0] + "builds/" + ((String) j_object.get("hashed_id"));
            server_build_name = (String) j_object.get("name");
            String message = "View build on BrowserStack dashboard: {}";
            log.info(message, buildLink);
            stdoutLogger.info(message, buildLink);
            // Closes the timing started by getBuildDetails, whose START stage only marks
            // eventName:start; the end is recorded here, and only when a link was found.
            PerformanceTester.end(
                  Events.SDK_AUTOMATE_PRINT_BUILDLINK.toString(),
                  Events.SDK_AUTOMATE_PRINT_BUILDLINK.toString()+":start",
                  Events.SDK_AUTOMATE_PRINT_BUILDLINK.toString()+":end",
                  true,
                  null,
                  null,
                  null,
                  null
            );
            // The client-side name for comparison is the build name plus, when set, a space and
            // the build identifier; a mismatch with the server's name is only logged.
            build_name = buildName;
            if(config.getBuildIdentifier() != null && !config.getBuildIdentifier().equalsIgnoreCase("null")){
              build_name += " " + config.getBuildIdentifier();
            }
            if(!build_name.equals(server_build_name)) log.debug(String.format("Server side buildName(%s) is not same as client side buildName(%s)", server_build_name, build_name));
            responseData = new ArrayList<String>(Arrays.asList(((String) j_object.get("hashed_id")), buildLink));
            return responseData;
          }
        }
      } catch (Throwable t){
        log.debug(String.format("Execute API call to get build details failed - %s", t));
        return null;
      }
    } catch (Throwable t){
      log.debug(String.format("Get build link failed - %s", t));
      return null;
    }
    return null;
  }

  /**
   * Measured with stage START, so runMeasuredBuildDetails marks the start and fetchBuildLink
   * records the end on success. Returns null when no link can be found.
   */
  @SuppressWarnings("WeakerAccess")
  @Measured(event = Events.SDK_AUTOMATE_PRINT_BUILDLINK, stage = Stage.START)
  public static ArrayList<String> getBuildDetails(){
    JoinPoint joinPoint = Factory.makeJP(getBuildDetailsStaticPart, (Object)null, (Object)null);
    MeasureAspect.aspectOf();
    return (ArrayList)runMeasuredBuildDetails((ProceedingJoinPoint)joinPoint);
  }

  // Every session of the build, as the automation_session objects of the sessions API, read page
  // by page; null when the list cannot be read.
  public static JSONArray getSessionsList(String buildHashedId) {
    // Pages through sessions.json 100 at a time using limit and offset until a page comes back
    // short. With 250 sessions the offsets are 0, 100 and 200, and the last page of 50 stops the
    // loop; with exactly 200 a third, empty page is fetched. A failed status or missing body on
    // any page discards the pages already read and returns null.
    try {
      BrowserStackConfig config = BrowserStackConfig.getInstance();
      String path = (config.isAppAutomateSession() ? "app-automate" : "automate") + "/builds/" + buildHashedId + "/sessions.json";
      String sessionsUrl = config.isAppAutomateSession() ? APIUtilityMethods.getAppAutomateSessionsListAPIUrl(path) : APIUtilityMethods.getAutomateSessionsListAPIUrl(path);
      OkHttpClient client = FunnelInstrumentation.getHttpClient(config.getProxySettings());
      String credentials = Credentials.basic(config.getUserName(), config.getAccessKey());
      int pageSize = 100;
      JSONArray sessions = new JSONArray();
      for (int offset = 0; ; offset += pageSize) {
        HttpUrl url = HttpUrl.get(sessionsUrl).newBuilder().addQueryParameter("limit", String.valueOf(pageSize)).addQueryParameter("offset", String.valueOf(offset)).build();
        Request request = new Request.Builder().url(url).addHeader("Content-Type", "application/json").addHeader("Authorization", credentials).get().build();
        JSONArray page;
        try (Response response = client.newCall(request).execute()) {
          if (!response.isSuccessful() || response.body() == null) {
            log.debug(String.format("Get sessions list failed with status %s", response.code()));
            return null;
          }
          page = (JSONArray) new JSONParser().parse(response.body().string());
        }
        for (Object entry : page) {
          // Entries wrapped in automation_session are unwrapped; entries without that wrapper are
          // kept as they are.
          Object session = ((JSONObject) entry).get("automation_session");
          sessions.add(session != null ? session : entry);
        }
        if (page.size() < pageSize) break;
      }
      return sessions;
    } catch (Throwable t) {
      log.debug(String.format("Get sessions list failed - %s", t));
      return null;
    }
  }

  /**
   * Same stage handling as runMeasuredArtifacts, but the result is fetchBuildLink's list.
   */
  private static final Object runMeasuredBuildDetails(ProceedingJoinPoint joinPoint) {
    MethodSignature signature = (MethodSignature)joinPoint.getSignature();
    Method method = signature.getMethod();
    Measured measured = method.getAnnotation(Measured.class);
    String eventName = isNullOrEmpty(measured.event().toString()) ? signature.getName() : measured.event().toString();
    Stage stage = measured.stage();
    String hookType = measured.hookType();
    String startLabel = eventName + ":start";
    String endLabel = eventName + ":end";
    String singleLabel = MeasureAspect.getRandomizedLabel(eventName);
    Object result = new Object();
    try {
      if (stage == Stage.START) {
        PerformanceTester.mark(startLabel);
        result = fetchBuildLink();
      } else if (stage == Stage.STOP) {
        result = fetchBuildLink();
        PerformanceTester.end(eventName, startLabel, endLabel, true, null, hookType, null, null);
      } else if (stage == Stage.SINGLE) {
        startLabel = singleLabel + ":start";
        endLabel = singleLabel + ":end";
        PerformanceTester.mark(startLabel);
        result = fetchBuildLink();
        PerformanceTester.end(eventName, startLabel, endLabel, true, null, hookType, null, null);
      }
    } catch (Exception ex) {
      MeasureAspect.performanceLogger().warn("Exception in measured method '{}': {}", eventName, getStackTraceAsString(ex));
      PerformanceTester.end(eventName, startLabel, endLabel, false, ex.getMessage(), hookType, null, null);
      result = MeasureAspect.defaultValueFor(method.getReturnType());
    }
    return result;
  }

  /**
   * Removes every occurrence of .extension from the last path element, not only the end:
   * /r/a.json.json with json gives a.
   */
  public static String getFileName(String fileName, String extension){
    File file = new File(fileName);
    return file.getName().replace("." + extension,"");
  }

  /**
   * Name of the local host, or an empty string when it cannot be resolved, which is logged as an
   * error.
   */
  public static String getHostName(){
    String hostName = "";
    try {
      InetAddress ip = InetAddress.getLocalHost();
      hostName = ip.getHostName();
    }catch(UnknownHostException ex){
      log.error(String.format("Exception in getting hostname - %s.", ex));
    }
    return hostName;
  }

  public static String getUrlHostName(String urlString) {
    try {
      URI uri = new URI(urlString);
      String hostname = uri.getHost();

      if (hostname != null) {
        return hostname.startsWith("www.") ? hostname.substring(4) : hostname;
      }
      return "";
    } catch (URISyntaxException ex) {
      log.error("Error in fetching hostname {}", ex.toString());
      return "";
    }
  }

  /**
   * An empty hostname is never private; otherwise Constants.PRIVATE_DOMAIN_OR_IP_REGEX decides. A
   * null hostname throws.
   */
  public static boolean isPrivateDomainOrIP(String hostname) {
    if (hostname.isEmpty()) return false;
    return Constants.PRIVATE_DOMAIN_OR_IP_REGEX.test(hostname);
  }

  /**
   * Records the host when it looks private, or when explicitlyMentioned, while browserstackLocal
   * is off. Only the first such host is kept, because later calls see a non-empty error and return
   * at once. The warning is printed now unless the framework is testng; printNudgeLocalNotSetError
   * prints the stored host later.
   */
  public static void nudgeLocalNotSetError(String url, boolean explicitlyMentioned){
    if(getLocalNotSetError().isEmpty()){
      String hostname = getUrlHostName(url);
      if ((isPrivateDomainOrIP(hostname) || explicitlyMentioned) && BrowserStackConfig.getInstance() != null && !BrowserStackConfig.getInstance().getBrowserstackLocal()){
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        setLocalNotSetError(hostname);
        if(!Objects.equals(config.getFramework(), "testng")) stdoutLogger.warn(String.format("Unable to access a private domain: %s . Set the following config in your browserstack.yml file: \n----------- \n browserstackLocal: true \n-----------", hostname));
      }
    }
  }

  /**
   * Prints the stored host to both the console logger and the class logger; does nothing when no
   * host was recorded.
   */
  public static void printNudgeLocalNotSetError(){
    if(!getLocalNotSetError().isEmpty()) {
      stdoutLogger.warn(String.format("Unable to access a private domain: %s . Set the following config in your browserstack.yml file: \n----------- \n browserstackLocal: true \n-----------", getLocalNotSetError()));
      log.warn(String.format("Unable to access a private domain: %s . Set the following config in your browserstack.yml file: \n----------- \n browserstackLocal: true \n-----------", getLocalNotSetError()));
    }
  }

  /**
   * Creates the directory and any missing parents. Returns false only when an exception is thrown,
   * so true does not prove the folder now exists.
   */
  public static boolean makePath(String dir_path){
    try{
      File path = new File(dir_path);
      if(!path.exists())  new File(dir_path).mkdirs();
    }catch(Throwable t){
      return false;
    }
    return true;
  }

  /**
   * Puts value under key in dataToAppend, changing the caller's object, then overwrites the file
   * with the whole object; nothing already in the file is read or kept.
   */
  public static void writeJsonObjectToFile(File fileName, String key, HashMap value, JSONObject dataToAppend) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    dataToAppend.put(key, value);
    mapper.writeValue(fileName, dataToAppend);
  }

  /**
   * Detects the CI system from environment variables and returns name, build_url, job_name and
   * build_number. Branches are tried top to bottom and the first match wins, so order matters: the
   * branch for TF_BUILD equal to True comes before the one needing AZURE_HTTP_USER_AGENT with
   * TF_BUILD, which is reached only when TF_BUILD holds another value. No match gives an empty
   * object. URLs built by concatenation contain the text null for each missing variable.
   */
  public static JSONObject getCiInfo() {
    JSONObject ciInfo = new JSONObject();
    Map<String, String> systemEnv = System.getenv();
    if (
        (systemEnv.get("JENKINS_URL") != null && systemEnv.get("JENKINS_URL").getClass().getSimpleName().equals("String")
                && systemEnv.get("JENKINS_URL").length() > 0)
            || (systemEnv.get("JENKINS_HOME") != null && systemEnv.get("JENKINS_HOME").getClass().getSimpleName().equals("String")
            && systemEnv.get("JENKINS_HOME").length() > 0)
    ) { //jenkins
      ciInfo.put("name", "Jenkins");
      ciInfo.put("build_url", systemEnv.get("BUILD_URL"));
      ciInfo.put("job_name", systemEnv.get("JOB_NAME"));
      ciInfo.put("build_number", systemEnv.get("BUILD_NUMBER"));
    }else if (systemEnv.get("CI") != null && systemEnv.get("CI").equals("true")
        && systemEnv.get("CIRCLECI") != null && systemEnv.get("CIRCLECI").equals("true")
    ) { //circle ci
      ciInfo.put("name", "CircleCI");
      ciInfo.put("build_url", systemEnv.get("CIRCLE_BUILD_URL"));
      ciInfo.put("job_name", systemEnv.get("CIRCLE_JOB"));
      ciInfo.put("build_number", systemEnv.get("CIRCLE_BUILD_NUM"));
    }else if (
        systemEnv.get("CI") != null && systemEnv.get("CI").equals("true")
            && systemEnv.get("TRAVIS") != null && systemEnv.get("TRAVIS").equals("true")
    ) { // travis ci
      ciInfo.put("name", "Travis CI");
      ciInfo.put("build_url", systemEnv.get("TRAVIS_BUILD_WEB_URL"));
      ciInfo.put("job_name", systemEnv.get("TRAVIS_JOB_NAME"));
      ciInfo.put("build_number", systemEnv.get("TRAVIS_BUILD_NUMBER"));
    }else if(
        systemEnv.get("CI") != null && systemEnv.get("CI").equals("true")
            && systemEnv.get("CI_NAME")!=null && systemEnv.get("CI_NAME").equals("codeship")
    ) { // codeship
      ciInfo.put("name", "Codeship");
      ciInfo.put("build_url", null);
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", null);
    }else if (
        systemEnv.get("BITBUCKET_BRANCH") != null
            && systemEnv.get("BITBUCKET_COMMIT") != null
    ) { // bitbucket
      ciInfo.put("name", "Bitbucket");
      ciInfo.put("build_url", systemEnv.get("BITBUCKET_GIT_HTTP_ORIGIN"));
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", systemEnv.get("BITBUCKET_BUILD_NUMBER"));
    }else if (
        systemEnv.get("CI") != null && systemEnv.get("CI").equals("true")
            && systemEnv.get("DRONE") != null && systemEnv.get("DRONE").equals("true")
    ) { // drone
      ciInfo.put("name", "Drone");
      ciInfo.put("build_url", systemEnv.get("DRONE_BUILD_LINK"));
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", systemEnv.get("DRONE_BUILD_NUMBER"));
    }else if (
        systemEnv.get("CI") != null && systemEnv.get("CI").equals("true")
            && systemEnv.get("SEMAPHORE") != null && systemEnv.get("SEMAPHORE").equals("true")
    ) { //semaphore
      ciInfo.put("name", "Semaphore");
      ciInfo.put("build_url", systemEnv.get("SEMAPHORE_ORGANIZATION_URL"));
      ciInfo.put("job_name", systemEnv.get("SEMAPHORE_JOB_NAME"));
      ciInfo.put("build_number", systemEnv.get("SEMAPHORE_JOB_ID"));
    }else if (
        systemEnv.get("CI") != null && systemEnv.get("CI").equals("true")
            && systemEnv.get("GITLAB_CI") != null && systemEnv.get("GITLAB_CI").equals("true")
    ) { // gitlab ci
      ciInfo.put("name", "GitLab");
      ciInfo.put("build_url", systemEnv.get("CI_JOB_URL"));
      ciInfo.put("job_name", systemEnv.get("CI_JOB_NAME"));
      ciInfo.put("build_number", systemEnv.get("CI_JOB_ID"));
    }else if (
        systemEnv.get("CI") != null && systemEnv.get("CI").equals("true")
            && systemEnv.get("BUILDKITE") != null && systemEnv.get("BUILDKITE").equals("true")
    ) { // build kite
      ciInfo.put("name", "Buildkite");
      ciInfo.put("build_url", systemEnv.get("BUILDKITE_BUILD_URL"));
      // job_name falls back to the pipeline name variable when the label variable is unset.
      ciInfo.put("job_name", systemEnv.get("BUILDKITE_LABEL") != null? systemEnv.get("BUILDKITE_LABEL") : systemEnv.get("BUILDKITE_PIPELINE_NAME"));
      ciInfo.put("build_number", systemEnv.get("BUILDKITE_BUILD_NUMBER"));
    }else if (
        systemEnv.get("TF_BUILD") != null && systemEnv.get("TF_BUILD").equals("True")
    ) { //vsts
      ciInfo.put("name", "Visual Studio Team Services");
      ciInfo.put("build_url", systemEnv.get("SYSTEM_TEAMFOUNDATIONSERVERURI") + systemEnv.get("SYSTEM_TEAMPROJECTID"));
      ciInfo.put("job_name", systemEnv.get("SYSTEM_DEFINITIONID"));
      ciInfo.put("build_number", systemEnv.get("BUILD_BUILDID"));
    }else if (
        systemEnv.get("APPVEYOR") != null && systemEnv.get("APPVEYOR").equalsIgnoreCase("true")
    ){ // appveyor
      ciInfo.put("name", "Appveyor");
      ciInfo.put("build_url", systemEnv.get("APPVEYOR_URL") + "/project/" + systemEnv.get("APPVEYOR_ACCOUNT_NAME") + "/" + systemEnv.get("APPVEYOR_PROJECT_SLUG") + "/builds/" + systemEnv.get("APPVEYOR_BUILD_ID"));
      ciInfo.put("job_name", systemEnv.get("APPVEYOR_JOB_NAME"));
      ciInfo.put("build_number", systemEnv.get("APPVEYOR_BUILD_NUMBER"));
    }else if (
        systemEnv.get("AZURE_HTTP_USER_AGENT") != null && systemEnv.get("TF_BUILD") != null
    ){
      ciInfo.put("name", "Azure CI");
      ciInfo.put("build_url", systemEnv.get("SYSTEM_TEAMFOUNDATIONSERVERURI") + systemEnv.get("SYSTEM_TEAMPROJECT") + "/_build/results?buildId=" + systemEnv.get("BUILD_BUILDID"));
      ciInfo.put("job_name", systemEnv.get("BUILD_BUILDID"));
      ciInfo.put("build_number", systemEnv.get("BUILD_BUILDID"));
    }else if (
        systemEnv.containsKey("CODEBUILD_BUILD_ID") || systemEnv.containsKey("CODEBUILD_RESOLVED_SOURCE_VERSION") || systemEnv.containsKey("CODEBUILD_SOURCE_VERSION")
    ){
      ciInfo.put("name", "AWS CodeBuild");
      ciInfo.put("build_url", systemEnv.get("CODEBUILD_PUBLIC_BUILD_URL"));
      ciInfo.put("job_name", systemEnv.get("CODEBUILD_BUILD_ID"));
      ciInfo.put("build_number", systemEnv.get("CODEBUILD_BUILD_ID"));
    }else if(
        systemEnv.get("bamboo_buildNumber")!=null
    ){
      ciInfo.put("name", "Bamboo");
      ciInfo.put("build_url", systemEnv.get("bamboo_buildResultsUrl"));
      ciInfo.put("job_name", systemEnv.get("bamboo_shortJobName"));
      ciInfo.put("build_number", systemEnv.get("bamboo_buildNumber"));
    }else if(
        systemEnv.containsKey("WERCKER") || systemEnv.containsKey("WERCKER_MAIN_PIPELINE_STARTED")
    ){
      ciInfo.put("name", "Wercker");
      ciInfo.put("build_url", systemEnv.get("WERCKER_BUILD_URL"));
      ciInfo.put("job_name", systemEnv.containsKey("WERCKER_MAIN_PIPELINE_STARTED") ? "Main Pipeline" : null);
      ciInfo.put("build_number", systemEnv.get("WERCKER_GIT_COMMIT"));
    }else if(
        systemEnv.containsKey("GCP_PROJECT") || systemEnv.containsKey("GCLOUD_PROJECT") || systemEnv.containsKey("GOOGLE_CLOUD_PROJECT")
    ){
      ciInfo.put("name", "Google Cloud");
      ciInfo.put("build_url", null);
      ciInfo.put("job_name", systemEnv.get("PROJECT_ID"));
      ciInfo.put("build_number", systemEnv.get("BUILD_ID"));
    }else if(
        systemEnv.containsKey("SHIPPABLE")
    ){
      ciInfo.put("name", "Shippable");
      ciInfo.put("build_url", systemEnv.get("SHIPPABLE_BUILD_URL"));
      ciInfo.put("job_name", systemEnv.containsKey("SHIPPABLE_JOB_ID") ? "Job #" + systemEnv.get("SHIPPABLE_JOB_ID") : null);
      ciInfo.put("build_number", systemEnv.get("SHIPPABLE_BUILD_NUMBER"));
    }else if(
        systemEnv.get("NETLIFY") != null && systemEnv.get("NETLIFY").equalsIgnoreCase("true")
    ){ // netlify
      ciInfo.put("name", "Netlify");
      ciInfo.put("build_url", systemEnv.get("DEPLOY_URL"));
      ciInfo.put("job_name", systemEnv.get("SITE_NAME"));
      ciInfo.put("build_number", systemEnv.get("BUILD_ID"));
    }else if(
        systemEnv.get("GITHUB_ACTIONS") != null && systemEnv.get("GITHUB_ACTIONS").equalsIgnoreCase("true")
    ){ // github actions
      ciInfo.put("name", "GitHub Actions");
      ciInfo.put("build_url", systemEnv.get("GITHUB_SERVER_URL") + "/" + systemEnv.get("GITHUB_REPOSITORY") + "/actions/runs/" + systemEnv.get("GITHUB_RUN_ID"));
      ciInfo.put("job_name", systemEnv.get("GITHUB_WORKFLOW"));
      ciInfo.put("build_number", systemEnv.get("GITHUB_RUN_ID"));
    }else if(
        "true".equals(systemEnv.get("CI")) && "1".equals(systemEnv.get("VERCEL"))
    ){ // vercel
      ciInfo.put("name", "Vercel");
      ciInfo.put("build_url", "http://" + systemEnv.get("VERCEL_URL"));
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", null);
    }else if(
        systemEnv.get("TEAMCITY_VERSION") != null
    ){ // teamcity
      ciInfo.put("name", "Teamcity");
      ciInfo.put("build_url", null);
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", systemEnv.get("BUILD_NUMBER"));
    }else if(
        systemEnv.containsKey("CONCOURSE") || systemEnv.containsKey("CONCOURSE_URL")
            || systemEnv.containsKey("CONCOURSE_USERNAME") || systemEnv.containsKey("CONCOURSE_TEAM")
    ){ // concourse
      ciInfo.put("name", "Concourse");
      ciInfo.put("build_url", null);
      ciInfo.put("job_name", systemEnv.containsKey("BUILD_JOB_NAME") ? systemEnv.get("BUILD_JOB_NAME") : null);
      ciInfo.put("build_number", systemEnv.containsKey("BUILD_ID") ? systemEnv.get("BUILD_ID") : null);
    }else if(
        systemEnv.get("GO_JOB_NAME") != null
    ){ // gocd
      ciInfo.put("name", "GoCD");
      ciInfo.put("build_url", null);
      ciInfo.put("job_name", systemEnv.get("GO_JOB_NAME"));
      ciInfo.put("build_number", systemEnv.get("GO_PIPELINE_COUNTER"));
    }else if( // codefresh
        systemEnv.get("CF_BUILD_ID") != null
    ){
      ciInfo.put("name", "CodeFresh");
      ciInfo.put("build_url", systemEnv.get("CF_BUILD_URL"));
      ciInfo.put("job_name", systemEnv.get("CF_PIPELINE_NAME"));
      ciInfo.put("build_number", systemEnv.get("CF_BUILD_ID"));
    }
    return ciInfo;
  }

  /**
   * A key may sit at the top level of capabilities when it is prefixed by word characters or
   * hyphens and a colon, as in my-ext:opts, or when Constants.SELENIUM_W3C_ALLOWED_CAPS lists it.
   */
  public static Boolean checkIfCapAllowedAtRoot(String key){
    String regex = "^[\\w-]+:.*$";
    if(Pattern.matches(regex, key) || (Arrays.asList(Constants.SELENIUM_W3C_ALLOWED_CAPS).contains(key))) return true;
    return false;
  }

  public static void setBrowserStackYmlFile(File ymlFile){
    // Do Nothing
  }

  /* Fetch platform for the reporter */
  public static String getPlatformStringFromConfig(String currentPlatformIndex){
    // The thread name is the result when no platform is found. An empty index is first taken from
    // the thread name through getPlatformIndex; a non-numeric index throws inside the try, is
    // logged, and also leaves the thread name as the result.
    String platform = Thread.currentThread().getName();
    try {
      if (currentPlatformIndex.isEmpty()) currentPlatformIndex = getPlatformIndex();
      if (!currentPlatformIndex.isEmpty() && BrowserStackConfig.getInstance() != null && (BrowserStackConfig.getInstance().getPlatforms() != null)) {
        if (BrowserStackConfig.getInstance().getPlatforms().get(Integer.parseInt(currentPlatformIndex)) != null) {
          platform = BrowserStackConfig.getInstance().getPlatforms().get(Integer.parseInt(currentPlatformIndex)).getPlatformString();
        }
      }
    } catch(Throwable th){
      log.error(String.format("Exception occurred while %s - %s", "fetching Platform string for reporter", th));
    }
    return platform;
  }

  /* Get platform from JUnit/cucumber-JUnit run */
  public static String getPlatformIndex(){
    // The index is the text after the last @ in the thread name: pool-1-thread-2@3 gives 3, and a
    // name without @ gives an empty string.
    String currentPlatformIndex = "";
    String threadName = Thread.currentThread().getName();
    String[] arr = threadName.split("@");
    if (arr.length > 1) currentPlatformIndex = arr[arr.length - 1];
    return currentPlatformIndex;
  }

  public static boolean checkNudgeLocalError(String elementNotDisplayableError){
    // True when the error text contains any entry of Constants.NUDGE_LOCAL_ERROR_LIST; null never
    // matches.
    if(elementNotDisplayableError != null && Arrays.asList(Constants.NUDGE_LOCAL_ERROR_LIST).stream().anyMatch((s)->elementNotDisplayableError.contains(s))) return true;
    return false;
  }

  /**
   * Measured as a SINGLE-stage event; the work itself is quitAllDriversAndRegistries.
   */
  @SuppressWarnings("WeakerAccess")
  @Measured(event = Events.SDK_DRIVER_QUIT, stage = Stage.SINGLE)
  public static void quitAllActiveWebDrivers() {
    JoinPoint joinPoint = Factory.makeJP(quitAllActiveWebDriversStaticPart, (Object)null, (Object)null);
    MeasureAspect.aspectOf();
    runMeasuredQuitDrivers((ProceedingJoinPoint)joinPoint);
  }

  // Clears the build-scoped created-instance and hook-link registries.
  public static void clearOrphanRegistries() {
    // Both clears share one try, so if the first throws the second is skipped and the failure is
    // only logged at debug.
    try {
      AutomationFramework.clearCreatedInstances();
      TestHubModule.flushAndClearHookLinkState();
    } catch (Throwable t) {
      log.debug("clearOrphanRegistries: failed to clear build-scoped registries: {}", getStackTraceAsString(t));
    }
  }

  /**
   * Same stage handling as runMeasuredArtifacts, around quitAllDriversAndRegistries.
   */
  private static final Object runMeasuredQuitDrivers(ProceedingJoinPoint joinPoint) {
    MethodSignature signature = (MethodSignature)joinPoint.getSignature();
    Method method = signature.getMethod();
    Measured measured = method.getAnnotation(Measured.class);
    String eventName = isNullOrEmpty(measured.event().toString()) ? signature.getName() : measured.event().toString();
    Stage stage = measured.stage();
    String hookType = measured.hookType();
    String startLabel = eventName + ":start";
    String endLabel = eventName + ":end";
    String singleLabel = MeasureAspect.getRandomizedLabel(eventName);
    Object result = new Object();
    try {
      if (stage == Stage.START) {
        PerformanceTester.mark(startLabel);
        quitAllDriversAndRegistries();
        result = null;
      } else if (stage == Stage.STOP) {
        quitAllDriversAndRegistries();
        result = null;
        PerformanceTester.end(eventName, startLabel, endLabel, true, null, hookType, null, null);
      } else if (stage == Stage.SINGLE) {
        startLabel = singleLabel + ":start";
        endLabel = singleLabel + ":end";
        PerformanceTester.mark(startLabel);
        quitAllDriversAndRegistries();
        result = null;
        PerformanceTester.end(eventName, startLabel, endLabel, true, null, hookType, null, null);
      }
    } catch (Exception ex) {
      MeasureAspect.performanceLogger().warn("Exception in measured method '{}': {}", eventName, getStackTraceAsString(ex));
      PerformanceTester.end(eventName, startLabel, endLabel, false, ex.getMessage(), hookType, null, null);
      result = MeasureAspect.defaultValueFor(method.getReturnType());
    }
    return result;
  }

  /**
   * Order matters: CLI-tracked drivers first, then unbound sessions found through the
   * created-instance registry, then drivers held in the TestNG map, and only then are the
   * registries cleared; clearing earlier would leave quitOrphanSessionsForCLIFlow nothing to walk.
   */
  private static final void quitAllDriversAndRegistries() {
    quitAllWebDriversForCLIFlow();
    quitOrphanSessionsForCLIFlow();
    BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().forEach((k, v) -> v.quitWebDriver());
    clearOrphanRegistries();
  }

  // Delete Gradle Config File after execution
  @SuppressWarnings("WeakerAccess")
  public static void cleanupGradleMConfig() {
    // Looks for gradle-m-config.json in user.dir only; a missing file is logged at debug and a
    // failed delete as an error.
    String userDir = System.getProperty("user.dir");
    File file = new File(userDir + fileSeparator + "gradle-m-config.json");
    if (file.exists()) {
      if (file.delete()) {
        log.debug("Browserstack Gradle Config deleted successfully.");
      } else {
        log.error("Failed to delete Browserstack Gradle Config.");
      }
    } else {
      log.debug("Browserstack Gradle Config File does not exist.");
    }
  }

  // Set Gradle exit code in config
  @SuppressWarnings("WeakerAccess")
  public static void setGradleExitCode(int exitCode) {
    // Only a non-zero code is recorded, and only while no exit code is stored yet, so the first
    // failure wins.
    if (exitCode != 0 && BrowserStackConfig.getInstance() != null) {
      if (BrowserStackConfig.getInstance().getExitCodeList() == null)
        BrowserStackConfig.getInstance().setExitCodeList(exitCode);
    }
  }

  /**
   * Platform index for this process or thread. A platformIndex environment variable wins over the
   * system property; otherwise the text after the last @ in the thread name is used, and a name
   * without @ counts as 0. Thread worker@2 gives 2; any parse failure also gives 0.
   */
  public static Integer getRunningPlatformIndex(){
    try {
      String attemptId = null;
      if (System.getenv("platformIndex") != null) {
        attemptId = System.getenv("platformIndex");
      } else if (System.getProperty("platformIndex") != null) {
        attemptId = System.getProperty("platformIndex");
      }
      if (attemptId != null) {
        // A non-numeric platformIndex throws NumberFormatException here and the catch returns 0.
        return Integer.valueOf(attemptId);
      } else {
        String threadName = Thread.currentThread().getName();
        String[] arr = threadName.split("[@]");
        String currentPlatformIndex = arr[arr.length - 1];
        // split always leaves at least one element, so with no @ the last element is the whole
        // thread name, and this equality picks out that case.
        if (Thread.currentThread().getName().equals(String.valueOf(currentPlatformIndex))) {
          return 0;
        } else {
          return Integer.valueOf(currentPlatformIndex);
        }
      }
    } catch(Throwable th){
      return 0;
    }
  }

  /**
   * Full stack trace as text. A null argument makes printStackTrace throw, and the method then
   * returns an empty string.
   */
  public static String getStackTraceAsString(Throwable t){
    try {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      return sw.toString();
    }catch(Throwable e){
      if(t != null)   return t.toString();
      else            return "";
    }
  }

  // return a concatenated path of the directories
  public static String getSystemIndependentPath(String ...dirs) {
    // Joins the parts with the OS separator and no normalisation: net and x give net/x on
    // Unix-like systems and net\x on Windows.
    return String.join(File.separator, dirs);
  }

  /**
   * Build name precedence: the working folder's name, replaced by the build capability, or by
   * buildName when build is absent. When BROWSERSTACK_PLUGIN_INVOKED is true and both the chosen
   * name and BROWSERSTACK_BUILD_NAME equal BUILD_TAG, the name from the yml takes over. A missing
   * BROWSERSTACK_BUILD_NAME throws inside the try and is ignored, keeping the earlier name.
   */
  public static String getStaticBuildName(BrowserStackConfig browserstackConfig){
    // Paths.get with an empty string is the working folder, so by default the build is named after
    // the project folder.
    String buildName = String.valueOf(Paths.get("").toAbsolutePath().getFileName());
    if(browserstackConfig.getCapabilities() != null){
      if(browserstackConfig.getCapabilities().get("build") != null){
        buildName =  browserstackConfig.getCapabilities().get("build").toString();
      } else if(browserstackConfig.getCapabilities().get("buildName") != null){
        buildName =  browserstackConfig.getCapabilities().get("buildName").toString();
      }
    }

    String buildNameYml = browserstackConfig.getBuildNameYml();
    try {
      if (System.getenv("BROWSERSTACK_PLUGIN_INVOKED") != null && System.getenv("BROWSERSTACK_PLUGIN_INVOKED").equals("true") &&
              buildName.equals(System.getenv("BUILD_TAG")) && System.getenv("BROWSERSTACK_BUILD_NAME").equals(System.getenv("BUILD_TAG")) && buildNameYml != null) {
        buildName = buildNameYml;
      }
    } catch (Throwable ignored){}
    return buildName;
  }

  /**
   * Runs a command without a shell: Runtime.exec splits the string on whitespace into arguments,
   * so pipes and redirects are not interpreted. It waits up to 5 seconds, destroys the process
   * after that, then reads what stdout and stderr hold, appending lines with no separator between
   * them. Non-empty stderr replaces stdout as the result, and any exception gives the sentinel
   * SHELL_EXECUTE_ERROR that callers compare against.
   */
  public static String runShellCommand(String workingDir, String command){
    try {
      // The command runs in the given working directory, or in the JVM's current directory when
      // none is given.
      Process p = Runtime.getRuntime().exec(command, null, workingDir != null ? new File(workingDir) : null);
      boolean processCompleted = p.waitFor(5, TimeUnit.SECONDS);
      if (!processCompleted){
        p.destroy();
      }
      BufferedReader stdInput = new BufferedReader(new
              InputStreamReader(p.getInputStream()));
      BufferedReader stdError = new BufferedReader(new
              InputStreamReader(p.getErrorStream()));
      String s = null;
      StringBuilder sout = new StringBuilder();
      while ((s = stdInput.readLine()) != null) {
        sout.append(s);
      }
      StringBuilder serr = new StringBuilder();
      while ((s = stdError.readLine()) != null) {
        serr.append(s);
      }
      if (serr.length() > 0){
        return serr.toString();
      }
      return sout.toString();
    } catch(Throwable th){
      return "SHELL_EXECUTE_ERROR";
    }
  }

  /**
   * Builds git log -1 with all format tokens joined by <##>; the trailing empty token makes the
   * format end with a delimiter.
   */
  private static String getGitInfoShellCommand() {
    final String DELIMITER = "<##>";
    return "git log -1 --pretty=format:\"" + String.join(DELIMITER, gitLogFormatTokens) + '"';
  }

  /**
   * @return JSONObject with Git info in BrowserStack format
   */
  @SuppressWarnings("WeakerAccess")
  public static JSONObject getGitInfo(){

    // Collects repository facts in the reporting format: git dirs, branch, sha, short sha,
    // message, committer, author and remotes. The repository root is found by walking up from
    // ANDROID_CURRENT_WORKING_DIR when it is set, otherwise from the working folder. JGit is tried
    // first; if reading HEAD fails at any step, git log is run through runShellCommand and its
    // fields are taken by position. Without a repository the object has no keys. The result passes
    // through checkAndTruncateVCSInfo.
    final JSONObject gitInfoJSON = new JSONObject();

    String gitConfigPath;

    if(!isNullOrEmpty(getPropertyFromEnvOrSystem("ANDROID_CURRENT_WORKING_DIR"))){
      gitConfigPath = findGitConfigPath(getPropertyFromEnvOrSystem("ANDROID_CURRENT_WORKING_DIR"));
    } else {
      gitConfigPath = findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
    }

    if (gitConfigPath != null) {

      gitInfoJSON.put("name", "git");
      gitInfoJSON.put("common_git_dir", gitConfigPath);
      gitInfoJSON.put("worktree_git_dir", gitConfigPath);

      final FileRepositoryBuilder builder = new FileRepositoryBuilder();

      try (final Repository repository = builder.setGitDir(new File(gitConfigPath + fileSeparator + ".git"))
          .readEnvironment()
          .findGitDir()
          .build()) {
        try {
          // The branch is the last slash-separated part of the full ref, so refs/heads/feature/x
          // is reported as x.
          List<String> branch = Arrays.asList(repository.getFullBranch().toString().split("/"));
          gitInfoJSON.put("branch", branch.get(branch.size() - 1));
          final Ref head = repository.exactRef(repository.getFullBranch());

          gitInfoJSON.put("sha", head.getObjectId().getName());
          // The short sha is the first 7 characters of the full hex sha.
          gitInfoJSON.put("short_sha", gitInfoJSON.get("sha").toString().substring(0, 7));

          RevCommit commit;
          try (final RevWalk walk = new RevWalk(repository)) {
            commit = walk.parseCommit(head.getObjectId());
            walk.dispose();
          }

          if (commit != null) {
            gitInfoJSON.put("commit_message", commit.getFullMessage());

            PersonIdent cmtr = commit.getCommitterIdent();
            // The email is used when present; the name only when the email is null.
            gitInfoJSON.put("committer", cmtr.getEmailAddress() != null ? cmtr.getEmailAddress(): cmtr.getName());

            PersonIdent cmta = commit.getAuthorIdent();
            gitInfoJSON.put("author", cmta.getEmailAddress() != null ? cmta.getEmailAddress(): cmta.getName());
          }
        } catch (Throwable t) {
          // Shell fallback: positions follow gitLogFormatTokens, so 1 is the full hash, 0 the
          // short one, 2 the subject, 9 the committer name and 7 the author name. Unlike the JGit
          // path these are names rather than emails, and the message is the subject without its
          // body.
          try {
            String gitInfo = runShellCommand(gitConfigPath, getGitInfoShellCommand());
            if (!gitInfo.equals("SHELL_EXECUTE_ERROR")) {
              String[] parts = gitInfo.split("<##>");
              gitInfoJSON.put("sha", parts[1]);
              gitInfoJSON.put("short_sha", parts[0]);
              gitInfoJSON.put("commit_message", parts[2]);
              gitInfoJSON.put("committer", parts[9]);
              gitInfoJSON.put("author", parts[7]);
            }
          } catch (Throwable e) {
            log.debug("Error while fetching git info with error", e);
          }
        }

        // Remotes are read from the repository config even when the HEAD lookup failed; each entry
        // has the remote's name and its url, which may be null.
        final Config config = repository.getConfig();
        Set<String> remotes = config.getSubsections("remote");
        List<JSONObject> remotesList = new ArrayList<>();

        for (String remoteName : remotes) {
          String url = config.getString("remote", remoteName, "url");
          JSONObject remote = new JSONObject();
          remote.put("name", remoteName);
          remote.put("url", url);
          remotesList.add(remote);
        }
        gitInfoJSON.put("remotes", remotesList);
        // tag and last_tag are always sent as null.
        gitInfoJSON.put("tag", null);
        gitInfoJSON.put("last_tag", null);

      } catch (IOException e) {
        LogReportingAPI.observabilityDebug("\n[" + java.time.Instant.now().toString() + "][TEST REPORTING AND ANALYTICS" + "] Exception in populating version control data : " + getStackTraceAsString(e) + "\n", false, true);
      }
    }

    return checkAndTruncateVCSInfo(gitInfoJSON);
  }

  /* Utility method to get the path to .git */
  @SuppressWarnings("WeakerAccess")
  public static String findGitConfigPath(String dirPath){
    // Walks up from dirPath and returns the first folder holding a .git directory, or null. Each
    // step drops the last separator-split segment: /a/b/c checks /a/b/c, then /a/b, then /a, and
    // the empty string left after that ends the loop, so the root folder itself is never checked.
    // A .git file, as used by worktrees and submodules, does not count because it must be a
    // directory.
    while (true) {
      if (dirPath == null || dirPath.equals("") || dirPath.equals(fileSeparator)) break;
      Path gitConfigPath = Paths.get(dirPath + fileSeparator + ".git");
      if (java.nio.file.Files.exists(gitConfigPath) && java.nio.file.Files.isDirectory(gitConfigPath) && gitConfigPath.getFileName().toString().equals(".git")) {
        return dirPath;
      }
      String[] arr = dirPath.split(fileSeparatorRegex);
      dirPath = Arrays.stream(arr).limit(arr.length - 1).collect(Collectors.joining(fileSeparator));
    }
    return null;
  }

  /*
  * get the complete path for the .feature and .java file
  * get /absolute/path/to/e2ePipeline/e2ePipeline from /e2ePipeline/e2ePipeline
  * after comparing all the files in  folder
  * */
  public static String findFileMatcher(String dirPath, String testClass) {
    // Lists every file under dirPath recursively and returns the absolute path of the first whose
    // path, with separators turned into /, contains the normalised testClass. Compiled output
    // under bin/test, build/classes and target/test-classes is skipped so a source file is found
    // rather than a class file. Listing order decides among several matches; no match or a failure
    // gives null.
    String matchedPath = null;
    try {
      log.debug("[findFileMatcher] Current Path is :: {}, TestClass :: {}",dirPath,testClass);
      Collection<File> files = FileUtils.listFiles(new File(dirPath), null, true);
      Iterator iterator = files.iterator();
      // Normalize test class name to use '/' for matching in loop below
      String normalizedTestClass = testClass == null ? null : testClass.replace('\\', '/');

      while (iterator.hasNext()) {
        File file = (File) iterator.next();
        String filePath = file.getAbsolutePath();
        // Normalize file path to use '/' for matching
        String normalizedFilePath = filePath.replace('\\', '/');
        if (filePath.contains("bin" + fileSeparator + "test")
            || filePath.contains("build" + fileSeparator + "classes")
            || filePath.contains("target" + fileSeparator + "test-classes")) continue;
        if (normalizedTestClass != null && normalizedFilePath.contains(normalizedTestClass)) {
          return filePath;
        }
      }
      return matchedPath;
    } catch (Throwable t) {
      log.debug(String.format("[findFileMatcher] Unable to find file. Error - %s", getStackTraceAsString(t)));
      LogReportingAPI.observabilityDebug("\n[" + java.time.Instant.now().toString() + "][TEST REPORTING AND ANALYTICS" + "] Exception in fetching filepath with error : " + getStackTraceAsString(t) + "\n", false, true);
    }
    return matchedPath;
  }

  /**
   * Merges per-platform report files into the master file listed first for each report. Surefire
   * runs use the in-memory reportersMap and platform names joined with @; other runs load the map
   * from files and use -. json reports are parsed, tagged with a platform field and written as one
   * array; html reports are stitched into one document; pretty, rerun and message reports are
   * concatenated byte for byte. Inputs are deleted after merging, except html inputs, which are
   * deleted when the JVM exits.
   */
  @SuppressWarnings("WeakerAccess")
  public static void mergeReporterFiles(boolean isSurefireRun) {
    HashMap<String, Map<String, ArrayList<String>>> masterReportersMap = new HashMap<>();
    HashMap<String, Map<String, ArrayList<String>>> rawReportersMap = new HashMap<>();
    String classpath = JavaProperties.getClassPath();
    String platformSeparator = "@";
    if (isSurefireRun) rawReportersMap = getReportersMap();
    else {
      rawReportersMap = loadReportersFromFiles();
      platformSeparator = "-";
    }
    BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
    if(!rawReportersMap.isEmpty()) {
      for (Map.Entry<String, Map<String, ArrayList<String>>> frameworkEntry : rawReportersMap.entrySet()) {
        if (frameworkEntry.getKey().equalsIgnoreCase("json") && frameworkEntry.getValue() != null && !frameworkEntry.getValue().isEmpty()) {
          for (Map.Entry<String, ArrayList<String>> reportsMap : frameworkEntry.getValue().entrySet()) {
            ArrayList<String> fileLocations = reportsMap.getValue();
            File masterFile;
            PrintWriter writer = null;
            JSONArray mergeJSON = new JSONArray();
            try {
              // Index 0 is the merged master file and indexes 1 onward are per-platform inputs.
              // The master is truncated by the writer only after all inputs are read.
              masterFile = new File(fileLocations.get(0));
              if (!masterFile.exists())
                masterFile.createNewFile();
              for (int i = 1; i < fileLocations.size(); i++) {
                JSONParser parser = new JSONParser();
                // Each input must parse as a JSON array; otherwise the empty catch abandons this
                // whole report and no input is deleted.
                JSONArray jsonArray = (JSONArray) parser.parse(new FileReader(fileLocations.get(i)));
                for(Object obj : jsonArray) {
                  String FrameworkName = UtilityMethods.getFileName(fileLocations.get(i), FilenameUtils.getExtension(fileLocations.get(i)));
                  String[] frameworkPlatformIndex = FrameworkName.split(platformSeparator);
                  if(browserstackConfig != null && browserstackConfig.getPlatforms() != null) ((JSONObject)obj).putIfAbsent("platform", browserstackConfig.getPlatforms().get(Integer.parseInt(frameworkPlatformIndex[1])).getPlatformString());
                }
                mergeJSON.addAll(jsonArray);
              }
              writer = new PrintWriter(new FileWriter(masterFile));
              writer.write(mergeJSON.toString());
              writer.flush();
              // Inputs are deleted only after the master was written and flushed; a failed delete
              // is logged and the remaining inputs are still tried.
              for (int i = 1; i < fileLocations.size(); i++) {
                Path removeFile = Paths.get(fileLocations.get(i));
                try {
                  java.nio.file.Files.deleteIfExists(removeFile);
                }catch (Throwable ex){
                  log.debug(String.format("Failed to delete test specific log files %s", ex));
                }
              }
            }catch (Exception e){
            }
            finally {
              if (writer != null) {
                writer.close();
              }
            }
          }
        } else if(frameworkEntry.getKey().equalsIgnoreCase("pretty")) {
          concatenateReportFiles(frameworkEntry);
        } else if (frameworkEntry.getKey().equalsIgnoreCase("html") && !isComparableVersionSmall(getJarVersion(classpath, "cucumber-core"), "5.7.0")) {
          for (Map.Entry<String, ArrayList<String>> reportsMap : frameworkEntry.getValue().entrySet()) {
            ArrayList<String> fileLocations = reportsMap.getValue();
            File masterFile = new File(fileLocations.get(0));
            try {
              if(!masterFile.exists())
                masterFile.createNewFile();
              // At least two locations are needed here; with only the master, get(1) throws and
              // the empty catch abandons this report.
              File anotherFile = new File(fileLocations.get(1));
              Document merge = parseReportHtmlWithHeader(anotherFile, fileLocations.get(1));
              for(int i=2; i< fileLocations.size(); i++){
                File file = new File(fileLocations.get(i));
                String htmlString = new String(java.nio.file.Files.readAllBytes(file.toPath()));
                // Each appended report has its content id renamed to content plus its index, in
                // both the script lookup and the div, and the file is rewritten, so after merging
                // each report's script finds its own div rather than the first one.
                String newId = "content"+i;
                String htmlModifiedWithNewId = htmlString.replace("getElementById(\"content\")", "getElementById(\""+newId+"\")");
                htmlModifiedWithNewId = htmlModifiedWithNewId.replace("<div id=\"content\">", "<div id=\""+newId+"\">");
                try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                  writer.write(htmlModifiedWithNewId);
                } catch (Exception e){
                  e.printStackTrace();
                }
                Document platformReport = parseReportHtmlWithHeader(file, fileLocations.get(i));
                merge.body().append(platformReport.toString());
              }
              try (PrintWriter writer = new PrintWriter(new FileWriter(masterFile))) {
                // The merged page lowers min-height from 100vh to 60vh so stacked reports do not
                // each take a full screen.
                writer.write(String.valueOf(merge).replace("min-height:100vh", "min-height:60vh"));
              } catch (Exception e){
              }
            }
            catch (Exception e){
            }
          }
        } else if (frameworkEntry.getKey().equalsIgnoreCase("rerun")) {
          concatenateReportFiles(frameworkEntry);
        } else if (frameworkEntry.getKey().equalsIgnoreCase("message")) {
          concatenateReportFiles(frameworkEntry);
        }
      }
    }
  }

  /**
   * Rebuilds the reporters map from every file in the folder named by browserStackDataFile. Each
   * file holds a JSON object of format, then inner key, then file list; lists are merged across
   * files without duplicates, and a format: prefix is removed from each path, so json:out/a.json
   * becomes out/a.json. A file that fails to parse is skipped without any log.
   */
  @SuppressWarnings("unchecked")
  private static HashMap<String, Map<String, ArrayList<String>>> loadReportersFromFiles() {
    final HashMap<String, Map<String, ArrayList<String>>> fileReportersMap = new HashMap<>();
    String path = UtilityMethods.getPropertyFromEnvOrSystem("browserStackDataFile");
    File directoryPath = new File(path);
    File filesList[] = directoryPath.listFiles();
    JSONParser parser = new JSONParser();
    for(File file : filesList) {
      if (file.isFile()) {
        try {
          JSONObject jsonArray = (JSONObject) parser.parse(new FileReader(file));
          HashMap<String, Map<String, ArrayList<String>>> currentMap = new ObjectMapper().readValue(jsonArray.toJSONString(), fileReportersMap.getClass());
          currentMap.forEach((framework, value) -> {
                if (!fileReportersMap.containsKey(framework)) {
                  fileReportersMap.put(framework, new HashMap<String, ArrayList<String>>());
                }
                value.forEach((throwAwayPlatformName, files) -> {
                      if (!fileReportersMap.get(framework).containsKey(throwAwayPlatformName)) {
                        fileReportersMap.get(framework).put(throwAwayPlatformName, new ArrayList<String>());
                      }
                      files.forEach((f) -> {
                            String shortFileNamePath = f.replace(framework + ":", "");
                            if (fileReportersMap.containsKey(framework) &&
                                !fileReportersMap.get(framework).get(throwAwayPlatformName).contains(shortFileNamePath)) {
                              fileReportersMap.get(framework).get(throwAwayPlatformName).add(shortFileNamePath);
                            }
                          }
                      );
                    }
                );
              }
          );
        } catch (Throwable ignored) {}
      }
    }
    return fileReportersMap;
  }

  /**
   * Parses an HTML report with jsoup and, when platforms are configured, prepends an h4 with the
   * platform string whose index follows the @ in the file name. The input file is scheduled for
   * deletion at JVM exit, not deleted now.
   */
  private static Document parseReportHtmlWithHeader(File anotherFile, String platform) throws IOException {
    Document platformReport = Jsoup.parse(anotherFile, "UTF-8");
    String FrameworkName = getFileName(platform, FilenameUtils.getExtension(platform));
    String frameworkIndex[] = FrameworkName.split("@");
    if (BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().getPlatforms() != null)
      platformReport.body().prepend("<h4 style=\"margin-left: 10px; font-family: sans-serif; font-size: 20px;\">" + BrowserStackConfig.getInstance().getPlatforms().get(Integer.parseInt(frameworkIndex[1])).getPlatformString() + "</h4>");
    anotherFile.deleteOnExit();
    return platformReport;
  }

  /**
   * Concatenates inputs into the master for each report. Files.newOutputStream creates or
   * truncates the master before any input is read, so its old content is replaced. Each input is
   * deleted right after it is copied; a failure stops that report silently and leaves the later
   * inputs in place.
   */
  private static void concatenateReportFiles(Map.Entry<String, Map<String, ArrayList<String>>> frameworkEntry) {
    for (Map.Entry<String, ArrayList<String>> reportsMap : frameworkEntry.getValue().entrySet()) {
      ArrayList<String> fileLocations = reportsMap.getValue();
      File masterFile = new File(fileLocations.get(0));
      OutputStream outputStream = null;
      try {
        outputStream = java.nio.file.Files.newOutputStream(masterFile.toPath());
        if (!masterFile.exists()) masterFile.createNewFile();
        for (int i = 1; i < fileLocations.size(); i++) {
          Path removeFile = Paths.get(fileLocations.get(i));
          byte[] data = java.nio.file.Files.readAllBytes(removeFile);
          outputStream.write(data);
          java.nio.file.Files.deleteIfExists(removeFile);
        }
      } catch (Exception e) {
      } finally {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (IOException ex) {
          }
        }
      }
    }
  }

  /**
   * Runs the maven-cucumber-reporting generate goal through the Maven invoker, in the user
   * directory and with the detected Maven home. The plugin version is looked up on the class path
   * under the slash-separated layout first, then under the dotted group layout; an empty version
   * or Maven path skips the run. Any failure is logged as an error.
   */
  @SuppressWarnings("WeakerAccess")
  public static void invokeMavenGoal(){
    try{
      String classpath = JavaProperties.getClassPath();
      String folder = getSystemIndependentPath("net", "masterthought", "maven-cucumber-reporting");
      String mcrVersion = BrowserStackJavaAgent.getDependencyJarVersion(classpath, folder, "net/masterthought/maven-cucumber-reporting");
      if(mcrVersion.isEmpty()){
        mcrVersion = BrowserStackJavaAgent.getDependencyJarVersion(classpath, getSystemIndependentPath("net.masterthought", "maven-cucumber-reporting"), "net.masterthought/maven-cucumber-reporting");
      }
      String MavenPath = JavaProperties.getMavenPath();
      if ((mcrVersion != null && !mcrVersion.isEmpty()) && !MavenPath.isEmpty()) {
        InvocationRequest request = new DefaultInvocationRequest();
        String userdir = JavaProperties.getUserDir();
        request.setBaseDirectory(new File(userdir));
        request.setGoals(Collections.singletonList(String.format("net.masterthought:maven-cucumber-reporting:%s:generate",mcrVersion)));
        request.setMavenHome(new File(MavenPath));
        DefaultInvoker invoker = new DefaultInvoker();
        invoker.execute(request);
      }
    } catch (Throwable t) {
      log.error("Exception while invoking maven goal {}", t.getMessage());
    }
  }

  /**
   * Appends the current platform string to a report name, one hyphen per comma-separated part and
   * with spaces removed: TEST-x with platform A 1, B 2 gives TEST-x-A1-B2. When no platform is
   * found, getPlatformStringFromConfig returns the thread name and that is appended instead.
   */
  public static String getModifiedSurefireReportName(String originalName){
    try{
      String ReportName[] = getPlatformStringFromConfig(String.valueOf(getRunningPlatformIndex())).split(", ");
      originalName = originalName + "-"+StringUtils.join(ReportName, "-").replace(" ", "");
    } catch (Exception e){
      log.debug("Exception Surefire report name {}", e.getMessage());
    }
    return originalName;
  }

  @SuppressWarnings("WeakerAccess")
  public static Integer getCurrentThreadId() {
    // Thread ids are long; the cast narrows to int, so an id beyond the int range wraps.
    return (int) Thread.currentThread()
        .getId();
  }

  /* Upload Logs to BrowserStack */
  @SuppressWarnings("WeakerAccess")
  public static void sendLogs(BrowserStackConfig instance) {
    // Packs debug files into a tar.gz in the temp folder and uploads it with the build UUID,
    // timing the whole call as one event. It runs only with debugCapture on and a TestHub UUID or,
    // failing that, an SDK run id; otherwise the event ends as skipped with a reason. The yml copy
    // in the archive drops comments and blank lines and reduces lines naming a listed key to that
    // key and [REDACTED]. Whatever happens, finally deletes the two debug logs and the archive and
    // closes the timing event.
    String eventName = Events.SDK_SEND_LOGS.toString();
    // A random hex suffix keeps the marks of concurrent calls apart, giving labels like
    // eventName:1a2b:start.
    String randomId = ":" + Integer.toHexString(new Random().nextInt());
    String startLabel = eventName + randomId + ":start";
    String endLabel = eventName + randomId + ":end";
    boolean success = true;
    String failureReason = null;
    PerformanceTester.mark(startLabel);

    String tmpdir = System.getProperty("java.io.tmpdir");
    // BROWSERSTACK_LOG_DIR must be set; Paths.get with a null first part throws here, before any
    // try.
    String logDir = System.getProperty("BROWSERSTACK_LOG_DIR");
    Path debugPath = Paths.get(logDir, "browserstack-javaagent.debug.log");
    Path fulldebugPath = Paths.get(logDir, "sdk-cli-debug.log");
    Path zipPath = Paths.get(tmpdir, "bstack-logs.tar.gz");
    Path browserstackyml = Paths.get(".", "browserstack.yml");

    YamlConfigLoader ymlLoader = YamlConfigLoader.getInstance();
    try{
      HashMap<String, String> cliProperties = YamlConfigLoader.getPropertiesFromCLI();
      // If the yml lookup fails, the default ./browserstack.yml path stays in use.
      log.debug("Browserstack yml path passed - {}", Objects.requireNonNull(ymlLoader.getBrowserStackYmlFile(cliProperties)).toPath());
      browserstackyml = Objects.requireNonNull(ymlLoader.getBrowserStackYmlFile(cliProperties)).toPath();
    } catch (Exception e){
      log.debug("Error while getting browserstackyml {}", getStackTraceAsString(e));
    }
    try{
      if (instance.getDebugCapture()) {
        String clientBuildUUID = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
        // Fall back to sdkRunId when the TestHub UUID is not set
        if (isNullOrEmpty(clientBuildUUID)) {
          clientBuildUUID = instance.getSDKRunId();
        }
        if(!isNullOrEmpty(clientBuildUUID) && !Objects.equals(clientBuildUUID, "null")){
          // The dependency tree log is cut to 2 MB before it is archived.
          truncateDependencyTreeLog(Paths.get(logDir, "dependency-tree.log").toFile());
          // Candidate files are kept only if they exist, so missing build files or serenity
          // configs are simply left out of the archive.
          List<File> fileList = new ArrayList<File>() {{
            add(Paths.get(".", "pom.xml" ).toFile());
            add(Paths.get(".", "build.gradle" ).toFile());
            add(debugPath.toFile());
            add(fulldebugPath.toFile());
            add(Paths.get(logDir, "dependency-tree.log").toFile());
            add(Paths.get(".", "src", "test", "resources", "serenity.conf").toFile());
            add(Paths.get(".", "src", "test", "resources", "serenity.properties").toFile());
          }}.stream().filter(File::exists).collect(Collectors.toList());
          // create redacted yml file
          String config = "";
          String[] keysToRedact = Constants.REDACTED_KEYS;
          if (browserstackyml.toFile().exists()) {
            List<String> ymlLines = Files.readLines(new File(String.valueOf(browserstackyml)), Charset.defaultCharset());
            // One pattern matches any line containing a listed key anywhere; replaceFirst with $1
            // rewrites the whole line to the matched key followed by : [REDACTED], so a line
            // holding key k, with any indentation and value, becomes k: [REDACTED].
            Pattern keyPattern = Pattern.compile("^.*(" + String.join("|", keysToRedact) + ").*$");
            for (String line : ymlLines) {
              // we don't log comments and we don't log empty lines
              if (line.matches("^(\\s+)?#.*$") || line.isEmpty()) {
                continue;
              }
              Matcher matcher = keyPattern.matcher(line);
              if (matcher.find()) {
                config += matcher.replaceFirst("$1: [REDACTED]") + "\n";
              } else {
                config += line + "\n";
              }
            }
          }
          // create tar.gz archive
          File archiveFile = zipPath.toFile();
          try (final OutputStream outputStream = new FileOutputStream(archiveFile)) {
            final GzipCompressorOutputStream gzipOut = new GzipCompressorOutputStream(outputStream);
            final ArchiveOutputStream tarOut = new TarArchiveOutputStream(gzipOut);
            for (File currentFile : fileList){
              // The archive file itself is skipped if it appears in the list, so it is never added
              // to itself.
              if (currentFile!= null && currentFile.exists() && !currentFile.getAbsolutePath().equals(archiveFile.getAbsolutePath())){
                final ArchiveEntry entry = tarOut.createArchiveEntry(currentFile, currentFile.getName());
                // Tar needs each entry's size before its bytes; directories get size 0 and no
                // content.
                if (currentFile.isFile()) {
                  long fileSize = java.nio.file.Files.size(currentFile.toPath());
                  ((TarArchiveEntry) entry).setSize(fileSize);
                } else {
                  ((TarArchiveEntry) entry).setSize(0);
                }
                tarOut.putArchiveEntry(entry);
                if (currentFile.isFile()) {
                  try (final InputStream inputStream = new FileInputStream(currentFile)) {
                    IOUtils.copy(inputStream, tarOut);
                  }
                }
                tarOut.closeArchiveEntry();
              }
            }
            // The redacted yml and the TestNG XML are written from memory under fixed names; the
            // yml file on disk is never added as it is.
            if (!isNullOrEmpty(config)) {
              byte[] configBytes = config.getBytes(StandardCharsets.UTF_8);
              TarArchiveEntry ymlEntry = new TarArchiveEntry("browserstack.yml");
              ymlEntry.setSize(configBytes.length);
              tarOut.putArchiveEntry(ymlEntry);
              tarOut.write(configBytes);
              tarOut.closeArchiveEntry();
            }
            if (!isNullOrEmpty(instance.getTestNGXml())) {
              byte[] testngXmlBytes = instance.getTestNGXml().getBytes(StandardCharsets.UTF_8);
              TarArchiveEntry ymlEntry = new TarArchiveEntry("testng.xml");
              ymlEntry.setSize(testngXmlBytes.length);
              tarOut.putArchiveEntry(ymlEntry);
              tarOut.write(testngXmlBytes);
              tarOut.closeArchiveEntry();
            }
            // finish writes the tar trailer; closing tarOut also closes the gzip and file streams
            // beneath it.
            tarOut.finish();
            tarOut.close();
          } catch (Exception e) {
            if (failureReason == null) {
              failureReason = "archive_failed: " + e.getMessage();
            }
            PerformanceTester.captureError(e);
          }
          OkHttpClient client = FunnelInstrumentation
              .getHttpClient(instance.getProxySettings());
          String credentials = Credentials.basic(instance.getUserName(), instance.getAccessKey());
          MultipartBody requestBody = new MultipartBody.Builder()
              .setType(MultipartBody.FORM)
              .addFormDataPart(
                  "data",
                  archiveFile.getName(),
                  RequestBody.create(MediaType.parse("application/x-gzip"), archiveFile)
              )
              .addFormDataPart("clientBuildUuid", clientBuildUUID)
              .build();
          String autoCaptureLogsUrl = APIUtilityMethods.getAutoCaptureLogsAPIUrl("");
          Request request = new Request.Builder()
              .addHeader("Authorization", credentials)
              .post(requestBody)
              .url(autoCaptureLogsUrl + "/client-logs/upload")
              .build();
          // Only status 200 counts as success; any other code fails the event with that code as
          // the reason.
          Response uploadResponse = client.newCall(request).execute();
          if (uploadResponse.code() != 200) {
            success = false;
            failureReason = "upload_status: " + uploadResponse.code();
            log.debug("unable to upload logs : " + uploadResponse.code());
          }
        }else{
          success = false;
          failureReason = "skipped: missing_testhub_uuid_and_sdkRunId";
        }
      } else{
        success = false;
        failureReason = "skipped: debugCapture=false";
      }
    } catch (Throwable t) {
      success = false;
      failureReason = "sendLogs exception: " + (t.getMessage() != null ? t.getMessage() : t.getClass().getName());
      PerformanceTester.captureError(t);
    } finally {
      try{
        // Runs on every path, so the debug logs are removed even when the upload was skipped or
        // failed.
        java.nio.file.Files.deleteIfExists(debugPath);
        java.nio.file.Files.deleteIfExists(fulldebugPath);
        java.nio.file.Files.deleteIfExists(zipPath);
      } catch (Exception ex) {
        log.debug("unable to delete debug log: {}", getStackTraceAsString(ex));
      }
      PerformanceTester.end(eventName, startLabel, endLabel, success, failureReason, "", null, null);
    }
  }

  /**
   * Cuts dependency-tree.log down to its first 2 MB when it is larger, appending a truncation marker.
   */
  private static final long DEPENDENCY_TREE_LOG_MAX_BYTES = 2L * 1024 * 1024; // 2 MB

  /**
   * Files of up to 2097152 bytes are left untouched. A larger one is rewritten in place as its
   * first 2097152 bytes followed by a marker giving the limit and the original size. The read loop
   * keeps going after short reads until the buffer is full or the stream ends. Errors are logged
   * at debug.
   */
  private static void truncateDependencyTreeLog(java.io.File file) {
    try {
      if (file == null || !file.exists()) return;
      long originalSize = file.length();
      if (originalSize <= DEPENDENCY_TREE_LOG_MAX_BYTES) return;

      // Read the first maxBytes of the file
      byte[] truncatedContent = new byte[(int) DEPENDENCY_TREE_LOG_MAX_BYTES];
      try (java.io.InputStream in = new java.io.FileInputStream(file)) {
        int totalRead = 0;
        int bytesRead;
        while (totalRead < truncatedContent.length &&
            (bytesRead = in.read(truncatedContent, totalRead, truncatedContent.length - totalRead)) >= 0) {
          totalRead += bytesRead;
        }
      }

      String marker = "\n... [truncated by BrowserStack auto-capture at " + DEPENDENCY_TREE_LOG_MAX_BYTES +
          " bytes; original size " + originalSize + " bytes]\n";
      try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
        out.write(truncatedContent);
        out.write(marker.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
      log.debug("Truncated dependency-tree.log: {} bytes -> {} bytes", originalSize, DEPENDENCY_TREE_LOG_MAX_BYTES);
    } catch (Exception e) {
      log.debug("Failed to truncate dependency-tree.log: {}", e.getMessage(), e);
    }
  }

  /* Log Error logs from patch for reporting APIs */
  public static void logExceptionFromPatch(Throwable t){
    // The stack trace goes to the debug log with an [Error] prefix through printLogFromPatch.
    String exceptionLogs = getStackTraceAsString(t);
    printLogFromPatch(exceptionLogs);
  }

  /* Log logs from patch for reporting APIs */
  public static void logFromPatch(String logs){
    log.debug("[Patch]: " + logs);
  }

  @SuppressWarnings("WeakerAccess")
  public static URL getHubUrlAsUrl() throws MalformedURLException {
    // Reads the stored hubUrl field, not getHubUrl, so the CLI's optimal hub is not used here; a
    // malformed value throws MalformedURLException.
    return new URL(hubUrl);
  }

  /* Log Error logs from patch for reporting APIs */
  public static void printLogFromPatch(String logs){
    log.debug("[Error]" + logs);
  }

  @SuppressWarnings("WeakerAccess")
  public static <K extends String, V> Optional<V> getValueIfExists(Map<K,V> map, String key) {
    // Case-insensitive key lookup returning the first match in the map's iteration order; with
    // keys a and A both present, which value wins depends on that order.
    return map.entrySet().stream()
        .filter(o -> o.getKey().equalsIgnoreCase(key))
        .map(Map.Entry::getValue)
        .findFirst();
  }

  /**
   * Marks the options for accessibility and attaches the accessibility config. A non-null argument
   * is updated in place and must be a HashMap, since it is cast; null gets a new map.
   */
  public static HashMap<String, Object> setA11yBstackOptions(Map<String, Object> bstackOptions) {
    HashMap<String, Object> browserstackOptions = (HashMap<String, Object>) bstackOptions;
    if (bstackOptions == null) {
      browserstackOptions = new HashMap<>();
    }
    browserstackOptions.put("accessibility", "true");
    browserstackOptions.put("accessibilityOptions", com.browserstack.config.BrowserStackConfig.getInstance().getAccessibilityConfiguration());
    return browserstackOptions;
  }

  @SuppressWarnings("unchecked")
  public static HashMap<String, Object> getBstackOptions(Map<String, Object> bstackOptions, URI hubUrl) {
    // The incoming options are used only for an accessibility session without automation; in every
    // other case they are ignored and a fresh empty map goes to addBStackSDK with hubUrl.
    HashMap<String, Object> browserstackOptions = new HashMap<>();
    if (!BrowserStackConfig.getInstance().isBStackAutomationEnabled() && BrowserStackConfig.getInstance().isAccessibilitySession()) {
      browserstackOptions = setA11yBstackOptions(bstackOptions);
    }
    SeleniumMutableCapsUtils capsUtils = new SeleniumMutableCapsUtils();
    capsUtils.addBStackSDK(browserstackOptions, hubUrl);
    return browserstackOptions;
  }

  public static boolean isTrue(Object value) {
    return isTrue(value, false);
  }

  /**
   * Accepts a Boolean, or text equal to true in any case; a string other than true gives false,
   * while null and every other type, numbers included, give defaultValue.
   */
  public static boolean isTrue(Object value, boolean defaultValue) {
    if (value == null) {
      return defaultValue;
    } else if (value instanceof String) {
      return ((String) value).equalsIgnoreCase("true");
    } else if (value instanceof Boolean) {
      return (Boolean) value;
    } else {
      return defaultValue;
    }
  }

  public static boolean hasHttpProxyWithAuth(HashMap<String, Object> proxySettings) {
    // True only when proxyType starts with http, which also covers https, and host, port, user and
    // password keys are all present; only key presence is checked.
    if (proxySettings != null && (proxySettings.getOrDefault("proxyType", "").toString().startsWith("http") &&
        proxySettings.containsKey("proxyHost") &&
        proxySettings.containsKey("proxyPort") &&
        proxySettings.containsKey("proxyUser") &&
        proxySettings.containsKey("proxyPassword"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * With an authenticating HTTP proxy and service credentials both configured, returns an
   * Authenticator that answers proxy challenges only from the configured proxy host and port, and
   * server challenges only from hosts in the service's own domain; every other challenge gets
   * null. Otherwise, or on any error, the given authenticator is returned unchanged.
   */
  public static java.net.Authenticator getJdkHttpClientAuthenticator(Authenticator authenticator) {
    try {
      BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
      HashMap<String, Object> proxySettings = browserstackConfig.getProxySettings();
      String userName = browserstackConfig.getUserName();
      String authKey = browserstackConfig.getAccessKey();
      boolean bstackCredsPresent = !isNullOrEmpty(userName) && !isNullOrEmpty(authKey);
      if (hasHttpProxyWithAuth(proxySettings) && bstackCredsPresent) {
        String proxyHost = (String) proxySettings.get("proxyHost");
        // proxyPort must be stored as a String of digits; an Integer value or non-numeric text
        // throws, and the catch returns the caller's authenticator.
        int proxyPort = Integer.parseInt((String) proxySettings.get("proxyPort"));
        String proxyUser = (String) proxySettings.get("proxyUser");
        String proxyPassword = (String) proxySettings.get("proxyPassword");
        java.net.Authenticator authenticatorCustom = new java.net.Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            Authenticator.RequestorType requestorType = getRequestorType();
            String hostName = getRequestingHost();
            int port = getRequestingPort();
            if (requestorType == Authenticator.RequestorType.PROXY && hostName.equalsIgnoreCase(proxyHost) && port == proxyPort) {
              return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
            } else if (requestorType == Authenticator.RequestorType.SERVER && hostName.toLowerCase().endsWith(".browserstack.com")) {
              return new PasswordAuthentication(userName, authKey.toCharArray());
            } else {
              return null;
            }
          }
        };
        return authenticatorCustom;
      } else {
        return authenticator;
      }
    } catch (Throwable e) {
      log.debug(String.format("Failed to set Authenticator for jdk-http-client: %s", getStackTraceAsString(e)));
      return authenticator;
    }
  }

  //Mainly it handles commit information trimming
  public static JSONObject checkAndTruncateVCSInfo(JSONObject vcsInfo) {
    // The limit is 65536 bytes of the JSON text. Only commit_message is shortened, by the excess:
    // a 70000-byte object loses 4464 bytes from its message, so other large fields can still leave
    // it above the limit. Any error leaves the object as it was.
    try {
      double vcsInfoSize = getSizeOfJsonObjectInBytes(vcsInfo);
      if (vcsInfoSize > 65536) {
        // If vcsInfoSize is more than 64 KB, only then we truncate
        Object commitMessage = vcsInfo.get("commit_message");
        if (commitMessage != null) {
          String truncatedCommitMessage = truncateString(commitMessage.toString(), vcsInfoSize - 65536);
          vcsInfo.put("commit_message", truncatedCommitMessage);
        }
        log.info(String.format("The commit has been truncated. Size of commit after truncation is %.0f KB", getSizeOfJsonObjectInBytes(vcsInfo) / 1024));
      }
    } catch (Throwable t) {
      log.debug("Skipping VCS info truncation after an unexpected error: " + t);
    }
    return vcsInfo;
  }

  // Gets Size of any JSONObject in Bytes
  public static double getSizeOfJsonObjectInBytes(JSONObject vcsInfo) {
    // Byte length of the object's toString form in the platform charset; null gives -1.
    try {
      if (vcsInfo == null) return -1;
      return vcsInfo.toString().getBytes().length;
    } catch (Exception e) {
      log.debug(
          String.format("Something went wrong while calculating size of JSON object: %s", e));
    }

    return -1;
  }

  /**
   * Cuts str so that, with the ...[TRUNCATED] marker added, it shrinks by excessSize bytes. A
   * 100-byte string with 30 excess bytes keeps 100 - 30 - 14 = 56 characters and adds the 14-byte
   * marker, 70 bytes in all. When the kept length would be zero or less, or substring fails, the
   * string is returned unchanged.
   */
  public static String truncateString(String str, double excessSize){
    try {
      // String length in bytes
      double strSize = str.getBytes().length;
      // Calculating length of truncated string
      double truncatedAllocatedSize = strSize - excessSize;
      double truncatedEndMarkerSize = "...[TRUNCATED]".getBytes().length;
      // Prevents to avoid truncating string more than required to
      int finalLength = (int) Math.ceil(truncatedAllocatedSize - truncatedEndMarkerSize);

      if (finalLength > 0) {
        String truncatedStr = str.substring(0, finalLength);
        truncatedStr += "...[TRUNCATED]";
        return truncatedStr;
      } else {
        return str;
      }
    } catch (Exception e){
      log.debug(String.format("Error while truncating field, nothing was truncated here: %s", e));
      return str;
    }
  }

  /**
   * Maps a detected framework id, case-insensitively, to its reporting name; junit5 defers to the
   * configured name. Unknown ids are returned with only the first letter uppercased, so an empty
   * id throws.
   */
  public static String getFrameworkName(String detectedFrameworkName) {
    switch (detectedFrameworkName.toLowerCase()){
      case "junit4" :
        return "Junit-4";
      case "junit5":
        return BrowserStackConfig.getInstance().getO11yJunitFrameworkName();
      case "testng":
        return "TestNG";
      case "gauge":
        return "Gauge";
      case "cucumber-testng":
        return "Cucumber-TestNG";
      case "cucumber-junit5":
        return "Cucumber-Junit5";
      case "cucumber-junit4":
        return "Cucumber-Junit4";
      case "serenity":
        // Serenity suites with feature files or JUnit 5 report Cucumber-Serenity,
        // other Serenity suites report Serenity-JUnit4.
        try {
          // Feature files recorded in the shared file map, or a known JUnit 5 version, mark a
          // Cucumber run; an empty list serialises as [] and does not count.
          String features = getFeatureFileList();
          boolean cucumberExecution =
              !(isNullOrEmpty(features) || features.trim().equals("[]"))
                  || (BrowserStackConfig.getInstance() != null
                      && !isNullOrEmpty(BrowserStackConfig.getInstance().getJunit5Version()));
          if (cucumberExecution) {
            return "Cucumber-Serenity";
          }
          return "Serenity-JUnit4";
        } catch (Throwable discriminationError) {
          log.debug("Serenity framework-name discrimination failed, defaulting to Cucumber-Serenity",
              discriminationError);
        }
        return "Cucumber-Serenity";
      default:
        return detectedFrameworkName.substring(0,1).toUpperCase() + detectedFrameworkName.substring(1);
    }
  }

  /**
   * Looks up a framework version in a table built on each call; cucumber entries read
   * cucumber-core from the class path and the rest come from config. cucumber-testng is the
   * Cucumber version and the TestNG version joined by a spaced hyphen. Unknown ids give an empty
   * string, and ids containing serenity fall back to the serenity-core jar. A blank classpath
   * returns an empty string at once.
   */
  public static String getFrameworkVersion(String frameworkName, String classpath) {
    String version = "";
    try  {

      if (isNullOrEmpty(classpath)) return version;

      BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
      Map<String, String> frameworkVersionMap = new HashMap<>();
      // non-cucumber, injected version is cucumber + testng
      frameworkVersionMap.put("cucumber-testng", getJarVersion(classpath, "cucumber-core") + " - " + browserstackConfig.getTestNGVersion());
      // junit5 framework
      frameworkVersionMap.put("junit5", browserstackConfig.getJunit5Version());
      // junit4 framework
      frameworkVersionMap.put("junit4", browserstackConfig.getJunit4Version());
      // testng framework
      frameworkVersionMap.put("testng", browserstackConfig.getTestNGVersion());
      frameworkVersionMap.put("cucumber", getJarVersion(classpath, "cucumber-core"));
      // gauge framework
      frameworkVersionMap.put("gauge", browserstackConfig.getFrameworkVersionMap().get("gauge"));

      version = frameworkVersionMap.getOrDefault(frameworkName.toLowerCase(), "");

      if (version.isEmpty() && frameworkName.toLowerCase().contains("serenity")){
        version = getJarVersion(classpath, "serenity-core");
      }

    }
    catch (Throwable t) {
      log.debug(String.format("Exception in getting the framework version. Error: %s",  getStackTraceAsString(t)));
    }
    return version;
  }

  /**
   * Host name when it resolves, plus OS name, version and architecture from system properties;
   * type reads os.type, which may be null.
   */
  public static JSONObject getHostInfo() {
    JSONObject hostObject = new JSONObject();

    try {
      hostObject.put("hostname", InetAddress.getLocalHost().getHostName());
    } catch (Throwable t) {
      log.debug(String.format("Exception in fetching Hostname of machine with error. Error: %s", t));
    }

    hostObject.put("platform", System.getProperty("os.name"));
    hostObject.put("type", System.getProperty("os.type"));
    hostObject.put("version", System.getProperty("os.version"));
    hostObject.put("arch", System.getProperty("os.arch"));

    return hostObject;
  }

  //Public method to get branch information for get metadata AI selection
  public static JSONArray getBranchInformation(List<String> folders) {
    // For each folder, fills a record of head commit id (prId), date, changed files, authors,
    // commit messages and a title and description from the head message. Changes are taken against
    // the branch from findBaseBranch; when there is none, it is the current branch, or the
    // comparison fails, the last 10 commits are used and files come from the newest 5. Folders
    // without a repository are left out, only records with both files and authors are returned,
    // and any error gives an empty array.
    try {
      if (folders != null && !folders.isEmpty()) {
        JSONArray branchInfoArray = new JSONArray();
        
        for (String folder : folders) {
          JSONObject gitInfoJSON = new JSONObject();
          gitInfoJSON.put("prId", "");
          gitInfoJSON.put("filesChanged", new JSONArray());
          gitInfoJSON.put("authors", new JSONArray());
          gitInfoJSON.put("prDate", "");
          gitInfoJSON.put("commitMessages", new JSONArray());
          gitInfoJSON.put("prTitle", "");
          gitInfoJSON.put("prDescription", "");
          gitInfoJSON.put("prRawDiff", "");
          
          try {
            String gitConfigPath = findGitConfigPath(folder);
            
            if (gitConfigPath == null) {
              log.debug("Git repository not found for folder: {}", folder);
              continue;
            }
            
            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            
            // setMustExist makes build fail for a folder that is not a repository instead of
            // opening an empty one.
            try (Repository repository = builder.setGitDir(new File(gitConfigPath + File.separator + ".git")).setMustExist(true).build()) {
              String currentBranch = repository.getBranch();
              Ref head = repository.exactRef("HEAD");
              
              if (head != null) {
                try (RevWalk walk = new RevWalk(repository)) {
                  RevCommit headCommit = walk.parseCommit(head.getObjectId());
                  
                  //Populate git info fields
                  gitInfoJSON.put("prId", headCommit.getId().getName());
                  gitInfoJSON.put("prDate", formatCommitDate(headCommit.getCommitTime()));
                  
                  String baseBranch = findBaseBranch(repository);
                  JSONArray filesChangedArray = new JSONArray();
                  List<RevCommit> commits = null;
                  
                  // The base ref is compared by short name: refs/remotes/origin/main and
                  // refs/heads/main both reduce to main, so working on main itself takes the
                  // recent-commits path.
                  if (baseBranch != null && !baseBranch.replaceFirst("^refs/(heads/|remotes/origin/)", "").equals(currentBranch)) {
                    try {
                      // Files and commits both come from the branch comparison; if either throws,
                      // both are recomputed from recent commits.
                      filesChangedArray = getChangedFilesBetweenBranches(repository, baseBranch, currentBranch);
                      commits = getCommitsBetweenBranches(repository, baseBranch, currentBranch);
                    } catch (Exception e) {
                      log.debug("Failed to get changed files/commits from branch comparison. Falling back to recent commits.");
                      commits = getRecentCommits(repository, 10);
                      if (!commits.isEmpty()) {
                        // Files come from only the newest 5 of up to 10 commits, while authors and
                        // messages below use all of them.
                        filesChangedArray = getChangedFilesFromCommits(repository, commits.subList(0, Math.min(5, commits.size()))); // Last 5 commits
                      } else {
                        filesChangedArray = new JSONArray();
                      }
                    }
                  } else {
                    log.debug("Base Branch not set. Falling back to recent commits.");
                    commits = getRecentCommits(repository, 10);
                    if (!commits.isEmpty()) {
                      filesChangedArray = getChangedFilesFromCommits(repository, commits.subList(0, Math.min(5, commits.size()))); // Last 5 commits
                    }
                  }
                  
                  // Process commits for authors and messages
                  Set<String> authorsSet = new HashSet<>();
                  JSONArray commitMessagesArray = new JSONArray();
                  
                  // Authors are kept as a set of names, so each appears once, in HashSet order
                  // rather than commit order.
                  for (RevCommit commit : commits) {
                    // Get the author name (not email) from the commit
                    String authorName = commit.getAuthorIdent() != null ? 
                        commit.getAuthorIdent().getName() : "Unknown";
                    authorsSet.add(authorName);
                    
                    JSONObject commitObj = new JSONObject();
                    commitObj.put("message", commit.getFullMessage().trim());
                    commitObj.put("user", authorName);
                    commitMessagesArray.add(commitObj);
                  }
                  
                  gitInfoJSON.put("filesChanged", filesChangedArray);
                  
                  JSONArray authorsArray = new JSONArray();
                  authorsArray.addAll(authorsSet);
                  gitInfoJSON.put("authors", authorsArray);
                  gitInfoJSON.put("commitMessages", commitMessagesArray);
                  gitInfoJSON.put("prDate", formatCommitDate(headCommit.getCommitTime()));
                  
                  // The head message's first line becomes prTitle, and lines from the third onward
                  // form prDescription, so the line right after the title is skipped.
                  if ((gitInfoJSON.get("prTitle").toString().isEmpty() || 
                       gitInfoJSON.get("prTitle").toString().trim().isEmpty()) && 
                      !headCommit.getFullMessage().trim().isEmpty()) {
                    String commitMsg = headCommit.getFullMessage().trim();
                    String[] lines = commitMsg.split("\n");
                    
                    gitInfoJSON.put("prTitle", lines.length > 0 ? lines[0] : "");
                    
                    if (lines.length > 2) {
                      StringBuilder description = new StringBuilder();
                      for (int i = 2; i < lines.length; i++) {
                        description.append(lines[i]).append("\n");
                      }
                      gitInfoJSON.put("prDescription", description.toString().trim());
                    }
                  }
                  
                }
              }
            } catch (Exception e) {
              log.debug("Error accessing git repository for folder {}: {}", folder, getStackTraceAsString(e));
              continue;
            }
          } catch (Exception e) {
            log.error("Exception in populating Git metadata for AI selection (folder: {}): {}", folder, getStackTraceAsString(e));
          }
          
          branchInfoArray.add(gitInfoJSON);
        }
        
        // Filter out repositories with no files OR no authors
        JSONArray repositoriesWithChanges = new JSONArray();
        for (Object obj : branchInfoArray) {
          if (obj instanceof JSONObject) {
            JSONObject repo = (JSONObject) obj;
            JSONArray filesChanged = (JSONArray) repo.get("filesChanged");
            JSONArray authors = (JSONArray) repo.get("authors");
            
            // Only include repositories with BOTH files AND authors
            if (filesChanged != null && !filesChanged.isEmpty() && 
                authors != null && !authors.isEmpty()) {
              repositoriesWithChanges.add(repo);
            }
          }
        }
        return repositoriesWithChanges;
      }
      return new JSONArray();
    } catch (Exception e) {
      log.debug("[getBranchInformation] exception: {}", getStackTraceAsString(e));
      return new JSONArray();
    }
  }
  
  // To find base branch dynamically
  private static String findBaseBranch(Repository repository) {
    // First hit wins: the branch origin/HEAD points to, then the first local branch in the order
    // the ref database lists them, then the first origin branch other than HEAD. Returns a full
    // ref name such as refs/remotes/origin/main, or null when nothing is found or lookup fails.
    try {
      // First, try to get the default branch from remote origin HEAD
      Ref remoteHead = repository.exactRef("refs/remotes/origin/HEAD");
      if (remoteHead != null && remoteHead.isSymbolic()) {
        Ref target = remoteHead.getTarget();
        if (target != null) {
          String targetName = target.getName();
          if (targetName.startsWith("refs/remotes/origin/")) {
            return targetName;
          }
        }
      }
      
      // Could not find git data, so fallback to checking local branches and get the first one
      List<Ref> localBranches = repository.getRefDatabase().getRefsByPrefix("refs/heads/");
      if (localBranches != null && !localBranches.isEmpty()) {
        Ref firstLocalBranch = localBranches.get(0);
        String branchName = firstLocalBranch.getName();
        if (branchName.startsWith("refs/heads/")) {
          return branchName;
        }
      }
      
      List<Ref> remoteBranches = repository.getRefDatabase().getRefsByPrefix("refs/remotes/origin/");
      for (Ref ref : remoteBranches) {
        String refName = ref.getName();
        if (refName.startsWith("refs/remotes/origin/") && !refName.equals("refs/remotes/origin/HEAD")) {
          return refName;
        }
      }      
    } catch (Exception e) {
      log.debug("Error determining base branch: {}", e.getMessage());
    }
    return null;
  }


  // Format commit date in ISO format
  private static String formatCommitDate(int commitTime) {
    // Commit time is in epoch seconds; the date is taken in the JVM's zone, so one commit can show
    // different days on machines in different zones. Output is yyyy-MM-dd, or an empty string on
    // error.
    try {
      Instant instant = Instant.ofEpochSecond(commitTime);
      LocalDate date = instant.atZone(ZoneId.systemDefault()).toLocalDate();
      return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
    } catch (Exception e) {
      log.debug("Error formatting commit date: {}", e.getMessage());
      return "";
    }
  }

  /**
   * Resolves a ref name to its commit and returns a parser over that commit's root tree for the
   * diff in getChangedFilesBetweenBranches; an unknown ref throws.
   */
  private static CanonicalTreeParser getTreeParserForRef(Repository repository, String refName) throws Exception {
    ObjectId ref = repository.resolve(refName);
    if (ref == null) {
      throw new Exception("Ref not found: " + refName);
    }
    try (RevWalk walk = new RevWalk(repository)) {
      RevCommit commit = walk.parseCommit(ref);
      RevTree tree = commit.getTree();
      try (ObjectReader reader = repository.newObjectReader()) {
        CanonicalTreeParser treeParser = new CanonicalTreeParser();
        treeParser.reset(reader, tree.getId());
        return treeParser;
      }
    }
  }

  /**
   * Diffs the root trees of the two branch tips and lists each entry's new path. The tips are
   * compared directly, so changes made only on the base branch appear as well. Any failure is
   * logged and rethrown as a plain Exception so the caller can fall back.
   */
  private static JSONArray getChangedFilesBetweenBranches(Repository repository, String baseBranch, String currentBranch) throws Exception {
    try {
      try (Git git = new Git(repository)) {
        CanonicalTreeParser oldTreeParser = getTreeParserForRef(repository, baseBranch);
        CanonicalTreeParser newTreeParser = getTreeParserForRef(repository, currentBranch);
        List<DiffEntry> diffs = git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser).call();
        JSONArray changedFilesArray = new JSONArray();
        for (DiffEntry diff : diffs) {
          changedFilesArray.add(diff.getNewPath());
        }
        return changedFilesArray;
      }
    }
    catch (Exception e) {
      log.debug("[getChangedFilesJGit] Exception", e);
      throw new Exception("Error occurred while getting changed files");
    }
  }
    
  // Get commits between two branches
  private static List<RevCommit> getCommitsBetweenBranches(Repository repository, String baseBranch, String currentBranch) throws Exception {
    // Commits reachable from the current branch but not from the base, that is, the branch's own
    // commits since the two diverged; an unresolvable name or a walk error becomes a plain
    // Exception.
    List<RevCommit> commits = new ArrayList<>();
    
    try (RevWalk walk = new RevWalk(repository)) {
      ObjectId currentRef = repository.resolve(currentBranch);
      ObjectId baseRef = repository.resolve(baseBranch);
      
      if (currentRef == null || baseRef == null) {
        throw new Exception("Could not resolve branch names to commits. baseBranch: " + baseBranch + ", currentBranch: " + currentBranch);
      }
      
      RevCommit currentCommit = walk.parseCommit(currentRef);
      RevCommit baseCommit = walk.parseCommit(baseRef);
      
      // Mark the range
      walk.markStart(currentCommit);
      walk.markUninteresting(baseCommit);
      
      // Collect commits
      for (RevCommit commit : walk) {
        commits.add(commit);
      }
      
    } catch (Exception e) {
      log.debug("Error getting commits between branches: {}", e.getMessage());
      throw new Exception("Error getting commits between branches");
    }
    return commits;
  }
    
  // Get recent commits from HEAD (used as fallback)
  private static List<RevCommit> getRecentCommits(Repository repository, int maxCommits) {
    // Walks back from HEAD and keeps at most 10 commits; a missing HEAD or any error gives an
    // empty or partial list.
    List<RevCommit> commits = new ArrayList<>();
    
    try {
      Ref head = repository.exactRef("HEAD");
      if (head != null) {
        try (RevWalk walk = new RevWalk(repository)) {
          RevCommit headCommit = walk.parseCommit(head.getObjectId());
          walk.markStart(headCommit);
          
          int count = 0;
          for (RevCommit commit : walk) {
            if (count >= 10) {
              break;
            }
            commits.add(commit);
            count++;
          }
        }
      }
    } catch (Exception e) {
      log.debug("Error getting recent commits: {}", e.getMessage());
    }
    
    return commits;
  }
    
  // Get changed files from a list of commits (used as fallback)
  private static JSONArray getChangedFilesFromCommits(Repository repository, List<RevCommit> commits) {
    // Runs git diff-tree for each commit in the repository's working folder, the parent of .git,
    // and gathers the paths in a set so a file touched by several commits is listed once. A shell
    // error or empty output for a commit is skipped.
    JSONArray changedFilesArray = new JSONArray();
    Set<String> changedFiles = new HashSet<>();
    
    try {
      String workingDir = repository.getDirectory().getParent();
      log.debug("workingDir: {}", workingDir);
      for (RevCommit commit : commits) {
        String commitHash = commit.getId().getName();
        String command = String.format("git diff-tree --no-commit-id --name-only -r %s", commitHash);
        String output = runShellCommand(workingDir, command);
        
        if (!output.equals("SHELL_EXECUTE_ERROR") && !output.trim().isEmpty()) {
          String[] files = output.trim().split("\n");
          for (String file : files) {
            if (!file.trim().isEmpty()) {
              changedFiles.add(file.trim());
            }
          }
        }
      }
      
      changedFilesArray.addAll(changedFiles);
    } catch (Exception e) {
      log.debug("Error getting changed files from commits: {}", e.getMessage());
    }
    
    return changedFilesArray;
  }

  /**
   * Returns the part of compiledPath from the end of the working-folder path up to and including
   * targetDir. With working folder /w and path /w/target/test-classes/f/x.feature it returns
   * /target/test-classes. compiledPath must start with the working folder and contain targetDir,
   * or substring throws.
   */
  private static String relativizeToProjectRoot(String compiledPath, String targetDir) {
    String _targetDir = targetDir.replace("/", File.separator);
    compiledPath = compiledPath.replace("/", File.separator);
    int index =  compiledPath.indexOf(_targetDir);
    int workingDirLen = Paths.get(".").toAbsolutePath().normalize().toString().length();
    return compiledPath.substring(workingDirLen, index) + _targetDir;
  }

    /* method to get folder where feature files are defined */
  public static String getSourceFilePath(URI resource) {
    // Turns a feature resource URI into a source path. file URIs give their path in OS separators,
    // with a leading backslash removed, so /C:/x becomes C:\x on Windows. Classpath resources are
    // resolved through the system class loader, retrying with the URL-decoded name, and a path in
    // test-classes or classes maps back to src/test/resources or src/main/resources:
    // /w/target/test-classes/f/x.feature becomes /w/src/test/resources/f/x.feature. The URI must
    // have a scheme.
    if (resource.getScheme().contains("file")) {
      String path = resource.getPath()
          .replace("/", File.separator);
      if (path.charAt(0) == '\\') {
        return path.substring(1);
      }
      return path;
    } else {
      String resourceFilePath = resource.toString()
          .replace("classpath:", "");
      Path compiledFilePath = null;
      URL cls;
      try {
          cls = ClassLoader.getSystemResource(resourceFilePath);
          if (cls != null) {
            // For a resource inside a jar, Paths.get on the jar URI throws, and this stripped URL
            // text is the path that remains.
            resourceFilePath = cls.toString().replace("jar:file:", "");
            compiledFilePath = Paths.get(cls.toURI());
          } else{
            String decodedURL = URLDecoder.decode(resourceFilePath, "UTF-8");
            cls = ClassLoader.getSystemResource(decodedURL);
            if (cls != null){
                compiledFilePath = Paths.get(cls.toURI());
            } else {
                log.debug(String.format("Resource not found: %s . Tried with decoded path: %s", resource, decodedURL));
            }
          }
      }
      catch (Throwable t){
          UtilityMethods.log.debug(String.format("[getSourceFilePath] Unable to get resource compiled file path for the resource file path: %s. Error - %s", resource, getStackTraceAsString(t)));
      }
      String filePath = compiledFilePath != null ? compiledFilePath.toString() : resourceFilePath;
      String relativeResourceFilePath = resourceFilePath;

      if (filePath.contains(File.separator + "test-classes")) {
        String modulePath =
            relativizeToProjectRoot(filePath, File.separator + "test-classes");
        relativeResourceFilePath =
            filePath.replace(modulePath, File.separator + "src" + File.separator + "test" + File.separator + "resources");
      } else if (filePath.contains(File.separator+"classes")) {
        String modulePath =
            relativizeToProjectRoot(filePath, File.separator + "classes");
        relativeResourceFilePath =
            filePath.replace(modulePath, File.separator + "src" + File.separator + "main" + File.separator + "resources");
      }
      return relativeResourceFilePath;
    }
  }

  /**
   * For Cucumber frameworks, turns on cucumber.execution.parallel.enabled as a JVM system
   * property; other frameworks are left alone.
   */
  public static void handleBrowserstackAutomationFalse(BrowserStackConfig browserStackConfig) {
    /* Cucumber-JUnit instrumentation */
    if(browserStackConfig.getFramework().contains("cucumber")) {
      log.debug("Setting the cucumber parallel enabled to true");
      System.setProperty("cucumber.execution.parallel.enabled","true");
    }
  }

  /**
   * Reads the pid from the runtime MXBean name, whose usual form is pid@host; a name of another
   * form gives -1.
   */
  public static Integer getCurrentProcessId() {
    try {
      String nameOfRuntimeMXBean = ManagementFactory.getRuntimeMXBean().getName();
      return Integer.valueOf(nameOfRuntimeMXBean.split("@")[0]);
    } catch (Throwable t) {
      log.debug(String.format("Failed to get current process id: %s", getStackTraceAsString(t)));
    }
    return -1;
  }

  /**
   * Finds the source file for a class name and returns its path relative to the parent of the
   * working folder, so the project folder's name is included. An inner class loses its $ part
   * first, so com.x.T$In is searched as com/x/T. With working folder /h/p and file
   * /h/p/src/com/x/T.java the result is p/src/com/x/T.java. When that parent is the root, the path
   * is made relative to the working folder instead. Null or not found gives null.
   */
  public static String getFilePathFromClassName(String classname){

    if(classname == null) return classname;
    String currPath = Paths.get(".").toAbsolutePath().normalize().toString();
    int index;
    if ((index = classname.lastIndexOf('$')) >= 0)
      classname = classname.substring(0, index); // strip the inner class suffix to get the top-level class
    String absoluteFilePath = findFileMatcher(currPath, classname.replace(".", UtilityMethods.fileSeparator));
    if(absoluteFilePath == null) return absoluteFilePath;
    String filepathFromClassname;
    if(fileSeparator.equalsIgnoreCase(Paths.get("../").toAbsolutePath().normalize().toString())){
      filepathFromClassname = absoluteFilePath.replace(currPath, "").substring(1);
    } else {
      filepathFromClassname = absoluteFilePath.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
    }
    return filepathFromClassname;
  }

  /**
   * Identifier of the form pid:tid for the current process and thread, such as 4321:17.
   */
  public static String getCurrentInstanceName(){
    return getCurrentProcessId() + ":" + getCurrentThreadId();
  }

  /**
   * Appends :appendWith unless it is empty; a null argument throws.
   */
  public static String getCurrentInstanceName(String appendWith){
    return appendWith.isEmpty() ? getCurrentProcessId() + ":" + getCurrentThreadId(): getCurrentProcessId() + ":" + getCurrentThreadId() + ":" + appendWith;
  }

  /**
   * The featureFiles list from the shared file map as a JSON array string; [] when the entry is
   * missing or serialisation fails.
   */
  public static String getFeatureFileList() {
    try {
      return new ObjectMapper().writeValueAsString(getFileMap().getOrDefault("featureFiles", new ArrayList<>()));
    } catch (Throwable e){
      log.error(String.format("Failed to get feature file list as string - %s.", e));
    }
    return "[]";
  }

  // This one is only used for automate sdk metadata. For logging purpose, redactForLogging is needed
  public static String sanitizeJsonString(String str) {
    // Backslashes must be escaped first; in the other order the backslash added for each quote
    // would be doubled again. A null string throws.
    return str.replace("\\", "\\\\") // Escape backslashes
        .replace("\"", "\\\""); // Escape double quotes
  }

  /**
   * Reports playwright only when isPlaywright holds, that is, when no Selenium version is known;
   * otherwise selenium with the Selenium version, which may be null.
   */
  public static JSONObject getTestFrameworkDetails(BrowserStackConfig browserStackConfig){
    JSONObject testFrameworkDetails = new JSONObject();
    if (isPlaywright()){
      testFrameworkDetails.put("name", "playwright");
    } else {
      testFrameworkDetails.put("name", "selenium");
    }
    testFrameworkDetails.put("version",
            isPlaywright()
                    ? browserStackConfig.getFrameworkVersionMap().get("playwright")
                    : browserStackConfig.getSeleniumVersion());
    return testFrameworkDetails;
  }

  public static void logToFileAndConsole(String msg) {
    logToFileAndConsole(msg, log);
  }

  /**
   * Sends the same message at info level to the given logger and to the console logger.
   */
  public static void logToFileAndConsole(String msg, Logger logger) {
    logger.info(msg);
    stdoutLogger.info(msg);
  }

  /**
   * Path of a test file relative to the repository root, with / separators. An absolute path
   * inside the repository found from the working folder loses that root: /r/m/T.java under /r
   * gives m/T.java. Otherwise a path starting with user.dir is made relative to it, and anything
   * else becomes the bare file name. Null or empty gives null.
   */
  public static String calculateVcFilePath(String testFilePath) {
    if (testFilePath == null || testFilePath.isEmpty()) {
      return null;
    }

    try {
      // Method 1: Try to calculate relative path from git repository root
      String gitConfigPath = findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
      if (gitConfigPath != null && new File(testFilePath).isAbsolute()) {
        String absolutePath = new File(testFilePath).getAbsolutePath();
        String relativePath = absolutePath.replace(gitConfigPath, "");
        
        // Remove leading separator if present
        if (relativePath.startsWith(File.separator)) {
          relativePath = relativePath.substring(1);
        }
        
        // Convert to forward slashes for VC compatibility
        return relativePath.replace(File.separator, "/");
      }
      
      // Method 2: Try to calculate relative path from current working directory
      log.debug("Git config path not found or file is not absolute, falling back to relative path calculation");

      String currentDir = System.getProperty("user.dir");
      if (testFilePath.startsWith(currentDir)) {
          String relativePath = testFilePath.replace(currentDir, "").substring(1);
          return relativePath.replace(File.separator, "/");
      }
      return new File(testFilePath).getName();
    } catch (Exception e) {
      return new File(testFilePath).getName();
    }
  }

  /**
   * First space-separated token of the message. split drops trailing empty strings, so an empty
   * message gives an empty string, a message of only spaces gives null, and one starting with a
   * space gives an empty string.
   */
  public static String getUuidFromLogMessage(String message) {
    if (message == null) return null;
    String[] parts = message.split(" ");
    if (parts.length > 0) return parts[0];
    return null;
  }

  /**
   * Deep merge of incoming into base, which is changed and returned. Nested objects merge
   * recursively, arrays are concatenated into a new array with base items first, and any other
   * value overwrites: base {a:[1], b:1} with incoming {a:[2], b:2} gives {a:[1,2], b:2}. If base
   * holds a different type where incoming has an object or array, the cast throws.
   */
  public static JSONObject mergeObjects(JSONObject base, JSONObject incoming) {
    for (Object key: incoming.keySet()) {
      Object value = incoming.get((String) key);
      if (value instanceof JSONObject) {
        JSONObject innerBase = (JSONObject) base.getOrDefault(key, new JSONObject());
        base.put(key, mergeObjects(innerBase, (JSONObject) value));
      } else if (value instanceof JSONArray) {
        JSONArray prev = (JSONArray) base.getOrDefault(key, new JSONArray());
        JSONArray newArr = new JSONArray();
        newArr.addAll(prev);
        newArr.addAll((JSONArray) value);
        base.put(key, newArr);
      } else {
        base.put(key, value);
      }
    }
    return base;
  }

  /**
   * Follows path through maps by key and lists by integer index: root {a:[{b:5}]} with path [a, 0,
   * b] gives 5. A null step, a non-integer key on a list, a scalar in the middle or an index out
   * of range gives defaultValue. The cast to T is unchecked, so a wrong type only shows up where
   * the caller uses the value.
   */
  public static <T> T getNestedValue(Object root, List<?> path, T defaultValue) {
    if (root == null) return defaultValue;
    Object datum = root;
    try {
      for (Object key : path) {
        if (datum instanceof Map) {
          datum = ((Map<?, ?>) datum).get(key);
        } else if (datum instanceof List && key instanceof Integer) {
          datum = ((List<?>) datum).get((Integer) key);
        } else {
          return defaultValue;
        }
        if (datum == null) return defaultValue;
      }
      return (T) datum;
    } catch (ClassCastException | IndexOutOfBoundsException | NullPointerException e) {
      log.debug("Error while accessing nested value: {}", e.getMessage());
    }
    return defaultValue;
  }

  // logs matching automation commands with their request and response using LogReportingAPI
  public static void logAutomationCommand(String url, String reqBody, Object resp) {
    // Only the first entry of Constants.AUTOMATION_LOG_COMMANDS found in the URL or the request
    // body is reported; the record holds that command, the raw body as parameters and the response
    // object as body.
    if (url == null) return;
    List<String> commands = Constants.AUTOMATION_LOG_COMMANDS;
    reqBody = reqBody != null ? reqBody : "";
    boolean matched = false;
    String command = null;
    for (String c : commands) {
      if (url.contains(c) || reqBody.contains(c)) {
        matched = true;
        command = c;
        break;
      }
    }
    if (!matched) return;
    JSONObject ao = new JSONObject();
    JSONObject reqObject = new JSONObject();
    reqObject.put("command", command);
    reqObject.put("parameters", reqBody);
    JSONObject respObject = new JSONObject();
    respObject.put("body", resp);
    ao.put("request", reqObject);
    ao.put("response", respObject);
    LogReportingAPI.logForAutomation(ao.toJSONString());
  }

  /**
   * Runs only with smart selection enabled and posts project name, build name, build run
   * identifier, node index and count and host info to the build's collect-build-data endpoint.
   * Project name falls back to the projectName capability and build name to the working folder's
   * name; node index and total default to 0 and 1. Any exception, a non-numeric node variable
   * included, gives null.
   */
  public static JSONObject collectBuildData(BrowserStackConfig config) {
    if (!config.getTestOrchestrationOptions().getRunSmartSelection().getEnabled()) {
      log.debug("[collectBuildData] Skipping build data collection: runSmartSelection is not enabled.");
      return null;
    }
    String buildUuid = getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
    log.debug("[collectBuildData] Collecting build data for build UUID: {}", buildUuid);
    String endpoint = "testorchestration/api/v1/builds/" + buildUuid + "/collect-build-data";
    try {
      JSONObject payload = new JSONObject();
      String projectName = config.getProjectName();
      if (projectName == null && config.getCapabilities() != null) {
        Object pn = config.getCapabilities().get("projectName");
        if (pn != null) projectName = pn.toString();
      }
      payload.put("projectName", projectName != null ? projectName : "");
      String buildName = config.getBuildName();
      if (buildName == null || buildName.isEmpty()) {
        String userDir = System.getProperty("user.dir");
        if (userDir != null) buildName = new File(userDir).getName();
      }
      payload.put("buildName", buildName != null ? buildName : "");
      payload.put("buildRunIdentifier", config.getBuildIdentifier());
      payload.put("nodeIndex", Integer.parseInt(getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_NODE_INDEX", "0")));
      payload.put("totalNodes", Integer.parseInt(getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1")));
      payload.put("hostInfo", getHostInfo());
      log.debug("[collectBuildData] Sending build data payload: {}", payload.toJSONString());
      JSONObject response = RequestUtils.postCollectBuildData(endpoint, payload);
      if (response != null) {
        log.debug("[collectBuildData] Build data collection response: {}", response.toJSONString());
      } else {
        log.error("[collectBuildData] Failed to collect build data for build UUID: {}", buildUuid);
      }
      return response;
    } catch (Exception e) {
      log.error("[collectBuildData] Exception in collecting build data for build UUID {}: {}", buildUuid, e.getMessage(), e);
      return null;
    }
  }

  /**
   * Reads run_smart_selection from the metadata and returns null unless its enabled value is the
   * Boolean true. A missing or null source means the working folder, returned as a one-item list.
   * A list source is returned as is when its first item is a string, so later items are not
   * checked; an empty list or any other shape gives null.
   */
  public static List<String> getSmartSelectionSourcesFromMetadata(JSONObject testOrchestrationMetadata) {
    if (testOrchestrationMetadata == null || !testOrchestrationMetadata.containsKey("run_smart_selection")) {
      return null;
    }
    Object runSmartSelectionObj = testOrchestrationMetadata.get("run_smart_selection");
    if (!(runSmartSelectionObj instanceof JSONObject)) {
      return null;
    }
    JSONObject runSmartSelection = (JSONObject) runSmartSelectionObj;
    Object enabledObj = runSmartSelection.get("enabled");
    if (!(enabledObj instanceof Boolean) || !((Boolean) enabledObj)) {
      return null;
    }
    if (!runSmartSelection.containsKey("source") || runSmartSelection.get("source") == null) {
    	// Return current directory when source is null
    	String currPath = Paths.get(".").toAbsolutePath().normalize().toString();
    	return Arrays.asList(currPath);
    }
    Object sourceObj = runSmartSelection.get("source");
    if (sourceObj instanceof List) {
      List<?> sourceList = (List<?>) sourceObj;
      if (!sourceList.isEmpty() && sourceList.get(0) instanceof String) {
        @SuppressWarnings("unchecked")
        List<String> sources = (List<String>) sourceObj;
        return sources;
      }
    }
    return null;
  }

  // Quits WebDriver for CLI flow when CLI is running
  public static void quitWebDriverForCLIFlow() {
    // Quits only the driver tracked for the calling thread, and only while the CLI runs;
    // Playwright drivers are left open, and every failure is logged at debug.
    String instanceName = getCurrentInstanceName();
    log.debug("quitWebDriverForCLIFlow: [Instance: {}] Starting single instance quit process", instanceName);

    SdkCLI cliInstance = SdkCLI.getInstance();
    if (!cliInstance.isRunning()) {
      log.debug("quitWebDriverForCLIFlow: [Instance: {}] SdkCLI is not running, skipping quit", instanceName);
      return;
    }
    log.debug("quitWebDriverForCLIFlow: [Instance: {}] SdkCLI is running, getting tracked instance", instanceName);
    try {
      AutomationFrameworkInstance instance = AutomationFramework.getTrackedInstance();
      if (instance == null) {
        log.debug("quitWebDriverForCLIFlow: [Instance: {}] AutomationFramework.getTrackedInstance() returned null, no driver to quit", instanceName);
        return;
      }
      log.debug("quitWebDriverForCLIFlow: [Instance: {}] Found tracked instance, getting driver", instanceName);
      try {
        Object driver = instance.getDriver();
        if (driver == null) {
          log.debug("quitWebDriverForCLIFlow: [Instance: {}] Driver is null, nothing to quit", instanceName);
          return;
        }
        log.debug("quitWebDriverForCLIFlow: [Instance: {}] Driver found ({}), checking Playwright status", instanceName, driver.getClass().getSimpleName());
        if (!isPlaywright()) {
          log.debug("quitWebDriverForCLIFlow: [Instance: {}] Not Playwright, calling SeleniumMethodUtils.quitWebDriver", instanceName);
          SeleniumMethodUtils.quitWebDriver(driver);
          log.debug("quitWebDriverForCLIFlow: [Instance: {}] Successfully quit driver", instanceName);
        } else {
          log.debug("quitWebDriverForCLIFlow: [Instance: {}] Playwright detected, skipping quit", instanceName);
        }
      } catch (Exception e) {
        log.debug("quitWebDriverForCLIFlow: [Instance: {}] Exception getting/quitting driver: {}", instanceName, getStackTraceAsString(e));
      }
    } catch (Exception e) {
      log.debug("quitWebDriverForCLIFlow: [Instance: {}] Exception during tracked instance operations: {}", instanceName, getStackTraceAsString(e));
    }
    log.debug("quitWebDriverForCLIFlow: [Instance: {}] Single instance quit process completed", instanceName);
  }

  // Quits all WebDrivers for CLI flow when CLI is running
  public static void quitAllWebDriversForCLIFlow() {
    // Goes through every framework instance, keyed by thread id. When the CLI framework is
    // selenium the tracked driver is quit first, and then, unless Playwright is in use, the
    // instance's driver is passed to SeleniumMethodUtils.quitWebDriver. A failure on one instance
    // is logged and the loop moves on.
    log.debug("quitAllWebDriversForCLIFlow: Starting cleanup process");

    Map<Integer, AutomationFrameworkInstance> instances = AutomationFramework.getInstances();
    if (instances == null || instances.isEmpty()) {
      log.debug("quitAllWebDriversForCLIFlow: No automation framework instances found to quit for CLI flow");
      return;
    }
    int instanceCount = instances.size();
    log.debug("quitAllWebDriversForCLIFlow: Found {} instances to process - {}", instanceCount, instances.values());
    int processedCount = 0;
    for (Map.Entry<Integer, AutomationFrameworkInstance> entry : instances.entrySet()) {
      Integer threadId = entry.getKey();
      AutomationFrameworkInstance autoFramework = entry.getValue();
      processedCount++;
      log.debug("quitAllWebDriversForCLIFlow: Processing instance {} of {} (Thread ID: {})", processedCount, instanceCount, threadId);

      try {
        if(autoFramework != null) {
          Object trackedDriver = autoFramework.getDriver();
          if (Objects.equals(SdkCLI.getInstance().getAutomationFramework().getAutomationFrameworkName(), "selenium") && trackedDriver != null) {
            SeleniumMethodUtils.quitWebDriver(trackedDriver);
          }
        }

        log.debug("quitAllWebDriversForCLIFlow: Instance found for thread {}, getting driver...", threadId);
        Object driver = autoFramework.getDriver();
        if (driver == null) {
          log.debug("quitAllWebDriversForCLIFlow: Driver is null for thread {}, skipping", threadId);
          continue;
        }

        log.debug("quitAllWebDriversForCLIFlow: Driver found for thread {} ({}), checking Playwright status", threadId, driver.getClass().getSimpleName());
        if (!isPlaywright()) {
          log.debug("quitAllWebDriversForCLIFlow: Not Playwright, calling SeleniumMethodUtils.quitWebDriver for thread {} and instanceName: {}", threadId, getCurrentInstanceName());
          SeleniumMethodUtils.quitWebDriver(driver);
          log.debug("quitAllWebDriversForCLIFlow: Successfully processed driver for thread {}", threadId);
        } else {
          log.debug("quitAllWebDriversForCLIFlow: Playwright detected, skipping quit for thread {}", threadId);
        }
      } catch (Exception e) {
        log.debug("quitAllWebDriversForCLIFlow: Exception closing driver for thread {}: {}", threadId, getStackTraceAsString(e));
      }
    }
    log.debug("quitAllWebDriversForCLIFlow: Cleanup process completed, processed {} instances", processedCount);
  }

  // Reaps unbound driver sessions under TestNG-linking scope
  public static void quitOrphanSessionsForCLIFlow() {
    // Runs only under TestNG-linking scope and not for Playwright. Each created instance is
    // checked in turn: ones bound to a test, already stopped, not on the hub (missing state counts
    // as on the hub), not a RemoteWebDriver, or without a session id are skipped. The rest are
    // quit and marked KEY_REGISTER_STOP so later passes skip them. The pass stops after 15 seconds
    // and leaves the rest to their idle timeout.
    BrowserStackConfig cfg = BrowserStackConfig.getInstance();
    if (cfg == null || !cfg.isTestNgLinkingScope()) {
      log.debug("quitOrphanSessionsForCLIFlow: skipped — not TestNG-linking scope (framework={})",
              cfg == null ? "<null>" : cfg.getFramework());
      return;
    }

    if(UtilityMethods.isPlaywright()) {
      log.debug("quitOrphanSessionsForCLIFlow: skipped — Playwright driver reaping not supported");
      return;
    }

    Set<AutomationFrameworkInstance> createdInstances =
            AutomationFramework.getCreatedInstances();
    if (createdInstances == null || createdInstances.isEmpty()) {
      return;
    }

    final long reapStart = System.currentTimeMillis();
    for (AutomationFrameworkInstance inst : createdInstances) {
      // The budget is checked before each instance, so one slow quit can carry the pass past 15000
      // ms before it stops.
      if (System.currentTimeMillis() - reapStart > 15000L) {
        log.debug("quitOrphanSessionsForCLIFlow: reap time budget ({}ms) exhausted; leaving remaining orphans to idle-timeout",
                15000L);
        return;
      }
      if (inst == null) continue;
      try {
        boolean testBound = (boolean) AutomationFramework.getState(inst, AutomationFrameworkConstants.KEY_TEST_BOUND, false);
        boolean registerStop = (boolean) AutomationFramework.getState(inst, AutomationFrameworkConstants.KEY_REGISTER_STOP, false);
        if (testBound || registerStop) {
          if (registerStop) {
            log.debug("quitOrphanSessionsForCLIFlow: skipping already-stopped driver (ref={})", inst.ref());
          }
          continue;
        }
        boolean isBrowserstackHub = (boolean) AutomationFramework.getState(
                inst, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, true);
        if (!isBrowserstackHub) {
          log.debug("quitOrphanSessionsForCLIFlow: skipping non-BrowserStack-hub driver (ref={})", inst.ref());
          continue;
        }
        Object driver = inst.getDriver();
        if (driver == null) continue;
        if (!(driver instanceof RemoteWebDriver)) {
          log.debug("quitOrphanSessionsForCLIFlow: skipping non-RemoteWebDriver driver (ref={})", inst.ref());
          continue;
        }
        String sessionId = inst.getDriverSessionId();
        // Both a null id and the literal text null count as no session.
        if (isNullOrEmpty(sessionId) || "null".equals(sessionId)) continue;

        log.debug("quitOrphanSessionsForCLIFlow: reaping unbound driver session {} (ref={})", sessionId, inst.ref());
        SeleniumMethodUtils.quitWebDriver(driver);
        // Marked only after the quit returns, so a driver whose quit threw is not recorded as
        // stopped.
        AutomationFramework.setState(inst, AutomationFrameworkConstants.KEY_REGISTER_STOP, true);
      } catch (Throwable t) {
        log.debug("quitOrphanSessionsForCLIFlow: failed to reap orphan session: {}", getStackTraceAsString(t));
      }
    }
  }
}
