/*
 * Connects the web layer to the background sync job. configure stores or wipes the server URL,
 * profile, cursor, token and notification settings in the worker's preferences, then updates the
 * push registration and schedules the worker; take hands over pages the worker staged. Resume and
 * pause toggle a static flag the worker checks before notifying, and resume also cancels the
 * new-entries notification and marks its record seen under the shared NEW_ENTRIES lock. A
 * notification tap arrives as an intent whose target route is checked and forwarded as a navigate
 * event.
 */
package app.newses.background;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web layer's side of background sync: it hands the server configuration
 * to native code and collects what a run staged while the UI was gone.
 */
@CapacitorPlugin(
    name = "BackgroundSync",
    permissions = {
        @Permission(strings = { "android.permission.POST_NOTIFICATIONS" }, alias = "notifications"),
    }
)
public class BackgroundSyncPlugin extends Plugin {

    /** Set when the app resumes, cleared when it pauses. */
    private static volatile boolean foreground;

    // Read from worker threads; volatile makes the latest resume or pause visible there.
    static boolean inForeground() {
        return foreground;
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        foreground = true;
        Context context = getContext();
        SharedPreferences prefs = BackgroundSyncWorker.prefs(context);
        synchronized (BackgroundSyncWorker.NEW_ENTRIES) {
            // The app is on screen, so the new-entries notification goes.
            NewEntriesNotifier.cancel(context);
            // Read and write under the same lock, or a worker run that lands
            // between them re-posts a notification we just cancelled.
            NewEntries entries = NewEntries.from(prefs.getString("newEntries", null));
            entries.seen();
            try {
                prefs.edit().putString("newEntries", entries.toJson()).apply();
            } catch (JSONException error) {
                // A record that cannot be serialised is dropped rather than left unmarked.
                prefs.edit().remove("newEntries").apply();
            }
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // With the flag cleared, later worker runs may post notifications again.
        foreground = false;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // A null intent or one without a target is ignored.
        String target = intent == null ? null : intent.getStringExtra(NewEntriesNotifier.TARGET);
        // Only targets shaped like a known route are passed on.
        if (target == null || !TARGET.matcher(target).matches()) {
            return;
        }
        // Swapping in a plain main intent keeps the same tap from being handled twice.
        getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        JSObject payload = new JSObject();
        payload.put("target", target);
        // Retained, so a tap that launches the app still reaches a listener that registers later.
        notifyListeners("navigate", payload, true);
    }

    // matches() needs the whole string: /all, /f12 and /c3 pass, while /f12/x and /fx do not.
    private static final Pattern TARGET = Pattern.compile("/(all|[fc]\\d+)");

    @PluginMethod
    public void configure(PluginCall call) {
        Context context = getContext();
        SharedPreferences prefs = BackgroundSyncWorker.prefs(context);
        // A missing or null enabled value counts as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        String serverUrl = call.getString("serverUrl");
        String token = call.getString("token");
        String profileId = call.getString("profileId");

        // Any missing field disables sync entirely instead of keeping a partial setup.
        if (!enabled || serverUrl == null || token == null || profileId == null) {
            BackgroundSyncWorker.cancel(context);
            PushRegistration.stop(context, prefs);
            // Disabling also drops everything staged on disk.
            BackgroundSyncWorker.forgetNew(context, prefs);
            // clear() wipes every key in this preferences file, including the cursor and profile.
            prefs.edit().clear().apply();
            BackgroundSyncWorker.staged(context, null).clear();
            call.resolve();
            return;
        }

        String syncToken = call.getString("syncToken");
        // A different profile or cursor makes staged pages and the new-entries
        // record stale.
        boolean sameProfile = profileId.equals(prefs.getString("profileId", null));
        // Staged pages survive only when the profile is unchanged and the syncToken is either
        // absent or equal to the stored one.
        if (!sameProfile || (syncToken != null && !syncToken.equals(prefs.getString("syncToken", null)))) {
            BackgroundSyncWorker.staged(context, null).clear();
            BackgroundSyncWorker.forgetNew(context, prefs);
        }
        if (!sameProfile) {
            // Leaves push with the old server URL and the old token, read before the new token
            // overwrites it below.
            PushRegistration.leave(prefs, prefs.getString("serverUrl", null), TokenVault.read(prefs));
        }
        try {
            // If the token cannot be stored, the call rejects before the notification settings and
            // the new configuration are written.
            TokenVault.write(prefs, token);
        } catch (GeneralSecurityException error) {
            call.reject("Could not keep the token", error);
            return;
        }
        try {
            handOverNew(context, prefs, call.getObject("notify"));
        } catch (JSONException error) {
            call.reject("Could not read the notification settings", error);
            return;
        }
        // Wi-Fi only is the default when the caller does not say.
        boolean wifiOnly = Boolean.TRUE.equals(call.getBoolean("wifiOnly", true));
        prefs.edit()
            .putBoolean("enabled", true)
            .putBoolean("wifiOnly", wifiOnly)
            .putString("profileId", profileId)
            .putString("serverUrl", serverUrl)
            .putString("syncToken", syncToken)
            .apply();
        // Registration first, scheduling second: which cadence WorkManager runs
        // depends on whether an endpoint exists by the time it is scheduled.
        PushRegistration.update(context, prefs, call.getString("pushKey"), profileId);
        BackgroundSyncWorker.schedule(context, prefs);
        call.resolve();
    }

    @PluginMethod
    public void pushStatus(PluginCall call) {
        // Reports the push state from the stored preferences.
        call.resolve(PushRegistration.status(getContext(), BackgroundSyncWorker.prefs(getContext())));
    }

    @PluginMethod
    public void choosePushService(PluginCall call) {
        Context context = getContext();
        SharedPreferences prefs = BackgroundSyncWorker.prefs(context);
        // Without an activity or a stored push key, no chooser is shown and the current status is
        // returned at once.
        if (getActivity() == null || prefs.getString("pushKey", null) == null) {
            call.resolve(PushRegistration.status(context, prefs));
            return;
        }
        // The call stays pending until the chooser's callback resolves it with the updated status.
        PushRegistration.choose(getActivity(), prefs, () -> call.resolve(PushRegistration.status(context, prefs)));
    }

    /**
     * Stores the notification settings and hands the new-entries record over
     * to them. Without strings, notifications are turned off.
     */
    private static void handOverNew(Context context, SharedPreferences prefs, JSONObject notify) throws JSONException {
        // A settings object without strings turns notifications off and drops the record.
        if (notify == null || notify.optJSONObject("strings") == null) {
            BackgroundSyncWorker.forgetNew(context, prefs);
            prefs.edit().putBoolean("notify", false).remove("strings").apply();
            return;
        }
        synchronized (BackgroundSyncWorker.NEW_ENTRIES) {
            NewEntries previous = NewEntries.from(prefs.getString("newEntries", null));
            // The record is read, handed over and written back under the same lock the worker
            // holds while updating it.
            previous.handOver(notify);
            // Drop any notification posted under the old settings.
            NewEntriesNotifier.cancel(context);
            prefs
                .edit()
                .putBoolean("notify", true)
                .putString("strings", notify.getJSONObject("strings").toString())
                .putString("newEntries", previous.toJson())
                .apply();
        }
    }

    @PluginMethod
    public void notificationAccess(PluginCall call) {
        // The system prompt is only shown when the caller asks for it.
        boolean ask = Boolean.TRUE.equals(call.getBoolean("ask", false));
        // The runtime prompt exists only on Android 13 and later; older versions go straight to
        // reporting the state.
        if (ask && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationAnswered");
            return;
        }
        resolveAccess(call);
    }

    @PermissionCallback
    private void notificationAnswered(PluginCall call) {
        resolveAccess(call);
    }

    private void resolveAccess(PluginCall call) {
        Context context = getContext();
        String state;
        // Reports granted when notifications can be posted, prompt when Android 13+ can still ask,
        // and denied otherwise.
        if (NewEntriesNotifier.allowed(context)) {
            state = "granted";
        } else if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED &&
            getPermissionState("notifications") != PermissionState.DENIED
        ) {
            state = "prompt";
        } else {
            state = "denied";
        }
        JSObject result = new JSObject();
        result.put("state", state);
        call.resolve(result);
    }

    @PluginMethod
    public void take(PluginCall call) {
        JSArray pages = new JSArray();
        try {
            String profileId = call.getString("profileId");
            // A read failure rejects the whole call, so no partial list of pages is returned.
            for (JSONObject page : BackgroundSyncWorker.staged(getContext(), null).take(profileId)) {
                pages.put(page);
            }
        } catch (IOException error) {
            call.reject("Could not read what the background job fetched", error);
            return;
        }
        JSObject result = new JSObject();
        result.put("pages", pages);
        call.resolve(result);
    }
}
