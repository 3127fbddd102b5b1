package run;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class McNemarTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void findsTheClassifiersEquivalent() throws Exception {
    String out = LabelsJobs.run(tmp.getRoot(), "run.McNemarTest");
    assertTrue(out, out.startsWith("x: 1005\n"));
    assertTrue(out, out.endsWith("Classifiers are equivalent. NOT significant (0.05).Result: 0.00798004987531172 <= 3.841459\n"));
  }
}
