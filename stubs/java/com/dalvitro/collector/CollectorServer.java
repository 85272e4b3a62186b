// Stand-in for the SDK's servers (the collector at collector-<appId>.sdk-backend.example): an HTTPS server on
// 127.0.0.1:443 that the tests and the start command run. It decodes each activity the SDK posts, issues real
// session data (a VID per visitor, a session id per new session, fresh tokens per reply), refuses app ids it does
// not know with {"invalidAppId": true}, answers with a challenge when told to, and records what it was sent.
// It also serves the doctor app's asset zip (artifacts.example), made from stubs/server/doctor-assets.
package com.dalvitro.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectorServer {
  /** One request the SDK sent: its form fields, and for an activity its decoded payload. */
  public static final class Received {
    public final String path;
    public final Map<String, String> fields;
    public final JSONObject activity;

    Received(String path, Map<String, String> fields, JSONObject activity) {
      this.path = path;
      this.fields = fields;
      this.activity = activity;
    }

    /** The activity's reason (PX330), or null. */
    public String reason() {
      return activity == null ? null : activity.optJSONObject("d").optString("PX330", null);
    }
  }

  private static CollectorServer running;

  public final Set<String> knownAppIds = Collections.synchronizedSet(new HashSet<>());
  public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
  /** When set, the next activity without a challenge answer gets a challenge instead of tokens. */
  public volatile boolean challengeNext;
  /** When set, the next activity is answered with an empty server error and not recorded, as an outage would. */
  public volatile boolean failNext;
  /** The web root domains every reply names. */
  public final Set<String> webRootDomains = Collections.synchronizedSet(new HashSet<>());
  private volatile String challengeLabel;
  private final HttpsServer server;

  private CollectorServer(String keyStore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    // Listens where the hosts file points the collector's name (127.0.0.1 in stubs/collector/hosts).
    server = HttpsServer.create(new InetSocketAddress(
        java.net.InetAddress.getByName("collector-pxapp1.sdk-backend.example"), 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "collector");
      t.setDaemon(true);
      return t;
    }));
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Starts the server once per JVM (the key store is stubs/collector/collector.p12 unless the property
   * collector.keystore names another) and returns it, knowing [appIds] from now on.
   */
  public static synchronized CollectorServer start(String... appIds) throws Exception {
    if (running == null) {
      running = new CollectorServer(System.getProperty("collector.keystore", "stubs/collector/collector.p12"));
    }
    for (String appId : appIds) running.knownAppIds.add(appId);
    return running;
  }

  public List<Received> received(String path) {
    List<Received> out = new ArrayList<>();
    synchronized (received) {
      for (Received r : received) if (r.path.endsWith(path)) out.add(r);
    }
    return out;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/api/v1/collector/mobile") && exchange.getRequestMethod().equals("POST")) {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = parseForm(new String(body, StandardCharsets.UTF_8));
        if (failNext) {
          failNext = false;
          reply(exchange, 503, "");
          return;
        }
        JSONObject activity = decodePayload(fields);
        received.add(new Received(path, fields, activity));
        reply(exchange, 200, answer(fields, activity).toString());
      } else if (path.equals("/api/v1/collector/clientError")) {
        String query = exchange.getRequestURI().getRawQuery();
        received.add(new Received(path, parseForm(query == null ? "" : query), null));
        reply(exchange, 200, "{}");
      } else if (path.equals("/artifactory/files/doctor-app-assets/android/2.1/doctor_app.zip")) {
        byte[] zip = doctorAssetsZip();
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(zip);
        }
      } else {
        reply(exchange, 404, "");
      }
    } catch (Exception e) {
      reply(exchange, 400, "");
    }
  }

  /** The doctor app's art: each PNG of stubs/server/doctor-assets (or collector.assets), flat at the zip root. */
  private static byte[] doctorAssetsZip() throws IOException {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
      for (java.io.File png : new java.io.File(System.getProperty("collector.assets", "stubs/server/doctor-assets"))
          .listFiles((dir, name) -> name.endsWith(".png"))) {
        zip.putNextEntry(new java.util.zip.ZipEntry(png.getName()));
        zip.write(java.nio.file.Files.readAllBytes(png.toPath()));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private JSONObject answer(Map<String, String> fields, JSONObject activity) throws Exception {
    JSONObject reply = new JSONObject();
    String appId = fields.get("appId");
    if (appId == null || !knownAppIds.contains(appId)) {
      return reply.put("invalidAppId", true);
    }
    String vid = fields.containsKey("vid") ? fields.get("vid") : UUID.randomUUID().toString();
    String sid = fields.containsKey("sid") ? fields.get("sid") : UUID.randomUUID().toString();
    reply.put("vid", vid).put("sessionId", sid).put("vidParentDomain", false)
        .put("vidTtl", System.currentTimeMillis() + 365L * 24 * 3600 * 1000)
        .put("hid", fields.containsKey("hid") ? fields.get("hid") : UUID.randomUUID().toString())
        .put("hidParentDomain", false)
        .put("webRootDomains", new JSONArray(new ArrayList<>(webRootDomains)))
        .put("serverTimeSync", Long.toString(System.currentTimeMillis() / 1000));
    JSONObject data = activity == null ? new JSONObject() : activity.optJSONObject("d");
    boolean answered = data != null && data.has("PX257") && challengeLabel != null
        && challengeLabel.equals(data.optString("PX256"));
    if (challengeNext && !answered) {
      challengeNext = false;
      challengeLabel = "c" + UUID.randomUUID().toString().substring(0, 8);
      JSONArray challenge = new JSONArray();
      challenge.put("1").put("0").put(Long.toString(System.currentTimeMillis())).put(challengeLabel);
      for (int i = 0; i < 6; i++) challenge.put(Integer.toString(3 + i * 7));
      return reply.put("challenge", challenge);
    }
    if (answered) challengeLabel = null;
    JSONArray tokens = new JSONArray();
    tokens.put(new JSONObject().put("type", "HIGH").put("value", UUID.randomUUID().toString().replace("-", "")));
    return reply.put("tokens", tokens);
  }

  /** Strips the server-time characters the SDK interleaves, then Base64 and XOR 50; the JSON's first object. */
  static JSONObject decodePayload(Map<String, String> fields) throws Exception {
    String encoded = fields.get("payload");
    if (encoded == null || encoded.isEmpty()) return null;
    String stsKey = xor(base64(fields.getOrDefault("sts", "")), 10);
    String uuidKey = xor(base64(fields.getOrDefault("uuid", "")), 10);
    int bodyLength = encoded.length() - stsKey.length();
    List<Integer> positions = new ArrayList<>();
    int maxProduct = -1;
    for (int i = 0; i < stsKey.length(); i++) {
      int product = uuidKey.charAt(i / uuidKey.length() + 1) * uuidKey.charAt(i % uuidKey.length());
      maxProduct = Math.max(maxProduct, product);
    }
    for (int i = 0; i < stsKey.length(); i++) {
      int position = uuidKey.charAt(i / uuidKey.length() + 1) * uuidKey.charAt(i % uuidKey.length());
      if (position >= bodyLength) position = (int) ((float) position / maxProduct * (bodyLength - 1));
      while (positions.contains(position)) position++;
      positions.add(position);
    }
    Collections.sort(positions);
    StringBuilder body = new StringBuilder(encoded);
    for (int i = positions.size() - 1; i >= 0; i--) body.deleteCharAt(positions.get(i) - 1);
    String json = xor(new String(Base64.getDecoder().decode(body.toString()), StandardCharsets.UTF_8), 50);
    return new JSONArray(json).getJSONObject(0);
  }

  private static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String xor(String text, int key) {
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) out.append((char) (c ^ key));
    return out.toString();
  }

  private static Map<String, String> parseForm(String form) {
    Map<String, String> fields = new LinkedHashMap<>();
    for (String pair : form.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return fields;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
