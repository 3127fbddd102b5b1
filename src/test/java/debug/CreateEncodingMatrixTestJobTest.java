/*
 * Builds a 60 x 60 text matrix and runs debug.CreateEncodingMatrixTest on it with argument 1. In
 * the matrix each state scores 1 against its neighbours and 5 against all others. The test checks
 * the console line and the two files the program writes: a 60-row code matrix and a CMF file whose
 * header and rows are named by state labels.
 */
package debug;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateEncodingMatrixTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void codesTheMostConfusablePairsOfTheSixtyStates() throws Exception {
    File dir = tmp.getRoot();
    StringBuilder margins = new StringBuilder();
    // The diagonal is 0, the two off-diagonals are 1 and the rest are 5; row 0, for example, reads
    // 0 1 5 5 and so on.
    for (int i = 0; i < 60; i++) {
      for (int j = 0; j < 60; j++) {
        // neighbouring states are the most confusable
        margins.append(i == j ? "0 " : Math.abs(i - j) == 1 ? "1 " : "5 ");
      }
      margins.append("\n");
    }
    LabelsJobs.write(dir, "m.txt", margins.toString());
    assertEquals("Using table with # of entries = 20\n",
        LabelsJobs.run(dir, "debug.CreateEncodingMatrixTest", "m.txt", "1"));
    String[] code = LabelsJobs.read(dir, "encodingMatrix2.txt").split("\n");
    // One code row per state.
    assertEquals(60, code.length);
    assertEquals("1 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 1", code[0]);
    String[] cmf = LabelsJobs.read(dir, "encoding2.CMF").split("\n");
    // The substring lengths are fixed to the prefixes being checked, so a change in spacing or
    // label names breaks these checks.
    assertEquals("encoding60 iy0 iy1 iy2 ih0", cmf[0].substring(0, 26));
    assertEquals("iy0 0 1 1 0", cmf[1].substring(0, 11));
    // cmf[60] is the last of the 60 data rows after the header line, and it belongs to the state
    // labeled axh2.
    assertEquals("axh2 0", cmf[60].substring(0, 6));
    assertEquals(" 1 0", cmf[60].substring(cmf[60].length() - 4));
  }
}
