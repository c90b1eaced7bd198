/*
 * Carries an errno alongside the message; callers read it with getErrno to tell failures apart, as
 * the test helper does.
 */
package lip6.pastis.result;

/**
 * An error of the file-system layer, with its Linux errno value.
 */
public class PastisException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int errno;

  public PastisException(String message, int errno) {
    super(message);
    this.errno = errno;
  }

  public int getErrno() {
    return errno;
  }
}
