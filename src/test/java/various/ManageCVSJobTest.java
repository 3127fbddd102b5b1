/*
 * Runs ManageCVS twice in the same folder. The "file" step compares mine with theirs and writes
 * ManageCVS.txt. The "copy" step then brings the listed files from theirs into mine. This order is
 * required, because the second run gets no directory names.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManageCVSJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsTheDifferingFilesThenCopiesThem() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "mine/core/A.java", "same\n");
    LabelsJobs.write(dir, "theirs/core/A.java", "same\n");
    LabelsJobs.write(dir, "mine/core/B.java", "x\n");
    LabelsJobs.write(dir, "theirs/core/B.java", "y\n");
    LabelsJobs.write(dir, "theirs/gui/C.java", "new\n");
    LabelsJobs.write(dir, "theirs/CVS/Entries", "e\n");
    LabelsJobs.run(dir, "various.ManageCVS", "file", "mine", "theirs");
    // The identical A.java and everything under CVS are left out of the list. A file found only in
    // theirs is marked "(1st-doesn't-exist)" with the path it would have in mine. Only the last
    // line ends with the platform line separator.
    assertEquals("Files mine/core/B.java and theirs/core/B.java differ\n"
        + "Files mine/gui/C.java and theirs/gui/C.java differ(1st-doesn't-exist)" + System.lineSeparator(),
        LabelsJobs.read(dir, "ManageCVS.txt"));
    // The copy works from ManageCVS.txt, so it creates mine/gui, which did not exist before.
    LabelsJobs.run(dir, "various.ManageCVS", "copy");
    assertEquals("y\n", LabelsJobs.read(dir, "mine/core/B.java"));
    assertEquals("new\n", LabelsJobs.read(dir, "mine/gui/C.java"));
  }
}
