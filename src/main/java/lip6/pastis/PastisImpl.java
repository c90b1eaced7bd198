/*
 * Implements the file system on top of PAST: every file, directory and link is one serialized
 * Record stored under its handle's Id, and each operation loads records, changes them in memory
 * and stores them back. Directories map names to handles, so paths are resolved one name per
 * lookup call. Open files keep their live record in openFiles, where reads and writes act without
 * touching PAST until close or fsync stores a dirty record. Every public operation is
 * synchronized, so openFiles and the load-change-store steps never interleave within one instance;
 * other instances see only what was stored.
 */
package lip6.pastis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.result.Entry;
import lip6.pastis.result.EntryNotFoundException;
import lip6.pastis.result.GetattrRes;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.PermInfo;
import lip6.util.pastry.PastNode;

import rice.pastry.Id;

/**
 * The PAStIS file system stored in PAST: each object is one serialized record under the Id of
 * its Handle.
 */
public class PastisImpl implements Pastis {
  // The types of a file, a directory and a symbolic link.
  private static final int FILE = 0;
  private static final int DIRECTORY = 1;
  private static final int LINK = 2;
  // The mode bits that allow reading, writing and searching.
  private static final int READ = 4;
  private static final int WRITE = 2;
  private static final int SEARCH = 1;

