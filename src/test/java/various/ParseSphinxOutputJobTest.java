/*
 * Runs ParseSphinxOutput on a decoder log. For each "Decoding:" block it compares ALIGN_REF with
 * ALIGN_HYP, prints a cp line for the wav of each mismatch, and then prints the sentence error
 * rate.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseSphinxOutputJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsTheSentencesWhoseHypothesisDiffers() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "s.txt", "Decoding: f1.wav\nALIGN_REF: one two\nALIGN_HYP: one two\n"
        + "Decoding: f2.wav\nALIGN_REF: three\nALIGN_HYP: tree\n"
        + "Decoding: f3.wav\nALIGN_REF: x\nALIGN_HYP: x\n");
    // One of three sentences differs, and 1 / 3 gives 33.3333%.
    assertEquals("cp f2.wav ~/tidigitserrors/\n\nSentence error rate = 33.3333%\n",
        LabelsJobs.run(dir, "various.ParseSphinxOutput", "s.txt"));
  }
}
