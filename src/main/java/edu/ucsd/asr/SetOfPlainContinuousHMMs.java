package edu.ucsd.asr;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A set of continuous HMMs that share no parameters, one per entry of a table of labels.
 * Its zip ("JAR") file holds one entry, m_ENTRY_NAME, with the serialized set.
 * <p>
 * N-best lists: a list of models and the Viterbi state paths of its models are kept as text, the
 * run-length encoding that setPathsOfNBestList reads: one token per
 * model of the list, best first, separated by white space, each "hmmIndex:state*frames,state*frames,...",
 * e.g. "3:1*4,2*6,3*2 0:1*2,2*8,3*2".
 */
public class SetOfPlainContinuousHMMs extends SetOfHMMs implements Serializable {

  static final long serialVersionUID = 1L;

  /** the name of the zip entry that holds the set */
  public static final String m_ENTRY_NAME = "SetOfPlainContinuousHMMs.ser";

  /** the models, in the order of the table of labels */
  protected ContinuousHMM[] m_continuousHMMs;

  /** the name of each model */
  protected String[] m_hmmNames;

  /** the HTK parameter kind written in HTK files */
  protected String m_strHTKParmKind = "USER";

  /** the score of the best model for the last pattern classified */
  protected transient double m_dbestScore;

  /** the index of the best model for the last pattern classified, -1 if none */
  protected transient int m_nbestModel = -1;

  /** true to keep the Viterbi paths when an N-best list is made */
  protected transient boolean m_oisNBestListGenerationEnabled;

  /** the models of the last N-best list, best first */
  protected transient int[] m_nhmmIndicesInNBestList;

  /** the state path of each model of the last N-best list */
  protected transient int[][] m_npathsOfNBestList;

  /** the number of frames of the last pattern scored */
  protected transient int m_nnumberOfFramesOfLastPattern;

  /**
   * Creates a set.
   * @param continuousHMMs the models
   * @param hmmNames the name of each model
   * @param tableOfLabels one entry per model
   * @param patternGenerator the generator of the patterns the models score
   */
  public SetOfPlainContinuousHMMs(ContinuousHMM[] continuousHMMs, String[] hmmNames, TableOfLabels tableOfLabels,
                                  PatternGenerator patternGenerator) {
    m_type = SetOfHMMs.Type.PLAIN_CONTINUOUS;
    m_continuousHMMs = continuousHMMs;
    m_hmmNames = hmmNames;
    m_tableOfLabels = tableOfLabels;
    m_patternGenerator = patternGenerator;
  }

  /**
   * Reads a set from its zip file (see writeToJARFile); an unreadable file ends with
   * End.throwError.
   * @param strZipFileName the file
   */
  public SetOfPlainContinuousHMMs(String strZipFileName) {
    SetOfHMMs setOfHMMs = readFromZipFile(strZipFileName);
    if (!(setOfHMMs instanceof SetOfPlainContinuousHMMs)) {
      End.throwError("Could not read a set of plain HMMs from " + strZipFileName);
    }
    SetOfPlainContinuousHMMs set = (SetOfPlainContinuousHMMs) setOfHMMs;
    m_type = set.m_type;
    m_continuousHMMs = set.m_continuousHMMs;
    m_hmmNames = set.m_hmmNames;
    m_tableOfLabels = set.m_tableOfLabels;
    m_patternGenerator = set.m_patternGenerator;
    m_strHTKParmKind = set.m_strHTKParmKind;
  }

  /**
   * Writes the set to a zip file with one entry holding the serialized set.
   * @param strZipFileName the file
   * @return true if it was written
   */
  public boolean writeToJARFile(String strZipFileName) {
    return writeToZipFile(strZipFileName, m_ENTRY_NAME);
  }

  /**
   * Sets the HTK parameter kind written by toStringAsInHTK.
   * @param strHTKParmKind e.g. MFCC_E_D_A
   */
  public void setHTKParmKind(String strHTKParmKind) {
    m_strHTKParmKind = strHTKParmKind;
  }

  /**
   * Returns the models (the set's own array).
   * @return the models, in the order of the table of labels
   */
  public ContinuousHMM[] getHMMs() {
    return m_continuousHMMs;
  }

  /**
   * Returns one model.
   * @param nindex its index in the table of labels
   * @return the model itself, not a copy
   */
  public ContinuousHMM getGivenHMMReference(int nindex) {
    return m_continuousHMMs[nindex];
  }

