package weka.classifiers;

/**
 * Maps the raw scores of a binary classifier to probabilities of the positive class, after
 * being built from scores whose true classes are known.
 */
public interface ScoreToProbabilityConverter {

  /**
   * Builds the mapping from scores and, for each score, whether its example is positive.
   */
  void buildConverter(double[] dscores, boolean[] oisPositiveExample);

  /**
   * Returns the probability of the positive class for the given score.
   */
  double toProbability(double dscore);
}
