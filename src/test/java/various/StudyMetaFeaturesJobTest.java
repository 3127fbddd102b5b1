/*
 * Runs StudyMetaFeatures as a child process on a two-row ARFF file. WekaJobs.run puts stubs/bin
 * first on PATH, where the program finds its Matlab engine. The test checks the printed instance
 * count and the last block of printed columns.
 */
package various;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Test;

public class StudyMetaFeaturesJobTest {

  /** The meta features go to the Matlab engine, which prints their first 55 columns. */
  @Test
  public void sendsTheFirst55FeaturesToMatlab() throws Exception {
    File dir = WekaJobs.folder();
    // Holds 56 numeric features x0..x55 and a class index of 0 last. Index 54 is column 55 and
    // must be printed; index 55 is column 56 and must not be.
    double[] row = new double[57];
    row[54] = 7.5;
    row[55] = 9.25;
    LabelsJobs.write(dir, "metavowel_test.arff", WekaJobs.arff(new double[][] {row, row}, 1));
    String out = WekaJobs.run(dir, "", "various.StudyMetaFeatures");
    assertTrue(out, out.contains("# instances = 2"));
    // The block for columns 49 to 55 holds six zeros and then row[54].
    assertTrue(out, out.matches("(?s).*Columns 49 through 55:\n\n( +0){6} +7.5000\n.*"));
    assertFalse(out, out.contains("9.25"));
  }
}