  /**
   * Returns the set as an HTK master macro file: the global options, then each model.
   * @return the text
   */
  public String toStringAsInHTK() {
    StringBuffer stringBuffer = new StringBuffer(ContinuousHMM.getHTKGlobalOptions(
        m_continuousHMMs[0].getSpaceDimension(), m_strHTKParmKind, m_continuousHMMs[0].getMixturesOfGaussianPDFs()[0].isDiagonal()));
    for (int i = 0; i < m_continuousHMMs.length; i++) {
      stringBuffer.append(m_continuousHMMs[i].toStringAsInHTKWithoutGlobalOptions(m_hmmNames[i]));
    }
    return stringBuffer.toString();
  }

  /**
   * Writes the set as an HTK master macro file.
   * @param strFileName the file
   * @return true if it was written
   */
  public boolean writeToHTKFile(String strFileName) {
    BufferedWriter bufferedWriter = null;
    try {
      bufferedWriter = new BufferedWriter(new FileWriter(strFileName));
      bufferedWriter.write(toStringAsInHTK());
      bufferedWriter.close();
      return true;
    } catch (IOException e) {
      Print.error("Could not write " + strFileName + ": " + e);
      return false;
    } finally {
      if (bufferedWriter != null) {
        try {
          bufferedWriter.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Records whether N-best lists are to be made with the Viterbi state paths of their models.
   * @param oshouldGenerate true to keep the paths
   */
  public void enableNBestListGeneration(boolean oshouldGenerate) {
    m_oisNBestListGenerationEnabled = oshouldGenerate;
  }

  /**
   * Makes the current N-best list from its run-length encoding (see the class comment).
   * @param strRunLengthEncoding the text
   * @param nN the number of models to take from it, at most as many as it holds
   */
  public void setPathsOfNBestList(String strRunLengthEncoding, int nN) {
    StringTokenizer models = new StringTokenizer(strRunLengthEncoding);
    nN = Math.min(nN, models.countTokens());
    m_nhmmIndicesInNBestList = new int[nN];
    m_npathsOfNBestList = new int[nN][];
    for (int i = 0; i < nN; i++) {
      String strModel = models.nextToken();
      int ncolon = strModel.indexOf(':');
      if (ncolon < 0) {
        End.throwError("Invalid N-best list entry " + strModel);
      }
      m_nhmmIndicesInNBestList[i] = Integer.parseInt(strModel.substring(0, ncolon));
      java.util.Vector states = new java.util.Vector();
      StringTokenizer runs = new StringTokenizer(strModel.substring(ncolon + 1), ",");
      while (runs.hasMoreTokens()) {
        String strRun = runs.nextToken();
        int nstar = strRun.indexOf('*');
        if (nstar < 0) {
          End.throwError("Invalid N-best list entry " + strModel);
        }
        Integer nstate = Integer.valueOf(strRun.substring(0, nstar));
        int ncount = Integer.parseInt(strRun.substring(nstar + 1));
        for (int k = 0; k < ncount; k++) {
          states.addElement(nstate);
        }
      }
      m_npathsOfNBestList[i] = new int[states.size()];
      for (int t = 0; t < states.size(); t++) {
        m_npathsOfNBestList[i][t] = ((Integer) states.elementAt(t)).intValue();
      }
    }
  }

  /**
   * Returns the state paths of the current N-best list.
   * @return one path (a state 1 to N-2 per frame) per model of the list, best first
   */
  public int[][] getPathsOfNBestList() {
    return m_npathsOfNBestList;
  }

  /**
   * Returns the models of the current N-best list.
   * @return their indices, best first
   */
  public int[] getHMMIndicesInNBestList() {
    return m_nhmmIndicesInNBestList;
  }

  /**
   * Scores the pattern with each model of the current N-best list, by Viterbi.
   * @param pattern the frames
   * @return one log-likelihood per model of the list, in the list's order
   */
  public float[] getScoresOfLastNBestList(Pattern pattern) {
    float[] fscores = new float[m_nhmmIndicesInNBestList.length];
    for (int i = 0; i < fscores.length; i++) {
      fscores[i] = m_continuousHMMs[m_nhmmIndicesInNBestList[i]].getScoreUsingViterbi(pattern);
    }
    m_nnumberOfFramesOfLastPattern = pattern.getNumOfFrames();
    return fscores;
  }

  /**
   * Returns the number of frames of the last pattern scored by the N-best members.
   * @return the number of frames
   */
  public int getNumberOfFramesOfLastPattern() {
    return m_nnumberOfFramesOfLastPattern;
  }
}
