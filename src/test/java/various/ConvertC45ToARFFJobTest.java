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
}
