/*
 * Runs ParseBibtexFiles on refs, including its sub folder. The first entry seen for each key goes
 * to unique.bib, and a later entry with the same key goes to repeated.bib.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseBibtexFilesJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void secondCopyOfAKeyGoesToRepeated() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "refs/a.bib", "% c\n@ARTICLE{smith99,\n  a = {x}\n}\n\n@BOOK{lee02,\n b = {y}\n}\n");
    // The key is written with spaces around it, yet it still counts as a repeat of smith99.
    LabelsJobs.write(dir, "refs/sub/b.bib", "@ARTICLE{ smith99 ,\n  a = {z}\n}\n");
    String out = LabelsJobs.run(dir, "various.ParseBibtexFiles", "refs");
    assertTrue(out, out.contains("Wrote 1 entries to repeated.bib"));
    // Written entries get a space before the brace and lose the indent of their field lines, and
    // each entry is preceded by two line breaks.
    assertEquals("\n\n@ARTICLE {smith99,\na = {z}\n}\n", LabelsJobs.read(dir, "repeated.bib"));
    assertTrue(LabelsJobs.read(dir, "unique.bib").contains("@BOOK {lee02,\nb = {y}"));
  }
}
