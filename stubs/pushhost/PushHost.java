// Stand-in for www.pushhost.example, the site and push host that the app talks to: it can't be
// had here. JDK only; listens on 127.0.0.1 port 80 (stubs/hosts points the name at it).
// Run: java stubs/pushhost/PushHost.java [uid=URL ...] (the page that /reckoning answers a uid)
package pushhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushHost {
  public static final int PORT = 80;
  private static final Path SITE = Paths.get("stubs", "site").toAbsolutePath();
  private static final Pattern JSON_FIELD =
      Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|null)");

  /** uid -> regid, from /registerPush. */
  public final Map<String, String> registrations = new ConcurrentHashMap<>();
  /** player_id -> message_ids, from /ajax/messageReceipt and /ajax/messageOpen. */
  public final Map<String, List<String>> received = new ConcurrentHashMap<>();
  public final Map<String, List<String>> opened = new ConcurrentHashMap<>();
  /** uid -> the page URL that /reckoning answers. */
  public final Map<String, String> pages = new ConcurrentHashMap<>();
  /** One line per request, as printed. */
  public final List<String> log = new CopyOnWriteArrayList<>();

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
    String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String answer = answer(request, body);
    int status = answer == null ? 404 : 200;
    String line = request + " " + (request.startsWith("POST ") ? body : status);
    System.out.println(line);
    log.add(line);
    byte[] bytes = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The answer to a request, or null when there is none (404). */
  private String answer(String request, String body) throws IOException {
    Map<String, String> fields = fields(body);
    switch (request) {
      case "POST /registerPush":
        String uid = fields.get("uid");
        String regid = fields.get("regid");
        if (isEmpty(uid) || isEmpty(fields.get("appid")) || isEmpty(regid)) {
          return "ERROR";
        }
        registrations.put(uid, regid);
        return "OK";
      case "POST /ajax/messageReceipt":
        return record(received, fields);
      case "POST /ajax/messageOpen":
        return record(opened, fields);
      case "POST /reckoning":
        return pages.getOrDefault(String.valueOf(fields.get("uid")), "OK");
      default:
        String path = request.substring(request.indexOf(' ') + 2);
        Path file = SITE.resolve(path.isEmpty() ? "index.html" : path).normalize();
        boolean found = request.startsWith("GET ") && file.startsWith(SITE) && Files.isRegularFile(file);
        return found ? Files.readString(file) : null;
    }
  }

  private static String record(Map<String, List<String>> messages, Map<String, String> fields) {
    messages.computeIfAbsent(String.valueOf(fields.get("player_id")),
        player -> new CopyOnWriteArrayList<>()).add(String.valueOf(fields.get("message_id")));
    return "OK";
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /** The fields of a JSON object or of a form. */
  static Map<String, String> fields(String body) {
    Map<String, String> fields = new HashMap<>();
    if (body.startsWith("{")) {
      Matcher field = JSON_FIELD.matcher(body);
      while (field.find()) {
        String value = field.group(2);
        fields.put(field.group(1), value == null ? null : value.replaceAll("\\\\(.)", "$1"));
      }
    } else if (!body.isEmpty()) {
      for (String pair : body.split("&")) {
        String[] nameValue = pair.split("=", 2);
        fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
      }
    }
    return fields;
  }

  public static void main(String[] args) throws IOException {
    PushHost host = new PushHost();
    for (String arg : args) {
      String[] uidPage = arg.split("=", 2);
      host.pages.put(uidPage[0], uidPage[1]);
    }
  }
}
