/*
 * Final LM context holding exactly one key and its score, with index 0 as the only valid position.
 * It cannot hold extension contexts, and adding a key builds a new two-key final context instead
 * of changing this one.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * This class implements context prepresented as a single key associated  with a single score
 */


public class LMContext1F extends LMContext {

	protected int m_nkey;
	protected float m_fscore;



	public LMContext1F(
		int nkey,
		float fscore
	) {
		m_nkey = nkey;
		m_fscore = fscore;
	}
	/**
	 * Treats the score as an occurrence count, adding one per call.
	 */
	public void incrementEntryScore(int index) {
		if ( index != 0 ) {
			Print.error("Wrong index for LMContext1F class: " + index + " (incrementEntryScore)");
			End.exit(0);
		}
		m_fscore += 1.0f;
	}

	/**
	 * Returns 0 on a match and -1 otherwise, so presence can be tested without triggering an
	 * error.
	 */
	public int getKeyIndex(int key) {
		if ( key == m_nkey ) {
			 return 0;
		} else {
			return -1;
		}
	}
	public int getEntryKey(int index) {
		if ( index != 0 ) {
			Print.error("Wrong index for LMContext1F class: " + index + " (getEntryKey)");
			End.exit(0);
		}
		return m_nkey;
	}
	public float getEntryScore(int index) {
		 if ( index != 0 ) {
			Print.error("Wrong index for LMContext1F class: " + index + " (getEntryScore)");
			End.exit(0);
		}
		return m_fscore;
	}
	public void setEntryScore(int index, float score) {
		 if ( index != 0 ) {
			Print.error("Wrong index for LMContext1F class: " + index + " (setEntryScore)");
			End.exit(0);
		}
		m_fscore = score;
	}
	public boolean isFinal() {
		return true;
	}
	/**
	 * Final contexts have no links, so any index reports an error; the null return after
	 * End.exit(0) keeps the method compiling.
	 */
	public LMContext getExtensionContext(int index) {
		Print.error("Not supposed to ask for next context from LMContext1F class");
		End.exit(0);
		return null;
	}
	public int getNumberOfEntries() {
		return 1;
	}
	public void setExtensionContext(int index, LMContext context) {
		Print.error("Illegal attempt to set new context in LMContext1F class");
		End.exit(0);
	}
	/**
	 * This object is not modified; the Bundle carries the new two-key context and where the new
	 * key landed, keeping keys ascending: adding 2 to key 5 gives (2,5) with index 0, adding 8
	 * gives (5,8) with index 1.
	 */
	public LMContext.Bundle addEntry(int key, float score){
		if ( key == m_nkey  ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		LMContext context = null;
		int index;
		if (key < m_nkey) { //new is SMALLER
			context = new LMContext2F( key,         m_nkey,         score,       m_fscore );
			index = 0;
		} else {
			context = new LMContext2F( m_nkey,      key,            m_fscore,    score    );
			index = 1;
		}
		return new LMContext.Bundle ( context, index );
	}
}
