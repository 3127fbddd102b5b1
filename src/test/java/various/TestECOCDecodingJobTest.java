/*
 * Runs TestECOCDecoding as a child process on a four-class toy train and test set with one
 * SMO-based classifier line. It checks that each listed decoding method clears the accuracy bounds
 * on both sets.
 */
package various;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestECOCDecodingJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void evaluatesEveryDecodingOnTrainAndTest() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    ECOCJobs.lines(dir, "classifiers.txt",
        "weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -K 2 -G 1");
    String out = ECOCJobs.run(dir, "various.TestECOCDecoding", "toy_train.arff", "toy_test.arff",
        "classifiers.txt");
    // Method 6 is not in this list, so its accuracy is left unchecked.
    for (int m : new int[] {1, 2, 3, 4, 5, 7, 8}) {
      // accuracyAfter reads the accuracy printed after the given heading; test bounds are 5 points
      // looser than train bounds.
      assertTrue(out, ECOCJobs.accuracyAfter(out, "Decoding train set with method " + m) > 90);
      assertTrue(out, ECOCJobs.accuracyAfter(out, "Decoding test set with method " + m) > 85);
    }
  }
}
