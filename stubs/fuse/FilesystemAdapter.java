// Stand-in for the FUSE-J API, which no registry serves: turns each jnr-fuse callback into the
// Filesystem call, and a FuseException into -errno.
package fuse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jnr.ffi.Pointer;
import jnr.ffi.Runtime;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;
import ru.serce.jnrfuse.struct.Statvfs;
import ru.serce.jnrfuse.struct.Timespec;

/**
 * Hands the jnr-fuse callbacks on to a Filesystem.
 */
final class FilesystemAdapter extends FuseStubFS {
  // The tv_nsec values of utimensat that mean "now" and "keep the time" on Linux.
  private static final long UTIME_NOW = (1L << 30) - 1;
  private static final long UTIME_OMIT = (1L << 30) - 2;

  // A Filesystem call that returns the callback's result.
  private interface Call {
    int run() throws FuseException;
  }

  // A Filesystem call whose callback returns 0.
  private interface Action {
    void run() throws FuseException;
  }

  // The file system that the callbacks reach.
  private final Filesystem fs;

  FilesystemAdapter(Filesystem fs) {
    this.fs = fs;
  }

  // Runs the call, turning a FuseException into -errno.
  private static int call(Call call) {
    try {
      return call.run();
    } catch (FuseException e) {
      return -e.getErrno();
    }
  }

  // Runs the action, returning 0 or -errno.
  private static int run(Action action) {
    return call(() -> {
      action.run();
      return 0;
    });
  }

  @Override
  public int getattr(String path, FileStat stat) {
    return run(() -> {
      FuseStat attr = fs.getattr(path);
      stat.st_mode.set(attr.mode);
      stat.st_uid.set(attr.uid);
      stat.st_gid.set(attr.gid);
      stat.st_nlink.set(attr.nlink);
      stat.st_size.set(attr.size);
      stat.st_blocks.set(attr.blocks);
      stat.st_atim.tv_sec.set(attr.atime);
      stat.st_mtim.tv_sec.set(attr.mtime);
      stat.st_ctim.tv_sec.set(attr.ctime);
    });
  }

  @Override
  public int readdir(String path, Pointer buf, FuseFillDir filler, long offset, FuseFileInfo fi) {
    return run(() -> {
      FuseDirEnt[] entries = fs.getdir(path);
      filler.apply(buf, ".", null, 0);
      filler.apply(buf, "..", null, 0);
      // Each entry gives its file type through the mode.
      for (FuseDirEnt entry : entries) {
        FileStat stat = new FileStat(Runtime.getSystemRuntime());
        stat.st_mode.set(entry.mode);
        filler.apply(buf, entry.name, stat, 0);
      }
    });
  }

  @Override
  public int statfs(String path, Statvfs stbuf) {
    return run(() -> {
      FuseStatfs stats = fs.statfs();
      stbuf.f_bsize.set(stats.blockSize);
      stbuf.f_frsize.set(stats.blockSize);
      stbuf.f_blocks.set(stats.blocks);
      stbuf.f_bfree.set(stats.blocksFree);
      stbuf.f_bavail.set(stats.blocksFree);
      stbuf.f_files.set(stats.files);
      stbuf.f_ffree.set(stats.filesFree);
      stbuf.f_namemax.set(stats.namelen);
    });
  }

  @Override
  public int open(String path, FuseFileInfo fi) {
    return run(() -> fi.fh.set(fs.open(path, fi.flags.get())));
  }

  @Override
  public int read(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
    return call(() -> {
      ByteBuffer data = ByteBuffer.allocate((int) size);
      fs.read(path, fi.fh.get(), data, offset);
      // The buffer's position is the count of bytes read.
      buf.put(0, data.array(), 0, data.position());
      return data.position();
    });
  }

  @Override
  public int write(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
    return call(() -> {
      byte[] bytes = new byte[(int) size];
      buf.get(0, bytes, 0, bytes.length);
      // This stub always passes false for isWritePage, whereas FUSE-J passes true when the write
      // comes from the kernel's page writeback.
      fs.write(path, fi.fh.get(), false, ByteBuffer.wrap(bytes), offset);
      return (int) size;
    });
  }

  @Override
  public int flush(String path, FuseFileInfo fi) {
    return run(() -> fs.flush(path, fi.fh.get()));
  }

  @Override
  public int fsync(String path, int isDataSync, FuseFileInfo fi) {
    return run(() -> fs.fsync(path, fi.fh.get(), isDataSync != 0));
  }

  @Override
  public int release(String path, FuseFileInfo fi) {
    return run(() -> fs.release(path, fi.fh.get(), fi.flags.get()));
  }

  @Override
  public int truncate(String path, long size) {
    return run(() -> fs.truncate(path, size));
  }

  @Override
  public int utimens(String path, Timespec[] times) {
    return run(() -> {
      FuseStat attr = fs.getattr(path);
      fs.utime(path, seconds(times[0], attr.atime), seconds(times[1], attr.mtime));
    });
  }

  // Returns the seconds of the time: now for UTIME_NOW, the kept one for UTIME_OMIT.
  private static int seconds(Timespec time, int kept) {
    long nanos = time.tv_nsec.longValue();
    if (nanos == UTIME_NOW) {
      return (int) (System.currentTimeMillis() / 1000);
    }
    return nanos == UTIME_OMIT ? kept : (int) time.tv_sec.get();
  }

  @Override
  public int chmod(String path, long mode) {
    return run(() -> fs.chmod(path, (int) mode));
  }

  @Override
  public int chown(String path, long uid, long gid) {
    // An id of -1 arrives as 4294967295 and becomes -1 again.
    return run(() -> fs.chown(path, (int) uid, (int) gid));
  }

  @Override
  public int readlink(String path, Pointer buf, long size) {
    return run(() -> {
      byte[] target = fs.readlink(path).getBytes(StandardCharsets.UTF_8);
      // The target and its terminating NUL, cut to the buffer.
      int length = (int) Math.min(target.length, size - 1);
      buf.put(0, target, 0, length);
      buf.putByte(length, (byte) 0);
    });
  }

  @Override
  public int mknod(String path, long mode, long rdev) {
    return run(() -> fs.mknod(path, (int) mode, (int) rdev));
  }

  @Override
  public int mkdir(String path, long mode) {
    return run(() -> fs.mkdir(path, (int) mode));
  }

  @Override
  public int link(String oldpath, String newpath) {
    return run(() -> fs.link(oldpath, newpath));
  }

  @Override
  public int symlink(String oldpath, String newpath) {
    return run(() -> fs.symlink(oldpath, newpath));
  }

  @Override
  public int unlink(String path) {
    return run(() -> fs.unlink(path));
  }

  @Override
  public int rmdir(String path) {
    return run(() -> fs.rmdir(path));
  }

  @Override
  public int rename(String oldpath, String newpath) {
    return run(() -> fs.rename(oldpath, newpath));
  }
}
