package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to, on a free loopback port of this machine:
 * the URL resolver (POST .../resolve-scan), the vendors' configuration API
 * (GET /api/v2/apps/{appId}/sdk, the file of that path in the folder) and the web pages
 * that beacons and QR codes point at (the files of the folder).
 * <p>
 * It also answers as an HTTP proxy: with http.proxyHost and http.proxyPort pointing at it, a page
 * of any host name (vendor.example, beaconhub.example, ...) is served from the folder by its path.
 */
public class StandInServer {
  private final File root;
  private HttpServer server;

  public StandInServer(File root) {
    this.root = root;
  }

  public StandInServer start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    // the resolver loads pages through this same server, so requests need threads of their own
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The address of a path on this server. */
  public String url(String path) {
    return "http://127.0.0.1:" + port() + path;
  }

  /** Points the app's settings and every plain-HTTP connection of this JVM at this server. */
  public void useAsSettings() {
    System.setProperty("phy_sdk.resolver_url", url("/resolve-scan"));
    System.setProperty("phy_sdk.config_server", url(""));
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(port()));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/resolve-scan")) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", resolve(body).getBytes(StandardCharsets.UTF_8));
        return;
      }
      File file = new File(root, path);
      if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        return;
      }
      send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    } catch (Exception e) {
      send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Loads each requested page and describes it; a page that does not load gets no entry. */
  private String resolve(String body) throws Exception {
    JSONArray objects = new JSONObject(body).getJSONArray("objects");
    JSONArray metadata = new JSONArray();
    for (int i = 0; i < objects.length(); i++) {
      String url = objects.getJSONObject(i).getString("url");
      Document page;
      Connection.Response response;
      try {
        response = Jsoup.connect(url).followRedirects(true).execute();
        page = response.parse();
      } catch (IOException e) {
        continue;
      }
      JSONObject entry = new JSONObject();
      entry.put("url", response.url().toString());
      entry.put("title", page.title());
      entry.put("description", page.select("meta[name=description]").attr("content"));
      Element icon = page.selectFirst("link[rel~=(?i)icon]");
      entry.put("icon", icon != null ? icon.absUrl("href")
          : new URL(response.url(), "/favicon.ico").toString());
      Element jsonLd = page.selectFirst("script[type=application/ld+json]");
      if (jsonLd != null) {
        String ld = jsonLd.data().trim();
        entry.put("json-ld", ld.startsWith("[") ? new JSONArray(ld) : new JSONObject(ld));
      }
      metadata.put(entry);
    }
    return new JSONObject().put("metadata", metadata).toString();
  }

  private static String contentType(String name) {
    if (name.endsWith(".html")) return "text/html; charset=utf-8";
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".jpg")) return "image/jpeg";
    return "application/json";
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
