package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Any number of keys, each with its own extension context, built on LMContextGF.
 */
public class LMContextGC extends LMContextGF {

	protected LMContext[] m_nextContexts;

	/**
	 * @param keys the keys in ascending order (kept, not copied)
	 * @param scores their scores
	 * @param contexts their extension contexts
	 */
	public LMContextGC(int[] keys, float[] scores, LMContext[] contexts) {
		super(keys, scores);
		m_nextContexts = contexts;
	}

	/** @return a copy of the array with the value inserted at the index */
	static LMContext[] insert(LMContext[] array, int index, LMContext value) {
		LMContext[] result = new LMContext[array.length + 1];
		System.arraycopy(array, 0, result, 0, index);
		result[index] = value;
		System.arraycopy(array, index, result, index + 1, array.length - index);
		return result;
	}

	public boolean isFinal() {
		return false;
	}

	public LMContext getExtensionContext(int index) {
		if (index < 0 || index >= m_nextContexts.length) {
			Print.error("Wrong index for LMContextGC class: " + index + " (getExtensionContext)");
			End.exit(0);
		}
		return m_nextContexts[index];
	}

	public void setExtensionContext(int index, LMContext context) {
		if (index < 0 || index >= m_nextContexts.length) {
			Print.error("Wrong index for LMContextGC class: " + index + " (setExtensionContext)");
			End.exit(0);
		}
		m_nextContexts[index] = context;
	}

	/**
	 * Inserts the key in its place with a null child, to be set at the returned index; this
	 * context grows and is returned.
	 */
	public LMContext.Bundle addEntry(int key, float score) {
		LMContext.Bundle bundle = super.addEntry(key, score);
		m_nextContexts = insert(m_nextContexts, bundle.m_nindex, null);
		return bundle;
	}
}
