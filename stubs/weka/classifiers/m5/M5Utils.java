/*
 * Stand-in for the 3.2-era Weka class weka.classifiers.m5.M5Utils, which Weka 3.6 no longer has:
 * only the member that Dvector calls.
 */
package weka.classifiers.m5;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Number formatting for the m5 package.
 */
public final class M5Utils {

  private M5Utils() {
  }

  /**
   * Formats a value as C's "%width.precisiong" does: precision significant digits, the plain
   * form unless the exponent is below -4 or not below precision (then "d.ddde+XX"), trailing
   * zeros dropped, padded with blanks on the left to width characters.
   */
  public static String doubleToStringG(double dvalue, int nwidth, int nprecision) {
    String text;
    if (Double.isNaN(dvalue) || Double.isInfinite(dvalue)) {
      text = Double.toString(dvalue);
    } else if (dvalue == 0) {
      text = "0";
    } else {
      int nsignificant = Math.max(nprecision, 1);
      BigDecimal rounded = new BigDecimal(dvalue).round(new MathContext(nsignificant));
      int nexponent = rounded.precision() - rounded.scale() - 1;
      if (nexponent < -4 || nexponent >= nsignificant) {
        BigDecimal mantissa = rounded.movePointLeft(nexponent).stripTrailingZeros();
        String strExponent = String.format("%02d", Math.abs(nexponent));
        text = mantissa.toPlainString() + "e" + (nexponent < 0 ? "-" : "+") + strExponent;
      } else {
        text = rounded.stripTrailingZeros().toPlainString();
      }
    }
    StringBuffer padded = new StringBuffer();
    for (int i = text.length(); i < nwidth; i++) {
      padded.append(' ');
    }
    return padded.append(text).toString();
  }
}
