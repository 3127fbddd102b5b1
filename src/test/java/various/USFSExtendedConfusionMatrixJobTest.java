/*
 * Runs USFSExtendedConfusionMatrix as a child process on a month list, a decision list and a
 * file-name list. It checks the error rates it prints and the two files of misclassified names it
 * writes under the err prefix.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class USFSExtendedConfusionMatrixJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsErrorsPerMonthAndListsTheMisclassifiedFiles() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "m.txt", "1\n4\n4\n7\n");
    LabelsJobs.write(dir, "d.txt", "0 true 0.9 true\n1 false 0.8 true\n2 true 0.7 false\n3 false 0.6 false\n");
    LabelsJobs.write(dir, "n.txt", "a.jpg 1.5\nb.jpg 2.5\nc.jpg 3.5\nd.jpg 4.5\n");
    String out = LabelsJobs.run(dir, "various.USFSExtendedConfusionMatrix", "m.txt", "d.txt", "n.txt", "err");
    // Rows 1 and 2 differ in their second and fourth fields, so 2 of 4 are errors (0.5). Both fall
    // in month 4, which gives 2/2 = 1.0 there, and month 9 has no rows, so 0/0 prints NaN.
    assertTrue(out, out.startsWith("Total error rate = 0.5\nError rate per month:\n1 0.0\n4 1.0\n7 0.0\n9 NaN\n"));
    assertTrue(out, out.contains("[1][1] = 1\n[1][2] = 1\n[1][3] = 0\n[2][0] = 1\n"));
    // Names in n.txt pair with d.txt rows by order: row 2 goes to err_f_to_t and row 1 to
    // err_t_to_f.
    assertEquals("c.jpg 3.5\n", LabelsJobs.read(dir, "err_f_to_t.txt"));
    assertEquals("b.jpg 2.5\n", LabelsJobs.read(dir, "err_t_to_f.txt"));
  }
}
