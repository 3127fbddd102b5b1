package debug;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FFTTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheMagnitudeSpectrum() throws Exception {
    String out = LabelsJobs.run(tmp.getRoot(), "debug.FFTTest");
    // |X[0]| is the sum of the samples; |X[1]| and |X[2]| as another FFT computes them
    assertTrue(out, out.contains("Double input:\n[0] = 227.8999999999999"));
    assertTrue(out, out.contains("[1] = 1648.54525920557"));
    assertTrue(out, out.contains("Original Marlow's:\n[0] = 227.9\n[1] = 1648.5453\n[2] = 1048.7802\n"));
  }
}
