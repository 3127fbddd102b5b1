/*
 * Stand-in helper for the old Weka's SMO (see weka.classifiers.SMO under stubs/): Weka 3.6 keeps
 * the binary machines of functions.SMO in protected members, which only this package can read.
 */
package weka.classifiers.functions;

import weka.classifiers.functions.supportVector.CachedKernel;
import weka.core.Capabilities;
import weka.core.Instance;

/**
 * Reads the binary machines of a trained Weka 3.6 SMO: their outputs, support vectors and kernel
 * evaluations.
 */
public class SMOMembers {

  /**
   * Passes an instance through SMO's own missing-value, nominal-to-binary and normalisation
   * filters, as its machines see it.
   * @param smo a trained SMO
   * @param instance the instance, with the header of the training data
   * @return the filtered instance
   * @throws Exception if a filter fails
   */
  public static Instance filter(SMO smo, Instance instance) throws Exception {
    if (!smo.m_checksTurnedOff) {
      smo.m_Missing.input(instance);
      smo.m_Missing.batchFinished();
      instance = smo.m_Missing.output();
    }
    if (smo.m_NominalToBinary != null) {
      smo.m_NominalToBinary.input(instance);
      smo.m_NominalToBinary.batchFinished();
      instance = smo.m_NominalToBinary.output();
    }
    if (smo.m_Filter != null) {
      smo.m_Filter.input(instance);
      smo.m_Filter.batchFinished();
      instance = smo.m_Filter.output();
    }
    return instance;
  }

  /**
   * Returns the output of the machine that separates class 0 from class 1 (positive for class 1).
   * @param smo a trained SMO
   * @param instance the instance, with the header of the training data
   * @return the machine's output
   * @throws Exception if a filter fails
   */
  public static double getOutput(SMO smo, Instance instance) throws Exception {
    return smo.m_classifiers[0][1].SVMOutput(-1, filter(smo, instance));
  }

  /**
   * Returns the support vectors of the machine that separates classes i &lt; j (filtered as
   * filter gives them), or null if it was not built or keeps none (a PolyKernel of exponent 1).
   * @param smo a trained SMO
   * @param i the first class
   * @param j the second class
   * @return the support vectors
   */
  public static Instance[] getSupportVectors(SMO smo, int i, int j) {
    SMO.BinarySMO binarySMO = smo.m_classifiers[i][j];
    if (binarySMO == null || binarySMO.m_supportVectors == null) {
      return null;
    }
    Instance[] supportVectors = new Instance[binarySMO.m_supportVectors.numElements()];
    int n = 0;
    for (int k = binarySMO.m_supportVectors.getNext(-1); k != -1;
        k = binarySMO.m_supportVectors.getNext(k)) {
      supportVectors[n++] = binarySMO.m_data.instance(k);
    }
    return supportVectors;
  }

  /**
   * Returns the number of kernel evaluations of all the machines while they were trained.
   * @param smo a trained SMO
   * @return the number of evaluations
   */
  public static long getKernelEvaluations(SMO smo) {
    long ltotal = 0;
    for (int i = 0; i < smo.m_classifiers.length; i++) {
      for (int j = i + 1; j < smo.m_classifiers[i].length; j++) {
        if (smo.m_classifiers[i][j] != null && smo.m_classifiers[i][j].m_kernel != null) {
          ltotal += smo.m_classifiers[i][j].m_kernel.numEvals();
        }
      }
    }
    return ltotal;
  }

  /**
   * The linear kernel x.y. Weka 3.6 drops the support vectors of a machine whose kernel is a
   * PolyKernel of exponent 1, so the old SMO's linear machines use this kernel to keep them.
   */
  public static class LinearKernel extends CachedKernel {

    static final long serialVersionUID = 1L;

    /** @return a description of the kernel */
    public String globalInfo() {
      return "The linear kernel K(x, y) = <x, y>.";
    }

    /** @return the revision */
    public String getRevision() {
      return "1";
    }

    /** @return numeric and nominal attributes, missing values, nominal classes */
    public Capabilities getCapabilities() {
      return new weka.classifiers.functions.supportVector.PolyKernel().getCapabilities();
    }

    protected double evaluate(int id1, int id2, Instance inst1) throws Exception {
      return dotProd(inst1, m_data.instance(id2));
    }
  }
}
