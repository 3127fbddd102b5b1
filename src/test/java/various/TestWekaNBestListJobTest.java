package various;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Test;

public class TestWekaNBestListJobTest {

  /**
   * ZeroR ranks the classes by their training counts (c0, c1, c2) for every instance, so the
   * n-best error is the share of instances whose class is ranked below n.
   */
  @Test
  public void printsNBestErrorsOfTrainAndTestSets() throws Exception {
    File dir = WekaJobs.folder();
    File train = LabelsJobs.write(dir, "train.arff", WekaJobs.arff(
        new double[][] {{1, 0}, {2, 0}, {3, 0}, {4, 1}, {5, 1}, {6, 2}}, 3));
    File test = LabelsJobs.write(dir, "test.arff", WekaJobs.arff(
        new double[][] {{1, 2}, {2, 2}, {3, 1}, {4, 0}}, 3));
    File list = LabelsJobs.write(dir, "classifiers.txt", "weka.classifiers.rules.ZeroR\n");
    String out = WekaJobs.main(TestWekaNBestList.class, train.getPath(), test.getPath(),
        list.getPath());
    assertTrue(out, out.contains("For train data\n[0] = 0.5\n[1] = " + (1 / 6.0) + "\n[2] = 0.0\n"
        + "Error of N=1-best / N=2-best = 3.0"));
    assertTrue(out, out.contains("For test data\n[0] = 0.75\n[1] = 0.5\n[2] = 0.0\n"
        + "Error of N=1-best / N=2-best = 1.5\nHappy end!"));
  }
}
