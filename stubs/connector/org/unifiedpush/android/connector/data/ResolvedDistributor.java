// Stand-in for the UnifiedPush connector library's ResolvedDistributor (the served versions lack it).
package org.unifiedpush.android.connector.data;

/** What resolving the default distributor found. */
public abstract class ResolvedDistributor {
  private ResolvedDistributor() {}

  /** One distributor, to be used without asking. */
  public static final class Found extends ResolvedDistributor {
    private final String packageName;

    public Found(String packageName) {
      this.packageName = packageName;
    }

    public String getPackageName() {
      return packageName;
    }
  }

  /** No distributor is installed. */
  public static final class NoneAvailable extends ResolvedDistributor {}

  /** Several are installed and the user has to pick one. */
  public static final class ToSelect extends ResolvedDistributor {}
}
