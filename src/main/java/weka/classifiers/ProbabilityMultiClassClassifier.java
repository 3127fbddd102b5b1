package weka.classifiers;

import edu.ucsd.asr.End;
import edu.ucsd.asr.WekaInterfacer;
import edu.ucsd.util.ScoreToProbability;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * A ScoreMultiClassClassifier whose binary classifiers (RawScorers) each get a converter from
 * raw score to the probability of the "positive" side of their column (+1 entries, class value 0
 * of the binary problem). The probability of a class is the product, over the columns where it
 * has a non-zero entry, of the probability of its side, normalised over the classes.
 * <p>
 * Options: -C conversion method (0 none: the ScoreMultiClassClassifier's own 0/1 decision; 1
 * sigmoid fitting, the default), -X number of folds of the cross-validation that gives the
 * scores for the converters (-1, the default, for the scores of the training data), -E type of
 * matrix that buildClassifier makes (0 one-vs-rest, the default, 1 all-pairs), -W base
 * classifier, with its options after "--".
 */
public class ProbabilityMultiClassClassifier extends Classifier {

  static final long serialVersionUID = 5270329468591573342L;

  /** names of the two values of the class of each binary problem */
  private static final String[] m_binaryClassValues = {"positive", "negative"};

  /** the binary classifiers and the code matrix */
  public ScoreMultiClassClassifier m_scoreMultiClassClassifier;

  /** one converter per binary classifier, or null with conversion method 0 */
  private ScoreToProbabilityConverter[] m_scoreToProbabilityConverters;

  /** the classifier copied for each binary problem */
  private Classifier m_baseClassifier;

  /** the converter copied for each binary problem */
  private ScoreToProbabilityConverter m_baseScoreToProbabilityConverter = new SigmoidFitting();

  /** 0 no converters, 1 sigmoid fitting */
  private int m_nconversionMethod = 1;

  /** folds of the cross-validation for the converters, -1 for none */
  private int m_nnumberOfFoldsForCrossValidation = -1;

  /** type of matrix made by buildClassifier */
  private int m_nmatrixType = 0;

  /** header of the binary problems made by buildClassifier, else null */
  private Instances m_binaryHeader;

  /** An empty classifier, to be given options. */
  public ProbabilityMultiClassClassifier() {
  }

  /**
   * Wraps trained binary classifiers and the converters built on their raw scores.
   * @param scoreMultiClassClassifier the matrix and the binary classifiers
   * @param scoreToProbabilityConverters one converter per binary classifier
   */
  public ProbabilityMultiClassClassifier(ScoreMultiClassClassifier scoreMultiClassClassifier,
      ScoreToProbabilityConverter[] scoreToProbabilityConverters) {
    m_scoreMultiClassClassifier = scoreMultiClassClassifier;
    m_scoreToProbabilityConverters = scoreToProbabilityConverters;
  }

  /**
   * Sets -C, -X, -E and -W (base options after "--").
   * @param options the options
   * @throws Exception if an option is wrong
   */
  public void setOptions(String[] options) throws Exception {
    String conversionMethod = Utils.getOption('C', options);
    if (conversionMethod.length() != 0) {
      m_nconversionMethod = Integer.parseInt(conversionMethod);
      if (m_nconversionMethod != 0 && m_nconversionMethod != 1) {
        throw new Exception("Unknown conversion method -C " + m_nconversionMethod);
      }
    }
    String folds = Utils.getOption('X', options);
    if (folds.length() != 0) {
      m_nnumberOfFoldsForCrossValidation = Integer.parseInt(folds);
    }
    String matrixType = Utils.getOption('E', options);
    if (matrixType.length() != 0) {
      m_nmatrixType = Integer.parseInt(matrixType);
    }
    String baseClassifier = Utils.getOption('W', options);
    if (baseClassifier.length() != 0) {
      m_baseClassifier = Classifier.forName(baseClassifier, Utils.partitionOptions(options));
    }
  }

  /** @return the options */
  public String[] getOptions() {
    String[] baseOptions = m_baseClassifier == null ? new String[0] : m_baseClassifier.getOptions();
    String[] options = new String[9 + baseOptions.length];
    options[0] = "-C";
    options[1] = "" + m_nconversionMethod;
    options[2] = "-X";
    options[3] = "" + m_nnumberOfFoldsForCrossValidation;
    options[4] = "-E";
    options[5] = "" + m_nmatrixType;
    options[6] = "-W";
    options[7] = m_baseClassifier == null ? "" : m_baseClassifier.getClass().getName();
    options[8] = "--";
    System.arraycopy(baseOptions, 0, options, 9, baseOptions.length);
    return options;
  }

  /** @return the classifier given with -W (not a copy) */
  public Classifier getBaseClassifierReference() {
    return m_baseClassifier;
  }

  /** @return the converter copied for each binary problem (not a copy) */
  public ScoreToProbabilityConverter getBaseScoreToProbabilityConverterReference() {
    return m_baseScoreToProbabilityConverter;
  }

  /** @return 0 no converters, 1 sigmoid fitting */
  public int getConversionMethod() {
    return m_nconversionMethod;
  }

  /** @return the folds of the cross-validation for the converters, -1 for none */
  public int getNumberOfFoldsForCrossValidation() {
    return m_nnumberOfFoldsForCrossValidation;
  }

  /** @return the matrix and binary classifiers (not a copy) */
  public ScoreMultiClassClassifier getScoreMultiClassClassifierReference() {
    return m_scoreMultiClassClassifier;
  }

