package weka.classifiers;

import edu.ucsd.util.ScoreToProbability;

import weka.core.Instance;
import weka.core.Instances;

/**
 * A two-class SVM whose raw score a converter turns into the probability of class value 0 (the
 * positive class, see ScoreToProbability.convertClassesToBoolean).
 */
public class SVMWithSigmoid extends Classifier {

  static final long serialVersionUID = -1760335826733325218L;

  /** the SVM */
  private SVM m_svm;

  /** maps the SVM's raw score to the probability of class value 0 */
  private ScoreToProbabilityConverter m_scoreToProbabilityConverter;

  /**
   * Wraps an SVM and a converter built on its scores.
   * @param svm the SVM
   * @param scoreToProbabilityConverter the converter
   */
  public SVMWithSigmoid(SVM svm, ScoreToProbabilityConverter scoreToProbabilityConverter) {
    m_svm = svm;
    m_scoreToProbabilityConverter = scoreToProbabilityConverter;
  }

  /**
   * Trains the SVM, then builds the converter on the SVM's scores of the same instances.
   * @param instances the training instances of a two-class problem
   * @throws Exception if training fails
   */
  public void buildClassifier(Instances instances) throws Exception {
    m_svm.buildClassifier(instances);
    double[][] dout = ScoreToProbability.getScoresAndClassValues(m_svm, instances);
    m_scoreToProbabilityConverter.buildConverter(dout[0],
        ScoreToProbability.convertClassesToBoolean(dout[1]));
  }

  /**
   * @param instance the instance
   * @return the probability of class value 0 and its complement
   * @throws Exception if the SVM fails
   */
  public double[] distributionForInstance(Instance instance) throws Exception {
    double dprobability =
        m_scoreToProbabilityConverter.toProbability(m_svm.getRawScore(instance));
    return new double[] {dprobability, 1.0 - dprobability};
  }

  /** @return the SVM and the converter */
  public String toString() {
    return m_svm.toString() + "\n" + m_scoreToProbabilityConverter.toString();
  }
}
