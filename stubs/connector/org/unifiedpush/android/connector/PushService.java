// Stand-in for the UnifiedPush connector library's PushService: turns the distributor's answers,
// relayed by ConnectorReceiver, into the four callbacks.
package org.unifiedpush.android.connector;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

public abstract class PushService extends Service {
  /** The action the app's service is declared with. */
  public static final String ACTION = "org.unifiedpush.android.connector.PUSH_EVENT";
  static final String EVENT = "event";

  public abstract void onNewEndpoint(PushEndpoint endpoint, String instance);

  public abstract void onMessage(PushMessage message, String instance);

  public abstract void onRegistrationFailed(FailedReason reason, String instance);

  public abstract void onUnregistered(String instance);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // An answer for a token that is no longer registered is dropped.
    var instance = intent == null ? null : UnifiedPush.instance(this, intent.getStringExtra("token"));
    if (instance != null) {
      switch (intent.getStringExtra(EVENT)) {
        case ConnectorReceiver.NEW_ENDPOINT:
          onNewEndpoint(new PushEndpoint(intent.getStringExtra("endpoint"), UnifiedPush.acknowledge(this, instance)), instance);
          break;
        case ConnectorReceiver.MESSAGE:
          onMessage(UnifiedPush.decrypt(this, instance, intent.getByteArrayExtra("bytes")), instance);
          break;
        case ConnectorReceiver.REGISTRATION_FAILED:
          onRegistrationFailed(FailedReason.INTERNAL_ERROR, instance);
          break;
        case ConnectorReceiver.UNREGISTERED:
          UnifiedPush.forget(this, instance);
          onUnregistered(instance);
          break;
        default:
          break;
      }
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
