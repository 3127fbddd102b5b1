package weka.classifiers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import weka.classifiers.functions.SMOMembers;
import weka.core.Instance;
import weka.core.Instances;

/**
 * A support vector machine (the SMO of weka.classifiers, with its options) that gives the raw
 * output of its binary machine: positive for class value 1, negative for class value 0.
 */
public class SVM extends Classifier implements RawScorer {

  static final long serialVersionUID = -4871562391542085331L;

  /** the machine (ScoreMultiClassClassifier reads its support vectors) */
  SMO m_smo = new SMO();

  /** ARFF file with the test set for model selection, or null */
  private String m_testDatasetForModelSelectionFileName;

  /**
   * Sets the options of the SMO (see weka.classifiers.SMO); -D turns debugging on.
   * @param options the options
   * @throws Exception if an option is wrong
   */
  public void setOptions(String[] options) throws Exception {
    m_smo.setOptions(options);
    setDebug(m_smo.getDebug());
  }

  /** @return the options of the SMO */
  public String[] getOptions() {
    return m_smo.getOptions();
  }

  /**
   * Trains the machine.
   * @param instances the training instances
   * @throws Exception if training fails
   */
  public void buildClassifier(Instances instances) throws Exception {
    m_smo.buildClassifier(instances);
  }

  /**
   * @param instance the instance
   * @return the SMO's class distribution
   * @throws Exception if it can't be computed
   */
  public double[] distributionForInstance(Instance instance) throws Exception {
    return m_smo.distributionForInstance(instance);
  }

  /**
   * @param instance the instance
   * @return the output of the binary machine (positive for class value 1)
   * @throws Exception if it can't be computed
   */
  public double getRawScore(Instance instance) throws Exception {
    return SMOMembers.getOutput(m_smo, instance);
  }

  /** @return the number of support vectors of each binary machine, separated by blanks */
  public String numberOfSupportVectorsToString() {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < m_smo.numClassAttributeValues(); i++) {
      for (int j = i + 1; j < m_smo.numClassAttributeValues(); j++) {
        Instance[] supportVectors = SMOMembers.getSupportVectors(m_smo, i, j);
        stringBuffer.append(stringBuffer.length() == 0 ? "" : " ")
            .append(supportVectors == null ? 0 : supportVectors.length);
      }
    }
    return stringBuffer.toString();
  }

  /** @return the number of training instances that are a support vector of any binary machine */
  public int getNumberOfDistinctSupportVectors() {
    String indices = m_smo.getSupportVectorIndicesAsString().trim();
    return indices.length() == 0 ? 0 : indices.split(" ").length;
  }

  /**
   * Keeps the test set for model selection, written to a temporary ARFF file whose name
   * getTestDatasetForModelSelectionFileName gives.
   * @param instances the test set
   * @throws IOException if the file can't be written
   */
  public void setTestInstanceForModelSelectionFileName(Instances instances) throws IOException {
    File file = File.createTempFile("modelSelection", ".arff");
    file.deleteOnExit();
    Files.write(file.toPath(), instances.toString().getBytes());
    m_testDatasetForModelSelectionFileName = file.getPath();
  }

  /** @return the ARFF file with the test set for model selection, or null if none was set */
  public String getTestDatasetForModelSelectionFileName() {
    return m_testDatasetForModelSelectionFileName;
  }

  /**
   * Writes instances in SVMTorch's format: a line "n d+1", then one line "x1 ... xd label" per
   * instance; the labels are -1 and 1 for a binary problem, else the class indices.
   * @param instances the instances, with the class last
   * @param fileName the output file
   * @param oisBinary whether the problem is binary
   * @throws IOException if the file can't be written
   */
  public static void writeInSVMTorchFormat(Instances instances, String fileName,
      boolean oisBinary) throws IOException {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(instances.numInstances() + " " + instances.numAttributes() + "\n");
    for (int i = 0; i < instances.numInstances(); i++) {
      double[] dvalues = instances.instance(i).toDoubleArray();
      for (int j = 0; j < dvalues.length - 1; j++) {
        stringBuffer.append(dvalues[j]).append(" ");
      }
      int nlabel = (int) dvalues[dvalues.length - 1];
      stringBuffer.append(oisBinary && nlabel == 0 ? -1 : nlabel).append("\n");
    }
    Files.write(Paths.get(fileName), stringBuffer.toString().getBytes());
  }

  /** @return the SMO's description */
  public String toString() {
    return m_smo.toString();
  }
}
