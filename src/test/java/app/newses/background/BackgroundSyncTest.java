/*
 * Exercises the BackgroundSync plugin through the RunningApp harness. configure stores settings
 * and schedules the periodic job, Device.runWork runs that job against the server, and take,
 * notificationAccess and the notification manager show the results. Each test starts with category
 * 1 and two subscriptions: 10 in that category and 20 without one. settings gives the base
 * configure options and notifySettings the notification strings. Order matters throughout: entries
 * are added to the server before the job runs, and the activity's pause and resume decide whether
 * a run posts a notification.
 */
package app.newses.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import app.newses.MainActivity;
import app.newses.R;
import app.newses.host.Device;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 6, 8 and 9 as the web layer starts them, against the stand-in server. */
public class BackgroundSyncTest extends RunningApp {
  @Before
  public void subscriptions() throws Exception {
    server.category(1, "News");
    server.subscription(10, "Daily", 1L);
    server.subscription(20, "Weekly", null);
  }

  private JSObject settings() throws Exception {
    // since is the server cursor read before any entry exists, so a first run sees every entry
    // added in the test.
    return (JSObject) new JSObject().put("enabled", true).put("serverUrl", server.url()).put("token", "secret")
        .put("profileId", "p1").put("syncToken", since).put("wifiOnly", false);
  }

  private static JSONObject notifySettings() throws Exception {
    // A subscriptionMark of 20 covers both subscriptions, so entries in either can count. The
    // title is chosen as "one" or "other" by count, lists holds one pattern for each number of
    // places up to three, and more covers longer lists.
    return new JSONObject().put("subscriptionMark", 20).put("strings", new JSONObject()
        .put("title", new JSONObject().put("one", "{n} new entry").put("other", "{n} new entries"))
        .put("lists", new JSONArray().put("{0}").put("{0} and {1}").put("{0}, {1} and {2}"))
        .put("more", "{places} and {n} more").put("channel", "New entries").put("locale", "en"));
  }

  private Notification notification() {
    var posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    return posted.isEmpty() ? null : posted.get(0);
  }

  @Test
  public void configureSchedulesAndDisablingClearsEverything() throws Exception {
    call("configure", (JSObject) settings().put("wifiOnly", true));
    var prefs = BackgroundSyncWorker.prefs(context);
    // The token is not stored as given, yet TokenVault.read gives it back.
    assertNotEquals("secret", prefs.getString("token", null));
    assertEquals("secret", TokenVault.read(prefs));
    var periodic = work("newses-background-sync");
    // wifiOnly true becomes an unmetered network constraint; the job repeats every 30 minutes and
    // also waits for a battery that is not low.
    assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.getPeriodicityInfo().getRepeatIntervalMillis());
    assertEquals(NetworkType.UNMETERED, periodic.getConstraints().getRequiredNetworkType());
    assertTrue(periodic.getConstraints().requiresBatteryNotLow());

    // Without a token or profile, configure acts as disabling even with enabled true: the periodic
    // job is cancelled and every preference is cleared.
    call("configure", new JSObject().put("enabled", true).put("serverUrl", server.url()));
    assertEquals(WorkInfo.State.CANCELLED, work("newses-background-sync").getState());
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test
  public void workerPagesThroughSyncAndFetchesContents() throws Exception {
    // 501 entries exceed the page limit of 500, so syncing takes two requests; the even ids give
    // 250 unread entries, and id 1 is the single starred one.
    for (long id = 1; id <= 501; id++) server.entry(id, 10, id % 2 == 0, id == 1, "text " + id);
    call("configure", settings());
    Device.runWork("newses-background-sync");
    var requests = server.requests();
    assertEquals("GET /api/v1/sync?limit=500&since=" + since, requests.get(0));
    assertTrue(requests.get(1).startsWith("GET /api/v1/sync?limit=500&since=c"));
    // 250 unread and one starred entry: three slices of at most 100.
    assertEquals(List.of("POST /api/v1/entries/contents", "POST /api/v1/entries/contents",
        "POST /api/v1/entries/contents"), requests.subList(2, requests.size()));
    // After the run the stored cursor equals the server's latest cursor.
    assertEquals(server.cursor(), BackgroundSyncWorker.prefs(context).getString("syncToken", null));
  }

