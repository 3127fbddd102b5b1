package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Any number of keys with scores and no extension contexts, kept in ascending key order and
 * searched by bisection.
 */
public class LMContextGF extends LMContext {

	protected int[] m_nkeys;
	protected float[] m_fscores;

	/**
	 * @param keys the keys in ascending order (kept, not copied)
	 * @param scores their scores
	 */
	protected LMContextGF(int[] keys, float[] scores) {
		m_nkeys = keys;
		m_fscores = scores;
	}

	/**
	 * @return the index of the first key not below the given one (the length when all are below)
	 */
	static int findInsertionPoint(int[] keys, int key) {
		int low = 0;
		int high = keys.length;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (keys[middle] < key) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	/** @return a copy of the array with the value inserted at the index */
	static int[] insert(int[] array, int index, int value) {
		int[] result = new int[array.length + 1];
		System.arraycopy(array, 0, result, 0, index);
		result[index] = value;
		System.arraycopy(array, index, result, index + 1, array.length - index);
		return result;
	}

	/** @return a copy of the array with the value inserted at the index */
	static float[] insert(float[] array, int index, float value) {
		float[] result = new float[array.length + 1];
		System.arraycopy(array, 0, result, 0, index);
		result[index] = value;
		System.arraycopy(array, index, result, index + 1, array.length - index);
		return result;
	}

	private void checkIndex(int index, String method) {
		if (index < 0 || index >= m_nkeys.length) {
			Print.error("Wrong index for " + getClass().getName() + " class: " + index + " (" + method + ")");
			End.exit(0);
		}
	}

	public void incrementEntryScore(int index) {
		checkIndex(index, "incrementEntryScore");
		m_fscores[index] += 1.0f;
	}

	/** @return the index of the key, or -1 when it is not here */
	public int getKeyIndex(int key) {
		int index = findInsertionPoint(m_nkeys, key);
		if (index < m_nkeys.length && m_nkeys[index] == key) {
			return index;
		}
		return -1;
	}

	public int getEntryKey(int index) {
		checkIndex(index, "getEntryKey");
		return m_nkeys[index];
	}

	public float getEntryScore(int index) {
		checkIndex(index, "getEntryScore");
		return m_fscores[index];
	}

	public void setEntryScore(int index, float score) {
		checkIndex(index, "setEntryScore");
		m_fscores[index] = score;
	}

	public boolean isFinal() {
		return true;
	}

	/** A final context has no extensions; asking for one ends the program. */
	public LMContext getExtensionContext(int index) {
		Print.error("Not supposed to ask for next context from LMContextGF class");
		End.exit(0);
		return null;
	}

	public int getNumberOfEntries() {
		return m_nkeys.length;
	}

	public void setExtensionContext(int index, LMContext context) {
		Print.error("Illegal attempt to set new context in LMContextGF class");
		End.exit(0);
	}

	/**
	 * Inserts the key in its place; this context grows and is returned. A key already present
	 * ends the program.
	 */
	public LMContext.Bundle addEntry(int key, float score) {
		int index = findInsertionPoint(m_nkeys, key);
		if (index < m_nkeys.length && m_nkeys[index] == key) {
			Print.error("Trying to insert the key that already existed!!!");
			End.exit(0);
		}
		m_nkeys = insert(m_nkeys, index, key);
		m_fscores = insert(m_fscores, index, score);
		return new LMContext.Bundle(this, index);
	}
}
