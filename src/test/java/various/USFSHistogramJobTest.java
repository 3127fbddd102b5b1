/*
 * Runs USFSHistogram as a child process with no arguments; it reads its feature list from the
 * fixed relative path g:/usfs/..., written here under the temporary folder. The test checks the
 * train/test split, the average score per month, and the score files written per month.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class USFSHistogramJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void gathersScoresPerMonthForTrainAndTest() throws Exception {
    File dir = tmp.getRoot();
    // Each line holds a file name, a score and then 65 feature values.
    String features = String.join(" ", java.util.Collections.nCopies(65, "0.5"));
    LabelsJobs.write(dir, "g:/usfs/usfs_features/sbe_features/pre_phase_01.txt",
        "x/p001_150403.jpg 2.0 " + features + "\nx/p001_160403.jpg 4.0 " + features
        + "\nx/p002_150703.jpg 1.5 " + features + "\n");
    String out = LabelsJobs.run(dir, "various.USFSHistogram");
    assertTrue(out, out.startsWith("# training set = 2\n# test set = 1\n"));
    // Both train files fall in month 4, so index 3 averages (2.0 + 4.0) / 2 = 3.0.
    assertTrue(out, out.contains("Average scores\n[0] = 0.0\n[1] = 0.0\n[2] = 0.0\n[3] = 3.0\n"));
    assertTrue(out, out.contains("Files with maximum scores for train\nMonth = 4\np001_160403.jpg 4.0\n"));
    // The month files are compared using the platform line separator.
    String n = System.lineSeparator();
    assertEquals("2.0" + n + "4.0" + n, LabelsJobs.read(dir, "month_train4.txt"));
    assertEquals("1.5" + n, LabelsJobs.read(dir, "month_test7.txt"));
  }
}
