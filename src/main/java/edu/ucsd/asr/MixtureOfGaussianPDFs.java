package edu.ucsd.asr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A weighted sum of Gaussian densities: the output density of one HMM state.
 * In a stream (writeToStream / readFromStream) it is, as big-endian 32-bit floats: the number of
 * components, then for each component its weight, its mean and its covariance (the variances for
 * CovarianceMatrix.Type.DIAGONAL, else the whole matrix row by row).
 */
public class MixtureOfGaussianPDFs implements Serializable {

  static final long serialVersionUID = 1L;

  /** the components */
  protected GaussianPDF[] m_gaussians;

  /** the weight of each component */
  protected float[] m_fweights;

  /**
   * Creates a mixture of the given components.
   * @param gaussians the components (the array is copied, not the components)
   * @param fweights the weight of each component (copied)
   * @param oshouldNormalizeWeights true to scale the weights so that they sum to 1
   */
  public MixtureOfGaussianPDFs(GaussianPDF[] gaussians, float[] fweights, boolean oshouldNormalizeWeights) {
    if (gaussians.length != fweights.length) {
      End.throwError("MixtureOfGaussianPDFs: " + gaussians.length + " Gaussians but " + fweights.length + " weights");
    }
    m_gaussians = gaussians.clone();
    m_fweights = fweights.clone();
    if (oshouldNormalizeWeights) {
      double dsum = 0;
      for (int i = 0; i < m_fweights.length; i++) {
        dsum += m_fweights[i];
      }
      for (int i = 0; i < m_fweights.length; i++) {
        m_fweights[i] = (float) (m_fweights[i] / dsum);
      }
    }
  }

  /**
   * Creates a mixture of diagonal-covariance components.
   * @param gaussians the components
   * @param fweights the weight of each component
   * @param oshouldNormalizeWeights true to scale the weights so that they sum to 1
   */
  public MixtureOfGaussianPDFs(DiagonalCovarianceGaussianPDF[] gaussians, float[] fweights, boolean oshouldNormalizeWeights) {
    this((GaussianPDF[]) gaussians, fweights, oshouldNormalizeWeights);
  }

  /**
   * Returns the components (the mixture's own array).
   * @return the Gaussians
   */
  public GaussianPDF[] getGaussians() {
    return m_gaussians;
  }

  /**
   * Returns the weights (the mixture's own array).
   * @return one weight per component
   */
  public float[] getComponentsWeights() {
    return m_fweights;
  }

  /**
   * Returns the number of components.
   * @return the number of Gaussians
   */
  public int getNumberOfGaussians() {
    return m_gaussians.length;
  }

  /**
   * Returns the dimension of the space.
   * @return the dimension of the first component
   */
  public int getSpaceDimension() {
    return m_gaussians[0].getSpaceDimension();
  }

  /**
   * Tells whether every component keeps only its variances.
   * @return true if all components are DiagonalCovarianceGaussianPDF
   */
  public boolean isDiagonal() {
    for (int i = 0; i < m_gaussians.length; i++) {
      if (!(m_gaussians[i] instanceof DiagonalCovarianceGaussianPDF)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the log of each weighted component density at x: log w_k + log N_k(x).
   * @param fx a point of the space
   * @return one value per component
   */
  public float[] calculateLogProbabilityOfEachComponent(float[] fx) {
    float[] flog = new float[m_gaussians.length];
    for (int k = 0; k < flog.length; k++) {
      flog[k] = (float) Math.log(m_fweights[k]) + m_gaussians[k].calculateLogProbability(fx);
    }
    return flog;
  }

  /**
   * Returns the natural logarithm of the mixture density at x.
   * @param fx a point of the space
   * @return log sum_k w_k N_k(x)
   */
  public float calculateLogProbability(float[] fx) {
    return (float) logSum(calculateLogProbabilityOfEachComponent(fx));
  }

  /**
   * Returns log(sum_i exp(x_i)) without overflow.
   * @param fx the logs
   * @return the log of the sum, negative infinity if all are
   */
  static double logSum(float[] fx) {
    double dmax = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < fx.length; i++) {
      if (fx[i] > dmax) {
        dmax = fx[i];
      }
    }
    if (dmax == Double.NEGATIVE_INFINITY) {
      return dmax;
    }
    double dsum = 0;
    for (int i = 0; i < fx.length; i++) {
      dsum += Math.exp(fx[i] - dmax);
    }
    return dmax + Math.log(dsum);
  }

  /**
   * Writes this mixture as described in the class comment, diagonal when all components are.
   * @param dataOutputStream where to write
   * @throws IOException if the stream fails
   */
  public void writeToStream(DataOutputStream dataOutputStream) throws IOException {
    boolean odiagonal = isDiagonal();
    dataOutputStream.writeFloat(m_gaussians.length);
    for (int k = 0; k < m_gaussians.length; k++) {
      dataOutputStream.writeFloat(m_fweights[k]);
      float[] fmean = m_gaussians[k].getMean();
      for (int i = 0; i < fmean.length; i++) {
        dataOutputStream.writeFloat(fmean[i]);
      }
      if (odiagonal) {
        float[] fvariances = m_gaussians[k].getVariances();
        for (int i = 0; i < fvariances.length; i++) {
          dataOutputStream.writeFloat(fvariances[i]);
        }
      } else {
        float[][] fcovariance = m_gaussians[k].getCovarianceMatrix();
        for (int i = 0; i < fcovariance.length; i++) {
          for (int j = 0; j < fcovariance[i].length; j++) {
            dataOutputStream.writeFloat(fcovariance[i][j]);
          }
        }
      }
    }
  }

  /**
   * Reads a mixture written by writeToStream.
   * @param dataInputStream where to read
   * @param nspaceDimension the dimension of the space
   * @param type CovarianceMatrix.Type.DIAGONAL if the mixture was written with variances only
   * @return the mixture
   * @throws IOException if the stream fails or ends
   */
  public static MixtureOfGaussianPDFs readFromStream(DataInputStream dataInputStream, int nspaceDimension,
                                                     CovarianceMatrix.Type type) throws IOException {
    int nnumberOfGaussians = (int) dataInputStream.readFloat();
    GaussianPDF[] gaussians = new GaussianPDF[nnumberOfGaussians];
    float[] fweights = new float[nnumberOfGaussians];
    for (int k = 0; k < nnumberOfGaussians; k++) {
      fweights[k] = dataInputStream.readFloat();
      float[] fmean = new float[nspaceDimension];
      for (int i = 0; i < nspaceDimension; i++) {
        fmean[i] = dataInputStream.readFloat();
      }
      if (type == CovarianceMatrix.Type.DIAGONAL) {
        float[] fvariances = new float[nspaceDimension];
        for (int i = 0; i < nspaceDimension; i++) {
          fvariances[i] = dataInputStream.readFloat();
        }
        gaussians[k] = new DiagonalCovarianceGaussianPDF(fmean, fvariances);
      } else {
        float[][] fcovariance = new float[nspaceDimension][nspaceDimension];
        for (int i = 0; i < nspaceDimension; i++) {
          for (int j = 0; j < nspaceDimension; j++) {
            fcovariance[i][j] = dataInputStream.readFloat();
          }
        }
        gaussians[k] = new GaussianPDF(fmean, fcovariance);
      }
    }
    return new MixtureOfGaussianPDFs(gaussians, fweights, false);
  }
}