  // An object as stored in PAST.
  private static final class Record implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * entries is set only for directories and stays null for files and links; dirty is transient,
     * so every record read back from PAST starts clean.
     */
    Attributes attr;
    // The data of a file, or the target of a link.
    byte[] data;
    // The entries of a directory, by name.
    TreeMap<String, Handle> entries;
    // Whether the open file was written since it was stored.
    transient boolean dirty;
  }

  // The PAST storage.
  private final PastNode past;
  // The root directory, under a fixed Id.
  private final Handle rootHandle = new Handle(Id.build("/"));
  // The open files, by handle.
  private final Map<Handle, Record> openFiles = new HashMap<Handle, Record>();
  // Draws the Ids of new objects.
  private final Random random = new Random();

  /**
   * Every operation goes through past, whose calls throw IllegalStateException on a thread with no
   * LocalNode node set.
   */
  public PastisImpl(PastNode past) {
    this.past = past;
  }

  /**
   * The root lives under a fixed Id, so calling this again once the root is stored leaves it
   * unchanged; with no ready node the lookup returns null and the insert reaches no node.
   */
  public synchronized void initialize() throws PastisException {
    // Create the root directory when it is absent.
    if (past.lookup(rootHandle.getId()) == null) {
      // Mode 0777 owned by uid 0 and gid 0; newRecord then sets the type, two links and the
      // current times.
      Attributes attr = new Attributes(new SetAttributes(new PermInfo(0777, new Authinfo(0, 0))));
      store(rootHandle, newRecord(attr, DIRECTORY, new byte[0]));
    }
  }

  /**
   * Counts only the bytes and objects held on this PAST node, not across the network, and reports
   * them against the configured totals.
   */
  public synchronized Stats getStats() {
    PastisConfiguration config = PastisConfiguration.getInstance();
    Stats stats = new Stats();
    stats.blockSize = config.getBlockSize();
    stats.nameLength = 255;
    stats.blocksTotal = config.getBlocks();
    // The blocks and objects that this node stores are in use.
    long blocksUsed = (past.storedBytes() + stats.blockSize - 1) / stats.blockSize;
    stats.blocksFree = (int) (config.getBlocks() - blocksUsed);
    stats.filesTotal = config.getFiles();
    stats.filesFree = config.getFiles() - past.storedObjects();
    return stats;
  }

  public Handle getRootHandle() {
    return rootHandle;
  }

  /**
   * Returns a copy so a caller who edits the result cannot change the record, which for an open
   * file is the live one in openFiles.
   */
  public synchronized GetattrRes getattr(Handle object, Authinfo user) throws PastisException {
    return new GetattrRes(copy(load(object).attr));
  }

  /**
   * Overwrites mode, owner, size and both times from attr, so a caller changing one field passes
   * the full set it got from getattr; the record is stored at once, even while the file is open.
   */
  public synchronized void setattr(Handle object, SetAttributes attr, Authinfo user)
      throws PastisException {
    Record record = load(object);
    PermInfo perm = record.attr.getPermInfo();
    // Only the owner or uid 0 may change the attributes.
    if (user.getUid() != 0 && user.getUid() != perm.getUid()) {
      // Errno 1 is EPERM on Linux.
      throw new PastisException("Operation not permitted", 1);
    }
    // A new size cuts the data or fills it with zeros.
    if (attr.getSize() != record.attr.getSize()) {
      // The check runs only when the size differs, so passing a directory's own size back is
      // accepted.
      if (record.attr.type == DIRECTORY) {
        // Errno 21 is EISDIR on Linux.
        throw new PastisException("Is a directory", 21);
      }
      // Example: a 5-byte file set to size 2 keeps its first two bytes; set to 8 it gains three
      // zero bytes.
      record.data = Arrays.copyOf(record.data, (int) attr.getSize());
      record.attr.setSize(attr.getSize());
    }
    // Masking with 0777 drops any file-type bits: 0100600 is stored as 0600.
    perm.setMode(attr.getPermInfo().getMode() & 0777);
    perm.setAuthinfo(new Authinfo(attr.getPermInfo().getUid(), attr.getPermInfo().getGid()));
    record.attr.setAtime(attr.getAtime());
    record.attr.setMtime(attr.getMtime());
    // ctime is set here and at creation only; write updates mtime alone.
    record.attr.ctime = System.currentTimeMillis();
    store(object, record);
  }

  /**
   * Needs search permission on the directory only; the child is not checked, and its attributes
   * are copied so the result is detached from the record.
   */
  public synchronized LookupRes lookup(Handle dir, Name name, Authinfo user)
      throws PastisException {
    Handle object = child(loadDirectory(dir, user, SEARCH), name);
    return new LookupRes(object, copy(load(object).attr));
  }

  public synchronized Entry[] readdir(Handle dir, Authinfo user) throws PastisException {
    // Names come from a TreeMap, so entries are sorted by name and never include "." or ".."; read
    // permission is needed here, not search.
    return loadDirectory(dir, user, READ).entries.keySet().stream()
        .map(name -> new Entry(new Name(name))).toArray(Entry[]::new);
  }

  public synchronized void open(Handle object, int flags, Authinfo user) throws PastisException {
    Record record = load(object);
    // The access mode (the flags' low two bits) is read only, write only or both.
    int access = flags & 3;
    checkAccess(record.attr, user, access == 0 ? READ : access == 1 ? WRITE : READ | WRITE);
    // A second open of an open file stores the same record, since load returns it from openFiles;
    // one close then ends it for every opener.
    openFiles.put(object, record);
  }

  public synchronized void read(Handle object, ByteBuffer data, long offset)
      throws PastisException {
    Record record = loadOpen(object);
    // Offsets past the end are clamped and read nothing: with 8 bytes of data and offset 10, start
    // is 8 and 0 bytes are put. The count is also limited by the buffer's room.
    int start = (int) Math.min(offset, record.data.length);
    data.put(record.data, start, Math.min(data.remaining(), record.data.length - start));
  }

  public synchronized void write(Handle object, ByteBuffer data, long offset)
      throws PastisException {
    // loadOpen keeps the record in openFiles even when open was not called, so successive writes
    // build on one record.
    Record record = loadOpen(object);
    // Grow the file when the data ends past it.
    int end = (int) offset + data.remaining();
    if (end > record.data.length) {
      // Growth zero-fills the gap: writing "!" at offset 7 of the 5-byte "hello" makes end 8 and
      // the data hello, two zero bytes, then "!".
      record.data = Arrays.copyOf(record.data, end);
      record.attr.setSize(end);
    }
    data.get(record.data, (int) offset, data.remaining());
    record.attr.setMtime(System.currentTimeMillis());
    // Nothing reaches PAST here; fsync or close stores the record because this flag is set.
    record.dirty = true;
  }

  public synchronized void close(Handle object) throws PastisException {
    // fsync runs first so a written record is stored before it leaves openFiles; after that, load
    // reads PAST again.
    fsync(object);
    openFiles.remove(object);
  }

  public synchronized void fsync(Handle object) throws PastisException {
    Record record = openFiles.get(object);
    // Does nothing for a handle that is not open or not written; after storing, the record stays
    // open and clean.
    if (record != null && record.dirty) {
      store(object, record);
      record.dirty = false;
    }
  }

  public synchronized Path readlink(Handle object, Authinfo user) throws PastisException {
    Record record = load(object);
    if (record.attr.type != LINK) {
      // Errno 22 is EINVAL on Linux.
      throw new PastisException("Not a symbolic link", 22);
    }
    // The target is the record's data decoded from UTF-8, as symlink encoded it.
    return new Path(new String(record.data, StandardCharsets.UTF_8));
  }

  public synchronized void mknod(Handle dir, Name name, CreateFlags flags, Attributes attr,
                                 Authinfo user) throws PastisException {
    // Only this entry point can be non-exclusive; an existing name then keeps its data and
    // attributes.
    create(dir, name, attr, user, FILE, new byte[0], flags.isExclusive());
  }

  public synchronized void mkdir(Handle dir, Name name, Attributes attr, Authinfo user)
      throws PastisException {
    create(dir, name, attr, user, DIRECTORY, new byte[0], true);
  }

  public synchronized void symlink(Handle dir, Name name, Path target, Attributes attr,
                                   Authinfo user) throws PastisException {
    // The target string becomes the link's data, so the link's size is its UTF-8 byte count.
    create(dir, name, attr, user, LINK, target.toString().getBytes(StandardCharsets.UTF_8), true);
  }

  public synchronized void remove(Handle dir, Name name, Authinfo user) throws PastisException {
    // remove refuses directories and rmdir refuses everything else, both through checkRemovable.
    removeEntry(dir, name, user, false);
  }

  public synchronized void rmdir(Handle dir, Name name, Authinfo user) throws PastisException {
    removeEntry(dir, name, user, true);
  }

  public synchronized void rename(Handle fromDir, Name fromName, Handle toDir, Name toName,
                                  Authinfo user) throws PastisException {
    Record from = loadDirectory(fromDir, user, WRITE | SEARCH);
    // The same directory is loaded and stored once, so that both changes are kept.
    Record to = fromDir.equals(toDir) ? from : loadDirectory(toDir, user, WRITE | SEARCH);
    Handle object = child(from, fromName);
    // The moved object is loaded only for its type, which decides the link counts and what it may
    // replace.
    boolean isDirectory = load(object).attr.type == DIRECTORY;
    Handle target = to.entries.get(toName.toString());
    // Renaming an object onto itself changes nothing.
    if (object.equals(target)) {
      return;
    }
    // The target name is replaced.
    if (target != null) {
      // A directory may replace only an empty directory, and a non-directory only a non-directory;
      // the replaced object is then dropped from PAST and openFiles.
      checkRemovable(load(target), isDirectory);
      reclaim(target);
    }
    from.entries.remove(fromName.toString());
    to.entries.put(toName.toString(), object);
    // A directory that moves takes its ".." link along, and a replaced one's goes away.
    if (isDirectory) {
      // Example: moving /a into /b drops the root from 4 links to 3 and raises /b from 2 to 3.
      // Within one directory the -1 and +1 cancel; replacing a directory leaves only the -1, since
      // the replaced one was already counted.
      from.attr.numLinks--;
      to.attr.numLinks += target == null ? 1 : 0;
    }
    // from is always stored, and to only when it is a distinct record, so a shared record is
    // written once with both changes.
    store(fromDir, from);
    if (to != from) {
      store(toDir, to);
    }
  }

  // Returns a new record of the type, with the mode and owner of attr and the times now.
  private static Record newRecord(Attributes attr, int type, byte[] data) {
    // attr itself becomes the record's attributes and is changed in place, so the caller's object
    // is now part of the record; any size or times it held are overwritten.
    Record record = new Record();
    record.attr = attr;
    record.data = data;
    attr.type = type;
    // A directory starts with 2 links, as the root shows; each subdirectory created or moved in
    // adds one.
    attr.numLinks = type == DIRECTORY ? 2 : 1;
    attr.setSize(data.length);
    long now = System.currentTimeMillis();
    attr.setAtime(now);
    attr.setMtime(now);
    attr.ctime = now;
    if (type == DIRECTORY) {
      record.entries = new TreeMap<String, Handle>();
    }
    return record;
  }

  // Adds a new object under the name; an existing name fails when exclusive, else is kept.
  private void create(Handle dir, Name name, Attributes attr, Authinfo user, int type,
                      byte[] data, boolean exclusive) throws PastisException {
    Record directory = loadDirectory(dir, user, WRITE | SEARCH);
    if (directory.entries.containsKey(name.toString())) {
      if (exclusive) {
        // Errno 17 is EEXIST on Linux.
        throw new PastisException("File exists: " + name, 17);
      }
      return;
    }
    // New objects get a random Id, not one derived from the name, so a rename keeps the object's
    // handle.
    Handle object = new Handle(Id.makeRandomId(random));
    // The object is stored before the directory names it, and the parent is stored last with the
    // new entry and link count.
    store(object, newRecord(attr, type, data));
    directory.entries.put(name.toString(), object);
    // A new directory's ".." links to its parent.
    if (type == DIRECTORY) {
      directory.attr.numLinks++;
    }
    store(dir, directory);
  }

  // Removes the named entry, which must be a directory when isDirectory, else not one.
  private void removeEntry(Handle dir, Name name, Authinfo user, boolean isDirectory)
      throws PastisException {
    Record directory = loadDirectory(dir, user, WRITE | SEARCH);
    Handle object = child(directory, name);
    checkRemovable(load(object), isDirectory);
    directory.entries.remove(name.toString());
    if (isDirectory) {
      directory.attr.numLinks--;
    }
    store(dir, directory);
    // The entry leaves the stored directory first; reclaiming then also drops any open record for
    // the object.
    reclaim(object);
  }

  // Checks that the object may be removed as, or replaced by, a directory when isDirectory, else
  // as a file.
  private static void checkRemovable(Record record, boolean isDirectory) throws PastisException {
    if (record.attr.type == DIRECTORY && !isDirectory) {
      // Errno 21 is EISDIR on Linux.
      throw new PastisException("Is a directory", 21);
    }
    if (record.attr.type != DIRECTORY && isDirectory) {
      // Errno 20 is ENOTDIR on Linux.
      throw new PastisException("Not a directory", 20);
    }
    // Reached only for a directory, whose entries map is never null.
    if (isDirectory && !record.entries.isEmpty()) {
      // Errno 39 is ENOTEMPTY on Linux.
      throw new PastisException("Directory not empty", 39);
    }
  }

  // Checks that the user has the mode bits on the object; uid 0 passes.
  private static void checkAccess(Attributes attr, Authinfo user, int bits)
      throws PastisException {
    PermInfo perm = attr.getPermInfo();
    // The owner's bits, else the group's, else the others'.
    int shift = user.getUid() == perm.getUid() ? 6 : user.getGid() == perm.getGid() ? 3 : 0;
    // Every requested bit must be present: READ | WRITE needs 6 in the chosen three bits.
    if (user.getUid() != 0 && ((perm.getMode() >> shift) & bits) != bits) {
      // Errno 13 is EACCES on Linux.
      throw new PastisException("Permission denied", 13);
    }
  }

  // Returns the named entry of the directory.
  private static Handle child(Record directory, Name name) throws PastisException {
    // A missing name raises EntryNotFoundException, which carries errno 2.
    Handle object = directory.entries.get(name.toString());
    if (object == null) {
      throw new EntryNotFoundException("No such entry: " + name);
    }
    return object;
  }

  // Returns the directory's record once the user's access is checked.
  private Record loadDirectory(Handle dir, Authinfo user, int bits) throws PastisException {
    Record directory = load(dir);
    // The type is checked before access, so a non-directory gives ENOTDIR even to a user without
    // rights.
    if (directory.attr.type != DIRECTORY) {
      // Errno 20 is ENOTDIR on Linux.
      throw new PastisException("Not a directory", 20);
    }
    checkAccess(directory.attr, user, bits);
    return directory;
  }

  // Returns the open file's record, else the one stored in PAST.
  private Record load(Handle object) throws PastisException {
    // An open record wins over PAST so unsaved writes are seen; a record read from PAST is a fresh
    // copy, and changes to it last only if stored.
    Record record = openFiles.get(object);
    if (record != null) {
      return record;
    }
    byte[] bytes = past.lookup(object.getId());
    // lookup returns null when no ready replica holds the key, which is reported as a missing
    // object.
    if (bytes == null) {
      throw new EntryNotFoundException("No such object");
    }
    return (Record) deserialize(bytes);
  }

  // Returns the file's record, kept in the open files.
  private Record loadOpen(Handle object) throws PastisException {
    Record record = load(object);
    openFiles.put(object, record);
    return record;
  }

  private void store(Handle object, Record record) {
    // Each store rewrites the whole record, so a file's full data is serialized on every fsync,
    // close after writing, or setattr.
    past.insert(object.getId(), serialize(record));
  }

  // Drops the object from PAST and from the open files.
  private void reclaim(Handle object) {
    past.reclaim(object.getId());
    // Removing from openFiles stops a later load returning the dropped record.
    openFiles.remove(object);
  }

  // Returns a copy of the attributes, which the caller may change.
  private static Attributes copy(Attributes attr) {
    // A serialization round trip gives a deep copy, including a separate PermInfo.
    return (Attributes) deserialize(serialize(attr));
  }

  private static byte[] serialize(Serializable object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    } catch (IOException e) {
      // IO failures become unchecked, so callers need not declare them.
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  private static Object deserialize(byte[] bytes) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      // Bytes that do not yield a known class end as IllegalStateException.
      throw new IllegalStateException(e);
    }
  }
}
