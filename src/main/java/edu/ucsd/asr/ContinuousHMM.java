package edu.ucsd.asr;

import java.io.Serializable;
import java.util.Locale;

/**
 * An HMM whose emitting states output mixtures of Gaussian densities. It has N states: state 0 is
 * the non-emitting entry state, state N-1 the non-emitting exit state, and states 1 to N-2 emit
 * one frame each, through mixture number (state - 1). All scores are natural logarithms.
 */
public class ContinuousHMM extends HMM implements Serializable {

  static final long serialVersionUID = 1L;

  /** N x N transition probabilities */
  protected float[][] m_ftransitionMatrix;

  /** the output densities of the N-2 emitting states */
  protected MixtureOfGaussianPDFs[] m_mixturesOfGaussianPDFs;

  /** the shortest pattern seen in training, -1 if unknown */
  protected int m_nminimumNumberOfFrames = -1;

  /** the longest pattern seen in training, -1 if unknown */
  protected int m_nmaximumNumberOfFrames = -1;

  /** the natural logs of the transition probabilities, null until first needed */
  protected transient float[][] m_flogTransitionMatrix;

  /** the best state (1 to N-2) of each frame in the last Viterbi search */
  protected transient int[] m_nstateSequenceOfLastViterbi;

  /**
   * Creates an HMM whose topology is given by its transition matrix.
   * @param ftransitionMatrix N x N transition probabilities (copied)
   * @param mixturesOfGaussianPDFs the N-2 output densities (the array is copied)
   */
  public ContinuousHMM(float[][] ftransitionMatrix, MixtureOfGaussianPDFs[] mixturesOfGaussianPDFs) {
    this(ftransitionMatrix, mixturesOfGaussianPDFs, HMM.Topology.DESCRIBED_BY_TRANSITION_MATRIX);
  }

  /**
   * Creates an HMM with the given topology.
   * @param ftransitionMatrix N x N transition probabilities (copied)
   * @param mixturesOfGaussianPDFs the N-2 output densities (the array is copied)
   * @param topology the topology
   */
  public ContinuousHMM(float[][] ftransitionMatrix, MixtureOfGaussianPDFs[] mixturesOfGaussianPDFs, HMM.Topology topology) {
    if (mixturesOfGaussianPDFs.length != ftransitionMatrix.length - 2) {
      End.throwError("ContinuousHMM: " + ftransitionMatrix.length + " states need " + (ftransitionMatrix.length - 2) +
                     " mixtures, not " + mixturesOfGaussianPDFs.length);
    }
    m_ftransitionMatrix = new float[ftransitionMatrix.length][];
    for (int i = 0; i < ftransitionMatrix.length; i++) {
      m_ftransitionMatrix[i] = ftransitionMatrix[i].clone();
    }
    m_mixturesOfGaussianPDFs = mixturesOfGaussianPDFs.clone();
    m_topology = topology;
    m_type = HMM.Type.CONTINUOUS;
  }

  /**
   * Makes this model the given one (HMMFile fills a caller's model this way).
   * @param hmm the model whose topology, matrices, densities and frame limits are taken
   */
  void copy(ContinuousHMM hmm) {
    m_topology = hmm.m_topology;
    m_ftransitionMatrix = hmm.m_ftransitionMatrix;
    m_flogTransitionMatrix = null;
    m_mixturesOfGaussianPDFs = hmm.m_mixturesOfGaussianPDFs;
    m_nminimumNumberOfFrames = hmm.m_nminimumNumberOfFrames;
    m_nmaximumNumberOfFrames = hmm.m_nmaximumNumberOfFrames;
  }

  /**
   * Returns the transition matrix (the model's own).
   * @return N x N transition probabilities
   */
  public float[][] getTransitionMatrix() {
    return m_ftransitionMatrix;
  }

  /**
   * Replaces the transition matrix.
   * @param ftransitionMatrix N x N transition probabilities (kept, not copied)
   */
  public void setTransitionMatrix(float[][] ftransitionMatrix) {
    m_ftransitionMatrix = ftransitionMatrix;
    m_flogTransitionMatrix = null;
  }

