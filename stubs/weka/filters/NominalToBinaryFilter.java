/*
 * Stand-in: the 3.2-era name weka.filters.NominalToBinaryFilter, handing on to Weka 3.6's
 * weka.filters.unsupervised.attribute.NominalToBinary.
 */
package weka.filters;

import weka.filters.unsupervised.attribute.NominalToBinary;

/**
 * The old name of Weka 3.6's NominalToBinary filter.
 */
public class NominalToBinaryFilter extends NominalToBinary {
  private static final long serialVersionUID = 1L;
}
