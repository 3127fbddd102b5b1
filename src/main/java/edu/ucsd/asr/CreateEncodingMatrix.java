package edu.ucsd.asr;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Builds an encoding (output code) matrix for K classes from the margins among them: each row of
 * the code is a binary problem that sets one class (+1) against another (-1), all others 0. The
 * pairs with the smallest margins, i.e. the most confusable ones, get a binary problem: first the
 * worst pair of each class, so that every class is in some problem, then the remaining pairs in
 * increasing order of margin, until the code has (expansion factor * K) rows or every pair is used.
 * The margin of a pair i, j is margins[i][j] + margins[j][i]; the diagonal is not used.
 */
public class CreateEncodingMatrix {

  /**
   * Reads the margins, one row of K numbers a line, from a text file.
   * @param marginsFileName the file
   * @param nexpansionFactor how many binary problems per class at most
   * @return the code, [binary problem][class]
   */
  public static int[][] getEncodingMatrix(String marginsFileName, int nexpansionFactor) {
    String[] lines = IO.readArrayOfStringsFromFile(marginsFileName);
    if (lines == null) {
      End.throwError("Could not read " + marginsFileName);
    }
    ArrayList<double[]> rows = new ArrayList<double[]>();
    for (int i = 0; i < lines.length; i++) {
      StringTokenizer stringTokenizer = new StringTokenizer(lines[i]);
      if (!stringTokenizer.hasMoreTokens()) {
        continue;
      }
      double[] drow = new double[stringTokenizer.countTokens()];
      for (int j = 0; j < drow.length; j++) {
        drow[j] = Double.parseDouble(stringTokenizer.nextToken());
      }
      rows.add(drow);
    }
    return getEncodingMatrix(rows.toArray(new double[rows.size()][]), nexpansionFactor);
  }

  /**
   * @param dmargins the margins, [K][K]
   * @param nexpansionFactor how many binary problems per class at most
   * @return the code, [binary problem][class]
   */
  public static int[][] getEncodingMatrix(double[][] dmargins, int nexpansionFactor) {
    int nclasses = dmargins.length;
    for (int i = 0; i < nclasses; i++) {
      if (dmargins[i].length != nclasses) {
        End.throwError("The margins matrix is not square: row " + i + " has "
            + dmargins[i].length + " columns, there are " + nclasses + " rows");
      }
    }
    boolean[][] oused = new boolean[nclasses][nclasses];
    ArrayList<int[]> code = new ArrayList<int[]>();
    int nmaximumRows = Math.min(nexpansionFactor * nclasses, nclasses * (nclasses - 1) / 2);
    // the worst pair of each class
    for (int i = 0; i < nclasses && code.size() < nmaximumRows; i++) {
      int nworst = -1;
      for (int j = 0; j < nclasses; j++) {
        if (j != i && (nworst == -1 || getMargin(dmargins, i, j) < getMargin(dmargins, i, nworst))) {
          nworst = j;
        }
      }
      if (nworst != -1 && !oused[i][nworst]) {
        addPair(code, oused, nclasses, i, nworst);
      }
    }
    // the other pairs, smallest margin first
    while (code.size() < nmaximumRows) {
      int nbestI = -1;
      int nbestJ = -1;
      for (int i = 0; i < nclasses; i++) {
        for (int j = i + 1; j < nclasses; j++) {
          if (!oused[i][j] && (nbestI == -1
              || getMargin(dmargins, i, j) < getMargin(dmargins, nbestI, nbestJ))) {
            nbestI = i;
            nbestJ = j;
          }
        }
      }
      addPair(code, oused, nclasses, nbestI, nbestJ);
    }
    return code.toArray(new int[code.size()][]);
  }

  private static double getMargin(double[][] dmargins, int i, int j) {
    return dmargins[i][j] + dmargins[j][i];
  }

  private static void addPair(ArrayList<int[]> code, boolean[][] oused, int nclasses, int i,
      int j) {
    int[] nrow = new int[nclasses];
    nrow[Math.min(i, j)] = 1;
    nrow[Math.max(i, j)] = -1;
    code.add(nrow);
    oused[i][j] = true;
    oused[j][i] = true;
  }

  /**
   * Shows a code as a K x K matrix: entry i, j is the number of binary problems that set class i
   * and class j on opposite sides.
   * @param ncode the code, [binary problem][class]
   * @return the matrix
   */
  public static int[][] convertCodeToConfusionMatrix(int[][] ncode) {
    int nclasses = (ncode.length == 0) ? 0 : ncode[0].length;
    int[][] nmatrix = new int[nclasses][nclasses];
    for (int r = 0; r < ncode.length; r++) {
      for (int i = 0; i < nclasses; i++) {
        for (int j = 0; j < nclasses; j++) {
          if (ncode[r][i] * ncode[r][j] == -1) {
            nmatrix[i][j]++;
          }
        }
      }
    }
    return nmatrix;
  }
}