  @Test
  public void workerDropsTheSessionOnUnauthorisedAndRetriesOtherStatuses() throws Exception {
    server.entry(1, 10, true, false, "a");
    call("configure", settings());
    Device.runWork("newses-background-sync");
    var prefs = BackgroundSyncWorker.prefs(context);
    var reached = prefs.getString("syncToken", null);
    // Reconfiguring from the cursor already reached but with a wrong token: the server refuses,
    // the stored token is dropped and nothing is staged.
    call("configure", (JSObject) settings().put("token", "stale").put("syncToken", reached));
    Device.runWork("newses-background-sync");
    assertNull(TokenVault.read(prefs));
    assertEquals(0, call("take", new JSObject().put("profileId", "p1")).getJSONArray("pages").length());

    call("configure", (JSObject) settings().put("syncToken", reached));
    // A 503 makes the worker retry, so the attempt count rises to 1 and the stored cursor stays
    // where it was.
    server.refuseNext(503);
    Device.runWork("newses-background-sync");
    assertEquals(1, work("newses-background-sync").getRunAttemptCount());
    assertEquals(reached, prefs.getString("syncToken", null));
  }

  @Test
  public void takeGivesTheProfilesPagesOnce() throws Exception {
    server.entry(1, 10, true, false, "first");
    call("configure", settings());
    Device.runWork("newses-background-sync");
    var pages = call("take", new JSObject().put("profileId", "p1")).getJSONArray("pages");
    // One sync page starting at since and one contents page holding the entry text; a second take
    // then gives nothing.
    assertEquals(2, pages.length());
    assertEquals("sync", pages.getJSONObject(0).getString("kind"));
    assertEquals(since, pages.getJSONObject(0).getString("since"));
    assertTrue(pages.getJSONObject(1).getString("body").contains("first"));
    assertEquals(0, call("take", new JSObject().put("profileId", "p1")).getJSONArray("pages").length());
  }

  @Test
  public void newEntriesAreToldInTheBackgroundOnly() throws Exception {
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    server.entry(1, 10, true, false, "a");
    server.entry(2, 10, true, false, "b");
    server.entry(3, 20, true, false, "c");
    call("configure", (JSObject) settings().put("notify", notifySettings()));
    // A paused activity counts as the background, the only time a run posts a notification.
    app.pause();
    Device.runWork("newses-background-sync");
    var posted = notification();
    // Three unread entries: two in Daily, which lies in News, and one in Weekly, which has no
    // category. So the places are News with 2 and Weekly with 1, joined by the two-place pattern,
    // and the target is /all.
    assertEquals("3 new entries", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("News and Weekly", posted.extras.getString(Notification.EXTRA_TEXT));
    assertNotEquals(NotificationCompat.GROUP_KEY_SILENT, posted.getGroup());
    assertEquals(R.drawable.ic_notification, posted.getSmallIcon().getResId());
    assertNotNull(context.getDrawable(R.drawable.ic_notification));
    var open = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/all", open.getStringExtra("app.newses.TARGET"));

    // Marking entry 3 read leaves two entries, both in subscription 10, so the repost goes to the
    // silent group and opens /f10.
    server.entry(3, 20, false, false, "c");
    Device.runWork("newses-background-sync");
    assertEquals("2 new entries", notification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NotificationCompat.GROUP_KEY_SILENT, notification().getGroup());
    assertEquals("/f10", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("app.newses.TARGET"));

    // Resuming removes the notification, and a run in the foreground posts none, even for a new
    // entry.
    app.resume();
    assertNull(notification());
    server.entry(4, 20, true, false, "d");
    Device.runWork("newses-background-sync");
    assertNull(notification());
    app.pause();
    // Back in the background, entry 4 was already passed in the foreground run and a read entry
    // adds nothing, so still nothing is posted.
    server.entry(1, 10, false, false, "a");
    Device.runWork("newses-background-sync");
    assertNull(notification());
  }

  @Test
  public void notificationAccessAsksAndResolvesAfterTheAnswer() throws Exception {
    assertEquals("prompt", call("notificationAccess", new JSObject()).getString("state"));
    // With ask set, the call stays open until the permission answer arrives, so the callback has
    // no answer yet.
    var callback = web.call("BackgroundSync", "notificationAccess", new JSObject().put("ask", true));
    assertTrue(web.answers(callback).isEmpty());
    var asked = shadowOf(app.get()).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // 0 is PackageManager.PERMISSION_GRANTED, and the open call then resolves with granted.
    app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
    assertEquals("granted", web.answers(callback).get(0).data.getString("state"));
  }
}
