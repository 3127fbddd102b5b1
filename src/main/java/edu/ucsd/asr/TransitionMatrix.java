package edu.ucsd.asr;

/**
 * The transition matrix of a left-to-right HMM without skips, with a non-emitting entry state 0
 * and a non-emitting exit state N-1: the entry goes to state 1, each emitting state stays with
 * probability 0.6 and moves to the next with 0.4, and the exit state loops on itself.
 */
public class TransitionMatrix {

  /** the self-loop probability of each emitting state */
  private static final float m_fSELF_LOOP = 0.6f;

  private float[][] m_fmatrix;

  /**
   * Creates the matrix for N states, entry and exit included.
   * @param nnumberOfStates N, at least 3
   */
  public TransitionMatrix(int nnumberOfStates) {
    m_fmatrix = new float[nnumberOfStates][nnumberOfStates];
    m_fmatrix[0][1] = 1;
    for (int i = 1; i < nnumberOfStates - 1; i++) {
      m_fmatrix[i][i] = m_fSELF_LOOP;
      m_fmatrix[i][i + 1] = 1 - m_fSELF_LOOP;
    }
    m_fmatrix[nnumberOfStates - 1][nnumberOfStates - 1] = 1;
  }

  /**
   * Returns the matrix.
   * @return N x N transition probabilities
   */
  public float[][] getMatrix() {
    return m_fmatrix;
  }
}
