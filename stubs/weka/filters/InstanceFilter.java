/*
 * Stand-in: the 3.2-era name weka.filters.InstanceFilter, handing on to Weka 3.6's
 * weka.filters.unsupervised.instance.RemoveWithValues, plus the old setAttributeIndex(int).
 */
package weka.filters;

import weka.filters.unsupervised.instance.RemoveWithValues;

/**
 * The old name of Weka 3.6's RemoveWithValues filter: removes the instances whose value of the
 * chosen nominal attribute is one of the given values (keeps only those when the selection is
 * inverted).
 */
public class InstanceFilter extends RemoveWithValues {
  private static final long serialVersionUID = 1L;

  /**
   * Sets the attribute whose values are tested by its 0-based index, as the old filter took it
   * (3.6 takes a 1-based index string).
   */
  public void setAttributeIndex(int nattributeIndex) {
    setAttributeIndex("" + (nattributeIndex + 1));
  }
}
