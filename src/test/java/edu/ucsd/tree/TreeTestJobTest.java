/*
 * Runs edu.ucsd.tree.Test through LabelsJobs in a temporary folder and checks that its entire
 * printed output is exactly x = 1.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheTruncatedValue() throws Exception {
    assertEquals("x = 1\n", LabelsJobs.run(tmp.getRoot(), "edu.ucsd.tree.Test"));
  }
}
