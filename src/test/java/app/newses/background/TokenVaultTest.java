/*
 * Checks under Robolectric that TokenVault.read returns what TokenVault.write stored, and returns
 * null once the "token" entry holds a value with no colon.
 */
package app.newses.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.newses.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenVaultTest {
  @Test
  public void tokenRoundTripsAndAValueWithoutAColonReadsAsNone() throws Exception {
    var prefs = Device.start().getSharedPreferences("vault", Context.MODE_PRIVATE);
    TokenVault.write(prefs, "secret");
    assertEquals("secret", TokenVault.read(prefs));
    // Written straight into the store, bypassing write, so read meets a value it did not produce
    // itself.
    prefs.edit().putString("token", "plain").apply();
    assertNull(TokenVault.read(prefs));
  }
}
