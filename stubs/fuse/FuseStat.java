// Stand-in for the FUSE-J API, which no registry serves: the attributes that getattr returns.
package fuse;

/**
 * The attributes of a file; times are in seconds.
 */
public class FuseStat {
  public int mode;
  public int uid;
  public int gid;
  public int nlink;
  public int atime;
  public int mtime;
  public int ctime;
  public int blocks;
  public long size;
}
