/*
 * Holds the fields setattr copies onto a record: permissions, size and times in milliseconds.
 * Everything but the PermInfo reference is mutable. It is serializable because its subclass
 * Attributes is stored inside records.
 */
package lip6.pastis;

import java.io.Serializable;

import lip6.pastis.sec.PermInfo;

/**
 * The attributes of an object that setattr changes. Times are in milliseconds.
 */
public class SetAttributes implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Several instances can hold the same PermInfo, as the Attributes constructor shares it.
   */
  private final PermInfo permInfo;
  private long size;
  private long atime;
  private long mtime;

  public SetAttributes(PermInfo permInfo) {
    this.permInfo = permInfo;
  }

  public PermInfo getPermInfo() {
    return permInfo;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getAtime() {
    return atime;
  }

  public void setAtime(long atime) {
    this.atime = atime;
  }

  public long getMtime() {
    return mtime;
  }

  public void setMtime(long mtime) {
    this.mtime = mtime;
  }
}
