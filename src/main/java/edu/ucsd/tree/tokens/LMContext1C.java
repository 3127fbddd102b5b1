/*
 * Single-entry LM context that, unlike its final parent, also links its one key to a further
 * context. Growing it builds a two-entry linked context, and the existing link stays beside its
 * key.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class LMContext1C extends LMContext1F {
	 protected LMContext m_nextContext;

	public LMContext1C(
		int key,
		float score,
		LMContext nextContext //key + score are on the same level
	) {
		super(key,score);
		m_nextContext = nextContext;
	}
	public boolean isFinal() {
		return false;
	}
	public LMContext getExtensionContext(int index) {
		 // Only index 0 exists; any other index reports an error and calls End.exit(0).
		 if ( index != 0 ) {
			Print.error("Wrong index for LMContext1C class: " + index + " (getExtensionContext)");
			End.exit(0);
		}
		return m_nextContext;
	}
	public void setExtensionContext(int index, LMContext context) {
		 if ( index != 0 ) {
			Print.error("Wrong index for LMContext1C class: " + index + " (setExtensionContext)");
			End.exit(0);
		}
		m_nextContext = context;
	}
	/**
	 * The new key's slot gets a null link, which the caller can fill through setExtensionContext
	 * using the returned index; e.g. key 4 added to key 9 gives keys (4,9), links (null, old link)
	 * and index 0.
	 */
	public LMContext.Bundle addEntry(int key, float score){
		if ( key == m_nkey  ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		LMContext context = null;
		int index;
		if (key < m_nkey) { //new is SMALLER
			context = new LMContext2C( key,         m_nkey,         score,       m_fscore,null, m_nextContext );
			index = 0;
		} else {
			context = new LMContext2C( m_nkey,      key,            m_fscore,    score, m_nextContext, null );
			index = 1;
		}
		return new LMContext.Bundle ( context, index );
	}


}
