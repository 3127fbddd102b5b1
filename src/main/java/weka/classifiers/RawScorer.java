package weka.classifiers;

import weka.core.Instance;

/**
 * A classifier that gives a raw (unthresholded) score for an instance of a two-class problem.
 */
public interface RawScorer {

  /**
   * Returns the raw score of the instance; its sign gives the class.
   * @param instance the instance
   * @return the score
   * @throws Exception if the score can't be computed
   */
  double getRawScore(Instance instance) throws Exception;
}
