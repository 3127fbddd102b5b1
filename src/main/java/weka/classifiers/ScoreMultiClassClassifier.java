package weka.classifiers;

import edu.ucsd.asr.End;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.StringTokenizer;

import weka.classifiers.functions.SMOMembers;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * Multi-class classifier made of binary classifiers, one per column of a trinary ECOC matrix,
 * whose scores are decoded into a class.
 * <p>
 * Binary classifier j is trained on the instances of the classes with a non-zero entry in its
 * column: class value 0 ("positive") for the classes with +1, class value 1 ("negative") for
 * those with -1. Its score is positive for the +1 side: minus the output of an SVM or SMO (whose
 * output is positive for class value 1), the raw score of another RawScorer, or else the
 * difference of its two class probabilities.
 * <p>
 * Options: -E matrix type (0 one-vs-rest, 1 all-pairs), -D decoding method (see
 * setClassificationMethod), -W base classifier, with its options after "--". Weka's evaluation
 * options -t, -T and -o are ignored.
 */
public class ScoreMultiClassClassifier extends Classifier {

  static final long serialVersionUID = 3367839914223867517L;

  /** names of the two values of the class of each binary problem */
  private static final String[] m_binaryClassValues = {"positive", "negative"};

  /** the type of matrix that buildClassifier uses (TrinaryECOCMatrix's mode) */
  private int m_nmatrixType = 0;

  /** the decoding method */
  private int m_nclassificationMethod = 1;

  /** the classifier copied for each binary problem */
  private Classifier m_baseClassifier;

  /** the code matrix */
  private TrinaryECOCMatrix m_trinaryECOCMatrix;

  /** the binary classifiers */
  private Classifier[] m_classifiers;

  /** header of the binary problems, or null when the classifiers were trained elsewhere */
  private Instances m_binaryHeader;

  /** for each binary classifier, the index in the training set of each of its instances */
  private int[][] m_ntrainingIndices;

  /** An empty classifier, to be given options. */
  public ScoreMultiClassClassifier() {
  }

  /**
   * Wraps binary classifiers trained elsewhere, each on instances with class value 0 for the +1
   * entries of its column and 1 for the -1 entries.
   * @param trinaryECOCMatrix the code matrix
   * @param classifiers one trained classifier per binary classifier of the matrix
   */
  public ScoreMultiClassClassifier(TrinaryECOCMatrix trinaryECOCMatrix, Classifier[] classifiers) {
    m_trinaryECOCMatrix = trinaryECOCMatrix;
    m_classifiers = classifiers;
  }

  /**
   * Sets -E, -D and -W (base options after "--"); ignores -t, -T and -o.
   * @param options the options
   * @throws Exception if an option is wrong
   */
  public void setOptions(String[] options) throws Exception {
    Utils.getOption('t', options);
    Utils.getOption('T', options);
    Utils.getFlag('o', options);
    String matrixType = Utils.getOption('E', options);
    if (matrixType.length() != 0) m_nmatrixType = Integer.parseInt(matrixType);
    String method = Utils.getOption('D', options);
    if (method.length() != 0) setClassificationMethod(Integer.parseInt(method));
    String baseClassifier = Utils.getOption('W', options);
    if (baseClassifier.length() != 0) {
      m_baseClassifier = Classifier.forName(baseClassifier, Utils.partitionOptions(options));
    }
  }

  /** @return the options */
  public String[] getOptions() {
    String[] baseOptions = m_baseClassifier == null ? new String[0] : m_baseClassifier.getOptions();
    String[] options = new String[7 + baseOptions.length];
    options[0] = "-E";
    options[1] = "" + m_nmatrixType;
    options[2] = "-D";
    options[3] = "" + m_nclassificationMethod;
    options[4] = "-W";
    options[5] = m_baseClassifier == null ? "" : m_baseClassifier.getClass().getName();
    options[6] = "--";
    System.arraycopy(baseOptions, 0, options, 7, baseOptions.length);
    return options;
  }

  /**
   * Sets the decoding method: 1 Hamming; loss-based with the loss of the margin z: 2 linear (-z),
   * 3 hinge (max(0, 1 - z)), 4 exponential (exp(-z)), 5 logistic (log(1 + exp(-z))); 7 votes
   * (the most victories); 8 votes with ties broken by the linear loss.
   * @param nmethod the method
   */
  public void setClassificationMethod(int nmethod) {
    if (nmethod < 1 || nmethod > 8 || nmethod == 6) {
      End.throwError("Unknown decoding method " + nmethod);
    }
    m_nclassificationMethod = nmethod;
  }

  /**
   * Sets the type of matrix, built for the number of classes of the next instances.
   * @param nmatrixType 0 one-vs-rest, 1 all-pairs
   */
  public void setECOCMatrix(int nmatrixType) {
    m_nmatrixType = nmatrixType;
  }

