/*
 * Stand-in for the trial-registration service and the usage-metrics service, bound to 127.0.0.1 only.
 * The registration ping answers that registration is available; every registration request is refused and no token
 * is ever given. Metrics requests are accepted, and what they carried is kept (and printed when run as a program).
 *
 *   java -cp target/test-classes com.talnolio.standin.StandInServer [port] [seconds]
 */
package com.talnolio.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

  public static final String REGISTRATION_PATH = "/public/api/registrations/add-evaluation.php";

  private final HttpServer server;
  private final List<String> requests = new ArrayList<String>();
  private final boolean print;

  private StandInServer(int port, boolean print) throws IOException {
    this.print = print;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext(REGISTRATION_PATH, exchange -> {
      String query = record(exchange);
      if ("ping".equals(query)) {
        answer(exchange, 200, "{\"status\":0,\"content\":\"\"}");
      } else {
        answer(exchange, 200, "{\"status\":-1,\"content\":\"registration refused\"}");
      }
    });
    server.createContext("/metrics", exchange -> {
      record(exchange);
      answer(exchange, 200, "{}");
    });
    server.start();
  }

  public static StandInServer start(int port) throws IOException {
    return new StandInServer(port, false);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** Each request as "method path query body". */
  public synchronized List<String> requests() {
    return new ArrayList<String>(requests);
  }

  public void stop() {
    server.stop(0);
  }

  private String record(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + query + " " + body;
    synchronized (this) {
      requests.add(request);
    }
    if (print) {
      System.out.println(request);
    }
    return query;
  }

  private static void answer(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, true);
    String base = "http://127.0.0.1:" + server.port();
    System.out.println("rebel.registration.url=" + base + REGISTRATION_PATH);
    System.out.println("rebel.metrics.url=" + base + "/metrics");
    System.out.println("rebel.metrics.register.url=" + base + "/metrics/register");
    if (args.length > 1) {
      Thread.sleep(Long.parseLong(args[1]) * 1000);
      server.stop();
    }
  }
}
