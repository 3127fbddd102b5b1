/*
 * Checks the continuous-density HMM on small one-dimensional models. A hand-traced Viterbi path
 * and score are compared with the forward score. Reestimation is run on data sampled from a known
 * model, with the score helper summing forward log-likelihoods over a pattern set so that models
 * can be ranked by total likelihood. The reestimation test writes its patterns to a FEA file in
 * the temporary folder first, because the initializer and the reestimator are both given that
 * file's path.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContinuousHMMTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void viterbiFindsTheHandComputedPath() {
    // Four states: 0 is the entry and 3 the exit, and only states 1 and 2 emit; state 1 and state
    // 2 each stay with probability 0.5 or move on with 0.5.
    float[][] fA = {{0, 1, 0, 0}, {0, 0.5f, 0.5f, 0}, {0, 0, 0.5f, 0.5f}, {0, 0, 0, 1}};
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[2];
    for (int s = 0; s < 2; s++) {
      // Mixture index s serves HMM state s+1, so state 1 has one Gaussian of mean 0 and state 2
      // one of mean 5, both of variance 1.
      mixtures[s] = new MixtureOfGaussianPDFs(new DiagonalCovarianceGaussianPDF[] {
          new DiagonalCovarianceGaussianPDF(new float[] {5 * s}, new float[] {1})}, new float[] {1}, true);
    }
    ContinuousHMM hmm = new ContinuousHMM(fA, mixtures);
    // path 1 1 2: each frame at its mean, log N = -0.5 log(2 pi); transitions 1, 0.5, 0.5, exit 0.5
    float fscore = hmm.getScoreUsingViterbi(new Pattern(new float[][] {{0}, {0.4f}, {5}}));
    assertArrayEquals(new int[] {1, 1, 2}, hmm.getStateSequenceOfLastViterbi());
    // The 0.08 is the squared distance of the second frame from its mean over two, 0.4 * 0.4 / 2;
    // the first and last frames sit exactly on their means.
    assertEquals(-1.5 * Math.log(2 * Math.PI) - 0.08 + 3 * Math.log(0.5), fscore, 1e-4);
    // the forward score sums over paths, so it is above the best one
    float[] fforward = new float[3];
    // The bound of 0.01 holds because any other path is far less likely; for example path 1 2 2
    // puts 0.4 in the mean-5 state, costing about 4.6 * 4.6 / 2 = 10.58.
    hmm.calculateSequenceProbability(new float[][] {{0}, {0.4f}, {5}}, fforward, 0);
    assertTrue(fforward[2] > fscore && fforward[2] < fscore + 0.01);
  }

  @Test
  public void reestimationRaisesTheLikelihood() throws Exception {
    // Source model with means 0, 3 and 6; 200 sequences of 100 frames are sampled from it as
    // training data.
    ContinuousHMM source = HMMJobs.leftToRight(new float[][] {{0}, {3}, {6}});
    HMMToy toy = new HMMToy(source);
    SetOfPatterns setOfPatterns = new SetOfPatterns(new EmptyPatternGenerator(1));
    for (int i = 0; i < 200; i++) {
      setOfPatterns.addPattern(new Pattern(toy.getSequence(100)));
    }
    String fea = new File(tmp.getRoot(), "t.FEA").getPath();
    setOfPatterns.writeToFile(fea);
    // The prototype keeps the topology but takes the global mean of the FEA data, so the last
    // state starts near 3, the middle of the three means, as checked next.
    ContinuousHMM start = HMMInitializer.getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance(source, fea);
    assertEquals(3, start.getMixturesOfGaussianPDFs()[2].getGaussians()[0].getMean()[0], 0.5);
    String log = new File(tmp.getRoot(), "log.txt").getPath();
    ContinuousHMM end = new ContinuousHMMReestimator(start, setOfPatterns, fea, new HeaderProperties(), log).getReestimatedHMM();
    // The total forward log-likelihood over all 200 patterns must rise by more than 100 after
    // reestimation.
    assertTrue(score(end, setOfPatterns) > score(start, setOfPatterns) + 100);
    // The last state's mean must move back close to the source's 6.
    assertEquals(6, end.getMixturesOfGaussianPDFs()[2].getGaussians()[0].getMean()[0], 0.3);
    assertTrue(end.isModelOk());
  }

  @Test
  public void reestimationWithoutPatternsKeepsTheModel() throws Exception {
    ContinuousHMM start = HMMJobs.leftToRight(new float[][] {{0}, {3}, {6}});
    String log = new File(tmp.getRoot(), "log.txt").getPath();
    // The FEA file named here does not exist; with no patterns, the entry row of the transition
    // matrix is expected to come back unchanged.
    ContinuousHMM end = new ContinuousHMMReestimator(start, new SetOfPatterns(new EmptyPatternGenerator(1)), "none.FEA",
        new HeaderProperties(), log).getReestimatedHMM();
    assertArrayEquals(start.getTransitionMatrix()[0], end.getTransitionMatrix()[0], 0);
  }

  /**
   * Adds, for each pattern, the log-likelihood after its last frame, which
   * calculateSequenceProbability leaves in the last element of the array.
   */
  private static double score(ContinuousHMM hmm, SetOfPatterns setOfPatterns) {
    double dsum = 0;
    for (int i = 0; i < setOfPatterns.getNumberOfPatterns(); i++) {
      float[][] fO = setOfPatterns.getPattern(i).getParameters();
      float[] fscores = new float[fO.length];
      hmm.calculateSequenceProbability(fO, fscores, 0);
      dsum += fscores[fO.length - 1];
    }
    return dsum;
  }
}
