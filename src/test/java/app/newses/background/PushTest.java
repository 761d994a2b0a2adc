/*
 * Exercises push setup through the RunningApp harness, with Distributor objects playing installed
 * push distributors. configure with a pushKey turns push on, and pushStatus reports off, none,
 * choose, registering, pushed or failed. A distributor's answer gives an endpoint, and running the
 * upload job sends it to the server. registered chains these steps in order: install a
 * distributor, configure, take its answer, run the upload job. The last test calls
 * PushRegistration.needsRegistering directly to pin its time windows.
 */
package app.newses.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;

import androidx.work.WorkInfo;

import app.newses.host.Device;
import app.newses.host.Distributor;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 to 13 as the web layer and the distributor start them, against the stand-in server. */
public class PushTest extends RunningApp {
  /**
   * Unique work name of the job that puts or deletes the push subscription on the server.
   */
  private static final String UPLOAD = "newses-push-subscription";

  private JSONObject configure(String profileId) throws Exception {
    return call("configure", (JSObject) new JSObject().put("enabled", true).put("serverUrl", server.url())
        .put("token", "secret").put("profileId", profileId).put("syncToken", server.cursor())
        .put("wifiOnly", false).put("pushKey", "vapid-key"));
  }

  private String state() throws Exception {
    return call("pushStatus", new JSObject()).getString("state");
  }

  /**
   * Period of the background sync job in minutes; it changes while push is registered.
   */
  private long interval() throws Exception {
    return TimeUnit.MILLISECONDS.toMinutes(work("newses-background-sync").getPeriodicityInfo().getRepeatIntervalMillis());
  }

  private Distributor registered() throws Exception {
    var distributor = new Distributor(context, "org.example.distributor", "Example push");
    configure("p1");
    distributor.answer();
    Device.runWork(UPLOAD);
    return distributor;
  }

  @Test
  public void statusFollowsSettingsAndDistributors() throws Exception {
    // No settings gives off, a push key with no distributor gives none, and two distributors give
    // choose, which a second configure keeps.
    assertEquals("off", state());
    configure("p1");
    assertEquals("none", state());
    new Distributor(context, "org.example.one", "One");
    new Distributor(context, "org.example.two", "Two");
    assertEquals("choose", state());
    configure("p1");
    assertEquals("choose", state());
  }

  @Test
  public void choosingFromSeveralSavesAndRegistersThePickedOne() throws Exception {
    var one = new Distributor(context, "org.example.one", "One");
    var two = new Distributor(context, "org.example.two", "Two");
    configure("p1");
    // choosePushService opens a list dialog and answers only after a pick; item 1 is Two.
    var callback = web.call("BackgroundSync", "choosePushService", new JSObject());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Two", dialog.getListView().getAdapter().getItem(1));
    shadowOf(dialog).clickOnItem(1);
    var status = web.answers(callback).get(0).data;
    assertEquals("registering", status.getString("state"));
    assertEquals("Two", status.getString("distributor"));
    one.answer();
    two.answer();
    assertEquals("pushed", state());
  }

  @Test
  public void choosingWithOneDistributorOrNoKey() throws Exception {
    // Without settings choosing says off, without a distributor none, and with exactly one it
    // resolves at once as registering with it, without a dialog.
    assertEquals("off", call("choosePushService", new JSObject()).getString("state"));
    configure("p1");
    assertEquals("none", call("choosePushService", new JSObject()).getString("state"));
    new Distributor(context, "org.example.one", "One");
    var status = call("choosePushService", new JSObject());
    assertEquals("registering", status.getString("state"));
    assertEquals("One", status.getString("distributor"));
  }

  @Test
  public void registrationUploadsTheEndpointAndUnregistrationDeletesIt() throws Exception {
    var distributor = registered();
    assertEquals("pushed", state());
    var subscription = server.pushSubscription();
    // The server holds the endpoint the distributor handed out and a p256dh key of 65 bytes, the
    // size of an uncompressed P-256 public key.
    assertTrue(subscription.getString("endpoint").startsWith("http://127.0.0.1/push/"));
    assertEquals(65, Base64.decode(subscription.getJSONObject("keys").getString("p256dh"),
        Base64.URL_SAFE).length);
    // While push is registered the sync job runs every 240 minutes instead of 30.
    assertEquals(240, interval());

    // Unregistering makes the next upload run delete the server subscription and puts the period
    // back to 30 minutes.
    distributor.unregisterAll();
    Device.runWork(UPLOAD);
    assertNull(server.pushSubscription());
    assertEquals(30, interval());
  }

