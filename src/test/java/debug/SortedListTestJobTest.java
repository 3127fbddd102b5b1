/*
 * Runs debug.SortedListTest and checks fragments of its output. These are the list sizes before
 * and after merging, the line for model 9, and the lines for models 0 and 2 after the merge.
 */
package debug;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortedListTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheMergedSortedLists() throws Exception {
    String out = LabelsJobs.run(tmp.getRoot(), "debug.SortedListTest");
    // model 9 drawn twice in list 1 keeps its higher score; list 2's 2 is added with -0.2
    assertTrue(out, out.contains("List 1:\nThere are 2 lists.\nthe sizes are: 7\t7\t\n"));
    assertTrue(out, out.contains("9    0.7815\tlist 1\t|   9    0.7815\tlist 1\t|   \n"));
    // Merging raises both sizes from 7 to 9.
    assertTrue(out, out.contains("the sizes are: 9\t9\t\n0    0.8314\tDefault\t|   0    0.8314\tlist 1\t|   \n"));
    // The second column holds 0.7051 - 0.2 = 0.5051.
    assertTrue(out, out.contains("2    0.7051\tlist 2\t|   2    0.5051\tDefault\t|   \n"));
  }
}
