// Stand-in for the UnifiedPush connector library's FailedReason.
package org.unifiedpush.android.connector;

/** Why a distributor refused a registration. */
public enum FailedReason {
  /**
   * This is the only reason here, while the library's enum has further reasons.
   */
  INTERNAL_ERROR,
}
