/*
 * Feeds various.ClassHistogramForARFF a list of ARFF paths and checks what it prints. Each list
 * line gets a notice, and each readable dataset then gets one count per class value.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Test;

public class ClassHistogramForARFFJobTest {

  /** Counts per class of each listed dataset; "#" lines and unreadable files are skipped. */
  @Test
  public void printsClassCountsOfEachListedDataset() throws Exception {
    File dir = WekaJobs.folder();
    File a = LabelsJobs.write(dir, "a.arff",
        WekaJobs.arff(new double[][] {{1, 2}, {2, 0}, {3, 2}, {4, 2}}, 3));
    // The list holds a commented-out path, a file that does not exist, and the real file. Only the
    // last produces counts; the missing file prints just its Reading line.
    File list = LabelsJobs.write(dir, "list.txt",
        "#" + a.getPath() + "\n" + new File(dir, "none.arff").getPath() + "\n" + a.getPath() + "\n");
    String out = WekaJobs.main(ClassHistogramForARFF.class, list.getPath());
    // The class column holds 2, 0, 2, 2, so class 0 is counted once, class 1 never and class 2
    // three times.
    assertEquals("Skipping #" + a.getPath() + "\nReading " + new File(dir, "none.arff").getPath()
        + "\nReading " + a.getPath() + "\n1\n0\n3\n", out);
  }

  /** An instance whose class is missing is counted under no class. */
  @Test
  public void leavesOutInstancesWithoutAClass() throws Exception {
    File dir = WekaJobs.folder();
    File a = LabelsJobs.write(dir, "a.arff", WekaJobs.arff(new double[][] {{1, 1}, {2, 1}}, 2) + "3,?\n");
    File list = LabelsJobs.write(dir, "list.txt", a.getPath() + "\n");
    assertEquals("Reading " + a.getPath() + "\n0\n2\n", WekaJobs.main(ClassHistogramForARFF.class, list.getPath()));
  }
}
