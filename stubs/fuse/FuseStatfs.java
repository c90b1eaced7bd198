// Stand-in for the FUSE-J API, which no registry serves: the statistics that statfs returns.
package fuse;

/**
 * The statistics of a file system.
 */
public class FuseStatfs {
  public int blockSize;
  public int namelen;
  public int blocks;
  public int blocksFree;
  public int files;
  public int filesFree;
}
