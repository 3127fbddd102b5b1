package various;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Test;

public class TestFeatureSelectionJobTest {

  /**
   * Only x0 tells the classes apart. Kept alone (the last features are removed first), it lets
   * J48 classify the test set without error; the same run with a fold count cross-validates.
   */
  @Test
  public void evaluatesEachClassifierOnTheFirstFeatures() throws Exception {
    File dir = WekaJobs.folder();
    File train = LabelsJobs.write(dir, "train.arff", WekaJobs.arff(new double[][] {
        {-1, 5, 5, 0}, {-2, -5, 5, 0}, {-3, 5, -5, 0},
        {1, -5, -5, 1}, {2, 5, -5, 1}, {3, -5, 5, 1}}, 2));
    File test = LabelsJobs.write(dir, "test.arff", WekaJobs.arff(new double[][] {
        {-1.5, -5, -5, 0}, {-2.5, 5, -5, 0}, {1.5, 5, 5, 1}, {2.5, -5, 5, 1}}, 2));
    File counts = LabelsJobs.write(dir, "counts.txt", "1\n2\n");
    File classifiers = LabelsJobs.write(dir, "classifiers.txt",
        "weka.classifiers.trees.J48 -C 0.25 -M 1\n");
    String out = WekaJobs.main(TestFeatureSelection.class, train.getPath(), counts.getPath(),
        classifiers.getPath(), test.getPath());
    assertTrue(out, out.matches("(?s).*Results when using 2 attributes.*"
        + "Results when using 1 attributes.*\nTest data.*Correctly Classified Instances +4 +100 .*"));
    out = WekaJobs.main(TestFeatureSelection.class, train.getPath(), counts.getPath(),
        classifiers.getPath(), "2");
    assertTrue(out, out.matches("(?s).*Results when using 1 attributes.*"
        + "Total Number of Instances +6.*cross validate \\(2-folds\\).*"));
  }
}
