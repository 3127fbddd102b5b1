/*
 * Writes a Klatt parameter file of a header plus 109 frame lines, and a label file that gives
 * every entry of m_phonemes one 213-sample segment, with segments starting 142 samples apart, plus
 * a second, longer aa. KlattFromDectalkAnalysis then prints frame counts per phoneme and writes
 * one kl_par_ file per phoneme holding that phoneme's frame lines. The last segment ends at 142 *
 * 49 + 213 = 7171 samples, about 101 frames, which stays inside the 109 frames written.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KlattFromDectalkAnalysisJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheFramesOfTheLongestOccurrenceOfEachPhoneme() throws Exception {
    File dir = tmp.getRoot();
    StringBuilder klatt = new StringBuilder("header\n");
    for (int i = 1; i < 110; i++) {
      klatt.append("frame").append(i).append('\n');
    }
    LabelsJobs.write(dir, "k/s1.kl", klatt.toString());
    StringBuilder phn = new StringBuilder();
    for (int k = 0; k < KlattFromDectalkAnalysis.m_phonemes.length; k++) {
      // At 71 samples per frame, 568 / 71 = 8 frames for aa, and 213 samples make 3 frames. So ae,
      // which starts at sample 142, covers frames 3 to 5.
      phn.append(142 * k).append(' ').append(142 * k + 213).append(' ')
          .append(KlattFromDectalkAnalysis.m_phonemes[k]).append('\n');
    }
    // a second, longer "aa": samples 0..568 are frames 1..8
    LabelsJobs.write(dir, "k/s1.phn", phn + "0 568 aa\n");
    LabelsJobs.write(dir, "list.txt", "k/s1.kl\n");
    String out = LabelsJobs.run(dir, "various.KlattFromDectalkAnalysis", "list.txt");
    assertTrue(out, out.contains("aa=8") && out.contains("ae=3"));
    String n = System.lineSeparator();
    assertEquals("frame3" + n + "frame4" + n + "frame5" + n, LabelsJobs.read(dir, "kl_par_ae.txt"));
    assertTrue(LabelsJobs.read(dir, "kl_par_aa.txt").startsWith("frame1" + n + "frame2" + n));
    // The second aa does not add a file, so there is still one output file per phoneme.
    assertEquals(50, dir.list((d, name) -> name.startsWith("kl_par_")).length);
  }
}
