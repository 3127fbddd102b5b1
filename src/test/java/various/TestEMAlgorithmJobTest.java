/*
 * Runs TestEMAlgorithm as a child process that writes to out.txt and watches that file until the
 * estimated mixture is printed. It then kills the process and checks the mixture lines and the
 * besta.txt log the run left behind.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestEMAlgorithmJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void fitsTheMixtureInTheFirstRound() throws Exception {
    File dir = tmp.getRoot();
    Process process = LabelsJobs.command(dir, "various.TestEMAlgorithm").redirectOutput(new File(dir, "out.txt")).start();
    // Closing standard input at once means the program reads end of input rather than waiting on a
    // console.
    process.getOutputStream().close();
    String out = "";
    try {
      // The wait is capped at 600 polls of 200 ms, about 120 s; it stops early once a line of
      // seven # follows the estimated mixture.
      for (int i = 0; i < 600 && !out.matches("(?s).*Estimated mixture.*\n#######\n.*"); i++) {
        Thread.sleep(200);
        out = LabelsJobs.read(dir, "out.txt");
      }
    } finally {
      // This sits in finally, so the process is killed and reaped even when polling or reading
      // throws.
      process.destroy();
      process.waitFor();
    }
    // the split gives 3 Gaussians; the samples have mean 3
    Matcher matcher = Pattern.compile("([0-9.]+), m = ([-0-9.]+), var = ([0-9.]+)\n").matcher(out);
    double dweights = 0;
    int n = 0;
    for (; matcher.find(); n++) {
      dweights += Double.parseDouble(matcher.group(1));
      assertEquals(out, 3, Double.parseDouble(matcher.group(2)), 1);
    }
    assertEquals(out, 3, n);
    assertEquals(out, 1, dweights, 0.01);
    // the log tells both reestimations, each one with a likelihood that never falls
    String log = LabelsJobs.read(dir, "besta.txt");
    String[] rounds = log.split("Reestimation of 3-state HMM with 10000 patterns of t.FEA\n");
    // Text before the first header lands in rounds[0], so two reestimations need at least 3 parts.
    assertTrue(log, rounds.length >= 3);
    for (int r = 1; r < 3; r++) {
      Matcher likelihood = Pattern.compile("total log-likelihood = ([-0-9.E]+)").matcher(rounds[r]);
      // Starting at negative infinity lets the first likelihood of each round pass.
      double dprevious = Double.NEGATIVE_INFINITY;
      while (likelihood.find()) {
        double dvalue = Double.parseDouble(likelihood.group(1));
        assertTrue(log, dvalue >= dprevious);
        dprevious = dvalue;
      }
    }
  }
}
