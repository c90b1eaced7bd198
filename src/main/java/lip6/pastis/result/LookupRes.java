/*
 * Pairs the handle found by lookup with a copy of its attributes, so callers get both without a
 * second call.
 */
package lip6.pastis.result;

import lip6.pastis.Attributes;
import lip6.pastis.Handle;

/**
 * The result of a lookup: the object found and its attributes.
 */
public class LookupRes {
  private final Handle handle;
  private final Attributes attr;

  public LookupRes(Handle handle, Attributes attr) {
    this.handle = handle;
    this.attr = attr;
  }

  public Handle getHandle() {
    return handle;
  }

  public Attributes getAttr() {
    return attr;
  }
}
