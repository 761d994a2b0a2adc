package app.newses.background;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.text.PluralRules;
import android.icu.util.ULocale;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.newses.MainActivity;
import app.newses.R;

import java.util.Objects;

import org.json.JSONObject;

/** Posts the single new-entries notification from the stored wording and the pending summary. */
final class NewEntriesNotifier {
  static final String CHANNEL = "new-entries";
  static final String TARGET = "app.newses.TARGET";
  /**
   * A fixed id, so each show replaces the previous notification rather than adding one.
   */
  private static final int ID = 1;

  private NewEntriesNotifier() {}

  static boolean allowed(Context context) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, only the app-level
    // switch counts.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED)
        && NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  /**
   * Does nothing without permission. With chime false, the update is posted silently.
   */
  static void show(Context context, JSONObject content, NewEntries.Summary summary, boolean chime) {
    if (!allowed(context)) {
      return;
    }
    // The channel is created on every show. Recreating an existing channel only updates its name,
    // so locale changes take effect.
    channel(context, content.optString("channel", "New entries"));
    var plurals = PluralRules.forLocale(ULocale.forLanguageTag(content.optString("locale", "en")));
    Objects.requireNonNull(plurals);
    var text = NotificationText.of(content, summary, plurals::select);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its TARGET
    // with the latest target.
    var open = PendingIntent.getActivity(
        context, 0,
        new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN).putExtra(TARGET, summary.target),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    var notification = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(text.title)
        .setNumber(summary.count) // the pending entry count
        .setContentIntent(open)
        .setAutoCancel(true)
        .setSilent(!chime);
    if (!text.body.isEmpty()) notification.setContentText(text.body).setStyle(new NotificationCompat.BigTextStyle().bigText(text.body));
    NotificationManagerCompat.from(context).notify(ID, notification.build());
  }

  static void cancel(Context context) {
    NotificationManagerCompat.from(context).cancel(ID);
  }

  private static void channel(Context context, String name) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    context.getSystemService(NotificationManager.class)
        .createNotificationChannel(new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
  }
}
