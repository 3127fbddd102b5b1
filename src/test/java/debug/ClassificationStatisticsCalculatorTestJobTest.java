/*
 * Writes two classifier reports with ClassificationStatisticsCalculator into two directories below
 * a temporary folder. It then runs debug.ClassificationStatisticsCalculatorTest over them and
 * checks the per-token comparison and the accuracy summary. The static helper writeTwoReports is
 * shared with the complementary-information test, which passes other directory names.
 */
package debug;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.ClassificationStatisticsCalculator;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.TableOfLabels;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassificationStatisticsCalculatorTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The reports of two classifiers: only the first gets t1 right, both t2 and t3, neither t4. */
  static void writeTwoReports(File dir, String directory1, String directory2) {
    // Row c lists classifier c's recognized labels for tokens t1 to t4, in the order of the
    // updateStatistics calls below.
    String[][] results = {{"aa", "aa", "ah", "iy"}, {"ah", "aa", "ah", "iy"}};
    String[] directories = {directory1, directory2};
    for (int c = 0; c < 2; c++) {
      ClassificationStatisticsCalculator calculator = new ClassificationStatisticsCalculator(
          new TableOfLabels(TableOfLabels.Type.TIMIT39), "sim" + c, dir.getPath());
      calculator.updateStatistics("aa", results[c][0], "t1");
      calculator.updateStatistics("ao", results[c][1], "t2");
      calculator.updateStatistics("ax", results[c][2], "t3");
      calculator.updateStatistics("pau", results[c][3], "t4");
      // The report directory is joined to dir, so the absolute-looking names become folders inside
      // the temporary folder's tree.
      calculator.generateReport(new File(dir, directories[c]).getPath());
    }
  }

  @Test
  public void comparesTwoClassifiersTokenByToken() throws Exception {
    File dir = tmp.getRoot();
    writeTwoReports(dir, "C:/simulations/plp/hmms/monophones/isolated/kmeansviterbi/5/classification/test",
        "C:/simulations_timit/mfcc_e_d_a/hmms/monophones/isolated/kmeansviterbi/20/classification/test");
    String out = LabelsJobs.run(dir, "debug.ClassificationStatisticsCalculatorTest");
    assertTrue(out, out.contains("\n4 1 0 0 0\n") && out.contains("\n7 1 1 0 0\n"));
    // The totals 2 1 0 1 agree with the fixture: t2 and t3 are right in both, t1 only in the
    // first, none only in the second, and t4 in neither.
    assertTrue(out, out.contains("\n38 0 0 0 1\ntotal 2 1 0 1\n"));
    // First: 3 of 4 correct = 75%; second: 2 of 4 = 50%; either: t1, t2, t3 = 75%.
    assertTrue(out, out.contains("accuracy of first = 75%, of second = 50%, of either (oracle) = 75%"));
  }
}
