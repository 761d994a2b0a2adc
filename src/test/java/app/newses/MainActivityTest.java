/*
 * Checks how MainActivity passes its launch intent and later intents to its two plugins, as seen
 * from a WebLayer over the activity's bridge. Device.start runs before each test. launch builds
 * the activity with a given intent and a new WebLayer. listen registers a listener and returns its
 * callback id, which later yields the events delivered to it.
 */
package app.newses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.newses.host.Device;
import app.newses.host.WebLayer;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> app;
  private WebLayer web;

  @Before
  public void start() {
    Device.start();
  }

  private void launch(Intent intent) {
    // setup() takes the activity through its start lifecycle, so the intent given here acts as the
    // launch intent.
    app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    web = new WebLayer(app.get().getBridge());
  }

  /**
   * The returned callback id is what web.answers reads events from.
   */
  private String listen(String plugin, String event) throws Exception {
    return web.call(plugin, "addListener", new JSObject().put("eventName", event));
  }

  @Test
  public void startHoldsBothPlugins() {
    launch(new Intent(Intent.ACTION_MAIN));
    assertNotNull(app.get().getBridge().getPlugin("ShareTarget"));
    assertNotNull(app.get().getBridge().getPlugin("BackgroundSync"));
  }

  private static Intent share(String type, String text) {
    return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)
        .putExtra(Intent.EXTRA_SUBJECT, "About");
  }

  @Test
  public void sharedTextReachesTheWebLayerCut() throws Exception {
    launch(share("text/plain", "x".repeat(9000)));
    // The listener is added only after launch, yet it still gets the launch share, so the share is
    // held until someone listens.
    var events = web.answers(listen("ShareTarget", "share"));
    assertEquals(1, events.size());
    // 9000 characters go in and 8192 come out, so the shared text is cut to that length.
    assertEquals(8192, events.get(0).data.getString("text").length());
    assertEquals("About", events.get(0).data.getString("subject"));
  }

  @Test
  public void emptyOrOtherSharesGiveNothing() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    var callback = listen("ShareTarget", "share");
    // Neither an empty text nor a type other than text/plain produces an event.
    app.newIntent(share("text/plain", ""));
    app.newIntent(share("text/html", "<b>x</b>"));
    assertTrue(web.answers(callback).isEmpty());
  }

  @Test
  public void notificationTargetNavigates() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    var callback = listen("BackgroundSync", "navigate");
    // A target with a second path segment, /f12/x, yields no event, while /f12 reaches the
    // listener unchanged.
    app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("app.newses.TARGET", "/f12/x"));
    assertTrue(web.answers(callback).isEmpty());
    app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("app.newses.TARGET", "/f12"));
    assertEquals("/f12", web.answers(callback).get(0).data.getString("target"));
  }
}
