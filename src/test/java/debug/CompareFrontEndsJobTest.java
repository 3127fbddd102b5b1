/*
 * Writes one 2 x 3 feature matrix twice and runs debug.CompareFrontEnds on the pair. One copy goes
 * through HTKInterfacer.writePattern as x.mfc; the other goes into a SetOfPatterns file x.FEA with
 * one value changed. The test then checks the printed matrix and the reported largest difference.
 */
package debug;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfPatterns;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompareFrontEndsJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void findsTheLargestDifference() throws Exception {
    File dir = tmp.getRoot();
    HTKInterfacer.writePattern(new float[][] {{1, 2, 3}, {4, 5, 6}}, new File(dir, "x.mfc").getPath(), (short) 10000, (short) 6);
    SetOfPatterns setOfPatterns = new SetOfPatterns(new EmptyPatternGenerator(3, "spock"));
    // Only element [1][1] differs, 5.5 against 5, so the largest absolute error is 0.5 at row 1,
    // column 1.
    setOfPatterns.addPattern(new Pattern(new float[][] {{1, 2, 3}, {4, 5.5f, 6}}));
    setOfPatterns.writeToFile(new File(dir, "x.FEA").getPath());
    String out = LabelsJobs.run(dir, "debug.CompareFrontEnds", "x.mfc", "x.FEA");
    // The matrix printed is the one read from the x.FEA file, since it shows 5.5.
    assertTrue(out, out.contains("Spock has dimension 2 x 3\n1.0 2.0 3.0\n4.0 5.5 6.0"));
    assertTrue(out, out.contains("Max absolute error 0.5 at 1, 1"));
  }
}
