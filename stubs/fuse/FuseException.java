// Stand-in for the FUSE-J API, which no registry serves: the error a Filesystem operation throws.
package fuse;

/**
 * An error of a FUSE operation, carrying the errno returned to the kernel.
 */
public class FuseException extends Exception {
  private static final long serialVersionUID = 1L;
  // The errno value returned to the kernel.
  private int errno;

  public FuseException(String message) {
    super(message);
  }

  // Sets the errno value and returns this exception.
  public FuseException initErrno(int errno) {
    this.errno = errno;
    return this;
  }

  public int getErrno() {
    return errno;
  }
}
