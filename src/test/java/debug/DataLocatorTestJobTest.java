/*
 * Runs debug.DataLocatorTest with no arguments and expects one fixed Windows-style path,
 * independent of the folder it runs in.
 */
package debug;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataLocatorTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheFileNameBack() throws Exception {
    assertEquals("C:\\Users\\jdoe\\Spock2\\tests\\besta.wav\n",
        LabelsJobs.run(tmp.getRoot(), "debug.DataLocatorTest"));
  }
}
