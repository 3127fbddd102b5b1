package weka.classifiers.m5;

/**
 * This class contains a few primitive
 * vector operations.
 *
 */
public final class Dvector {
  //----------------------------------------------
  // Methods
  //----------------------------------------------
  /**
   * returns a new vector holding the first size elements of the argument
   */
  public static final double[] copy (double[] v, int size) {
    // size must not exceed v.length, or indexing fails.
    double[] tmp = new double[size];
    for (int i=0; i<size; i++) {
      tmp[i] = v[i];
    }
    return tmp;
  }

  /**
   * Prints the elements from index from to index to (inclusive)
   */
  public static final void print (double[] v, int from, int to) {
    System.out.println("Print double vector:");
    // Both bounds are inclusive, so from=2 and to=4 prints three values. to must be below
    // v.length.
    for(int i=from; i<=to; i++) {
      System.out.print("\t" + M5Utils.doubleToStringG(v[i],1,3));
    }
    System.out.println();
  }

}
