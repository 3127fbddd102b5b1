/*
 * Final LM context with two keys and two scores in fixed fields, reached by index 0 or 1. Lookup,
 * increment and set all branch on that index and report any other value via Print.error and
 * End.exit(0). Adding a key does not modify this object but returns a three-key final context.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * This class implements context prepresented as a two  keys associated  with a  two scores
 */


public class LMContext2F extends LMContext {

	/**
	 * When built through addEntry the keys are ascending, and the comparisons in addEntry depend
	 * on m_nkey0 < m_nkey1.
	 */
	protected int m_nkey0;
	protected int m_nkey1;
	protected float m_fscore0;
	protected float m_fscore1;

	/**
	 * Protected, so outside this package only subclasses reach it; inside the package addEntry and
	 * LMContext.getNewContext use it.
	 */
	protected LMContext2F(
		int key0,
		int key1,
		float score0,
		float score1
	) {
		m_nkey0 = key0;
		m_nkey1 = key1;
		m_fscore0 = score0;
		m_fscore1 = score1;
	}
	public void incrementEntryScore(int index) {
		if (index == 0 ) {
			m_fscore0 += 1.0f;
		} else if  (index == 1) {
			m_fscore1 += 1.0f;
		} else {
			Print.error("Wrong index for LMContext2F class: " + index + " (incrementEntryScore)");
			End.exit(0);
		}
	}
	 /**
	  * Linear match over both keys; -1 means absent, which lets callers check before addEntry,
	  * since addEntry rejects an existing key.
	  */
	 public int getKeyIndex(int key) {
		if ( key == m_nkey0 ) {
			return 0;
		} else if ( key == m_nkey1 ) {
			return 1;
		} else {
			return -1;
		}
	}

	 public int getEntryKey(int index) {
		if (index == 0 ) {
			return m_nkey0;
		} else if  (index == 1) {
			return m_nkey1;
		} else {
			Print.error("Wrong index for LMContext2F class: " + index + " (getEntryKey)");
			End.exit(0);
		}
		// Reached only if End.exit returns; the 0 keeps the method compiling.
		return 0;
	}

	 public float getEntryScore(int index) {
		if (index == 0 ) {
			return m_fscore0;
		} else if  (index == 1) {
			return m_fscore1;
		} else {
			Print.error("Wrong index for LMContext2F class: " + index);
			End.exit(0);
		}
		return 0.0f;
	}
	 public void setEntryScore(int index, float score) {
		if (index == 0 ) {
			m_fscore0  = score;
		} else if  (index == 1) {
			m_fscore1  = score;
		} else {
			Print.error("Wrong index for LMContext2F class: " + index + " (setEntryScore)");
			End.exit(0);
		}
	}
	public boolean isFinal() {
		return true;
	}
	public LMContext getExtensionContext(int index) {
		Print.error("Not supposed to ask for next context from LMContext2F class");
		End.exit(0);
		return null;
	}
	public int getNumberOfEntries() {
		return 2;
	}
	public void setExtensionContext(int index, LMContext context) {
		Print.error("Illegal attempt to set new context in LMContext2F class");
		End.exit(0);
	}
	/**
	 * Three cases by where the key falls: below m_nkey0 gives index 0, between the keys gives
	 * index 1, above m_nkey1 gives index 2. Example: keys (3,7), scores (a,b), key 9 with score s
	 * gives (3,7,9), (a,b,s), index 2.
	 */
	public LMContext.Bundle addEntry(int key, float score){
		if ( key == m_nkey0 || key == m_nkey1 ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		LMContext context = null;
		// The -1 start is replaced in every one of the three branches below.
		int index = -1;
		if (key < m_nkey0) { //new is SMALLER
			context = new LMContext3F( key,        m_nkey0,         m_nkey1,         score,       m_fscore0,    m_fscore1      );
			index = 0;
		} else if  ( key < m_nkey1  ) {
			context = new LMContext3F( m_nkey0,    key,             m_nkey1,         m_fscore0,   score,        m_fscore1      );
			index = 1;
		} else {
			context = new LMContext3F( m_nkey0,    m_nkey1,         key,             m_fscore0,   m_fscore1,    score          );
			index = 2;
		}
		return new LMContext.Bundle ( context, index );
	}
}
