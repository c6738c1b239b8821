package com.browserstack.testOps;

import com.browserstack.utils.ObservabilityUtilityMethods;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a test or hook: "passed", "failed" or "skipped", with the failure that caused it.
 */
public class Result {
  private final String result;
  private final Throwable exception;
  private final List<?> backtraceLines;

  /**
   * The third argument holds the backtrace lines; when it is null or empty they are taken from the
   * error, if there is one.
   */
  public Result(String result, Throwable exception, List<?> backtraceLines) {
    this.result = result;
    this.exception = exception;
    // Lines that are given take precedence. They are built from the error only when none were
    // given. With no error either, the list is empty, never null.
    if ((backtraceLines == null || backtraceLines.isEmpty()) && exception != null) {
      this.backtraceLines = ObservabilityUtilityMethods.getBacktraceFromThrowable(exception);
    } else {
      this.backtraceLines = backtraceLines == null ? new ArrayList<>() : backtraceLines;
    }
  }

  public static Result passed() {
    return new Result("passed", null, null);
  }

  public static Result failed(Throwable exception) {
    return new Result("failed", exception, null);
  }

  public static Result skipped() {
    return new Result("skipped", null, null);
  }

  public String getResult() {
    return result;
  }

  public Throwable getException() {
    return exception;
  }

  public boolean isFailed() {
    // The comparison ignores case, so "FAILED" also counts as a failure.
    return "failed".equalsIgnoreCase(result);
  }

  public boolean isPassed() {
    return "passed".equalsIgnoreCase(result);
  }

  /**
   * The backtrace as one string, one frame per line, the error's own description first.
   */
  public String backtrace() {
    StringBuilder sb = new StringBuilder();
    // Lines are joined without a separator, so each line must already end with its own line break.
    for (Object line : backtraceLines) {
      sb.append(String.valueOf(line));
    }
    return sb.toString();
  }

  /**
   * "AssertionError" for failed assertions, "UnhandledError" for any other failure; null unless the
   * result is a failure.
   */
  public String failureType() {
    if (!isFailed()) {
      return null;
    }
    // A failure with no error is reported as UnhandledError.
    if (exception != null && isAssertion(exception)) {
      return "AssertionError";
    }
    return "UnhandledError";
  }

  private static boolean isAssertion(Throwable exception) {
    // Test frameworks throw their own assertion types (opentest4j, hamcrest, assertj), which do not
    // all extend java.lang.AssertionError, so the class names are checked as well.
    if (exception instanceof AssertionError) {
      return true;
    }
    // Walks the class and its superclasses. Any class whose simple name contains "Assertion", or a
    // subclass of one, counts as an assertion failure.
    for (Class<?> c = exception.getClass(); c != null; c = c.getSuperclass()) {
      if (c.getSimpleName().contains("Assertion")) {
        return true;
      }
    }
    return false;
  }
}
