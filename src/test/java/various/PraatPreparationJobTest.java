/*
 * Runs PraatPreparation through prepare(), which writes an HTK file of zero frames and a Praat
 * Formant text file, each listed in its own file. The arguments are the extension fmt, 3 and
 * 10000. The output a.fmt has as many frames as the HTK file. Each frame holds six values, three
 * frequency and bandwidth pairs, taken from the Praat frame shifted by the 2-frame delay.
 */
package various;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.Pattern;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PraatPreparationJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void alignsPraatFormantsWithTheHTKFrames() throws Exception {
    File dir = tmp.getRoot();
    prepare(dir, 6);
    Pattern pattern = HTKInterfacer.getPatternFromFile(new File(dir, "a.fmt").getPath());
    assertEquals(6, pattern.getNumOfFrames());
    // HTK frame 2 takes Praat's first frame, because Praat starts two frames late.
    assertArrayEquals(new float[] {500, 50, 1500, 80, 2500, 100}, pattern.getParametersOfGivenFrame(2), 0);
    // Praat's second frame has only two formants, so the missing third pair is written as -1, -1.
    assertArrayEquals(new float[] {510, 50, 1510, 80, -1, -1}, pattern.getParametersOfGivenFrame(3), 0);
    // The last HTK frame takes Praat's fourth frame.
    assertArrayEquals(new float[] {530, 55, 1530, 85, 2530, 95}, pattern.getParametersOfGivenFrame(5), 0);
  }

  @Test
  public void dropsThePraatFramesPastTheHTKOnes() throws Exception {
    // 2 frames of delay and 4 frames: 6 in all, one more than HTK's 5
    File dir = tmp.getRoot();
    String out = prepare(dir, 5);
    assertTrue(out, out.contains("Praat has 6 frames, while HTK has only 5"));
    Pattern pattern = HTKInterfacer.getPatternFromFile(new File(dir, "a.fmt").getPath());
    assertEquals(5, pattern.getNumOfFrames());
    // Praat's third frame lands on the last HTK frame. Only its first three of four formants are
    // kept, and Praat's fourth frame has no HTK frame to go to.
    assertArrayEquals(new float[] {520, 50, 1520, 80, 2520, 90}, pattern.getParametersOfGivenFrame(4), 0);
  }

  /**
   * Runs PraatPreparation on an HTK file of nframes frames and a Praat file of 4 frames from
   * 0.02 s every 0.01 s (2 frames of delay; the second frame has only 2 formants).
   */
  private static String prepare(File dir, int nframes) throws Exception {
    HTKInterfacer.writePattern(new float[nframes][2], new File(dir, "a.mfc").getPath(), (short) 10000, (short) 6);
    // After the header come 0, 0.06, 4 frames, step 0.01, first time 0.02 and at most 5 formants.
    // Each frame then gives 1, its formant count and that many frequency and bandwidth pairs.
    LabelsJobs.write(dir, "a.Formant", "File type\n\"Formant\"\n\n0\n0.06\n4\n0.01\n0.02\n5\n"
        + "1\n3\n500\n50\n1500\n80\n2500\n100\n1\n2\n510\n50\n1510\n80\n"
        + "1\n4\n520\n50\n1520\n80\n2520\n90\n3500\n200\n1\n3\n530\n55\n1530\n85\n2530\n95\n");
    LabelsJobs.write(dir, "htk.txt", "a.mfc\n");
    LabelsJobs.write(dir, "praat.txt", "a.Formant\n");
    return LabelsJobs.run(dir, "various.PraatPreparation", "htk.txt", "praat.txt", "fmt", "3", "10000");
  }
}
