/*
 * Wraps one directory entry name; toString returns it unchanged for use as a map key.
 */
package lip6.pastis;

/**
 * The name of an entry in a directory.
 */
public class Name {
  private final String name;

  public Name(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
