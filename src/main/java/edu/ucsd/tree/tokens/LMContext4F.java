package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Four keys with scores and no extension contexts, kept in ascending key order.
 */
public class LMContext4F extends LMContext {

	protected int m_nkey0;
	protected int m_nkey1;
	protected int m_nkey2;
	protected int m_nkey3;
	protected float m_fscore0;
	protected float m_fscore1;
	protected float m_fscore2;
	protected float m_fscore3;

	protected LMContext4F(int key0, int key1, int key2, int key3,
		float score0, float score1, float score2, float score3) {
		m_nkey0 = key0;
		m_nkey1 = key1;
		m_nkey2 = key2;
		m_nkey3 = key3;
		m_fscore0 = score0;
		m_fscore1 = score1;
		m_fscore2 = score2;
		m_fscore3 = score3;
	}

	/** Adds one to the score of the entry. */
	public void incrementEntryScore(int index) {
		switch (index) {
			case 0:
				m_fscore0 += 1.0f;
				return;
			case 1:
				m_fscore1 += 1.0f;
				return;
			case 2:
				m_fscore2 += 1.0f;
				return;
			case 3:
				m_fscore3 += 1.0f;
				return;
			default:
				Print.error("Wrong index for LMContext4F class: " + index + " (incrementEntryScore)");
				End.exit(0);
		}
	}

	/** @return the index of the key, or -1 when it is not here */
	public int getKeyIndex(int key) {
		if ( key == m_nkey0 ) {
			return 0;
		} else if ( key == m_nkey1 ) {
			return 1;
		} else if ( key == m_nkey2 ) {
			return 2;
		} else if ( key == m_nkey3 ) {
			return 3;
		} else {
			return -1;
		}
	}

	/** @return the key of the entry */
	public int getEntryKey(int index) {
		switch (index) {
			case 0:
				return m_nkey0;
			case 1:
				return m_nkey1;
			case 2:
				return m_nkey2;
			case 3:
				return m_nkey3;
			default:
				Print.error("Wrong index for LMContext4F class: " + index + " (getEntryKey)");
				End.exit(0);
				return 0;
		}
	}

	/** @return the score of the entry */
	public float getEntryScore(int index) {
		switch (index) {
			case 0:
				return m_fscore0;
			case 1:
				return m_fscore1;
			case 2:
				return m_fscore2;
			case 3:
				return m_fscore3;
			default:
				Print.error("Wrong index for LMContext4F class: " + index + " (getEntryScore)");
				End.exit(0);
				return 0.0f;
		}
	}

	/** Sets the score of the entry. */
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
			case 3:
				m_fscore3 = score;
				return;
			default:
				Print.error("Wrong index for LMContext4F class: " + index + " (setEntryScore)");
				End.exit(0);
		}
	}

	public boolean isFinal() {
		return true;
	}

	/** A final context has no extensions; asking for one ends the program. */
	public LMContext getExtensionContext(int index) {
		Print.error("Not supposed to ask for next context from LMContext4F class");
		End.exit(0);
		return null;
	}

	public int getNumberOfEntries() {
		return 4;
	}

	public void setExtensionContext(int index, LMContext context) {
		Print.error("Illegal attempt to set new context in LMContext4F class");
		End.exit(0);
	}

	/**
	 * Returns a new five-entry context (LMContextGF) with the key in its place; this one is left as
	 * it was. A key already present ends the program.
	 */
	public LMContext.Bundle addEntry(int key, float score) {
		if ( getKeyIndex(key) >= 0 ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		int[] keys = { m_nkey0, m_nkey1, m_nkey2, m_nkey3 };
		float[] scores = { m_fscore0, m_fscore1, m_fscore2, m_fscore3 };
		int index = LMContextGF.findInsertionPoint(keys, key);
		LMContext context = LMContext.getNewContext( LMContextGF.insert(keys, index, key),
			LMContextGF.insert(scores, index, score), null, true );
		return new LMContext.Bundle ( context, index );
	}
}
