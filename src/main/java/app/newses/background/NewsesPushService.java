package app.newses.background;

import org.unifiedpush.android.connector.FailedReason;
import org.unifiedpush.android.connector.PushService;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

/** Receives UnifiedPush endpoints, messages and unregistrations. */
public class NewsesPushService extends PushService {

  @Override
  public void onNewEndpoint(PushEndpoint endpoint, String instance) {
    var context = getApplicationContext();
    var prefs = BackgroundSyncWorker.prefs(context);
    var keys = endpoint.getPubKeySet();
    // Without a key set, or with background sync disabled, the endpoint is not stored and the
    // registration counts as failed.
    if (keys == null || !prefs.getBoolean("enabled", false)) {
      PushRegistration.failed(prefs);
      return;
    }
    PushRegistration.endpoint(context, prefs, endpoint.getUrl(), keys.getPubKey(), keys.getAuth());
  }

  @Override
  public void onMessage(PushMessage message, String instance) {
    // The message content is never read. A decrypted message only triggers a sync, and only while
    // sync is enabled.
    if (message.getDecrypted()) {
      var context = getApplicationContext();
      if (BackgroundSyncWorker.prefs(context).getBoolean("enabled", false)) {
        BackgroundSyncWorker.runSoon(context);
      }
    }
  }

  @Override
  public void onRegistrationFailed(FailedReason reason, String instance) {
    PushRegistration.failed(BackgroundSyncWorker.prefs(getApplicationContext()));
  }

  @Override
  public void onUnregistered(String instance) {
    var context = getApplicationContext();
    PushRegistration.unregistered(context, BackgroundSyncWorker.prefs(context));
  }
}
