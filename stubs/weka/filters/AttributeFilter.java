/*
 * Stand-in: the 3.2-era name weka.filters.AttributeFilter, handing on to Weka 3.6's
 * weka.filters.unsupervised.attribute.Remove (setAttributeIndicesArray takes 0-based indices).
 */
package weka.filters;

import weka.filters.unsupervised.attribute.Remove;

/**
 * The old name of Weka 3.6's Remove filter.
 */
public class AttributeFilter extends Remove {
  private static final long serialVersionUID = 1L;
}
