package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads and writes the files of the HTK toolkit: parameter files (a 12-byte big-endian header -
 * nSamples (int), sampPeriod in 100 ns units (int), sampSize in bytes (short), parmKind (short) -
 * then nSamples frames of big-endian 32-bit floats), HLEd edit scripts and HMM definition files.
 */
public class HTKInterfacer {

  /** the bit of parmKind that marks compressed parameters */
  private static final int m_nCOMPRESSED = 02000;

  /**
   * Reads an HTK parameter file of float frames.
   * @param strFileName the file
   * @return the frames as a pattern, or null if the file could not be read or is compressed
   */
  public static Pattern getPatternFromFile(String strFileName) {
    try {
      DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(strFileName)));
      try {
        int nnumberOfFrames = dataInputStream.readInt();
        dataInputStream.readInt();
        int nsampleSize = dataInputStream.readShort();
        int nparmKind = dataInputStream.readShort();
        if ((nparmKind & m_nCOMPRESSED) != 0 || nsampleSize % 4 != 0 || nnumberOfFrames < 0) {
          Print.error("HTKInterfacer: " + strFileName + " is not a file of float parameters (parmKind " + nparmKind +
                      ", sampSize " + nsampleSize + ")");
          return null;
        }
        float[][] fparameters = new float[nnumberOfFrames][nsampleSize / 4];
        for (int t = 0; t < nnumberOfFrames; t++) {
          for (int i = 0; i < fparameters[t].length; i++) {
            fparameters[t][i] = dataInputStream.readFloat();
          }
        }
        return new Pattern(fparameters);
      } finally {
        dataInputStream.close();
      }
    } catch (IOException e) {
      Print.error("HTKInterfacer: could not read " + strFileName + ": " + e);
      return null;
    }
  }

  /**
   * Writes an HTK parameter file.
   * @param fparameters the frames, [frame][parameter]
   * @param strFileName the file
   * @param ssamplePeriodInMicroseconds the frame period in microseconds
   * @param sparmKind the HTK parameter kind code (e.g. 9 for USER)
   * @return true if the file was written
   */
  public static boolean writePattern(float[][] fparameters, String strFileName, short ssamplePeriodInMicroseconds,
                                     short sparmKind) {
    try {
      DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(strFileName)));
      int nsize = (fparameters.length == 0) ? 0 : fparameters[0].length;
      dataOutputStream.writeInt(fparameters.length);
      dataOutputStream.writeInt(10 * ssamplePeriodInMicroseconds);
      dataOutputStream.writeShort(4 * nsize);
      dataOutputStream.writeShort(sparmKind);
      for (int t = 0; t < fparameters.length; t++) {
        for (int i = 0; i < nsize; i++) {
          dataOutputStream.writeFloat(fparameters[t][i]);
        }
      }
      dataOutputStream.close();
      return true;
    } catch (IOException e) {
      Print.error("HTKInterfacer: could not write " + strFileName + ": " + e);
      return false;
    }
  }

  /**
   * Writes an HLEd edit script: a DE command deleting the given labels, then, for each entry of
   * the table with more than one label, an RE command replacing the others by the first.
   * @param tableOfLabels the table
   * @param strEditFileName the script to write
   * @param labelsToBeRemoved labels to delete, none if empty
   */
  public static void createHLEdEditFile(TableOfLabels tableOfLabels, String strEditFileName, String[] labelsToBeRemoved) {
    try {
      BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(strEditFileName));
      if (labelsToBeRemoved != null && labelsToBeRemoved.length > 0) {
        StringBuffer stringBuffer = new StringBuffer("DE");
        for (int i = 0; i < labelsToBeRemoved.length; i++) {
          stringBuffer.append(" " + labelsToBeRemoved[i]);
        }
        bufferedWriter.write(stringBuffer.toString());
        bufferedWriter.newLine();
      }
      for (int i = 0; i < tableOfLabels.getNumberOfEntries(); i++) {
        String[] labels = tableOfLabels.getLabels(i);
        if (labels.length > 1) {
          StringBuffer stringBuffer = new StringBuffer("RE");
          for (int j = 0; j < labels.length; j++) {
            stringBuffer.append(" " + labels[j]);
          }
          bufferedWriter.write(stringBuffer.toString());
          bufferedWriter.newLine();
        }
      }
      bufferedWriter.close();
    } catch (IOException e) {
      End.throwError("Error writing to " + strEditFileName);
    }
  }
  /**
   * Reads an HTK master macro file of plain HMMs: the global options (~o) and models (~h) with
   * NUMSTATES, STATE, NUMMIXES, MIXTURE, MEAN, VARIANCE or INVCOVAR, GCONST (ignored: it is
   * computed from the variances) and TRANSP, and the state (~s) and transition matrix (~t) macros
   * they use. Other macros (~v, ~m...) are not read.
   * @param strFileName the file
   * @param patternGenerator the generator of the patterns the models score
   * @return the set, its table of labels holding the names of the models in file order; null if
   * the file could not be read or parsed
   */
  public static SetOfPlainContinuousHMMs getPlainHMMsFromFile(String strFileName, PatternGenerator patternGenerator) {
    String strText;
    try {
      strText = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(strFileName)), "ISO-8859-1");
    } catch (IOException e) {
      Print.error("HTKInterfacer: could not read " + strFileName + ": " + e);
      return null;
    }
    try {
      MMFParser parser = new MMFParser(strText);
      SetOfPlainContinuousHMMs set = new SetOfPlainContinuousHMMs(
          (ContinuousHMM[]) parser.m_hmms.toArray(new ContinuousHMM[0]), (String[]) parser.m_names.toArray(new String[0]),
          new TableOfLabels((String[]) parser.m_names.toArray(new String[0])), patternGenerator);
      set.setHTKParmKind(parser.m_strParmKind);
      return set;
    } catch (RuntimeException e) {
      Print.error("HTKInterfacer: could not parse " + strFileName + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Reads an HTK master macro file whose models share states (~s) and transition matrices (~t),
   * as HHEd's tying writes it, and the list of logical models: one line per logical model, its
   * name and then, if it has no definition of its own, the name of the physical model it uses.
   * @param strFileName the macro file
   * @param strMappingFileName the list of logical models; null or "" for the physical models alone
   * @return the set, with one entry per logical model, no pattern generator; null if a file could
   * not be read or parsed
   */
  public static SetOfSharedContinuousHMMs getSharedHMMsFromFiles(String strFileName, String strMappingFileName) {
    try {
      MMFParser parser = new MMFParser(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(strFileName)), "ISO-8859-1"));
      java.util.Vector states = new java.util.Vector();
      java.util.Vector matrices = new java.util.Vector();
      int[][] nphysicalStates = new int[parser.m_names.size()][];
      int[] nphysicalMatrices = new int[parser.m_names.size()];
      for (int m = 0; m < nphysicalStates.length; m++) {
        MixtureOfGaussianPDFs[] mixtures = ((ContinuousHMM) parser.m_hmms.elementAt(m)).getMixturesOfGaussianPDFs();
        nphysicalStates[m] = new int[mixtures.length];
        for (int s = 0; s < mixtures.length; s++) {
          nphysicalStates[m][s] = indexOfSameObject(states, mixtures[s]);
        }
        nphysicalMatrices[m] = indexOfSameObject(matrices, parser.m_transitionsOfModels.elementAt(m));
      }
      String[][] mapping;
      if (strMappingFileName == null || strMappingFileName.equals("")) {
        mapping = new String[parser.m_names.size()][1];
        for (int m = 0; m < mapping.length; m++) {
          mapping[m][0] = (String) parser.m_names.elementAt(m);
        }
      } else {
        java.util.Vector lines = new java.util.Vector();
        java.util.List<String> allLines = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(strMappingFileName));
        for (String strLine : allLines) {
          if (strLine.trim().length() > 0) {
            lines.addElement(strLine.trim().split("\\s+"));
          }
        }
        mapping = (String[][]) lines.toArray(new String[0][]);
      }
      String[] logicalNames = new String[mapping.length];
      int[][] nstateIndices = new int[mapping.length][];
      int[] nmatrixIndices = new int[mapping.length];
      for (int i = 0; i < mapping.length; i++) {
        logicalNames[i] = mapping[i][0];
        int nphysical = parser.m_names.indexOf(mapping[i][mapping[i].length - 1]);
        if (nphysical < 0) {
          throw new RuntimeException("no model " + mapping[i][mapping[i].length - 1] + " for logical model " + mapping[i][0]);
        }
        nstateIndices[i] = nphysicalStates[nphysical];
        nmatrixIndices[i] = nphysicalMatrices[nphysical];
      }
      SetOfSharedContinuousHMMs set = new SetOfSharedContinuousHMMs(
          (MixtureOfGaussianPDFs[]) states.toArray(new MixtureOfGaussianPDFs[0]), (float[][][]) matrices.toArray(new float[0][][]),
          nstateIndices, nmatrixIndices, new TableOfLabels(logicalNames), null);
      return set;
    } catch (IOException e) {
      Print.error("HTKInterfacer: could not read " + strFileName + " or " + strMappingFileName + ": " + e);
      return null;
    } catch (RuntimeException e) {
      Print.error("HTKInterfacer: could not parse " + strFileName + ": " + e.getMessage());
      return null;
    }
  }

  /** Returns the index of the object in the list, adding it at the end if it is not there. */
  private static int indexOfSameObject(java.util.Vector list, Object object) {
    for (int i = 0; i < list.size(); i++) {
      if (list.elementAt(i) == object) {
        return i;
      }
    }
    list.addElement(object);
    return list.size() - 1;
  }

  /** Reads the models of an HTK master macro file. */
  private static class MMFParser {
    java.util.Vector m_hmms = new java.util.Vector();
    java.util.Vector m_names = new java.util.Vector();
    /** the transition matrix read for each model, shared when it came from a ~t macro */
    java.util.Vector m_transitionsOfModels = new java.util.Vector();
    private java.util.HashMap m_stateMacros = new java.util.HashMap();
    private java.util.HashMap m_transitionMacros = new java.util.HashMap();
    String m_strParmKind = "USER";
    private String m_strText;
    private int m_nposition;
    private String m_strPushedBack;

    MMFParser(String strText) {
      m_strText = strText;
      String strToken;
      while ((strToken = next()) != null) {
        if (strToken.equals("~o")) {
          readGlobalOptions();
        } else if (strToken.equals("~h")) {
          String strName = next();
          m_names.addElement(strName);
          m_hmms.addElement(readHMM());
        } else if (strToken.equals("~s")) {
          String strName = next();
          m_stateMacros.put(strName, readMixture());
        } else if (strToken.equals("~t")) {
          String strName = next();
          expectTag("<TRANSP>");
          m_transitionMacros.put(strName, readTransitions());
        } else if (strToken.startsWith("~")) {
          throw new RuntimeException("macro " + strToken + " is not supported");
        } else {
          throw new RuntimeException("unexpected " + strToken);
        }
      }
      if (m_hmms.size() == 0) {
        throw new RuntimeException("no HMM found");
      }
    }

    /** Returns the next token: a tag in upper case with its brackets, a macro type, a word. */
    private String next() {
      if (m_strPushedBack != null) {
        String strToken = m_strPushedBack;
        m_strPushedBack = null;
        return strToken;
      }
      int n = m_strText.length();
      while (m_nposition < n && Character.isWhitespace(m_strText.charAt(m_nposition))) {
        m_nposition++;
      }
      if (m_nposition >= n) {
        return null;
      }
      int nstart = m_nposition;
      char c = m_strText.charAt(m_nposition);
      if (c == '<') {
        m_nposition = m_strText.indexOf('>', nstart) + 1;
        if (m_nposition == 0) {
          throw new RuntimeException("unclosed tag");
        }
        return m_strText.substring(nstart, m_nposition).toUpperCase();
      }
      if (c == '"') {
        m_nposition = m_strText.indexOf('"', nstart + 1) + 1;
        if (m_nposition == 0) {
          throw new RuntimeException("unclosed name");
        }
        return m_strText.substring(nstart + 1, m_nposition - 1);
      }
      if (c == '~') {
        m_nposition += 2;
        return m_strText.substring(nstart, m_nposition);
      }
      while (m_nposition < n && !Character.isWhitespace(m_strText.charAt(m_nposition)) && m_strText.charAt(m_nposition) != '<') {
        m_nposition++;
      }
      return m_strText.substring(nstart, m_nposition);
    }

    private String expectTag(String strTag) {
      String strToken = next();
      if (!strTag.equals(strToken)) {
        throw new RuntimeException("expected " + strTag + " but found " + strToken);
      }
      return strToken;
    }

    private int nextInt() {
      return Integer.parseInt(next());
    }

    private float[] nextFloats(int n) {
      float[] f = new float[n];
      for (int i = 0; i < n; i++) {
        f[i] = Float.parseFloat(next());
      }
      return f;
    }

    private void readGlobalOptions() {
      String strToken;
      while ((strToken = next()) != null) {
        if (strToken.startsWith("~")) {
          m_strPushedBack = strToken;
          return;
        } else if (strToken.equals("<VECSIZE>")) {
          nextInt();
        } else if (strToken.equals("<STREAMINFO>")) {
          int nstreams = nextInt();
          for (int i = 0; i < nstreams; i++) {
            nextInt();
          }
        } else if (strToken.startsWith("<") && !strToken.matches("<(NULLD|POWERD|NOD|DIAGC|FULLC|INVDIAGC|LLTC|XFORMC)>")) {
          m_strParmKind = strToken.substring(1, strToken.length() - 1);
        }
      }
    }

    private ContinuousHMM readHMM() {
      expectTag("<BEGINHMM>");
      String strToken = next();
      while (!strToken.equals("<NUMSTATES>")) {
        strToken = next();
      }
      int nN = nextInt();
      MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[nN - 2];
      float[][] fA = null;
      while (!(strToken = next()).equals("<ENDHMM>")) {
        if (strToken.equals("<STATE>")) {
          int nstate = nextInt();
          strToken = next();
          if (strToken.equals("~s")) {
            mixtures[nstate - 2] = (MixtureOfGaussianPDFs) getMacro(m_stateMacros, next());
          } else {
            m_strPushedBack = strToken;
            mixtures[nstate - 2] = readMixture();
          }
        } else if (strToken.equals("<TRANSP>")) {
          fA = readTransitions();
        } else if (strToken.equals("~t")) {
          fA = (float[][]) getMacro(m_transitionMacros, next());
        } else {
          throw new RuntimeException("unexpected " + strToken);
        }
      }
      if (fA == null) {
        throw new RuntimeException("HMM without <TRANSP>");
      }
      for (int s = 0; s < mixtures.length; s++) {
        if (mixtures[s] == null) {
          throw new RuntimeException("state " + (s + 2) + " is missing");
        }
      }
      m_transitionsOfModels.addElement(fA);
      return new ContinuousHMM(fA, mixtures);
    }

    private Object getMacro(java.util.HashMap macros, String strName) {
      Object macro = macros.get(strName);
      if (macro == null) {
        throw new RuntimeException("macro " + strName + " is not defined before its use");
      }
      return macro;
    }

    private float[][] readTransitions() {
      int n = nextInt();
      float[][] fA = new float[n][];
      for (int i = 0; i < n; i++) {
        fA[i] = nextFloats(n);
      }
      return fA;
    }

    private MixtureOfGaussianPDFs readMixture() {
      int nK = 1;
      String strToken = next();
      if (strToken.equals("<NUMMIXES>")) {
        nK = nextInt();
        strToken = next();
      }
      GaussianPDF[] gaussians = new GaussianPDF[nK];
      float[] fweights = new float[nK];
      fweights[0] = 1;
      for (int n = 0; n < nK; n++) {
        int nk = 0;
        if (strToken.equals("<MIXTURE>")) {
          nk = nextInt() - 1;
          fweights[nk] = Float.parseFloat(next());
          strToken = next();
        }
        if (!strToken.equals("<MEAN>")) {
          throw new RuntimeException("expected <MEAN> but found " + strToken);
        }
        float[] fmean = nextFloats(nextInt());
        strToken = next();
        if (strToken.equals("<VARIANCE>")) {
          gaussians[nk] = new DiagonalCovarianceGaussianPDF(fmean, nextFloats(nextInt()));
        } else if (strToken.equals("<INVCOVAR>")) {
          int nd = nextInt();
          float[][] finverse = new float[nd][nd];
          for (int i = 0; i < nd; i++) {
            float[] frow = nextFloats(nd - i);
            for (int j = i; j < nd; j++) {
              finverse[i][j] = frow[j - i];
              finverse[j][i] = frow[j - i];
            }
          }
          double[][] dcovariance = ContinuousHMM.invert(finverse);
          float[][] fcovariance = new float[nd][nd];
          for (int i = 0; i < nd; i++) {
            for (int j = 0; j < nd; j++) {
              fcovariance[i][j] = (float) dcovariance[i][j];
            }
          }
          gaussians[nk] = new GaussianPDF(fmean, fcovariance);
        } else {
          throw new RuntimeException("expected <VARIANCE> or <INVCOVAR> but found " + strToken);
        }
        strToken = next();
        if (strToken.equals("<GCONST>")) {
          next();
          strToken = next();
        }
      }
      m_strPushedBack = strToken;
      for (int k = 0; k < nK; k++) {
        if (gaussians[k] == null) {
          throw new RuntimeException("mixture " + (k + 1) + " is missing");
        }
      }
      return new MixtureOfGaussianPDFs(gaussians, fweights, false);
    }
  }
}
