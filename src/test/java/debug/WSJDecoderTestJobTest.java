/*
 * Runs debug.WSJDecoderTest as a separate process in several modes against the data WSJFixture
 * writes below the file system root. makeInput records which top folders are absent before
 * writing, and removeInput deletes only those, so folders that already existed are kept. Every
 * mode goes through run, which hands the scripted input to LabelsJobs.output and requires exit
 * status 0. The models, decoder and mfcc modes are checked on their output, and the auto mode on
 * the custom1.txt file it leaves in the shared temporary folder.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WSJDecoderTest's modes on the tiny ISIP-shaped set of WSJFixture, written at the absolute paths
 * the program reads (/software/isip/..., /data1/simulations/wsj); the folders this test creates
 * are removed afterwards.
 */
public class WSJDecoderTestJobTest {

  /**
   * A class rule: one folder serves all tests of the class and is deleted after the last one.
   */
  @ClassRule
  public static TemporaryFolder m_tmp = new TemporaryFolder();

  private static final String[] m_TOPS = {"/software", "/software/isip", "/software/isip/srstw02_session_11",
      "/software/isip/asr_wsj_tutorial_v1.4.2", "/data1", "/data1/simulations", "/data1/simulations/wsj"};
  /**
   * Entry i is true when m_TOPS[i] did not exist before makeInput; only those trees are deleted.
   */
  private static boolean[] m_ocreated = new boolean[m_TOPS.length];

  @BeforeClass
  public static void makeInput() throws Exception {
    // The whole class is skipped unless the root or an existing /software/isip folder is writable.
    Assume.assumeTrue(new File("/").canWrite() || new File("/software/isip").canWrite());
    // Must run before write, which creates these folders.
    for (int i = 0; i < m_TOPS.length; i++) m_ocreated[i] = !new File(m_TOPS[i]).exists();
    WSJFixture.write(new File("/"));
  }

  @AfterClass
  public static void removeInput() throws Exception {
    for (int i = 0; i < m_TOPS.length; i++) {
      if (m_ocreated[i] && new File(m_TOPS[i]).exists()) {
        // Reverse order deletes children before their parents, so each directory is empty when
        // deleted. A nested top already removed with its parent fails the exists check and is
        // skipped.
        Files.walk(new File(m_TOPS[i]).toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
      }
    }
  }

  private static String run(String input, String... args) throws Exception {
    Process p = LabelsJobs.command(m_tmp.getRoot(), "debug.WSJDecoderTest", args).start();
    String out = LabelsJobs.output(p, input);
    // The output is the failure message, so a nonzero exit shows what was printed.
    assertEquals(out, 0, p.exitValue());
    return out;
  }

  @Test
  public void modesRunOnTheISIPSet() throws Exception {
    String out = run("", "models");
    // Sixteen matrices match the fixture. Matrix 15 has the self-loop 0.5 + 0.02 * 15 = 0.8,
    // printed in float as 0.79999995, and its complement as 0.20000005.
    assertTrue(out, out.contains("There are 16 transition matrices.") && out.contains("0.0\t0.79999995\t0.20000005\t0.0\t0.0"));
    // 43 logical models: the 41 monophones plus the 2 triphones of the fixture.
    assertTrue(out, out.contains("There is 43 logical models to test.") && !out.contains("Wrong"));
    out = run("y\n40\n1\n0\ny\n\n2\n4\n50\nn\n", "decoder");
    assertTrue(out, out.contains("the cat sat. -") && out.contains("the dog. -"));
    // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
    // occurrence, including one at the very end. Both utterances must reach zero word error twice.
    assertEquals(out, 2, out.split("Overall WER = 0.0\n", -1).length - 1);
    out = run("", "mfcc");
    // The first utterance is sil dh ah k ae t s ae t sil: 10 labels of 3 states with 3 frames each
    // = 90 frames.
    assertTrue(out, out.contains("Sentence has 90 frames."));
    run("", "auto");
    // The auto mode is judged only by this file, which it writes to the working folder.
    String custom = LabelsJobs.read(m_tmp.getRoot(), "custom1.txt");
    assertTrue(custom, custom.startsWith("170.0\t250\t") && custom.contains("170.0\t550\t") && custom.trim().endsWith("\t0.0"));
  }

  /** A pruning type outside 0 to 4 on the first run keeps Probability, and the end of the input ends the program. */
  @Test
  public void decoderTakesAnUnknownPruningTypeAndEndsWithItsInput() throws Exception {
    String out = run("y\n40\n1\n7\n50\n", "decoder");
    assertTrue(out, out.contains("Selected pruning type: PROBABILITY") && out.contains("the cat sat. -"));
    // Only one pass reaches a result, since the input ends after the first.
    assertEquals(out, 1, out.split("Overall WER = 0.0\n", -1).length - 1);
  }
}
