package edu.ucsd.tree.tokens;

/**
 * A vertex of a network: a set of outgoing edges sorted by their input. The factory getVertex
 * picks the implementation that fits the number of edges and the need of an id.
 */
public abstract class Vertex {

  /**
   * Creates a vertex without edges.
   */
  protected Vertex() {
  }

  /**
   * @param index position of the edge, from 0 to getNumberOfEdges()-1
   * @return the edge at that position
   */
  public abstract Edge getEdge(int index);

  /**
   * @return the number of outgoing edges
   */
  public abstract int getNumberOfEdges();

  /**
   * @return the vertex id, or -1 for vertices that carry none
   */
  public abstract int getID();

  /**
   * Adds an edge in the order of the inputs.
   * @param e the edge to add
   * @return the vertex to use from then on (this one, or a new one holding all the edges)
   */
  public abstract Vertex addEdge(Edge e);

  /**
   * Looks for an edge with the given input.
   * @param in the input symbol
   * @return the index of that edge, or of the place where it would be inserted
   */
  public abstract EdgeIndex containsInput(short in);

  /**
   * Factory for vertices. A vertex with an id (id >= 0) is a VertexG. Without an id (id < 0),
   * three edges give a Vertex3, more give a VertexN, and fewer a VertexG with id -1.
   * @param edges the edges sorted by input, or null for none
   * @param id the vertex id, or -1
   * @return the new vertex
   */
  public static Vertex getVertex(Edge[] edges, int id) {
    if (id < 0 && edges != null) {
      if (edges.length == 3) {
        return new Vertex3(edges);
      }
      if (edges.length > 3) {
        return new VertexN(edges);
      }
    }
    VertexG vertex = new VertexG(id < 0 ? -1 : id);
    if (edges != null && edges.length > 0) {
      vertex.setEdges(edges);
    }
    return vertex;
  }

  /**
   * Creates a vertex for the extended-word decoder, which keeps an active tree on each vertex.
   * @param id the vertex id
   * @return the new VertexEW, without edges
   */
  public static Vertex getExtendedVertex(int id) {
    return new VertexEW(id);
  }
}
