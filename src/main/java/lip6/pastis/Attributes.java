/*
 * Extends the settable attributes with the type, link count and change time, which only code in
 * this package assigns; other packages can only read them.
 */
package lip6.pastis;

/**
 * All the attributes of an object. The type is 0 for a file, 1 for a directory and 2 for a
 * symbolic link.
 */
public class Attributes extends SetAttributes {
  private static final long serialVersionUID = 1L;
  // Set by PastisImpl.
  int type;
  int numLinks;
  long ctime;

  // Copies the settable attributes.
  public Attributes(SetAttributes attr) {
    // The PermInfo object is shared with attr, not copied, so a later change to its mode or owner
    // shows through both.
    super(attr.getPermInfo());
    setSize(attr.getSize());
    setAtime(attr.getAtime());
    setMtime(attr.getMtime());
  }

  public int getType() {
    return type;
  }

  public int getNumLinks() {
    return numLinks;
  }

  public long getCtime() {
    return ctime;
  }
}
