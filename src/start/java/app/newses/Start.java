/*
 * Drives the whole app once under Robolectric and prints what happens instead of asserting
 * anything. It prints which plugins the launched activity's bridge holds, the notifications posted
 * by one background run, and the pages staged for the web layer. Device.start runs first and
 * returns the context that is later used for the permission grant and the notification manager.
 * The bridge of the launched activity backs a WebLayer that plays the web side. All server data is
 * set up before configure, so the periodic job has four entries in two subscriptions to page
 * through.
 */
package app.newses;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.newses.host.Device;
import app.newses.host.ReaderServer;
import app.newses.host.WebLayer;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which stands in for Android: the host's part, then Android's
 * launch of MainActivity. Then it acts once as the web layer: background sync against the
 * stand-in server, a run of the periodic job while the app is away, and what it staged.
 * Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    var context = Device.start();
    var launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    var app = Robolectric.buildActivity(MainActivity.class, launch).setup();
    var bridge = app.get().getBridge();
    // Prints the class name or "missing", so a plugin the bridge did not register shows up in the
    // output instead of failing later.
    for (var id : new String[] {"ShareTarget", "BackgroundSync"}) {
      var plugin = bridge.getPlugin(id);
      System.out.println("plugin " + id + ": " + (plugin == null ? "missing" : plugin.getPluginClass().getName()));
    }

    try (var server = new ReaderServer("start-token")) {
      // Read before any data is added, so the syncToken handed to configure starts the sync before
      // every entry set up below.
      var since = server.cursor();
      server.category(1, "Tech");
      server.subscription(10, "Daily news", 1L);
      server.subscription(20, "Weekly digest", null);
      // The arguments are id, subscription, unread and starred, as the 501-entry case in
      // BackgroundSyncTest counts them; entry 4 is read, so it is not a new entry.
      server.entry(1, 10, true, false, "<p>First</p>");
      server.entry(2, 10, true, true, "<p>Second</p>");
      server.entry(3, 20, true, false, "<p>Third</p>");
      server.entry(4, 20, false, false, "<p>Fourth</p>");
      var web = new WebLayer(bridge);
      var strings = new JSONObject()
          .put("title", new JSONObject().put("one", "{n} new entry").put("other", "{n} new entries"))
          .put("lists", new JSONArray().put("{0}").put("{0} and {1}").put("{0}, {1} and {2}"))
          .put("more", "{places} and {n} more").put("channel", "New entries").put("locale", "en");
      // A subscriptionMark of 20 covers both subscriptions above, so entries in either can be
      // counted; title picks "one" or "other" by count, and lists holds one pattern for each
      // number of places up to three.
      web.call("BackgroundSync", "configure", (JSObject) new JSObject().put("enabled", true)
          .put("serverUrl", server.url()).put("token", "start-token").put("profileId", "reader")
          .put("syncToken", since).put("wifiOnly", false)
          .put("notify", new JSONObject().put("subscriptionMark", 20).put("strings", strings)));

      // Without this grant no notification is expected; pausing then makes the app count as away,
      // which is when BackgroundSyncTest expects notifications to be posted.
      shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      app.pause();
      // Runs the periodic job at once instead of waiting for its interval.
      Device.runWork("newses-background-sync");
      for (var shown : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
        System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " | "
            + shown.extras.getString(Notification.EXTRA_TEXT));
      }
      app.resume();
      // take hands over the pages staged for the profile, and the first answer carries them.
      var taken = web.answers(web.call("BackgroundSync", "take", new JSObject().put("profileId", "reader")));
      var pages = taken.get(0).data.getJSONArray("pages");
      for (var index = 0; index < pages.length(); index++) {
        var page = pages.getJSONObject(index);
        // Pages that are not sync pages may have a null since, which prints as a dash.
        System.out.println("page " + page.getString("kind") + " since " + (page.isNull("since") ? "-" : page.getString("since"))
            + ": " + page.getString("body").length() + " bytes");
      }
    }
  }
}
