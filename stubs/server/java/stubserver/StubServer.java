package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the real warehouse backend, which can't be had here (test support only).
 *
 * <p>One HTTPS server on 127.0.0.1:443 (key store: system property {@code stub.keystore}, default
 * {@code target/stub/server.p12}, password {@code changeit}) answers the field app's API under
 * {@code /api}, the update version file and the APK it names. State lives in memory, loaded from
 * {@code stubs/server/seed.json} (property {@code stub.seed}); every rule is computed on it.
 * Failures are non-2xx with {@code {"ok":false,"msg":"…"}}; successes are 2xx with {@code "ok":true}.
 */
public final class StubServer {
  private StubServer() {}

  private static final Object LOCK = new Object();
  private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
  private static final SecureRandom RANDOM = new SecureRandom();
  private static HttpsServer server;

  private static final Map<String, JSONObject> users = new LinkedHashMap<>();
  private static final Map<Integer, JSONObject> customers = new LinkedHashMap<>();
  private static final Map<Integer, JSONObject> products = new LinkedHashMap<>();
  private static final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
  private static final Map<String, String> tokens = new HashMap<>(); // token -> username
  private static final Map<String, byte[]> media = new HashMap<>();
  private static final Map<String, String> mediaTypes = new HashMap<>();
  private static String version;
  private static int mediaSeq;

