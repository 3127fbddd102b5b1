/*
 * Checks that TwoStagesMultiClassClassifier turns the data into meta instances by 3-fold
 * cross-validation of its base ScoreMultiClassClassifier. The model built from both stages must
 * then classify the training blobs without error.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import weka.core.Instances;
import weka.core.Utils;

public class TwoStagesMultiClassClassifierTest {

  @Test
  public void theMetaClassifierLearnsFromCrossValidatedScores() throws Exception {
    Instances instances = ThreeBlobs.make();
    TwoStagesMultiClassClassifier classifier = new TwoStagesMultiClassClassifier();
    classifier.setOptions(Utils.splitOptions("-o -B \"weka.classifiers.ScoreMultiClassClassifier"
        + " -E 0 -W weka.classifiers.SMO\" -M weka.classifiers.trees.J48 -X 3 -S 1"));
    Instances meta = classifier.convertToMetaDataUsingCrossValidation(instances);
    // every instance once, as the 3 one-vs-rest scores and its class
    assertEquals(30, meta.numInstances());
    assertEquals(4, meta.numAttributes());
    classifier.buildClassifier(instances);
    Evaluation evaluation = new Evaluation(instances);
    evaluation.evaluateModel(classifier, instances);
    // Evaluated on its own training set, so this checks fit rather than generalisation.
    assertEquals(0, evaluation.errorRate(), 0);
  }
}
