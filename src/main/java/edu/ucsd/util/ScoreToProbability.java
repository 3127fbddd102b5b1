package edu.ucsd.util;

import edu.ucsd.asr.End;

import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.RawScorer;
import weka.classifiers.ScoreToProbabilityConverter;
import weka.core.Instances;
import weka.core.SerializedObject;

/**
 * Helpers for building the converters that turn the raw scores of a two-class classifier into
 * the probability of the positive class, which is class value 0 (label "positive" of the binary
 * problems of an ECOC matrix, "speaker" of a speaker model).
 */
public class ScoreToProbability {

  /**
   * Makes copies of a converter (serialized and read back).
   * @param scoreToProbabilityConverter the converter, which must be Serializable
   * @param nnumberOfCopies the number of copies
   * @return the copies
   * @throws Exception if the converter can't be serialized
   */
  public static ScoreToProbabilityConverter[] makeCopies(
      ScoreToProbabilityConverter scoreToProbabilityConverter, int nnumberOfCopies)
      throws Exception {
    if (scoreToProbabilityConverter == null) {
      throw new Exception("No converter to copy");
    }
    SerializedObject serializedObject = new SerializedObject(scoreToProbabilityConverter);
    ScoreToProbabilityConverter[] copies = new ScoreToProbabilityConverter[nnumberOfCopies];
    for (int i = 0; i < nnumberOfCopies; i++) {
      copies[i] = (ScoreToProbabilityConverter) serializedObject.getObject();
    }
    return copies;
  }

  /**
   * Scores each instance.
   * @param rawScorer a trained two-class classifier
   * @param instances the instances, with their class set
   * @return [0] the raw score and [1] the class value of each instance
   * @throws Exception if a score can't be computed
   */
  public static double[][] getScoresAndClassValues(RawScorer rawScorer, Instances instances)
      throws Exception {
    int nnumberOfInstances = instances.numInstances();
    double[][] dout = new double[2][nnumberOfInstances];
    for (int i = 0; i < nnumberOfInstances; i++) {
      dout[0][i] = rawScorer.getRawScore(instances.instance(i));
      dout[1][i] = instances.instance(i).classValue();
    }
    return dout;
  }

  /**
   * @param dclassValues class values of a two-class problem
   * @return for each, whether it is the positive class (class value 0)
   */
  public static boolean[] convertClassesToBoolean(double[] dclassValues) {
    boolean[] oisPositiveExample = new boolean[dclassValues.length];
    for (int i = 0; i < dclassValues.length; i++) {
      oisPositiveExample[i] = dclassValues[i] == 0.0;
    }
    return oisPositiveExample;
  }

  /**
   * @param dscores scores
   * @param scoreToProbabilityConverter a built converter
   * @return the probability of the positive class for each score
   */
  public static double[] getProbabilities(double[] dscores,
      ScoreToProbabilityConverter scoreToProbabilityConverter) {
    double[] dprobabilities = new double[dscores.length];
    for (int i = 0; i < dscores.length; i++) {
      dprobabilities[i] = scoreToProbabilityConverter.toProbability(dscores[i]);
    }
    return dprobabilities;
  }

  /**
   * Builds the converter on out-of-fold scores: the instances are shuffled and stratified into
   * folds, a copy of the classifier is trained on all folds but one and scores the instances of
   * that one. The classifier itself is left untrained.
   * @param scoreToProbabilityConverter the converter to build
   * @param instances the instances of a two-class problem, with their class set
   * @param classifier the classifier, which must be a RawScorer
   * @param nnumberOfFolds the number of folds (at least 2)
   * @param nseed the seed for shuffling
   * @throws Exception if a classifier can't be trained
   */
  public static void buildUsingCrossValidation(
      ScoreToProbabilityConverter scoreToProbabilityConverter, Instances instances,
      Classifier classifier, int nnumberOfFolds, int nseed) throws Exception {
    if (!(classifier instanceof RawScorer)) {
      End.throwError(classifier.getClass().getName() + " does not give raw scores");
    }
    if (nnumberOfFolds < 2) {
      End.throwError("Cross-validation needs at least 2 folds, not " + nnumberOfFolds);
    }
    Instances data = new Instances(instances);
    data.randomize(new Random(nseed));
    data.stratify(nnumberOfFolds);
    double[] dscores = new double[data.numInstances()];
    double[] dclassValues = new double[data.numInstances()];
    int n = 0;
    for (int nfold = 0; nfold < nnumberOfFolds; nfold++) {
      Instances train = data.trainCV(nnumberOfFolds, nfold);
      Instances test = data.testCV(nnumberOfFolds, nfold);
      Classifier copy = Classifier.makeCopy(classifier);
      copy.buildClassifier(train);
      double[][] dout = getScoresAndClassValues((RawScorer) copy, test);
      System.arraycopy(dout[0], 0, dscores, n, dout[0].length);
      System.arraycopy(dout[1], 0, dclassValues, n, dout[1].length);
      n += dout[0].length;
    }
    scoreToProbabilityConverter.buildConverter(dscores, convertClassesToBoolean(dclassValues));
  }
}
