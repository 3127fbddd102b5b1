package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetOfMatrixEncodedHMMsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final float[][] MEANS = {{0, 0}, {4, 0}, {0, 4}};

  private static Pattern frames(int nclass, int n, Random random) {
    float[][] f = new float[n][2];
    for (int t = 0; t < n; t++) {
      for (int i = 0; i < 2; i++) {
        f[t][i] = (float) (MEANS[nclass][i] + random.nextGaussian());
      }
    }
    return new Pattern(f);
  }

  /**
   * HMMs of three classes and a one-vs-rest matrix: the frames of each model are written to BIN
   * files, a binary SVM and a sigmoid are trained per column, and the probabilities of the
   * classes make the Viterbi scores that pick the model of a pattern.
   */
  @Test
  public void trainsTheColumnsAndPicksTheModelOfAPattern() throws Exception {
    String dir = tmp.getRoot().getPath() + "/";
    String[] labels = {"a", "b", "c"};
    ContinuousHMM[] hmms = new ContinuousHMM[3];
    Random random = new Random(1);
    for (int m = 0; m < 3; m++) {
      hmms[m] = HMMJobs.leftToRight(new float[][] {MEANS[m], MEANS[m], MEANS[m]});
      SetOfPatterns setOfPatterns = new SetOfPatterns(new EmptyPatternGenerator(2));
      setOfPatterns.addPattern(frames(m, 40, random));
      setOfPatterns.writeToFile(dir + m + "_" + labels[m] + ".FEA");
    }
    new SetOfPlainContinuousHMMs(hmms, labels, new TableOfLabels(labels),
        new EmptyPatternGenerator(2)).writeToJARFile(dir + "hmms.jar");
    IO.writeStringToFile(dir + "ecoc.txt", "1 -1 -1\n-1 1 -1\n-1 -1 1\n");

    SetOfMatrixEncodedHMMs set = new SetOfMatrixEncodedHMMs(dir + "hmms.jar", dir + "ecoc.txt");
    set.writeBinaryTrainingSequences(dir, true);
    set.buildClassifiers("-C 1 -X -1 -W weka.classifiers.SVM -- -K 2 -G 1 -C 1", dir);
    assertTrue(set.toString().contains("Converter 3: Sigmoid"));
    set.writeToFile(dir + "set.ser");
    set = SetOfMatrixEncodedHMMs.getSetOfMatrixEncodedHMMsFromSerializedFile(dir + "set.ser");
    for (int m = 0; m < 3; m++) {
      set.findBestModelAndItsScore(frames(m, 10, random));
      assertEquals(m, set.m_nbestModel);
    }
  }
}
