package edu.ucsd.asr;

/**
 * The generator of patterns that arrive already computed by another program: it knows only the
 * number of parameters per frame and a description of where they come from. Each frame stands
 * for one sample when converting sample indices.
 */
public class EmptyPatternGenerator extends PatternGenerator {

  static final long serialVersionUID = 1L;

  /** where the patterns come from */
  protected String m_strDescription;

  /**
   * Creates the generator.
   * @param nnumberOfParameters parameters per frame
   */
  public EmptyPatternGenerator(int nnumberOfParameters) {
    this(nnumberOfParameters, "none");
  }

  /**
   * Creates the generator.
   * @param nnumberOfParameters parameters per frame
   * @param strDescription where the patterns come from
   */
  public EmptyPatternGenerator(int nnumberOfParameters, String strDescription) {
    m_nnumberOfParameters = nnumberOfParameters;
    m_strDescription = strDescription;
    m_nwindowLength = 1;
    m_nwindowShift = 1;
  }

  static PatternGenerator getEmptyPatternGenerator(HeaderProperties headerProperties) {
    Integer nnumberOfParameters = getInteger(headerProperties, "EmptyPatternGenerator.nnumberOfParameters");
    if (nnumberOfParameters == null) {
      return null;
    }
    return new EmptyPatternGenerator(nnumberOfParameters.intValue(),
        headerProperties.getProperty("EmptyPatternGenerator.Description", "none"));
  }

  /**
   * Returns PatternGenerator.Type.ALIEN.
   * @return the type
   */
  public Type getType() {
    return Type.ALIEN;
  }

  /**
   * Returns the type, the number of parameters and the description.
   * @return the header properties
   */
  public HeaderProperties getHeaderProperties() {
    HeaderProperties headerProperties = new HeaderProperties();
    headerProperties.setProperty(m_TYPE_KEY, getType().toString());
    headerProperties.setProperty("EmptyPatternGenerator.nnumberOfParameters", Integer.toString(m_nnumberOfParameters));
    headerProperties.setProperty("EmptyPatternGenerator.Description", m_strDescription);
    return headerProperties;
  }
}
