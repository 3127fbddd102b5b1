/*
 * Creates a network from header properties and keeps bookkeeping for its root vertex.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.HeaderProperties;

import java.util.ArrayList;
import java.util.Hashtable;

public class NetworkGenerator extends Network{

    /**
     * Field initializers run after super(hp) returns, so m_root must already be set by the Network
     * constructor.
     */
    private HashInfo m_rootInfo = new HashInfo(m_root.getID());

    //==================================================================
    // Constructors/Destructors
    //==================================================================

    public NetworkGenerator(HeaderProperties hp){
	    super(hp);	    
    }

    /**
     * Bookkeeping for a vertex: its hashed information and its children.
     */
    class HashInfo {
        public Hashtable m_info = new Hashtable();
        public int m_nid;
        public ArrayList m_children = new ArrayList();

        public HashInfo(int vertexID) {
            m_nid = vertexID;
        }
    }
}
