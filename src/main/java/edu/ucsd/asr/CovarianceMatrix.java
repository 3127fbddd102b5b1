package edu.ucsd.asr;

/**
 * Kinds of covariance matrices of the Gaussian densities.
 */
public class CovarianceMatrix {

  /**
   * The form a covariance matrix is kept in.
   */
  public static class Type extends SuperType {
    static final long serialVersionUID = 1L;

    protected Type(String strName) {
      m_strName = strName;
    }

    /** only the variances, the diagonal */
    public static final Type DIAGONAL = new Type("DIAGONAL");
  }
}
