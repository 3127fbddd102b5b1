/*
 * Stand-in: the 3.2-era name weka.filters.NormalizationFilter, handing on to Weka 3.6's
 * weka.filters.unsupervised.attribute.Normalize (to [0,1] from the first batch's minimum and maximum).
 */
package weka.filters;

import weka.filters.unsupervised.attribute.Normalize;

/**
 * The old name of Weka 3.6's Normalize filter.
 */
public class NormalizationFilter extends Normalize {
  private static final long serialVersionUID = 1L;
}
