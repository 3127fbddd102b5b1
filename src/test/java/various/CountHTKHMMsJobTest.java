/*
 * Checks that various.CountHTKHMMs reads the triphone mapping list and counts its lines by the
 * number of whitespace-separated entries. Here "aa" and "c" have one entry each and "b-aa+b
 * x-aa+y" has two.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountHTKHMMsJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsLinesWithOneAndTwoEntries() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "FinalListOfTriphonesMappingUnseenIntoSeen.txt", "aa\nb-aa+b x-aa+y\nc\n");
    assertEquals("Total lines = 3, lines with 1 entry = 2, lines with 2 entries = 1\n",
        LabelsJobs.run(dir, "various.CountHTKHMMs"));
  }
}
