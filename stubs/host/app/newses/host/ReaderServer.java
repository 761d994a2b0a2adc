// Stand-in for the reader's server, which can't be had here: the part of its API that the
// background sync and the push upload call, on 127.0.0.1 and a free port, answering from the
// categories, subscriptions and entries that its caller puts in. Every change moves its change
// cursor; a sync answers the changes after a cursor it gave.
package app.newses.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderServer implements AutoCloseable {
  private final HttpServer server;
  private final String token;
  /** Each change as {kind, id}; a cursor is a position in this list. */
  private final List<Object[]> changes = new ArrayList<>();
  private final Map<String, Map<Long, JSONObject>> items = new HashMap<>();
  private final List<String> cursors = new ArrayList<>();
  private final Map<String, JSONObject> pushSubscriptions = new HashMap<>();
  private final List<String> requests = new ArrayList<>();
  private int refuseNext;

  public ReaderServer(String token) throws IOException {
    this.token = token;
    for (var kind : new String[] {"categories", "subscriptions", "entries"}) items.put(kind, new LinkedHashMap<>());
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/v1/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The cursor after every change so far, as a client that synced now holds it. */
  public synchronized String cursor() {
    return give(changes.size());
  }

  public synchronized void category(long id, String title) throws JSONException {
    change("categories", new JSONObject().put("id", id).put("title", title));
  }

  public synchronized void subscription(long id, String title, Long categoryId) throws JSONException {
    change("subscriptions", new JSONObject().put("id", id).put("title", title)
        .put("categoryId", categoryId == null ? JSONObject.NULL : categoryId));
  }

  /** Adds an entry, or changes it when the id is known. */
  public synchronized void entry(long id, long subscriptionId, boolean unread, boolean starred, String content)
      throws JSONException {
    change("entries", new JSONObject().put("id", id).put("subscriptionId", subscriptionId)
        .put("unread", unread).put("starred", starred).put("content", content));
  }

  /** The push subscription kept for the token, or null. */
  public synchronized JSONObject pushSubscription() {
    return pushSubscriptions.get(token);
  }

  /** Each request so far as "METHOD path?query". */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  /** Answers the next request with this status, as a server that is down or overloaded would. */
  public synchronized void refuseNext(int status) {
    refuseNext = status;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void change(String kind, JSONObject item) throws JSONException {
    items.get(kind).put(item.getLong("id"), item);
    changes.add(new Object[] {kind, item.getLong("id")});
  }

  private String give(int position) {
    var cursor = "c" + position;
    if (!cursors.contains(cursor)) cursors.add(cursor);
    return cursor;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    var uri = exchange.getRequestURI();
    var method = exchange.getRequestMethod();
    requests.add(method + " " + uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery()));
    int status = 200;
    String answer = "";
    try {
      var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (refuseNext != 0) {
        status = refuseNext;
        refuseNext = 0;
      } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
      } else if (method.equals("GET") && uri.getPath().equals("/api/v1/sync")) {
        var query = query(uri);
        var since = cursors.indexOf(query.get("since"));
        if (since < 0) status = 410;
        else answer = sync(Integer.parseInt(cursors.get(since).substring(1)), Integer.parseInt(query.get("limit")));
      } else if (method.equals("POST") && uri.getPath().equals("/api/v1/entries/contents")) {
        answer = contents(new JSONObject(body).getJSONArray("ids"));
      } else if (uri.getPath().equals("/api/v1/push/subscription") && method.equals("PUT")) {
        var subscription = new JSONObject(body);
        var keys = subscription.optJSONObject("keys");
        if (!subscription.optString("endpoint").startsWith("http") || keys == null
            || keys.optString("p256dh").isEmpty() || keys.optString("auth").isEmpty()) {
          status = 400;
        } else {
          pushSubscriptions.put(token, subscription);
          status = 204;
        }
      } else if (uri.getPath().equals("/api/v1/push/subscription") && method.equals("DELETE")) {
        pushSubscriptions.remove(token);
        status = 204;
      } else {
        status = 404;
      }
    } catch (JSONException | RuntimeException malformed) {
      status = 400;
      answer = "";
    }
    var bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The changes after a position, up to limit entries, with the cursor reached. */
  private String sync(int position, int limit) throws JSONException {
    var found = new HashMap<String, Map<Long, JSONObject>>();
    for (var kind : items.keySet()) found.put(kind, new LinkedHashMap<>());
    while (position < changes.size()) {
      var kind = (String) changes.get(position)[0];
      var id = (Long) changes.get(position)[1];
      var seen = found.get(kind);
      if (kind.equals("entries") && !seen.containsKey(id) && seen.size() == limit) break;
      var item = new JSONObject(items.get(kind).get(id).toString());
      item.remove("content");
      seen.put(id, item);
      position++;
    }
    var answer = new JSONObject();
    for (var kind : found.keySet()) answer.put(kind, new JSONArray(found.get(kind).values()));
    return answer.put("next", give(position)).put("more", position < changes.size()).toString();
  }

  private String contents(JSONArray ids) throws JSONException {
    var entries = new JSONArray();
    for (var index = 0; index < ids.length(); index++) {
      var entry = items.get("entries").get(ids.getLong(index));
      if (entry != null) entries.put(new JSONObject().put("id", entry.get("id")).put("content", entry.get("content")));
    }
    return new JSONObject().put("entries", entries).toString();
  }

  private static Map<String, String> query(URI uri) {
    var values = new HashMap<String, String>();
    for (var pair : (uri.getQuery() == null ? "" : uri.getQuery()).split("&")) {
      var at = pair.indexOf('=');
      if (at > 0) values.put(pair.substring(0, at), pair.substring(at + 1));
    }
    return values;
  }
}
