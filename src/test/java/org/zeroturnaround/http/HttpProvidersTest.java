/*
 * Exercises the HTTP provider, the proxy lookup and the trust wrapper against a
 * com.sun.net.httpserver server bound to a free loopback port. Each test gets a fresh server from
 * start(): its /echo context answers with the method, raw query and body joined by spaces, and its
 * /missing context answers 404 with no body. stop() shuts the server down and restores the system
 * properties snapshot, so proxy settings changed by one test do not leak into another. The trust
 * test builds real certificates with keytool in the temporary folder.
 */
package org.zeroturnaround.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.http.standard.HttpUrlConnectionProvider;
import org.zeroturnaround.http.standard.TrustStrategyWrapper;

import com.sun.net.httpserver.HttpServer;

public class HttpProvidersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private String base;
  /**
   * JUnit 4 creates a new test instance before each test method, so this snapshot is taken per
   * test and stop() can undo exactly that test's property changes.
   */
  private final Properties saved = (Properties) System.getProperties().clone();

  @Before
  public void start() throws IOException {
    // Port 0 lets the OS pick a free port, so base has to be read back from the bound address
    // after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // getRawQuery is null for a request without a query and then prints as the word null; the
      // POST assertion relies on that.
      byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.createContext("/missing", exchange -> {
      // A length of -1 sends the headers with no response body.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
    System.setProperties(saved);
  }

  @Test
  public void getSendsParamsInTheQueryAndPostInTheBody() throws IOException {
    HttpUrlConnectionProvider provider = new HttpUrlConnectionProvider();
    // A null parameter value is expected to be sent as an empty value, and the space in 1 2 to
    // arrive encoded as a plus.
    Response get = provider.executeRequest("GET", new Request(base + "/echo").param("a", "1 2").param("b", null));
    assertEquals(200, get.getCode());
    assertEquals("GET a=1+2&b= ", get.getBody());

    Response post = provider.executeRequest("POST", new Request(base + "/echo").param("event", "x&y"));
    // For POST the parameters travel in the body, so the query is null and the ampersand inside
    // the value is percent-encoded as %26.
    assertEquals("POST null event=x%26y", post.getBody());
  }

  @Test
  public void errorStatusGivesTheCodeWithAnEmptyBody() throws IOException {
    Response response = new HttpUrlConnectionProvider().executeRequest("GET", new Request(base + "/missing"));
    assertEquals(404, response.getCode());
    // The provider reports the error status instead of throwing, with an empty body.
    assertEquals("", response.getBody());
  }

  @Test(expected = IOException.class)
  public void noServerRethrowsTheConnectionFailure() throws IOException {
    // Stopping the server first makes the connection fail, and the test expects that IOException
    // to come out of executeRequest.
    server.stop(0);
    new HttpUrlConnectionProvider().executeRequest("GET", new Request(base + "/echo"));
  }

  @Test
  public void jvmProxySettingsHonourNonProxyHosts() throws Exception {
    JVMProxyProvider provider = new JVMProxyProvider();
    URL url = new URL("http://licenses.example.com/x");
    System.clearProperty("http.proxyHost");
    assertNull(provider.getProxyFor(url));

    System.setProperty("http.proxyHost", "proxy.local");
    // An unparsable port is expected to fall back to 80 rather than fail the lookup.
    System.setProperty("http.proxyPort", "not-a-port");
    System.setProperty("http.proxyUser", "me");
    ProxySettings proxy = provider.getProxyFor(url);
    assertEquals("proxy.local", proxy.proxyHost);
    assertEquals(80, proxy.proxyPort);
    assertEquals("me", proxy.proxyUser);

    // The wildcard entry matches the host of url, so no proxy is returned even though
    // http.proxyHost is still set.
    System.setProperty("http.nonProxyHosts", "localhost|*.example.com");
    assertNull(provider.getProxyFor(url));
  }

  /**
   * Runs the JDK's keytool to generate an RSA key pair with a self-signed certificate in a PKCS12
   * store in the temporary folder, fails the test unless keytool exits 0, then loads the store and
   * returns the certificate stored under the alias name.
   */
  private X509Certificate certificate(String name) throws Exception {
    File store = new File(tmp.getRoot(), name + ".p12");
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", name, "-keyalg", "RSA",
        "-dname", "CN=" + name).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, "secret".toCharArray());
    }
    return (X509Certificate) keys.getCertificate(name);
  }

  /**
   * isTrusted always answers false, so any acceptance by the wrapper has to come from the
   * in-memory trust store, which holds only the given certificate.
   */
  private static ZTTrustStrategy refusingWith(X509Certificate trusted) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with a null stream initialises an empty store, which KeyStore requires before
    // setCertificateEntry.
    store.load(null, null);
    store.setCertificateEntry("trusted", trusted);
    return new ZTTrustStrategy() {
      public boolean isTrusted(X509Certificate[] chain, String authType) {
        return false;
      }

      public KeyStore getTrustStore() {
        return store;
      }
    };
  }

  @Test
  public void trustStoreDecidesWhatTheStrategyDoesNotTrust() throws Exception {
    X509Certificate server = certificate("server");
    X509Certificate other = certificate("other");
    // The chain's certificate is in the store, so no exception is thrown; with a store holding
    // only the other certificate, the same chain must be rejected.
    new TrustStrategyWrapper(refusingWith(server)).checkServerTrusted(new X509Certificate[] { server }, "RSA");
    assertThrows(CertificateException.class,
        () -> new TrustStrategyWrapper(refusingWith(other)).checkServerTrusted(new X509Certificate[] { server }, "RSA"));
  }
}
