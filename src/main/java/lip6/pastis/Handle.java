/*
 * Wraps a PAST key as an object's identity; equality and hashing follow the Id so handles work as
 * map keys, and it is serializable because stored directory records hold handles.
 */
package lip6.pastis;

import java.io.Serializable;

import rice.pastry.Id;

/**
 * The identity of an object: the PAST key of its record.
 */
public class Handle implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Id id;

  public Handle(Id id) {
    this.id = id;
  }

  public Id getId() {
    return id;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Handle && id.equals(((Handle) other).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
