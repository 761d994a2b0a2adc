package app.newses.background;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The periodic background job.
 *
 * It pulls new entries with an authenticated sync and stages the responses
 * for the app to read later. The job does nothing when it is not configured.
 */
public class BackgroundSyncWorker extends Worker {

    /**
     * Unique name of the periodic job; schedule() and cancel() both rely on it.
     */
    static final String WORK = "newses-background-sync";

    /** A separate unique name, so a one-off run does not displace the periodic job. */
    private static final String PUSHED_WORK = "newses-pushed-sync";

    /** Polling interval without a push endpoint. */
    private static final long INTERVAL_MINUTES = 30;

    /** Interval while a push endpoint is registered. */
    private static final long PUSHED_INTERVAL_MINUTES = 240;

    /** Guards reading and writing the new-entries record. */
    static final Object NEW_ENTRIES = new Object();

    public BackgroundSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("newses-background-sync", Context.MODE_PRIVATE);
    }

    /** Staged pages for the given profile, capped at 8 MiB. */
    static StagedPages staged(Context context, String profileId) {
        return new StagedPages(new File(context.getFilesDir(), "background-sync"), StagedPages.MAX_BYTES, profileId);
    }

    /**
     * The network type follows the Wi-Fi-only setting; the battery condition
     * is up to the caller.
     */
    static Constraints constraints(SharedPreferences prefs, boolean batteryNotLow) {
        // Wi-Fi only maps to UNMETERED, which admits any unmetered network.
        return new Constraints.Builder()
            .setRequiredNetworkType(prefs.getBoolean("wifiOnly", true) ? NetworkType.UNMETERED : NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(batteryNotLow)
            .build();
    }

    static void schedule(Context context, SharedPreferences prefs) {
        // Poll less often while a push endpoint is registered.
        long minutes =
            prefs.getString("pushEndpoint", null) != null ? PUSHED_INTERVAL_MINUTES : INTERVAL_MINUTES;
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackgroundSyncWorker.class, minutes, TimeUnit.MINUTES)
            .setConstraints(constraints(prefs, true))
            .build();
        // UPDATE changes the existing job's interval and constraints in place instead of adding a
        // second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK);
        // Both names are cancelled, so a queued one-off run cannot sync after disabling.
        WorkManager.getInstance(context).cancelUniqueWork(PUSHED_WORK);
    }

    /**
     * Starts one sync soon, as a one-off job beside the periodic one.
     */
    static void runSoon(Context context) {
        // Honour the user's network constraint.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackgroundSyncWorker.class)
            .setConstraints(constraints(prefs(context), false))
            .build();
        // APPEND_OR_REPLACE queues behind a running one-off job instead of cancelling it, and
        // replaces a failed or cancelled chain.
        WorkManager.getInstance(context).enqueueUniqueWork(PUSHED_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = prefs(context);
        String serverUrl = prefs.getString("serverUrl", null);
        String syncToken = prefs.getString("syncToken", null);
        String token = TokenVault.read(prefs);

        // An unconfigured run reports success so WorkManager does not retry it.
        if (!prefs.getBoolean("enabled", false) || serverUrl == null || syncToken == null || token == null) {
            return Result.success();
        }

        List<JSONObject> sawNew = new ArrayList<>();
        try {
            HttpTransport transport = new HttpTransport();
            StagedPages staged = staged(context, prefs.getString("profileId", null));
            // Collect each sync page for the new-entries notification.
            BackgroundFetch.Result result = new BackgroundFetch(
                transport,
                staged,
                serverUrl,
                token,
                read -> sawNew.add(read)
            ).run(syncToken);
            // Saved for every outcome; SIGNED_OUT carries the starting cursor, so it stays
            // unchanged.
            prefs.edit().putString("syncToken", result.syncToken).apply();
            if (result.outcome != BackgroundFetch.Outcome.SIGNED_OUT) {
                // Pages read before a sign-out are not counted for the notification.
                notifyNew(context, prefs, sawNew);
            }

            switch (result.outcome) {
                case DONE:
                    return Result.success();
                case RETRY:
                    return Result.retry();
                case SIGNED_OUT:
                    TokenVault.clear(prefs);
                    // Nothing staged under a dead session is kept.
                    staged(context, null).clear();
                    // Nor the new-entries record built under it.
                    forgetNew(context, prefs);
                    return Result.success();
            }
        } catch (IOException error) {
            // Network errors and malformed responses are retried, and the cursor reached in this
            // run is not saved.
            return Result.retry();
        }
        return Result.success();
    }

    /**
     * Adds this run's sync pages to the new-entries record and shows, updates
     * or clears the notification accordingly.
     */
    private static void notifyNew(Context context, SharedPreferences prefs, List<JSONObject> read) {
        if (!prefs.getBoolean("notify", false)) {
            return;
        }
        // A list the user can see already shows it.
        if (BackgroundSyncPlugin.inForeground()) {
            return;
        }
        // Read and write under the same lock handleOnResume() cancels the
        // notification under.
        synchronized (NEW_ENTRIES) {
            try {
                NewEntries entries = NewEntries.from(prefs.getString("newEntries", null));
                for (JSONObject object : read) {
                    entries.read(object);
                }
                NewEntries.Summary summary = entries.summary();
                // No summary counts as zero new entries.
                int count = summary != null ? summary.count : 0;

                // Nothing new left: clear a notification a past run posted.
                if (count == 0) {
                    NewEntriesNotifier.cancel(context);
                } else if (count != entries.shown()) {
                    String strings = prefs.getString("strings", null);
                    if (strings != null) {
                        NewEntriesNotifier.show(context, new JSONObject(strings), summary, count > entries.shown());
                    }
                }
                // Stored even when zero, so the next run compares against what was last shown.
                entries.shown(count);
                prefs.edit().putString("newEntries", entries.toJson()).apply();
            } catch (JSONException ignored) {
                // A malformed record or strings bundle skips this run's notification.
            }
        }
    }

    /** Clears the new-entries record and its notification. */
    static void forgetNew(Context context, SharedPreferences prefs) {
        synchronized (NEW_ENTRIES) {
            NewEntriesNotifier.cancel(context);
            // Cancel and removal share the lock, so a running notifyNew cannot re-post from the
            // old record.
            prefs.edit().remove("newEntries").apply();
        }
    }
}