  /**
   * Returns the natural logs of the transition probabilities, computed once and kept (the
   * model's own matrix: callers must not change it).
   * @return N x N logs, negative infinity for impossible transitions
   */
  public float[][] getTransitionMatrixInLogDomainReference() {
    if (m_flogTransitionMatrix == null) {
      m_flogTransitionMatrix = getLogTransitionMatrix();
    }
    return m_flogTransitionMatrix;
  }

  /**
   * Returns the output densities (the model's own array).
   * @return one mixture per emitting state
   */
  public MixtureOfGaussianPDFs[] getMixturesOfGaussianPDFs() {
    return m_mixturesOfGaussianPDFs;
  }

  /**
   * Returns the output density of one emitting state (the model's own object).
   * @param nstate the emitting state, 0 for the first
   * @return its mixture
   */
  public MixtureOfGaussianPDFs getGivenMixtureOfGaussianPDFsReference(int nstate) {
    return m_mixturesOfGaussianPDFs[nstate];
  }

  /**
   * Returns the number of states, entry and exit included.
   * @return N
   */
  public int getNumberOfStates() {
    return m_ftransitionMatrix.length;
  }

  /**
   * Returns the dimension of the frames.
   * @return the dimension of the first mixture
   */
  public int getSpaceDimension() {
    return m_mixturesOfGaussianPDFs[0].getSpaceDimension();
  }

  /**
   * Sets the shortest pattern length seen in training.
   * @param nminimumNumberOfFrames frames, -1 if unknown
   */
  public void setMinimumNumberOfFrames(int nminimumNumberOfFrames) {
    m_nminimumNumberOfFrames = nminimumNumberOfFrames;
  }

  /**
   * Returns the shortest pattern length seen in training.
   * @return frames, -1 if unknown
   */
  public int getMinimumNumberOfFrames() {
    return m_nminimumNumberOfFrames;
  }

  /**
   * Sets the longest pattern length seen in training.
   * @param nmaximumNumberOfFrames frames, -1 if unknown
   */
  public void setMaximumNumberOfFrames(int nmaximumNumberOfFrames) {
    m_nmaximumNumberOfFrames = nmaximumNumberOfFrames;
  }

  /**
   * Returns the longest pattern length seen in training.
   * @return frames, -1 if unknown
   */
  public int getMaximumNumberOfFrames() {
    return m_nmaximumNumberOfFrames;
  }

  /**
   * Checks that each row of the transition matrix and each set of mixture weights sums to 1, that
   * the entry state is never re-entered, and that every variance is positive; prints a warning for
   * each fault.
   * @return true if no fault was found
   */
  public boolean isModelOk() {
    boolean oisOk = true;
    int nN = m_ftransitionMatrix.length;
    for (int i = 0; i < nN; i++) {
      double dsum = 0;
      for (int j = 0; j < nN; j++) {
        if (m_ftransitionMatrix[i][j] < 0) {
          Print.warning("ContinuousHMM: negative transition probability a[" + i + "][" + j + "]");
          oisOk = false;
        }
        dsum += m_ftransitionMatrix[i][j];
      }
      if (i < nN - 1 && Math.abs(dsum - 1) > 1e-3) {
        Print.warning("ContinuousHMM: row " + i + " of the transition matrix sums to " + dsum);
        oisOk = false;
      }
      if (m_ftransitionMatrix[i][0] != 0) {
        Print.warning("ContinuousHMM: transition into the entry state from state " + i);
        oisOk = false;
      }
    }
    for (int s = 0; s < m_mixturesOfGaussianPDFs.length; s++) {
      float[] fweights = m_mixturesOfGaussianPDFs[s].getComponentsWeights();
      double dsum = 0;
      for (int k = 0; k < fweights.length; k++) {
        dsum += fweights[k];
      }
      if (Math.abs(dsum - 1) > 1e-3) {
        Print.warning("ContinuousHMM: weights of mixture " + s + " sum to " + dsum);
        oisOk = false;
      }
      GaussianPDF[] gaussians = m_mixturesOfGaussianPDFs[s].getGaussians();
      for (int k = 0; k < gaussians.length; k++) {
        float[] fvariances = gaussians[k].getVariances();
        for (int i = 0; i < fvariances.length; i++) {
          if (!(fvariances[i] > 0)) {
            Print.warning("ContinuousHMM: variance " + i + " of Gaussian " + k + " of mixture " + s + " is " + fvariances[i]);
            oisOk = false;
          }
        }
      }
    }
    return oisOk;
  }

