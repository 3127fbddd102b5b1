/*
 * Lays out one folder per fault combination, each holding two single-pattern FEA files. It checks
 * that various.ConvertAmazonTPToFEA merges each folder into one numbered FEA file and writes a
 * label table for scoring.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfPatterns;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertAmazonTPToFEAJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void gathersTheFilesOfEachCategory() throws Exception {
    File root = tmp.getRoot();
    String[] faults = {"ag", "bg", "cg", "ab", "ac", "bc", "abc", "abg", "acg", "bcg", "abcg"};
    for (int i = 0; i < faults.length; i++) {
      new File(root, faults[i]).mkdir();
      for (int j = 0; j < 2; j++) {
        SetOfPatterns setOfPatterns = new SetOfPatterns(new EmptyPatternGenerator(2, "AmazonTP"));
        // Pattern j of folder i has frames {i, j} and {i, -j}, so a merged file's contents reveal
        // which folder and file each pattern came from.
        setOfPatterns.addPattern(new Pattern(new float[][] {{i, j}, {i, -j}}));
        setOfPatterns.writeToFile(new File(root, faults[i] + "/u" + j + ".FEA").getPath());
      }
    }
    LabelsJobs.run(root, "various.ConvertAmazonTPToFEA", root.getPath());
    // Folder abcg is index 10 in the list, so its merged file is 10_abcg.FEA. Pattern 1 comes from
    // u1, whose second frame is {10, -1}.
    SetOfPatterns all = new SetOfPatterns(new File(root, "10_abcg.FEA").getPath());
    assertEquals(2, all.getNumberOfPatterns());
    assertEquals(10, all.getPattern(1).getParameters()[1][0], 0);
    assertEquals(-1, all.getPattern(1).getParameters()[1][1], 0);
    assertTrue(LabelsJobs.read(root, "tableForScoring.TBL").contains("TableOfLabels.Entry_10 = abcg"));
  }
}
