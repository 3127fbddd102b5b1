package edu.ucsd.asr;

import java.io.Serializable;

/**
 * A sequence of feature frames, stored as a matrix [frame][parameter].
 */
public class Pattern implements Serializable {

  static final long serialVersionUID = 1L;

  /** the frames: [frame][parameter] */
  protected float[][] m_fparameters;

  /**
   * Creates a pattern that keeps the given matrix (not copied).
   * @param fparameters the frames, [frame][parameter]
   */
  public Pattern(float[][] fparameters) {
    m_fparameters = fparameters;
  }

  /**
   * Creates a pattern from a matrix of doubles, converted to floats.
   * @param dparameters the frames, [frame][parameter]
   */
  public Pattern(double[][] dparameters) {
    m_fparameters = new float[dparameters.length][];
    for (int t = 0; t < dparameters.length; t++) {
      m_fparameters[t] = new float[dparameters[t].length];
      for (int i = 0; i < dparameters[t].length; i++) {
        m_fparameters[t][i] = (float) dparameters[t][i];
      }
    }
  }

  /**
   * Returns the frames (the pattern's own matrix).
   * @return [frame][parameter]
   */
  public float[][] getParameters() {
    return m_fparameters;
  }

  /**
   * Returns the number of frames.
   * @return the number of frames
   */
  public int getNumOfFrames() {
    return m_fparameters.length;
  }

  /**
   * Returns the number of parameters of each frame.
   * @return the length of the first frame, 0 for a pattern without frames
   */
  public int getNumOfParametersPerFrame() {
    return (m_fparameters.length == 0) ? 0 : m_fparameters[0].length;
  }

  /**
   * Returns one frame (the pattern's own array).
   * @param nframe frame index, from 0
   * @return the parameters of that frame
   */
  public float[] getParametersOfGivenFrame(int nframe) {
    return m_fparameters[nframe];
  }

  /**
   * Returns a new pattern with frames first to last, both included. The frames are copied.
   * @param nfirstFrame index of the first frame
   * @param nlastFrame index of the last frame (included)
   * @return the part of this pattern
   */
  public Pattern getPartOfPattern(int nfirstFrame, int nlastFrame) {
    float[][] fpart = new float[nlastFrame - nfirstFrame + 1][];
    for (int i = 0; i < fpart.length; i++) {
      fpart[i] = m_fparameters[nfirstFrame + i].clone();
    }
    return new Pattern(fpart);
  }

  /**
   * Keeps only frames 0, n, 2n, ... of this pattern.
   * @param ndecimationFactor n, the step between kept frames
   */
  public void decimateThisPattern(int ndecimationFactor) {
    int nnewNumberOfFrames = (m_fparameters.length + ndecimationFactor - 1) / ndecimationFactor;
    float[][] fnew = new float[nnewNumberOfFrames][];
    for (int i = 0; i < nnewNumberOfFrames; i++) {
      fnew[i] = m_fparameters[i * ndecimationFactor];
    }
    m_fparameters = fnew;
  }

  /**
   * Drops the given number of frames from the end of this pattern.
   * @param nnumberOfFrames how many frames to drop
   */
  public void deleteGivenNumberOfFramesFromTheEndOfThisPattern(int nnumberOfFrames) {
    float[][] fnew = new float[m_fparameters.length - nnumberOfFrames][];
    System.arraycopy(m_fparameters, 0, fnew, 0, fnew.length);
    m_fparameters = fnew;
  }

  /**
   * Appends a copy of the last frame to this pattern.
   */
  public void replicateLastFrame() {
    float[][] fnew = new float[m_fparameters.length + 1][];
    System.arraycopy(m_fparameters, 0, fnew, 0, m_fparameters.length);
    fnew[m_fparameters.length] = m_fparameters[m_fparameters.length - 1].clone();
    m_fparameters = fnew;
  }
}
