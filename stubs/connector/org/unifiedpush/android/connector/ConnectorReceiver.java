// Stand-in for the UnifiedPush connector library's receiver: passes a distributor's broadcast on
// to the app's PushService.
package org.unifiedpush.android.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectorReceiver extends BroadcastReceiver {
  public static final String NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT";
  public static final String REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED";
  public static final String UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED";
  public static final String MESSAGE = "org.unifiedpush.android.connector.MESSAGE";

  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(new Intent(intent).setAction(PushService.ACTION).setPackage(context.getPackageName())
        .putExtra(PushService.EVENT, intent.getAction()));
  }
}
