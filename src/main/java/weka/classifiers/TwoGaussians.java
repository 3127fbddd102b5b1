/*
 * Fits one diagonal-covariance Gaussian to the instances of each class (class values 0 and 1) from
 * weighted sums, and sets class priors from each class's share of the total weight.
 * buildClassifier rejects missing values, then makeGaussians checks the data shape, collects
 * per-feature weighted sums and sums of squares, and turns them into means and variances.
 * getLogProbabilities scores an instance's features under both Gaussians, and classifyInstance and
 * distributionForInstance build their answers from those two log-densities. A null Gaussian marks
 * that no model exists.
 */
package weka.classifiers;

import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.LogDomainCalculator;

import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.WeightedInstancesHandler;

public class TwoGaussians extends Classifier implements WeightedInstancesHandler {

  /**
   * Fitted to instances whose class value is 1.0; the negative one is fitted to class 0.0. Both
   * stay null until a non-empty dataset is fitted.
   */
  private DiagonalCovarianceGaussianPDF m_positiveExamplesGaussian;
  private DiagonalCovarianceGaussianPDF m_negativeExamplesGaussian;
  /**
   * Share of total instance weight per class: class weights 3 and 1 give priors 0.75 and 0.25.
   */
  private float m_fposPrior;
  private float m_fnegPrior;

  /**
   * Every instance is checked on each enumerated attribute before fitting, so the sums in
   * makeGaussians never see a missing value.
   */
  public void buildClassifier(Instances data) throws Exception {
    Enumeration attEnum = data.enumerateAttributes();
    while (attEnum.hasMoreElements()) {
      Attribute attr = (Attribute) attEnum.nextElement();
      Enumeration enume = data.enumerateInstances();
      while (enume.hasMoreElements()) {
	if (((Instance) enume.nextElement()).isMissing(attr)) {
	  throw new Exception("TwoGaussians: no missing values, please.");
	}
      }
    }
    data = new Instances(data);
    makeGaussians(data);
  }

  private void makeGaussians(Instances data) throws Exception {
    if (data.checkForStringAttributes()) {
      throw new Exception("Can't handle string attributes!");
    }
    if (data.numClasses() > 2) {
      throw new Exception("Can only handle two-class datasets!");
    }
    if (data.classAttribute().isNumeric()) {
      throw new Exception("TwoGaussians can't handle a numeric class!");
    }
    // The class must be last because makeGaussians and getLogProbabilities read the class from the
    // last array slot and features from every slot before it.
    if (data.classIndex() != (data.numAttributes() - 1)) {
      throw new Exception("AK: Class must be last attribute for TwoGaussians!");
    }
    // An empty dataset leaves both Gaussians null, which the scoring methods and toString treat as
    // no model.
    if (data.numInstances() == 0) {
      m_positiveExamplesGaussian = null;
      m_negativeExamplesGaussian = null;
      return;
    }
    // The first instance is accumulated before the loop with the same steps as the loop body.
    Enumeration instEnum = data.enumerateInstances();
    Instance inst = (Instance) instEnum.nextElement();
    double[] vals = inst.toDoubleArray();
    int nc = vals.length - 1;
    double dwpos = 0;
    double dwneg = 0;
    double[] dmpos = new double[nc];
    double[] dmneg = new double[nc];
    double[] dspos = new double[nc];
    double[] dsneg = new double[nc];
    // The nominal class is stored as its value index, so 1.0 marks a positive example and 0.0 a
    // negative one.
    if (vals[nc] == 1.0) {
      dwpos += inst.weight();
      for (int i = 0; i < nc; i++) {
	// dtemp is the weighted value, and multiplying it by the value again adds weight times value
	// squared to the sum of squares.
	double dtemp = inst.weight() * vals[i];
	dmpos[i] += dtemp;
	dspos[i] += (dtemp * vals[i]);
      }
    } else if (vals[nc] == 0.0) {
      dwneg += inst.weight();
      for (int i = 0; i < nc; i++) {
	double dtemp = inst.weight() * vals[i];
	dmneg[i] += dtemp;
	dsneg[i] += (dtemp * vals[i]);
      }
    } else {
      throw new Exception("Hey! Class should be 0 or 1 but it's: " + vals[nc]); 
    }
    while (instEnum.hasMoreElements()) {
      inst = (Instance) instEnum.nextElement();
      vals = inst.toDoubleArray();
      if (vals[nc] == 1.0) {
	dwpos += inst.weight();
	for (int i = 0; i < nc; i++) {
	  double dtemp = inst.weight() * vals[i];
	  dmpos[i] += dtemp;
	  dspos[i] += (dtemp * vals[i]);
	}
      } else if (vals[nc] == 0.0) {
	dwneg += inst.weight();
	for (int i = 0; i < nc; i++) {
	  double dtemp = inst.weight() * vals[i];
	dmneg[i] += dtemp;
	  dsneg[i] += (dtemp * vals[i]);
	}
      } else {
	throw new Exception("Hey! Class should be 0 or 1 but it's: " + vals[nc]); 
      }
    }
    // Calculate actual gaussians
    
    float[] fmpos = new float[nc];
    float[] fspos = new float[nc];
    float[] fmneg = new float[nc];
    float[] fsneg = new float[nc];
    // Mean is weighted sum over class weight, and variance is mean square minus squared mean.
    // Weights 1 and 1 with values 2 and 4 give sum 6, squares 20, mean 3, variance 10 - 9 = 1.
    for (int i = 0; i < nc; i++) {
      fmpos[i] = (float) (dmpos[i] / dwpos);
      fmneg[i] = (float) (dmneg[i] / dwneg);
      fspos[i] = (float) ((dspos[i] / dwpos) - (fmpos[i] * fmpos[i]));
      fsneg[i] = (float) ((dsneg[i] / dwneg) - (fmneg[i] * fmneg[i]));
    }
    m_positiveExamplesGaussian = new DiagonalCovarianceGaussianPDF(fmpos, fspos);
    m_negativeExamplesGaussian = new DiagonalCovarianceGaussianPDF(fmneg, fsneg);
    
    m_fposPrior = (float) (dwpos / (dwpos + dwneg));
    m_fnegPrior = (float) (dwneg / (dwpos + dwneg));
  }
  
