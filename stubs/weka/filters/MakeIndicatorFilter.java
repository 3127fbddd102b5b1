/*
 * Stand-in: the 3.2-era name weka.filters.MakeIndicatorFilter, handing on to Weka 3.6's
 * weka.filters.unsupervised.attribute.MakeIndicator, plus the old setAttributeIndex(int).
 */
package weka.filters;

import weka.filters.unsupervised.attribute.MakeIndicator;

/**
 * The old name of Weka 3.6's MakeIndicator filter.
 */
public class MakeIndicatorFilter extends MakeIndicator {
  private static final long serialVersionUID = 1L;

  /**
   * Sets the attribute to turn into an indicator by its 0-based index, as the old filter took it
   * (3.6 takes a 1-based index string).
   */
  public void setAttributeIndex(int nattributeIndex) {
    setAttributeIndex("" + (nattributeIndex + 1));
  }
}
