/*
 * Runs EvaluateBinaryClassifiers as a child process in four modes, chosen by the arguments. A
 * lines file with a boolean is mode 1. A classifiers file, a datasets file and a boolean is mode
 * 2. A train file, a test file and a classifiers file is mode 3. A datasets file followed by "1"
 * is mode 4. Each test first writes toy ARFF data with ECOCJobs.writeData into the temporary
 * folder and then inspects the printed report or the files written next to the data.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvaluateBinaryClassifiersJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * These SMO options are shared by every test that builds a classifier.
   */
  private static final String SMO = "weka.classifiers.SMO -K 2 -G 1";

  @Test
  public void mode1ReportsTheBinaryErrorsOfOneFile() throws Exception {
    File dir = tmp.getRoot();
    // Four classes are assigned in turn, so each class gets 20 of the 80 training instances and 10
    // of the 40 test instances, placed on a 2 x 2 grid.
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    ECOCJobs.lines(dir, "lines.txt", "toy_train.arff toy_test.arff p1 "
        + "weka.classifiers.ScoreMultiClassClassifier -E 1 -W " + SMO);
    String out = ECOCJobs.run(dir, "various.EvaluateBinaryClassifiers", "lines.txt", "true");
    // Binary problems are reported by 1-based class pairs, from (1,2) up to (3,4).
    assertTrue(out, out.contains("(1,2)=") && out.contains("(3,4)="));
    assertTrue(out, ECOCJobs.accuracyAfter(out, "Test set") > 85);
    // p1matches_winner.txt holds one line per test instance, so it has 40 lines.
    assertEquals(40, Files.readAllLines(new File(dir, "p1matches_winner.txt").toPath()).size());
    assertTrue(new File(dir, "metap1test.arff").exists());
  }

  @Test
  public void mode1GoesOnAfterAMissingDataset() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    // The first line names files that do not exist. The run must report this and still evaluate
    // the second line.
    ECOCJobs.lines(dir, "lines.txt", "gone_train.arff gone_test.arff p0 weka.classifiers.rules.ZeroR",
        "toy_train.arff toy_test.arff p1 weka.classifiers.rules.ZeroR");
    String out = ECOCJobs.run(dir, "various.EvaluateBinaryClassifiers", "lines.txt", "false");
    assertTrue(out, out.contains("Could not open train dataset gone_train.arff"));
    assertTrue(out, out.contains("Train dataset = toy_train.arff, test dataset = toy_test.arff"));
  }

  @Test
  public void mode2TakesTheTestFileFromTheTrainName() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    ECOCJobs.lines(dir, "classifiers.txt",
        "weka.classifiers.ScoreMultiClassClassifier -E 0 -W " + SMO);
    // Only the train file is listed, so the program has to build toy_test.arff from its name.
    ECOCJobs.lines(dir, "datasets.txt", "toy_train.arff");
    String out = ECOCJobs.run(dir, "various.EvaluateBinaryClassifiers", "classifiers.txt",
        "datasets.txt", "false");
    assertTrue(out, out.contains("test dataset = toy_test.arff"));
    assertTrue(out, ECOCJobs.accuracyAfter(out, "Test set") > 85);
  }

  @Test
  public void mode3TrainsOnlyTheClassesOfBothSets() throws Exception {
    File dir = tmp.getRoot();
    // Ten classes fall on a 4 x 4 grid, since ceil(sqrt(10)) is 4, with 10 training instances
    // each.
    ECOCJobs.writeData(dir, "ten", 10, 100, 10);
    ECOCJobs.lines(dir, "classifiers.txt", SMO);
    // The same file is given as both train and test set, and classifiers.txt holds the bare SMO
    // options.
    String out = ECOCJobs.run(dir, "various.EvaluateBinaryClassifiers", "ten_train.arff",
        "ten_train.arff", "classifiers.txt");
    // one class against another is easy, five against five on the grid is not
    assertTrue(out, rate(out, 1) < 0.05 && rate(out, 5) > 0.1);
  }

  /**
   * Parses the number between "Alpha = n => " and the next comma. For example, "Alpha = 1 => 0.02,
   * ..." gives 0.02.
   */
  private static double rate(String out, int nalpha) {
    String key = "Alpha = " + nalpha + " => ";
    String rest = out.substring(out.indexOf(key) + key.length());
    return Double.parseDouble(rest.substring(0, rest.indexOf(",")));
  }

  @Test
  public void mode4WritesTheBinaryProblems() throws Exception {
    File dir = tmp.getRoot();
    ECOCJobs.writeData(dir, "toy", 4, 80, 40);
    ECOCJobs.lines(dir, "datasets.txt", "toy_train.arff toy_test.arff p4");
    // Each datasets line gives the train file, the test file and the prefix p4, which becomes the
    // directory under binarff/.
    ECOCJobs.run(dir, "various.EvaluateBinaryClassifiers", "datasets.txt", "1");
    // all-pairs (1,2): the 20 + 20 training instances of k0 (positive) and k1 (negative)
    String pair = LabelsJobs.read(dir, "binarff/p4/allpairs/train/binary_1.arff");
    assertEquals(20, count(pair, ",positive"));
    assertEquals(20, count(pair, ",negative"));
    // one-vs-rest 4: the 10 test instances of k3 against the other 30
    String rest = LabelsJobs.read(dir, "binarff/p4/onevsrest/test/binary_4.arff");
    assertEquals(10, count(rest, ",positive"));
    assertEquals(30, count(rest, ",negative"));
  }

  /**
   * Only lines that end with the suffix are counted, so the header line "{positive,negative}" is
   * left out because it ends in a brace.
   */
  private static long count(String arff, String ending) {
    return arff.lines().filter(line -> line.endsWith(ending)).count();
  }
}
