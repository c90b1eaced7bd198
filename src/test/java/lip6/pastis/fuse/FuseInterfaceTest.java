/*
 * Exercises FuseInterface over a real PastisImpl on a one-node simulated network, rebuilt before
 * each test, so every test starts from the root alone. Helpers open, act and release through the
 * FUSE calls the way a mounted client would, and errno turns an expected failure of either layer
 * into its errno value. The last test calls PastisImpl directly as users other than root to check
 * the mode bits.
 */
package lip6.pastis.fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fuse.FuseDirEnt;
import fuse.FuseException;
import fuse.FuseStat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import lip6.pastis.Handle;
import lip6.pastis.Name;
import lip6.pastis.PastisImpl;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.Authinfo;
import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryNetwork;

import org.junit.Before;
import org.junit.Test;

/**
 * The FUSE operations, on the parts joined as FuseMount.main joins them. Run as root.
 */
public class FuseInterfaceTest {
  // An operation that should fail.
  private interface Call {
    void run() throws Exception;
  }

  private PastryNetwork network;
  private PastisImpl pastis;
  private FuseInterface fs;

  @Before
  public void mount() throws Exception {
    // A single node that joins in the calling thread, so it is ready before PastisImpl is built.
    network = new PastryNetwork(1);
    network.run(false);
    network.waitUntilReady();
    pastis = new PastisImpl(network.getPastNode(0));
    fs = new FuseInterface(pastis, network.getPastryNode(0));
  }

  // Returns the errno of the failed call.
  private static int errno(Call call) throws Exception {
    // Both FUSE and layer exceptions carry an errno; any other exception propagates and fails the
    // test.
    try {
      call.run();
    } catch (FuseException e) {
      return e.getErrno();
    } catch (PastisException e) {
      return e.getErrno();
    }
    fail("no error");
    // Never reached, since fail throws.
    return 0;
  }

  // Writes the text at the offset through a descriptor, then releases it.
  private void write(String path, String text, long offset) throws Exception {
    // Flags 1 open write-only; release ends the open before the next step reads.
    long descriptor = fs.open(path, 1);
    fs.write(path, descriptor, false, ByteBuffer.wrap(text.getBytes()), offset);
    fs.flush(path, descriptor);
    fs.release(path, descriptor, 1);
  }

  private static String read(FuseInterface in, String path) throws Exception {
    long descriptor = in.open(path, 0);
    ByteBuffer data = ByteBuffer.allocate(64);
    in.read(path, descriptor, data, 0);
    in.release(path, descriptor, 0);
    // The buffer's position after reading is the number of bytes read, at most 64.
    return new String(data.array(), 0, data.position());
  }

  private String[] names(String path) throws Exception {
    return Arrays.stream(fs.getdir(path)).map(entry -> entry.name).toArray(String[]::new);
  }

  @Test
  public void statfsShowsTheOptionsAndTheRoot() throws Exception {
    PastisConfiguration config = PastisConfiguration.getInstance();
    // Only the root is stored on the single node, and its record fits in one block, so one block
    // and one object are in use.
    assertEquals(config.getBlockSize(), fs.statfs().blockSize);
    assertEquals(config.getBlocks() - 1, fs.statfs().blocksFree);
    assertEquals(config.getFiles() - 1, fs.statfs().filesFree);
  }

  @Test
  public void getattrOfTheRootAndTheDynamicLibraries() throws Exception {
    FuseStat root = fs.getattr("/");
    // 0x4000 marks a directory; initialize gave the root mode 0777 and it starts with 2 links.
    assertEquals(0x4000 | 0777, root.mode);
    assertEquals(2, root.nlink);
    fs.mknod("/libc.so.6", 0100644, 0);
    assertEquals(2, errno(() -> fs.getattr("/libc.so.6")));
  }

  @Test
  public void mknodMkdirAndGetdir() throws Exception {
    fs.mknod("/f", 0100640, 0);
    fs.mkdir("/d", 0750);
    FuseDirEnt[] entries = fs.getdir("/");
    // getdir follows the TreeMap's name order, so d comes before f; 0x8000 marks a regular file.
    assertEquals("d", entries[0].name);
    assertEquals(0x4000 | 0750, entries[0].mode);
    assertEquals(0x8000 | 0640, entries[1].mode);
    // The root's 2 links plus one for the subdirectory d.
    assertEquals(3, fs.getattr("/").nlink);
    // mknod leaves an existing file as it is.
    write("/f", "kept", 0);
    // Non-exclusive creation keeps the data written above.
    fs.mknod("/f", 0100644, 0);
    assertEquals("kept", read(fs, "/f"));
    // Errno 17 is EEXIST on Linux.
    assertEquals(17, errno(() -> fs.mkdir("/d", 0755)));
  }

