/*
 * Runs debug.EditDistanceTest and checks three of the pairs it prints. These are an identical pair
 * with score 0, a pair that needs two deletions, and the last pair, which needs insertions and a
 * substitution.
 */
package debug;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditDistanceTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheEditsOfEachPair() throws Exception {
    String out = LabelsJobs.run(tmp.getRoot(), "debug.EditDistanceTest");
    assertTrue(out, out.startsWith("Start: a b c a b\n  End: a b c a b\nscore = 0.0\tINS = 0\tSUB = 0\tDEL = 0\n"));
    assertTrue(out, out.contains("  End: c a b\nscore = 2.0\tINS = 0\tSUB = 0\tDEL = 2\n"));
    // Every edit costs one here: 2 insertions + 1 substitution = 3.
    assertTrue(out, out.endsWith("  End: a g b b b a b\nscore = 3.0\tINS = 2\tSUB = 1\tDEL = 0\n"));
  }
}
