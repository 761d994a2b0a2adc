/*
 * Drives BackgroundFetch through a lambda transport that records each request and replays queued
 * responses, staging pages into a temporary folder. run always starts from cursor c0. Once the
 * queue is empty, every answer is a page that says more, so a run can then end only at the page
 * cap. Each test checks the outcome and the cursor left in syncToken.
 */
package app.newses.background;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackgroundFetchTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final List<String> sent = new ArrayList<>();

  /**
   * Builds a 200 answer whose entries are all unread with the given ids; next is the cursor to
   * continue from, and more says whether another page follows.
   */
  private static BackgroundFetch.Response page(String next, boolean more, int... unread) throws Exception {
    var entries = new JSONArray();
    for (var id : unread) entries.put(new JSONObject().put("id", id).put("unread", true));
    return new BackgroundFetch.Response(200,
        new JSONObject().put("entries", entries).put("next", next).put("more", more).toString());
  }

  /** Answers in turn, then a last page with more set for ever. */
  private BackgroundFetch.Result run(BackgroundFetch.Response... answers) throws Exception {
    var queue = new ArrayDeque<>(List.of(answers));
    var endless = page("c-end", true);
    // The base URL ends in a double slash, and the expected requests show it joined without an
    // empty path segment.
    return new BackgroundFetch((method, url, token, body) -> {
      sent.add(method + " " + url);
      return queue.isEmpty() ? endless : queue.poll();
    }, new StagedPages(folder.getRoot(), StagedPages.MAX_BYTES, "p1"), "https://reader.test//", "t").run("c0");
  }

  @Test
  public void goneEndsWithTheCursorReachedAndNoContents() throws Exception {
    // A 410 after the first page ends the run DONE at c1, the cursor reached. The second request
    // is again a sync request, so the contents of entry 7 are never fetched.
    var result = run(page("c1", true, 7), new BackgroundFetch.Response(410, ""));
    assertEquals(BackgroundFetch.Outcome.DONE, result.outcome);
    assertEquals("c1", result.syncToken);
    assertEquals(List.of("GET https://reader.test/api/v1/sync?limit=500&since=c0",
        "GET https://reader.test/api/v1/sync?limit=500&since=c1"), sent);
  }

  @Test
  public void anotherStatusRetriesFromTheCursorReached() throws Exception {
    var result = run(page("c1", true), new BackgroundFetch.Response(503, ""));
    assertEquals(BackgroundFetch.Outcome.RETRY, result.outcome);
    assertEquals("c1", result.syncToken);
  }

  @Test
  public void aRunStopsAfterTwentyPages() throws Exception {
    // With no queued answers every page is the endless one, so exactly MAX_SYNC_PAGES requests go
    // out and the run ends DONE at c-end rather than failing.
    var result = run();
    assertEquals(BackgroundFetch.MAX_SYNC_PAGES, sent.size());
    assertEquals(BackgroundFetch.Outcome.DONE, result.outcome);
    assertEquals("c-end", result.syncToken);
  }

  @Test
  public void signingOutKeepsTheStartOnSyncButTheAdvancedCursorOnContents() throws Exception {
    // A 401 during paging keeps the start cursor c0. A 401 on the contents request that follows a
    // last page keeps c1, the cursor that page reached.
    var onSync = run(page("c1", true), new BackgroundFetch.Response(401, ""));
    assertEquals(BackgroundFetch.Outcome.SIGNED_OUT, onSync.outcome);
    assertEquals("c0", onSync.syncToken);
    var onContents = run(page("c1", false, 7), new BackgroundFetch.Response(401, ""));
    assertEquals(BackgroundFetch.Outcome.SIGNED_OUT, onContents.outcome);
    assertEquals("c1", onContents.syncToken);
  }
}
