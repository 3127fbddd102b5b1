/*
 * Holds exactly three edges sorted by ascending m_input and answers index lookups, position
 * searches and copies of the edge list. Adding a fourth edge leaves this object unchanged: addEdge
 * builds a four-element sorted array and passes it to Vertex.getVertex with id -1.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Vertex3 extends Vertex 
{
	Edge m_edge0, m_edge1, m_edge2; // ordered

	protected Vertex3(Edge[] edges)
	{
		// Any length other than three is reported and handed to End.exit. The edges must already
		// be sorted by m_input, because nothing here reorders them.
		if (edges.length != 3)
		{
			Print.error("Wrong dimension size for Vertex3: " + edges.length);
			End.exit(0);
		}
		m_edge0=edges[0];
		m_edge1=edges[1];
		m_edge2=edges[2];
	}

	public Edge getEdge(int index)
	{
		switch(index)
		{
		case 0:
			return m_edge0;
		case 1:
			return m_edge1;
		case 2:
			return m_edge2;
		default:
			Print.error("Wrong index value in Vertex3: " + index);
			End.exit(0);
		}
		return null;
	}

	public int getNumberOfEdges()
	{
		return 3;
	}

	public int getID()
	{
		return -1;
	}

	public Vertex addEdge(Edge e)
	{
		Edge[] newEdges = new Edge[4];

		// The cascade compares e against the largest edge first. An equal m_input fails every
		// strict test, so e lands in front of the existing edge with that input.
		if (m_edge2.m_input < e.m_input)
		{
			newEdges[0] = m_edge0;
			newEdges[1] = m_edge1;
			newEdges[2] = m_edge2;
			newEdges[3] = e;
		}
		else
		{
			if (m_edge1.m_input < e.m_input)
			{
				newEdges[0] = m_edge0;
				newEdges[1] = m_edge1;
				newEdges[2] = e;
				newEdges[3] = m_edge2;
			}
			else
			{
				if (m_edge0.m_input < e.m_input)
				{
					newEdges[0] = m_edge0;
					newEdges[1] = e;
					newEdges[2] = m_edge1;
					newEdges[3] = m_edge2;
				}
				else
				{
					newEdges[0] = e;
					newEdges[1] = m_edge0;
					newEdges[2] = m_edge1;
					newEdges[3] = m_edge2;
				}
			}
		}
		return Vertex.getVertex(newEdges,-1);
	}

	public EdgeIndex containsInput(short in)
	{
		// Returns the slot where in is found or would be inserted. Example: with inputs 2, 5, 9
		// and in 7, both left-side tests and the 'above 9' test fail, giving (2, false). An in
		// above 9 gives (3, false).
		if (in<=m_edge1.m_input)
		{
			if (in<=m_edge0.m_input)
			{
				if (in==m_edge0.m_input)
					return new EdgeIndex(0,true);
				else
					return new EdgeIndex(0,false);
			}
			else
			{
				if (in==m_edge1.m_input)
					return new EdgeIndex(1,true);
				else
					return new EdgeIndex(1,false);
			}
		}
		else
		{
			if (in>m_edge2.m_input)
				return new EdgeIndex(3,false);
			else
			{
				if (in==m_edge2.m_input)
					return new EdgeIndex(2,true);
				else
					return new EdgeIndex(2,false);
			}
		}
	}

	public Edge[] getEdges() {
		Edge[] result = new Edge[3];
		result[0] = m_edge0;
		result[1] = m_edge1;
		result[2] = m_edge2;
		return result;
	}

}
