/*
 * Trains and saves an SMO-based classifier on a four-class toy set, then runs TestSavedClassifiers
 * four times on the saved out folder, one task number per run. Each run is a separate child
 * process, and all four read the out/toy files written by the first step, so that step must come
 * first.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.converters.ConverterUtils.DataSource;

/** TrainAndSaveClassifiers, then the four tasks of TestSavedClassifiers on what it saved. */
public class TestSavedClassifiersJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void savesThenScoresDecodesDrawsAndCounts() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    ECOCJobs.lines(dir, "classifiers.txt", "# not this one",
        "weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -K 2 -G 1");
    ECOCJobs.lines(dir, "datasets.txt", "toy_train.arff");
    String out = ECOCJobs.run(dir, "various.TrainAndSaveClassifiers", "classifiers.txt",
        "datasets.txt", "out");
    assertTrue(out, out.contains("Number of support vectors per binary classifier:"));
    assertTrue(new File(dir, "out/toy/2classifier.gz").exists());

    // Task 1 writes out/toy/2classifier.arff with one row per test instance, 40 in all.
    ECOCJobs.run(dir, "various.TestSavedClassifiers", "1", "classifiers.txt", "out");
    assertEquals(40, DataSource.read(new File(dir, "out/toy/2classifier.arff").getPath())
        .numInstances());
    out = ECOCJobs.run(dir, "various.TestSavedClassifiers", "2", "classifiers.txt", "out");
    for (int m : new int[] {1, 2, 3, 4, 5, 7, 8}) {
      String key = "Decoding method " + m + ": errors = ";
      // The error count is read from just after the key up to the next space. A bound of 6 errors
      // out of 40 means at least 85% of test instances are decoded right.
      String rest = out.substring(out.indexOf(key) + key.length());
      assertTrue(out, Integer.parseInt(rest.substring(0, rest.indexOf(" "))) <= 6);
    }
    out = ECOCJobs.run(dir, "various.TestSavedClassifiers", "3", "classifiers.txt", "out");
    assertTrue(out, out.contains("Margins of decoding method 2: bin start, right, wrong"));
    out = ECOCJobs.run(dir, "various.TestSavedClassifiers", "4", "classifiers.txt", "out");
    // Task 4 prints a total count and a distinct count of support vectors.
    assertTrue(out, out.matches("(?s).*support vectors\\.\nTotal: \\d+\n.*distinct support vectors: \\d+.*"));
  }
}
