/*
 * Wraps the attributes from getattr; PastisImpl hands it a copy, never the stored record's own.
 */
package lip6.pastis.result;

import lip6.pastis.Attributes;

/**
 * The result of getattr: the attributes of an object.
 */
public class GetattrRes {
  private final Attributes attr;

  public GetattrRes(Attributes attr) {
    this.attr = attr;
  }

  public Attributes getAttr() {
    return attr;
  }
}
