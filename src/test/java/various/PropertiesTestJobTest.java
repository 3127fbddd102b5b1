/*
 * Runs PropertiesTest with no arguments on out.sop, which splits into parts at each SOP_END
 * marker. The expected output joins the lines before the first marker with no line breaks. It
 * prints the section after the marker between "###" lines, then the loaded property value 0=zero,
 * the property listing and a key and value line.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void echoesTheLinesBeforeTheMarker() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "out.sop", "first\nsecond\nSOP_END\n0=zero\nSOP_END\n");
    assertEquals("firstsecond###0=zero\n###\nBESTA Value is zero\n-- listing properties --\n0=zero\n"
        + "Key is 0 and its value is zero\n", LabelsJobs.run(dir, "various.PropertiesTest"));
  }
}
