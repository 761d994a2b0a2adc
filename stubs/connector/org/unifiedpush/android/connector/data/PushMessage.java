// Stand-in for the UnifiedPush connector library's PushMessage.
package org.unifiedpush.android.connector.data;

/** A message from the distributor; decrypted only when the registration's keys opened it. */
public final class PushMessage {
  /**
   * Only the success flag is kept here, unlike the library's PushMessage, which also holds the
   * message bytes.
   */
  private final boolean decrypted;

  public PushMessage(boolean decrypted) {
    this.decrypted = decrypted;
  }

  public boolean getDecrypted() {
    return decrypted;
  }
}
