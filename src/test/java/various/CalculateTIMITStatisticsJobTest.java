/*
 * Writes a two-sentence TIMIT phone DTL and checks the average phones per second printed by
 * various.CalculateTIMITStatistics, along with the per-sentence rates it saves.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalculateTIMITStatisticsJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void estimatesThePhonesPerSecondOfEachSentence() throws Exception {
    LabelsJobs.write(tmp.getRoot(), "trainphones.DTL", "DataLocator.Type = LABELS_AND_ENDPOINTS\n"
        + "END_OF_HEADER\ns1.wav h# 0 1000 sh 1000 9000 iy 9000 17000 h# 17000 18000\n\n"
        + "s2.wav h# 0 100 aa 100 8100 h# 8100 9000\n");
    // Both rates come to 2.0 when h# is left out and 16000 samples count as one second. s1 has 2
    // phones over samples 1000 to 17000, and s2 has one phone over samples 100 to 8100.
    assertEquals("dtotalAveragePhonesPerSecond = 2.0\nlnumberOfSentences = 2\n",
        LabelsJobs.run(tmp.getRoot(), "various.CalculateTIMITStatistics"));
    assertEquals("2.0\n2.0\n", LabelsJobs.read(tmp.getRoot(), "phonesPerSecond.txt"));
  }
}
