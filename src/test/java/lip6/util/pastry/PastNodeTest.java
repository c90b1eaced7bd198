/*
 * Starts small in-process Pastry networks and uses the PastNode of each node to check replication
 * and removal. The first test inserts one object through node 0 and expects three stored copies
 * across the four nodes, a lookup that succeeds from every node and a reclaim through node 3 that
 * clears node 0. The second test expects lookup to throw IllegalStateException after the network
 * is run and the local node is set with false as the second argument.
 */
package lip6.util.pastry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import rice.pastry.Id;

public class PastNodeTest {
  @Test
  public void threeReplicasOnTheClosestNodes() throws Exception {
    PastryNetwork network = new PastryNetwork(4);
    network.run(true);
    network.waitUntilReady();
    LocalNode.setPastryNode(network.getPastryNode(0), true);
    Id key = Id.build("object");
    network.getPastNode(0).insert(key, new byte[] {1, 2});
    // The node farthest from the key keeps no copy.
    int copies = 0;
    for (int i = 0; i < 4; i++) {
      copies += network.getPastNode(i).storedObjects();
      // Lookup must return the bytes on every node, including the one that stores no copy.
      assertArrayEquals(new byte[] {1, 2}, network.getPastNode(i).lookup(key));
    }
    // Each node counts only its own stored objects, so the sum over the four nodes is the number
    // of copies.
    assertEquals(3, copies);
    network.getPastNode(3).reclaim(key);
    // Reclaiming through another node must also clear node 0, down to a stored byte count of 0.
    assertNull(network.getPastNode(0).lookup(key));
    assertEquals(0, network.getPastNode(0).storedBytes());
  }

  @Test(expected = IllegalStateException.class)
  public void refusedWithoutALocalNode() {
    PastryNetwork network = new PastryNetwork(1);
    network.run(false);
    LocalNode.setPastryNode(network.getPastryNode(0), false);
    network.getPastNode(0).lookup(Id.build("object"));
  }
}
