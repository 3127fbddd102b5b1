/*
 * A two-destination edge holding an output value, a target vertex and a score for each of slots 0
 * and 1. Any other index makes the accessors print an error and call End.exit(0). addDestination
 * copies both slots and the new one into arrays of three and builds the next size through
 * Edge.getEdge. Scaling applies one bias to the edge value and to both vertex scores.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Edge2 extends Edge {

    protected Edge2( short input, short output[], float edgeProb, float vertProb[], Vertex vert[], int id ) {
        super( id, input, edgeProb );
        // Edge.getEdge already checks that the three lengths match; this check also requires the
        // length to be exactly two.
        if ( output.length != 2 || vertProb.length != 2 || vert.length != 2 ) {
            Print.error( "Wrong dimension size for Edge2: " + output.length + " " + vertProb.length + " " + vert.length );
            End.exit( 0 );
        }
        m_output0 = output[0];
        m_output1 = output[1];
        m_vertex0 = vert[0];
        m_vertex1 = vert[1];
        m_fvertexProbability0 = vertProb[0];
        m_fvertexProbability1 = vertProb[1];
    }

    public int getNumberOfVertices() { return 2; }
    
    public OutputContext getOutputContext( int index ) {
        switch ( index ) {
            case 0: return new OutputContext( m_output0, m_vertex0, m_fvertexProbability0 );
            case 1: return new OutputContext( m_output1, m_vertex1, m_fvertexProbability1 );
            default:
                Print.error( "Illegal index required!" );
                End.exit( 0 );
                // The compiler needs a value on this path after End.exit.
                return null;
        }
    }
    
    public void setVertexProbability( int index, float score ) {
        switch ( index ) {
            case 0: m_fvertexProbability0 = score; break;
            case 1: m_fvertexProbability1 = score; break;
            default:
                Print.error( "Illegal index required! " + index );
                End.exit( 0 );
        }
    }

    protected void setVertex( int index, Vertex v ) {
        switch ( index ) {
            case 0: m_vertex0 = v; break;
            case 1: m_vertex1 = v; break;
            default:
                Print.error( "Illegal index required! " + index );
                End.exit( 0 );
        }
    }
    
    /**
     * Unlike Edge1, this keeps the existing vertex scores as they are; only the edge value rises
     * by one, and the new destination starts at 1. Scores 0.4 and 0.6 on an edge at 2 become 0.4,
     * 0.6 and 1 on an edge at 3, and Edge.getEdge returns an Edge3 for them.
     */
    public Edge addDestination( short out, Vertex v ) {
        short output[] = new short[3];
        output[0] = m_output0;
        output[1] = m_output1;
        output[2] = out;
        Vertex dest[] = new Vertex[3];
        dest[0] = m_vertex0;
        dest[1] = m_vertex1;
        dest[2] = v;
        float score[] = new float[3];
        m_fedgeProbability++;
        score[0] = m_fvertexProbability0;
        score[1] = m_fvertexProbability1;
        score[2] = 1;

        return getEdge( m_input, output, m_fedgeProbability, score, dest, m_nid );
    }

    /**
     * Log scores are multiplied by bias and plain scores are raised to it, so both forms give the
     * same result.
     */
    public void scaleProbabilities( float bias, boolean isLog ) {
        if ( isLog ) {
            m_fedgeProbability *= ( bias);
            m_fvertexProbability0 *= ( bias );
            m_fvertexProbability1 *= ( bias );
        } else {
            m_fedgeProbability = (float)Math.pow( m_fedgeProbability, bias );
            m_fvertexProbability0 = (float)Math.pow( m_fvertexProbability0, bias );
            m_fvertexProbability1 = (float)Math.pow( m_fvertexProbability1, bias );
        }
    }

    private short m_output0;
    private short m_output1;
    private Vertex m_vertex0;
    private Vertex m_vertex1;
    private float m_fvertexProbability0;
    private float m_fvertexProbability1;
}
