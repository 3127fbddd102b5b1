/*
 * Checks SigmoidFitting's mapping from scores to probabilities. On separable data, with negative
 * scores labelled positive, it must decrease with the score and stay strictly between 0 and 1. On
 * overlapping data it must reproduce the fraction of positives seen at each score.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SigmoidFittingTest {

  private static SigmoidFitting fit(double[] scores, boolean[] positives) {
    SigmoidFitting sigmoidFitting = new SigmoidFitting();
    sigmoidFitting.buildConverter(scores, positives);
    return sigmoidFitting;
  }

  /** Separable scores give a finite, decreasing sigmoid that stays short of 0 and 1. */
  @Test
  public void separableScoresGiveARegularisedSigmoid() {
    SigmoidFitting sigmoid = fit(new double[] {-2, -1.5, -1, 1, 1.5, 2},
        new boolean[] {true, true, true, false, false, false});
    assertEquals(0.5, sigmoid.toProbability(0), 1e-6);
    assertTrue(sigmoid.toProbability(-1) > 0.65 && sigmoid.toProbability(-2) < 0.9);
    assertTrue(sigmoid.toProbability(1) < 0.35 && sigmoid.toProbability(2) > 0.1);
    assertTrue(sigmoid.toProbability(-2) > sigmoid.toProbability(-1));
  }

  /** Overlapping scores give the fraction of positives at each score. */
  @Test
  public void overlappingScoresGiveTheFractionOfPositives() {
    double[] scores = new double[800];
    boolean[] positives = new boolean[800];
    for (int i = 0; i < 800; i++) {
      scores[i] = i < 400 ? 3 : 5;
      // At score 3, 300 of 400 instances are positive (0.75); at score 5, 100 of 400 are (0.25).
      // The asserted 0.7488 and 0.2512 lie within the 0.002 tolerance of those fractions.
      positives[i] = i < 400 ? i < 300 : i < 500;
    }
    SigmoidFitting sigmoid = fit(scores, positives);
    assertEquals(0.7488, sigmoid.toProbability(3), 0.002);
    assertEquals(0.2512, sigmoid.toProbability(5), 0.002);
  }
}
