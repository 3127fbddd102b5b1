/*
 * Writes one sentence transcription, with endpoints, at the path
 * debug.CrossWordTriphoneDataLocatorsFileCreatorTest reads, then runs the program. It compares the
 * two files produced: besta.txt with folded triphone labels and besta2.txt with triphones of the
 * original labels.
 */
package debug;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrossWordTriphoneDataLocatorsFileCreatorTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesFoldedAndOriginalTriphones() throws Exception {
    File dir = tmp.getRoot();
    String header = "DataLocator.Type = LABELS_AND_ENDPOINTS\nEND_OF_HEADER\n";
    LabelsJobs.write(dir, "C:/simulations/mfcc_e_d_a/transcriptions/monophones/sentences/test.DTL",
        header + "a.wav h# 0 2 ix 2 4 q 4 5 zh 5 7 pau 7 8 ao 8 9 ; c d\n");
    LabelsJobs.run(dir, "debug.CrossWordTriphoneDataLocatorsFileCreatorTest");
    // Line endings are normalized because the program writes the platform separator. In the folded
    // file the q segment 4 5 is gone, and ix, zh, pau and ao become ih, sh, h# and aa. The
    // contexts therefore skip q.
    assertEquals(header + "a.wav h# 0 2 h#-ih+sh 2 4 ih-sh+h# 5 7 h# 7 8 h#-aa 8 9 ; c d\n",
        LabelsJobs.read(dir, "besta.txt").replace(System.lineSeparator(), "\n"));
    // Every segment is kept here, with contexts taken from the direct neighbours; the first label
    // stays h# and the last has only a left context.
    assertEquals(header + "a.wav h# 0 2 h#-ix+q 2 4 ix-q+zh 4 5 q-zh+pau 5 7 zh-pau+ao 7 8 pau-ao 8 9 ; c d\n",
        LabelsJobs.read(dir, "besta2.txt").replace(System.lineSeparator(), "\n"));
  }
}