  /** @return the code matrix (not a copy) */
  public TrinaryECOCMatrix getTrinaryECOCMatrixReference() {
    return m_trinaryECOCMatrix;
  }

  /** @return the binary classifiers (not a copy) */
  public Classifier[] getClassifiersReference() {
    return m_classifiers;
  }

  /**
   * Trains one copy of the base classifier per binary classifier of the matrix.
   * @param instances the training instances
   * @throws Exception if training fails
   */
  public void buildClassifier(Instances instances) throws Exception {
    if (m_baseClassifier == null) {
      throw new Exception("No base classifier: give one with -W");
    }
    m_trinaryECOCMatrix = new TrinaryECOCMatrix(m_nmatrixType, instances.numClasses(), null);
    m_binaryHeader = getBinaryHeader(instances);
    int nnumberOfBinaryClassifiers = m_trinaryECOCMatrix.getNumberOfBinaryClassifiers();
    m_classifiers = Classifier.makeCopies(m_baseClassifier, nnumberOfBinaryClassifiers);
    m_ntrainingIndices = new int[nnumberOfBinaryClassifiers][];
    for (int j = 0; j < nnumberOfBinaryClassifiers; j++) {
      m_ntrainingIndices[j] = getIndicesOfInstances(instances, j);
      m_classifiers[j].buildClassifier(getBinaryInstances(instances, j, m_ntrainingIndices[j]));
    }
  }

  /** The header of the binary problems: the class attribute gets the values positive, negative. */
  private static Instances getBinaryHeader(Instances instances) {
    FastVector attributes = new FastVector(instances.numAttributes());
    for (int i = 0; i < instances.numAttributes(); i++) {
      if (i == instances.classIndex()) {
        FastVector values = new FastVector(2);
        values.addElement(m_binaryClassValues[0]);
        values.addElement(m_binaryClassValues[1]);
        attributes.addElement(new Attribute(instances.classAttribute().name(), values));
      } else {
        attributes.addElement(instances.attribute(i).copy());
      }
    }
    Instances header = new Instances(instances.relationName(), attributes, 0);
    header.setClassIndex(instances.classIndex());
    return header;
  }

  /** The indices of the instances whose class takes part in binary classifier j. */
  private int[] getIndicesOfInstances(Instances instances, int j) {
    int[][] nmatrix = m_trinaryECOCMatrix.getECOCCodingMatrixReference();
    int[] nindices = new int[instances.numInstances()];
    int n = 0;
    for (int i = 0; i < instances.numInstances(); i++) {
      Instance instance = instances.instance(i);
      if (!instance.classIsMissing() && nmatrix[j][(int) instance.classValue()] != 0) {
        nindices[n++] = i;
      }
    }
    int[] nout = new int[n];
    System.arraycopy(nindices, 0, nout, 0, n);
    return nout;
  }

  /** The binary problem j made of the given instances. */
  private Instances getBinaryInstances(Instances instances, int j, int[] nindices) {
    int[][] nmatrix = m_trinaryECOCMatrix.getECOCCodingMatrixReference();
    Instances binaryInstances = new Instances(m_binaryHeader, nindices.length);
    for (int i = 0; i < nindices.length; i++) {
      Instance instance = instances.instance(nindices[i]);
      double[] dvalues = instance.toDoubleArray();
      dvalues[instances.classIndex()] = nmatrix[j][(int) instance.classValue()] == 1 ? 0 : 1;
      binaryInstances.add(new Instance(instance.weight(), dvalues));
    }
    return binaryInstances;
  }

  /**
   * Returns the score of each binary classifier for the instance, positive for its +1 side.
   * @param instance the instance
   * @return the scores
   */
  public double[] getRawScoresFromBinaryClassifiers(Instance instance) {
    Instance binaryInstance = instance;
    if (m_binaryHeader != null) {
      double[] dvalues = instance.toDoubleArray();
      dvalues[m_binaryHeader.classIndex()] = Instance.missingValue();
      binaryInstance = new Instance(instance.weight(), dvalues);
      binaryInstance.setDataset(m_binaryHeader);
    }
    double[] dscores = new double[m_classifiers.length];
    try {
      for (int j = 0; j < m_classifiers.length; j++) {
        dscores[j] = getScore(m_classifiers[j], binaryInstance);
      }
    } catch (Exception e) {
      e.printStackTrace();
      End.throwError("Could not get the scores of the binary classifiers");
    }
    return dscores;
  }

