// Stand-in for the FUSE-J API, which no registry serves: mounts a Filesystem through jnr-fuse.
package fuse;

import java.nio.file.Paths;

/**
 * Mounts a file system through FUSE.
 */
public final class FuseMount {
  // Prevents instantiation.
  private FuseMount() { }

  /**
    Mounts the file system and blocks until it is unmounted.
    @param args The mount point, then the options handed to libfuse unchanged.
    @param fs The file system.
    @throws Exception if the file system cannot be mounted.
  */
  public static void mount(String[] args, Filesystem fs) throws Exception {
    // Run single-threaded ("-s"): FuseInterface's descriptor table is not synchronized.
    String[] options = args.clone();
    options[0] = "-s";
    new FilesystemAdapter(fs).mount(Paths.get(args[0]), true, false, options);
  }
}
