/*
 * Wraps one directory entry name for readdir results, without attributes.
 */
package lip6.pastis.result;

import lip6.pastis.Name;

/**
 * An entry of a directory listing.
 */
public class Entry {
  private final Name name;

  public Entry(Name name) {
    this.name = name;
  }

  public Name getName() {
    return name;
  }
}