  /** The score of a binary classifier, positive for class value 0. */
  private static double getScore(Classifier classifier, Instance instance) throws Exception {
    if (classifier instanceof SVM) {
      return -((SVM) classifier).getRawScore(instance);
    } else if (classifier instanceof weka.classifiers.functions.SMO) {
      return -SMOMembers.getOutput((weka.classifiers.functions.SMO) classifier, instance);
    } else if (classifier instanceof RawScorer) {
      return ((RawScorer) classifier).getRawScore(instance);
    }
    double[] ddistribution = classifier.distributionForInstance(instance);
    return ddistribution[0] - ddistribution[1];
  }

  /**
   * Decodes the scores of the binary classifiers.
   * @param trinaryECOCMatrix the code matrix
   * @param dscores the score of each binary classifier, positive for its +1 side
   * @param nmethod the decoding method (see setClassificationMethod)
   * @return a value per class, the highest for the decoded class (minus the loss, or the votes)
   */
  public static double[] decode(TrinaryECOCMatrix trinaryECOCMatrix, double[] dscores,
      int nmethod) {
    int[][] nmatrix = trinaryECOCMatrix.getECOCCodingMatrixReference();
    double[] dvalues = new double[trinaryECOCMatrix.getNumberOfClasses()];
    if (nmethod == 7 || nmethod == 8) {
      int[] nvictories = trinaryECOCMatrix.getNumberOfVictoriesPerClassGivenRawScores(dscores);
      double[] dlinear = nmethod == 8 ? decode(trinaryECOCMatrix, dscores, 2) : null;
      for (int c = 0; c < dvalues.length; c++) {
        dvalues[c] = nvictories[c];
        if (nmethod == 8) {
          // less than half a vote, so it only breaks ties
          dvalues[c] += 0.5 * (dlinear[c] - dlinear[Utils.minIndex(dlinear)])
              / (dlinear[Utils.maxIndex(dlinear)] - dlinear[Utils.minIndex(dlinear)] + 1);
        }
      }
      return dvalues;
    }
    for (int c = 0; c < dvalues.length; c++) {
      for (int j = 0; j < nmatrix.length; j++) {
        double z = nmatrix[j][c] * dscores[j];
        double dloss = 0;
        switch (nmethod) {
          case 1: dloss = (1 - (dscores[j] > 0 ? 1 : -1) * nmatrix[j][c]) / 2.0; break;
          case 2: dloss = -z; break;
          case 3: dloss = Math.max(0, 1 - z); break;
          case 4: dloss = Math.exp(-z); break;
          case 5: dloss = z > 0 ? Math.log1p(Math.exp(-z)) : -z + Math.log1p(Math.exp(z)); break;
          default: End.throwError("Unknown decoding method " + nmethod);
        }
        dvalues[c] -= dloss;
      }
    }
    return dvalues;
  }

  /**
   * @param instance the instance
   * @return 1 for the decoded class, 0 for the others
   * @throws Exception if a binary classifier fails
   */
  public double[] distributionForInstance(Instance instance) throws Exception {
    double[] dvalues = decode(m_trinaryECOCMatrix, getRawScoresFromBinaryClassifiers(instance),
        m_nclassificationMethod);
    double[] ddistribution = new double[dvalues.length];
    ddistribution[Utils.maxIndex(dvalues)] = 1;
    return ddistribution;
  }

  /**
   * Writes one binary ARFF file per binary classifier of the matrix set with setECOCMatrix,
   * named &lt;directory&gt;binary&lt;identifier&gt;.arff.
   * @param instances the instances (the last attribute is the class if none is set)
   * @param directory the output directory, ending with a slash
   * @throws Exception if a file can't be written
   */
  public void decomposeAndWriteARFF(Instances instances, String directory) throws Exception {
    if (instances.classIndex() < 0) instances.setClassIndex(instances.numAttributes() - 1);
    m_trinaryECOCMatrix = new TrinaryECOCMatrix(m_nmatrixType, instances.numClasses(), null);
    m_binaryHeader = getBinaryHeader(instances);
    new File(directory).mkdirs();
    for (int j = 0; j < m_trinaryECOCMatrix.getNumberOfBinaryClassifiers(); j++) {
      Instances binaryInstances =
          getBinaryInstances(instances, j, getIndicesOfInstances(instances, j));
      String identifier = m_trinaryECOCMatrix.getIdentifierOfGivenBinaryClassifier(j);
      binaryInstances.setRelationName(instances.relationName() + identifier);
      Files.write(Paths.get(directory + "binary" + identifier + ".arff"),
          binaryInstances.toString().getBytes());
    }
  }

