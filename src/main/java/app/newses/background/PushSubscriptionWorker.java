/*
 * Keeps the server's copy of this device's push subscription current as a WorkManager job. It
 * reads the server URL and the decrypted token from shared preferences, then sends a PUT carrying
 * the endpoint and keys when the input data has an endpoint, or a DELETE when it does not. The
 * response status decides whether the job finishes or is retried.
 */
package app.newses.background;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSubscriptionWorker extends Worker {
    public PushSubscriptionWorker(@NonNull Context context,
                                   @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Builds {"endpoint": …, "keys": {"p256dh": …, "auth": …}}, with the two keys nested under
     * "keys" rather than placed at top level.
     */
    static String body(String endpoint, String p256dh, String auth) throws JSONException {
        return new JSONObject()
                .put("endpoint", endpoint)
                .put("keys", new JSONObject()
                        .put("p256dh", p256dh)
                        .put("auth", auth))
                .toString();
    }

    static BackgroundFetch.Response put(BackgroundFetch.Transport transport, String serverUrl,
                                         String token, String body) throws IOException {
        return transport.send("PUT", url(serverUrl), token, body);
    }

    static BackgroundFetch.Response delete(BackgroundFetch.Transport transport, String serverUrl,
                                            String token) throws IOException {
        return transport.send("DELETE", url(serverUrl), token, null);
    }

    /**
     * Strips every trailing slash before appending the path, so "base//" and "base" both become
     * "base/api/v1/push/subscription".
     */
    private static String url(String serverUrl) {
        return serverUrl.replaceAll("/+$", "") + "/api/v1/push/subscription";
    }

    @NonNull
    @Override
    public Result doWork() {
        final SharedPreferences preferences = BackgroundSyncWorker.prefs(getApplicationContext());
        final String serverUrl = preferences.getString("serverUrl", null);
        final String token = TokenVault.read(preferences);
        // With no server or no readable token there is nothing to send, so the job succeeds rather
        // than retrying forever.
        if (serverUrl == null || token == null) return Result.success();
        final Data input = getInputData();
        final String endpoint = input.getString("endpoint");
        try {
            final BackgroundFetch.Response response;
            // A missing "endpoint" key in the input data selects unsubscribe (DELETE).
            if (endpoint == null) response = delete(new HttpTransport(), serverUrl, token);
            else response = put(new HttpTransport(), serverUrl, token, body(endpoint,
                    input.getString("p256dh"), input.getString("auth")));
            // A 401 finishes the job without retrying, since resending the same token would get
            // the same answer.
            if (response.status == 401) return Result.success();
            // Any other client error except 429 is final; for a subscribe it is also recorded
            // through PushRegistration.failed before finishing.
            if (response.status >= 400 && response.status < 500 && response.status != 429) {
                if (endpoint != null) PushRegistration.failed(preferences);
                return Result.success();
            }
            // 2xx succeeds; 3xx, 429 and 5xx fall through to retry, as do network and JSON errors
            // below.
            return response.status < 300 ? Result.success() : Result.retry();
        } catch (IOException | JSONException exception) {
            return Result.retry();
        }
    }
}
