package edu.ucsd.asr;

/**
 * Signal processing on sequences of samples.
 */
public class DSP {

  /**
   * First difference: y[i] = x[i] - x[i-1], with x[-1] taken as the given initial value.
   * @param fx the sequence
   * @param finitialValue the value before the first sample
   * @return the differences, as many as samples
   */
  public static float[] firstDifference(float[] fx, float finitialValue) {
    float[] fy = new float[fx.length];
    float fprevious = finitialValue;
    for (int i = 0; i < fx.length; i++) {
      fy[i] = fx[i] - fprevious;
      fprevious = fx[i];
    }
    return fy;
  }
}