  /**
   * Writes an ARFF file with, for each instance, the score of each binary classifier
   * (attributes score_1, score_2, ...) and its class.
   * @param instances the instances
   * @param fileName the output file
   * @throws Exception if the file can't be written
   */
  public void writeScoresOfBinaryClassifiersToFile(Instances instances, String fileName)
      throws Exception {
    FastVector attributes = new FastVector(m_classifiers.length + 1);
    for (int j = 0; j < m_classifiers.length; j++) {
      attributes.addElement(new Attribute("score"
          + m_trinaryECOCMatrix.getIdentifierOfGivenBinaryClassifier(j)));
    }
    attributes.addElement(instances.classAttribute().copy());
    Instances scores = new Instances("scores_" + instances.relationName(), attributes,
        instances.numInstances());
    for (int i = 0; i < instances.numInstances(); i++) {
      double[] dvalues = new double[m_classifiers.length + 1];
      System.arraycopy(getRawScoresFromBinaryClassifiers(instances.instance(i)), 0, dvalues, 0,
          m_classifiers.length);
      dvalues[m_classifiers.length] = instances.instance(i).classValue();
      scores.add(new Instance(1, dvalues));
    }
    Files.write(Paths.get(fileName), scores.toString().getBytes());
  }

  /** The SMO of an SVM or SMO binary classifier, else null. */
  private static weka.classifiers.functions.SMO getSMO(Classifier classifier) {
    if (classifier instanceof SVM) {
      return ((SVM) classifier).m_smo;
    }
    return classifier instanceof weka.classifiers.functions.SMO
        ? (weka.classifiers.functions.SMO) classifier : null;
  }

  /** @return the number of support vectors of each binary classifier (0 if not an SVM) */
  public String numberOfSupportVectorsToString() {
    StringBuffer stringBuffer = new StringBuffer();
    for (int j = 0; j < m_classifiers.length; j++) {
      weka.classifiers.functions.SMO smo = getSMO(m_classifiers[j]);
      Instance[] supportVectors = smo == null ? null : SMOMembers.getSupportVectors(smo, 0, 1);
      stringBuffer.append(j == 0 ? "" : " ")
          .append(supportVectors == null ? 0 : supportVectors.length);
    }
    return stringBuffer.toString();
  }

  /**
   * @return the number of training instances that are a support vector of any binary classifier
   * (an SMO of weka.classifiers or an SVM)
   */
  public int getNumberOfDistinctSupportVectors() {
    if (m_ntrainingIndices == null) {
      End.throwError("The binary classifiers were not trained by this classifier");
    }
    HashSet distinct = new HashSet();
    for (int j = 0; j < m_classifiers.length; j++) {
      weka.classifiers.functions.SMO smo = getSMO(m_classifiers[j]);
      String indices = smo instanceof SMO ? ((SMO) smo).getSupportVectorIndicesAsString() : "";
      StringTokenizer stringTokenizer = new StringTokenizer(indices);
      while (stringTokenizer.hasMoreTokens()) {
        distinct.add(Integer.valueOf(
            m_ntrainingIndices[j][Integer.parseInt(stringTokenizer.nextToken())]));
      }
    }
    return distinct.size();
  }

  /** @return the options, the matrix and the binary classifiers */
  public String toString() {
    if (m_classifiers == null) {
      return "ScoreMultiClassClassifier: not built yet";
    }
    StringBuffer stringBuffer = new StringBuffer("ScoreMultiClassClassifier "
        + Utils.joinOptions(getOptions()) + "\nECOC matrix (classes x binary classifiers):\n"
        + m_trinaryECOCMatrix + "\n");
    for (int j = 0; j < m_classifiers.length; j++) {
      stringBuffer.append("\nBinary classifier " + (j + 1) + ":\n" + m_classifiers[j] + "\n");
    }
    return stringBuffer.toString();
  }

  /**
   * Runs the classifier with Weka's evaluation options (-t, -T, -o, -d, ...). With -p it trains on
   * -t and prints, as the old Weka did, one line per instance of -T: its number (from 0), the
   * predicted class, its probability and the actual class.
   * @param args the options
   */
  public static void main(String[] args) {
    if (Utils.getOptionPos('p', args) == -1) {
      runClassifier(new ScoreMultiClassClassifier(), args);
      return;
    }
    try {
      Utils.getOption('p', args);
      Instances train = DataSource.read(Utils.getOption('t', args));
      Instances test = DataSource.read(Utils.getOption('T', args));
      train.setClassIndex(train.numAttributes() - 1);
      test.setClassIndex(test.numAttributes() - 1);
      ScoreMultiClassClassifier classifier = new ScoreMultiClassClassifier();
      classifier.setOptions(args);
      classifier.buildClassifier(train);
      for (int i = 0; i < test.numInstances(); i++) {
        double[] ddistribution = classifier.distributionForInstance(test.instance(i));
        int nclass = Utils.maxIndex(ddistribution);
        System.out.println(i + " " + test.classAttribute().value(nclass) + " "
            + ddistribution[nclass] + " " + test.instance(i).toString(test.classIndex()));
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(e.getMessage());
    }
  }
}
