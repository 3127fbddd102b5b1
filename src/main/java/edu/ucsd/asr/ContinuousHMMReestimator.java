/*
 * Runs Baum-Welch training, one iteration per pass of the constructor's loop. Each pass builds a
 * fresh Accumulators from the current model, feeds it every pattern through forward-backward, and
 * sums the log-likelihoods and frame counts. The convergence test comes before the model is
 * replaced, so a stop keeps the last model that was scored. Accumulators holds one model's log
 * transition matrix for all its add calls, and getReestimatedHMM must come after the last add.
 */
package edu.ucsd.asr;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Baum-Welch reestimation of a continuous HMM with diagonal-covariance Gaussians on a set of
 * patterns, iterated until the log-likelihood of the patterns per frame rises by less than 1e-5,
 * for at most 40 iterations. Properties read: TrainingManager.nverbose (default 0; 1 and
 * above print each iteration) and ContinuousHMMReestimator.fcovarianceFloor (default 1e-4; the
 * smallest variance allowed). Each iteration's log-likelihood is appended to the log file.
 */
public class ContinuousHMMReestimator {

  private static final int m_nMAXIMUM_ITERATIONS = 40;

  private static final double m_dCONVERGENCE_THRESHOLD = 1e-5;

  private ContinuousHMM m_reestimatedHMM;

  private int m_nverbose;

  private float m_fcovarianceFloor;

  /**
   * Reestimates the model at once; getReestimatedHMM gives the result.
   * @param continuousHMM the initial model (not changed)
   * @param setOfPatterns the training patterns
   * @param strFEAFileName the file the patterns came from, named in the log
   * @param headerProperties the options (see the class comment)
   * @param strLogFileName the log file, appended to
   */
  public ContinuousHMMReestimator(ContinuousHMM continuousHMM, SetOfPatterns setOfPatterns, String strFEAFileName,
                                  HeaderProperties headerProperties, String strLogFileName) {
    m_nverbose = headerProperties.getIntegerProperty("TrainingManager.nverbose", "0");
    m_fcovarianceFloor = headerProperties.getFloatProperty("ContinuousHMMReestimator.fcovarianceFloor", "1e-4");
    StringBuffer log = new StringBuffer("Reestimation of " + continuousHMM.getNumberOfStates() + "-state HMM with " +
        setOfPatterns.getNumberOfPatterns() + " patterns of " + strFEAFileName + IO.m_NEW_LINE);
    // Holds the model that the next pass scores; it starts as the caller's object and is only
    // replaced by new models, never changed in place.
    ContinuousHMM hmm = continuousHMM;
    double dprevious = Double.NEGATIVE_INFINITY;
    // If all 40 passes run without converging, the returned model is the 40th reestimate, which
    // was never scored.
    for (int niteration = 0; niteration < m_nMAXIMUM_ITERATIONS; niteration++) {
      Accumulators accumulators = new Accumulators(hmm);
      double dlogLikelihood = 0;
      long lnumberOfFrames = 0;
      for (int p = 0; p < setOfPatterns.getNumberOfPatterns(); p++) {
        float[][] fO = setOfPatterns.getPattern(p).getParameters();
        double dlog = accumulators.add(fO);
        // A skipped pattern adds nothing to the likelihood, the frame count or the accumulators,
        // because add returns before touching its sums. An empty pattern is also skipped here.
        if (dlog == Double.NEGATIVE_INFINITY) {
          Print.warning("Pattern " + p + " of " + strFEAFileName + " can't be produced by the model; skipped");
          continue;
        }
        dlogLikelihood += dlog;
        lnumberOfFrames += fO.length;
      }
      String strLine = "Iteration " + niteration + ": total log-likelihood = " + dlogLikelihood +
          ", per frame = " + (dlogLikelihood / lnumberOfFrames);
      log.append(strLine).append(IO.m_NEW_LINE);
      if (m_nverbose > 0) {
        Print.dialog(strLine);
      }
      // The gain per frame decides convergence: scores of -12000 then -11999.99 over 1000 frames
      // gain 1e-5 and stop the loop. A drop in likelihood also stops it.
      if (lnumberOfFrames == 0 || (niteration > 0 && (dlogLikelihood - dprevious) / lnumberOfFrames <= m_dCONVERGENCE_THRESHOLD)) {
        break;
      }
      dprevious = dlogLikelihood;
      hmm = accumulators.getReestimatedHMM();
    }
    hmm.setMinimumNumberOfFrames(setOfPatterns.getMinimumNumberOfFrames());
    hmm.setMaximumNumberOfFrames(setOfPatterns.getMaximumNumberOfFrames());
    m_reestimatedHMM = hmm;
    // The log is appended, not overwritten. A write failure is only reported, and the model is
    // already stored.
    try {
      FileWriter fileWriter = new FileWriter(strLogFileName, true);
      try {
        fileWriter.write(log.toString());
      } finally {
        fileWriter.close();
      }
    } catch (IOException e) {
      Print.error("Could not write log " + strLogFileName + ": " + e);
    }
  }

