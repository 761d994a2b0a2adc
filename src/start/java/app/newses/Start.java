package app.newses;

import android.content.Intent;

import app.newses.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which stands in for Android: the host's part, then Android's
 * launch of MainActivity. Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Device.start();
    var launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    var bridge = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getBridge();
    for (var id : new String[] {"ShareTarget", "BackgroundSync"}) {
      var plugin = bridge.getPlugin(id);
      System.out.println("plugin " + id + ": " + (plugin == null ? "missing" : plugin.getPluginClass().getName()));
    }
  }
}
