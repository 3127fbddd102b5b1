/*
 * Stand-in: the 3.2-era name weka.filters.StandardizeFilter, handing on to Weka 3.6's
 * weka.filters.unsupervised.attribute.Standardize (zero mean, unit variance, fitted on the first batch).
 */
package weka.filters;

import weka.filters.unsupervised.attribute.Standardize;

/**
 * The old name of Weka 3.6's Standardize filter.
 */
public class StandardizeFilter extends Standardize {
  private static final long serialVersionUID = 1L;
}
