/*
 * Two-key LM context where each key also links to its own extension context, keeping the parent's
 * key order. Links are addressed by the same index 0 or 1 as keys and scores, and adding a key
 * builds a three-key linked context.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class LMContext2C extends LMContext2F {
	 protected LMContext m_nextContext0;
	 protected LMContext m_nextContext1;

	public LMContext2C(
		int key0,
		int key1,
		float score0,
		float score1,
		LMContext nextContext0,
		LMContext nextContext1
	) {
		super(key0,key1,score0,score1);
		m_nextContext0 = nextContext0;
		m_nextContext1 = nextContext1;
	}
	public boolean isFinal() {
		return false;
	}
	/**
	 * Indexes other than 0 and 1 report an error; the trailing null only keeps the method
	 * compiling.
	 */
	public LMContext getExtensionContext(int index) {
		if (index == 0 ) return m_nextContext0;
		if (index == 1 ) return m_nextContext1;
		Print.error("Wrong index for LMContext2C class: " + index + " (getExtensionContext)");
		End.exit(0);
		return null;
	}
	public void setExtensionContext(int index, LMContext context) {
	 	if (index == 0 ) {
			m_nextContext0 = context;
		} else if  (index == 1) {
			m_nextContext1 = context;
		} else {
			Print.error("Wrong index for LMContext2C class: " + index + " (setExtensionContext)");
			End.exit(0);
		}
	}
	/**
	 * Assumes m_nkey0 < m_nkey1, as addEntry in the one-key classes produces, so two comparisons
	 * place the new key. Existing links move with their keys and the new slot gets null. Example:
	 * keys (3,7) plus 5 give (3,5,7), links (c0,null,c1), index 1.
	 */
	public LMContext.Bundle addEntry(int key, float score){
		if ( key == m_nkey0 || key == m_nkey1 ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		LMContext context = null;
		int index;
		if (key < m_nkey0) { //new is SMALLER
			context = new LMContext3C( key,        m_nkey0,         m_nkey1,         score,       m_fscore0,    m_fscore1,      null, m_nextContext0, m_nextContext1 );
			index = 0;
		} else if  ( key < m_nkey1  ) {
			context = new LMContext3C( m_nkey0,    key,             m_nkey1,         m_fscore0,   score,        m_fscore1,      m_nextContext0, null, m_nextContext1 );
			index = 1;
		} else {
			context = new LMContext3C( m_nkey0,    m_nkey1,         key,             m_fscore0,   m_fscore1,    score,          m_nextContext0, m_nextContext1, null );
			index = 2;
		}
		return new LMContext.Bundle ( context, index );
	}


 }
