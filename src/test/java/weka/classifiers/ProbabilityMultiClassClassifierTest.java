/*
 * Builds ProbabilityMultiClassClassifier over SVM on the ThreeBlobs data with two option sets. For
 * every training instance it checks that the distribution sums to 1 and that its largest entry is
 * the true class.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import weka.core.Instances;
import weka.core.Utils;

public class ProbabilityMultiClassClassifierTest {

  /** Converters fitted on cross-validated scores; the class probabilities sum to 1. */
  @Test
  public void combinesTheColumnsIntoClassProbabilities() throws Exception {
    Instances instances = ThreeBlobs.make();
    for (String options : new String[] {"-C 1 -X 3 -E 1", "-C 0 -E 0"}) {
      Classifier classifier = Classifier.forName("weka.classifiers.ProbabilityMultiClassClassifier",
          Utils.splitOptions(options + " -W weka.classifiers.SVM -- -K 2 -G 1 -C 1"));
      classifier.buildClassifier(instances);
      for (int i = 0; i < instances.numInstances(); i++) {
        double[] distribution = classifier.distributionForInstance(instances.instance(i));
        assertEquals(1, Utils.sum(distribution), 1e-9);
        // maxIndex returns the first largest entry, so a tie resolves to the lower class index;
        // the options string labels any failure.
        assertEquals(options, instances.instance(i).classValue(), Utils.maxIndex(distribution), 0);
      }
    }
  }
}
