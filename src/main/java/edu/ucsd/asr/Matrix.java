package edu.ucsd.asr;

/**
 * Operations on matrices stored as arrays of rows.
 */
public class Matrix {

  /**
   * Returns the smallest entry.
   * @param dmatrix the matrix
   * @return its minimum
   */
  public static double getMinimumValue(double[][] dmatrix) {
    double dmin = Double.POSITIVE_INFINITY;
    for (int i = 0; i < dmatrix.length; i++) {
      for (int j = 0; j < dmatrix[i].length; j++) {
        dmin = Math.min(dmin, dmatrix[i][j]);
      }
    }
    return dmin;
  }

  /**
   * Cuts a vector into rows of the given length (a last incomplete row is dropped).
   * @param fvector the vector
   * @param ncolumns the length of each row
   * @return the matrix
   */
  public static float[][] resize(float[] fvector, int ncolumns) {
    float[][] fout = new float[fvector.length / ncolumns][ncolumns];
    for (int i = 0; i < fout.length; i++) {
      System.arraycopy(fvector, i * ncolumns, fout[i], 0, ncolumns);
    }
    return fout;
  }

  /**
   * Subtracts two matrices of the same size.
   * @param fa a matrix
   * @param fb the matrix taken from it
   * @return fa - fb
   */
  public static float[][] subtract(float[][] fa, float[][] fb) {
    float[][] fout = new float[fa.length][];
    for (int i = 0; i < fa.length; i++) {
      fout[i] = new float[fa[i].length];
      for (int j = 0; j < fa[i].length; j++) {
        fout[i][j] = fa[i][j] - fb[i][j];
      }
    }
    return fout;
  }

  /**
   * Transposes a matrix.
   * @param dmatrix the matrix (rows of equal length)
   * @return its transpose
   */
  public static double[][] transpose(double[][] dmatrix) {
    int ncolumns = dmatrix.length == 0 ? 0 : dmatrix[0].length;
    double[][] dout = new double[ncolumns][dmatrix.length];
    for (int i = 0; i < dmatrix.length; i++) {
      for (int j = 0; j < ncolumns; j++) {
        dout[j][i] = dmatrix[i][j];
      }
    }
    return dout;
  }

  /**
   * Transposes a matrix.
   * @param nmatrix the matrix (rows of equal length)
   * @return its transpose
   */
  public static int[][] transpose(int[][] nmatrix) {
    int ncolumns = nmatrix.length == 0 ? 0 : nmatrix[0].length;
    int[][] nout = new int[ncolumns][nmatrix.length];
    for (int i = 0; i < nmatrix.length; i++) {
      for (int j = 0; j < ncolumns; j++) {
        nout[j][i] = nmatrix[i][j];
      }
    }
    return nout;
  }
}
