/*
 * Stand-in: the 3.2-era name weka.filters.ReplaceMissingValuesFilter, handing on to Weka 3.6's
 * weka.filters.unsupervised.attribute.ReplaceMissingValues (means and modes of the first batch).
 */
package weka.filters;

import weka.filters.unsupervised.attribute.ReplaceMissingValues;

/**
 * The old name of Weka 3.6's ReplaceMissingValues filter.
 */
public class ReplaceMissingValuesFilter extends ReplaceMissingValues {
  private static final long serialVersionUID = 1L;
}
