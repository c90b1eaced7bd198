/*
 * Plain holder of statfs figures, counted in blocks and objects, filled by getStats.
 */
package lip6.pastis;

/**
 * The statistics of the file system.
 */
public class Stats {
  public int blockSize;
  public int nameLength;
  public int blocksTotal;
  public int blocksFree;
  public int filesTotal;
  public int filesFree;
}
