package weka.classifiers;

import java.util.Random;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Bayes classifier with one mixture of diagonal-covariance Gaussians per class, each trained by
 * the EM algorithm on the instances of its class (numeric attributes). Option -I: the number of
 * Gaussians per mixture (default 1).
 */
public class GaussiansMixture extends Classifier {

  static final long serialVersionUID = -5412873420870217043L;

  /** maximum number of EM iterations */
  private static final int m_nMAXIMUM_ITERATIONS = 100;

  /** EM stops when the log-likelihood per instance improves by less than this */
  private static final double m_dTOLERANCE = 1e-6;

  /** the variances are kept above this fraction of the class's variance of each attribute */
  private static final double m_dVARIANCE_FLOOR = 1e-3;

  /** number of Gaussians per mixture */
  private int m_nnumberOfGaussians = 1;

  /** the index of the class attribute */
  private int m_nclassIndex;

  /** log of the prior of each class */
  private double[] m_dlogPriors;

  /** log of the weight of each Gaussian: [class][gaussian] */
  private double[][] m_dlogWeights;

  /** the means: [class][gaussian][attribute] */
  private double[][][] m_dmeans;

  /** the variances: [class][gaussian][attribute] */
  private double[][][] m_dvariances;

  /**
   * @param nnumberOfGaussians the number of Gaussians per mixture
   */
  public void setNumberOfGaussians(int nnumberOfGaussians) {
    m_nnumberOfGaussians = nnumberOfGaussians;
  }

  /**
   * Sets -I (number of Gaussians per mixture) and Weka's -D.
   * @param options the options
   * @throws Exception if an option is wrong
   */
  public void setOptions(String[] options) throws Exception {
    String numberOfGaussians = Utils.getOption('I', options);
    if (numberOfGaussians.length() != 0) {
      setNumberOfGaussians(Integer.parseInt(numberOfGaussians));
    }
    super.setOptions(options);
  }

  /** @return the options */
  public String[] getOptions() {
    return new String[] {"-I", "" + m_nnumberOfGaussians};
  }

  /**
   * Trains one mixture per class.
   * @param instances the training instances, numeric attributes and a nominal class
   * @throws Exception if the number of Gaussians is below 1
   */
  public void buildClassifier(Instances instances) throws Exception {
    if (m_nnumberOfGaussians < 1) {
      throw new Exception("The number of Gaussians must be at least 1, not "
          + m_nnumberOfGaussians);
    }
    m_nclassIndex = instances.classIndex();
    int nnumberOfClasses = instances.numClasses();
    double[][][] dvectors = new double[nnumberOfClasses][][];
    int[] ncounts = new int[nnumberOfClasses];
    for (int i = 0; i < instances.numInstances(); i++) {
      if (!instances.instance(i).classIsMissing()) {
        ncounts[(int) instances.instance(i).classValue()]++;
      }
    }
    for (int c = 0; c < nnumberOfClasses; c++) {
      dvectors[c] = new double[ncounts[c]][];
      ncounts[c] = 0;
    }
    for (int i = 0; i < instances.numInstances(); i++) {
      Instance instance = instances.instance(i);
      if (!instance.classIsMissing()) {
        int c = (int) instance.classValue();
        dvectors[c][ncounts[c]++] = getAttributes(instance);
      }
    }
    m_dlogPriors = new double[nnumberOfClasses];
    m_dlogWeights = new double[nnumberOfClasses][];
    m_dmeans = new double[nnumberOfClasses][][];
    m_dvariances = new double[nnumberOfClasses][][];
    for (int c = 0; c < nnumberOfClasses; c++) {
      m_dlogPriors[c] = Math.log(ncounts[c] / (double) instances.numInstances());
      if (ncounts[c] > 0) {
        trainMixture(c, dvectors[c]);
      }
    }
  }

  /** The values of the attributes other than the class. */
  private double[] getAttributes(Instance instance) {
    double[] dvalues = instance.toDoubleArray();
    double[] dout = new double[dvalues.length - 1];
    for (int i = 0, j = 0; i < dvalues.length; i++) {
      if (i != m_nclassIndex) {
        dout[j++] = dvalues[i];
      }
    }
    return dout;
  }