  /**
   * Trains a copy of the base classifier for each column of a matrix of the type given by -E,
   * and its converter.
   * @param instances the training instances, numeric attributes and the class last
   * @throws Exception if training fails
   */
  public void buildClassifier(Instances instances) throws Exception {
    if (m_baseClassifier == null) {
      throw new Exception("No base classifier: give one with -W");
    }
    TrinaryECOCMatrix trinaryECOCMatrix =
        new TrinaryECOCMatrix(m_nmatrixType, instances.numClasses(), null);
    int[][] nmatrix = trinaryECOCMatrix.getECOCCodingMatrixReference();
    int nnumberOfBinaryClassifiers = trinaryECOCMatrix.getNumberOfBinaryClassifiers();
    m_binaryHeader = WekaInterfacer.createInstances(m_binaryClassValues,
        instances.numAttributes() - 1);
    Classifier[] classifiers = Classifier.makeCopies(m_baseClassifier, nnumberOfBinaryClassifiers);
    m_scoreToProbabilityConverters = m_nconversionMethod == 0 ? null
        : ScoreToProbability.makeCopies(m_baseScoreToProbabilityConverter,
            nnumberOfBinaryClassifiers);
    for (int j = 0; j < nnumberOfBinaryClassifiers; j++) {
      Instances binaryInstances = new Instances(m_binaryHeader, instances.numInstances());
      for (int i = 0; i < instances.numInstances(); i++) {
        Instance instance = instances.instance(i);
        if (!instance.classIsMissing() && nmatrix[j][(int) instance.classValue()] != 0) {
          Instance binaryInstance = toBinaryInstance(instance);
          binaryInstance.setClassValue(nmatrix[j][(int) instance.classValue()] == 1 ? 0 : 1);
          binaryInstances.add(binaryInstance);
        }
      }
      if (m_scoreToProbabilityConverters != null && m_nnumberOfFoldsForCrossValidation > 1) {
        ScoreToProbability.buildUsingCrossValidation(m_scoreToProbabilityConverters[j],
            binaryInstances, classifiers[j], m_nnumberOfFoldsForCrossValidation, 1);
      }
      classifiers[j].buildClassifier(binaryInstances);
      if (m_scoreToProbabilityConverters != null && m_nnumberOfFoldsForCrossValidation <= 1) {
        double[][] dout =
            ScoreToProbability.getScoresAndClassValues((RawScorer) classifiers[j], binaryInstances);
        m_scoreToProbabilityConverters[j].buildConverter(dout[0],
            ScoreToProbability.convertClassesToBoolean(dout[1]));
      }
    }
    m_scoreMultiClassClassifier = new ScoreMultiClassClassifier(trinaryECOCMatrix, classifiers);
  }

  /** The instance in the binary header, with a missing class, or itself if there is none. */
  private Instance toBinaryInstance(Instance instance) {
    if (m_binaryHeader == null) {
      return instance;
    }
    double[] dvalues = new double[m_binaryHeader.numAttributes()];
    for (int i = 0, k = 0; i < instance.numAttributes(); i++) {
      if (i != instance.classIndex()) {
        dvalues[k++] = instance.value(i);
      }
    }
    dvalues[dvalues.length - 1] = Instance.missingValue();
    Instance binaryInstance = new Instance(instance.weight(), dvalues);
    binaryInstance.setDataset(m_binaryHeader);
    return binaryInstance;
  }

  /**
   * @param instance the instance
   * @return the probability of each class
   * @throws Exception if a binary classifier fails
   */
  public double[] distributionForInstance(Instance instance) throws Exception {
    Instance binaryInstance = toBinaryInstance(instance);
    if (m_nconversionMethod == 0 || m_scoreToProbabilityConverters == null) {
      return m_scoreMultiClassClassifier.distributionForInstance(binaryInstance);
    }
    TrinaryECOCMatrix trinaryECOCMatrix = m_scoreMultiClassClassifier.getTrinaryECOCMatrixReference();
    int[][] nmatrix = trinaryECOCMatrix.getECOCCodingMatrixReference();
    Classifier[] classifiers = m_scoreMultiClassClassifier.getClassifiersReference();
    double[] dlog = new double[trinaryECOCMatrix.getNumberOfClasses()];
    for (int j = 0; j < classifiers.length; j++) {
      if (!(classifiers[j] instanceof RawScorer)) {
        End.throwError(classifiers[j].getClass().getName() + " does not give raw scores");
      }
      double dprobability = m_scoreToProbabilityConverters[j].toProbability(
          ((RawScorer) classifiers[j]).getRawScore(binaryInstance));
      // kept away from 0 and 1 so that no class gets a null probability from one column
      dprobability = Math.min(Math.max(dprobability, 1e-12), 1 - 1e-12);
      for (int c = 0; c < dlog.length; c++) {
        if (nmatrix[j][c] == 1) {
          dlog[c] += Math.log(dprobability);
        } else if (nmatrix[j][c] == -1) {
          dlog[c] += Math.log(1 - dprobability);
        }
      }
    }
    return Utils.logs2probs(dlog);
  }

  /** @return the options, the binary classifiers and the converters */
  public String toString() {
    if (m_scoreMultiClassClassifier == null) {
      return "ProbabilityMultiClassClassifier: not built yet";
    }
    StringBuffer stringBuffer = new StringBuffer("ProbabilityMultiClassClassifier "
        + Utils.joinOptions(getOptions()) + "\n" + m_scoreMultiClassClassifier + "\n");
    for (int j = 0; m_scoreToProbabilityConverters != null
        && j < m_scoreToProbabilityConverters.length; j++) {
      stringBuffer.append("Converter " + (j + 1) + ": " + m_scoreToProbabilityConverters[j] + "\n");
    }
    return stringBuffer.toString();
  }
}
