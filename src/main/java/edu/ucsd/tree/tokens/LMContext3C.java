/*
 * Three-key LM context where each key carries a score and a link to an extension context; keys and
 * scores come from the final three-key parent, and this class adds the three links. Links share
 * the key index, so getExtensionContext(i) belongs to getEntryKey(i). Adding a key gathers all
 * four entries into arrays and hands them to LMContext.getNewContext with isFinal false, which
 * picks LMContext4C for four keys.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class LMContext3C extends LMContext3F {

	 protected LMContext m_nextContext0;
	 protected LMContext m_nextContext1;
	 protected LMContext m_nextContext2;

	public LMContext3C(
		int key0,
		int key1,
		int key2,
		float score0,
		float score1,
		float score2,
		LMContext nextContext0,
		LMContext nextContext1,
		LMContext nextContext2
	) {
		super(key0,key1,key2,score0,score1,score2);
		m_nextContext0 = nextContext0;
		m_nextContext1 = nextContext1;
		m_nextContext2 = nextContext2;
	}
	public boolean isFinal() {
		return false;
	}
	/**
	 * Only 0, 1 and 2 are valid; other indexes report an error and yield null if End.exit returns.
	 */
	public LMContext getExtensionContext(int index) {
		switch (index) {
			case 0:
				return m_nextContext0;
			case 1:
				return m_nextContext1;
			case 2:
				return m_nextContext2;
			default:
				Print.error("Wrong index for LMContext3C class: " + index + " (getExtensionContext)");
				End.exit(0);
				return null;
		}
	}
	public void setExtensionContext(int index, LMContext context) {
		switch (index) {
			case 0:
				m_nextContext0 = context;
				return;
			case 1:
				m_nextContext1 = context;
				return;
			case 2:
				m_nextContext2 = context;
				return;
			default:
				Print.error("Wrong index for LMContext3C class: " + index + " (setExtensionContext)");
				End.exit(0);
		}
	}
	/**
	 * Rejects duplicates, then places the new key by three comparisons, which assumes the keys are
	 * ascending. Each existing key keeps its score and link, and the new slot gets a null link for
	 * the caller to set through the returned index. Example: keys (2,4,6) plus 5 give (2,4,5,6)
	 * with links (c0,c1,null,c2) and index 2.
	 */
	public LMContext.Bundle addEntry(int key, float score){
		if ( key == m_nkey0 || key == m_nkey1 || key == m_nkey2 ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		int[] keys = new int[4];
		float[] scores =new float[4];
		LMContext[] contexts = new LMContext[4];
		
		int index;
		if (key < m_nkey0) { //new is SMALLER
			keys[0] = key;
			keys[1] = m_nkey0;
			keys[2] = m_nkey1;
			keys[3] = m_nkey2;
			scores[0] = score;
			scores[1] = m_fscore0;
			scores[2] = m_fscore1;
			scores[3] = m_fscore2;
			contexts[0] = null;
			contexts[1] = m_nextContext0;
			contexts[2] = m_nextContext1;
			contexts[3] = m_nextContext2;
			index = 0;
		} else if  ( key < m_nkey1  ) {
			keys[0] = m_nkey0;
			keys[1] = key;
			keys[2] = m_nkey1;
			keys[3] = m_nkey2;
			scores[0] = m_fscore0;
			scores[1] = score;
			scores[2] = m_fscore1;
			scores[3] = m_fscore2;
			contexts[0] = m_nextContext0;
			contexts[1] = null;
			contexts[2] = m_nextContext1;
			contexts[3] = m_nextContext2;
			index = 1;
		} else if ( key < m_nkey2) {
			keys[0] = m_nkey0;
			keys[1] = m_nkey1;
			keys[2] = key;
			keys[3] = m_nkey2;
			scores[0] = m_fscore0;
			scores[1] = m_fscore1;
			scores[2] = score;
			scores[3] = m_fscore2;
			contexts[0] = m_nextContext0;
			contexts[1] = m_nextContext1;
			contexts[2] = null;
			contexts[3] = m_nextContext2;
			index = 2;
		} else {
			keys[0] = m_nkey0;
			keys[1] = m_nkey1;
			keys[2] = m_nkey2;
			keys[3] = key;
			scores[0] = m_fscore0;
			scores[1] = m_fscore1;
			scores[2] = m_fscore2;
			scores[3] = score;
			contexts[0] = m_nextContext0;
			contexts[1] = m_nextContext1;
			contexts[2] = m_nextContext2;
			contexts[3] = null;
			index = 3;
		}
		// All three arrays have length 4, so getNewContext passes both dimension checks and takes
		// its four-entry branch.
		LMContext context = LMContext.getNewContext( keys, scores,  contexts, false );
		return new LMContext.Bundle ( context, index );
	}


 }
