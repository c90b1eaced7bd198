/*
 * Keeps the three numeric file-system options in one shared instance, starting from defaults that
 * parseArgs may override. getStats reads them through the getters, so parsing must happen before
 * statistics are asked for.
 */
package lip6.pastis.misc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options of the PAStIS file system.
 */
public final class PastisConfiguration {
  // The argument displaying the options.
  private static final String HELP = "-help";
  // The single instance.
  private static final PastisConfiguration instance = new PastisConfiguration();
  // The value of each option, in the order of the help.
  private final Map<String, Integer> options = new LinkedHashMap<String, Integer>();

  // Sets the defaults.
  private PastisConfiguration() {
    options.put("-blocksize", 4096);
    options.put("-blocks", 262144);
    options.put("-files", 65536);
  }

  public static PastisConfiguration getInstance() {
    return instance;
  }

  /**
    Reads the options, or prints them with their values when one argument is "-help".
    @param args The arguments, each option followed by a positive number.
    @throws IllegalArgumentException for an unknown option or a missing or bad number.
  */
  public void parseArgs(String[] args) {
    // The help ignores the other arguments.
    for (String arg : args) {
      // The help is matched case-insensitively anywhere in the arguments, while option names below
      // must match exactly.
      if (arg.equalsIgnoreCase(HELP)) {
        System.out.println("Pastis options:");
        for (Map.Entry<String, Integer> option : options.entrySet()) {
          System.out.println("  " + option.getKey() + " N (default " + option.getValue() + ")");
        }
        return;
      }
    }
    // Arguments are read in pairs; options before a bad pair are already stored when the exception
    // is thrown.
    for (int i = 0; i < args.length; i += 2) {
      if (!options.containsKey(args[i])) {
        throw new IllegalArgumentException("Unknown option: " + args[i]);
      }
      // The option's value must be a positive number.
      int value;
      try {
        // A missing value makes args[i + 1] throw an index exception, caught here like a
        // non-number: "-blocks" alone and "-blocks x" both become 0 and fail below.
        value = Integer.parseInt(args[i + 1]);
      } catch (RuntimeException e) {
        value = 0;
      }
      if (value <= 0) {
        throw new IllegalArgumentException("Missing or bad number for " + args[i]);
      }
      options.put(args[i], value);
    }
  }

  public int getBlockSize() {
    // Unboxing never meets null, since the constructor puts every key and parseArgs only replaces
    // values.
    return options.get("-blocksize");
  }

  public int getBlocks() {
    return options.get("-blocks");
  }

  public int getFiles() {
    return options.get("-files");
  }
}
