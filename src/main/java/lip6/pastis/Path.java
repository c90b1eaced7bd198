/*
 * Wraps a path string; toString returns it, as readlink and symlink use it.
 */
package lip6.pastis;

/**
 * A path, such as the target of a symbolic link.
 */
public class Path {
  private final String path;

  public Path(String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    return path;
  }
}
