/*
 * Stand-in for the route origins (primary.example, fallback.example, saved targets), which can't be
 * reached here: an HTTPS server on 127.0.0.1:443 answering for every route name with the one
 * self-signed certificate in stubs/routes.p12. Settings, not the app, point the names at it:
 * stubs/hosts through -Djdk.net.hosts.file, and the certificate through -Djavax.net.ssl.trustStore
 * (surefire's argLine in pom.xml).
 */
package routes;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RouteServer implements AutoCloseable {

  private final HttpsServer server;

  /**
   * Answers GET /app/ping with {"app":"99"} for the hosts in up and 503 for the others, and
   * GET /app/routes with the card that cards holds for the host, 404 when none.
   */
  public RouteServer(Set<String> up, Map<String, String> cards) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/app/", exchange -> {
      String host = exchange.getRequestHeaders().getFirst("Host");
      String path = exchange.getRequestURI().getPath();
      String body = null;
      int status = 404;
      if (path.equals("/app/ping")) {
        status = up.contains(host) ? 200 : 503;
        body = status == 200 ? "{\"app\":\"99\"}" : null;
      } else if (path.equals("/app/routes") && cards.containsKey(host)) {
        status = 200;
        body = cards.get(host);
      }
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
