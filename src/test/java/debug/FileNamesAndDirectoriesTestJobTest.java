/*
 * Runs debug.FileNamesAndDirectoriesTest in a temporary folder and expects it to print a parent
 * path and a name. It also checks that the program created the whole directory path inside that
 * folder.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileNamesAndDirectoriesTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheParentAndCreatesThePath() throws Exception {
    assertEquals("c:/temp/htk/pinto\nName: License\n", LabelsJobs.run(tmp.getRoot(), "debug.FileNamesAndDirectoriesTest"));
    // The path is joined to the temporary folder, so the created directories stay inside it.
    assertTrue(new File(tmp.getRoot(), "c:/temp/htk/pinto/License").isDirectory());
  }
}
