package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * LM context holds keys, scores and optional extension contexts of a language model.
 * It can terminate into other LM thus providing backoff to lower order LMs.
 * Note that LMContext does not have information on the weight of LM and vocabulary size.
 */

public abstract class LMContext {

	/**
	 * Backoff value of the whole context, kept apart from the per-entry scores.
	 */
	protected float m_fbackoff;

	/** returns the log-probability of this context */
	public float getBackoffProbability() {
		return m_fbackoff;
	}

	/** sets the log-probability of this context */
	public void setBackoffProbability(float fprobability) {
		m_fbackoff = fprobability;
	}

	/** returns the number of entries in this LM context */
	public abstract int getNumberOfEntries();
	/** are all entries in this LM final (their score is not the context) */
	public abstract boolean isFinal();
	/** returns the key for that context */
	public abstract int getEntryKey(int index);
	/** returns the index of the key, or -1 if the key is not present */
	public abstract int getKeyIndex(int key);
	/** retruns the score count of the key */
	public abstract float getEntryScore(int index);
	/** returns the next extension context for that index */
	public abstract LMContext getExtensionContext(int index);
	/** add a new key to this context. Resulting LM context objects fits into predetrmined scheme,
	    meaning the returned LMObject is of right dimension and has all the entries of its index set. */
	public abstract Bundle addEntry(int key, float score);
	
	/** increment the occurence count of the key by one */
	public abstract void incrementEntryScore(int index);
	/** set the occurence count of the key */
	public abstract void setEntryScore(int index, float score);
	/** sets the next comntext for thst given key */
	public abstract void setExtensionContext(int index, LMContext context);

	/**
	 *  Special class to hold the information
	 *  on newly created LM context object and its index.
	 */

	static public class Bundle {
		/** LM object */
		public LMContext m_context;
		/** index of the key */
		public int m_nindex;
		/** constructor */
		public Bundle(LMContext context, int index) {
			// m_nindex locates the added key inside m_context, so the caller can set that entry's
			// extension context there.
			m_context = context;
			m_nindex = index;
		}
	}
	/** combinatorial explottion of context by key/value types */
	static public LMContext getNewContext(int[] keys, float[] scores, LMContext[] contexts, boolean isFinal
	){
		// Picks the fixed-size class for 1 to 4 entries and the general GF/GC class for any other
		// length. isFinal chooses the variant without extension contexts. Entry i of keys, scores
		// and contexts belong together, and keys come in ascending order as addEntry keeps them.
		int len = keys.length;
		// A length mismatch is reported through Print.error, then End.exit(0) is called.
		if ( len != scores.length) {
			Print.error("Wrong dimensions for keys: " + len + " and scores: " + scores.length);
			End.exit(0);
		}
		if ( isFinal ) {
			switch ( len ) {
				case 1:
					return new LMContext1F( keys[0], scores[0] );
				case 2:
					return new LMContext2F( keys[0], keys[1], scores[0], scores[1] );
				case 3:
					return new LMContext3F( keys[0], keys[1], keys[2], scores[0], scores[1], scores[2] );
				case 4:
					return new LMContext4F( keys[0], keys[1], keys[2], keys[3],
						scores[0], scores[1], scores[2], scores[3]);
				default:
					return new LMContextGF(keys, scores );
			}
		} else {
			// contexts is only read when not final, so final callers may pass null, as
			// LMContext3F.addEntry does.
			if ( len != contexts.length) {
				Print.error("Wrong dimensions for keys: " + len + " and contexts: " + contexts.length);
				End.exit(0);
			}
			switch ( len ) {
				case 1:
					return new LMContext1C( keys[0], scores[0], contexts[0] );
				case 2:
					return new LMContext2C( keys[0], keys[1], scores[0], scores[1], contexts[0], contexts[1] );
				case 3:
					return new LMContext3C( keys[0], keys[1], keys[2], 
						scores[0], scores[1], scores[2], contexts[0], contexts[1], contexts[2] );
				case 4:
					return new LMContext4C( keys[0], keys[1], keys[2], keys[3],
						scores[0], scores[1], scores[2], scores[3], contexts[0], contexts[1], contexts[2], contexts[3]);
				default:
					return new LMContextGC(keys, scores, contexts );

			}
		}
	}
	/**
	 * Single-entry shortcut; context is ignored when isFinal is true.
	 */
	static public LMContext getNewContext(int key, float score, LMContext context, boolean isFinal) {
		if (isFinal) {
			return new LMContext1F( key, score );
		} else {
			return new LMContext1C( key, score, context );
		}
	}
}