  /**
   * In each mixture, replaces the component of largest weight by two copies with half its weight
   * each, whose means are moved by +0.2 and -0.2 standard deviations in every dimension.
   */
  public void splitGaussianWithLargestWeightForAllMixtures() {
    for (int s = 0; s < m_mixturesOfGaussianPDFs.length; s++) {
      GaussianPDF[] gaussians = m_mixturesOfGaussianPDFs[s].getGaussians();
      float[] fweights = m_mixturesOfGaussianPDFs[s].getComponentsWeights();
      int nlargest = 0;
      for (int k = 1; k < fweights.length; k++) {
        if (fweights[k] > fweights[nlargest]) {
          nlargest = k;
        }
      }
      GaussianPDF[] newGaussians = new GaussianPDF[gaussians.length + 1];
      float[] fnewWeights = new float[fweights.length + 1];
      System.arraycopy(gaussians, 0, newGaussians, 0, gaussians.length);
      System.arraycopy(fweights, 0, fnewWeights, 0, fweights.length);
      GaussianPDF gaussian = gaussians[nlargest];
      float[] fmean = gaussian.getMean();
      float[] fvariances = gaussian.getVariances();
      float[] fmean1 = new float[fmean.length];
      float[] fmean2 = new float[fmean.length];
      for (int i = 0; i < fmean.length; i++) {
        float fdelta = (float) (0.2 * Math.sqrt(fvariances[i]));
        fmean1[i] = fmean[i] + fdelta;
        fmean2[i] = fmean[i] - fdelta;
      }
      if (gaussian instanceof DiagonalCovarianceGaussianPDF) {
        newGaussians[nlargest] = new DiagonalCovarianceGaussianPDF(fmean1, fvariances);
        newGaussians[gaussians.length] = new DiagonalCovarianceGaussianPDF(fmean2, fvariances);
      } else {
        newGaussians[nlargest] = new GaussianPDF(fmean1, gaussian.getCovarianceMatrix());
        newGaussians[gaussians.length] = new GaussianPDF(fmean2, gaussian.getCovarianceMatrix());
      }
      fnewWeights[nlargest] = fweights[nlargest] / 2;
      fnewWeights[gaussians.length] = fweights[nlargest] / 2;
      m_mixturesOfGaussianPDFs[s] = new MixtureOfGaussianPDFs(newGaussians, fnewWeights, false);
    }
  }

  /**
   * Returns the natural logs of the transition probabilities.
   * @return N x N logs, negative infinity for impossible transitions
   */
  float[][] getLogTransitionMatrix() {
    int nN = m_ftransitionMatrix.length;
    float[][] flogA = new float[nN][nN];
    for (int i = 0; i < nN; i++) {
      for (int j = 0; j < nN; j++) {
        flogA[i][j] = (float) Math.log(m_ftransitionMatrix[i][j]);
      }
    }
    return flogA;
  }

  /**
   * Returns the log output density of each emitting state for each frame.
   * @param fO the frames
   * @return [frame][state - 1]
   */
  float[][] calculateLogOutputProbabilities(float[][] fO) {
    float[][] flogB = new float[fO.length][m_mixturesOfGaussianPDFs.length];
    for (int t = 0; t < fO.length; t++) {
      for (int s = 0; s < m_mixturesOfGaussianPDFs.length; s++) {
        flogB[t][s] = m_mixturesOfGaussianPDFs[s].calculateLogProbability(fO[t]);
      }
    }
    return flogB;
  }

