package lip6.pastis.fuse;

import com.sun.security.auth.module.UnixSystem;

import fuse.Filesystem;
import fuse.FuseDirEnt;
import fuse.FuseException;
import fuse.FuseStat;
import fuse.FuseStatfs;
import fuse.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

import lip6.pastis.Attributes;
import lip6.pastis.CreateFlags;
import lip6.pastis.Handle;
import lip6.pastis.Name;
import lip6.pastis.Pastis;
import lip6.pastis.Path;
import lip6.pastis.SetAttributes;
import lip6.pastis.Stats;
import lip6.pastis.result.Entry;
import lip6.pastis.result.EntryNotFoundException;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.PermInfo;
import lip6.util.pastry.LocalNode;

import rice.pastry.PastryNode;

/**
 * Implements a FUSE-based interface to PAStIS.
 * <ul>
 * <li>May cause <code>FuseException</code>s to be thrown to FUSE.</li>
 * </ul>
 * 
 */
public final class FuseInterface implements Filesystem {
  // Description of the operating system settings.
  // The maximum number of open file descriptors.
  private static final int MAX_OPEN_FILES = 512;
  // The conversion factor between seconds and milliseconds.
  private static final long MILLIS_IN_SECOND = 1000;
  // The dynamic libraries that must not be found on the PAStIS file system.
  private static final HashMap<String, String> DYNAMIC_LIBRARIES = new HashMap<String, String>();
  static {
    // Only the presence of a key is checked, so the values are never read. A key matches the last
    // path element in any directory.
    DYNAMIC_LIBRARIES.put("sse", "");
    DYNAMIC_LIBRARIES.put("sse2", "");
    DYNAMIC_LIBRARIES.put("tls", "");
    DYNAMIC_LIBRARIES.put("mmx", "");
    DYNAMIC_LIBRARIES.put("i686", "");
    DYNAMIC_LIBRARIES.put("libc.so.6", "");
    DYNAMIC_LIBRARIES.put("librt.so.1", "");
    DYNAMIC_LIBRARIES.put("libpthread.so.0", "");
    DYNAMIC_LIBRARIES.put("libtermcap.so.2", "");
    DYNAMIC_LIBRARIES.put("libnss_files.so.2", "");
  }
  // The logging device.
  private static final Log log = new Log(FuseInterface.class);
  
  // The PAStIS file system layer.
  private Pastis pastis;
  // The PAStIS identifier of the file system's root directory.
  private Handle rootHandle;
  // The descriptor for the FUSE statfs system call.
  private FuseStatfs fuseStatfs;
  // The identifier of the current user.
  private Authinfo currentUser;
  // The Pastry node to set as the thread-local node for the local simulator when
  // PAStIS executes the called FUSE operation.
  private PastryNode localNode;
  
  // The open descriptors, as an array of identifiers.
  private Handle[] openFiles;
  
  /**
    Creates a new instance of this class.
    @param pastis The PAStIS file system layer.
    @param localNode The Pastry node to set as the thread-local node for the 
      local simulator when PAStIS executes the called FUSE operation.
    @throws FuseException if the file system cannot be created.
  */
  public FuseInterface(Pastis pastis, PastryNode localNode) throws FuseException {
    // Initialize the environment including  PAStIS.
    if (pastis == null || localNode == null) {
      // Errno 22 is EINVAL on Linux.
      throw new FuseException("Invalid argument").initErrno(22);
    }
    this.pastis = pastis;
    this.localNode = localNode;
    // The fields must be assigned first, because initialize() sets the execution context from
    // localNode. It fills rootHandle and fuseStatfs, which every later operation reads. PAStIS is
    // initialized before the OS check runs.
    initialize();
    // Check the operating system.
    String osName = System.getProperty("os.name");
    // A substring match, so any os.name containing "Linux" or "Unix" passes.
    if (!osName.contains("Linux") && !osName.contains("Unix")) {
      throw new FuseException(osName + " does not support FUSE").initErrno(1);
    }
    // Get the current user identity.
    UnixSystem unixSystem = new UnixSystem();
    // Every PAStIS call is made as the user and group running this JVM, not as the process that
    // issued the FUSE request.
    currentUser = new Authinfo((int) unixSystem.getUid(), (int) unixSystem.getGid());
    // Create the array of open files/directories/sockets.
    openFiles = new Handle[MAX_OPEN_FILES];
  }
  
  /**
   * The same instance is computed once at construction, so the free block and free file counts are
   * not refreshed here.
   */
  public FuseStatfs statfs() throws FuseException {
    return fuseStatfs;
  }
  
