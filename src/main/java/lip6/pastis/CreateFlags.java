/*
 * Carries only whether creation must fail on an existing name; PastisImpl.mknod passes it on as
 * the exclusive switch.
 */
package lip6.pastis;

/**
 * How an object is created: exclusive creation fails when the name exists.
 */
public class CreateFlags {
  private final boolean exclusive;

  // The verifier of an exclusive creation is not used.
  public CreateFlags(boolean exclusive, byte[] verifier) {
    this.exclusive = exclusive;
  }

  public boolean isExclusive() {
    return exclusive;
  }
}
