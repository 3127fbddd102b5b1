/*
 * A single-destination edge with no output value. It stores only the target vertex and reports
 * output -1, the value Edge.getEdge uses to choose this class. Like Edge1, it keeps no vertex
 * score and turns into a two-destination edge on addDestination.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * This class is needed to (transparently) handle the case where no output is given.
 * @see Edge1
 */
public class Edge1NO extends Edge {
    private Vertex m_vertex;

    public Edge1NO( short input, float edgeProb, Vertex vert, int id ) {
        super( id, input, edgeProb );
        m_vertex = vert;
    }

    /**
     * Keeps -1 as the first output so the resulting Edge2 still marks that destination as having
     * no output. The current edge value becomes the first vertex score, this edge's value rises by
     * one, and the new destination starts at 1.
     */
    public Edge addDestination( short outputValue, Vertex destination ) {
        short output[] = new short[2];
        output[0] = -1;
        output[1] = outputValue;
        Vertex dest[] = new Vertex[2];
        dest[0] = m_vertex;
        dest[1] = destination;
        float score[] = new float[2];
        score[0] = m_fedgeProbability++;
        score[1] = 1;

        return getEdge( m_input, output, m_fedgeProbability, score, dest, m_nid );
    }

    public void scaleProbabilities( float bias, boolean isLog ) {
        if ( isLog ) {
            m_fedgeProbability *= ( bias);
        } else {
            m_fedgeProbability = (float)Math.pow( m_fedgeProbability, bias );
        }
    }

    public int getNumberOfVertices() {
        return 1;
    }

    public OutputContext getOutputContext( int index ) {
        if ( index != 0 ) {
            Print.error( "Wrong index for Edge1NO class: " + index );
            End.exit( 0 );
        }
        return new OutputContext( (short)-1, m_vertex, 0 );
    }

    protected void setVertex( int index, Vertex v ) {
        if ( index != 0 ) {
            Print.error( "Wrong index for Edge1NO class: " + index );
            End.exit( 0 );
        }
        m_vertex = v;
    }

    /**
     * Only the index is checked. The score is dropped because there is no field to hold it.
     */
    public void setVertexProbability( int index, float score ) {
        if ( index != 0 ) {
            Print.error( "Wrong index for Edge1NO class: " + index );
            End.exit( 0 );
        }
    }


}
