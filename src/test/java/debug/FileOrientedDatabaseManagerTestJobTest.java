/*
 * Runs debug.FileOrientedDatabaseManagerTest with no arguments in an empty temporary folder and
 * expects no output at all.
 */
package debug;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOrientedDatabaseManagerTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void endsAtOnceWithoutOutput() throws Exception {
    assertEquals("", LabelsJobs.run(tmp.getRoot(), "debug.FileOrientedDatabaseManagerTest"));
  }
}