  @Test
  public void anotherProfileDeletesTheOldSubscriptionFirstAndDisablingTearsDown() throws Exception {
    registered();
    // Switching profile sends the DELETE during configure itself, and the upload job then PUTs the
    // new subscription.
    configure("p2");
    var requests = server.requests();
    assertEquals("DELETE /api/v1/push/subscription", requests.get(requests.size() - 1));
    Device.runWork(UPLOAD);
    assertEquals("PUT /api/v1/push/subscription", server.requests().get(server.requests().size() - 1));
    assertTrue(server.pushSubscription() != null);

    // Disabling removes the server subscription without running the upload job.
    call("configure", new JSObject().put("enabled", false));
    assertNull(server.pushSubscription());
    assertEquals("off", state());
  }

  @Test
  public void refusedRegistrationOrUploadShowsFailed() throws Exception {
    var distributor = new Distributor(context, "org.example.distributor", "Example push");
    // A refusing distributor makes registration fail; after an accepted registration, a 403 on the
    // upload also ends in failed.
    distributor.refuse(true);
    configure("p1");
    distributor.answer();
    assertEquals("failed", state());

    distributor.refuse(false);
    configure("p1");
    distributor.answer();
    server.refuseNext(403);
    Device.runWork(UPLOAD);
    assertEquals("failed", state());
  }

  @Test
  public void aMessageForTheRegistrationSyncsWhileEnabled() throws Exception {
    var distributor = registered();
    var subscription = server.pushSubscription();
    var endpoint = subscription.getString("endpoint");
    var keys = subscription.getJSONObject("keys");
    var content = "new entries".getBytes(StandardCharsets.UTF_8);
    // A message sealed with an auth secret other than the uploaded one enqueues no pushed-sync
    // job.
    distributor.push(endpoint, keys.getString("p256dh"), "AAAAAAAAAAAAAAAAAAAAAA", content);
    assertNull(work("newses-pushed-sync"));

    // With the uploaded keys the message enqueues newses-pushed-sync, and running that job starts
    // a sync request.
    distributor.push(endpoint, keys.getString("p256dh"), keys.getString("auth"), content);
    var before = server.requests().size();
    Device.runWork("newses-pushed-sync");
    assertTrue(server.requests().get(before).startsWith("GET /api/v1/sync?limit=500&since="));
  }

  @Test
  public void uploadOutcomesByStatus() throws Exception {
    registered();
    var prefs = BackgroundSyncWorker.prefs(context);
    // 429 and 503 leave the upload job enqueued to run again.
    for (var status : new int[] {429, 503}) {
      configure("p" + status);
      server.refuseNext(status);
      Device.runWork(UPLOAD);
      assertEquals(WorkInfo.State.ENQUEUED, work(UPLOAD).getState());
    }
    // 401 ends the upload job as succeeded and leaves the stored pushState at pushed.
    configure("p401");
    server.refuseNext(401);
    Device.runWork(UPLOAD);
    assertEquals(WorkInfo.State.SUCCEEDED, work(UPLOAD).getState());
    assertEquals("pushed", prefs.getString("pushState", null));
  }

  @Test
  public void reRegisteringWaitsForItsWindow() {
    // A changed key or distributor, or a failed state, re-registers at once. With no endpoint, a
    // registering state is redone only after UNANSWERED_MS, and a pushed one only after RENEW_MS;
    // at exactly either limit it still waits.
    long now = 100_000_000L;
    assertTrue(PushRegistration.needsRegistering("k2", "d", "k", "d", "e", "pushed", now, now));
    assertTrue(PushRegistration.needsRegistering("k", "d2", "k", "d", "e", "pushed", now, now));
    assertTrue(PushRegistration.needsRegistering("k", "d", "k", "d", "e", "failed", now, now));
    assertFalse(PushRegistration.needsRegistering("k", "d", "k", "d", null, "registering", now, now + PushRegistration.UNANSWERED_MS));
    assertTrue(PushRegistration.needsRegistering("k", "d", "k", "d", null, "registering", now, now + PushRegistration.UNANSWERED_MS + 1));
    assertFalse(PushRegistration.needsRegistering("k", "d", "k", "d", "e", "pushed", now, now + PushRegistration.RENEW_MS));
    assertTrue(PushRegistration.needsRegistering("k", "d", "k", "d", "e", "pushed", now, now + PushRegistration.RENEW_MS + 1));
  }
}
