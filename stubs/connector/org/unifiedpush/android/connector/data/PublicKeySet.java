// Stand-in for the UnifiedPush connector library's PublicKeySet.
package org.unifiedpush.android.connector.data;

/** The registration's public P-256 key and auth secret, base64url without padding (RFC 8291). */
public final class PublicKeySet {
  private final String pubKey;
  private final String auth;

  public PublicKeySet(String pubKey, String auth) {
    this.pubKey = pubKey;
    this.auth = auth;
  }

  public String getPubKey() {
    return pubKey;
  }

  public String getAuth() {
    return auth;
  }
}
