/*
 * Keeps a numeric id and an array of edges sorted by ascending m_input. The array may start null
 * and grows by one on each addEdge. containsInput binary-searches on that order, so setEdges and
 * setEdge must be given edges that preserve it.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class VertexG extends Vertex 
{
	protected int m_nid;
	protected Edge[] m_edges; // ordered

	protected VertexG(int id)
	{
		m_nid=id;
		m_edges=null;
	}

	public Edge getEdge(int index)
	{
		if (m_edges==null || index<0 || index >=m_edges.length)
		{
			Print.error("Nonexising edge request: " + index);
			End.exit(0);
		}
		return m_edges[index];
	}
	public Edge[] getEdges() {
		// Returns the internal array itself, so changes the caller makes show up in this vertex.
		return m_edges;
	}

	public int getNumberOfEdges()
	{
		if (m_edges==null)
			return 0;
		else
			return m_edges.length;
	}

	public int getID()
	{
		return m_nid;
	}

	public void removeID()
	{
		m_nid=-1;
	}

	public void setEdges(Edge[] edges)
	{
		m_edges=edges;
	}

	public void setEdge(int index, Edge edge)
	{
		if (m_edges==null || index<0 || index >=m_edges.length)
		{
			Print.error("Nonexising edge request: " + index);
			End.exit(0);
	
		}
		m_edges[index]=edge;
	}

	/**
	 * Unlike Vertex3, this grows in place and returns this. The first loop copies edges with
	 * smaller inputs, e goes next, and the rest shift right by one. An equal input stops the first
	 * loop, so e comes before existing equal edges.
	 */
	public Vertex addEdge(Edge e)
	{
		if (m_edges==null)
		{
			m_edges=new Edge[1];
			m_edges[0]=e;
		}
		else
		{
			int numEdges = m_edges.length;
			Edge[] newExtension = new Edge[numEdges + 1];
			int i = 0;
			while (i < numEdges && e.m_input > m_edges[i].m_input)
			{
				newExtension[i] = m_edges[i];
				i++;
			}
			newExtension[i] = e;
			while (i < numEdges)
			{
				newExtension[i + 1] = m_edges[i];
				i++;
			}
			m_edges = newExtension;
		}
		return this;
	}

	public EdgeIndex containsInput(short in)
	{
		EdgeIndex result = new EdgeIndex(0,false);

		if (m_edges==null)
			return result;
		if (m_edges.length==1)
		{
			if (m_edges[0].m_input==in)
				result.oexists=true;
			else 
			{
				if (m_edges[0].m_input<in)
					result.nindex=1;
			}
			return result;
		}

		int L=0, R=m_edges.length-1, next;

		// check if it has to go in nindex 0
		if (m_edges[0].m_input>=in)
		{
			if (m_edges[0].m_input==in)
			{
				result.oexists=true;
				return result;
			}
			return result;
		}

		if (m_edges[R].m_input<=in)
		{
			if (m_edges[R].m_input==in)
			{
				result.oexists=true;
				result.nindex=R;
			}
			else
				result.nindex=R+1;
			return result;
		}

		// By this point the first input is below in and the last is above it, and the loop keeps
		// that true for L and R. Example: with inputs 2, 5, 9, 12 and in 7, L moves to 1, then R
		// moves to 2. next becomes 1, the loop ends, and the result is (2, false).
		next = (L + R) / 2;

		while (next > L)
		{
			if (m_edges[next].m_input==in)
			{
				result.nindex=next;
				result.oexists=true;
				return result;
			}
			else if (m_edges[next].m_input<in)
				L=next;
			else
				R=next;
			next = (L + R) / 2;
		}

		result.nindex=R;
		return result;
	}

}
