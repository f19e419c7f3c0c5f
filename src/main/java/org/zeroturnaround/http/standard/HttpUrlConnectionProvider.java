/*
 * Sends one HTTP request over java.net.HttpURLConnection and returns the status code with the body
 * decoded as UTF-8 in a Response. A POST that has params sends them form-encoded in the request
 * body. The trust manager from setTrustStrategy and the flag from setVerifyHostnames are instance
 * fields, read by every later call. They only change HTTPS connections, and only ones opened after
 * they were set.
 */
package org.zeroturnaround.http.standard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;

public class HttpUrlConnectionProvider implements HttpProvider, HttpConstants {

  /**
   * Defaults to true, so HTTPS keeps the platform hostname check until setVerifyHostnames(false)
   * is called.
   */
  private boolean verifyHostnames = true;
  /**
   * Null until setTrustStrategy runs; while null, HTTPS connections keep their default socket
   * factory.
   */
  private TrustManager trustManager;

  /**
   * @see HttpProvider#executeRequest(java.lang.String, org.zeroturnaround.http.Request)
   */
  public Response executeRequest(String requestMethod, Request request) throws IOException {
    StringBuffer body = new StringBuffer();
    int code = -1;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) request.urlFor(requestMethod).openConnection();
      conn.setRequestMethod(requestMethod);

      // Stays null unless this is a POST with params, and that null check later decides whether a
      // body is written.
      byte[] requestBytes = null;
      // Support single POST
      if ("POST".equals(requestMethod) && request.hasParams()) {
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // Content-Length is taken from the UTF-8 byte count that will be written, not from the
        // string's char count.
        requestBytes = request.urlEncodedParams().getBytes("UTF-8");
        conn.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
      }

      // The socket factory and hostname verifier must be set before connect(), because they are
      // used during the TLS handshake.
      if (conn instanceof HttpsURLConnection) {
        if (trustManager != null) {
          ((HttpsURLConnection) conn).setSSLSocketFactory(new ZTSSLSocketFactory(trustManager));
        }
        if (!verifyHostnames) {
          ((HttpsURLConnection) conn).setHostnameVerifier(AllowAllHostnameVerifier.INSTANCE);
        }
      }

      conn.connect();

      if ("POST".equals(requestMethod) && requestBytes != null) {
        OutputStream out = null;
        try {
          // Send params with body
          out = conn.getOutputStream();
          out.write(requestBytes);
          out.flush();
        } finally {
          if (out != null) {
            out.close();
          }
        }
      }

      InputStream inStream = null;
      try {
        // HttpURLConnection throws an IOException here for error statuses such as 404. The outer
        // catch then returns that code with an empty body.
        inStream = conn.getInputStream();
        InputStreamReader in = new InputStreamReader(inStream, "UTF-8");
        char[] buf = new char[128];
        int len = -1;
        while ((len = in.read(buf)) != -1) {
          body.append(buf, 0, len);
        }
        code = conn.getResponseCode();
      } finally {
        // Close and disconnect errors are swallowed so they cannot replace the body that was
        // already read.
        if (inStream != null) {
          try {
            inStream.close();
          } catch (Exception e) {
          }
        }
        if (conn != null) {
          try {
            conn.disconnect();
          } catch (Exception e) {
          }
        }
      }
    } catch (IOException e) {
      try {
        // If the connection still reports a status, the I/O failure becomes a normal Response. If
        // conn is null or no code is available, the original exception is rethrown.
        code = conn.getResponseCode();
      } catch (Exception ex) {
        // no response code available, throw the original exception
        throw e;
      }
    }

    return new Response(code, body.toString());
  }

  /** @see org.zeroturnaround.http.HttpProvider#setVerifyHostnames(boolean) */
  public void setVerifyHostnames(boolean value) {
    this.verifyHostnames = value;
  }

  /** @see org.zeroturnaround.http.HttpProvider#setTrustStrategy(org.zeroturnaround.http.ZTTrustStrategy) */
  public void setTrustStrategy(ZTTrustStrategy trustStrategy) throws GeneralSecurityException {
    // The wrapper is built here, so trust store problems surface now as GeneralSecurityException
    // rather than on each request.
    trustManager = new TrustStrategyWrapper(trustStrategy);
  }

  /**
   * Its verify method returns true for every hostname; all callers share the single INSTANCE.
   */
  public static final class AllowAllHostnameVerifier implements HostnameVerifier {
    public static AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();

    public boolean verify(String hostname, SSLSession session) {
      return true;
    }
  }
}
