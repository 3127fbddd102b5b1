/*
 * Keeps four keys with their scores (stored by LMContext4F) and a child context for each key,
 * addressed by entry index 0 to 3. Getting or setting a child by index reads or writes the
 * matching field, and any other index prints an error and ends the program. Adding a key copies
 * the entries into arrays and builds a larger context, leaving this one unchanged.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Four keys, each with its own extension context, built on LMContext4F.
 */
public class LMContext4C extends LMContext4F {

	/**
	 * The children follow the key order of m_nkey0 to m_nkey3, so entry i's child is
	 * m_nextContext{i}.
	 */
	protected LMContext m_nextContext0;
	protected LMContext m_nextContext1;
	protected LMContext m_nextContext2;
	protected LMContext m_nextContext3;

	public LMContext4C(int key0, int key1, int key2, int key3,
		float score0, float score1, float score2, float score3,
		LMContext nextContext0, LMContext nextContext1, LMContext nextContext2, LMContext nextContext3) {
		super(key0, key1, key2, key3, score0, score1, score2, score3);
		m_nextContext0 = nextContext0;
		m_nextContext1 = nextContext1;
		m_nextContext2 = nextContext2;
		m_nextContext3 = nextContext3;
	}

	public boolean isFinal() {
		return false;
	}

	public LMContext getExtensionContext(int index) {
		switch (index) {
			case 0:
				return m_nextContext0;
			case 1:
				return m_nextContext1;
			case 2:
				return m_nextContext2;
			case 3:
				return m_nextContext3;
			default:
				Print.error("Wrong index for LMContext4C class: " + index + " (getExtensionContext)");
				End.exit(0);
				// Not reached after End.exit; it only satisfies the compiler.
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
			case 3:
				m_nextContext3 = context;
				return;
			default:
				Print.error("Wrong index for LMContext4C class: " + index + " (setExtensionContext)");
				End.exit(0);
		}
	}

	/**
	 * Grows into an LMContextGC of five entries; each child stays with its key and the new key gets
	 * a null child, to be set at the returned index.
	 */
	public LMContext.Bundle addEntry(int key, float score) {
		// A duplicate key would give two entries with one key, so the program ends instead.
		if ( getKeyIndex(key) >= 0 ) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		int[] keys = { m_nkey0, m_nkey1, m_nkey2, m_nkey3 };
		float[] scores = { m_fscore0, m_fscore1, m_fscore2, m_fscore3 };
		LMContext[] contexts = { m_nextContext0, m_nextContext1, m_nextContext2, m_nextContext3 };
		int index = LMContextGF.findInsertionPoint(keys, key);
		// Keys, scores and children are inserted at the same index, so every existing child stays
		// with its key.
		LMContext context = LMContext.getNewContext( LMContextGF.insert(keys, index, key),
			LMContextGF.insert(scores, index, score), LMContextGC.insert(contexts, index, null), false );
		return new LMContext.Bundle ( context, index );
	}
}
