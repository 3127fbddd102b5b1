package weka.classifiers;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.io.Serializable;

/**
 * Converts a score into the probability of the positive class with a sigmoid
 * p = 1 / (1 + exp(A s + B)), A and B fitted by maximum likelihood to regularised targets
 * (N+ + 1) / (N+ + 2) for the positive examples and 1 / (N- + 2) for the negative ones, by
 * Newton's method with a backtracking line search.
 */
public class SigmoidFitting implements ScoreToProbabilityConverter, Serializable {

  static final long serialVersionUID = 6083431785328124613L;

  /** maximum number of Newton iterations */
  private static final int m_nMAXIMUM_ITERATIONS = 100;

  /** smallest step of the line search */
  private static final double m_dMINIMUM_STEP = 1e-10;

  /** added to the diagonal of the Hessian */
  private static final double m_dSIGMA = 1e-12;

  /** slope A of the sigmoid */
  private double m_dA;

  /** offset B of the sigmoid */
  private double m_dB;

  /**
   * Fits A and B to the scores.
   * @param dscores the scores
   * @param oisPositiveExample for each score, whether its example is positive
   */
  public void buildConverter(double[] dscores, boolean[] oisPositiveExample) {
    if (dscores.length != oisPositiveExample.length || dscores.length == 0) {
      End.throwError("SigmoidFitting needs as many class flags as scores, and at least one: "
          + dscores.length + " scores, " + oisPositiveExample.length + " flags");
    }
    int npositives = 0;
    for (int i = 0; i < oisPositiveExample.length; i++) {
      if (oisPositiveExample[i]) {
        npositives++;
      }
    }
    int nnegatives = dscores.length - npositives;
    double dhighTarget = (npositives + 1.0) / (npositives + 2.0);
    double dlowTarget = 1.0 / (nnegatives + 2.0);
    double[] dtargets = new double[dscores.length];
    for (int i = 0; i < dscores.length; i++) {
      dtargets[i] = oisPositiveExample[i] ? dhighTarget : dlowTarget;
    }

    double dA = 0.0;
    double dB = Math.log((nnegatives + 1.0) / (npositives + 1.0));
    double dvalue = negativeLogLikelihood(dscores, dtargets, dA, dB);
    for (int niteration = 0; niteration < m_nMAXIMUM_ITERATIONS; niteration++) {
      // gradient and Hessian of the negative log-likelihood
      double dh11 = m_dSIGMA;
      double dh22 = m_dSIGMA;
      double dh21 = 0.0;
      double dg1 = 0.0;
      double dg2 = 0.0;
      for (int i = 0; i < dscores.length; i++) {
        double dp = sigmoid(dscores[i] * dA + dB);
        double dd2 = dp * (1.0 - dp);
        dh11 += dscores[i] * dscores[i] * dd2;
        dh22 += dd2;
        dh21 += dscores[i] * dd2;
        double dd1 = dtargets[i] - dp;
        dg1 += dscores[i] * dd1;
        dg2 += dd1;
      }
      if (Math.abs(dg1) < 1e-5 && Math.abs(dg2) < 1e-5) {
        break;
      }
      double ddeterminant = dh11 * dh22 - dh21 * dh21;
      double ddeltaA = -(dh22 * dg1 - dh21 * dg2) / ddeterminant;
      double ddeltaB = -(-dh21 * dg1 + dh11 * dg2) / ddeterminant;
      double dgradientTimesDelta = dg1 * ddeltaA + dg2 * ddeltaB;
      double dstep = 1.0;
      while (dstep >= m_dMINIMUM_STEP) {
        double dnewA = dA + dstep * ddeltaA;
        double dnewB = dB + dstep * ddeltaB;
        double dnewValue = negativeLogLikelihood(dscores, dtargets, dnewA, dnewB);
        if (dnewValue < dvalue + 0.0001 * dstep * dgradientTimesDelta) {
          dA = dnewA;
          dB = dnewB;
          dvalue = dnewValue;
          break;
        }
        dstep /= 2.0;
      }
      if (dstep < m_dMINIMUM_STEP) {
        Print.warning("SigmoidFitting: the line search failed; keeping A = " + dA
            + ", B = " + dB);
        break;
      }
    }
    m_dA = dA;
    m_dB = dB;
  }

  /**
   * @param dscore a score
   * @return the probability of the positive class, 1 / (1 + exp(A s + B))
   */
  public double toProbability(double dscore) {
    return sigmoid(dscore * m_dA + m_dB);
  }

  /** 1 / (1 + exp(x)), computed without overflow. */
  private static double sigmoid(double dx) {
    if (dx >= 0) {
      return Math.exp(-dx) / (1.0 + Math.exp(-dx));
    }
    return 1.0 / (1.0 + Math.exp(dx));
  }

  /** The cross-entropy of the targets and the sigmoid of A s + B. */
  private static double negativeLogLikelihood(double[] dscores, double[] dtargets, double dA,
      double dB) {
    double dvalue = 0.0;
    for (int i = 0; i < dscores.length; i++) {
      double dx = dscores[i] * dA + dB;
      if (dx >= 0) {
        dvalue += dtargets[i] * dx + Math.log1p(Math.exp(-dx));
      } else {
        dvalue += (dtargets[i] - 1.0) * dx + Math.log1p(Math.exp(dx));
      }
    }
    return dvalue;
  }

  /** @return the fitted sigmoid */
  public String toString() {
    return "Sigmoid p = 1 / (1 + exp(A s + B)), A = " + m_dA + ", B = " + m_dB;
  }
}
