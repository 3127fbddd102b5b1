package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertC45ToARFFJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void joinsEachRecordAndMovesTheClassLast() throws Exception {
    LabelsJobs.write(tmp.getRoot(), "lrs.data", "(LRS-1 3 0.1 0.2\n 0.3)\n(LRS-2 7 1.5\n 2.5\n 4.5)\n");
    assertEquals("0.1,0.2,0.3,3\n1.5,2.5,4.5,7\n",
        LabelsJobs.run(tmp.getRoot(), "various.ConvertC45ToARFF"));
  }

  /** A record on one line and a line outside any record are each taken on their own. */
  @Test
  public void takesOneLineRecordsAndTheRecordAfterAnOtherLine() throws Exception {
    LabelsJobs.write(tmp.getRoot(), "lrs.data", "(LRS-1 3 0.1 0.2)\nnote\n(LRS-2 7 1.5 2.5)\n");
    assertEquals("0.1,0.2,3\n1.5,2.5,7\n", LabelsJobs.run(tmp.getRoot(), "various.ConvertC45ToARFF"));
  }

  /** With a names file and a data file, the ARFF header and data are written. */
  @Test
  public void convertsANamesAndDataFile() throws Exception {
    LabelsJobs.write(tmp.getRoot(), "a.names", "| classes\nyes, no.\nsize: continuous.\ncolour: red, blue.\n");
    LabelsJobs.write(tmp.getRoot(), "a.data", "1.5, red, yes\n2, blue, no\n");
    assertEquals("@relation 'a.names_a.data'\n\n@attribute size numeric\n@attribute colour {red,blue}\n"
        + "@attribute class {yes,no}\n\n@data\n\n1.5,red,yes\n2,blue,no\n",
        LabelsJobs.run(tmp.getRoot(), "various.ConvertC45ToARFF", "a.names", "a.data"));
  }
}
