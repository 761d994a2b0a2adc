/*
 * Checks NewEntries, which counts unread entries that arrive after a handed-over mark and sums
 * them up for a notification. handedOver gives a starting state: entryMark 100, subscriptionMark
 * 30, category 1 named News, subscriptions 10 and 20 inside it and 30 with none. read then takes
 * sync-shaped objects with entries, subscriptions and deletions. summary gives the count, the
 * places and the target, or null when nothing counts.
 */
package app.newses.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NewEntriesTest {
  private static JSONObject entry(long id, long subscription, boolean unread) throws Exception {
    return new JSONObject().put("id", id).put("subscriptionId", subscription).put("unread", unread);
  }

  private static JSONObject subscription(long id, Long category, String title) throws Exception {
    return new JSONObject().put("id", id).put("categoryId", category == null ? JSONObject.NULL : category)
        .put("title", title);
  }

  private static NewEntries handedOver() throws Exception {
    var entries = NewEntries.from(null);
    // Categories come as [id, name] arrays and subscriptions as [id, categoryId, title] arrays,
    // with JSON null for no category.
    entries.handOver(new JSONObject().put("entryMark", 100).put("subscriptionMark", 30)
        .put("categories", new JSONArray().put(new JSONArray().put(1).put("News")))
        .put("subscriptions", new JSONArray()
            .put(new JSONArray().put(10).put(1).put("Daily"))
            .put(new JSONArray().put(20).put(1).put("Hourly"))
            .put(new JSONArray().put(30).put(JSONObject.NULL).put("Weekly"))));
    return entries;
  }

  @Test
  public void onlyUnreadEntriesPastTheMarkOfKnownSubscriptionsCount() throws Exception {
    var entries = handedOver();
    entries.read(new JSONObject()
        .put("subscriptions", new JSONArray().put(subscription(40, null, "New")))
        .put("entries", new JSONArray().put(entry(100, 10, true)).put(entry(101, 10, true))
            .put(entry(102, 10, false)).put(entry(103, 40, true))));
    // Only 101 counts: 100 is not past the mark, 102 is read, and 103 belongs to subscription 40,
    // which is past subscriptionMark 30.
    assertEquals(1, entries.summary().count);
    // The marks moved past everything read, so the same ids never count again.
    entries.seen();
    entries.read(new JSONObject().put("entries", new JSONArray().put(entry(101, 10, true)).put(entry(104, 40, true))));
    // After seen, subscription 40 counts, so 104 appears under its own title, while 101, already
    // passed, adds no News place.
    assertEquals(List.of("New"), entries.summary().places);
  }

  @Test
  public void deletionsDropPendingEntries() throws Exception {
    var entries = handedOver();
    entries.read(new JSONObject().put("entries", new JSONArray()
        .put(entry(101, 10, true)).put(entry(102, 20, true)).put(entry(103, 30, true))));
    // Deleting entry 101 and subscription 30 drops their pending entries, which leaves only 102.
    entries.read(new JSONObject().put("deleted", new JSONObject()
        .put("entries", new JSONArray().put(101)).put("subscriptions", new JSONArray().put(30))));
    assertEquals(1, entries.summary().count);
    // An entry that turns read is dropped as well; with nothing left, summary is null.
    entries.read(new JSONObject().put("entries", new JSONArray().put(entry(102, 20, false))));
    assertNull(entries.summary());
  }

  @Test
  public void summaryOrdersPlacesByCountThenNameAndPicksTheTarget() throws Exception {
    var entries = handedOver();
    entries.read(new JSONObject().put("entries", new JSONArray().put(entry(101, 10, true))));
    // Entries in one subscription give /f10; adding Hourly in the same category gives /c1; adding
    // Weekly, which has no category, gives /all.
    assertEquals("/f10", entries.summary().target);
    entries.read(new JSONObject().put("entries", new JSONArray().put(entry(102, 20, true))));
    assertEquals("/c1", entries.summary().target);
    entries.read(new JSONObject().put("entries", new JSONArray()
        .put(entry(103, 30, true)).put(entry(104, 30, true)).put(entry(105, 30, true))));
    // toJson and from carry the state over; Weekly has 3 and News 2, so Weekly comes first.
    var summary = NewEntries.from(entries.toJson()).summary();
    assertEquals("/all", summary.target);
    assertEquals(List.of("Weekly", "News"), summary.places);
    assertEquals(5, summary.count);
  }
}
