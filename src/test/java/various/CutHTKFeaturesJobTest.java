package various;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CutHTKFeaturesJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesOneRowOfSegmentMeansPerLabel() throws Exception {
    File dir = corpus("0 3200 h#\n3200 9600 ax-h\n");
    String out = LabelsJobs.run(dir, "various.CutHTKFeatures", "mfc", "3", "0", "640", "list.txt", "./timit/", "-1", "fbank", "3", "true", "-1");
    // h# covers frames 0-5: segments {0,1} {2,3} {4,5}, duration 6; ax-h covers frames 5-15, split 3, 4, 4
    assertTrue(out, out.contains("\n0.5,1.0,1.0,2.5,3.0,5.0,4.5,5.0,9.0,6.0,h#\n"));
    assertTrue(out, out.contains("\n6.0,6.5,12.0,9.5,10.0,19.0,13.5,14.0,27.0,11.0,ah\n"));
  }

  /** Context, duration and 2 of the 3 features: each row has the header's values, in its order. */
  @Test
  public void rowsMatchTheHeaderWithContextAndDuration() throws Exception {
    File dir = corpus("0 3200 h#\n");
    String out = LabelsJobs.run(dir, "various.CutHTKFeatures", "mfc", "3", "2", "640", "list.txt", "./timit/", "2", "fbank", "2", "true", "-1");
    assertTrue(out, out.startsWith("@relation fbank11\n"));
    assertTrue(out, out.contains("-p3 numeric\n@attribute duration integer\n@attribute right-context-fbank1-p4 numeric\n"));
    // left context frame 0, segments {0,1} {2,3} {4,5}, duration 6, right context frames 5-7
    assertTrue(out, out.contains("\n0.0,0.5,0.5,1.0,2.5,3.0,4.5,5.0,6.0,6.0,6.5,h#\n"));
  }

  /** 30 frames of 3 features (t, t + 0.5, 2t) in timit/sa1.mfc, its labels and a list naming them */
  private File corpus(String labels) throws Exception {
    File dir = tmp.getRoot();
    float[][] frames = new float[30][3];
    for (int t = 0; t < 30; t++) {
      frames[t] = new float[] {t, t + 0.5f, 2 * t};
    }
    new File(dir, "timit").mkdir();
    HTKInterfacer.writePattern(frames, new File(dir, "timit/sa1.mfc").getPath(), (short) 10000, (short) 6);
    LabelsJobs.write(dir, "timit/sa1.phn", labels);
    LabelsJobs.write(dir, "list.txt", "timit/sa1.phn\n");
    return dir;
  }
}