  /**
   * Returns the class index whose Gaussian gives the larger log-density, so ties go to 1.0, or
   * -1.0 when no model exists.
   */
  public double classifyInstance(Instance instance) {
    if ((m_positiveExamplesGaussian == null) || (m_negativeExamplesGaussian == null)) {
      return -1.0;
    }
    float[] logprob = getLogProbabilities(instance);
    return (logprob[0] > logprob[1]) ? 0.0: 1.0;
  }

  /**
   * The last value is dropped as the class, the features go to float, and slot 0 holds the
   * negative score and slot 1 the positive.
   */
  private float[] getLogProbabilities(Instance instance) {
    double[] vals = instance.toDoubleArray();
    int nc = vals.length - 1;
    float[] x = new float[nc];
    for (int i = 0; i < x.length; i++) {
      x[i] = (float) vals[i];
    }
    float[] logprob = new float[2];
    // Class 1
    logprob[1] = m_positiveExamplesGaussian.calculateLogProbability(x);
    // Class 0
    logprob[0] = m_negativeExamplesGaussian.calculateLogProbability(x);

    return logprob;
  }
  
  /**
   * With no model both classes get 0.5.
   */
  public double[] distributionForInstance(Instance instance) {
    if ((m_positiveExamplesGaussian == null) || (m_negativeExamplesGaussian == null)) {
      double[] temp = { 0.5, 0.5 };
      return temp;
    }
    float[] logprob = getLogProbabilities(instance);
    // Both log-densities are turned back into densities and scaled to sum to 1: densities 0.2 and
    // 0.6 give 0.25 and 0.75.
    float[] prob = LogDomainCalculator.calculateExp(logprob);
    double[] dprob = new double[2];
    dprob[1] = prob[1];
    dprob[0] = prob[0];
    double sum = dprob[0] + dprob[1];
    dprob[1] /= sum;
    dprob[0] /= sum;

    return dprob;
  }

  public String toString() {
    if ((m_positiveExamplesGaussian == null) || (m_negativeExamplesGaussian == null)) {
      return "TwoGaussians: No model built yet.";
    }
    return "TwoGaussians\n\nPriors: Pos = " + m_fposPrior + ", Neg = " + m_fnegPrior + "\n" + 
      "Gaussians:\nPos:\n" + m_positiveExamplesGaussian.toString() + "\n" + 
      "Neg:\n" + m_negativeExamplesGaussian.toString();
  }

  /**
   * Evaluates a new instance with the command-line options and prints the result, or only the
   * exception message on failure.
   */
  public static void main(String[] args) {
    try {
      System.out.println(Evaluation.evaluateModel(new TwoGaussians(), args));
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  }
}