  /**
   * Finds the best state sequence through the model for the pattern (entering from state 0 and
   * leaving to state N-1 after the last frame), and remembers it for
   * getStateSequenceOfLastViterbi.
   * @param pattern the frames
   * @return the log-likelihood of the best path, negative infinity if no path produces the pattern
   */
  public float getScoreUsingViterbi(Pattern pattern) {
    float[][] fO = pattern.getParameters();
    int nT = fO.length;
    int nN = m_ftransitionMatrix.length;
    int nS = nN - 2;
    float[][] flogA = getLogTransitionMatrix();
    float[][] flogB = calculateLogOutputProbabilities(fO);
    if (nT == 0) {
      m_nstateSequenceOfLastViterbi = new int[0];
      return flogA[0][nN - 1];
    }
    double[] ddelta = new double[nS];
    int[][] nbackPointer = new int[nT][nS];
    for (int j = 0; j < nS; j++) {
      ddelta[j] = flogA[0][j + 1] + flogB[0][j];
    }
    for (int t = 1; t < nT; t++) {
      double[] dnewDelta = new double[nS];
      for (int j = 0; j < nS; j++) {
        double dbest = Double.NEGATIVE_INFINITY;
        int nbest = 0;
        for (int i = 0; i < nS; i++) {
          double dscore = ddelta[i] + flogA[i + 1][j + 1];
          if (dscore > dbest) {
            dbest = dscore;
            nbest = i;
          }
        }
        dnewDelta[j] = dbest + flogB[t][j];
        nbackPointer[t][j] = nbest;
      }
      ddelta = dnewDelta;
    }
    double dbest = Double.NEGATIVE_INFINITY;
    int nbest = 0;
    for (int i = 0; i < nS; i++) {
      double dscore = ddelta[i] + flogA[i + 1][nN - 1];
      if (dscore > dbest) {
        dbest = dscore;
        nbest = i;
      }
    }
    int[] nstates = new int[nT];
    for (int t = nT - 1; t >= 0; t--) {
      nstates[t] = nbest + 1;
      nbest = nbackPointer[t][nbest];
    }
    m_nstateSequenceOfLastViterbi = nstates;
    return (float) dbest;
  }

  /**
   * Returns the best state sequence found by the last getScoreUsingViterbi.
   * @return one state (1 to N-2) per frame
   */
  public int[] getStateSequenceOfLastViterbi() {
    return m_nstateSequenceOfLastViterbi;
  }

  /**
   * Forward algorithm: for each frame t from nfirstFrame on, stores in fscores[t] the log
   * probability that the model produces frames nfirstFrame to t and then leaves to the exit state.
   * @param fO the frames
   * @param fscores receives the scores, as long as fO
   * @param nfirstFrame the frame the model starts at
   */
  public void calculateSequenceProbability(float[][] fO, float[] fscores, int nfirstFrame) {
    int nN = m_ftransitionMatrix.length;
    int nS = nN - 2;
    float[][] flogA = getLogTransitionMatrix();
    float[] falpha = new float[nS];
    for (int t = nfirstFrame; t < fO.length; t++) {
      float[] fnewAlpha = new float[nS];
      for (int j = 0; j < nS; j++) {
        float flogB = m_mixturesOfGaussianPDFs[j].calculateLogProbability(fO[t]);
        if (t == nfirstFrame) {
          fnewAlpha[j] = flogA[0][j + 1] + flogB;
        } else {
          float[] fterms = new float[nS];
          for (int i = 0; i < nS; i++) {
            fterms[i] = falpha[i] + flogA[i + 1][j + 1];
          }
          fnewAlpha[j] = (float) MixtureOfGaussianPDFs.logSum(fterms) + flogB;
        }
      }
      falpha = fnewAlpha;
      float[] fexit = new float[nS];
      for (int i = 0; i < nS; i++) {
        fexit[i] = falpha[i] + flogA[i + 1][nN - 1];
      }
      fscores[t] = (float) MixtureOfGaussianPDFs.logSum(fexit);
    }
  }

  /**
   * Returns the accumulated log score along a given state path: entry t holds the log probability
   * of the transitions into the states of frames 0 to t and of frames 0 to t in those states.
   * @param pattern the frames
   * @param nstates one state (1 to N-2) per frame
   * @return the score after each frame
   */
  public float[] getScoreEvolution(Pattern pattern, int[] nstates) {
    float[][] fO = pattern.getParameters();
    float[][] flogA = getLogTransitionMatrix();
    float[] fscores = new float[fO.length];
    double dscore = 0;
    int nprevious = 0;
    for (int t = 0; t < fO.length; t++) {
      dscore += flogA[nprevious][nstates[t]] + m_mixturesOfGaussianPDFs[nstates[t] - 1].calculateLogProbability(fO[t]);
      fscores[t] = (float) dscore;
      nprevious = nstates[t];
    }
    return fscores;
  }

