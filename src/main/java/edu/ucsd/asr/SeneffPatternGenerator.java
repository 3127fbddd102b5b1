package edu.ucsd.asr;

/**
 * The generator of the parameters of Seneff's auditory model (synchrony or envelope outputs of
 * its channels), computed by that model's own program: one frame every window shift, each frame
 * standing for the samples of one shift.
 */
public class SeneffPatternGenerator extends PatternGenerator {

  static final long serialVersionUID = 1L;

  /** the sampling frequency in Hz */
  protected double m_dsamplingFrequency;

  /**
   * Creates the generator.
   * @param nwindowShift the frame shift in samples
   * @param dsamplingFrequency the sampling frequency in Hz
   * @param nnumberOfParameters the number of channels, parameters per frame
   */
  public SeneffPatternGenerator(int nwindowShift, double dsamplingFrequency, int nnumberOfParameters) {
    m_nwindowShift = nwindowShift;
    m_nwindowLength = nwindowShift;
    m_dsamplingFrequency = dsamplingFrequency;
    m_nnumberOfParameters = nnumberOfParameters;
  }

  static PatternGenerator getSeneffPatternGenerator(HeaderProperties headerProperties) {
    Integer nwindowShift = getInteger(headerProperties, "SeneffPatternGenerator.nwindowShift");
    Integer nnumberOfParameters = getInteger(headerProperties, "SeneffPatternGenerator.nnumberOfParameters");
    String strFrequency = headerProperties.getProperty("SeneffPatternGenerator.dsamplingFrequency");
    if (nwindowShift == null || nnumberOfParameters == null || strFrequency == null) {
      return null;
    }
    return new SeneffPatternGenerator(nwindowShift.intValue(), Double.parseDouble(strFrequency), nnumberOfParameters.intValue());
  }

  /**
   * Returns PatternGenerator.Type.SENEFF.
   * @return the type
   */
  public Type getType() {
    return Type.SENEFF;
  }

  /**
   * Returns the type, the shift, the sampling frequency and the number of parameters.
   * @return the header properties
   */
  public HeaderProperties getHeaderProperties() {
    HeaderProperties headerProperties = new HeaderProperties();
    headerProperties.setProperty(m_TYPE_KEY, getType().toString());
    headerProperties.setProperty("SeneffPatternGenerator.nwindowShift", Integer.toString(m_nwindowShift));
    headerProperties.setProperty("SeneffPatternGenerator.dsamplingFrequency", Double.toString(m_dsamplingFrequency));
    headerProperties.setProperty("SeneffPatternGenerator.nnumberOfParameters", Integer.toString(m_nnumberOfParameters));
    return headerProperties;
  }
}
