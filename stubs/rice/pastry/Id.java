// Stand-in for FreePastry, which no registry serves: an identifier on the Pastry ring.
package rice.pastry;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * A 160-bit identifier on the ring.
 */
public final class Id implements Serializable {
  private static final long serialVersionUID = 1L;
  // The number of bits of an identifier.
  private static final int BITS = 160;
  // The size of the ring.
  private static final BigInteger RING = BigInteger.ONE.shiftLeft(BITS);
  // The position on the ring.
  private final BigInteger value;

  private Id(BigInteger value) {
    this.value = value;
  }

  // Returns the identifier of the SHA-1 digest of the string.
  public static Id build(String material) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(material.getBytes(StandardCharsets.UTF_8));
      return new Id(new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // Returns a random identifier.
  public static Id makeRandomId(Random random) {
    return new Id(new BigInteger(BITS, random));
  }

  // Returns the distance to the other identifier, the shorter way round the ring.
  public BigInteger distance(Id other) {
    // This stub returns the distance as a BigInteger, whereas FreePastry's Id.distance returns an
    // Id.Distance.
    BigInteger clockwise = value.subtract(other.value).mod(RING);
    return clockwise.min(RING.subtract(clockwise));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Id && value.equals(((Id) other).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  // Returns the first hex digits of the identifier.
  @Override
  public String toString() {
    return "<0x" + String.format("%040x", value).substring(0, 6) + "..>";
  }
}
