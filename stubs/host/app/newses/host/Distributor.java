// Stand-in for a UnifiedPush distributor: another app with its own push server, which can't be
// had here. It is installed in Robolectric's package manager with a receiver for REGISTER, answers
// what the connector sent it through the connector's broadcasts (a new endpoint on this machine,
// a refusal, an unregistration), and delivers messages that an app server encrypted for a
// registration's keys (RFC 8291).
package app.newses.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.crypto.tink.apps.webpush.WebPushHybridEncrypt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.unifiedpush.android.connector.ConnectorReceiver;
import org.unifiedpush.android.connector.UnifiedPush;

public final class Distributor {
  private final Application context;
  private final String packageName;
  /** Endpoint of each registered token. */
  private final Map<String, String> endpoints = new LinkedHashMap<>();
  private int answered;
  private boolean refusing;

  public Distributor(Application context, String packageName, String label) {
    this.context = context;
    this.packageName = packageName;
    var application = new ApplicationInfo();
    application.packageName = packageName;
    application.nonLocalizedLabel = label;
    var receiver = new ActivityInfo();
    receiver.name = packageName + ".RegisterReceiver";
    receiver.packageName = packageName;
    receiver.applicationInfo = application;
    var info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = application;
    var packages = shadowOf(context.getPackageManager());
    packages.installPackage(info);
    var resolved = new ResolveInfo();
    resolved.activityInfo = receiver;
    packages.addResolveInfoForIntent(new Intent(UnifiedPush.ACTION_REGISTER), resolved);
  }

  /** Whether registrations are refused from now on. */
  public void refuse(boolean refusing) {
    this.refusing = refusing;
  }

  /** Answers what was sent to it since the last answer, then lets the app's services run. */
  public void answer() throws Exception {
    var sent = shadowOf(context).getBroadcastIntents();
    for (; answered < sent.size(); answered++) {
      var intent = sent.get(answered);
      if (!packageName.equals(intent.getPackage())) continue;
      var token = intent.getStringExtra("token");
      if (UnifiedPush.ACTION_REGISTER.equals(intent.getAction())) {
        if (refusing) {
          context.sendBroadcast(message(ConnectorReceiver.REGISTRATION_FAILED, token));
        } else {
          endpoints.putIfAbsent(token, "http://127.0.0.1/push/" + packageName + "/" + token);
          context.sendBroadcast(message(ConnectorReceiver.NEW_ENDPOINT, token).putExtra("endpoint", endpoints.get(token)));
        }
      } else if (UnifiedPush.ACTION_UNREGISTER.equals(intent.getAction()) && endpoints.remove(token) != null) {
        context.sendBroadcast(message(ConnectorReceiver.UNREGISTERED, token));
      }
    }
    Device.runServices();
  }

  /** Ends every registration on the distributor's side. */
  public void unregisterAll() throws Exception {
    for (var token : endpoints.keySet()) context.sendBroadcast(message(ConnectorReceiver.UNREGISTERED, token));
    endpoints.clear();
    Device.runServices();
  }

  /** Encrypts a message for the keys of a subscription (base64url) and delivers it to its endpoint. */
  public void push(String endpoint, String p256dh, String auth, byte[] content) throws Exception {
    var flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    var encrypted = new WebPushHybridEncrypt.Builder()
        .withAuthSecret(Base64.decode(auth, flags))
        .withRecipientPublicKey(Base64.decode(p256dh, flags))
        .build()
        .encrypt(content, null);
    for (var entry : endpoints.entrySet()) {
      // A message for an endpoint that no token holds is dropped without any reply, whereas a push
      // server answers such a request with an error status.
      if (entry.getValue().equals(endpoint)) context.sendBroadcast(message(ConnectorReceiver.MESSAGE, entry.getKey()).putExtra("bytes", encrypted));
    }
    Device.runServices();
  }

  private Intent message(String action, String token) {
    return new Intent(action).setPackage(context.getPackageName()).putExtra("token", token);
  }
}
