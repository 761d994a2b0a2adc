package app.newses.background;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks entries waiting to be notified, persisted as JSON through from and toJson. subscriptions
 * maps id to [categoryId or null, title], categories maps id to title, and pending maps entry id
 * to subscription id.
 */
final class NewEntries {
  /**
   * Once this many entries are pending, read adds no more; the marks still advance past the
   * skipped ones, so they are never picked up later.
   */
  static final int MAX_PENDING = 5_000;

  private long entryMark;
  private long subscriptionMark;
  private final JSONObject subscriptions;
  private final JSONObject categories;
  private final JSONObject pending;
  private int shown;

  private NewEntries(JSONObject state) {
    entryMark = state.optLong("entryMark");
    subscriptionMark = state.optLong("subscriptionMark");
    subscriptions = objectOr(state.optJSONObject("subscriptions"));
    categories = objectOr(state.optJSONObject("categories"));
    pending = objectOr(state.optJSONObject("pending"));
    shown = state.optInt("shown");
  }

  /**
   * A null or unparsable state gives an empty one with both marks at 0.
   */
  static NewEntries from(String json) {
    try {
      return new NewEntries(json == null ? new JSONObject() : new JSONObject(json));
    } catch (JSONException invalid) {
      // a corrupt state restarts counting empty
      return new NewEntries(new JSONObject());
    }
  }

  /** Folds in a web handover of marks, subscriptions and categories, then treats everything
      pending as seen. */
  void handOver(JSONObject handover) throws JSONException {
    // Marks only move forward, so an older handover cannot lower them.
    entryMark = Math.max(entryMark, handover.optLong("entryMark"));
    subscriptionMark = Math.max(subscriptionMark, handover.optLong("subscriptionMark"));

    var wireSubscriptions = handover.optJSONArray("subscriptions");
    // An absent or empty array keeps the current map; a non-empty one replaces it whole. Each
    // tuple is [id, categoryId, title].
    if (wireSubscriptions != null && wireSubscriptions.length() > 0) {
      clear(subscriptions);
      for (var index = 0; index < wireSubscriptions.length(); index++) {
        var tuple = wireSubscriptions.getJSONArray(index);
        subscriptions.put(String.valueOf(tuple.getLong(0)), place(tuple.opt(1), tuple.getString(2)));
      }
    }
    var wireCategories = handover.optJSONArray("categories");
    if (wireCategories != null && wireCategories.length() > 0) {
      clear(categories);
      for (var index = 0; index < wireCategories.length(); index++) {
        var tuple = wireCategories.getJSONArray(index);
        categories.put(String.valueOf(tuple.getLong(0)), tuple.getString(1));
      }
    }
    seen(); // also zeroes `shown`
  }

  /** Drops every pending entry and resets the shown count. */
  void seen() {
    clear(pending);
    shown = 0;
  }

  /**
   * Steps run in this order: categories, subscriptions, deletions, entries. Entries need the fresh
   * set built from subscriptions first.
   */
  void read(JSONObject response) throws JSONException {
    var wireCategories = response.optJSONArray("categories");
    for (var index = 0; wireCategories != null && index < wireCategories.length(); index++) {
      var category = wireCategories.getJSONObject(index);
      categories.put(String.valueOf(category.getLong("id")), category.getString("title"));
    }
    var fresh = new HashSet<Long>();
    // The new mark is kept aside so every id is tested against the previous mark. The marks are
    // stored only at the end, so an exception partway leaves them unchanged.
    var newSubscriptionMark = subscriptionMark;
    var wireSubscriptions = response.optJSONArray("subscriptions");
    for (var index = 0; wireSubscriptions != null && index < wireSubscriptions.length(); index++) {
      var subscription = wireSubscriptions.getJSONObject(index);
      var id = subscription.getLong("id");
      if (id > subscriptionMark) fresh.add(id); // subscribed after the last check
      newSubscriptionMark = Math.max(newSubscriptionMark, id);
      subscriptions.put(String.valueOf(id), place(subscription.opt("categoryId"), subscription.getString("title")));
    }
    var deleted = response.optJSONObject("deleted");
    if (deleted != null) {
      for (var categoryId : longs(deleted.optJSONArray("categories"))) categories.remove(String.valueOf(categoryId));
      var feedIds = new HashSet<>(longs(deleted.optJSONArray("subscriptions")));
      for (var subscriptionId : feedIds) subscriptions.remove(String.valueOf(subscriptionId));
      for (var entryId : longs(deleted.optJSONArray("entries"))) pending.remove(String.valueOf(entryId));
      if (!feedIds.isEmpty()) { // drop pending entries of deleted subscriptions
        var keys = pending.keys();
        while (keys.hasNext()) if (feedIds.contains(pending.getLong(keys.next()))) keys.remove();
      }
    }
    var newEntryMark = entryMark;
    var entries = response.optJSONArray("entries");
    for (var index = 0; entries != null && index < entries.length(); index++) {
      var entry = entries.getJSONObject(index);
      var id = entry.getLong("id");
      newEntryMark = Math.max(newEntryMark, id); // read entries advance the mark too
      var key = String.valueOf(id);
      var unread = entry.optBoolean("unread");
      var owner = entry.opt("subscriptionId"); // null identifies a dead subscription
      var alive = owner instanceof Number;
      // An entry already pending is only ever removed here, so the cap applies only to new ones.
      if (pending.has(key)) {
        if (!(unread && alive)) pending.remove(key); // read, or owner died
      } else if (unread && alive && id > entryMark && !fresh.contains(((Number) owner).longValue())
          && pending.length() < MAX_PENDING) {
        pending.put(key, ((Number) owner).longValue());
      }
    }
    entryMark = newEntryMark;
    subscriptionMark = newSubscriptionMark;
  }

