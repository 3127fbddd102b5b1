package edu.ucsd.asr;

import java.io.Serializable;

/**
 * Base of the type-safe constants of the project (a protected constructor and a fixed set of
 * public static final instances, compared with ==).
 */
public abstract class SuperType implements Serializable {

  /** the name of this constant */
  protected String m_strName;

  /**
   * Returns the name of this constant.
   * @return the name
   */
  public String toString() {
    return m_strName;
  }
}
