// Stand-in for the FUSE-J API, which no registry serves: the file-system operations that
// lip6.pastis.fuse.FuseInterface implements, called by FilesystemAdapter.
package fuse;

import java.nio.ByteBuffer;

/**
 * The operations of a file system mounted through FUSE.
 */
public interface Filesystem {
  FuseStatfs statfs() throws FuseException;

  FuseStat getattr(String path) throws FuseException;

  void utime(String path, int atime, int mtime) throws FuseException;

  void chmod(String path, int mode) throws FuseException;

  void chown(String path, int uid, int gid) throws FuseException;

  long open(String path, int flags) throws FuseException;

  void read(String path, long descriptor, ByteBuffer data, long offset) throws FuseException;

  void write(String path, long descriptor, boolean isWritePage, ByteBuffer data, long offset)
      throws FuseException;

  void flush(String path, long descriptor) throws FuseException;

  void fsync(String path, long descriptor, boolean isDataSync) throws FuseException;

  void release(String path, long descriptor, int flags) throws FuseException;

  void truncate(String path, long size) throws FuseException;

  FuseDirEnt[] getdir(String path) throws FuseException;

  String readlink(String path) throws FuseException;

  void mknod(String path, int mode, int rdev) throws FuseException;

  void mkdir(String path, int mode) throws FuseException;

  void link(String entry, String link) throws FuseException;

  void symlink(String entry, String link) throws FuseException;

  void unlink(String path) throws FuseException;

  void rmdir(String path) throws FuseException;

  void rename(String from, String to) throws FuseException;
}
