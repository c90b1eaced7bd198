/*
 * Declares the file-system operations, which take handles rather than paths and report failures as
 * PastisException with an errno. Most operations take the caller's identity for permission checks.
 * read, write, close and fsync act on an object already opened and take none. Data written between
 * open and close or fsync reaches storage only through those two calls, so callers must end every
 * open with one of them.
 */
package lip6.pastis;

import java.nio.ByteBuffer;

import lip6.pastis.result.Entry;
import lip6.pastis.result.GetattrRes;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.Authinfo;

/**
 * The PAStIS file-system layer. Errors carry Linux errno values.
 */
public interface Pastis {
  // Creates the root directory when it is absent.
  void initialize() throws PastisException;

  Stats getStats() throws PastisException;

  Handle getRootHandle() throws PastisException;

  GetattrRes getattr(Handle object, Authinfo user) throws PastisException;

  void setattr(Handle object, SetAttributes attr, Authinfo user) throws PastisException;

  LookupRes lookup(Handle dir, Name name, Authinfo user) throws PastisException;

  Entry[] readdir(Handle dir, Authinfo user) throws PastisException;

  /**
   * The flags' low two bits pick read, write or both, and the check uses the matching mode bits.
   */
  void open(Handle object, int flags, Authinfo user) throws PastisException;

  // Fills the buffer up to its remaining room or the end of the file.
  void read(Handle object, ByteBuffer data, long offset) throws PastisException;

  // Writes all the remaining bytes of the buffer.
  void write(Handle object, ByteBuffer data, long offset) throws PastisException;

  // Stores the file when it was written and forgets it.
  void close(Handle object) throws PastisException;

  // Stores the file when it was written and keeps it open.
  void fsync(Handle object) throws PastisException;

  Path readlink(Handle object, Authinfo user) throws PastisException;

  /**
   * An existing name is an error only when flags are exclusive; otherwise the call leaves the
   * existing object as it is.
   */
  void mknod(Handle dir, Name name, CreateFlags flags, Attributes attr, Authinfo user)
      throws PastisException;

  void mkdir(Handle dir, Name name, Attributes attr, Authinfo user) throws PastisException;

  void symlink(Handle dir, Name name, Path target, Attributes attr, Authinfo user)
      throws PastisException;

  void remove(Handle dir, Name name, Authinfo user) throws PastisException;

  void rmdir(Handle dir, Name name, Authinfo user) throws PastisException;

  void rename(Handle fromDir, Name fromName, Handle toDir, Name toName, Authinfo user)
      throws PastisException;
}
