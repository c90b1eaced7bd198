/*
 * Gives each thread its own Pastry node through a ThreadLocal, set by setPastryNode and checked by
 * PastNode before every PAST call.
 */
package lip6.util.pastry;

import rice.pastry.PastryNode;

/**
 * Holds the Pastry node from which the calling thread's PAST calls are routed in the local
 * simulator.
 */
public final class LocalNode {
  // The node of each thread, set only while simulated.
  private static final ThreadLocal<PastryNode> NODE = new ThreadLocal<PastryNode>();

  // Prevents instantiation.
  private LocalNode() { }

  /**
    Sets the calling thread's node.
    @param node The node.
    @param simulated Whether the node is used; when false the thread has no node.
  */
  public static void setPastryNode(PastryNode node, boolean simulated) {
    // Passing simulated false clears the thread's node, after which PastNode calls from that
    // thread throw IllegalStateException.
    NODE.set(simulated ? node : null);
  }

  /**
    @return The calling thread's node, or null when none is set.
  */
  public static PastryNode getPastryNode() {
    return NODE.get();
  }
}
