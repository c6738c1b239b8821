package com.browserstack.testOps;

import browserstack.shaded.okhttp3.Response;

import java.io.IOException;

/**
 * A reporting request that failed: it could not be sent ("REQUEST") or the server answered with a
 * status outside 2xx ("NON_200").
 */
public class RequestException extends RuntimeException {
  private final String kind;
  private final int statusCode;

  public RequestException(String message, Throwable cause, String kind) {
    // -1 marks a failure with no HTTP status, such as a request that could not be sent.
    this(message, cause, kind, -1);
  }

  private RequestException(String message, Throwable cause, String kind, int statusCode) {
    super(message, cause);
    this.kind = kind;
    this.statusCode = statusCode;
  }

  /**
   * The message carries the status code and the response body. The body is consumed and the
   * response closed.
   */
  public static RequestException non200(Response response) {
    String body = "";
    try {
      if (response.body() != null) {
        body = response.body().string();
      }
    } catch (IOException e) {
      // A body that cannot be read leaves a note in the message instead of throwing.
      body = "<unreadable body: " + e.getMessage() + ">";
    } finally {
      // The response is closed in every case, so callers must not read it again. Its request, code
      // and message can still be read after close.
      response.close();
    }
    String message = String.format("Request to %s failed with status %d %s: %s",
        response.request().url(), response.code(), response.message(), body);
    return new RequestException(message, null, "NON_200", response.code());
  }

  public String getKind() {
    return kind;
  }

  /**
   * The HTTP status of a NON_200 failure, -1 otherwise.
   */
  public int getStatusCode() {
    return statusCode;
  }
}
