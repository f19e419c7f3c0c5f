package org.zeroturnaround.http;

/**
 * The status code and body of an HTTP response.
 */
public class Response {

  private final int code;
  private final String body;

  /**
   * Neither the code's range nor a null body is checked.
   */
  public Response(int code, String body) {
    this.code = code;
    this.body = body;
  }

  public int getCode() {
    return code;
  }

  public String getBody() {
    return body;
  }
}
