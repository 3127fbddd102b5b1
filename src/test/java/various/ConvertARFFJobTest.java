package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Test;

public class ConvertARFFJobTest {

  private static final String HEADER = "@relation r\n@attribute a numeric\n@attribute b {x,y,z}\n"
      + "@attribute class {neg,pos}\n@data\n";

  /**
   * Missing values, nominal-to-binary and [0,1] scaling are fitted on the training set and applied
   * unchanged to the test set, which is written in the SvmFu, SVMTorch and SVMLight formats.
   */
  @Test
  public void writesTrainAndTestSetsInTheSvmFormats() throws Exception {
    File dir = WekaJobs.folder();
    File train = LabelsJobs.write(dir, "tr.arff", HEADER + "1,x,neg\n3,y,pos\n?,z,pos\n4,?,neg\n");
    File test = LabelsJobs.write(dir, "te.arff", HEADER + "?,y,pos\n6,x,neg\n");
    WekaJobs.main(ConvertARFF.class, "1", train.getPath(), test.getPath(), "all");
    assertEquals("4\n4\n0.0 1.0 0.0 0.0 -1\n0.6666667 0.0 1.0 0.0 1\n0.5555556 0.0 0.0 1.0 1\n"
        + "1.0 1.0 0.0 0.0 -1\n", LabelsJobs.read(dir, "tr.fu"));
    assertEquals("2 5\n0.5555555555555555 0.0 1.0 0.0 1\n1.6666666666666667 1.0 0.0 0.0 -1\n",
        LabelsJobs.read(dir, "te.torch"));
    assertEquals("1 1:0.5555556 2:0.0 3:1.0 4:0.0\n-1 1:1.6666666 2:1.0 3:0.0 4:0.0\n",
        LabelsJobs.read(dir, "te.light"));
  }
}
