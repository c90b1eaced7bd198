// Stand-in for FreePastry, which no registry serves: a node of the Pastry ring.
package rice.pastry;

/**
 * A node of the ring, ready once it has joined.
 */
public class PastryNode {
  // The identifier of this node.
  private final Id id;
  // Whether this node has joined the ring.
  private volatile boolean ready;

  public PastryNode(Id id) {
    this.id = id;
  }

  public Id getId() {
    return id;
  }

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }
}
