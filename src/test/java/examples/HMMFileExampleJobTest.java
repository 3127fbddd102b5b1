/*
 * Runs HMMFileExample as a job and checks HMMFile round trips. Given a feature file, the job
 * reports reading back the model it wrote and prints it in HTK text form. HMMFile.read(path, hmm)
 * must leave a caller's differing model printing exactly like the one read from the file.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.HMMFile;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.TransitionMatrix;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HMMFileExampleJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsBackTheModelItWrote() throws Exception {
    File dir = tmp.getRoot();
    // Two-parameter patterns of 4 and 7 frames, all zeros; the reported frame range 4 to 7 comes
    // from these lengths.
    SetOfPatterns setOfPatterns = new SetOfPatterns(new EmptyPatternGenerator(2));
    setOfPatterns.addPattern(new Pattern(new float[4][2]));
    setOfPatterns.addPattern(new Pattern(new float[7][2]));
    setOfPatterns.writeToFile(new File(dir, "t.FEA").getPath());
    // The job leaves a.hmm in dir, where the second test later reads it.
    String out = LabelsJobs.run(dir, "examples.HMMFileExample", "a.hmm", "t.FEA");
    assertTrue(out, out.contains("Read back the same model, frames from 4 to 7"));
    // Expects the second mixture component, weight 0.7, with a two-dimensional mean, in HTK's text
    // notation.
    assertTrue(out, out.contains("<MIXTURE> 2 7.000000e-01\n<MEAN> 2\n 2.500000e+00 2.000000e+00\n"));
  }

  /** HMMFile.read(file, hmm) fills the caller's model with the one in the file. */
  @Test
  public void readFillsTheCallersModel() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.run(dir, "examples.HMMFileExample", "a.hmm");
    String path = new File(dir, "a.hmm").getPath();
    // One Gaussian at mean (9, 9) makes the starting model clearly differ from the file's model
    // before read.
    MixtureOfGaussianPDFs[] mixtures = {new MixtureOfGaussianPDFs(new DiagonalCovarianceGaussianPDF[] {
        new DiagonalCovarianceGaussianPDF(new float[] {9, 9}, new float[] {1, 1})}, new float[] {1}, true)};
    // Both its transition matrix and its mixtures have to match the file after read, since the
    // whole HTK text is compared.
    ContinuousHMM hmm = new ContinuousHMM(new TransitionMatrix(3).getMatrix(), mixtures);
    HMMFile.read(path, hmm);
    // Both models are printed under the same name and kind, so every printed parameter must agree.
    assertEquals(((ContinuousHMM) HMMFile.read(path)).toStringAsInHTK("m", "USER"), hmm.toStringAsInHTK("m", "USER"));
  }
}
