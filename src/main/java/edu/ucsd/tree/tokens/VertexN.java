/*
 * Holds at least three edges sorted by ascending m_input. addEdge replaces the array with a sorted
 * copy one longer and returns the same vertex. getID returns -1, and containsInput binary-searches
 * the array for the position of an input.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class VertexN extends Vertex 
{
	private Edge[] m_edges; // ordered

	protected VertexN(Edge[] edges)
	{
		// The minimum length lets containsInput read m_edges[0] and m_edges[R] without special
		// cases for empty or one-edge arrays.
		if (edges==null || edges.length < 3)
		{
			Print.error("Empty (or small) array passed to VertexN constructor.");
			End.exit(0);
		}
		m_edges=edges;
	}

	public Edge getEdge(int index)
	{
		if (index < 0 || index >= m_edges.length)
		{
			Print.error("Illegal index value: " + index +
			        ", when vertex contains: " + m_edges.length + " edges.");
			End.exit(0);
		}
		return m_edges[index];
	}
	public Edge[] getEdges() {
		return m_edges;
	}

	public int getNumberOfEdges()
	{
		return m_edges.length;
	}

	public int getID()
	{
		return -1;
	}

	public Vertex addEdge(Edge e)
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
		return this;
	}

	public EdgeIndex containsInput(short in)
	{
		EdgeIndex result = new EdgeIndex(0,false);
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

		next = (L + R) / 2;

		// This is the same search as in VertexG: edges[L] stays below in and edges[R] above it.
		// Once L and R are adjacent, R is the insertion slot.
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
