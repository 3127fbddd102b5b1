package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * HMMs trained on joint frames: the acoustic parameters first, then the parameters of the HLSYN
 * synthesizer. Given acoustic frames alone and a label, the label's model finds the HLSYN
 * parameters: the Viterbi path through the model's acoustic part (the marginal densities of the
 * acoustic parameters), and in each frame the HLSYN part of the mean of the Gaussian that best
 * explains the acoustic frame in its state - the most probable HLSYN frame, since the covariances
 * are diagonal. The model with the best Viterbi score over all searches so far is remembered.
 */
public class AbsurdHMMs implements Serializable {

  static final long serialVersionUID = 1L;

  /** one model per label, over the joint frames */
  protected ContinuousHMM[] m_continuousHMMs;

  /** the label of each model */
  protected String[] m_labels;

  /** the model of best score so far, -1 before any search */
  protected int m_nbestModel = -1;

  /** the best score so far */
  protected float m_fbestScore = Float.NEGATIVE_INFINITY;

  /**
   * Reads a set written with Java serialization.
   * @param strFileName the file
   * @return the set; an unreadable file ends with End.throwError
   */
  public static AbsurdHMMs readSerializedObject(String strFileName) {
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(strFileName);
      ObjectInputStream objectInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream));
      AbsurdHMMs absurdHMMs = (AbsurdHMMs) objectInputStream.readObject();
      objectInputStream.close();
      return absurdHMMs;
    } catch (Exception e) {
      End.throwError("Could not read " + strFileName + ": " + e);
      return null;
    } finally {
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Finds the HLSYN parameters of the acoustic frames under the label's model (see the class
   * comment).
   * @param acousticPattern the acoustic frames
   * @param label the label of the model to use
   * @return one HLSYN frame per acoustic frame
   */
  public Pattern findMAPEstimationOfHLSYNParameters(Pattern acousticPattern, String label) {
    int nmodel = -1;
    for (int i = 0; i < m_labels.length; i++) {
      if (m_labels[i].equals(label)) {
        nmodel = i;
      }
    }
    if (nmodel == -1) {
      End.throwError("AbsurdHMMs: no model for label " + label);
    }
    ContinuousHMM hmm = m_continuousHMMs[nmodel];
    int nacousticDimension = acousticPattern.getNumOfParametersPerFrame();
    int nspaceDimension = hmm.getSpaceDimension();
    if (nacousticDimension >= nspaceDimension) {
      End.throwError("AbsurdHMMs: " + nacousticDimension + " acoustic parameters, but the models have " + nspaceDimension);
    }
    MixtureOfGaussianPDFs[] mixtures = hmm.getMixturesOfGaussianPDFs();
    MixtureOfGaussianPDFs[] acousticMixtures = new MixtureOfGaussianPDFs[mixtures.length];
    for (int s = 0; s < mixtures.length; s++) {
      GaussianPDF[] gaussians = mixtures[s].getGaussians();
      DiagonalCovarianceGaussianPDF[] acousticGaussians = new DiagonalCovarianceGaussianPDF[gaussians.length];
      for (int k = 0; k < gaussians.length; k++) {
        float[] fmean = new float[nacousticDimension];
        float[] fvariances = new float[nacousticDimension];
        System.arraycopy(gaussians[k].getMean(), 0, fmean, 0, nacousticDimension);
        System.arraycopy(gaussians[k].getVariances(), 0, fvariances, 0, nacousticDimension);
        acousticGaussians[k] = new DiagonalCovarianceGaussianPDF(fmean, fvariances);
      }
      acousticMixtures[s] = new MixtureOfGaussianPDFs(acousticGaussians, mixtures[s].getComponentsWeights(), false);
    }
    ContinuousHMM acousticHMM = new ContinuousHMM(hmm.getTransitionMatrix(), acousticMixtures, hmm.m_topology);
    float fscore = acousticHMM.getScoreUsingViterbi(acousticPattern);
    int[] nstates = acousticHMM.getStateSequenceOfLastViterbi();
    float[][] facoustic = acousticPattern.getParameters();
    float[][] fhlsyn = new float[facoustic.length][nspaceDimension - nacousticDimension];
    for (int t = 0; t < facoustic.length; t++) {
      float[] fcomponents = acousticMixtures[nstates[t] - 1].calculateLogProbabilityOfEachComponent(facoustic[t]);
      int nbest = 0;
      for (int k = 1; k < fcomponents.length; k++) {
        if (fcomponents[k] > fcomponents[nbest]) {
          nbest = k;
        }
      }
      System.arraycopy(mixtures[nstates[t] - 1].getGaussians()[nbest].getMean(), nacousticDimension, fhlsyn[t], 0,
                       fhlsyn[t].length);
    }
    if (fscore > m_fbestScore) {
      m_fbestScore = fscore;
      m_nbestModel = nmodel;
    }
    return new Pattern(fhlsyn);
  }

  /**
   * Returns the model of best Viterbi score over all searches so far.
   * @return its index, -1 before any search
   */
  public int getBestModel() {
    return m_nbestModel;
  }

  /**
   * Returns the label of the model of best Viterbi score over all searches so far.
   * @return the label, null before any search
   */
  public String getLabelOfBestModel() {
    return (m_nbestModel == -1) ? null : m_labels[m_nbestModel];
  }
}
