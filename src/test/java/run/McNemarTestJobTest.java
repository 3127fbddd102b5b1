/*
 * Runs run.McNemarTest as a job and also calls its static entry points directly. It checks the
 * printed verdicts of the chi-square and exact forms of McNemar's test, and the contingency table
 * built from two result files.
 */
package run;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class McNemarTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void findsTheClassifiersEquivalent() throws Exception {
    String out = LabelsJobs.run(tmp.getRoot(), "run.McNemarTest");
    // The job ends by comparing its statistic with 3.841459, the chi-square critical value for one
    // degree of freedom at alpha 0.05.
    assertTrue(out, out.startsWith("x: 1005\n"));
    assertTrue(out, out.endsWith("Classifiers are equivalent. NOT significant (0.05).Result: 0.00798004987531172 <= 3.841459\n"));
  }

  /** The exact test of the worked case (2005 discordant pairs) gives a P and a verdict. */
  @Test
  public void theExactTestOfTheWorkedCaseGivesAVerdict() throws Exception {
    String out = LabelsJobs.run(tmp.getRoot(), "run.McNemarTest");
    assertTrue(out, out.contains("P: 0.4") && out.contains("The alternative results significative."));
  }

  /** b = 19 and c = 7: the two-tailed P, 0.029, is below alpha 0.05. */
  @Test
  public void theTwoTailedExactTestComparesItsPWithAlpha() throws Exception {
    String out = printed(() -> McNemarTest.mcNemarTest(new int[][] {{5, 19}, {7, 50}}, 2, 0.05));
    assertTrue(out, out.endsWith("The alternative results significative.\n"));
  }

  /** Classifiers that never disagree are equivalent. */
  @Test
  public void classifiersThatNeverDisagreeAreEquivalent() throws Exception {
    // With zero discordant pairs, only the diagonal counts 5 and 50 are filled.
    String out = printed(() -> McNemarTest.mcNemarTest(new int[][] {{5, 0}, {0, 50}}));
    assertTrue(out, out.startsWith("Classifiers are equivalent."));
  }

  /** A blank line in the result files is skipped: the other pairs still fill the table. */
  @Test
  public void resultFilesWithABlankLineAreCompared() throws Exception {
    LabelsJobs.write(tmp.getRoot(), "r1.txt", "0 a a\n1 b a\n\n2 b c\n");
    LabelsJobs.write(tmp.getRoot(), "r2.txt", "0 a a\n1 a a\n\n2 c c\n");
    String dir = tmp.getRoot().getPath() + "/";
    // Pair 0 is right in both files and pairs 1 and 2 are right only in r2, while the blank line
    // adds nothing. The table therefore holds one joint correct answer, two correct only in the
    // second file, and zeros elsewhere.
    String out = printed(() -> McNemarTest.main2(new String[] {dir + "r1.txt", dir + "r2.txt", "2", "0.05", "false"}));
    assertTrue(out, out.contains("simultaneous correct answers\n0 0\n2 1\n"));
  }

  /**
   * Captures everything the runnable prints to System.out as UTF-8 text. The finally block
   * restores the original stream even when the runnable throws, so later tests still print to the
   * console.
   */
  private static String printed(Runnable run) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      run.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString("UTF-8");
  }
}
