package weka.classifiers;

import edu.ucsd.asr.End;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Error-correcting output code matrix with entries -1, 0 and +1, indexed as [binary
 * classifier][class]. Binary classifier j separates the classes with +1 (its positive side,
 * class value 0 of its two-class problem) from those with -1 (class value 1); the classes with 0
 * take no part. A raw score given to these methods is positive for the +1 side.
 */
public class TrinaryECOCMatrix implements Serializable {

  static final long serialVersionUID = 6102838454238113215L;

  /** the entries, [binary classifier][class] */
  private int[][] m_nmatrix;

  /**
   * Uses the given matrix.
   * @param nmatrix the entries, [binary classifier][class]
   */
  public TrinaryECOCMatrix(int[][] nmatrix) {
    m_nmatrix = nmatrix;
  }

  /**
   * Reads an ASCII matrix of -1, 0 and 1, one row per class and one column per binary classifier
   * (as toString writes it).
   * @param fileName the file
   */
  public TrinaryECOCMatrix(String fileName) {
    Vector rows = new Vector();
    try {
      BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));
      try {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        StringTokenizer stringTokenizer = new StringTokenizer(line);
        if (stringTokenizer.countTokens() == 0) continue;
        int[] nrow = new int[stringTokenizer.countTokens()];
        for (int i = 0; i < nrow.length; i++) {
          nrow[i] = Integer.parseInt(stringTokenizer.nextToken());
        }
        rows.addElement(nrow);
      }
      } finally {
        bufferedReader.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      End.throwError("Could not read ECOC matrix " + fileName);
    }
    int nnumberOfBinaryClassifiers = ((int[]) rows.elementAt(0)).length;
    m_nmatrix = new int[nnumberOfBinaryClassifiers][rows.size()];
    for (int i = 0; i < rows.size(); i++) {
      int[] nrow = (int[]) rows.elementAt(i);
      if (nrow.length != nnumberOfBinaryClassifiers) {
        End.throwError("Row " + (i + 1) + " of " + fileName + " has " + nrow.length
            + " entries instead of " + nnumberOfBinaryClassifiers);
      }
      for (int j = 0; j < nnumberOfBinaryClassifiers; j++) {
        m_nmatrix[j][i] = nrow[j];
      }
    }
  }

  /**
   * Builds a matrix of the given type.
   * @param nmode 0 one-vs-rest, 1 all-pairs in the order (1,2), (1,3), ..., (2,3), ...
   * @param nnumberOfClasses the number of classes
   * @param unused not used (the callers pass null)
   */
  public TrinaryECOCMatrix(int nmode, int nnumberOfClasses, Object unused) {
    if (nmode == 0) {
      m_nmatrix = alphaVersusBeta(nnumberOfClasses, 1, nnumberOfClasses - 1);
    } else if (nmode == 1) {
      m_nmatrix = alphaVersusBeta(nnumberOfClasses, 1, 1);
    } else {
      End.throwError("Unsupported ECOC matrix type " + nmode);
    }
  }

  /**
   * Builds the matrix of all the binary classifiers that put nalpha classes on the +1 side
   * against nbeta other classes on the -1 side (each split once when nalpha = nbeta).
   * @param nnumberOfClasses the number of classes
   * @param nalpha the number of classes with +1
   * @param nbeta the number of classes with -1
   */
  public TrinaryECOCMatrix(int nnumberOfClasses, int nalpha, int nbeta) {
    if (nalpha < 1 || nbeta < 1 || nalpha + nbeta > nnumberOfClasses) {
      End.throwError("Need 1 <= alpha, 1 <= beta and alpha + beta <= " + nnumberOfClasses);
    }
    m_nmatrix = alphaVersusBeta(nnumberOfClasses, nalpha, nbeta);
  }

  /** The columns of the alpha vs. beta code, the sets in lexicographic order. */
  private static int[][] alphaVersusBeta(int nnumberOfClasses, int nalpha, int nbeta) {
    Vector columns = new Vector();
    int[] nall = new int[nnumberOfClasses];
    for (int i = 0; i < nnumberOfClasses; i++) nall[i] = i;
    Vector positives = new Vector();
    combinations(nall, nalpha, 0, new int[nalpha], 0, positives);
    for (int p = 0; p < positives.size(); p++) {
      int[] npositive = (int[]) positives.elementAt(p);
      int[] nrest = new int[nnumberOfClasses - nalpha];
      int n = 0;
      for (int i = 0; i < nnumberOfClasses; i++) {
        if (indexOf(npositive, i) == -1) nrest[n++] = i;
      }
      Vector negatives = new Vector();
      combinations(nrest, nbeta, 0, new int[nbeta], 0, negatives);
      for (int q = 0; q < negatives.size(); q++) {
        int[] nnegative = (int[]) negatives.elementAt(q);
        // with as many classes on each side, keep only the split whose +1 side has the lowest class
        if (nalpha == nbeta && nnegative[0] < npositive[0]) continue;
        int[] ncolumn = new int[nnumberOfClasses];
        for (int i = 0; i < nalpha; i++) ncolumn[npositive[i]] = 1;
        for (int i = 0; i < nbeta; i++) ncolumn[nnegative[i]] = -1;
        columns.addElement(ncolumn);
      }
    }
    int[][] nmatrix = new int[columns.size()][];
    columns.copyInto(nmatrix);
    return nmatrix;
  }

  /** Adds to out the k-element subsets of nitems (from nstart on), in lexicographic order. */
  private static void combinations(int[] nitems, int k, int nstart, int[] ncurrent, int ndepth,
      Vector out) {
    if (ndepth == k) {
      out.addElement(ncurrent.clone());
      return;
    }
    for (int i = nstart; i <= nitems.length - (k - ndepth); i++) {
      ncurrent[ndepth] = nitems[i];
      combinations(nitems, k, i + 1, ncurrent, ndepth + 1, out);
    }
  }

  private static int indexOf(int[] narray, int nvalue) {
    for (int i = 0; i < narray.length; i++) {
      if (narray[i] == nvalue) return i;
    }
    return -1;
  }

  /** @return the number of binary classifiers */
  public int getNumberOfBinaryClassifiers() {
    return m_nmatrix.length;
  }

  /** @return the number of classes */
  public int getNumberOfClasses() {
    return m_nmatrix[0].length;
  }

  /** @return the entries, [binary classifier][class] (not a copy) */
  public int[][] getECOCCodingMatrixReference() {
    return m_nmatrix;
  }

  /**
   * @param nbinaryClassifier the binary classifier (0-based)
   * @return a suffix for the file names of that binary classifier, e.g. "_3" for the third
   */
  public String getIdentifierOfGivenBinaryClassifier(int nbinaryClassifier) {
    return "_" + (nbinaryClassifier + 1);
  }

  /**
   * @param nbinaryClassifier the binary classifier (0-based)
   * @return the classes with +1 in it as a Weka range of 1-based indices, e.g. "1,3"
   */
  public String getIndicesOfPositiveEntries(int nbinaryClassifier) {
    return getIndicesOfEntries(nbinaryClassifier, 1);
  }

  /**
   * @param nbinaryClassifier the binary classifier (0-based)
   * @return the classes with 0 in it as a Weka range of 1-based indices ("" if none)
   */
  public String getIndicesOfZeroEntries(int nbinaryClassifier) {
    return getIndicesOfEntries(nbinaryClassifier, 0);
  }

  private String getIndicesOfEntries(int nbinaryClassifier, int nvalue) {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < getNumberOfClasses(); i++) {
      if (m_nmatrix[nbinaryClassifier][i] == nvalue) {
        stringBuffer.append(stringBuffer.length() == 0 ? "" : ",").append(i + 1);
      }
    }
    return stringBuffer.toString();
  }

  /**
   * Tells, for each binary classifier, whether its decision was right for an instance of the
   * given class.
   * @param dscores the raw score of each binary classifier (positive for the +1 side)
   * @param nclass the instance's class
   * @return per binary classifier 1 if right, -1 if wrong, 0 if the class takes no part
   */
  public int[] getBinaryResultsGivenRawScores(double[] dscores, int nclass) {
    int[] nresults = new int[m_nmatrix.length];
    for (int j = 0; j < m_nmatrix.length; j++) {
      if (m_nmatrix[j][nclass] != 0) {
        nresults[j] = (getDecision(dscores[j]) == m_nmatrix[j][nclass]) ? 1 : -1;
      }
    }
    return nresults;
  }

  /**
   * Counts, for each class, the binary classifiers whose decision agrees with the class's entry.
   * @param dscores the raw score of each binary classifier (positive for the +1 side)
   * @return the number of victories of each class
   */
  public int[] getNumberOfVictoriesPerClassGivenRawScores(double[] dscores) {
    int[] nvictories = new int[getNumberOfClasses()];
    for (int j = 0; j < m_nmatrix.length; j++) {
      int ndecision = getDecision(dscores[j]);
      for (int i = 0; i < nvictories.length; i++) {
        if (m_nmatrix[j][i] == ndecision) nvictories[i]++;
      }
    }
    return nvictories;
  }

  /** @return +1 for a positive score, else -1 */
  private static int getDecision(double dscore) {
    return dscore > 0 ? 1 : -1;
  }

  /** @return true if this is the all-pairs matrix of its number of classes */
  public boolean isAllPairs() {
    int[][] nallPairs = alphaVersusBeta(getNumberOfClasses(), 1, 1);
    return java.util.Arrays.deepEquals(nallPairs, m_nmatrix);
  }

  /**
   * Prints a new line and then the matrix with one row per binary classifier.
   */
  public void printTranspose() {
    System.out.println();
    for (int j = 0; j < m_nmatrix.length; j++) {
      StringBuffer stringBuffer = new StringBuffer();
      for (int i = 0; i < m_nmatrix[j].length; i++) {
        stringBuffer.append(i == 0 ? "" : " ").append(m_nmatrix[j][i]);
      }
      System.out.println(stringBuffer);
    }
  }

  /**
   * @return the matrix with one row per class and one column per binary classifier
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < getNumberOfClasses(); i++) {
      for (int j = 0; j < m_nmatrix.length; j++) {
        stringBuffer.append(j == 0 ? "" : " ").append(m_nmatrix[j][i]);
      }
      if (i < getNumberOfClasses() - 1) stringBuffer.append("\n");
    }
    return stringBuffer.toString();
  }
}
