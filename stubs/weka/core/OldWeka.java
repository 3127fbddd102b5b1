/*
 * Replacement for members that the old, locally modified Weka added to Weka's own classes
 * (Evaluation.evaluateModel(Classifier, String[], Instances), Evaluation.evaluateNBestList,
 * Instance.toFloatArray, new Instance(double, float[]), Classifier.readClassifier and
 * saveClassifier), written on Weka 3.6's API. Each call site calls it in one line.
 */
package weka.core;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;

/**
 * Static members that the modified Weka had and Weka 3.6 lacks.
 */
public final class OldWeka {

  private OldWeka() {
  }

  /**
   * Evaluates an already built classifier on the given instances and returns the report: the
   * classifier's description (left out with -o, statistics only), the summary statistics and,
   * for a nominal class, the confusion matrix. Flags it reads are blanked in options.
   */
  public static String evaluateModel(Classifier classifier, String[] options, Instances instances)
      throws Exception {
    boolean ostatisticsOnly = Utils.getFlag('o', options);
    StringBuffer text = new StringBuffer();
    if (!ostatisticsOnly) {
      text.append("\n=== Classifier model ===\n\n" + classifier.toString() + "\n");
    }
    Evaluation evaluation = new Evaluation(instances);
    evaluation.evaluateModel(classifier, instances);
    text.append(evaluation.toSummaryString("\n=== Error on given data ===\n", false));
    if (instances.classAttribute().isNominal()) {
      text.append("\n\n" + evaluation.toMatrixString());
    }
    return text.toString();
  }

  /**
   * Returns the N-best error list of a built classifier on the given instances: entry n-1 is the
   * fraction of instances whose true class is not among the n most probable classes of
   * distributionForInstance (equal probabilities ranked by class index, as Utils.maxIndex does).
   * The last entry is therefore 0.
   */
  public static double[] evaluateNBestList(Classifier classifier, Instances instances)
      throws Exception {
    int nnumberOfClasses = instances.numClasses();
    double[] derrors = new double[nnumberOfClasses];
    int nnumberOfInstances = instances.numInstances();
    for (int i = 0; i < nnumberOfInstances; i++) {
      Instance instance = instances.instance(i);
      double[] dprobabilities = classifier.distributionForInstance(instance);
      int ntrueClass = (int) instance.classValue();
      // rank = number of classes placed before the true class
      int nrank = 0;
      for (int j = 0; j < nnumberOfClasses; j++) {
        if (dprobabilities[j] > dprobabilities[ntrueClass]
            || (dprobabilities[j] == dprobabilities[ntrueClass] && j < ntrueClass)) {
          nrank++;
        }
      }
      // the true class is missed by the n-best lists with n <= rank
      for (int n = 0; n < nrank; n++) {
        derrors[n]++;
      }
    }
    for (int n = 0; n < nnumberOfClasses; n++) {
      derrors[n] /= nnumberOfInstances;
    }
    return derrors;
  }

  /**
   * Returns the values of the instance (class included, as Instance.toDoubleArray) as floats.
   */
  public static float[] toFloatArray(Instance instance) {
    double[] dvalues = instance.toDoubleArray();
    float[] fvalues = new float[dvalues.length];
    for (int i = 0; i < dvalues.length; i++) {
      fvalues[i] = (float) dvalues[i];
    }
    return fvalues;
  }

  /**
   * Returns a new instance with the given weight and values (as new Instance(double, float[])).
   */
  public static Instance newInstance(double dweight, float[] fvalues) {
    double[] dvalues = new double[fvalues.length];
    for (int i = 0; i < fvalues.length; i++) {
      dvalues[i] = fvalues[i];
    }
    return new Instance(dweight, dvalues);
  }

  /**
   * Reads a serialized classifier from a file (GZIP-compressed when its name ends with .gz).
   */
  public static Classifier readClassifier(String fileName) throws Exception {
    InputStream inputStream = new FileInputStream(fileName);
    if (fileName.endsWith(".gz")) {
      inputStream = new GZIPInputStream(inputStream);
    }
    return (Classifier) SerializationHelper.read(inputStream);
  }

  /**
   * Writes a classifier serialized to a file (GZIP-compressed when its name ends with .gz).
   */
  public static void saveClassifier(String fileName, Classifier classifier) throws Exception {
    OutputStream outputStream = new FileOutputStream(fileName);
    if (fileName.endsWith(".gz")) {
      outputStream = new GZIPOutputStream(outputStream);
    }
    SerializationHelper.write(outputStream, classifier);
  }
}
