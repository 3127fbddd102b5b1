package edu.ucsd.tree.tokens;

/**
 * Result of a vertex's search for an input: the index of the first edge whose input is not below
 * the one searched, and whether that edge's input equals it.
 */
public class EdgeIndex {

  /**
   * Index of the matching edge, or of the place where an edge with that input would go.
   */
  public int nindex;

  /**
   * True when an edge with exactly that input exists, at nindex.
   */
  public boolean oexists;

  /**
   * @param index the edge index
   * @param exists whether the input was found at that index
   */
  public EdgeIndex(int index, boolean exists) {
    nindex = index;
    oexists = exists;
  }
}
