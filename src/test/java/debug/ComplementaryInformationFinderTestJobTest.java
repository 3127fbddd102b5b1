/*
 * Reuses the two fixture reports of ClassificationStatisticsCalculatorTestJobTest, placed below
 * the g:/newsimuls/timit/60models/ root. It then runs debug.ComplementaryInformationFinderTest and
 * checks the compinfo.txt table it writes.
 */
package debug;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComplementaryInformationFinderTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void comparesTheConfusionMatricesBelowTheRoot() throws Exception {
    File dir = tmp.getRoot();
    String root = "g:/newsimuls/timit/60models/";
    // The plp report takes the first classifier's answers (3 of 4 right) and the mfcc report the
    // second's (2 of 4 right).
    ClassificationStatisticsCalculatorTestJobTest.writeTwoReports(dir,
        root + "plp/hmms/monophones/isolated/kmeansviterbi/5/classification/test",
        root + "mfcc/hmms/monophones/isolated/kmeansviterbi/10/classification/test");
    LabelsJobs.run(dir, "debug.ComplementaryInformationFinderTest");
    String out = LabelsJobs.read(dir, "compinfo.txt");
    // #0 names the mfcc report, so the plp report is #1.
    assertTrue(out, out.startsWith("#0 mfcc_monophones_isolated_kmeansviterbi_10_classification_test\n"));
    assertTrue(out, out.contains("\nah 100 100 #0\n") && out.contains("\naa 50 100 #1\n"));
    assertTrue(out, out.contains("\nh# 0 0 #0\n"));
    // The last line gives 50 for #0 (mfcc), 75 for #1 (plp) and 75 when either is right, matching
    // the fixture's counts.
    assertTrue(out, out.endsWith("\n#0 #1 50 75 75\n"));
  }
}
