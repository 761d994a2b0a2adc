/*
 * Stores the sync token in shared preferences encrypted with AES-GCM under a key held in the
 * Android keystore, created on first use. The string written pairs the IV with the ciphertext so
 * read can rebuild the cipher.
 */
package app.newses.background;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TokenVault {
    private static final String ALIAS = "newses-background-sync";
    private static final String KEY = "token";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private TokenVault() { }

    /**
     * The keystore-backed cipher picks a fresh IV on each init, which is why it is read back from
     * the cipher and saved beside the ciphertext.
     */
    static void write(SharedPreferences preferences, String token) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key());
        final byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // Stored as "<base64 iv>:<base64 ciphertext>".
        preferences.edit()
                .putString(KEY, encode(cipher.getIV()) + ":" + encode(ciphertext))
                .apply();
    }

    /**
     * Returns null for a missing value, a value without a colon, or any crypto failure, such as a
     * key that was deleted.
     */
    static String read(SharedPreferences preferences) {
        final String stored = preferences.getString(KEY, null);
        if (stored == null) return null;
        // The limit of 2 splits only at the first colon; Base64 output never contains one.
        final String[] parts = stored.split(":", 2);
        if (parts.length != 2) return null;
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The 128-bit tag length has to match the one used when the token was encrypted.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, decode(parts[0])));
            return new String(cipher.doFinal(decode(parts[1])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException exception) {
            return null;
        }
    }

    static void clear(SharedPreferences preferences) {
        preferences.edit().remove(KEY).apply();
    }

    /**
     * Reuses the key stored under ALIAS and otherwise generates it, so write and read share one
     * key.
     */
    private static SecretKey key() throws GeneralSecurityException {
        try {
            final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes no load stream; null just initialises it.
            store.load(null);
            if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        } catch (IOException exception) {
            throw new GeneralSecurityException(exception);
        }
        // The key can only be used for GCM encryption and decryption with no padding, matching
        // TRANSFORMATION.
        final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }
}
