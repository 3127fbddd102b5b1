/*
 * Runs TwoGaussians' main through WekaJobs with Weka's -t and -T on two small ARFF files. It
 * checks the printed priors, the Gaussian fitted to the positive class and a perfect score on the
 * test file.
 */
package weka.classifiers;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Test;

import various.WekaJobs;

public class TwoGaussiansJobTest {

  /** main with Weka's -t/-T: class priors and Gaussians from the training set, then test errors. */
  @Test
  public void trainsAndTestsFromArffFiles() throws Exception {
    File dir = WekaJobs.folder();
    File train = LabelsJobs.write(dir, "train.arff",
        WekaJobs.arff(new double[][] {{1, 1}, {3, 1}, {-1, 0}, {-3, 0}, {-2, 0}}, 2));
    File test = LabelsJobs.write(dir, "test.arff",
        WekaJobs.arff(new double[][] {{0.5, 1}, {5, 1}, {-0.5, 0}, {-4, 0}}, 2));
    String out = WekaJobs.main(TwoGaussians.class, "-t", train.getPath(), "-T", test.getPath());
    // Two of the five training rows are positive, so 2/5 = 0.4 and 3/5 = 0.6; their values 1 and 3
    // give mean 2.0 and variance ((1-2)^2 + (3-2)^2) / 2 = 1.0.
    assertTrue(out, out.contains("Priors: Pos = 0.4, Neg = 0.6"));
    assertTrue(out, out.matches("(?s).*Pos:\nmean = 2.0\nvariances = 1.0.*"));
    assertTrue(out, out.matches(
        "(?s).*Error on test data.*Correctly Classified Instances +4 +100 .*"));
  }
}
