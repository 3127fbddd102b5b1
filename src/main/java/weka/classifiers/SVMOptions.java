package weka.classifiers;

import edu.ucsd.asr.End;
import edu.ucsd.asr.SuperType;

import weka.classifiers.functions.SMOMembers;
import weka.classifiers.functions.supportVector.Kernel;
import weka.classifiers.functions.supportVector.PolyKernel;
import weka.classifiers.functions.supportVector.RBFKernel;

/**
 * The complexity constant and kernel of an SMO, written as the options of each SVM program:
 * Weka's SMO (old letters), SVMTorch, SVM-light and SVMFu. The kernels are the linear one x.y,
 * the polynomial (x.y + 1)^E (with lower-order terms) or (x.y)^E, and the Gaussian
 * exp(-G |x - y|^2).
 */
public class SVMOptions {

  /** The kernel types. */
  public static class KernelType extends SuperType {

    static final long serialVersionUID = -7108826446104622358L;

    /** x.y */
    public static final KernelType LINEAR = new KernelType("linear");

    /** (x.y + 1)^E or (x.y)^E */
    public static final KernelType POLYNOMIAL = new KernelType("polynomial");

    /** exp(-G |x - y|^2) */
    public static final KernelType RBF = new KernelType("RBF");

    protected KernelType(String strName) {
      m_strName = strName;
    }
  }

  /** complexity constant */
  private double m_dC;

  /** the kernel */
  private KernelType m_kernelType;

  /** exponent of the polynomial kernel */
  private double m_dexponent;

  /** whether the polynomial kernel has the lower-order terms, (x.y + 1)^E */
  private boolean m_olowerOrder;

  /** G of the Gaussian kernel */
  private double m_dgamma;

  /**
   * Reads the complexity constant and kernel of an SMO.
   * @param smo the SMO, with its options set
   * @return its options
   */
  public static SVMOptions getSVMOptions(SMO smo) {
    SVMOptions svmOptions = new SVMOptions();
    svmOptions.m_dC = smo.getC();
    Kernel kernel = smo.getKernel();
    if (kernel instanceof RBFKernel) {
      svmOptions.m_kernelType = KernelType.RBF;
      svmOptions.m_dgamma = ((RBFKernel) kernel).getGamma();
    } else if (kernel instanceof PolyKernel) {
      svmOptions.m_kernelType = KernelType.POLYNOMIAL;
      svmOptions.m_dexponent = ((PolyKernel) kernel).getExponent();
      svmOptions.m_olowerOrder = ((PolyKernel) kernel).getUseLowerOrder();
    } else if (kernel instanceof SMOMembers.LinearKernel) {
      svmOptions.m_kernelType = KernelType.LINEAR;
      svmOptions.m_dexponent = 1;
    } else {
      End.throwError("Kernel " + kernel.getClass().getName() + " has no counterpart in the other "
          + "SVM programs");
    }
    return svmOptions;
  }

  /** @return the options in the letters of weka.classifiers.SMO: -C, -K, -E, -O, -G */
  public String toWeka() {
    if (m_kernelType == KernelType.RBF) {
      return "-C " + m_dC + " -K 2 -G " + m_dgamma;
    }
    return "-C " + m_dC + " -K 1 -E " + m_dexponent + (m_olowerOrder ? " -O" : "");
  }

  /**
   * @return SVMTorch's options: -c C; -t 0 linear, -t 1 polynomial (s x.y + r)^d with -d, -s,
   * -r, -t 2 Gaussian exp(-|x - y|^2 / std^2) with -std
   */
  public String toTorch() {
    if (m_kernelType == KernelType.RBF) {
      return "-c " + m_dC + " -t 2 -std " + Math.sqrt(1 / m_dgamma);
    }
    if (m_kernelType == KernelType.LINEAR) {
      return "-c " + m_dC + " -t 0";
    }
    return "-c " + m_dC + " -t 1 -d " + (int) m_dexponent + " -s 1 -r "
        + (m_olowerOrder ? 1 : 0);
  }

  /**
   * @return SVM-light's options: -c C; -t 0 linear, -t 1 polynomial (s x.y + r)^d with -d, -s,
   * -r, -t 2 Gaussian exp(-g |x - y|^2) with -g
   */
  public String toLight() {
    if (m_kernelType == KernelType.RBF) {
      return "-c " + m_dC + " -t 2 -g " + m_dgamma;
    }
    if (m_kernelType == KernelType.LINEAR) {
      return "-c " + m_dC + " -t 0";
    }
    return "-c " + m_dC + " -t 1 -d " + (int) m_dexponent + " -s 1 -r "
        + (m_olowerOrder ? 1 : 0);
  }

  /**
   * @return SVMFu's options: -c C; -k linear, -k polynomial (x.y + o)^d with -d and -o, -k
   * gaussian exp(-g |x - y|^2) with -g
   */
  public String toFu() {
    if (m_kernelType == KernelType.RBF) {
      return "-c " + m_dC + " -k gaussian -g " + m_dgamma;
    }
    if (m_kernelType == KernelType.LINEAR) {
      return "-c " + m_dC + " -k linear";
    }
    return "-c " + m_dC + " -k polynomial -d " + (int) m_dexponent + " -o "
        + (m_olowerOrder ? 1 : 0);
  }
}
