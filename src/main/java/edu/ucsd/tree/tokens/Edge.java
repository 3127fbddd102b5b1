package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * This class is merely an interface for writing code that is independent
 * of the underlying edge implementation. The factory method will return
 * an implementation based on the parameters you send it.
 *
 */
public abstract class Edge implements Comparable {

  /**
   * Automaton ID
   */
  public int m_nid;

  /**
   * Edge Probability
   */
  public float m_fedgeProbability;

  /**
   * Input Value
   */
  public short m_input;

  protected Edge( int id, short input, float probability ) {
    m_nid = id;
    m_input = input;
    m_fedgeProbability = probability;
  }

  /**
   * Single point of access method for outside to get edges.
   * @param input value for the edge label
   * @param output values for each vertex
   * @param edgeProb probability of the edge
   * @param vertProb probabilities upto the vertex
   * @param vert destination vertices
   */
  public static Edge getEdge( short input, short output[], float edgeProb, float vertProb[], Vertex vert[], int id ) {
    // All three arrays are required, and their shared length picks the implementation.
    if ( output == null || vertProb == null || vert == null ) {
      Print.error( "NULL input parameters to Edge constructor!" );
      End.exit( 0 );
    }

    Edge result;
    int n = output.length;
    if ( vert.length != n || vertProb.length != n ) {
      Print.error( "Parameter sizes do not match in Edge constrictor!" );
      End.exit( 0 );
    }

    // Lengths 1 to 3 get fixed-size classes, and every other length, including 0, goes to EdgeN.
    switch ( n ) {
      case 1:
        result = new Edge1( input, output[0], edgeProb, vert[0], id );
        break;
      case 2:
        result = new Edge2( input, output, edgeProb, vertProb, vert, id );
        break;
      case 3:
        result = new Edge3( input, output, edgeProb, vertProb, vert, id );
        break;
      default:
        result = new EdgeN( input, output, edgeProb, vertProb, vert, id );
    }
    return result;
  }

  public static Edge getEdge( short input, short output, float edgeProb, Vertex vert, int id ) {
    // An output of -1 means no output, which is handled by Edge1NO.
    if ( output == -1 ) return new Edge1NO( input, edgeProb, vert, id );
    return new Edge1( input, output, edgeProb, vert, id );
  }

  public int compareTo( Object o ) {
    // Edges sort by input value, and the difference of two shorts always fits in an int.
    return this.m_input - ( (Edge)o ).m_input;
  }


  public static class OutputContext {
    public short m_output;
    public Vertex m_vertex;
    public float m_fscore;

    public OutputContext( short output, Vertex v, float score ) {
      m_output = output;
      m_vertex = v;
      m_fscore = score;
    }
  }

  /**
   * Returns an object containing the output value and the destination Vertex
   * @param index to specify which path to get
   * @return the output context for that path
   */
  public abstract OutputContext getOutputContext( int index );

  /**
   * Implementations may ignore the score when they compute it on the fly.
   */
  public abstract void setVertexProbability( int index, float score );

  /**
   * Only used in deep copies ...
   */
  protected abstract void setVertex( int index, Vertex v );

  public abstract int getNumberOfVertices();

  /**
   * Adds a destination vertex
   * @return the new edge (should be used as an edge replacer, i.e. delete this edge and replace with returned one)
   */
  public abstract Edge addDestination( short outputValue, Vertex destination );

  /**
   * Used to soften the probabilities, needed for normalizing edges ...
   * @param bias bias to apply to the edges
   */
  public abstract void scaleProbabilities( float bias, boolean isLog );

}
