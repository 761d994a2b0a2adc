package app.newses.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.function.Consumer;

import kotlin.Unit;

import org.unifiedpush.android.connector.UnifiedPush;
import org.unifiedpush.android.connector.data.ResolvedDistributor;

/** Registers with a UnifiedPush distributor and hands the endpoint to PushSubscriptionWorker for
    upload. */
final class PushRegistration {
  static final String INSTANCE = "default";
  /**
   * Time allowed before renewing an answered registration.
   */
  static final long RENEW_MS = 24L * 60 * 60 * 1_000;
  /**
   * Shorter wait for a registration with no endpoint yet.
   */
  static final long UNANSWERED_MS = 10L * 60 * 1_000;
  private static final String UPLOAD = "newses-push-subscription";

  private PushRegistration() {}

  /** An unanswered registration is renewable on a short window rather than a day. */
  static boolean needsRegistering(String key, String distributor, String registeredKey,
      String registeredDistributor, String endpoint, String state, long registeredAt, long now) {
    // Key and distributor must be non-null. A stored value that is null or different always
    // re-registers.
    if (!key.equals(registeredKey) || !distributor.equals(registeredDistributor)) return true;
    // a failed registration is retried immediately
    if ("failed".equals(state)) return true;
    // With registeredAt t and no endpoint, t+11min re-registers. With an endpoint, it waits until
    // past t+24h.
    if (endpoint == null && now - registeredAt > UNANSWERED_MS) return true;
    return now - registeredAt > RENEW_MS;
  }

  private static String distributor(Context context) {
    // An acknowledged distributor takes precedence over one only saved.
    var saved = UnifiedPush.getAckDistributor(context);
    if (saved == null) saved = UnifiedPush.getSavedDistributor(context);
    if (saved != null) return saved;
    // otherwise take and save the default distributor, if one resolves
    var resolved = UnifiedPush.resolveDefaultDistributor(context);
    if (resolved instanceof ResolvedDistributor.Found found) {
      var name = found.getPackageName();
      UnifiedPush.saveDistributor(context, name);
      return name;
    }
    return null;
  }

  /** Registers, re-registers or re-uploads the endpoint as needed; a null key stops push. */
  static void update(Context context, SharedPreferences prefs, String key, String profileId) {
    if (key == null) {
      stop(context, prefs);
      return;
    }
    var distributor = distributor(context);
    // Only the key is stored, so a later update call or a choice of distributor registers it.
    if (distributor == null) { // no distributor available yet
      prefs.edit().putString("pushKey", key).apply();
      return;
    }
    var endpoint = prefs.getString("pushEndpoint", null);
    if (needsRegistering(key, distributor, prefs.getString("pushKey", null),
        prefs.getString("pushDistributor", null), endpoint,
        prefs.getString("pushState", null), prefs.getLong("pushRegisteredAt", 0),
        System.currentTimeMillis())) {
      register(context, prefs, key, distributor);
    } else if (endpoint != null && !profileId.equals(prefs.getString("pushProfile", null))) {
      upload(context, prefs); // only the profile changed: re-upload the existing endpoint
    }
  }

  /**
   * State is written before UnifiedPush.register so Settings shows "registering", even when no
   * callback comes.
   */
  private static void register(
      Context context, SharedPreferences prefs, String key, String distributor) {
    var edit = prefs.edit()
        .putString("pushKey", key).putString("pushDistributor", distributor)
        .putString("pushState", "registering")
        .putLong("pushRegisteredAt", System.currentTimeMillis()); // the renewal clock starts here
    // The endpoint is dropped on a key or distributor change. Until a new one arrives, the short
    // renewal window applies.
    if (!key.equals(prefs.getString("pushKey", null))
        || !distributor.equals(prefs.getString("pushDistributor", null))) edit.remove("pushEndpoint");
    edit.apply();
    try {
      UnifiedPush.register(context, INSTANCE, "Newses", key);
    } catch (RuntimeException noDistributor) {
      prefs.edit().putString("pushState", "failed").apply();
    }
  }

  static void endpoint(
      Context context, SharedPreferences prefs, String url, String p256dh, String auth) {
    // Stored before upload and reschedule, which both read these preferences.
    prefs.edit().putString("pushEndpoint", url).putString("pushP256dh", p256dh)
        .putString("pushAuth", auth).putString("pushState", "pushed").apply();
    upload(context, prefs);
    BackgroundSyncWorker.schedule(context, prefs);
  }

  private static void upload(Context context, SharedPreferences prefs) {
    // The profile is recorded when the upload is enqueued, not when it succeeds.
    prefs.edit().putString("pushProfile", prefs.getString("profileId", null)).apply();
    enqueue(context, prefs, new Data.Builder()
        .putString("endpoint", prefs.getString("pushEndpoint", null))
        .putString("p256dh", prefs.getString("pushP256dh", null))
        .putString("auth", prefs.getString("pushAuth", null))
        .build());
  }

