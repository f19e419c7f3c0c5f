/*
 * Holds a base URL, form parameters in the order they were added, and an optional timeout. The
 * parameters are URL-encoded either into the query string or, for POST, left out of the URL so the
 * HTTP provider can send them as the body.
 */
package org.zeroturnaround.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Request {

  public static final class Pair {
    final String key;
    final String value;

    public Pair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  private final String baseUrl;
  /**
   * Keeps insertion order and keeps duplicate keys, so each param call adds one more key=value
   * pair.
   */
  private final ArrayList<Pair> params = new ArrayList<Pair>();
  /**
   * Null means no timeout is set, and HttpClientProvider then leaves the client defaults in place.
   */
  private Integer timeout;

  public Request(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public Request param(String key, String value) {
    params.add(new Pair(key, value));
    return this;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }

  public URL urlFor(String requestMethod) throws MalformedURLException, UnsupportedEncodingException {
    // For POST the URL carries no query string, because HttpClientProvider sends urlEncodedParams
    // as the request body instead.
    return "POST".equals(requestMethod)
        ? urlWithoutParams()
            : urlWithParams();
  }

  public URL urlWithoutParams() throws MalformedURLException {
    return new URL(baseUrl);
  }

  public URL urlWithParams() throws MalformedURLException, UnsupportedEncodingException {
    return params.isEmpty()
        ? urlWithoutParams()
            : new URL(baseUrl + "?" + urlEncodedParams());
  }

  /**
   * Example: params ("q", "a b") and ("x", null) encode to "q=a+b&x=". A null value becomes an
   * empty string, and a null key would make URLEncoder fail.
   */
  public String urlEncodedParams() throws UnsupportedEncodingException {
    StringBuffer buf = new StringBuffer();
    boolean first = true;
    for (Pair pair : params) {
      String key = URLEncoder.encode(pair.key, "UTF-8");
      String value = pair.value == null ? "" : URLEncoder.encode(pair.value, "UTF-8");
      if (!first) {
        buf.append("&");
      } else {
        first = false;
      }
      buf.append(key).append("=").append(value);
    }
    return buf.toString();
  }

  public boolean hasParams() {
    return !params.isEmpty();
  }

}
