// Stand-in for the UnifiedPush connector library's PushEndpoint.
package org.unifiedpush.android.connector.data;

/** An endpoint the distributor gave, with the keys that messages to it are encrypted for. */
public final class PushEndpoint {
  private final String url;
  private final PublicKeySet pubKeySet;

  public PushEndpoint(String url, PublicKeySet pubKeySet) {
    this.url = url;
    this.pubKeySet = pubKeySet;
  }

  public String getUrl() {
    return url;
  }

  public PublicKeySet getPubKeySet() {
    return pubKeySet;
  }
}
