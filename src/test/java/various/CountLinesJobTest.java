/*
 * Checks that various.CountLines walks the tree under src, matches the extension regardless of
 * case, and counts total, blank and other lines.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountLinesJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsBlankAndOtherLinesOfTheMatchingFilesBelowTheRoot() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "src/a/x.TXT", "line1\n\n  \nline2\n");
    LabelsJobs.write(dir, "src/a/b/y.txt", "one\ntwo\n");
    LabelsJobs.write(dir, "src/a/b/z.dat", "z\n");
    // x.TXT adds 4 lines, two of them blank because "  " counts as blank, and y.txt adds 2, while
    // z.dat is skipped. That gives 6 lines in total, 2 blank and 4 not.
    assertEquals("Total files = 2, total lines = 6, blank lines = 2, non-blanck lines = 4\n",
        LabelsJobs.run(dir, "various.CountLines", "src", "txt"));
  }
}
