/*
 * A VertexG that also carries an m_nlevels array and an m_activeTree object, both null after
 * construction.
 */
package edu.ucsd.tree.tokens;

public class VertexEW extends VertexG 
{
	int[] m_nlevels;
	public Object m_activeTree;

	protected VertexEW(Edge[] edges,int id)
	{
		super(id);
		m_edges=edges;
		m_nlevels=null;
		m_activeTree=null;
	}
	protected VertexEW(int id)
	{
		super(id);
		m_nlevels=null;
		m_activeTree=null;
	}
}
