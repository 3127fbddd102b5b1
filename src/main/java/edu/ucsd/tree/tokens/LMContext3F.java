/*
 * Final LM context storing three keys and their scores in separate fields; every accessor switches
 * on index 0 to 2 and reports other values through Print.error and End.exit(0). It has no
 * extension links. Adding a key leaves this object as is and returns a four-entry final context
 * created through LMContext.getNewContext.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class LMContext3F extends LMContext {

	/**
	 * Ascending order of these keys is what the comparisons in addEntry rely on, and contexts
	 * built by addEntry keep that order.
	 */
	protected int m_nkey0;
	protected int m_nkey1;
	protected int m_nkey2;
	protected float m_fscore0;
	protected float m_fscore1;
	protected float m_fscore2;

	protected LMContext3F(
		int key0,
		int key1,
		int key2,
		float score0,
		float score1,
		float score2
	) {
		m_nkey0 = key0;
		m_nkey1 = key1;
		m_nkey2 = key2;
		m_fscore0 = score0;
		m_fscore1 = score1;
		m_fscore2 = score2;
	}
	/**
	 * Scores grow by exactly one per call, so used this way they act as occurrence counts.
	 */
	public void incrementEntryScore(int index) {
		switch (index) {
			case 0:
				m_fscore0 += 1.0f;
				return;
			case 1:
				m_fscore1 +=1.0f;
				return;
			case 2:
				m_fscore2 +=1.0f;
				return;
			default:
				Print.error("Wrong index for LMContext3F class: " + index + " (incrementEntryScore)");
				End.exit(0);
		}
	}
	 /**
	  * Checks each key in turn; -1 signals an absent key rather than an error.
	  */
	 public int getKeyIndex(int key) {
		if ( key == m_nkey0 ) {
			return 0;
		} else if ( key == m_nkey1 ) {
			return 1;
		}  else if ( key == m_nkey2 ) {
			return 2;
		} else {
			return -1;
		}
	}

	 public int getEntryKey(int index) {
		switch (index) {
			case 0:
				return m_nkey0;
			case 1:
				return m_nkey1;
			case 2:
				return m_nkey2;
			default:
				Print.error("Wrong index for LMContext3F class: " + index + " (getEntryKey)");
				End.exit(0);
				return 0;
		}
	}

	public float getEntryScore(int index) {
		switch (index) {
			case 0:
				return m_fscore0;
			case 1:
				return m_fscore1;
			case 2:
				return m_fscore2;
			default:
				Print.error("Wrong index for LMContext3F class: " + index );
				End.exit(0);
				return 0.0f;
		}
	}
	 public void setEntryScore(int index, float score) {
		switch (index) {
			case 0:
				m_fscore0 = score;
				return;
			case 1:
				m_fscore1 = score;
				return;
			case 2:
				m_fscore2 = score;
				return;
			default:
				Print.error("Wrong index for LMContext2F class: " + index + " (setEntryScore)");
				End.exit(0);
		}
	}

	public boolean isFinal() {
		return true;
	}
	/**
	 * Final contexts never link further, so any call is reported as an error whatever the index.
	 */
	public LMContext getExtensionContext(int index) {
		Print.error("Not supposed to ask for next context from LMContext3F class");
		End.exit(0);
		return null;
	}
	public int getNumberOfEntries() {
		return 3;
	}
	public void setExtensionContext(int index, LMContext context) {
		Print.error("Illegal attempt to set new context in LMContext3F class");
		End.exit(0);
	}
	/**
	 * Chooses one of four placements for the new key: before m_nkey0, between m_nkey0 and m_nkey1,
	 * between m_nkey1 and m_nkey2, or after m_nkey2. The Bundle's index is that position. Example:
	 * keys (1,4,9) plus 10 give (1,4,9,10), index 3.
	 */
	public LMContext.Bundle addEntry(int key, float score){
		if ( key == m_nkey0 || key == m_nkey1 || key == m_nkey2 ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		int[] keys = new int[4];
		float[] scores =new float[4];
		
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
			index = 3;
		}
		// Passing null for contexts is accepted because getNewContext checks their length only
		// when isFinal is false; with four keys it returns LMContext4F.
		LMContext context = LMContext.getNewContext( keys, scores,  null, true );
		return new LMContext.Bundle ( context, index );
	}
}
