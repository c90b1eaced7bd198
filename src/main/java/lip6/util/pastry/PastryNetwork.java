/*
 * Builds a whole simulated ring in memory. The constructor creates nodes with random Ids and a
 * PAST node for each, run marks them ready one by one while counting down a latch, and
 * waitUntilReady blocks on that latch. closestNodes is the routing PastNode uses and sees only
 * ready nodes.
 */
package lip6.util.pastry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import rice.pastry.Id;
import rice.pastry.PastryNode;

/**
 * A Pastry network in the local simulator: nodes with random identifiers, each running PAST.
 */
public class PastryNetwork {
  // The Pastry nodes, in creation order.
  private final List<PastryNode> pastryNodes = new ArrayList<PastryNode>();
  // The PAST node of each Pastry node, in the same order.
  private final List<PastNode> pastNodes = new ArrayList<PastNode>();
  // Counts down as the nodes join the ring.
  private final CountDownLatch joined;

  /**
    Creates the nodes of the network, not yet joined.
    @param nbNodes The number of nodes.
  */
  public PastryNetwork(int nbNodes) {
    Random random = new Random();
    for (int i = 0; i < nbNodes; i++) {
      PastryNode node = new PastryNode(Id.makeRandomId(random));
      pastryNodes.add(node);
      pastNodes.add(new PastNode(this, node));
    }
    // The latch starts at the node count, so waitUntilReady returns only after run has readied
    // every node; with zero nodes it never blocks.
    joined = new CountDownLatch(nbNodes);
  }

  /**
    Joins the nodes to the ring one by one.
    @param inBackground Whether they join in a thread of their own rather than in the caller.
  */
  public void run(boolean inBackground) {
    Runnable join = () -> {
      for (PastryNode node : pastryNodes) {
        // setReady precedes countDown, so a waiter released by the latch sees every node ready.
        node.setReady(true);
        joined.countDown();
      }
    };
    if (inBackground) {
      new Thread(join, "PastryNetwork").start();
    } else {
      join.run();
    }
  }

  /**
    Blocks until all the nodes have joined.
    @throws InterruptedException if the waiting thread is interrupted.
  */
  public void waitUntilReady() throws InterruptedException {
    joined.await();
  }

  public PastryNode getPastryNode(int index) {
    return pastryNodes.get(index);
  }

  /**
   * Indexes match getPastryNode, since both lists are filled together in the constructor.
   */
  public PastNode getPastNode(int index) {
    return pastNodes.get(index);
  }

  // Returns at most count ready PAST nodes, the closest to the key first.
  List<PastNode> closestNodes(Id key, int count) {
    // Example: with one node and count 3, the list holds that single node; nodes not yet ready are
    // never returned.
    return pastNodes.stream()
        .filter(past -> past.getPastryNode().isReady())
        .sorted(Comparator.comparing(past -> past.getPastryNode().getId().distance(key)))
        .limit(count)
        .collect(Collectors.toList());
  }
}
