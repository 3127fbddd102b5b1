/*
 * Converts a Weka confusion matrix text into a titled CMF table. The counts before each "|" become
 * a row labelled by the name after "=", and those names also head the columns.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertWekaConfusionTableToCMFJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheMatrixWithItsLabels() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "weka.txt", "  5  1 |  a = aa\n  2  7 |  b = bb\n");
    assertEquals("Title  aa  bb\naa 5  1\nbb 2  7\n",
        LabelsJobs.run(dir, "various.ConvertWekaConfusionTableToCMF", "weka.txt"));
  }
}