  @Test
  public void dataIsStoredByCloseAndFsync() throws Exception {
    fs.mknod("/f", 0100644, 0);
    write("/f", "hello", 0);
    write("/f", "!", 7);
    // Writing "!" at 7 zero-fills offsets 5 and 6, making 8 bytes.
    assertEquals("hello\0\0!", read(fs, "/f"));
    assertEquals(8, fs.getattr("/f").size);
    // fsync stores the data while the file stays open: another instance reads it from PAST.
    long descriptor = fs.open("/f", 2);
    fs.write("/f", descriptor, false, ByteBuffer.wrap("J".getBytes()), 0);
    // A second PastisImpl has its own open-file table, so it sees only what PAST holds.
    FuseInterface other = new FuseInterface(new PastisImpl(network.getPastNode(0)),
                                            network.getPastryNode(0));
    // The "J" is still only in fs's open record.
    assertEquals("hello\0\0!", read(other, "/f"));
    fs.fsync("/f", descriptor, false);
    assertEquals("Jello\0\0!", read(other, "/f"));
  }

  @Test
  public void truncateUtimeChmodAndChown() throws Exception {
    fs.mknod("/f", 0100644, 0);
    write("/f", "hello", 0);
    fs.truncate("/f", 2);
    // Truncating "hello" to 2 keeps "he".
    assertEquals("he", read(fs, "/f"));
    fs.utime("/f", 1000, 2000);
    // setattr stores only the 0600 part; the file type is reported separately through getattr.
    fs.chmod("/f", 0100600);
    // chgrp hands -1 for the uid, which is kept.
    fs.chown("/f", 12, 34);
    fs.chown("/f", -1, 56);
    FuseStat stat = fs.getattr("/f");
    // Expected atime, mtime, mode, uid and gid: uid 12 survives the second chown.
    assertArrayEquals(new int[] {1000, 2000, 0x8000 | 0600, 12, 56},
        new int[] {stat.atime, stat.mtime, stat.mode, stat.uid, stat.gid});
    // Errno 21 is EISDIR on Linux.
    assertEquals(21, errno(() -> fs.truncate("/", 5)));
  }

  @Test
  public void symlinkReadlinkAndLink() throws Exception {
    fs.symlink("../target", "/l");
    assertEquals("../target", fs.readlink("/l"));
    // 0xa000 marks a link; links are created with mode 0777.
    assertEquals(0xa000 | 0777, fs.getattr("/l").mode);
    // Errno 22 is EINVAL on Linux.
    assertEquals(22, errno(() -> fs.readlink("/")));
    // Errno 38 is ENOSYS on Linux.
    assertEquals(38, errno(() -> fs.link("/l", "/h")));
  }

  @Test
  public void unlinkAndRmdir() throws Exception {
    fs.mkdir("/d", 0755);
    fs.mknod("/d/f", 0100644, 0);
    // Errno 39 is ENOTEMPTY, 21 EISDIR and 20 ENOTDIR on Linux.
    assertEquals(39, errno(() -> fs.rmdir("/d")));
    assertEquals(21, errno(() -> fs.unlink("/d")));
    assertEquals(20, errno(() -> fs.rmdir("/d/f")));
    fs.unlink("/d/f");
    fs.rmdir("/d");
    assertEquals(0, fs.getdir("/").length);
    assertEquals(2, fs.getattr("/").nlink);
    // Only the root record remains; the file and the directory were reclaimed from PAST.
    assertEquals(1, network.getPastNode(0).storedObjects());
  }

