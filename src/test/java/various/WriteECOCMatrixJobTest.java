/*
 * Runs WriteECOCMatrix twice as a child process and compares its printed matrices for three
 * classes exactly.
 */
package various;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteECOCMatrixJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsAllPairsAndTransposedOneVsRest() throws Exception {
    // Arguments 0 1 3 give one row per class and one column per pair (3·2/2 = 3); the two classes
    // of a pair get 1 and −1, and the third gets 0.
    assertEquals("1 1 0\n-1 0 1\n0 -1 -1\n",
        ECOCJobs.run(tmp.getRoot(), "various.WriteECOCMatrix", "0", "1", "3"));
    assertEquals("3 3\n1 -1 -1\n-1 1 -1\n-1 -1 1\n",
        ECOCJobs.run(tmp.getRoot(), "various.WriteECOCMatrix", "1", "0", "3"));
  }
}