  // A fresh registration supersedes an in-flight upload, because its input was captured then.
  private static void enqueue(Context context, SharedPreferences prefs, Data input) {
    var request = new OneTimeWorkRequest.Builder(PushSubscriptionWorker.class)
        .setInputData(input)
        .setConstraints(BackgroundSyncWorker.constraints(prefs, false))
        .build();
    // REPLACE on a unique name cancels any pending upload in favour of this one.
    WorkManager.getInstance(context)
        .enqueueUniqueWork(UPLOAD, ExistingWorkPolicy.REPLACE, request);
  }

  static void unregistered(Context context, SharedPreferences prefs) {
    var wasRegistered = prefs.getString("pushEndpoint", null) != null;
    forget(prefs);
    // An upload with empty input is enqueued only when an endpoint had been held.
    if (wasRegistered) enqueue(context, prefs, Data.EMPTY);
    BackgroundSyncWorker.schedule(context, prefs); // reschedule without push
  }

  /** Deletes the server-side push subscription while the login is still held. */
  static void leave(SharedPreferences prefs, String serverUrl, String token) {
    // Runs the delete synchronously on the calling thread. pushProfile is cleared whether or not
    // the delete succeeds.
    if (prefs.getString("pushEndpoint", null) == null || serverUrl == null || token == null) return;
    try {
      PushSubscriptionWorker.delete(new HttpTransport(), serverUrl, token);
    } catch (IOException ignored) {
      // best effort; a failed delete is not retried
    }
    prefs.edit().remove("pushProfile").apply();
  }

  /** Tears push down entirely. */
  static void stop(Context context, SharedPreferences prefs) {
    // Nothing to tear down, so repeated stops do nothing.
    if (prefs.getString("pushKey", null) == null && prefs.getString("pushDistributor", null) == null) return;
    // Must run before forget, because leave needs pushEndpoint still stored.
    leave(prefs, prefs.getString("serverUrl", null), TokenVault.read(prefs));
    UnifiedPush.unregister(context, INSTANCE);
    forget(prefs);
    prefs.edit().remove("pushKey").remove("pushDistributor").apply();
  }

  private static void forget(SharedPreferences prefs) {
    prefs.edit().remove("pushEndpoint").remove("pushP256dh").remove("pushAuth")
        .remove("pushProfile").remove("pushState").remove("pushRegisteredAt").apply();
  }

  static void failed(SharedPreferences prefs) {
    prefs.edit().putString("pushState", "failed").apply();
  }

  /** The push state for Settings, with the distributor's label once one is chosen. */
  static JSObject status(Context context, SharedPreferences prefs) {
    var result = new JSObject();
    if (!prefs.getBoolean("enabled", false) || prefs.getString("pushKey", null) == null) {
      result.put("state", "off");
    } else {
      var distributor = UnifiedPush.getAckDistributor(context);
      if (distributor == null) distributor = UnifiedPush.getSavedDistributor(context);
      if (distributor == null) {
        result.put("state", UnifiedPush.resolveDefaultDistributor(context)
            instanceof ResolvedDistributor.NoneAvailable ? "none" : "choose");
      } else {
        result.put("distributor", label(context, distributor));
        if ("failed".equals(prefs.getString("pushState", null))) {
          result.put("state", "failed");
        } else {
          result.put("state", prefs.getString("pushEndpoint", null) == null ? "registering" : "pushed");
        }
      }
    }
    return result;
  }

  private static String label(Context context, String packageName) {
    var packages = context.getPackageManager();
    try {
      return packages.getApplicationLabel(packages.getApplicationInfo(packageName, 0)).toString();
    } catch (PackageManager.NameNotFoundException gone) {
      // A distributor that is no longer installed is shown by its package name.
      return packageName;
    }
  }

  /** Lets the user pick a distributor, registers the held key with it, then runs `settled`. */
  static void choose(Activity activity, SharedPreferences prefs, Runnable settled) {
    Consumer<String> bind = distributor -> {
      var key = prefs.getString("pushKey", null);
      if (distributor != null && key != null) register(activity, prefs, key, distributor);
      settled.run();
    };
    UnifiedPush.tryPickDistributor(activity, success -> {
      if (success) {
        // read back the distributor that was saved
        bind.accept(UnifiedPush.getSavedDistributor(activity));
      } else {
        pickFromList(activity, bind);
      }
      return Unit.INSTANCE;
    });
  }

  private static void pickFromList(Activity activity, Consumer<String> bind) {
    var candidates = UnifiedPush.getDistributors(activity);
    if (candidates.isEmpty()) {
      // With no distributor installed, settled still runs.
      bind.accept(null);
      return;
    }
    var labels = candidates.stream().map(packageName -> label(activity, packageName)).toArray(String[]::new);
    // the dialog has to be shown on the UI thread
    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
        .setItems(labels, (dialog, which) -> {
          var packageName = candidates.get(which);
          UnifiedPush.saveDistributor(activity, packageName);
          bind.accept(packageName);
        })
        .setOnCancelListener(dialog -> bind.accept(null))
        .show());
  }
}