  /**
   * Splits the output score of each frame along a given state path into one term per dimension:
   * in the state of the frame, the component of highest weighted density is taken, and entry
   * [t][i] is the log of that component's one-dimensional density of parameter i (for a
   * full-covariance component, its marginal density).
   * @param pattern the frames
   * @param nstates one state (1 to N-2) per frame
   * @return [frame][parameter] log densities
   */
  public float[][] getScoreEvolutionPerDimension(Pattern pattern, int[] nstates) {
    float[][] fO = pattern.getParameters();
    float[][] fscores = new float[fO.length][];
    for (int t = 0; t < fO.length; t++) {
      MixtureOfGaussianPDFs mixture = m_mixturesOfGaussianPDFs[nstates[t] - 1];
      float[] fcomponents = mixture.calculateLogProbabilityOfEachComponent(fO[t]);
      int nbest = 0;
      for (int k = 1; k < fcomponents.length; k++) {
        if (fcomponents[k] > fcomponents[nbest]) {
          nbest = k;
        }
      }
      GaussianPDF gaussian = mixture.getGaussians()[nbest];
      float[] fmean = gaussian.getMean();
      float[] fvariances = gaussian.getVariances();
      fscores[t] = new float[fmean.length];
      for (int i = 0; i < fmean.length; i++) {
        double ddiff = fO[t][i] - fmean[i];
        fscores[t][i] = (float) (-0.5 * (GaussianPDF.m_dLOG_TWO_PI + Math.log(fvariances[i]) + ddiff * ddiff / fvariances[i]));
      }
    }
    return fscores;
  }

  /**
   * Returns this model as an HTK text HMM definition, with its global options.
   * @param name the name of the model (~h)
   * @param parmKind the HTK parameter kind, such as MFCC_E_D_A
   * @return the definition
   */
  public String toStringAsInHTK(String name, String parmKind) {
    return getHTKGlobalOptions(getSpaceDimension(), parmKind, m_mixturesOfGaussianPDFs[0].isDiagonal()) +
        toStringAsInHTKWithoutGlobalOptions(name);
  }

  /**
   * Returns the HTK global options macro (~o).
   * @param nspaceDimension the vector size
   * @param parmKind the HTK parameter kind
   * @param odiagonal true for diagonal covariances
   * @return the macro with a new line at its end
   */
  static String getHTKGlobalOptions(int nspaceDimension, String parmKind, boolean odiagonal) {
    return "~o\n<STREAMINFO> 1 " + nspaceDimension + "\n<VECSIZE> " + nspaceDimension + "<NULLD><" + parmKind + ">" +
        (odiagonal ? "<DIAGC>" : "<FULLC>") + "\n";
  }

  /**
   * Returns the ~h macro of this model, from its name to ENDHMM.
   * @param name the name of the model
   * @return the definition with a new line at its end
   */
  String toStringAsInHTKWithoutGlobalOptions(String name) {
    StringBuffer stringBuffer = new StringBuffer();
    int nN = m_ftransitionMatrix.length;
    stringBuffer.append("~h \"" + name + "\"\n<BEGINHMM>\n<NUMSTATES> " + nN + "\n");
    for (int s = 0; s < m_mixturesOfGaussianPDFs.length; s++) {
      stringBuffer.append("<STATE> " + (s + 2) + "\n");
      GaussianPDF[] gaussians = m_mixturesOfGaussianPDFs[s].getGaussians();
      float[] fweights = m_mixturesOfGaussianPDFs[s].getComponentsWeights();
      if (gaussians.length > 1) {
        stringBuffer.append("<NUMMIXES> " + gaussians.length + "\n");
      }
      for (int k = 0; k < gaussians.length; k++) {
        if (gaussians.length > 1) {
          stringBuffer.append("<MIXTURE> " + (k + 1) + " " + format(fweights[k]) + "\n");
        }
        appendGaussianAsInHTK(stringBuffer, gaussians[k]);
      }
    }
    stringBuffer.append("<TRANSP> " + nN + "\n");
    for (int i = 0; i < nN; i++) {
      appendVector(stringBuffer, m_ftransitionMatrix[i]);
    }
    stringBuffer.append("<ENDHMM>\n");
    return stringBuffer.toString();
  }

