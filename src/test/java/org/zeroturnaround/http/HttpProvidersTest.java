package org.zeroturnaround.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.http.standard.HttpUrlConnectionProvider;

import com.sun.net.httpserver.HttpServer;

public class HttpProvidersTest {

  private HttpServer server;
  private String base;
  private final Properties saved = (Properties) System.getProperties().clone();

  @Before
  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.createContext("/missing", exchange -> {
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
    Response get = provider.executeRequest("GET", new Request(base + "/echo").param("a", "1 2").param("b", null));
    assertEquals(200, get.getCode());
    assertEquals("GET a=1+2&b= ", get.getBody());

    Response post = provider.executeRequest("POST", new Request(base + "/echo").param("event", "x&y"));
    assertEquals("POST null event=x%26y", post.getBody());
  }

  @Test
  public void errorStatusGivesTheCodeWithAnEmptyBody() throws IOException {
    Response response = new HttpUrlConnectionProvider().executeRequest("GET", new Request(base + "/missing"));
    assertEquals(404, response.getCode());
    assertEquals("", response.getBody());
  }

  @Test(expected = IOException.class)
  public void noServerRethrowsTheConnectionFailure() throws IOException {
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
    System.setProperty("http.proxyPort", "not-a-port");
    System.setProperty("http.proxyUser", "me");
    ProxySettings proxy = provider.getProxyFor(url);
    assertEquals("proxy.local", proxy.proxyHost);
    assertEquals(80, proxy.proxyPort);
    assertEquals("me", proxy.proxyUser);

    System.setProperty("http.nonProxyHosts", "localhost|*.example.com");
    assertNull(provider.getProxyFor(url));
  }
}
