/*
 * Fixes errno 2 for missing names and objects; PastisImpl throws it from child and load.
 */
package lip6.pastis.result;

/**
 * The error of a name or an object that does not exist.
 */
public class EntryNotFoundException extends PastisException {
  private static final long serialVersionUID = 1L;

  public EntryNotFoundException(String message) {
    // Errno 2 is ENOENT on Linux.
    super(message, 2);
  }
}