  private static void appendGaussianAsInHTK(StringBuffer stringBuffer, GaussianPDF gaussian) {
    float[] fmean = gaussian.getMean();
    int nd = fmean.length;
    stringBuffer.append("<MEAN> " + nd + "\n");
    appendVector(stringBuffer, fmean);
    double dgconst = nd * GaussianPDF.m_dLOG_TWO_PI;
    if (gaussian instanceof DiagonalCovarianceGaussianPDF) {
      float[] fvariances = gaussian.getVariances();
      stringBuffer.append("<VARIANCE> " + nd + "\n");
      appendVector(stringBuffer, fvariances);
      for (int i = 0; i < nd; i++) {
        dgconst += Math.log(fvariances[i]);
      }
    } else {
      // HTK keeps the upper triangle of the inverse covariance
      double[][] dinverse = invert(gaussian.getCovarianceMatrix());
      stringBuffer.append("<INVCOVAR> " + nd + "\n");
      for (int i = 0; i < nd; i++) {
        float[] frow = new float[nd - i];
        for (int j = i; j < nd; j++) {
          frow[j - i] = (float) dinverse[i][j];
        }
        appendVector(stringBuffer, frow);
      }
      dgconst -= Math.log(determinantOfInverse(dinverse));
    }
    stringBuffer.append("<GCONST> " + format((float) dgconst) + "\n");
  }

  /** Gauss-Jordan inversion with partial pivoting. */
  static double[][] invert(float[][] fmatrix) {
    int nd = fmatrix.length;
    double[][] da = new double[nd][2 * nd];
    for (int i = 0; i < nd; i++) {
      for (int j = 0; j < nd; j++) {
        da[i][j] = fmatrix[i][j];
      }
      da[i][nd + i] = 1;
    }
    for (int c = 0; c < nd; c++) {
      int npivot = c;
      for (int r = c + 1; r < nd; r++) {
        if (Math.abs(da[r][c]) > Math.abs(da[npivot][c])) {
          npivot = r;
        }
      }
      double[] dtemp = da[c];
      da[c] = da[npivot];
      da[npivot] = dtemp;
      double dp = da[c][c];
      if (dp == 0) {
        End.throwError("ContinuousHMM: singular covariance matrix");
      }
      for (int j = 0; j < 2 * nd; j++) {
        da[c][j] /= dp;
      }
      for (int r = 0; r < nd; r++) {
        if (r != c && da[r][c] != 0) {
          double df = da[r][c];
          for (int j = 0; j < 2 * nd; j++) {
            da[r][j] -= df * da[c][j];
          }
        }
      }
    }
    double[][] dinverse = new double[nd][nd];
    for (int i = 0; i < nd; i++) {
      System.arraycopy(da[i], nd, dinverse[i], 0, nd);
    }
    return dinverse;
  }

  private static double determinantOfInverse(double[][] dinverse) {
    float[][] fcopy = new float[dinverse.length][dinverse.length];
    for (int i = 0; i < dinverse.length; i++) {
      for (int j = 0; j < dinverse.length; j++) {
        fcopy[i][j] = (float) dinverse[i][j];
      }
    }
    // det(A^-1) = 1 / det(A), and inverting back gives the factors of det(A) through Cholesky
    GaussianPDF gaussian = new GaussianPDF(new float[dinverse.length], fcopy);
    double dlogDensityAtMean = gaussian.calculateLogProbability(new float[dinverse.length]);
    // log N(mean) = -0.5 (d log 2 pi + log det(A^-1))
    return Math.exp(-2 * dlogDensityAtMean - dinverse.length * GaussianPDF.m_dLOG_TWO_PI);
  }

  private static void appendVector(StringBuffer stringBuffer, float[] fvector) {
    for (int i = 0; i < fvector.length; i++) {
      stringBuffer.append(" " + format(fvector[i]));
    }
    stringBuffer.append("\n");
  }

  private static String format(float fvalue) {
    return String.format(Locale.US, "%e", fvalue);
  }
}
