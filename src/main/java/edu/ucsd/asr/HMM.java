package edu.ucsd.asr;

import java.io.Serializable;

/**
 * Base of the hidden Markov models: the topology and the type of model.
 */
public abstract class HMM implements Serializable {

  static final long serialVersionUID = 1L;

  /** how the states may follow each other */
  protected Topology m_topology;

  /** the kind of output densities */
  protected Type m_type;

  /**
   * Returns the kind of output densities of this model.
   * @return the type
   */
  public Type getType() {
    return m_type;
  }

  /**
   * Topologies of the models.
   */
  public static class Topology extends SuperType {
    static final long serialVersionUID = 1L;

    protected Topology(String strName) {
      m_strName = strName;
    }

    /** left-to-right, each state goes to itself or to the next one */
    public static final Topology LEFTRIGHT_NO_SKIPS = new Topology("LEFTRIGHT_NO_SKIPS");
    /** any transitions that the transition matrix holds */
    public static final Topology DESCRIBED_BY_TRANSITION_MATRIX = new Topology("DESCRIBED_BY_TRANSITION_MATRIX");

    private Object readResolve() {
      return (m_strName.equals(LEFTRIGHT_NO_SKIPS.m_strName)) ? LEFTRIGHT_NO_SKIPS : DESCRIBED_BY_TRANSITION_MATRIX;
    }
  }

  /**
   * Kinds of output densities.
   */
  public static class Type extends SuperType {
    static final long serialVersionUID = 1L;

    protected Type(String strName) {
      m_strName = strName;
    }

    /** mixtures of Gaussian densities */
    public static final Type CONTINUOUS = new Type("CONTINUOUS");

    private Object readResolve() {
      return CONTINUOUS;
    }
  }
}
