package edu.ucsd.asr;

/**
 * Initial values for HMM training: the global mean and variance of training data, and prototypes
 * whose Gaussians start from them.
 */
public class HMMInitializer {

  /**
   * Computes the mean and the variance of every parameter over all frames of a list of HTK
   * parameter files.
   * @param strListOfParameterFiles a text file with one HTK parameter file per line (blank lines
   * are skipped)
   * @return {mean, variance}; an unreadable list or file ends with End.throwError
   */
  public static float[][] calculateGlobalMeanAndVariance(String strListOfParameterFiles) {
    String[] files = IO.readArrayOfStringsFromFile(strListOfParameterFiles);
    if (files == null) {
      End.throwError("Could not read list " + strListOfParameterFiles);
    }
    Statistics statistics = new Statistics();
    for (int i = 0; i < files.length; i++) {
      if (files[i].trim().length() == 0) {
        continue;
      }
      Pattern pattern = HTKInterfacer.getPatternFromFile(files[i].trim());
      if (pattern == null) {
        End.throwError("Could not read " + files[i]);
      }
      statistics.add(pattern);
    }
    return statistics.getMeanAndVariance();
  }

  /**
   * Builds a prototype with the topology (transition matrix) and the number of Gaussians per
   * state of the given model, whose Gaussians all have the global variance of the patterns of a
   * FEA file and means around their global mean: with K Gaussians in a state, Gaussian k is moved
   * by (k - (K-1)/2) * 0.2 standard deviations, so that the Gaussians of a state start apart. The
   * weights start equal.
   * @param continuousHMM the model that gives the topology
   * @param strFEAFileName the training patterns
   * @return the new model
   */
  public static ContinuousHMM getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance(ContinuousHMM continuousHMM,
                                                                                          String strFEAFileName) {
    SetOfPatterns setOfPatterns = new SetOfPatterns(strFEAFileName);
    Statistics statistics = new Statistics();
    for (int i = 0; i < setOfPatterns.getNumberOfPatterns(); i++) {
      statistics.add(setOfPatterns.getPattern(i));
    }
    float[][] fmeanAndVariance = statistics.getMeanAndVariance();
    float[] fmean = fmeanAndVariance[0];
    float[] fvariance = fmeanAndVariance[1];
    MixtureOfGaussianPDFs[] oldMixtures = continuousHMM.getMixturesOfGaussianPDFs();
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[oldMixtures.length];
    for (int s = 0; s < mixtures.length; s++) {
      int nK = oldMixtures[s].getNumberOfGaussians();
      DiagonalCovarianceGaussianPDF[] gaussians = new DiagonalCovarianceGaussianPDF[nK];
      float[] fweights = new float[nK];
      for (int k = 0; k < nK; k++) {
        float[] fkMean = new float[fmean.length];
        double doffset = 0.2 * (k - (nK - 1) / 2.0);
        for (int i = 0; i < fmean.length; i++) {
          fkMean[i] = (float) (fmean[i] + doffset * Math.sqrt(fvariance[i]));
        }
        gaussians[k] = new DiagonalCovarianceGaussianPDF(fkMean, fvariance);
        fweights[k] = 1.0f / nK;
      }
      mixtures[s] = new MixtureOfGaussianPDFs(gaussians, fweights, false);
    }
    ContinuousHMM prototype = new ContinuousHMM(continuousHMM.getTransitionMatrix(), mixtures, continuousHMM.m_topology);
    prototype.setMinimumNumberOfFrames(setOfPatterns.getMinimumNumberOfFrames());
    prototype.setMaximumNumberOfFrames(setOfPatterns.getMaximumNumberOfFrames());
    return prototype;
  }

  /** Sums of the frames and of their squares. */
  private static class Statistics {
    private double[] m_dsum;
    private double[] m_dsumOfSquares;
    private long m_lnumberOfFrames;

    void add(Pattern pattern) {
      float[][] fparameters = pattern.getParameters();
      for (int t = 0; t < fparameters.length; t++) {
        if (m_dsum == null) {
          m_dsum = new double[fparameters[t].length];
          m_dsumOfSquares = new double[fparameters[t].length];
        }
        for (int i = 0; i < m_dsum.length; i++) {
          m_dsum[i] += fparameters[t][i];
          m_dsumOfSquares[i] += fparameters[t][i] * (double) fparameters[t][i];
        }
        m_lnumberOfFrames++;
      }
    }

    float[][] getMeanAndVariance() {
      if (m_lnumberOfFrames == 0) {
        End.throwError("HMMInitializer: no frames to compute the global mean and variance");
      }
      float[][] fresult = new float[2][m_dsum.length];
      for (int i = 0; i < m_dsum.length; i++) {
        double dmean = m_dsum[i] / m_lnumberOfFrames;
        fresult[0][i] = (float) dmean;
        fresult[1][i] = (float) (m_dsumOfSquares[i] / m_lnumberOfFrames - dmean * dmean);
      }
      return fresult;
    }
  }
}
