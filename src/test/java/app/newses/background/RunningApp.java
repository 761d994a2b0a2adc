/*
 * Base for the background tests. Before each test it starts the device, opens a ReaderServer with
 * token "secret", keeps the starting cursor in since, launches MainActivity from a main intent and
 * wraps its bridge in a WebLayer. After each test it closes the server. Subclasses read job state
 * through work and call plugin methods through call.
 */
package app.newses.background;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.newses.MainActivity;
import app.newses.host.Device;
import app.newses.host.ReaderServer;
import app.newses.host.WebLayer;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app as Android starts it, the web layer that calls it, and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
  protected Application context;
  protected ReaderServer server;
  protected String since;
  protected ActivityController<MainActivity> app;
  protected WebLayer web;

  @Before
  public void start() throws Exception {
    context = Device.start();
    server = new ReaderServer("secret");
    // Read before any entry is added, so it marks the start of the server's data.
    since = server.cursor();
    app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    web = new WebLayer(app.get().getBridge());
  }

  @After
  public void stop() {
    server.close();
  }

  /** The latest job enqueued under a unique name, or null. */
  protected WorkInfo work(String name) throws Exception {
    var infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    // The last item of the list is taken as the latest, and an empty list gives null.
    return infos.isEmpty() ? null : infos.get(infos.size() - 1);
  }

  /** Calls a BackgroundSync method and gives what it resolved with. */
  protected JSONObject call(String method, JSObject options) throws Exception {
    // Only the first answer is read, which suits methods that resolve once.
    var answers = web.answers(web.call("BackgroundSync", method, options));
    // Fails the test when the plugin rejects, so callers only ever see resolved data.
    assertNull(answers.get(0).error);
    return answers.get(0).data;
  }
}