  /** Null when nothing is pending. */
  Summary summary() throws JSONException {
    var places = new LinkedHashMap<String, Integer>();
    var feeds = new HashSet<Long>();
    var groups = new HashSet<Long>(); // 0 stands for no category
    var count = 0;
    var keys = pending.keys();
    while (keys.hasNext()) {
      var feed = pending.getLong(keys.next());
      count++;
      feeds.add(feed);
      // A feed with no stored subscription still counts and falls into group 0, but adds no name.
      var tuple = subscriptions.optJSONArray(String.valueOf(feed));
      var category = tuple == null || tuple.isNull(0) ? null : tuple.getLong(0);
      groups.add(category == null ? 0 : category);
      // a missing category falls back to the feed title
      var name = tuple == null ? null : tuple.getString(1);
      if (category != null) name = categories.optString(String.valueOf(category), name);
      if (name != null) places.merge(name, 1, Integer::sum);
    }
    if (count == 0) return null;
    var ranked = new ArrayList<>(places.entrySet());
    // Highest count first, ties by name. {A:1, B:3, C:1} gives B, A, C. The subtraction cannot
    // overflow because counts stay far below int range.
    ranked.sort((a, b) -> a.getValue().equals(b.getValue())
        ? a.getKey().compareTo(b.getKey())
        : b.getValue() - a.getValue());
    var ordered = new ArrayList<String>();
    for (var place : ranked) ordered.add(place.getKey());
    // a single feed or a single category is opened directly; otherwise everything
    var target = feeds.size() == 1 ? "/f" + feeds.iterator().next()
        : groups.size() == 1 ? "/c" + groups.iterator().next() : "/all";
    return new Summary(count, ordered, target);
  }

  int shown() {
    return shown;
  }

  void shown(int value) {
    this.shown = value;
  }

  String toJson() throws JSONException {
    return new JSONObject()
        .put("entryMark", entryMark)
        .put("subscriptionMark", subscriptionMark)
        .put("subscriptions", subscriptions)
        .put("categories", categories)
        .put("pending", pending)
        .put("shown", shown)
        .toString();
  }

  private static JSONArray place(Object categoryId, String title) {
    var tuple = new JSONArray();
    tuple.put(categoryId instanceof Number ? categoryId : JSONObject.NULL);
    tuple.put(title);
    return tuple;
  }

  private static JSONObject objectOr(JSONObject value) {
    return value == null ? new JSONObject() : value;
  }

  /**
   * Empties the map in place, because the fields are final and keep the same object.
   */
  private static void clear(JSONObject object) {
    var keys = object.keys();
    while (keys.hasNext()) {
      keys.next();
      keys.remove();
    }
  }

  private static List<Long> longs(JSONArray array) throws JSONException {
    var result = new ArrayList<Long>();
    for (var index = 0; array != null && index < array.length(); index++) result.add(array.getLong(index));
    return result;
  }

  static final class Summary {
    final int count;
    final List<String> places;
    final String target;

    Summary(int count, List<String> places, String target) {
      this.count = count;
      this.places = places;
      this.target = target;
    }
  }
}
