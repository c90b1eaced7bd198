/*
 * Checks that parseArgs on the shared PastisConfiguration instance refuses an unknown option and a
 * missing, non-numeric or zero count, each time with an IllegalArgumentException whose message
 * names the option.
 */
package lip6.pastis.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PastisConfigurationTest {
  // Returns the message of the error that the arguments give.
  private static String error(String... args) {
    try {
      PastisConfiguration.getInstance().parseArgs(args);
    } catch (IllegalArgumentException e) {
      return e.getMessage();
    }
    // Reached only when parseArgs returned without throwing; fail throws, so the return below is
    // never run and is there only because the method must return a value.
    fail("no error");
    return null;
  }

  @Test
  public void unknownOptionsAndBadNumbersAreRefused() {
    assertEquals("Unknown option: -size", error("-size", "1"));
    assertEquals("Missing or bad number for -blocks", error("-blocks"));
    assertEquals("Missing or bad number for -files", error("-files", "many"));
    // A count of 0 is refused with the same message as a count that is missing or not a number.
    assertEquals("Missing or bad number for -blocksize", error("-blocksize", "0"));
    // The help reads no other argument.
    PastisConfiguration.getInstance().parseArgs(new String[] {"-x", "-HELP"});
  }
}
