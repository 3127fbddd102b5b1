package edu.ucsd.asr;

/**
 * Copies of arrays.
 */
public class Cloner {

  /**
   * Copies a matrix, casting each entry to int (the fraction is dropped).
   * @param dmatrix the matrix
   * @return the int copy
   */
  public static int[][] cloneAsInt(double[][] dmatrix) {
    int[][] nout = new int[dmatrix.length][];
    for (int i = 0; i < dmatrix.length; i++) {
      nout[i] = new int[dmatrix[i].length];
      for (int j = 0; j < dmatrix[i].length; j++) {
        nout[i][j] = (int) dmatrix[i][j];
      }
    }
    return nout;
  }
}
