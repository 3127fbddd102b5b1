/*
 * Runs GeneralMath as a job with no argument and with 91, checking it reports primality and the
 * next prime after twice the number: for 91, 2 × 91 = 182 gives 191.
 */
package edu.ucsd.util;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneralMathJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tellsWhetherTheNumberIsPrimeAndTheNextPrimeAfterItsDouble() throws Exception {
    assertEquals("1000003 is prime\nNext prime is 2000029\n", LabelsJobs.run(tmp.getRoot(), "edu.ucsd.util.GeneralMath"));
    assertEquals("91 is not prime\nNext prime is 191\n", LabelsJobs.run(tmp.getRoot(), "edu.ucsd.util.GeneralMath", "91"));
  }
}
