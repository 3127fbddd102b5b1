package edu.ucsd.asr;

/**
 * Arithmetic on numbers kept as their natural logarithms.
 */
public class LogDomainCalculator {

  /**
   * Returns log(exp(dlogA) + exp(dlogB)) without leaving the log domain.
   * @param dlogA a logarithm
   * @param dlogB another logarithm
   * @return the logarithm of the sum
   */
  public static double add(double dlogA, double dlogB) {
    double dlarger = Math.max(dlogA, dlogB);
    double dsmaller = Math.min(dlogA, dlogB);
    if (dsmaller == Double.NEGATIVE_INFINITY) {
      return dlarger;
    }
    return dlarger + Math.log1p(Math.exp(dsmaller - dlarger));
  }

  /**
   * Natural logarithm.
   * @param dvalue a number
   * @return its logarithm
   */
  public static float calculateLog(double dvalue) {
    return (float) Math.log(dvalue);
  }

  /**
   * Natural logarithm.
   * @param fvalue a number
   * @return its logarithm
   */
  public static float calculateLog(float fvalue) {
    return (float) Math.log(fvalue);
  }

  /**
   * Exponential.
   * @param dlog a logarithm
   * @return its exponential
   */
  public static double calculateExp(double dlog) {
    return Math.exp(dlog);
  }

  /**
   * Exponential.
   * @param flog a logarithm
   * @return its exponential
   */
  public static float calculateExp(float flog) {
    return (float) Math.exp(flog);
  }

  /**
   * Exponential of each element.
   * @param flogs logarithms
   * @return a new array with their exponentials
   */
  public static float[] calculateExp(float[] flogs) {
    float[] fout = new float[flogs.length];
    for (int i = 0; i < flogs.length; i++) {
      fout[i] = (float) Math.exp(flogs[i]);
    }
    return fout;
  }
}
