/*
 * Runs TrainAndTestClassifiers as a child process with two classifier lines on the four-class toy
 * set. It checks the test-set accuracy of each classifier and reads the meta ARFF file of binary
 * scores written for the test set.
 */
package various;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainAndTestClassifiersJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void trainsTestsAndWritesTheBinaryScores() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    ECOCJobs.lines(dir, "classifiers.txt",
        "weka.classifiers.ScoreMultiClassClassifier -E 0 -D 2 -W weka.classifiers.SMO -- -K 0 -E 2",
        "weka.classifiers.SMO -K 2 -G 1");
    ECOCJobs.lines(dir, "datasets.txt", "toy_train.arff");
    String out = ECOCJobs.run(dir, "various.TrainAndTestClassifiers", "classifiers.txt",
        "datasets.txt", "true");
    assertTrue(out, out.contains("Number of distinct support vectors:"));
    assertTrue(out, ECOCJobs.accuracyAfter(out, "Test set") > 85);
    // Cutting the output at the SMO heading makes this second accuracyAfter read the second
    // classifier's test accuracy instead of the first's.
    assertTrue(out, ECOCJobs.accuracyAfter(out.substring(out.indexOf("Training weka.classifiers.SMO")),
        "Test set") > 85);
    // one score per binary classifier (4 for one-vs-rest) and the class
    String meta = LabelsJobs.read(dir, "metatoy_.arfftest0.arff");
    // Since score_4 is followed directly by cls, the four scores are the last numeric attributes.
    assertTrue(meta, meta.contains("@attribute score_4 numeric\n@attribute cls {k0,k1,k2,k3}"));
  }
}
