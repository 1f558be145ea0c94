// Stand-in for www.pushhost.example, the site and push host that the app talks to: it can't be
// had here. JDK only; listens on 127.0.0.1 port 80 (stubs/hosts points the name at it).
// Run: java stubs/pushhost/PushHost.java
package pushhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PushHost {
  public static final int PORT = 80;
  private static final Path SITE = Paths.get("stubs", "site").toAbsolutePath();

  private final HttpServer server;

  public PushHost() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Path file = SITE.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
    int status = 404;
    byte[] answer = "Not found".getBytes(StandardCharsets.UTF_8);
    if (file.startsWith(SITE) && Files.isRegularFile(file)) {
      status = 200;
      answer = Files.readAllBytes(file);
    }
    System.out.println(method + " " + path + " " + status);
    exchange.sendResponseHeaders(status, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    new PushHost();
  }
}
