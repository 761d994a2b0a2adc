// Stand-in for the UnifiedPush connector library's UnifiedPush API (the served versions lack
// resolveDefaultDistributor and tryPickDistributor): finds distributors, keeps the chosen one and
// each registration's token and RFC 8291 keys, and talks to the distributor by broadcast.
package org.unifiedpush.android.connector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.crypto.tink.apps.webpush.WebPushHybridDecrypt;
import com.google.crypto.tink.subtle.EllipticCurves;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.unifiedpush.android.connector.data.PublicKeySet;
import org.unifiedpush.android.connector.data.PushMessage;
import org.unifiedpush.android.connector.data.ResolvedDistributor;

public final class UnifiedPush {
  /** What a distributor's receiver listens to. */
  public static final String ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER";
  public static final String ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER";
  private static final int URL_SAFE = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

  private UnifiedPush() {}

  private static SharedPreferences store(Context context) {
    return context.getSharedPreferences("unifiedpush.connector", Context.MODE_PRIVATE);
  }

  /** The installed packages with a receiver for REGISTER. */
  public static List<String> getDistributors(Context context) {
    var found = new ArrayList<String>();
    for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_REGISTER), 0)) {
      var name = info.activityInfo.packageName;
      if (!name.equals(context.getPackageName()) && !found.contains(name)) found.add(name);
    }
    return found;
  }

  public static String getSavedDistributor(Context context) {
    return store(context).getString("distributor", null);
  }

  /** The saved distributor once it has answered with an endpoint. */
  public static String getAckDistributor(Context context) {
    return store(context).getBoolean("acknowledged", false) ? getSavedDistributor(context) : null;
  }

  public static void saveDistributor(Context context, String packageName) {
    if (packageName.equals(getSavedDistributor(context))) return;
    store(context).edit().putString("distributor", packageName).remove("acknowledged").apply();
  }

  public static ResolvedDistributor resolveDefaultDistributor(Context context) {
    var distributors = getDistributors(context);
    if (distributors.isEmpty()) return new ResolvedDistributor.NoneAvailable();
    if (distributors.size() == 1) return new ResolvedDistributor.Found(distributors.get(0));
    return new ResolvedDistributor.ToSelect();
  }

  /** Saves the default distributor and answers true, or answers false when none resolves. */
  public static void tryPickDistributor(Context context, Function1<Boolean, Unit> picked) {
    var resolved = resolveDefaultDistributor(context);
    if (resolved instanceof ResolvedDistributor.Found found) saveDistributor(context, found.getPackageName());
    picked.invoke(resolved instanceof ResolvedDistributor.Found);
  }

  /** Asks the saved distributor for an endpoint; the instance keeps its token and keys. */
  public static void register(Context context, String instance, String messageForDistributor, String vapid) {
    var distributor = getSavedDistributor(context);
    if (distributor == null) throw new IllegalStateException("No distributor saved");
    var token = store(context).getString(instance + ".token", null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      try {
        var generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        var pair = generator.generateKeyPair();
        var auth = new byte[16];
        new SecureRandom().nextBytes(auth);
        store(context).edit().putString(instance + ".token", token).putString("token." + token, instance)
            .putString(instance + ".public", encode(pair.getPublic().getEncoded()))
            .putString(instance + ".private", encode(pair.getPrivate().getEncoded()))
            .putString(instance + ".auth", encode(auth)).apply();
      } catch (GeneralSecurityException error) {
        throw new IllegalStateException(error);
      }
    }
    context.sendBroadcast(new Intent(ACTION_REGISTER).setPackage(distributor)
        .putExtra("token", token).putExtra("application", context.getPackageName())
        .putExtra("message", messageForDistributor).putExtra("vapid", vapid));
  }

  /** Tells the distributor and forgets the instance, so its answer is not passed on. */
  public static void unregister(Context context, String instance) {
    var token = store(context).getString(instance + ".token", null);
    var distributor = getSavedDistributor(context);
    if (token != null && distributor != null) {
      context.sendBroadcast(new Intent(ACTION_UNREGISTER).setPackage(distributor).putExtra("token", token));
    }
    forget(context, instance);
  }

  static String instance(Context context, String token) {
    return token == null ? null : store(context).getString("token." + token, null);
  }

  static void forget(Context context, String instance) {
    var token = store(context).getString(instance + ".token", null);
    store(context).edit().remove(instance + ".token").remove("token." + token).remove(instance + ".public")
        .remove(instance + ".private").remove(instance + ".auth").remove("distributor").remove("acknowledged")
        .apply();
  }

  static PublicKeySet acknowledge(Context context, String instance) {
    store(context).edit().putBoolean("acknowledged", true).apply();
    try {
      var key = publicKey(context, instance);
      var point = EllipticCurves.pointEncode(
          EllipticCurves.CurveType.NIST_P256, EllipticCurves.PointFormatType.UNCOMPRESSED, key.getW());
      return new PublicKeySet(Base64.encodeToString(point, URL_SAFE), Base64.encodeToString(auth(context, instance), URL_SAFE));
    } catch (GeneralSecurityException error) {
      return null;
    }
  }

  /** Opens an RFC 8291 message with the instance's keys. */
  static PushMessage decrypt(Context context, String instance, byte[] message) {
    try {
      var decrypt = new WebPushHybridDecrypt.Builder()
          .withAuthSecret(auth(context, instance))
          .withRecipientPublicKey(publicKey(context, instance))
          .withRecipientPrivateKey((ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(
              new PKCS8EncodedKeySpec(decode(store(context).getString(instance + ".private", "")))))
          .build();
      // The opened plaintext is thrown away and only success is reported, whereas the library
      // hands the app the message content as well.
      decrypt.decrypt(message, null);
      return new PushMessage(true);
    } catch (GeneralSecurityException | RuntimeException error) {
      return new PushMessage(false);
    }
  }

  private static ECPublicKey publicKey(Context context, String instance) throws GeneralSecurityException {
    return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(decode(store(context).getString(instance + ".public", ""))));
  }

  private static byte[] auth(Context context, String instance) {
    return decode(store(context).getString(instance + ".auth", ""));
  }

  private static String encode(byte[] value) {
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  private static byte[] decode(String value) {
    return Base64.decode(value, Base64.NO_WRAP);
  }
}
