package weka.classifiers;

import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Two-stage (stacked) classifier: a meta classifier decides from the outputs of a base classifier
 * (the scores of the binary classifiers of a ScoreMultiClassClassifier, else the class
 * distribution), which it learns on outputs obtained by cross-validation.
 * <p>
 * Options: -B "base classifier and its options", -M "meta classifier and its options", -X number
 * of folds (default 10), -S seed (default 1). Weka's evaluation options -t, -T and -o are
 * ignored.
 */
public class TwoStagesMultiClassClassifier extends Classifier {

  static final long serialVersionUID = -6322409462932946413L;

  /** the base classifier (trained on all the training data) */
  private Classifier m_baseClassifier;

  /** the meta classifier */
  private Classifier m_metaClassifier;

  /** number of folds of the cross-validation that makes the meta training data */
  private int m_nnumberOfFolds = 10;

  /** seed of the cross-validation */
  private int m_nseed = 1;

  /** whether buildClassifier trains the meta classifier */
  private boolean m_otrainMetaClassifier = true;

  /** header of the meta data */
  private Instances m_metaHeader;

  /**
   * Sets -B, -M, -X and -S; ignores -t, -T and -o.
   * @param options the options
   * @throws Exception if an option is wrong
   */
  public void setOptions(String[] options) throws Exception {
    Utils.getOption('t', options);
    Utils.getOption('T', options);
    Utils.getFlag('o', options);
    String base = Utils.getOption('B', options);
    if (base.length() != 0) m_baseClassifier = forNameAndOptions(base);
    String meta = Utils.getOption('M', options);
    if (meta.length() != 0) m_metaClassifier = forNameAndOptions(meta);
    String folds = Utils.getOption('X', options);
    if (folds.length() != 0) m_nnumberOfFolds = Integer.parseInt(folds);
    String seed = Utils.getOption('S', options);
    if (seed.length() != 0) m_nseed = Integer.parseInt(seed);
  }

  /** The classifier named by the first word of the text, given the rest as options. */
  private static Classifier forNameAndOptions(String classifierAndOptions) throws Exception {
    String[] options = Utils.splitOptions(classifierAndOptions);
    String name = options[0];
    options[0] = "";
    return Classifier.forName(name, options);
  }

  /** @return the options */
  public String[] getOptions() {
    String[] options = new String[8];
    int current = 0;
    if (m_baseClassifier != null) {
      options[current++] = "-B";
      options[current++] = m_baseClassifier.getClass().getName() + " "
          + Utils.joinOptions(m_baseClassifier.getOptions());
    }
    if (m_metaClassifier != null) {
      options[current++] = "-M";
      options[current++] = m_metaClassifier.getClass().getName() + " "
          + Utils.joinOptions(m_metaClassifier.getOptions());
    }
    options[current++] = "-X";
    options[current++] = "" + m_nnumberOfFolds;
    options[current++] = "-S";
    options[current++] = "" + m_nseed;
    while (current < options.length) {
      options[current++] = "";
    }
    return options;
  }

  /**
   * @param otrainMetaClassifier whether buildClassifier trains the meta classifier (else it trains
   * only the base classifier)
   */
  public void setTrainMetaClassifier(boolean otrainMetaClassifier) {
    m_otrainMetaClassifier = otrainMetaClassifier;
  }

  /**
   * Trains the meta classifier on cross-validated outputs (if asked) and the base classifier on
   * all the instances.
   * @param instances the training instances
   * @throws Exception if training fails
   */
  public void buildClassifier(Instances instances) throws Exception {
    if (m_otrainMetaClassifier) {
      m_metaClassifier.buildClassifier(convertToMetaDataUsingCrossValidation(instances));
    }
    m_baseClassifier.buildClassifier(instances);
  }

