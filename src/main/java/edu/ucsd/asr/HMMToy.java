package edu.ucsd.asr;

import java.util.Random;

/**
 * Draws random frame sequences from a continuous HMM: starting at the entry state, it follows
 * random transitions and, in each emitting state, outputs a frame drawn from a random component of
 * the state's mixture, until it reaches the exit state.
 */
public class HMMToy {

  private ContinuousHMM m_continuousHMM;

  private Random m_random = new Random();

  /**
   * Creates a sampler for the model.
   * @param continuousHMM the model
   */
  public HMMToy(ContinuousHMM continuousHMM) {
    m_continuousHMM = continuousHMM;
  }

  /**
   * Draws one sequence.
   * @param nmaximumNumberOfFrames the sequence stops after this many frames even if the exit
   * state was not reached
   * @return the frames, [frame][parameter]
   */
  public float[][] getSequence(int nmaximumNumberOfFrames) {
    float[][] fA = m_continuousHMM.getTransitionMatrix();
    MixtureOfGaussianPDFs[] mixtures = m_continuousHMM.getMixturesOfGaussianPDFs();
    int nexit = fA.length - 1;
    java.util.Vector frames = new java.util.Vector();
    int nstate = draw(fA[0]);
    while (nstate != nexit && frames.size() < nmaximumNumberOfFrames) {
      MixtureOfGaussianPDFs mixture = mixtures[nstate - 1];
      int ncomponent = draw(mixture.getComponentsWeights());
      frames.addElement(mixture.getGaussians()[ncomponent].generateSample(m_random));
      nstate = draw(fA[nstate]);
    }
    float[][] fsequence = new float[frames.size()][];
    frames.copyInto(fsequence);
    return fsequence;
  }

  /** Draws an index with the given probabilities. */
  private int draw(float[] fprobabilities) {
    double du = m_random.nextDouble();
    double dsum = 0;
    for (int i = 0; i < fprobabilities.length; i++) {
      dsum += fprobabilities[i];
      if (du < dsum) {
        return i;
      }
    }
    // rounding left the sum below du: take the last possible index
    for (int i = fprobabilities.length - 1; i > 0; i--) {
      if (fprobabilities[i] > 0) {
        return i;
      }
    }
    return 0;
  }
}
