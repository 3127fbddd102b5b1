/*
 * Runs RecognizeTIMITSentences with no arguments, so it prints nothing. It reads the prompts at
 * its fixed path and writes grammar.txt, which puts each prompt between sentencestart and
 * sentenceend.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecognizeTIMITSentencesJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesAGrammarOfThePrompts() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "c:/htk/sentences/prompts.txt", "She had your suit. (sa1)\nDon't ask me, 2 rags! (sa2)\n");
    assertEquals("", LabelsJobs.run(dir, "various.RecognizeTIMITSentences"));
    String n = System.lineSeparator();
    // Words are lower-cased, the prompt id is dropped, and punctuation and digits become spaces
    // while the apostrophe stays. So ", 2 " turns into four spaces, and "suit." ends in two spaces
    // before sentenceend. Alternatives are joined by " | " and a line break, and the closing
    // parenthesis goes on its own line.
    assertEquals("((sentencestart she had your suit  sentenceend) | " + n
        + "(sentencestart don't ask me    rags  sentenceend)" + n + ")", LabelsJobs.read(dir, "grammar.txt"));
  }
}
