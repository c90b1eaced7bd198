// Stand-in for the FUSE-J API, which no registry serves: the logging device.
package fuse.util;

/**
 * Prints the messages of a class to stderr. Levels: debug 0, info 1.
 */
public class Log {
  // The prefix of each message.
  private final String name;
  // The lowest level printed.
  private int level = 1;

  public Log(Class<?> owner) {
    name = owner.getSimpleName();
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void debug(String message) {
    print(0, message);
  }

  public void info(String message) {
    print(1, message);
  }

  // Prints the message when its level is at least this instance's level.
  private void print(int messageLevel, String message) {
    if (messageLevel >= level) {
      System.err.println(name + ": " + message);
    }
  }
}
