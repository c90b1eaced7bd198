/*
 * Immutable user and group identifiers, serializable because PermInfo holds one inside stored
 * records; checkAccess and setattr compare them with the owner's.
 */
package lip6.pastis.sec;

import java.io.Serializable;

/**
 * The identity of a user: user and group identifiers.
 */
public class Authinfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private final int uid;
  private final int gid;

  public Authinfo(int uid, int gid) {
    this.uid = uid;
    this.gid = gid;
  }

  public int getUid() {
    return uid;
  }

  public int getGid() {
    return gid;
  }
}