  /**
   * Returns the reestimated model.
   * @return the model
   */
  public ContinuousHMM getReestimatedHMM() {
    return m_reestimatedHMM;
  }

  /** The sums of one Baum-Welch iteration. */
  private class Accumulators {
    private ContinuousHMM m_hmm;
    private float[][] m_flogA;
    private int m_nN;
    private int m_nS;
    private double[] m_dentry;
    private double[][] m_dtransitions;
    private double[] m_dexit;
    private double[] m_doccupation;
    private double[][] m_dcomponentOccupation;
    private double[][][] m_dsum;
    private double[][][] m_dsumOfSquares;
    private int m_nnumberOfPatterns;

    /**
     * The log transitions are computed once here and shared by every add call of this iteration,
     * so the model must not change between adds.
     */
    Accumulators(ContinuousHMM hmm) {
      m_hmm = hmm;
      m_flogA = hmm.getLogTransitionMatrix();
      m_nN = hmm.getNumberOfStates();
      m_nS = m_nN - 2;
      int nd = hmm.getSpaceDimension();
      m_dentry = new double[m_nS];
      m_dtransitions = new double[m_nS][m_nS];
      m_dexit = new double[m_nS];
      m_doccupation = new double[m_nS];
      MixtureOfGaussianPDFs[] mixtures = hmm.getMixturesOfGaussianPDFs();
      m_dcomponentOccupation = new double[m_nS][];
      m_dsum = new double[m_nS][][];
      m_dsumOfSquares = new double[m_nS][][];
      for (int s = 0; s < m_nS; s++) {
        if (!mixtures[s].isDiagonal()) {
          End.throwError("ContinuousHMMReestimator: only diagonal covariance matrices are reestimated");
        }
        int nK = mixtures[s].getNumberOfGaussians();
        m_dcomponentOccupation[s] = new double[nK];
        m_dsum[s] = new double[nK][nd];
        m_dsumOfSquares[s] = new double[nK][nd];
      }
    }

    /** Adds one pattern; returns its log-likelihood (negative infinity if it was not added). */
    double add(float[][] fO) {
      int nT = fO.length;
      if (nT == 0) {
        return Double.NEGATIVE_INFINITY;
      }
      // Entry [t][s] is the log output density of emitting state s+1; the forward and backward
      // passes below use this state-minus-one index.
      float[][] flogB = m_hmm.calculateLogOutputProbabilities(fO);
      double[][] dalpha = new double[nT][m_nS];
      double[][] dbeta = new double[nT][m_nS];
      float[] fterms = new float[m_nS];
      // The forward pass in the log domain: alpha[0] enters from state 0. fterms is reused as
      // float scratch for each logSum, so the terms lose double precision.
      for (int j = 0; j < m_nS; j++) {
        dalpha[0][j] = m_flogA[0][j + 1] + flogB[0][j];
      }
      for (int t = 1; t < nT; t++) {
        for (int j = 0; j < m_nS; j++) {
          for (int i = 0; i < m_nS; i++) {
            fterms[i] = (float) (dalpha[t - 1][i] + m_flogA[i + 1][j + 1]);
          }
          dalpha[t][j] = MixtureOfGaussianPDFs.logSum(fterms) + flogB[t][j];
        }
      }
      for (int i = 0; i < m_nS; i++) {
        fterms[i] = (float) (dalpha[nT - 1][i] + m_flogA[i + 1][m_nN - 1]);
      }
      // Sums over the last frame's states times their exit transitions, so only paths that leave
      // to state N-1 count.
      double dlogP = MixtureOfGaussianPDFs.logSum(fterms);
      if (dlogP == Double.NEGATIVE_INFINITY || Double.isNaN(dlogP)) {
        return Double.NEGATIVE_INFINITY;
      }
      for (int i = 0; i < m_nS; i++) {
        // At the last frame, beta is just the exit transition, matching how dlogP was closed.
        dbeta[nT - 1][i] = m_flogA[i + 1][m_nN - 1];
      }
      for (int t = nT - 2; t >= 0; t--) {
        for (int i = 0; i < m_nS; i++) {
          for (int j = 0; j < m_nS; j++) {
            fterms[j] = (float) (m_flogA[i + 1][j + 1] + flogB[t + 1][j] + dbeta[t + 1][j]);
          }
          dbeta[t][i] = MixtureOfGaussianPDFs.logSum(fterms);
        }
      }
      // Counts only the patterns that reached this point; the entry probabilities divide by this
      // count.
      m_nnumberOfPatterns++;
      MixtureOfGaussianPDFs[] mixtures = m_hmm.getMixturesOfGaussianPDFs();
      for (int t = 0; t < nT; t++) {
        for (int j = 0; j < m_nS; j++) {
          // gamma is the posterior of being in state j at frame t; alpha+beta-dlogP in logs, e.g.
          // -3.2 + -1.1 - -4.3 = 0 gives gamma 1.
          double dgamma = Math.exp(dalpha[t][j] + dbeta[t][j] - dlogP);
          if (dgamma == 0) {
            continue;
          }
          m_doccupation[j] += dgamma;
          if (t == 0) {
            m_dentry[j] += dgamma;
          }
          if (t == nT - 1) {
            m_dexit[j] += dgamma;
          } else {
            for (int k = 0; k < m_nS; k++) {
              // Adds the posterior of the transition j to k between frames t and t+1. It is
              // skipped at the last frame, whose occupation goes to the exit count instead.
              m_dtransitions[j][k] += Math.exp(dalpha[t][j] + m_flogA[j + 1][k + 1] + flogB[t + 1][k] + dbeta[t + 1][k] - dlogP);
            }
          }
          float[] fcomponents = mixtures[j].calculateLogProbabilityOfEachComponent(fO[t]);
          for (int c = 0; c < fcomponents.length; c++) {
            // Splits gamma among the components by each one's share of the state's density. The
            // subtraction relies on the component terms being weighted, so that they sum to flogB.
            double dg = dgamma * Math.exp(fcomponents[c] - flogB[t][j]);
            m_dcomponentOccupation[j][c] += dg;
            for (int d = 0; d < fO[t].length; d++) {
              m_dsum[j][c][d] += dg * fO[t][d];
              m_dsumOfSquares[j][c][d] += dg * fO[t][d] * fO[t][d];
            }
          }
        }
      }
      return dlogP;
    }

