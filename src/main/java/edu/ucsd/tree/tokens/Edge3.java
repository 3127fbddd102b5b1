/*
 * A three-destination edge with an output value, a target vertex and a score per slot, indexed 0
 * to 2; other indices print an error and call End.exit(0). addDestination copies the three slots
 * plus the new one into arrays of four, for which Edge.getEdge builds an EdgeN. scaleProbabilities
 * applies one bias to the edge value and to all three vertex scores.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Edge3 extends Edge {

    protected Edge3( short input, short output[], float edgeProb, float vertProb[], Vertex vert[], int id ) {
        super( id, input, edgeProb );
        // Each array must hold exactly three entries.
        if ( output.length != 3 || vertProb.length != 3 || vert.length != 3 ) {
            Print.error( "Wrong dimension size for Edge3: " + output.length + " " + vertProb.length + " " + vert.length );
            End.exit( 0 );
        }
        m_output0 = output[0];
        m_output1 = output[1];
        m_output2 = output[2];
        m_vertex0 = vert[0];
        m_vertex1 = vert[1];
        m_vertex2 = vert[2];
        m_fvertexProbability0 = vertProb[0];
        m_fvertexProbability1 = vertProb[1];
        m_fvertexProbability2 = vertProb[2];
    }

    /**
     * This edge's own value is raised by one before it is passed on, so the old object changes
     * too. The earlier scores are copied unchanged, and the new destination is scored 1.
     */
    public Edge addDestination( short outputValue, Vertex destination ) {
        short output[] = new short[4];
        output[0] = m_output0;
        output[1] = m_output1;
        output[2] = m_output2;
        output[3] = outputValue;
        Vertex dest[] = new Vertex[4];
        dest[0] = m_vertex0;
        dest[1] = m_vertex1;
        dest[2] = m_vertex2;
        dest[3] = destination;
        float score[] = new float[4];
        m_fedgeProbability++;
        score[0] = m_fvertexProbability0;
        score[1] = m_fvertexProbability1;
        score[2] = m_fvertexProbability2;
        score[3] = 1;

        return getEdge( m_input, output, m_fedgeProbability, score, dest, m_nid );
    }

    /**
     * Example: in plain space a score of 0.81 with bias 0.5 becomes 0.9. In log space ln 0.81 ≈
     * -0.211 times 0.5 gives ≈ -0.105, which is ln 0.9.
     */
    public void scaleProbabilities( float bias, boolean isLog ) {
        if ( isLog ) {
            m_fedgeProbability *= ( bias);
            m_fvertexProbability0 *= ( bias );
            m_fvertexProbability1 *= ( bias );
            m_fvertexProbability2 *= ( bias );
        } else {
            m_fedgeProbability = (float)Math.pow( m_fedgeProbability, bias );
            m_fvertexProbability0 = (float)Math.pow( m_fvertexProbability0, bias );
            m_fvertexProbability1 = (float)Math.pow( m_fvertexProbability1, bias );
            m_fvertexProbability2 = (float)Math.pow( m_fvertexProbability2, bias );
        }
    }

    public int getNumberOfVertices() { return 3; }
    
    /**
     * Returns a new OutputContext on each call. Changing its output or score does not update this
     * edge; use setVertexProbability or setVertex for that.
     */
    public OutputContext getOutputContext( int index ) {
        switch ( index ) {
            case 0: return new OutputContext( m_output0, m_vertex0, m_fvertexProbability0 );
            case 1: return new OutputContext( m_output1, m_vertex1, m_fvertexProbability1 );
            case 2: return new OutputContext( m_output2, m_vertex2, m_fvertexProbability2 );
            default:
                Print.error( "Illegal index required!" );
                End.exit( 0 );
                // The compiler needs a value on this path after End.exit.
                return null;
        }
    }
    
    /**
     * Only the slot score changes here; the edge value stays the same.
     */
    public void setVertexProbability( int index, float score ) {
        switch ( index ) {
            case 0: m_fvertexProbability0 = score; break;
            case 1: m_fvertexProbability1 = score; break;
            case 2: m_fvertexProbability2 = score; break;
            default:
                Print.error( "Illegal index required! " + index );
                End.exit( 0 );
        }
    }

    protected void setVertex( int index, Vertex v ) {
        switch ( index ) {
            case 0: m_vertex0 = v; break;
            case 1: m_vertex1 = v; break;
            case 2: m_vertex2 = v; break;
            default:
                Print.error( "Illegal index required! " + index );
                End.exit( 0 );
        }
    }

    private short m_output0;
    private short m_output1;
    private short m_output2;
    private Vertex m_vertex0;
    private Vertex m_vertex1;
    private Vertex m_vertex2;
    private float m_fvertexProbability0;
    private float m_fvertexProbability1;
    private float m_fvertexProbability2;
}
