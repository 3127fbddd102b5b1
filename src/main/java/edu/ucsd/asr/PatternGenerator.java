package edu.ucsd.asr;

import java.io.Serializable;

/**
 * Describes how the patterns of a set were computed from the samples of a signal: the number of
 * parameters per frame and the window length and shift, in samples. Its description is kept in a
 * file's header: "PatternGenerator.Type" and the keys of the subclass.
 */
public abstract class PatternGenerator implements Serializable {

  static final long serialVersionUID = 1L;

  /** the key of the type in a header */
  public static final String m_TYPE_KEY = "PatternGenerator.Type";

  /** the number of parameters per frame */
  protected int m_nnumberOfParameters;

  /** the window length in samples */
  protected int m_nwindowLength;

  /** the window shift in samples */
  protected int m_nwindowShift;

  /**
   * Returns the type of this generator.
   * @return the type
   */
  public abstract Type getType();

  /**
   * Returns the properties that describe this generator, the type included.
   * @return the header properties
   */
  public abstract HeaderProperties getHeaderProperties();

  /**
   * Returns the number of parameters per frame.
   * @return the number of parameters
   */
  public int getNumberOfParameters() {
    return m_nnumberOfParameters;
  }

  /**
   * Builds the generator that the properties describe.
   * @param headerProperties properties with PatternGenerator.Type and the keys of its type
   * @return the generator, or null if the type is missing or unknown or a key is missing
   */
  public static PatternGenerator getPatternGenerator(HeaderProperties headerProperties) {
    String strType = headerProperties.getProperty(m_TYPE_KEY);
    if (strType == null) {
      Print.error("Key " + m_TYPE_KEY + " not found");
      return null;
    }
    try {
      if (strType.equals(Type.ALIEN.toString()) || strType.equals(Type.EMPTY.toString())) {
        return EmptyPatternGenerator.getEmptyPatternGenerator(headerProperties);
      } else if (strType.equals(Type.SENEFF.toString())) {
        return SeneffPatternGenerator.getSeneffPatternGenerator(headerProperties);
      }
    } catch (NumberFormatException e) {
      Print.error("Invalid property of PatternGenerator: " + e.getMessage());
      return null;
    }
    Print.error(strType + " is not a valid " + m_TYPE_KEY);
    return null;
  }

  /**
   * Reads an integer key, null if missing.
   */
  static Integer getInteger(HeaderProperties headerProperties, String strKey) {
    String strValue = headerProperties.getProperty(strKey);
    if (strValue == null) {
      Print.error("Key " + strKey + " not found");
      return null;
    }
    return Integer.valueOf(strValue);
  }

  /**
   * Converts sample indices into frame indices: sample s goes to the frame whose window center,
   * at frame i = i * shift + (length - 1) / 2, is nearest, and never below frame 0.
   * @param nsamples sample indices, e.g. the first and last sample of a segment
   * @return the frame index of each
   */
  public int[] fromSamplesToFrames(int[] nsamples) {
    int[] nframes = new int[nsamples.length];
    double dhalfWindow = (m_nwindowLength - 1) / 2.0;
    for (int i = 0; i < nsamples.length; i++) {
      nframes[i] = (int) Math.round((nsamples[i] - dhalfWindow) / m_nwindowShift);
      if (nframes[i] < 0) {
        nframes[i] = 0;
      }
    }
    return nframes;
  }

  /**
   * Two generators are equal when they have the same header properties.
   * @param object another object
   * @return true if it is a generator with the same description
   */
  public boolean equals(Object object) {
    if (!(object instanceof PatternGenerator)) {
      return false;
    }
    return getHeaderProperties().equals(((PatternGenerator) object).getHeaderProperties());
  }

  /**
   * Hash of the description, consistent with equals.
   * @return the hash code
   */
  public int hashCode() {
    return getHeaderProperties().hashCode();
  }

  /**
   * Returns the description as header lines.
   * @return the "key=value" lines
   */
  public String toString() {
    return getHeaderProperties().toString();
  }

  /**
   * Kinds of pattern generators, as written after PatternGenerator.Type.
   */
  public static class Type extends SuperType {
    static final long serialVersionUID = 1L;

    protected Type(String strName) {
      m_strName = strName;
    }

    /** patterns computed elsewhere, in the current file format */
    public static final Type ALIEN = new Type("ALIEN");
    /** patterns computed elsewhere, as the older files name them */
    public static final Type EMPTY = new Type("EMPTY");
    /** Seneff's auditory model */
    public static final Type SENEFF = new Type("SENEFF");

    private Object readResolve() {
      return m_strName.equals(SENEFF.m_strName) ? SENEFF : (m_strName.equals(EMPTY.m_strName) ? EMPTY : ALIEN);
    }
  }
}
