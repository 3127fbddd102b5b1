/*
 * Runs TestTwoStagesDecoding as a child process on a list file. Each line names a train file, a
 * test file, an output prefix and a TwoStagesMultiClassClassifier setup. One test checks the meta
 * data files written for a good line. The other checks that the run still reaches its end when
 * each line fails, and that no output files are left.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.core.converters.ConverterUtils.DataSource;

public class TestTwoStagesDecodingJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheMetaDataOfTrainAndTest() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    // The prefix two yields twotrain.arff and twotest.arff, read back below.
    ECOCJobs.lines(dir, "lines.txt", "toy_train.arff toy_test.arff two "
        + "weka.classifiers.TwoStagesMultiClassClassifier -B \"weka.classifiers.ScoreMultiClassClassifier"
        + " -E 1 -W weka.classifiers.SMO -- -E 4 -O\" -X 2 -S 1 -M \"weka.classifiers.trees.J48\"");
    String out = ECOCJobs.run(dir, "various.TestTwoStagesDecoding", "lines.txt", "true");
    assertTrue(out, out.contains("Happy end end!"));
    Instances train = DataSource.read(new File(dir, "twotrain.arff").getPath());
    Instances test = DataSource.read(new File(dir, "twotest.arff").getPath());
    // the 6 all-pairs scores and the class
    assertEquals(7, train.numAttributes());
    assertEquals(80, train.numInstances());
    assertEquals(40, test.numInstances());
  }

  @Test
  public void skipsALineWhoseTrainFileIsMissing() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    // The option string ends with -X, so each line appends its own fold count: the first line
    // gives two and the second gives 2.
    String classifier = " weka.classifiers.TwoStagesMultiClassClassifier"
        + " -B \"weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -E 4 -O\""
        + " -S 1 -M \"weka.classifiers.trees.J48\" -X ";
    // the first line fails on its fold count after reading its train file
    ECOCJobs.lines(dir, "lines.txt", "toy_train.arff toy_test.arff one" + classifier + "two",
        "none_train.arff toy_test.arff two" + classifier + "2");
    String out = ECOCJobs.run(dir, "various.TestTwoStagesDecoding", "lines.txt", "true");
    assertTrue(out, out.contains("Happy end end!"));
    // With one line stopped at its fold count and the other at its missing train file, neither
    // twotrain.arff nor twotest.arff may appear.
    assertFalse(out, new File(dir, "twotrain.arff").exists());
    assertFalse(out, new File(dir, "twotest.arff").exists());
  }
}
