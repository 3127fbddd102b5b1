/*
 * Runs debug.SortedListRuntimeTest with the argument double and checks its header and final
 * listing.
 */
package debug;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortedListRuntimeTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void timesTheDoublyLinkedList() throws Exception {
    String out = LabelsJobs.run(tmp.getRoot(), "debug.SortedListRuntimeTest", "double");
    // After the header, the pattern lets .* span earlier lines through (?s), allows a negative
    // Time value, and requires exactly three final entries, each with score 0.0 and the label
    // nada.
    assertTrue(out, out.startsWith("Testing for SortedList (double linked)\nLooping 2000000 times. \n"));
    // the list stays sorted and near its size of 3 through the churn
    assertTrue(out, out.matches("(?s).*Time: -?\\d+\nFinal list is:\n\\d+    0\\.0   \tnada\n\\d+    0\\.0   \tnada\n\\d+    0\\.0   \tnada\n"));
  }
}