  /** A failed request: HTTP status and the Chinese message sent as {"ok":false,"msg":…}. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int code;
    Fail(int code, String msg) { super(msg); this.code = code; }
  }

  record Resp(int code, String type, byte[] body) {}

  // ---------------------------------------------------------------- public API

  /** Starts the server once per JVM (daemon threads); later calls do nothing. */
  public static synchronized void start() {
    if (server != null) return;
    try {
      synchronized (LOCK) { load(); }
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(Path.of(keystorePath()))) { ks.load(in, "changeit".toCharArray()); }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, "changeit".toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 64);
      s.setHttpsConfigurator(new HttpsConfigurator(ssl));
      s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
      s.createContext("/", StubServer::handle);
      // The dispatcher thread inherits the daemon flag of the thread that starts the server.
      Thread t = new Thread(s::start, "stub-server-start");
      t.setDaemon(true);
      t.start();
      t.join();
      server = s;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("stub server failed to start: " + e, e);
    }
  }

  /** Reloads all state (users, customers, products, orders, photos, version file) from the seed. Tokens stay valid. */
  public static void reset() {
    start();
    synchronized (LOCK) {
      try { load(); } catch (Exception e) { throw new IllegalStateException("stub seed: " + e, e); }
    }
  }

  /** Sets the version file served on the update hosts; null serves none (404). */
  public static void setVersion(String json) {
    start();
    synchronized (LOCK) { version = json; }
  }

  /** The version file as shipped in stubs/server/version.json (property {@code stub.version}). */
  public static String defaultVersion() {
    try {
      return Files.readString(Path.of(System.getProperty("stub.version", "stubs/server/version.json")));
    } catch (IOException e) {
      throw new IllegalStateException("stub version file: " + e, e);
    }
  }

  /** The whole current state as JSON text: {"users","customers","products","orders"} in seed form. */
  public static String state() {
    start();
    synchronized (LOCK) {
      try { return stateJson().toString(); } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  // ---------------------------------------------------------------- plumbing

  private static int port() { return Integer.getInteger("stub.port", 443); }

  private static String keystorePath() { return System.getProperty("stub.keystore", "target/stub/server.p12"); }

  private static void load() throws Exception {
    JSONObject seed = new JSONObject(Files.readString(Path.of(System.getProperty("stub.seed", "stubs/server/seed.json"))));
    users.clear();
    customers.clear();
    products.clear();
    orders.clear();
    fill(seed.getJSONArray("users"), null, users);
    fill(seed.getJSONArray("customers"), customers, null);
    fill(seed.getJSONArray("products"), products, null);
    fill(seed.getJSONArray("orders"), orders, null);
    media.clear();
    mediaTypes.clear();
    mediaSeq = 0;
    version = defaultVersion();
  }

  private static void fill(JSONArray a, Map<Integer, JSONObject> byId, Map<String, JSONObject> byName) {
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (byId != null) byId.put(o.optInt("id"), o);
      else byName.put(o.optString("username"), o);
    }
  }

  private static JSONObject stateJson() throws Exception {
    return new JSONObject()
        .put("users", new JSONArray(users.values()))
        .put("customers", new JSONArray(customers.values()))
        .put("products", new JSONArray(products.values()))
        .put("orders", new JSONArray(orders.values()));
  }

  private static void handle(HttpExchange ex) {
    Resp r;
    try {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath();
      byte[] body = ex.getRequestBody().readAllBytes();
      String host = ex.getRequestHeaders().getFirst("Host");
      synchronized (LOCK) {
        try {
          r = route(ex, method, path, query(ex.getRequestURI().getRawQuery()), body, host == null ? "wms-server.example" : host);
        } catch (Fail f) {
          r = json(f.code, new JSONObject().put("ok", false).put("msg", f.getMessage()));
        }
      }
    } catch (Throwable t) {
      r = new Resp(500, "application/json; charset=utf-8",
          ("{\"ok\":false,\"msg\":" + JSONObject.quote("服务器错误：" + t) + "}").getBytes(StandardCharsets.UTF_8));
    }
    try {
      ex.getResponseHeaders().set("Content-Type", r.type());
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
      if (r.body().length > 0) ex.getResponseBody().write(r.body());
    } catch (IOException ignored) {
      // client went away
    } finally {
      ex.close();
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static Resp json(int code, JSONObject o) {
    return new Resp(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static Resp text(int code, String s) {
    return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
  }

  private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

  private static Matcher m(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  private static void need(String method, String wanted) {
    if (!method.equals(wanted)) throw new Fail(405, "请求方法不支持");
  }

  private static Resp route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] raw, String host) throws Exception {
    if (path.startsWith("/api/")) return json(200, api(method, path.substring(4), q, raw, host, ex.getRequestHeaders().getFirst("Authorization")));
    Matcher mm;
    if ((mm = m("/media/([A-Za-z0-9._-]+)", path)) != null) {
      byte[] b = media.get(mm.group(1));
      return b == null ? text(404, "Not Found") : new Resp(200, mediaTypes.get(mm.group(1)), b);
    }
    if (path.equals("/ganhuo/ganhuo-field.version.json") || path.equals("/downloads/ganhuo-field.version.json")) {
      return version == null ? text(404, "Not Found") : new Resp(200, "application/json; charset=utf-8", version.getBytes(StandardCharsets.UTF_8));
    }
    if (m("/(ganhuo|downloads)/[A-Za-z0-9._-]+\\.apk", path) != null) {
      Path apk = Path.of(System.getProperty("stub.apk", "target/resources.ap_"));
      if (!Files.isRegularFile(apk)) return text(404, "Not Found");
      return new Resp(200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
    }
    throw new Fail(404, "接口不存在");
  }

  // ---------------------------------------------------------------- API

  private static JSONObject api(String method, String path, Map<String, String> q, byte[] raw, String host, String authHeader)
      throws Exception {
    JSONObject body;
    try {
      String s = new String(raw, StandardCharsets.UTF_8).trim();
      body = s.isEmpty() ? new JSONObject() : new JSONObject(s);
    } catch (Exception e) {
      throw new Fail(400, "请求格式错误");
    }
    if (path.equals("/auth/login")) { need(method, "POST"); return login(body); }
    JSONObject me = auth(authHeader);
    Matcher mm;
    if (path.equals("/field/pick-list")) {
      need(method, "GET"); role(me, "boss", "clerk", "picker");
      JSONArray items = new JSONArray();
      for (JSONObject o : sorted()) if (!"picked".equals(o.optString("pickStatus"))) items.put(listItem(o));
      return ok().put("items", items);
    }
    if (path.equals("/field/delivery-list")) {
      need(method, "GET"); role(me, "boss", "clerk", "delivery");
      String st = q.getOrDefault("status", "todo").trim();
      List<String> want = switch (st.isEmpty() ? "todo" : st) {
        case "todo" -> List.of("ready", "delivering");
        case "all" -> List.of("ready", "delivering", "delivered");
        case "ready", "delivering", "delivered" -> List.of(st);
        default -> throw new Fail(400, "状态无效：" + st);
      };
      JSONArray items = new JSONArray();
      for (JSONObject o : sorted()) if (want.contains(o.optString("deliveryStatus"))) items.put(listItem(o));
      return ok().put("items", items);
    }
    if (path.equals("/field/return-pickup-list")) {
      need(method, "GET"); role(me, "boss", "clerk", "delivery");
      String st = q.getOrDefault("status", "pending").trim();
      JSONArray items = new JSONArray();
      for (JSONObject o : sorted()) {
        String rs = o.optString("returnPickupStatus", "none");
        if (st.equals("all") ? !rs.equals("none") : rs.equals(st.isEmpty() ? "pending" : st)) {
          StringBuilder sum = new StringBuilder();
          JSONArray ri = returnItems(o);
          for (int i = 0; i < ri.length(); i++) {
            JSONObject r = ri.getJSONObject(i);
            sum.append(i > 0 ? "、" : "").append(r.optString("productName")).append("×").append(r.optString("qtyDisplay"));
          }
          items.put(listItem(o).put("itemSummary", sum.toString()));
        }
      }
      return ok().put("items", items);
    }
    if (path.equals("/field/progress")) {
      need(method, "GET"); role(me, "boss", "clerk");
      JSONArray items = new JSONArray();
      for (JSONObject o : sorted()) {
        JSONObject it = listItem(o);
        int ship = it.optInt("shipLineCount");
        it.put("pickDone", "picked".equals(o.optString("pickStatus")))
            .put("loadDone", ship > 0 && it.optInt("loadCount") == ship)
            .put("unloadDone", ship > 0 && it.optInt("unloadCount") == ship)
            .put("paperSigned", o.optBoolean("paperSigned"));
        items.put(it);
      }
      return ok().put("items", items);
    }
    if (path.equals("/field/count-status")) {
      need(method, "GET"); role(me, "boss", "clerk");
      JSONArray items = new JSONArray();
      int counted = 0;
      for (JSONObject p : products.values()) {
        if (p.optBoolean("counted")) counted++;
        items.put(countItem(p));
      }
      return ok().put("counted", counted).put("uncounted", products.size() - counted).put("items", items);
    }
    if (path.equals("/field/products/reset-count-all")) {
      need(method, "POST"); role(me, "boss");
      for (JSONObject p : products.values()) uncount(p);
      return ok().put("reset", products.size());
    }
    if ((mm = m("/field/products/(\\d+)/(count|reset-count)", path)) != null) {
      need(method, "POST");
      JSONObject p = products.get(Integer.parseInt(mm.group(1)));
      if (mm.group(2).equals("reset-count")) {
        role(me, "boss");
        if (p == null) throw new Fail(404, "商品不存在");
        uncount(p);
        return ok().put("item", countItem(p));
      }
      role(me, "boss", "clerk", "picker");
      if (p == null) throw new Fail(404, "商品不存在");
      return ok().put("item", count(me, p, body, host));
    }
    if ((mm = m("/field/(pick|delivery|return-pickup)/(\\d+)(/.*)?", path)) != null) {
      String kind = mm.group(1);
      if (kind.equals("pick")) role(me, "boss", "clerk", "picker");
      else role(me, "boss", "clerk", "delivery");
      JSONObject o = orders.get(Integer.parseInt(mm.group(2)));
      if (o == null) throw new Fail(404, "订单不存在");
      String rest = mm.group(3) == null ? "" : mm.group(3);
      if (rest.isEmpty()) { need(method, "GET"); return ok().put("item", detail(o)); }
      need(method, "POST");
      String msg = switch (kind) {
        case "pick" -> pick(o, rest, body, me);
        case "delivery" -> delivery(o, rest, body, host, me);
        default -> returnPickup(o, rest, body, host, me);
      };
      JSONObject res = ok().put("item", detail(o));
      return msg == null ? res : res.put("msg", msg);
    }
    throw new Fail(404, "接口不存在");
  }

  private static JSONObject login(JSONObject body) throws Exception {
    String name = body.optString("username").trim();
    String pass = body.optString("password");
    if (name.isEmpty() || pass.isEmpty()) throw new Fail(400, "请输入账号和密码");
    JSONObject u = users.get(name);
    if (u == null || !u.optString("password").equals(pass)) throw new Fail(401, "账号或密码错误");
    if (u.optBoolean("disabled")) throw new Fail(403, "账号已停用");
    return ok().put("token", newToken(name)).put("user", userJson(u));
  }

  private static JSONObject userJson(JSONObject u) throws Exception {
    JSONObject perms = u.optJSONObject("permissions");
    return new JSONObject().put("id", u.optInt("id")).put("username", u.optString("username"))
        .put("displayName", u.optString("displayName")).put("roles", u.optJSONArray("roles"))
        .put("permissions", perms == null ? new JSONObject() : perms);
  }

  private static String newToken(String username) {
    byte[] b = new byte[24];
    RANDOM.nextBytes(b);
    String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    tokens.put(t, username);
    return t;
  }

  private static JSONObject auth(String header) {
    if (header == null || !header.startsWith("Bearer ") || header.substring(7).isBlank()) throw new Fail(401, "未登录");
    String name = tokens.get(header.substring(7).trim());
    JSONObject u = name == null ? null : users.get(name);
    if (u == null) throw new Fail(401, "登录已失效，请重新登录");
    return u;
  }

  private static void role(JSONObject user, String... allowed) {
    JSONArray roles = user.optJSONArray("roles");
    for (int i = 0; roles != null && i < roles.length(); i++) {
      for (String a : allowed) if (a.equals(roles.optString(i))) return;
    }
    throw new Fail(403, "无权限");
  }

  // ---------------------------------------------------------------- views

  private static List<JSONObject> sorted() {
    List<JSONObject> list = new ArrayList<>(orders.values());
    list.sort((a, b) -> {
      JSONObject ca = customers.get(a.optInt("customerId")), cb = customers.get(b.optInt("customerId"));
      int c = ca.optString("routeName").compareTo(cb.optString("routeName"));
      if (c == 0) c = Integer.compare(ca.optInt("routeSeq"), cb.optInt("routeSeq"));
      return c != 0 ? c : Integer.compare(a.optInt("id"), b.optInt("id"));
    });
    return list;
  }

  private static List<JSONObject> lines(JSONObject o) {
    List<JSONObject> out = new ArrayList<>();
    JSONArray a = o.optJSONArray("lines");
    for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
    return out;
  }

  private static boolean handled(JSONObject l) { return l.optBoolean("pickConfirmed") || l.optBoolean("shortage"); }

  private static String markKey(JSONObject o, JSONObject l) {
    String k = l.optString("markCode").trim();
    return k.isEmpty() ? customers.get(o.optInt("customerId")).optString("code") : k;
  }

  private static String display(JSONObject p, long n) {
    if (n < 0) return "-" + display(p, -n);
    int ratio = Math.max(1, p.optInt("ratio", 1));
    if (ratio > 1 && n >= ratio) {
      long rest = n % ratio;
      return n / ratio + p.optString("largeUnit") + (rest > 0 ? rest + p.optString("smallUnit") : "");
    }
    return n + p.optString("smallUnit");
  }

  private static JSONObject customerPart(JSONObject o) throws Exception {
    JSONObject c = customers.get(o.optInt("customerId"));
    return new JSONObject().put("id", o.optInt("id")).put("orderNo", o.optString("orderNo"))
        .put("customerId", c.optInt("id")).put("customerCode", c.optString("code")).put("customerName", c.optString("name"))
        .put("customerPhone", c.optString("phone")).put("customerAddress", c.optString("address"))
        .put("customerLat", c.has("lat") ? c.opt("lat") : JSONObject.NULL).put("customerLng", c.has("lng") ? c.opt("lng") : JSONObject.NULL)
        .put("routeName", c.optString("routeName")).put("routeSeq", c.optInt("routeSeq"))
        .put("pickStatus", o.optString("pickStatus", "pending")).put("deliveryStatus", o.optString("deliveryStatus", "none"));
  }

  private static JSONObject listItem(JSONObject o) throws Exception {
    int lines = 0, picked = 0, shortage = 0, ship = 0, loaded = 0, unloaded = 0;
    for (JSONObject l : lines(o)) {
      lines++;
      if (l.optBoolean("shortage")) { shortage++; continue; }
      ship++;
      if (l.optBoolean("pickConfirmed")) picked++;
      if (l.optBoolean("loadConfirmed")) loaded++;
      if (l.optBoolean("unloadConfirmed")) unloaded++;
    }
    return customerPart(o).put("lineCount", lines).put("confirmedCount", picked + shortage).put("pickCount", picked)
        .put("shortageCount", shortage).put("shipLineCount", ship).put("loadCount", loaded).put("unloadCount", unloaded);
  }

  private static JSONObject lineJson(JSONObject o, JSONObject l) throws Exception {
    JSONObject p = products.get(l.optInt("productId"));
    int qty = l.optInt("qty");
    boolean counted = p.optBoolean("counted");
    return new JSONObject().put("id", l.optInt("id")).put("productId", p.optInt("id"))
        .put("productCode", p.optString("code")).put("productName", p.optString("name")).put("productImage", p.optString("image"))
        .put("unitNo", l.optString("unitNo")).put("qty", qty).put("qtyDisplay", display(p, qty))
        .put("largeUnit", p.optString("largeUnit")).put("smallUnit", p.optString("smallUnit")).put("ratio", p.optInt("ratio", 1))
        .put("stock", p.optInt("stock")).put("pickConfirmed", l.optBoolean("pickConfirmed"))
        .put("shortage", l.optBoolean("shortage")).put("shortageNote", l.optString("shortageNote"))
        .put("needCount", !handled(l) && !counted && p.optInt("stock") < qty).put("counted", counted)
        .put("loadConfirmed", l.optBoolean("loadConfirmed")).put("unloadConfirmed", l.optBoolean("unloadConfirmed"))
        .put("markCode", markKey(o, l));
  }

  private static JSONObject detail(JSONObject o) throws Exception {
    JSONObject d = customerPart(o);
    JSONArray lines = new JSONArray();
    Map<String, List<JSONObject>> marks = new LinkedHashMap<>();
    for (JSONObject l : lines(o)) {
      lines.put(lineJson(o, l));
      if (!l.optBoolean("shortage")) marks.computeIfAbsent(markKey(o, l), k -> new ArrayList<>()).add(l);
    }
    JSONArray groups = new JSONArray();
    JSONObject photos = o.optJSONObject("markPhotos");
    for (Map.Entry<String, List<JSONObject>> e : marks.entrySet()) {
      boolean done = e.getValue().stream().allMatch(l -> l.optBoolean("unloadConfirmed"));
      groups.put(new JSONObject().put("markKey", e.getKey()).put("lineCount", e.getValue().size()).put("done", done)
          .put("photoUrl", photos == null ? "" : photos.optString(e.getKey())));
    }
    JSONArray dp = o.optJSONArray("deliveryPhotoUrls");
    JSONArray rp = o.optJSONArray("returnPhotoUrls");
    return d.put("paperSigned", o.optBoolean("paperSigned")).put("deliveryNote", o.optString("deliveryNote"))
        .put("deliveryPhotoUrls", dp == null ? new JSONArray() : dp).put("markGroups", groups)
        .put("returnPickupStatus", o.optString("returnPickupStatus", "none")).put("returnPickupNote", o.optString("returnPickupNote"))
        .put("returnPickupItems", returnItems(o)).put("returnCondition", o.optString("returnCondition"))
        .put("returnPhotoUrls", rp == null ? new JSONArray() : rp).put("lines", lines);
  }

  private static JSONArray returnItems(JSONObject o) throws Exception {
    JSONArray out = new JSONArray();
    JSONArray a = o.optJSONArray("returnPickupItems");
    for (int i = 0; a != null && i < a.length(); i++) {
      JSONObject r = a.getJSONObject(i);
      JSONObject l = line(o, r.optInt("lineId"));
      JSONObject p = products.get(l.optInt("productId"));
      int qty = r.optInt("qty", l.optInt("qty"));
      out.put(new JSONObject().put("lineId", l.optInt("id")).put("productId", p.optInt("id"))
          .put("productCode", p.optString("code")).put("productName", p.optString("name"))
          .put("qty", qty).put("qtyDisplay", display(p, qty)).put("amount", Math.round(qty * p.optDouble("price", 0) * 100) / 100.0));
    }
    return out;
  }

  private static JSONObject countItem(JSONObject p) throws Exception {
    return new JSONObject().put("productId", p.optInt("id")).put("productCode", p.optString("code"))
        .put("productName", p.optString("name")).put("counted", p.optBoolean("counted"))
        .put("countDisplay", p.optBoolean("counted") ? p.optString("countDisplay") : "")
        .put("countedAt", p.optBoolean("counted") ? p.optString("countedAt") : "")
        .put("stock", p.optInt("stock")).put("stockDisplay", display(p, p.optInt("stock")));
  }

  private static JSONObject line(JSONObject o, int lineId) {
    for (JSONObject l : lines(o)) if (l.optInt("id") == lineId) return l;
    throw new Fail(404, "明细不存在");
  }

  // ---------------------------------------------------------------- actions

  private static String now() { return LocalDateTime.now().format(TS); }

  /** Stores an uploaded photo (a data URL) and returns the https URL it is served at. */
  private static String saveMedia(String photo, String host) {
    String p = photo == null ? "" : photo.trim();
    if (p.startsWith("https://") || p.startsWith("http://")) return p;
    Matcher mm = m("(?s)data:(image/[a-zA-Z0-9.+-]+);base64,(.+)", p);
    if (mm == null) throw new Fail(400, "照片格式无效");
    byte[] bytes;
    try {
      bytes = Base64.getMimeDecoder().decode(mm.group(2));
    } catch (IllegalArgumentException e) {
      throw new Fail(400, "照片格式无效");
    }
    String ext = mm.group(1).contains("png") ? "png" : "jpg";
    String name = "photo-" + (++mediaSeq) + "." + ext;
    media.put(name, bytes);
    mediaTypes.put(name, mm.group(1));
    return "https://" + host + "/media/" + name;
  }

  private static JSONArray savePhotos(JSONObject body, String host, String missingMsg, int max) throws Exception {
    JSONArray in = body.optJSONArray("photos");
    List<String> given = new ArrayList<>();
    for (int i = 0; in != null && i < in.length(); i++) if (!in.optString(i).isBlank()) given.add(in.optString(i));
    if (given.isEmpty()) throw new Fail(400, missingMsg);
    if (given.size() > max) throw new Fail(400, "最多 " + max + " 张照片");
    JSONArray out = new JSONArray();
    for (String g : given) out.put(saveMedia(g, host));
    return out;
  }

  private static void uncount(JSONObject p) throws Exception {
    p.put("counted", false).put("countDisplay", "").put("countedAt", "");
    p.remove("countPhotoUrls");
    p.remove("countedBy");
  }

  private static JSONObject count(JSONObject me, JSONObject p, JSONObject body, String host) throws Exception {
    double qty = body.optDouble("qty", 0);
    String unit = body.optString("inputUnit", "small").trim();
    if (unit.isEmpty()) unit = "small";
    if (!unit.equals("small") && !unit.equals("large")) throw new Fail(400, "单位无效");
    long small = Math.round(qty * (unit.equals("large") ? Math.max(1, p.optInt("ratio", 1)) : 1));
    if (Double.isNaN(qty) || qty <= 0 || small <= 0) throw new Fail(400, "数量无效");
    int orderId = body.optInt("salesOrderId", 0);
    if (orderId > 0 && !orders.containsKey(orderId)) throw new Fail(404, "订单不存在");
    JSONArray photos = savePhotos(body, host, "请先拍照", 5);
    if (body.optBoolean("adjustStock", false)) p.put("stock", small);
    p.put("counted", true).put("countDisplay", display(p, small)).put("countedAt", now())
        .put("countedBy", me.optString("username")).put("countPhotoUrls", photos);
    return countItem(p);
  }

  private static String pick(JSONObject o, String rest, JSONObject body, JSONObject me) throws Exception {
    boolean picked = "picked".equals(o.optString("pickStatus"));
    if (rest.equals("/complete")) {
      if (picked) throw new Fail(409, "分检已完成");
      long left = lines(o).stream().filter(l -> !handled(l)).count();
      if (left > 0) throw new Fail(409, "还有 " + left + " 行未处理，不能完成分检");
      o.put("pickStatus", "picked").put("deliveryStatus", "ready").put("pickedAt", now()).put("pickedBy", me.optString("username"));
      return null;
    }
    Matcher mm = m("/lines/(\\d+)/(confirm|undo)", rest);
    if (mm == null) throw new Fail(404, "接口不存在");
    JSONObject l = line(o, Integer.parseInt(mm.group(1)));
    JSONObject p = products.get(l.optInt("productId"));
    int qty = l.optInt("qty");
    if (mm.group(2).equals("confirm")) {
      if (picked) throw new Fail(409, "分检已完成");
      if (handled(l)) throw new Fail(409, l.optBoolean("shortage") ? "该行已标记缺货" : "该行已确认");
      if (body.optBoolean("shortage")) {
        l.put("shortage", true).put("shortageNote", body.optString("shortageNote"));
      } else {
        int stock = p.optInt("stock");
        if (stock < qty && !p.optBoolean("counted")) throw new Fail(409, "账上库存不足，请先盘货");
        if (stock < qty) throw new Fail(409, "盘点后库存仍不足（现有 " + display(p, stock) + "），请标记缺货");
        p.put("stock", stock - qty);
        l.put("pickConfirmed", true);
      }
      o.put("pickStatus", "picking");
    } else {
      if (picked) throw new Fail(409, "分检已完成，不能撤销");
      if (!handled(l)) throw new Fail(409, "该行未确认");
      if (l.optBoolean("pickConfirmed")) p.put("stock", p.optInt("stock") + qty);
      l.put("pickConfirmed", false).put("shortage", false).put("shortageNote", "");
      o.put("pickStatus", lines(o).stream().anyMatch(StubServer::handled) ? "picking" : "pending");
    }
    return null;
  }

  private static String statusFail(JSONObject o, String wanted) {
    String st = o.optString("deliveryStatus", "none");
    if (st.equals(wanted)) return null;
    return switch (st) {
      case "none" -> "订单未完成分检";
      case "ready" -> "订单待装车，尚未出发";
      case "delivering" -> "订单已在配送中";
      case "delivered" -> "订单已送达";
      default -> "订单状态不允许此操作";
    };
  }

  private static void require(JSONObject o, String status) {
    String f = statusFail(o, status);
    if (f != null) throw new Fail(409, f);
  }

  private static String delivery(JSONObject o, String rest, JSONObject body, String host, JSONObject me) throws Exception {
    List<JSONObject> ship = lines(o).stream().filter(l -> !l.optBoolean("shortage")).toList();
    switch (rest) {
      case "/load-all" -> {
        require(o, "ready");
        if (ship.isEmpty()) throw new Fail(409, "没有可装车的商品");
        for (JSONObject l : ship) l.put("loadConfirmed", true);
        o.put("deliveryStatus", "delivering").put("loadedAt", now()).put("driver", me.optString("username"));
        return null;
      }
      case "/start" -> {
        require(o, "ready");
        if (ship.isEmpty()) throw new Fail(409, "没有可配送的商品");
        long left = ship.stream().filter(l -> !l.optBoolean("loadConfirmed")).count();
        if (left > 0) throw new Fail(409, "还有 " + left + " 行未装车");
        o.put("deliveryStatus", "delivering").put("loadedAt", now()).put("driver", me.optString("username"));
        return null;
      }
      case "/unload-mark" -> {
        require(o, "delivering");
        String key = body.optString("markKey").trim();
        if (key.isEmpty()) throw new Fail(400, "缺少编码");
        List<JSONObject> group = ship.stream().filter(l -> markKey(o, l).equals(key)).toList();
        if (group.isEmpty()) throw new Fail(404, "编码不存在：" + key);
        if (body.optString("photo").isBlank()) throw new Fail(400, "请先拍照");
        String url = saveMedia(body.optString("photo"), host);
        for (JSONObject l : group) l.put("loadConfirmed", true).put("unloadConfirmed", true);
        JSONObject photos = o.optJSONObject("markPhotos");
        if (photos == null) o.put("markPhotos", photos = new JSONObject());
        photos.put(key, url);
        return null;
      }
      case "/complete" -> {
        require(o, "delivering");
        long left = ship.stream().filter(l -> !l.optBoolean("unloadConfirmed")).count();
        if (ship.isEmpty() || left > 0) throw new Fail(409, "还有 " + left + " 行未下货，请先按编码下完货");
        JSONArray photos = savePhotos(body, host, "请拍送货单照片", 9);
        o.put("deliveryStatus", "delivered").put("paperSigned", body.optBoolean("paperSigned", true))
            .put("deliveryPhotoUrls", photos).put("deliveryNote", body.optString("note")).put("deliveredAt", now());
        return null;
      }
      default -> { }
    }
    Matcher mm = m("/lines/(\\d+)/(load|load/undo|unload|unload/undo)", rest);
    if (mm == null) throw new Fail(404, "接口不存在");
    JSONObject l = line(o, Integer.parseInt(mm.group(1)));
    if (l.optBoolean("shortage")) throw new Fail(409, "缺货行无需装卸");
    switch (mm.group(2)) {
      case "load" -> {
        require(o, "ready");
        if (l.optBoolean("loadConfirmed")) throw new Fail(409, "该行已装车");
        l.put("loadConfirmed", true);
      }
      case "load/undo" -> {
        require(o, "ready");
        if (!l.optBoolean("loadConfirmed")) throw new Fail(409, "该行未装车");
        l.put("loadConfirmed", false);
      }
      case "unload" -> {
        require(o, "delivering");
        if (!l.optBoolean("loadConfirmed")) throw new Fail(409, "该行未装车");
        if (l.optBoolean("unloadConfirmed")) throw new Fail(409, "该行已下货");
        l.put("unloadConfirmed", true);
      }
      default -> {
        require(o, "delivering");
        if (!l.optBoolean("unloadConfirmed")) throw new Fail(409, "该行未下货");
        l.put("unloadConfirmed", false);
        JSONObject photos = o.optJSONObject("markPhotos");
        if (photos != null) photos.remove(markKey(o, l));
      }
    }
    return null;
  }

  private static String returnPickup(JSONObject o, String rest, JSONObject body, String host, JSONObject me) throws Exception {
    if (!rest.equals("/complete")) throw new Fail(404, "接口不存在");
    if (!"pending".equals(o.optString("returnPickupStatus", "none"))) throw new Fail(409, "该单不是待取回状态");
    JSONArray items = returnItems(o);
    if (items.length() == 0) throw new Fail(409, "未登记退货商品");
    String cond = body.optString("condition", "good").trim();
    if (!cond.equals("good") && !cond.equals("damaged")) throw new Fail(400, "货况无效");
    JSONArray photos = savePhotos(body, host, "请先拍取回照片", 9);
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < items.length(); i++) {
      JSONObject r = items.getJSONObject(i);
      names.append(i > 0 ? "、" : "").append(r.optString("productName")).append("×").append(r.optString("qtyDisplay"));
      if (cond.equals("good")) {
        JSONObject p = products.get(r.optInt("productId"));
        p.put("stock", p.optInt("stock") + r.optInt("qty"));
      }
    }
    o.put("returnPickupStatus", "done").put("returnCondition", cond).put("returnReason", body.optString("reason"))
        .put("returnPhotoUrls", photos).put("returnedAt", now()).put("returnedBy", me.optString("username"));
    return (cond.equals("good") ? "取回完成，好货已回库：" : "取回完成，坏货已报损：") + names;
  }
}