  // Initializes this instance.
  // * May cause <code>FuseException</code>s to be thrown.
  private void initialize() throws FuseException {
    log.debug("");
    try {
      // Every PAStIS call must run with the thread-local node set, and the finally block clears it
      // again.
      setExecutionContext();
      // Initialize the file system and get statistical information from PAStIS.
      pastis.initialize();
      Stats fsStats = pastis.getStats();
      if (fsStats == null) {
        throw new FuseException("No statistics").initErrno(2);
      }
      // Get the PAStIS identifier of the file system's root directory.
      rootHandle = pastis.getRootHandle();
      if (rootHandle == null) {
        throw new FuseException("No root handle").initErrno(2);
      }
      // Compute the statistical information returned for the FUSE statfs system call.
      fuseStatfs = new FuseStatfs();
      // A field-by-field copy. getattr() later divides by this block size.
      fuseStatfs.blockSize = fsStats.blockSize;
      fuseStatfs.namelen = fsStats.nameLength;
      fuseStatfs.blocks = fsStats.blocksTotal;
      fuseStatfs.blocksFree = fsStats.blocksFree;
      fuseStatfs.files = fsStats.filesTotal;
      fuseStatfs.filesFree = fsStats.filesFree;
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public FuseStat getattr(String path) throws FuseException {
    log.debug("path: " + path);
    // Called before the execution context is set, so no PAStIS lookup is made for a filtered name.
    filterOutDynamicLibrairies(path);
    try {
      setExecutionContext();
      // For the root path childAttributes is copied from the parent, so it is never null on this
      // path.
      ResolveResult rc = resolvePath(path);
      Attributes attr = rc.childAttributes;
      FuseStat stat = new FuseStat();
      stat.mode = translateFileMode(attr);
      stat.uid = attr.getPermInfo().getUid();
      stat.gid = attr.getPermInfo().getGid();
      stat.nlink = attr.getNumLinks();
      stat.size = attr.getSize();
      // PAStIS times are in milliseconds and FUSE expects seconds, e.g. 1,500,000,000,500 ms
      // becomes 1,500,000,000 s.
      stat.ctime = (int) (attr.getCtime() / MILLIS_IN_SECOND); 
      stat.atime = (int) (attr.getAtime() / MILLIS_IN_SECOND);
      stat.mtime = (int) (attr.getMtime() / MILLIS_IN_SECOND);
      // Rounds up to whole blocks. With a block size of 4096, a size of 5000 gives 2 blocks, 4096
      // gives 1 and 0 gives 0.
      stat.blocks = (int) ((stat.size + fuseStatfs.blockSize - 1) / fuseStatfs.blockSize);
      return stat;
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void utime(String path, int atime, int mtime) throws FuseException {
    log.debug("path: " + path + " atime: " + atime + " mtime: " + mtime);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle object = rc.childHandle;
      // Read, modify, write: the current attributes are fetched so that setattr keeps every field
      // except the times.
      SetAttributes attr = pastis.getattr(object, currentUser).getAttr();
      // MILLIS_IN_SECOND is a long, so the product is computed in long and does not overflow int.
      attr.setAtime(atime * MILLIS_IN_SECOND);
      attr.setMtime(mtime * MILLIS_IN_SECOND);
      pastis.setattr(object, attr, currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void chmod(String path, int mode) throws FuseException {
    log.debug("path: " + path + " mode: " + mode);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle object = rc.childHandle;
      SetAttributes attr = pastis.getattr(object, currentUser).getAttr();
      attr.getPermInfo().setMode(mode);
      pastis.setattr(object, attr, currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void chown(String path, int uid, int gid) throws FuseException {
    log.debug("path: " + path + " uid: " + uid + " gid: " + gid);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle object = rc.childHandle;
      SetAttributes attr = pastis.getattr(object, currentUser).getAttr();
      // An id of -1 keeps the current uid or gid. The other attributes are kept from the getattr
      // just above.
      attr.getPermInfo().setAuthinfo(new Authinfo(uid == -1 ? attr.getPermInfo().getUid() : uid,
          gid == -1 ? attr.getPermInfo().getGid() : gid));
      pastis.setattr(object, attr, currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }
  
  public long open(String path, int flags) throws FuseException {
    log.debug("path: " + path + " flags: " + flags);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle object = rc.childHandle;
      // The descriptor is the index into openFiles, and FUSE passes it back to read, write, flush,
      // fsync and release.
      long descriptor = allocateDescriptor(object);
      try {
        pastis.open(object, flags, currentUser);
      } catch (PastisException e) {
        // A refused open frees its slot.
        freeDescriptor(descriptor);
        throw e;
      }
      return descriptor;
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void read(String path, long descriptor, ByteBuffer data, long offset) throws FuseException {
    log.debug("path: " + path + " descriptor: " + descriptor + " size: " + data.capacity() + 
              " offset: " + offset);
    try {
      setExecutionContext();
      pastis.read(handleFor(descriptor), data, offset);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void write(String path, long descriptor, boolean isWritePage, ByteBuffer data, 
                    long offset) throws FuseException {
    log.debug("path: " + path + " descriptor: " + descriptor + " isWritePage: " + isWritePage +
              " size: " + data.capacity() + " offset: " + offset);
    try {
      setExecutionContext();
      pastis.write(handleFor(descriptor), data, offset);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void flush(String path, long descriptor) throws FuseException {
    log.debug("path: " + path + " descriptor: " + descriptor);
    try {
      setExecutionContext();
      // Flush closes the PAStIS object but keeps the descriptor slot, so the descriptor still maps
      // to its handle until release.
      pastis.close(handleFor(descriptor));
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void fsync(String path, long descriptor, boolean isDataSync) throws FuseException {
    log.debug("path: " + path + " descriptor: " + descriptor + " isDataSync: " + isDataSync);
    try {
      setExecutionContext();
      pastis.fsync(handleFor(descriptor));
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void release(String path, long descriptor, int flags) throws FuseException {
    log.debug("path: " + path + " descriptor: " + descriptor + " flags: " + flags);
    try {
      setExecutionContext();
      pastis.close(handleFor(descriptor));
      // Reached only when close returns normally.
      freeDescriptor(descriptor);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void truncate(String path, long size) throws FuseException {
    log.debug("path: " + path + " size: " + size);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle object = rc.childHandle;
      SetAttributes attr = pastis.getattr(object, currentUser).getAttr();
      // Truncation is expressed as a size change through setattr.
      attr.setSize(size);
      pastis.setattr(object, attr, currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public FuseDirEnt[] getdir(String path) throws FuseException {
    log.debug("path: " + path);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle object = rc.childHandle;
      // Each entry costs one extra lookup, so a directory of N entries makes N + 1 PAStIS calls.
      Entry[] entries = pastis.readdir(object, currentUser);
      FuseDirEnt[] dirEnts = new FuseDirEnt[entries.length];
      for (int i = 0; i < entries.length; i++) {
        dirEnts[i] = new FuseDirEnt();
        dirEnts[i].name = entries[i].getName().toString();
        // Look up each entry to get its file type.
        Name name = new Name(dirEnts[i].name);
        Attributes attr = pastis.lookup(object, name, currentUser).getAttr();
        dirEnts[i].mode = translateFileMode(attr);
      }
      return dirEnts;
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }
  
  public String readlink(String path) throws FuseException {
    log.debug("path: " + path);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle object = rc.childHandle;
      return pastis.readlink(object, currentUser).toString();
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void mknod(String path, int mode, int rdev) throws FuseException {
    log.debug("path: " + path + " mode: " + mode + " rdev: " + rdev);
    try {
      setExecutionContext();
      // The last element may be missing. Only parentHandle and childName are used here.
      ResolveResult rc = resolveParentPath(path);
      Handle parentObject = rc.parentHandle;
      Name name = new Name(rc.childName);
      CreateFlags cflags = new CreateFlags(false, null);
      // Masks to the permission bits, e.g. 0100644 becomes 0644. Type, setuid, setgid and sticky
      // bits are dropped.
      SetAttributes attr = new SetAttributes(new PermInfo(mode & 0777, currentUser));
      pastis.mknod(parentObject, name, cflags, new Attributes(attr), currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void mkdir(String path, int mode) throws FuseException {
    log.debug("path: " + path + " mode: " + mode);
    try {
      setExecutionContext();
      ResolveResult rc = resolveParentPath(path);
      Handle parentObject = rc.parentHandle;
      Name name = new Name(rc.childName);
      SetAttributes attr = new SetAttributes(new PermInfo(mode & 0777, currentUser));
      pastis.mkdir(parentObject, name, new Attributes(attr), currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void link(String entry, String link) throws FuseException {
    log.debug("entry: " + entry + " link: " + link);
    try {
      setExecutionContext();
      // Hard links are always rejected with errno 38, ENOSYS on Linux.
      throw new FuseException("Not supported").initErrno(38);
    } finally {
      resetExecutionContext();
    }
  }

  public void symlink(String entry, String link) throws FuseException {
    log.debug("entry: " + entry + " link: " + link);
    try {
      setExecutionContext();
      ResolveResult rc = resolveParentPath(link);
      Handle parentObject = rc.parentHandle;
      Name name = new Name(rc.childName);
      // The target string is stored as given and is not resolved.
      Path target = new Path(entry);
      // Symbolic links are always created with mode 0777.
      SetAttributes attr = new SetAttributes(new PermInfo(0777, currentUser));
      pastis.symlink(parentObject, name, target, new Attributes(attr), currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void unlink(String path) throws FuseException {
    log.debug("path: " + path);
    try {
      setExecutionContext();
      // The entry must exist. parentHandle is the directory that holds it.
      ResolveResult rc = resolvePath(path);
      Handle parentObject = rc.parentHandle;
      Name name = new Name(rc.childName);
      pastis.remove(parentObject, name, currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void rmdir(String path) throws FuseException {
    log.debug("path: " + path);
    try {
      setExecutionContext();
      ResolveResult rc = resolvePath(path);
      Handle parentObject = rc.parentHandle;
      Name name = new Name(rc.childName);
      pastis.rmdir(parentObject, name, currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }

  public void rename(String from, String to) throws FuseException {
    log.debug("from: " + from + " to: " + to);
    try {
      // Resolve paths into object names within directories.
      setExecutionContext();
      // The source must exist, while the destination's last element may be missing.
      ResolveResult fromRC = resolvePath(from);
      ResolveResult toRC = resolveParentPath(to);
      Handle oldParentObject = fromRC.parentHandle;
      Name oldName = new Name(fromRC.childName);
      Handle newParentObject = toRC.parentHandle;
      Name newName = new Name(toRC.childName);
      // Perform the command.
      pastis.rename(oldParentObject, oldName, newParentObject, newName, currentUser);
    } catch (PastisException e) {
      throw translateException(e);
    } finally {
      resetExecutionContext();
    }
  }
  
  // Returns the rightmost object and the file name for the specified path.
  // This can cause a <code>FuseException</code> to be thrown if a path element is invalid.
  // This can cause a <code>PastisException</code> to be thrown if the object does not exist.
  private ResolveResult resolvePath(String path) throws FuseException, PastisException {
    return resolvePath(path, true);
  }

  // Returns the leftmost object and the file name for the specified path.
  // This can cause a <code>FuseException</code> to be thrown if a path element is invalid.
  // This can cause a <code>PastisException</code> to be thrown if the object does not exist.
  private ResolveResult resolveParentPath(String path) throws FuseException, PastisException {
    return resolvePath(path, false);
  }

  // Returns information about an object in the file system.
  // If mustExist is false, the last path element may be missing.
  // This can cause a <code>FuseException</code> to be thrown.
  // This can cause a <code>PastisException</code> to be thrown.
  private ResolveResult resolvePath(String path, boolean mustExist)  
                                                         throws FuseException, PastisException {
    // i scans the path, and j marks the start of the current element.
    int i = 0;
    int j = 0;
    // Initialize the resolve result.
    ResolveResult result = new ResolveResult();
    // An empty path or "/" never enters the lookup, so both handles stay at the root and childName
    // stays null.
    result.parentHandle = rootHandle;
    result.childHandle = rootHandle;
    // Walk through the path elements.
    while (i < path.length()) {
      // Get the next path element.
      while (i < path.length() && path.charAt(i) == '/') {
        i++;
        j = i;
      }
      if (i >= path.length()) {
        break;
      }
      j = i;
      while (i < path.length() && path.charAt(i) != '/') {
        i++;
      }
      // Runs of '/' are skipped, so "//a///b" resolves like "/a/b".
      result.childName = path.substring(j, i);
      // A trailing '/' makes the element non-final, so it must be a directory. The loop then ends
      // with childName, childHandle and childAttributes null and that directory as parent.
      boolean isLastElement = i >= path.length();
      try {
        // Read information about the path component from PAStIS.
        LookupRes res = pastis.lookup(result.parentHandle, new Name(result.childName), currentUser);
        result.childHandle = res.getHandle(); 
        result.childAttributes = res.getAttr();
      } catch (EntryNotFoundException e) {
        // Only a missing final element is tolerated, and only when mustExist is false. The child
        // fields keep their previous values.
        if (!isLastElement || mustExist) {
          log.debug("path component not found: " + result.childName);
          throw e;
        }
      }
      if (isLastElement) {
        break;
      }
      // Check the validity of the path (type 1 is a directory).
      if (result.childAttributes.getType() != 1) {
        log.debug("path component is not a directory: " + result.childName);
        // Errno 20 is ENOTDIR on Linux.
        throw new FuseException("Invalid path name").initErrno(20);
      }
      j = i;
      // The next path component must be in this directory.
      result.parentHandle = result.childHandle;
      result.parentAttributes = result.childAttributes;
      result.childName = null;
      result.childHandle = null;
      result.childAttributes = null;
    }
    // Set the missing attributes.
    if (result.parentAttributes == null) {
      // Needed when the path has a single element or none, since the loop never filled the parent
      // attributes.
      result.parentAttributes = pastis.getattr(result.parentHandle, currentUser).getAttr();
    }
    // This is a reference comparison. A missing entry directly under the root also leaves
    // childHandle equal to rootHandle, so callers of resolveParentPath must read only parentHandle
    // and childName.
    if (result.childHandle == rootHandle) {
      result.childAttributes = result.parentAttributes;
    }
    return result;
  }
  
  // Allocates and returns a descriptor for the specified object.
  // This can cause a <code>FuseException</code> to be thrown.
  private long allocateDescriptor(Handle object) throws FuseException {
    // The lowest free slot is reused first, and 0 is a valid descriptor.
    for (int i = 0; i < openFiles.length; i++) {
      if (openFiles[i] == null) {
        openFiles[i] = object;
        return i;
      }
    }  
    throw new FuseException("Too many open files").initErrno(24);
  }

  // Returns the object for the specified descriptor.
  // This can cause a <code>FuseException</code> to be thrown.
  private Handle handleFor(long descriptor) throws FuseException {
    // The descriptor must be one returned by open() and not yet released.
    int i = (int) descriptor;
    if (openFiles[i] == null) {
      throw new FuseException("Descriptor does not exist").initErrno(2);
    }
    return openFiles[i];
  }
  
  // Frees the specified descriptor.
  // This can cause a <code>FuseException</code> to be thrown.
  private void freeDescriptor(long descriptor) throws FuseException {
    int i = (int) descriptor;
    if (openFiles[i] == null) {
      throw new FuseException("Descriptor does not exist").initErrno(2);
    }
    openFiles[i] = null;
  }
  
  // Returns the FUSE file mode for the specified PAStIS file type and mode bits.
  // Type 0 is a regular file, 1 a directory and 2 a symbolic link.
  private static int translateFileMode(PermInfo permInfo, int fileType) {
    int mode = permInfo.getMode();
    if (fileType == 0) {
      // These are the POSIX st_mode type bits: 0x8000 regular file, 0x4000 directory, 0xA000
      // symbolic link. Any other type gets no type bits.
      mode |= 0x8000;
    } else if (fileType == 1) {
      mode |= 0x4000;
    } else if (fileType == 2) {
      mode |= 0xa000;
    }
    return mode;
  }

  // Returns the FUSE file mode for the specified PAStIS attributes.
  private static int translateFileMode(Attributes attr) {
    return translateFileMode(attr.getPermInfo(), attr.getType());
  }

  // Translates a PAStIS exception into a FUSE exception.
  private static FuseException translateException(PastisException e) {
    FuseException fe = new FuseException(e.getMessage());
    fe.initErrno(translateErrno(e.getErrno()));
    return fe;
  }

  // Translates the PAStIS specific error number.
  private static int translateErrno(int pastisErrno) {
    // The identity mapping passes PAStIS error numbers to FUSE unchanged, so they must already be
    // host errno values.
    return pastisErrno;
  }
  
  // Sets this Pastry node to be the thread-local node for the local simulator.
  private void setExecutionContext() {
    // Thread-local, so it affects only the thread running the current FUSE callback.
    LocalNode.setPastryNode(localNode, true);
  }

  // Resets the thread-local node for the local simulator.
  private void resetExecutionContext() {
    LocalNode.setPastryNode(null, false);
  }
  
  // Reports the known dynamic libraries as not found on the file system.
  private void filterOutDynamicLibrairies(String path) throws FuseException {
    // lastIndexOf returns -1 when there is no '/', so the whole path is used.
    String lib = path.substring(path.lastIndexOf('/') + 1);
    if (DYNAMIC_LIBRARIES.get(lib) != null) {
      throw new FuseException("Entry not found").initErrno(2);
    }
  }

}
