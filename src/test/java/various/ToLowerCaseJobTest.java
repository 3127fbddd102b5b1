/*
 * Runs ToLowerCase as a child process on a folder tree and checks which files get lowercased
 * names.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToLowerCaseJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void renamesTheMatchingFilesToLowerCase() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "low/a/X.WAV", "x");
    LabelsJobs.write(dir, "low/a/Keep.TXT", "k");
    // Only X.WAV matches the extension wav (given here in lower case), so exactly one file is
    // found and renamed; Keep.TXT keeps its name.
    assertEquals("1 files found !\n1 ", LabelsJobs.run(dir, "various.ToLowerCase", "low", "wav"));
    assertTrue(new File(dir, "low/a/x.wav").isFile());
    assertTrue(new File(dir, "low/a/Keep.TXT").isFile());
  }

  @Test
  public void renamesTheFileBelowUpperCaseFolders() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "Low/DR1/X.WAV", "x");
    LabelsJobs.run(dir, "various.ToLowerCase", "Low", "wav");
    // The folders Low and DR1 keep their case; only the file name below them changes.
    assertTrue(new File(dir, "Low/DR1/x.wav").isFile());
  }
}
