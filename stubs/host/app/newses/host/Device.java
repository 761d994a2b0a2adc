// The host's part that Android does on a device and Robolectric leaves to its caller: the
// keystore, a WebView package, WorkManager's start, running the jobs it has queued once their
// constraints and period are met, and running the services that were asked for.
package app.newses.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class Device {
  private Device() {}

  public static Application start() {
    Application application = RuntimeEnvironment.getApplication();
    // Each Robolectric sandbox loads its own classes, so the provider is put in anew.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
    // Every run reports this same WebView package and version, where a device reports the WebView
    // that is actually installed.
    var webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    WorkManagerTestInitHelper.initializeTestWorkManager(application,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    return application;
  }

  /** Runs the enqueued jobs of a unique name once, as if their constraints and period were met. */
  public static void runWork(String name) throws Exception {
    var driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
    for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosForUniqueWork(name).get()) {
      if (info.getState() != WorkInfo.State.ENQUEUED) continue;
      driver.setAllConstraintsMet(info.getId());
      driver.setInitialDelayMet(info.getId());
      if (info.getPeriodicityInfo() != null) driver.setPeriodDelayMet(info.getId());
    }
    ShadowLooper.idleMainLooper();
  }

  /** Delivers pending broadcasts, then runs each service that was started. */
  @SuppressWarnings("unchecked")
  public static void runServices() throws Exception {
    ShadowLooper.idleMainLooper();
    Application application = RuntimeEnvironment.getApplication();
    for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
      var info = application.getPackageManager().resolveService(intent, 0).serviceInfo;
      var type = (Class<? extends Service>) Class.forName(info.name);
      // Each start builds a new service instance, gives it start id 1 and destroys it straight
      // after. Android instead keeps a started service running until it stops itself and numbers
      // each start.
      Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy();
      ShadowLooper.idleMainLooper();
    }
  }
}
