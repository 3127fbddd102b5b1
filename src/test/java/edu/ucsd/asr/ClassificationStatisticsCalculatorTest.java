/*
 * Feeds four tokens to ClassificationStatisticsCalculator with the TIMIT39 table and checks the
 * confusion, error, match and statistics files of its report. It then writes a separate 2 x 2
 * matrix with writeConfusionMatrixAsTextFile and runs ResultsSummarizer over the folder with and
 * without a file-name filter. The second test expects a mismatch between rows and labels to end
 * with an Error.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassificationStatisticsCalculatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsFoldedLabelsAndSummarizesTheReports() throws Exception {
    File dir = tmp.getRoot();
    String simulation = "C:/simulations/plp/hmms/monophones/isolated/kmeansviterbi/5/classification/test/";
    ClassificationStatisticsCalculator calculator = new ClassificationStatisticsCalculator(
        new TableOfLabels(TableOfLabels.Type.TIMIT39), "sim", dir.getPath());
    // ax and ah both count as ah, so t1 is a match.
    calculator.updateStatistics("ax", "ah", "t1");
    calculator.updateStatistics("sil", "pau", "t2");
    // The token name t 3 holds a blank and is kept whole in errors39.txt; zh folds to sh, which
    // makes this an error.
    calculator.updateStatistics("zh", "s", "t 3");
    // This token is not counted: the summary below reports 3 tokens.
    calculator.updateStatistics("q", "aa", "t4");
    calculator.generateReport(dir + "/" + simulation);

    String[] cmf = LabelsJobs.read(dir, simulation + "confusion39.CMF").split("\n");
    // A header line plus 39 rows.
    assertEquals(40, cmf.length);
    assertEquals("sim iy ih eh ae ah", cmf[0].substring(0, 18));
    // Row ah, the fifth class, has its 1 in its own column.
    assertEquals("ah 0 0 0 0 1 0", cmf[5].substring(0, 14));
    assertEquals(" 1", cmf[39].substring(cmf[39].length() - 2));
    assertEquals("sh\ts\tt 3\n", LabelsJobs.read(dir, simulation + "errors39.txt"));
    assertEquals("ah\tt1\nh#\tt2\n", LabelsJobs.read(dir, simulation + "matches39.txt"));
    // 2 of 3 counted tokens = 66.6667%. The greedy pattern drops everything before the last line
    // starting with total.
    assertEquals("total 2 1 66.6667\n", LabelsJobs.read(dir, simulation + "statistics39.txt")
        .replaceAll("(?s).*\n(total)", "$1"));

    ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile(dir + "/m/margins.CMF",
        new int[][] {{3, 1}, {0, 4}}, new String[] {"a", "b"}, "two words");
    // With no name filter, two lines are summarized. The report's line has an identifier made of
    // the folders after simulations/ joined by underscores. margins.CMF follows with 7 of 8 on the
    // diagonal = 87.5%.
    new ResultsSummarizer(dir.getPath(), null, dir + "/all.txt");
    assertEquals("identifier title classes tokens accuracy(%)\n"
        + "plp_monophones_isolated_kmeansviterbi_5_classification_test sim 39 3 66.6667\n"
        + dir + "/m/margins.CMF two words 2 8 87.5\n", LabelsJobs.read(dir, "all.txt"));
    // Filtering by margins.CMF leaves the header and one line.
    new ResultsSummarizer(dir.getPath(), "margins.CMF", dir + "/one.txt");
    assertEquals(2, LabelsJobs.read(dir, "one.txt").split("\n").length);
    // When no file matches, no output file is written at all.
    new ResultsSummarizer(dir + "/m", "none.CMF", dir + "/none.txt");
    assertFalse(new File(dir, "none.txt").exists());
  }

  @Test
  public void refusesAMatrixWhoseRowsDoNotMatchTheLabels() {
    // The mismatch is signalled with an Error, so the catch takes Error. The AssertionError thrown
    // inside the try is also an Error and would be caught too, then fail the message check.
    try {
      ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile(tmp.getRoot() + "/x.CMF",
          new int[][] {{1}}, new String[] {"a", "b"}, "t");
      throw new AssertionError("a mismatch must end the run");
    } catch (Error e) {
      assertEquals("The matrix has 1 rows but there are 2 labels", e.getMessage());
    }
  }
}
