/*
 * A single-destination edge: it keeps one output value and one target vertex, and on
 * addDestination it turns into a two-destination edge. It stores no per-vertex score, so
 * getOutputContext reports 0 and setVertexProbability only checks the index.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Edge1 extends Edge {
    private short m_output;
    private Vertex m_vertex;

    public Edge1( short input, short output, float edgeProb, Vertex vert, int id ) {
        super( id, input, edgeProb );
        m_output = output;
        m_vertex = vert;
    }

    public int getNumberOfVertices() { return 1; }

    public OutputContext getOutputContext( int index ) { 
        if ( index != 0 ) {
            Print.error( "Wrong index for Edge1 class: " + index );
            End.exit( 0 );
        }
        return new OutputContext( m_output, m_vertex, 0 );
    }

    public void setVertexProbability( int index, float score ) {
        if ( index != 0 ) {
            Print.error( "Wrong index for Edge1 class: " + index );
            End.exit( 0 );
        }
        // ignore, calculate on the fly ...
    }

    protected void setVertex( int index, Vertex v ) {
        if ( index != 0 ) {
            Print.error( "Wrong index for Edge1 class: " + index );
            End.exit( 0 );
        }
        m_vertex = v;
    }

    /**
     * The post-increment stores the current edge value as the first vertex score and raises this
     * edge's value by one. An edge at 3 therefore yields scores 3 and 1 and a new edge at 4, which
     * Edge.getEdge builds as an Edge2. The caller replaces this edge with the result.
     */
    public Edge addDestination( short out, Vertex v ) {
        short output[] = new short[2];
        output[0] = m_output;
        output[1] = out;
        Vertex dest[] = new Vertex[2];
        dest[0] = m_vertex;
        dest[1] = v;
        float score[] = new float[2];
        score[0] = m_fedgeProbability++;
        score[1] = 1;

        return getEdge( m_input, output, m_fedgeProbability, score, dest, m_nid );
    }

    /**
     * In log space, multiplying by bias matches raising the plain value to that power. For
     * example, 0.25 with bias 0.5 becomes 0.5 either way.
     */
    public void scaleProbabilities( float bias, boolean isLog ) {
        if ( isLog ) {
            m_fedgeProbability *= ( bias);
        } else {
            m_fedgeProbability = (float)Math.pow( m_fedgeProbability, bias );
        }
    }

}
