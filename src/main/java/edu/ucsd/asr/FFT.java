package edu.ucsd.asr;

/**
 * Magnitude spectrum of real sequences whose length, fixed at construction, is a power of two
 * (radix-2 decimation in time).
 */
public class FFT {

  /** the length of the transform */
  private int m_nlength;

  /** the bit-reversed index of each position */
  private int[] m_nbitReversed;

  /** cosines and sines of 2*pi*k/n, k < n/2 */
  private double[] m_dcos;
  private double[] m_dsin;

  /**
   * Prepares a transform of the given length.
   * @param nlength a power of two
   */
  public FFT(int nlength) {
    if (nlength < 1 || Integer.bitCount(nlength) != 1) {
      End.throwError("FFT length " + nlength + " is not a power of two");
    }
    m_nlength = nlength;
    int nbits = Integer.numberOfTrailingZeros(nlength);
    m_nbitReversed = new int[nlength];
    for (int i = 0; i < nlength; i++) {
      m_nbitReversed[i] = (nbits == 0) ? 0 : Integer.reverse(i) >>> (32 - nbits);
    }
    m_dcos = new double[nlength / 2];
    m_dsin = new double[nlength / 2];
    for (int k = 0; k < nlength / 2; k++) {
      m_dcos[k] = Math.cos(2 * Math.PI * k / nlength);
      m_dsin[k] = Math.sin(2 * Math.PI * k / nlength);
    }
  }

  /** Transforms the real input and returns |X[k]| for k = 0..n-1. */
  private double[] magnitude(double[] dinput) {
    if (dinput.length != m_nlength) {
      End.throwError("FFT of length " + m_nlength + " got " + dinput.length + " samples");
    }
    double[] dre = new double[m_nlength];
    double[] dim = new double[m_nlength];
    for (int i = 0; i < m_nlength; i++) {
      dre[m_nbitReversed[i]] = dinput[i];
    }
    for (int nsize = 2; nsize <= m_nlength; nsize *= 2) {
      int nhalf = nsize / 2;
      int nstep = m_nlength / nsize;
      for (int nstart = 0; nstart < m_nlength; nstart += nsize) {
        for (int k = 0; k < nhalf; k++) {
          double dwr = m_dcos[k * nstep];
          double dwi = -m_dsin[k * nstep];
          int na = nstart + k;
          int nb = na + nhalf;
          double dtr = dre[nb] * dwr - dim[nb] * dwi;
          double dti = dre[nb] * dwi + dim[nb] * dwr;
          dre[nb] = dre[na] - dtr;
          dim[nb] = dim[na] - dti;
          dre[na] += dtr;
          dim[na] += dti;
        }
      }
    }
    double[] dmagnitude = new double[m_nlength];
    for (int k = 0; k < m_nlength; k++) {
      dmagnitude[k] = Math.hypot(dre[k], dim[k]);
    }
    return dmagnitude;
  }

  /**
   * Magnitude spectrum of a real sequence; the input is left unchanged.
   * @param dinput n samples
   * @return |X[k]| for k = 0..n-1
   */
  public double[] calculateFFTMagnitude(double[] dinput) {
    return magnitude(dinput);
  }

  /**
   * Magnitude spectrum of a real sequence, written over the input.
   * @param finput n samples; on return, |X[k]| for k = 0..n-1
   */
  public void FFTMagnitude(float[] finput) {
    double[] dinput = new double[finput.length];
    for (int i = 0; i < finput.length; i++) {
      dinput[i] = finput[i];
    }
    double[] dmagnitude = magnitude(dinput);
    for (int i = 0; i < finput.length; i++) {
      finput[i] = (float) dmagnitude[i];
    }
  }
}
