/*
 * Builds seven left-to-right HMMs with means {m, 0}, saves them in hmms.jar, and writes a
 * seven-entry ecoc.txt column and one ARFF file in the arff folder. It then runs
 * MEHMMSupportVectors as a child process with SMO options after its positional arguments. The run
 * has to find the ARFF by its extension, train on its 60 instances and split them into
 * col1_yes.txt and col1_no.txt according to whether each became a support vector.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.HMMJobs;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import java.io.File;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MEHMMSupportVectorsJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Splits the log-likelihood differences of each ARFF file by whether the SMO kept the instance. */
  @Test
  public void writesTheDifferencesOfSupportVectorsAndOthers() throws Exception {
    File dir = tmp.getRoot();
    String[] labels = {"a", "b", "c", "d", "e", "f", "g"};
    ContinuousHMM[] hmms = new ContinuousHMM[7];
    for (int m = 0; m < 7; m++) {
      hmms[m] = HMMJobs.leftToRight(new float[][] {{m, 0}, {m, 0}, {m, 0}});
    }
    new SetOfPlainContinuousHMMs(hmms, labels, new TableOfLabels(labels),
        new EmptyPatternGenerator(2)).writeToJARFile(new File(dir, "hmms.jar").getPath());
    // There is one entry per model, in the same order as labels a to g.
    LabelsJobs.write(dir, "ecoc.txt", "1\n0\n0\n0\n0\n0\n-1\n");
    StringBuilder arff = new StringBuilder("@relation r\n@attribute x numeric\n"
        + "@attribute y numeric\n@attribute class {positive,negative}\n@data\n");
    Random random = new Random(3);
    // Even instances are positive with x centred on 0, and odd ones are negative with x centred on
    // 2 (i % 2 * 2), both with unit Gaussian noise. The fixed seed 3 makes the data the same on
    // every run.
    for (int i = 0; i < 60; i++) {
      arff.append((i % 2 * 2 + random.nextGaussian()) + "," + random.nextGaussian() + ","
          + (i % 2 == 0 ? "positive" : "negative") + "\n");
    }
    LabelsJobs.write(dir, "arff/col1.arff", arff.toString());

    String out = LabelsJobs.run(dir, "various.MEHMMSupportVectors", "arff", "ecoc.txt",
        "hmms.jar", "2", "1.5", "-C", "1.0", "-K", "1", "-E", "1");
    assertTrue(out, out.contains("1 files with extension arff were found"));
    // The report's count of support vectors is taken from this sentence.
    java.util.regex.Matcher matcher = java.util.regex.Pattern
        .compile("60 instances and (\\d+) support vectors").matcher(out);
    assertTrue(out, matcher.find());
    int nsupportVectors = Integer.parseInt(matcher.group(1));
    // The count must fall strictly between 0 and 60, so that both output files have lines.
    assertTrue(out, nsupportVectors > 0 && nsupportVectors < 60);
    assertTrue(out, out.contains("Number of kernel evaluations: "));
    // One line per support vector goes to the _yes file and one per other instance goes to the _no
    // file, so together they account for all 60 instances.
    assertEquals(nsupportVectors, IO.readArrayOfStringsFromFile(
        new File(dir, "arff/col1_yes.txt").getPath()).length);
    assertEquals(60 - nsupportVectors, IO.readArrayOfStringsFromFile(
        new File(dir, "arff/col1_no.txt").getPath()).length);
  }
}