    ContinuousHMM getReestimatedHMM() {
      float[][] fA = m_hmm.getTransitionMatrix();
      float[][] fnewA = new float[m_nN][m_nN];
      // The exit row is kept as is. Row 0 gets only entry probabilities, so entry-to-exit stays 0.
      fnewA[m_nN - 1] = fA[m_nN - 1].clone();
      for (int j = 0; j < m_nS; j++) {
        // Each entry probability is the mean first-frame occupation; 10 patterns whose gammas for
        // a state sum to 7 give 0.7.
        fnewA[0][j + 1] = (float) (m_dentry[j] / m_nnumberOfPatterns);
      }
      MixtureOfGaussianPDFs[] mixtures = m_hmm.getMixturesOfGaussianPDFs();
      MixtureOfGaussianPDFs[] newMixtures = new MixtureOfGaussianPDFs[m_nS];
      for (int i = 0; i < m_nS; i++) {
        if (m_doccupation[i] > 0) {
          for (int j = 0; j < m_nS; j++) {
            fnewA[i + 1][j + 1] = (float) (m_dtransitions[i][j] / m_doccupation[i]);
          }
          fnewA[i + 1][m_nN - 1] = (float) (m_dexit[i] / m_doccupation[i]);
        } else {
          // A state no pattern visited keeps its old transition row, since dividing by zero
          // occupation would give NaN.
          fnewA[i + 1] = fA[i + 1].clone();
        }
        GaussianPDF[] gaussians = mixtures[i].getGaussians();
        GaussianPDF[] newGaussians = new GaussianPDF[gaussians.length];
        float[] fweights = new float[gaussians.length];
        for (int c = 0; c < gaussians.length; c++) {
          double docc = m_dcomponentOccupation[i][c];
          if (docc <= 1e-10 || m_doccupation[i] <= 0) {
            // no data for this Gaussian: it keeps its parameters and weight
            newGaussians[c] = gaussians[c];
            fweights[c] = mixtures[i].getComponentsWeights()[c];
            continue;
          }
          int nd = gaussians[c].getSpaceDimension();
          float[] fmean = new float[nd];
          float[] fvariance = new float[nd];
          for (int d = 0; d < nd; d++) {
            double dmean = m_dsum[i][c][d] / docc;
            fmean[d] = (float) dmean;
            // Variance is E[x^2] - mean^2, e.g. 5 - 2*2 = 1. It is floored so that rounding or a
            // single frame cannot leave it zero or negative.
            fvariance[d] = (float) Math.max(m_dsumOfSquares[i][c][d] / docc - dmean * dmean, m_fcovarianceFloor);
          }
          newGaussians[c] = new DiagonalCovarianceGaussianPDF(fmean, fvariance);
          fweights[c] = (float) (docc / m_doccupation[i]);
        }
        newMixtures[i] = new MixtureOfGaussianPDFs(newGaussians, fweights, true);
      }
      // The new model keeps the old topology. Its frame limits are set by the constructor only
      // after the loop ends.
      return new ContinuousHMM(fnewA, newMixtures, m_hmm.m_topology);
    }
  }
}
