package various;

import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;

import weka.classifiers.Classifier;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Builds one classifier on a training ARFF file and saves it, for Weka's -l option and
 * OldWeka.readClassifier.
 */
public class BuildAndSaveClassifier {

  /**
   * @param args -W &lt;classifier&gt; [its options] -t &lt;train.arff&gt; -d &lt;model file&gt;
   * @throws Exception if the data can't be read or the classifier can't be built or saved
   */
  public static void main(String[] args) throws Exception {
    String trainFileName = Utils.getOption('t', args);
    String modelFileName = Utils.getOption('d', args);
    String classifierName = Utils.getOption('W', args);
    if (trainFileName.length() == 0 || modelFileName.length() == 0
        || classifierName.length() == 0) {
      Print.dialog("Usage: -W <classifier> [<its options>] -t <train.arff> -d <model file>");
      System.exit(1);
    }
    // the options left over are the classifier's own
    Classifier classifier = Classifier.forName(classifierName, args);
    Instances trainInstances = new Instances(new BufferedReader(new FileReader(trainFileName)));
    trainInstances.setClassIndex(trainInstances.numAttributes() - 1);

    long lstart = System.currentTimeMillis();
    classifier.buildClassifier(trainInstances);
    Print.dialog("Time taken to build model: "
        + (System.currentTimeMillis() - lstart) / 1000.0 + " seconds");
    weka.core.OldWeka.saveClassifier(modelFileName, classifier);
  }
}
