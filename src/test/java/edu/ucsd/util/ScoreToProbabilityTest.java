/*
 * Tests the helpers that turn Weka class values and SVM scores into inputs for a
 * score-to-probability converter. It fits a SigmoidFitting converter two ways: on out-of-fold
 * scores from cross-validation, and on scores of a model trained and scored on all the data. The
 * contrast between the two fits is the point of the main test.
 */
package edu.ucsd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.WekaInterfacer;
import java.util.Random;
import org.junit.Test;
import weka.classifiers.Classifier;
import weka.classifiers.SigmoidFitting;
import weka.classifiers.rules.ZeroR;
import weka.core.Instances;
import weka.core.Utils;

public class ScoreToProbabilityTest {

  /** Class value 0 is the positive class. */
  @Test
  public void classValueZeroIsPositive() {
    assertArrayEquals(new boolean[] {true, false, true},
        ScoreToProbability.convertClassesToBoolean(new double[] {0, 1, 0}));
  }

  /**
   * With labels that carry no information, an SVM that memorises its training data scores it
   * perfectly; the out-of-fold scores don't, so the converter stays near 0.5.
   */
  @Test
  public void crossValidationFitsTheConverterOnHeldOutScores() throws Exception {
    // A fixed seed keeps the random features and labels the same on every run.
    Random random = new Random(7);
    float[][] frames = new float[80][1];
    for (int i = 0; i < 80; i++) {
      frames[i][0] = (float) random.nextGaussian();
    }
    String[] labels = {"positive", "negative"};
    // Builds a two-class set from the one-dimensional frames; the class values are then
    // overwritten with random 0 or 1, so the feature says nothing about the label.
    Instances instances = WekaInterfacer.getInstances(labels, new Pattern(frames), 0);
    for (int i = 0; i < 80; i++) {
      instances.instance(i).setClassValue(random.nextInt(2));
    }
    Classifier svm = Classifier.forName("weka.classifiers.SVM",
        Utils.splitOptions("-C 100 -K 2 -G 10000"));
    SigmoidFitting converter = new SigmoidFitting();
    // With 4 folds, each score the converter sees comes from a model that did not train on that
    // instance.
    ScoreToProbability.buildUsingCrossValidation(converter, instances, svm, 4, 1);
    // The 0.15 tolerance lets the sigmoid fitted on random data stray a little from 0.5 on both
    // sides of zero.
    assertEquals(0.5, converter.toProbability(-2), 0.15);
    assertEquals(0.5, converter.toProbability(2), 0.15);

    // Contrast case: the SVM is retrained on all instances and then scored on those same
    // instances.
    svm.buildClassifier(instances);
    double[][] scores = ScoreToProbability.getScoresAndClassValues((weka.classifiers.SVM) svm,
        instances);
    // scores[0] holds the raw scores and scores[1] the class values, turned into booleans with
    // class 0 as positive.
    converter.buildConverter(scores[0], ScoreToProbability.convertClassesToBoolean(scores[1]));
    // Fit on training scores, the converter is near certain at -2, unlike the cross-validated one
    // above.
    assertTrue(converter.toProbability(-2) > 0.95);
  }

  /** A classifier without raw scores can't be cross-validated for a converter. */
  @Test(expected = Error.class)
  public void refusesAClassifierWithoutRawScores() throws Exception {
    Instances instances = WekaInterfacer.getInstances(new String[] {"positive", "negative"},
        new Pattern(new float[][] {{0}, {1}}), 0);
    // Two instances and two folds are enough to reach the call; the test passes only if an Error
    // is thrown.
    ScoreToProbability.buildUsingCrossValidation(new SigmoidFitting(), instances, new ZeroR(), 2, 1);
  }
}
