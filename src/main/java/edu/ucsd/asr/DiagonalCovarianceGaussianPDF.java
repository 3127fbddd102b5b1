package edu.ucsd.asr;

/**
 * A multivariate Gaussian probability density function whose covariance matrix is diagonal, kept
 * as the vector of variances.
 */
public class DiagonalCovarianceGaussianPDF extends GaussianPDF {

  static final long serialVersionUID = 1L;

  /** the variances, the diagonal of the covariance matrix */
  protected float[] m_fvariances;

  /** -0.5 * (d log(2 pi) + sum of log variances) */
  protected double m_dlogConstant;

  /**
   * Creates a Gaussian with the given mean and variances (both are copied).
   * @param fmean the mean vector
   * @param fvariances the variances
   */
  public DiagonalCovarianceGaussianPDF(float[] fmean, float[] fvariances) {
    super(fmean);
    m_fvariances = fvariances.clone();
    updateConstant();
  }

  /** Recomputes the normalization constant after the variances change. */
  protected void updateConstant() {
    double dsum = 0;
    for (int i = 0; i < m_fvariances.length; i++) {
      dsum += Math.log(m_fvariances[i]);
    }
    m_dlogConstant = -0.5 * (m_fvariances.length * m_dLOG_TWO_PI + dsum);
  }

  /**
   * Returns the variances (the object's own array).
   * @return the variances
   */
  public float[] getVariances() {
    return m_fvariances;
  }

  /**
   * Returns the covariance matrix, built from the variances.
   * @return a new diagonal matrix
   */
  public float[][] getCovarianceMatrix() {
    float[][] fcovariance = new float[m_fvariances.length][m_fvariances.length];
    for (int i = 0; i < m_fvariances.length; i++) {
      fcovariance[i][i] = m_fvariances[i];
    }
    return fcovariance;
  }

  /**
   * Returns the natural logarithm of the density at x.
   * @param fx a point of the space
   * @return log N(x; mean, diag(variances))
   */
  public float calculateLogProbability(float[] fx) {
    double ddistance = 0;
    for (int i = 0; i < m_fmean.length; i++) {
      double ddiff = fx[i] - m_fmean[i];
      ddistance += ddiff * ddiff / m_fvariances[i];
    }
    return (float) (m_dlogConstant - 0.5 * ddistance);
  }

  /**
   * Draws a random vector from this density.
   * @param random the source of random numbers
   * @return mean + sqrt(variance) z per dimension, z standard normal
   */
  float[] generateSample(java.util.Random random) {
    float[] fx = new float[m_fmean.length];
    for (int i = 0; i < fx.length; i++) {
      fx[i] = (float) (m_fmean[i] + Math.sqrt(m_fvariances[i]) * random.nextGaussian());
    }
    return fx;
  }

  /**
   * Returns the mean and the variances as text.
   * @return a description of this Gaussian
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer("mean =");
    for (int i = 0; i < m_fmean.length; i++) {
      stringBuffer.append(" " + m_fmean[i]);
    }
    stringBuffer.append("\nvariances =");
    for (int i = 0; i < m_fvariances.length; i++) {
      stringBuffer.append(" " + m_fvariances[i]);
    }
    return stringBuffer.toString();
  }
}
