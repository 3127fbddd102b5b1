package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Edge with several exits. m_output, m_vertex and m_fvertexProbability are parallel arrays indexed
 * by exit, and m_output.length is the exit count.
 */
public class EdgeN extends Edge {

	private short[] m_output; //array of output labels
	private Vertex[] m_vertex; //array of destination vertices
	private float[] m_fvertexProbability; //array of vertex posteriors

	public EdgeN(short input, short[] output, float edgeProb, float[] vertProb, Vertex[] vert, int id ) {
		//input count and statstics is matained in the base class
		super(id,input, edgeProb);
		m_output = output;
		// The arrays are kept by reference, so setVertex and setVertexProbability write into the
		// caller's arrays.
		m_vertex = vert; //reference itself!
		m_fvertexProbability = vertProb;
	}

	public int getNumberOfVertices() {
		return m_output.length;
	}
	//request to create destination context
	public Edge.OutputContext getOutputContext(int index) {
		if ( index < 0 || index >= m_output.length ) {
			Print.error("Illegal index value: " + index + " when edge contains: " + m_output.length + " exits!" );
			End.exit(0);
		}
		return new Edge.OutputContext(m_output[index], m_vertex[index], m_fvertexProbability[index] );
 	}

	public void setVertexProbability(int index, float score) {
		if ( index < 0 || index >= m_output.length ) {
			Print.error("Illegal index value: " + index + " when edge contains: " + m_output.length + " exits!" );
			End.exit(0);
		}
		m_fvertexProbability[index] = score;
	}
	protected void setVertex(int index, Vertex v) {
		if ( index < 0 || index >= m_output.length ) {
			Print.error("Illegal index value: " + index + " when edge contains: " + m_output.length + " exits!" );
			End.exit(0);
		}
		m_vertex[index] = v;
	}

	/**
	 * Leaves this edge's arrays untouched and builds copies one longer. With 2 exits, the new exit
	 * lands at index 2 with score 1.0. This edge's own probability is still raised in place.
	 */
	public Edge addDestination(short out, Vertex v) {
		int n = m_output.length;
		short [] output = new short[n+1];
		Vertex[] dest = new Vertex[n+1];
		float[]  score = new float[n+1];

		for ( int i = 0; i < n; i++ ) {
			output[i] = m_output[i];
			dest[i] = m_vertex[i];
			score[i] = m_fvertexProbability[i];
		}
		output[n] = out;
		dest[n] = v;
		score[n] = 1.0f;
		m_fedgeProbability += 1.0f; //assuming 1.0 log-probabilities
		return getEdge(m_input, output, m_fedgeProbability, score, dest, this.m_nid);
	}

	/**
	 * Same scaling in either domain. For p=0.25 and bias 0.5, the pdf branch gives 0.25^0.5=0.5,
	 * and the log branch gives log(0.25)*0.5=log(0.5).
	 */
	public void scaleProbabilities(float bias, boolean isLog) {
		//currently do not support negative priors, i.e. 0 < bias < 1!
		//could need special handling for IS log support

		if ( isLog ) {
			m_fedgeProbability *= bias;
			for ( int i = 0; i < m_output.length; i++ ) m_fvertexProbability[i] *= bias; 
		} else { //pdf
			m_fedgeProbability = (float) Math.pow( m_fedgeProbability, bias );
			for ( int i = 0; i < m_output.length; i++ ) m_fvertexProbability[i] = (float) Math.pow(m_fvertexProbability[i], bias); 
		}
	}
    
 


}
