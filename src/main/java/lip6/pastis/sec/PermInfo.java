/*
 * Holds an object's mode bits and owner, both mutable. The owner is one Authinfo that setAuthinfo
 * replaces whole, so uid and gid always change together, and getUid and getGid read through it.
 */
package lip6.pastis.sec;

import java.io.Serializable;

/**
 * The permissions of an object: its mode bits and its owner.
 */
public class PermInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private int mode;
  private Authinfo authinfo;

  public PermInfo(int mode, Authinfo authinfo) {
    this.mode = mode;
    this.authinfo = authinfo;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getUid() {
    return authinfo.getUid();
  }

  public int getGid() {
    return authinfo.getGid();
  }

  public void setAuthinfo(Authinfo authinfo) {
    this.authinfo = authinfo;
  }
}
