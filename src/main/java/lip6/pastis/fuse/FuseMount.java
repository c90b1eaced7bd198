package lip6.pastis.fuse;

import fuse.Filesystem;
import fuse.util.Log;

import lip6.pastis.PastisImpl;
import lip6.pastis.misc.PastisConfiguration;
import lip6.util.pastry.PastryNetwork;

import rice.pastry.PastryNode;

/**
 * Launches a PAStIS file system via the FUSE Java implementation.
 * 
 */
public final class FuseMount {
  // The argument displaying the FUSE help
  private static final String FUSE_HELP = "-h";
  // The argument displaying the PAStIS help.
  private static final String PASTIS_HELP = "-help";
  // The explanation about how to invoke this class.
  private static final String MOUNT_USAGE = "usage: FuseMount /mount/point [FUSE options] - " +
      "[Pastis options]\ntry " + FUSE_HELP + " for FUSE options and " +
      PASTIS_HELP + " for Pastis options";
  // The array index of the mount point argument used by FUSE.
  private static final int MOUNT_POINT_ARG = 0;
  // The argument that separates the FUSE arguments and the PAStIS arguments.
  private static final String ARGS_SEPARATOR = "-";
  // The identifier of the array where the PAStIS arguments are stored.
  private static final int PASTIS_ARGS = 1;
  // The identifier of the array where the FUSE arguments are stored.
  private static final int FUSE_ARGS = 0;
  
  // The logging device.
  private static final Log log = new Log(FuseMount.class);

  // Prevents instantiation.
  private FuseMount() { }
  
  // Displays the help if necessary.
  // If the specified command-line arguments do  not match the expected syntax, this method displays
  // an explanation and exits.
  private static void checkArgs(String[] args) {
    // At least the mount point is required.
    if (args.length < 1) {
      System.err.println(MOUNT_USAGE);
      System.exit(1);
    }
    // Matched case-insensitively anywhere in the arguments, so "-H" also triggers the help, as
    // does a flag after the separator.
    if (argFound(args, FUSE_HELP)) {
      log.setLevel(3);
      try {
        // A null file system is passed because only the help text is wanted.
        fuse.FuseMount.mount(args, null);
      } catch (Exception e) {
        // Ignored: the program exits after displaying the help.
      }
      System.exit(1);
    }
    if (argFound(args, PASTIS_HELP)) {
      // Receives all arguments, including the FUSE ones.
      PastisConfiguration.getInstance().parseArgs(args);
      System.exit(1);
    }
  }

  // Checks that the specified array contains the specified argument.
  private static boolean argFound(String[] args, String arg) {
    for (String a : args) {
      if (a.equalsIgnoreCase(arg)) {
        return true;
      }
    }
    return false;
  }

  // Splits the specified command-line argument into two groups corresponding to
  // the FUSE arguments and the PAStIS arguments.
  private static String[][] splitArgs(String[] args) {
    int i = 0;
    // Finds the first "-". Later ones are passed on as PAStIS arguments.
    while (i < args.length && !args[i].equalsIgnoreCase(ARGS_SEPARATOR)) {
      i++;
    }
    int lastFuseArg, firstPastisArg;
    // Without a separator every argument goes to FUSE and none to PAStIS.
    if (i == args.length) {
      lastFuseArg = Math.max(0, args.length - 1);
      firstPastisArg = args.length;
    } else {
      // The separator is excluded from both groups. For example, ["/mnt", "-f", "-", "-x", "1"]
      // gives FUSE ["/mnt", "-f"] and PAStIS ["-x", "1"].
      lastFuseArg = i - 1;
      firstPastisArg = i + 1;
    }
    String[][] split = new String[2][];
    split[FUSE_ARGS] = new String[lastFuseArg + 1];
    System.arraycopy(args, 0, split[FUSE_ARGS], 0, lastFuseArg + 1);
    split[PASTIS_ARGS] = new String[args.length - firstPastisArg];
    System.arraycopy(args, firstPastisArg, split[PASTIS_ARGS], 0, args.length - firstPastisArg);
    return split;
  }
  
  /**
    Executes the Pastis file system through FUSE.
    
    This method can accept FUSE arguments to handle various aspects of the mounting.
    The list of FUSE arguments and options is available by specifying <code>"-h"</code>.
    The first command line argument is required and must specify the name of an existing
    FUSE mount point.
    
    This method can accept PAStIS arguments to define various aspects of the PAStIS
    file system. The list of PAStIS arguments and options is available by specifying
    <code>"-help"</code>.
    
    This method processes all command line arguments before the <code>"-"</code> argument as FUSE
    arguments and all command line arguments after the <code>"-"</code> argument as PAStIS
    arguments. If the  two last arguments (i.e. PAStIS options and the <code>"-"</code> separator)
    are missing, no PAStIS arguments are processed.
    
    @param args The command line arguments.
  */
  public static void main(String[] args) {
    // Check whether help is required.
    checkArgs(args);
    String[][] splitArgs = splitArgs(args);
    String[] fuseArgs = splitArgs[FUSE_ARGS];
    String[] pastisArgs = splitArgs[PASTIS_ARGS];
    log.setLevel(1);
    log.info("entering");
    try {
      // Get the PAStIS parameters and create the simulator.
      PastisConfiguration.getInstance().parseArgs(pastisArgs);
      PastryNetwork network = new PastryNetwork(1);
      log.info("Pastry network created");
      // Run the local simulator.
      network.run(true);
      network.waitUntilReady();
      log.info("Pastry  network  ready");
      // Mount the PAStIS file system instances through FUSE.
      int nbInstances = 1;
      String baseMountPoint = fuseArgs[MOUNT_POINT_ARG];
      for (int i = 0; i < nbInstances; i++) {
        // Create the PAStIS file system.
        PastryNode localNode = network.getPastryNode(i);
        if (nbInstances > 1) {
          // fuseArgs is the same array as splitArgs[FUSE_ARGS], so this change reaches the mount
          // call below.
          fuseArgs[MOUNT_POINT_ARG] = baseMountPoint + i;
        }
        PastisImpl pastis = new PastisImpl(network.getPastNode(0));
        log.info("Pastis filesystem created on node " + localNode.getId());
        // Create the FUSE interface to PAStIS.
        Filesystem fsInterface = new FuseInterface(pastis, localNode);
        // Mount PAStIS through FUSE.
        fuse.FuseMount.mount(splitArgs[FUSE_ARGS], fsInterface);
        log.info("Pastis  filesystem  mounted  on  node " + localNode.getId());
      }
    } catch (Exception e) {
      // Any failure while starting or mounting ends main after printing the trace, and the finally
      // block still logs the exit.
      e.printStackTrace();
      return;
    } finally {
      log.info("exiting");
    }
  }

}
