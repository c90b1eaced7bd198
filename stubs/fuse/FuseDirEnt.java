// Stand-in for the FUSE-J API, which no registry serves: one entry that getdir returns.
package fuse;

/**
 * A directory entry: its name and its file mode.
 */
public class FuseDirEnt {
  public String name;
  public int mode;
}
