/*
 * Simulates PAST storage inside one process: each node holds a map from keys to byte arrays, and
 * insert, lookup and reclaim act on the REPLICAS ready nodes whose Ids PastryNetwork ranks closest
 * to the key. Content is cloned on the way in and out, so callers never share arrays with storage.
 * The counts of stored bytes and objects cover this node's map only.
 */
package lip6.util.pastry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rice.pastry.Id;
import rice.pastry.PastryNode;

/**
 * PAST on one node of the local simulator: objects stored under a key on the ready nodes closest
 * to it. Each call is routed from the calling thread's LocalNode.
 */
public class PastNode {
  // The number of nodes that keep a copy of each object.
  private static final int REPLICAS = 3;
  // The network that routes the calls.
  private final PastryNetwork network;
  // The Pastry node that runs this PAST node.
  private final PastryNode pastryNode;
  // The objects stored on this node.
  private final Map<Id, byte[]> objects = new ConcurrentHashMap<Id, byte[]>();

  PastNode(PastryNetwork network, PastryNode pastryNode) {
    this.network = network;
    this.pastryNode = pastryNode;
  }

  PastryNode getPastryNode() {
    return pastryNode;
  }

  /**
    Stores a copy of the content on each of the ready nodes closest to the key.
    @param key The key.
    @param content The content.
  */
  public void insert(Id key, byte[] content) {
    // With no ready node the route is empty and nothing is stored; with fewer than three ready
    // nodes, each one gets a copy.
    for (PastNode replica : route(key)) {
      replica.objects.put(key, content.clone());
    }
  }

  /**
    @param key The key.
    @return A copy of the content from the closest node that holds it, or null.
  */
  public byte[] lookup(Id key) {
    // Returns the first copy in distance order, so the closest node holding the key wins.
    for (PastNode replica : route(key)) {
      byte[] content = replica.objects.get(key);
      if (content != null) {
        return content.clone();
      }
    }
    return null;
  }

  /**
    Drops the content from the nodes closest to the key.
    @param key The key.
  */
  public void reclaim(Id key) {
    for (PastNode replica : route(key)) {
      replica.objects.remove(key);
    }
  }

  // Returns the bytes of the objects stored on this node.
  public long storedBytes() {
    long total = 0;
    for (byte[] content : objects.values()) {
      total += content.length;
    }
    return total;
  }

  // Returns the number of objects stored on this node.
  public int storedObjects() {
    return objects.size();
  }

  // Returns the nodes that keep the key, routed from the calling thread's node.
  private List<PastNode> route(Id key) {
    // Only the presence of a node is checked; the nodes returned depend on the key alone.
    if (LocalNode.getPastryNode() == null) {
      throw new IllegalStateException("No local Pastry node to route from");
    }
    return network.closestNodes(key, REPLICAS);
  }
}
