package edu.ucsd.asr;

import java.io.Serializable;

/**
 * A multivariate Gaussian probability density function with a full covariance matrix. Its
 * log-density uses the Cholesky factor of the covariance matrix, computed when first needed.
 */
public class GaussianPDF implements Serializable {

  static final long serialVersionUID = 1L;

  /** log(2 pi) */
  protected static final double m_dLOG_TWO_PI = Math.log(2 * Math.PI);

  /** the mean vector */
  protected float[] m_fmean;

  /** the full covariance matrix, null for a subclass that keeps only the variances */
  protected float[][] m_fcovariance;

  /** lower-triangular Cholesky factor of the covariance, null until first needed */
  private transient double[][] m_dcholesky;

  /** -0.5 * (d log(2 pi) + log det(covariance)), valid once m_dcholesky is computed */
  private transient double m_dlogConstantOfFullCovariance;

  /**
   * Creates a Gaussian with the given mean and full covariance matrix (both are copied).
   * @param fmean the mean vector
   * @param fcovariance the covariance matrix, dimension x dimension
   */
  public GaussianPDF(float[] fmean, float[][] fcovariance) {
    m_fmean = fmean.clone();
    m_fcovariance = new float[fcovariance.length][];
    for (int i = 0; i < fcovariance.length; i++) {
      m_fcovariance[i] = fcovariance[i].clone();
    }
  }

  /**
   * For subclasses that keep the covariance in another form.
   * @param fmean the mean vector (copied)
   */
  protected GaussianPDF(float[] fmean) {
    m_fmean = fmean.clone();
  }

  /**
   * Returns the mean vector (the object's own array).
   * @return the mean
   */
  public float[] getMean() {
    return m_fmean;
  }

  /**
   * Returns the variances: the diagonal of the covariance matrix.
   * @return a new array with the variances
   */
  public float[] getVariances() {
    float[] fvariances = new float[m_fmean.length];
    for (int i = 0; i < fvariances.length; i++) {
      fvariances[i] = m_fcovariance[i][i];
    }
    return fvariances;
  }

  /**
   * Returns the full covariance matrix (the object's own array).
   * @return the covariance matrix
   */
  public float[][] getCovarianceMatrix() {
    return m_fcovariance;
  }

  /**
   * Returns the dimension of the space.
   * @return the length of the mean vector
   */
  public int getSpaceDimension() {
    return m_fmean.length;
  }

  /**
   * Returns the natural logarithm of the density at x.
   * @param fx a point of the space
   * @return log N(x; mean, covariance); negative infinity if the covariance is not positive definite
   */
  public float calculateLogProbability(float[] fx) {
    if (m_dcholesky == null) {
      if (!factorize()) {
        return Float.NEGATIVE_INFINITY;
      }
    }
    int nd = m_fmean.length;
    // solve L y = (x - mean); the Mahalanobis distance is |y|^2
    double[] dy = new double[nd];
    double ddistance = 0;
    for (int i = 0; i < nd; i++) {
      double dsum = fx[i] - m_fmean[i];
      for (int k = 0; k < i; k++) {
        dsum -= m_dcholesky[i][k] * dy[k];
      }
      dy[i] = dsum / m_dcholesky[i][i];
      ddistance += dy[i] * dy[i];
    }
    return (float) (m_dlogConstantOfFullCovariance - 0.5 * ddistance);
  }

  /**
   * Draws a random vector from this density.
   * @param random the source of random numbers
   * @return mean + L z, with L the Cholesky factor and z standard normal
   */
  float[] generateSample(java.util.Random random) {
    if (m_dcholesky == null && !factorize()) {
      End.throwError("Covariance matrix is not positive definite");
    }
    int nd = m_fmean.length;
    double[] dz = new double[nd];
    for (int i = 0; i < nd; i++) {
      dz[i] = random.nextGaussian();
    }
    float[] fx = new float[nd];
    for (int i = 0; i < nd; i++) {
      double dsum = m_fmean[i];
      for (int k = 0; k <= i; k++) {
        dsum += m_dcholesky[i][k] * dz[k];
      }
      fx[i] = (float) dsum;
    }
    return fx;
  }

  private boolean factorize() {
    int nd = m_fmean.length;
    double[][] dl = new double[nd][nd];
    double dlogDeterminant = 0;
    for (int i = 0; i < nd; i++) {
      for (int j = 0; j <= i; j++) {
        double dsum = m_fcovariance[i][j];
        for (int k = 0; k < j; k++) {
          dsum -= dl[i][k] * dl[j][k];
        }
        if (i == j) {
          if (dsum <= 0) {
            return false;
          }
          dl[i][i] = Math.sqrt(dsum);
          dlogDeterminant += 2 * Math.log(dl[i][i]);
        } else {
          dl[i][j] = dsum / dl[j][j];
        }
      }
    }
    m_dlogConstantOfFullCovariance = -0.5 * (nd * m_dLOG_TWO_PI + dlogDeterminant);
    m_dcholesky = dl;
    return true;
  }

  /**
   * Returns the mean and the covariance as text.
   * @return a description of this Gaussian
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer("mean =");
    for (int i = 0; i < m_fmean.length; i++) {
      stringBuffer.append(" " + m_fmean[i]);
    }
    stringBuffer.append("\ncovariance =\n");
    for (int i = 0; i < m_fcovariance.length; i++) {
      for (int j = 0; j < m_fcovariance[i].length; j++) {
        stringBuffer.append(" " + m_fcovariance[i][j]);
      }
      stringBuffer.append("\n");
    }
    return stringBuffer.toString();
  }
}
