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
    LabelsJobs.write(dir, "out.sop", "first\nsecond\nSOP_END\n0=zero\n");
    assertEquals("firstsecond", LabelsJobs.run(dir, "various.PropertiesTest"));
  }
}