  @Test
  public void renameWithinAndAcrossDirectories() throws Exception {
    fs.mkdir("/a", 0755);
    fs.mkdir("/b", 0755);
    fs.mknod("/a/f", 0100644, 0);
    write("/a/f", "f", 0);
    fs.mknod("/a/g", 0100644, 0);
    // Within one directory, over an existing file.
    fs.rename("/a/f", "/a/g");
    // Replacing g dropped g's old object; f's data now sits under the name g.
    assertArrayEquals(new String[] {"g"}, names("/a"));
    assertEquals("f", read(fs, "/a/g"));
    // A directory moves with its link.
    fs.rename("/a", "/b/a");
    assertArrayEquals(new String[] {"b"}, names("/"));
    assertEquals("f", read(fs, "/b/a/g"));
    // /b has 2 links plus one for a; the root went from 4 to 3 as a left it.
    assertEquals(3, fs.getattr("/b").nlink);
    assertEquals(3, fs.getattr("/").nlink);
    fs.mkdir("/c", 0755);
    // Errno 39 is ENOTEMPTY, 21 EISDIR and 20 ENOTDIR on Linux.
    assertEquals(39, errno(() -> fs.rename("/c", "/b")));
    assertEquals(21, errno(() -> fs.rename("/b/a/g", "/c")));
    assertEquals(20, errno(() -> fs.rename("/c", "/b/a/g")));
  }

  @Test
  public void pathErrors() throws Exception {
    fs.mknod("/f", 0100644, 0);
    // Errno 2 is ENOENT and 20 ENOTDIR on Linux.
    assertEquals(2, errno(() -> fs.getattr("/missing")));
    assertEquals(2, errno(() -> fs.mknod("/missing/f", 0100644, 0)));
    // f is a file, so using it as a directory fails with ENOTDIR.
    assertEquals(20, errno(() -> fs.getattr("/f/x")));
  }

  @Test
  public void tooManyOpenFiles() throws Exception {
    fs.mknod("/f", 0100644, 0);
    // Each open takes a descriptor slot, 512 in all.
    for (int i = 0; i < 512; i++) {
      fs.open("/f", 0);
    }
    // Errno 24 is EMFILE on Linux.
    assertEquals(24, errno(() -> fs.open("/f", 0)));
    // Releasing descriptor 7, one of those handed out, frees a slot for one more open.
    fs.release("/f", 7, 0);
    fs.open("/f", 0);
    // A layer that refuses every open, as it does a user without the rights, takes no slot.
    FuseInterface refused = new FuseInterface(new PastisImpl(network.getPastNode(0)) {
      @Override
      public void open(Handle object, int flags, Authinfo user) throws PastisException {
        throw new PastisException("Permission denied", 13);
      }
    }, network.getPastryNode(0));
    // One attempt more than the slot count: if failed opens held slots, the last would give 24
    // instead of 13.
    for (int i = 0; i < 513; i++) {
      // Errno 13 is EACCES on Linux.
      assertEquals(13, errno(() -> refused.open("/f", 0)));
    }
  }

  @Test
  public void accessByModeBitsForOtherUsers() throws Exception {
    fs.mkdir("/d", 0700);
    fs.mknod("/f", 0100604, 0);
    // /f becomes mode 0604 owned by uid 1000 and gid 0, while /d gives others no bits.
    fs.chown("/f", 1000, 0);
    // The layer is called directly, as a user other than root.
    LocalNode.setPastryNode(network.getPastryNode(0), true);
    Handle root = pastis.getRootHandle();
    Handle dir = pastis.lookup(root, new Name("d"), new Authinfo(0, 0)).getHandle();
    Handle file = pastis.lookup(root, new Name("f"), new Authinfo(0, 0)).getHandle();
    Authinfo owner = new Authinfo(1000, 1000);
    Authinfo other = new Authinfo(1001, 1000);
    // The owner falls in the owner class with bits 6, so read-write passes; user 1001 falls to the
    // others' bits 4, so read passes and write-only fails.
    pastis.open(file, 2, owner);
    pastis.open(file, 0, other);
    // Errno 13 is EACCES and 1 EPERM on Linux.
    assertEquals(13, errno(() -> pastis.open(file, 1, other)));
    // Others have no bits on /d, so both search and read fail.
    assertEquals(13, errno(() -> pastis.lookup(dir, new Name("x"), other)));
    assertEquals(13, errno(() -> pastis.readdir(dir, other)));
    // setattr needs the owner or uid 0, whatever the mode, while getattr itself needs no rights.
    assertEquals(1, errno(() -> pastis.setattr(file, pastis.getattr(file, other).getAttr(), other)));
  }
}
