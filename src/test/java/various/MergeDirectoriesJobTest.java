/*
 * Runs MergeDirectories d1 d2. Files equal in both trees are deleted from d2 and files that differ
 * stay in d2. Files found only in d2 are copied into d1 and listed, relative to d2, in
 * onlydir2.txt.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeDirectoriesJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void deletesEqualFilesAndCopiesTheOnesOnlyInTheSecond() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "d1/x/a.txt", "same");
    LabelsJobs.write(dir, "d2/x/a.txt", "same");
    LabelsJobs.write(dir, "d1/b.txt", "one");
    LabelsJobs.write(dir, "d2/b.txt", "two");
    LabelsJobs.write(dir, "d2/y/d.txt", "only2");
    LabelsJobs.run(dir, "various.MergeDirectories", "d1", "d2");
    assertFalse(new File(dir, "d2/x/a.txt").exists());
    // b.txt differs between the trees, so the copy in d2 is kept.
    assertTrue(new File(dir, "d2/b.txt").exists());
    assertEquals("only2", LabelsJobs.read(dir, "d1/y/d.txt"));
    assertEquals("y/d.txt", LabelsJobs.read(dir, "onlydir2.txt").trim());
  }

  /**
   * The same merge with upper-case directory and file names must delete and copy under the names
   * exactly as written.
   */
  @Test
  public void keepsTheCaseOfTheNames() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "d1/X/A.txt", "same");
    LabelsJobs.write(dir, "d2/X/A.txt", "same");
    LabelsJobs.write(dir, "d2/Y/D.txt", "only2");
    LabelsJobs.run(dir, "various.MergeDirectories", "d1", "d2");
    assertFalse(new File(dir, "d2/X/A.txt").exists());
    assertEquals("only2", LabelsJobs.read(dir, "d1/Y/D.txt"));
  }
}