  /** Trains the mixture of class c by EM. */
  private void trainMixture(int c, double[][] dx) {
    int n = dx.length;
    int d = dx[0].length;
    int k = Math.min(m_nnumberOfGaussians, n);
    // the class's mean and variance of each attribute
    double[] dmean = new double[d];
    double[] dfloor = new double[d];
    for (int i = 0; i < n; i++) {
      for (int a = 0; a < d; a++) {
        dmean[a] += dx[i][a] / n;
      }
    }
    for (int i = 0; i < n; i++) {
      for (int a = 0; a < d; a++) {
        dfloor[a] += (dx[i][a] - dmean[a]) * (dx[i][a] - dmean[a]) / n;
      }
    }
    double[] dinitialVariance = new double[d];
    for (int a = 0; a < d; a++) {
      dinitialVariance[a] = Math.max(dfloor[a], 1e-10);
      dfloor[a] = dinitialVariance[a] * m_dVARIANCE_FLOOR;
    }
    // start: k distinct training vectors picked at random, the class's variances, equal weights
    m_dmeans[c] = new double[k][];
    m_dvariances[c] = new double[k][];
    m_dlogWeights[c] = new double[k];
    int[] norder = new int[n];
    for (int i = 0; i < n; i++) {
      norder[i] = i;
    }
    Random random = new Random(1);
    for (int i = n - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      int ntemp = norder[i];
      norder[i] = norder[j];
      norder[j] = ntemp;
    }
    for (int g = 0; g < k; g++) {
      m_dmeans[c][g] = dx[norder[g]].clone();
      m_dvariances[c][g] = dinitialVariance.clone();
      m_dlogWeights[c][g] = -Math.log(k);
    }
    double[][] dresponsibilities = new double[n][k];
    double dpreviousLogLikelihood = -Double.MAX_VALUE;
    for (int niteration = 0; niteration < m_nMAXIMUM_ITERATIONS; niteration++) {
      // E step
      double dlogLikelihood = 0;
      for (int i = 0; i < n; i++) {
        double dtotal = logSumOfComponents(c, dx[i], dresponsibilities[i]);
        dlogLikelihood += dtotal;
        for (int g = 0; g < k; g++) {
          dresponsibilities[i][g] = Math.exp(dresponsibilities[i][g] - dtotal);
        }
      }
      dlogLikelihood /= n;
      // M step
      for (int g = 0; g < k; g++) {
        double dsum = 0;
        double[] dnewMean = new double[d];
        for (int i = 0; i < n; i++) {
          dsum += dresponsibilities[i][g];
          for (int a = 0; a < d; a++) {
            dnewMean[a] += dresponsibilities[i][g] * dx[i][a];
          }
        }
        if (dsum <= 0) {
          // a Gaussian that explains no vector keeps its parameters, with a null weight
          m_dlogWeights[c][g] = Double.NEGATIVE_INFINITY;
          continue;
        }
        double[] dnewVariance = new double[d];
        for (int a = 0; a < d; a++) {
          dnewMean[a] /= dsum;
        }
        for (int i = 0; i < n; i++) {
          for (int a = 0; a < d; a++) {
            double ddifference = dx[i][a] - dnewMean[a];
            dnewVariance[a] += dresponsibilities[i][g] * ddifference * ddifference;
          }
        }
        for (int a = 0; a < d; a++) {
          dnewVariance[a] = Math.max(dnewVariance[a] / dsum, dfloor[a]);
        }
        m_dmeans[c][g] = dnewMean;
        m_dvariances[c][g] = dnewVariance;
        m_dlogWeights[c][g] = Math.log(dsum / n);
      }
      if (dlogLikelihood - dpreviousLogLikelihood < m_dTOLERANCE) {
        break;
      }
      dpreviousLogLikelihood = dlogLikelihood;
    }
  }

  /**
   * Fills dlogComponents with log(weight) + log N(x) of each Gaussian of class c, and returns
   * the log of their sum.
   */
  private double logSumOfComponents(int c, double[] dx, double[] dlogComponents) {
    double dmaximum = Double.NEGATIVE_INFINITY;
    for (int g = 0; g < m_dmeans[c].length; g++) {
      double dlog = m_dlogWeights[c][g];
      for (int a = 0; a < dx.length; a++) {
        double ddifference = dx[a] - m_dmeans[c][g][a];
        dlog -= 0.5 * (Math.log(2 * Math.PI * m_dvariances[c][g][a])
            + ddifference * ddifference / m_dvariances[c][g][a]);
      }
      dlogComponents[g] = dlog;
      dmaximum = Math.max(dmaximum, dlog);
    }
    if (dmaximum == Double.NEGATIVE_INFINITY) {
      return dmaximum;
    }
    double dsum = 0;
    for (int g = 0; g < m_dmeans[c].length; g++) {
      dsum += Math.exp(dlogComponents[g] - dmaximum);
    }
    return dmaximum + Math.log(dsum);
  }

  /**
   * Returns the log-likelihood of the instance under the mixture of each class, log p(x | c)
   * (negative infinity for a class without training instances).
   * @param instance the instance
   * @return one value per class
   */
  public double[] getLogProbabilities(Instance instance) {
    double[] dx = getAttributes(instance);
    double[] dlogProbabilities = new double[m_dmeans.length];
    for (int c = 0; c < m_dmeans.length; c++) {
      dlogProbabilities[c] = m_dmeans[c] == null ? Double.NEGATIVE_INFINITY
          : logSumOfComponents(c, dx, new double[m_dmeans[c].length]);
    }
    return dlogProbabilities;
  }

  /**
   * @param instance the instance
   * @return the posterior probability of each class (its prior times its likelihood, normalised)
   */
  public double[] distributionForInstance(Instance instance) {
    double[] dlog = getLogProbabilities(instance);
    for (int c = 0; c < dlog.length; c++) {
      dlog[c] += m_dlogPriors[c];
    }
    return Utils.logs2probs(dlog);
  }

  /** @return the weights, means and variances of each mixture */
  public String toString() {
    if (m_dmeans == null) {
      return "GaussiansMixture: not built yet";
    }
    StringBuffer stringBuffer = new StringBuffer("GaussiansMixture, " + m_nnumberOfGaussians
        + " Gaussians per class\n");
    for (int c = 0; c < m_dmeans.length; c++) {
      stringBuffer.append("Class " + c + ", prior " + Utils.doubleToString(
          Math.exp(m_dlogPriors[c]), 4) + "\n");
      for (int g = 0; m_dmeans[c] != null && g < m_dmeans[c].length; g++) {
        stringBuffer.append(" weight " + Utils.doubleToString(Math.exp(m_dlogWeights[c][g]), 4)
            + " mean " + Utils.arrayToString(m_dmeans[c][g])
            + " variance " + Utils.arrayToString(m_dvariances[c][g]) + "\n");
      }
    }
    return stringBuffer.toString();
  }
}