  /**
   * Converts the instances into meta data: each fold of a cross-validation by outputs of a copy of
   * the base classifier trained on the other folds.
   * @param instances the instances
   * @return the meta data (in the cross-validation's order)
   * @throws Exception if a classifier fails
   */
  public Instances convertToMetaDataUsingCrossValidation(Instances instances) throws Exception {
    Instances randomized = new Instances(instances);
    randomized.randomize(new Random(m_nseed));
    if (randomized.classAttribute().isNominal()) {
      randomized.stratify(m_nnumberOfFolds);
    }
    Instances meta = null;
    for (int nfold = 0; nfold < m_nnumberOfFolds; nfold++) {
      Classifier classifier = Classifier.makeCopy(m_baseClassifier);
      classifier.buildClassifier(randomized.trainCV(m_nnumberOfFolds, nfold));
      meta = addMetaInstances(meta, classifier, randomized.testCV(m_nnumberOfFolds, nfold));
    }
    return meta;
  }

  /**
   * Converts the instances into meta data by the outputs of the trained base classifier.
   * @param instances the instances
   * @return the meta data
   * @throws Exception if the classifier fails
   */
  public Instances convertToMetaDataUsingFinalBaseClassifier(Instances instances)
      throws Exception {
    return addMetaInstances(null, m_baseClassifier, instances);
  }

  /** Adds the meta instances of the instances to meta (made when null). */
  private Instances addMetaInstances(Instances meta, Classifier classifier, Instances instances)
      throws Exception {
    for (int i = 0; i < instances.numInstances(); i++) {
      Instance instance = instances.instance(i);
      double[] dfeatures = getMetaFeatures(classifier, instance);
      if (meta == null) {
        FastVector attributes = new FastVector(dfeatures.length + 1);
        for (int j = 0; j < dfeatures.length; j++) {
          attributes.addElement(new Attribute("meta_" + (j + 1)));
        }
        attributes.addElement(instances.classAttribute().copy());
        meta = new Instances("meta_" + instances.relationName(), attributes,
            instances.numInstances());
        meta.setClassIndex(dfeatures.length);
        m_metaHeader = new Instances(meta, 0);
      }
      double[] dvalues = new double[dfeatures.length + 1];
      System.arraycopy(dfeatures, 0, dvalues, 0, dfeatures.length);
      dvalues[dfeatures.length] = instance.classValue();
      meta.add(new Instance(instance.weight(), dvalues));
    }
    return meta;
  }

  /** The scores of the binary classifiers of a ScoreMultiClassClassifier, else the distribution. */
  private static double[] getMetaFeatures(Classifier classifier, Instance instance)
      throws Exception {
    if (classifier instanceof ScoreMultiClassClassifier) {
      return ((ScoreMultiClassClassifier) classifier).getRawScoresFromBinaryClassifiers(instance);
    }
    return classifier.distributionForInstance(instance);
  }

  /**
   * @param instance the instance
   * @return the meta classifier's distribution (the base classifier's if there is no meta
   * classifier trained)
   * @throws Exception if a classifier fails
   */
  public double[] distributionForInstance(Instance instance) throws Exception {
    if (!m_otrainMetaClassifier) {
      return m_baseClassifier.distributionForInstance(instance);
    }
    double[] dfeatures = getMetaFeatures(m_baseClassifier, instance);
    double[] dvalues = new double[dfeatures.length + 1];
    System.arraycopy(dfeatures, 0, dvalues, 0, dfeatures.length);
    dvalues[dfeatures.length] = Instance.missingValue();
    Instance metaInstance = new Instance(instance.weight(), dvalues);
    metaInstance.setDataset(m_metaHeader);
    return m_metaClassifier.distributionForInstance(metaInstance);
  }

  /** @return the base and meta classifiers */
  public String toString() {
    return "TwoStagesMultiClassClassifier\nBase classifier:\n" + m_baseClassifier
        + "\nMeta classifier:\n" + (m_otrainMetaClassifier ? "" + m_metaClassifier : "not trained");
  }

}
