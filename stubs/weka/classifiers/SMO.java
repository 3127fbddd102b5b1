/*
 * Stand-in for the 3.2-era weka.classifiers.SMO of the old, locally modified Weka: it hands on to
 * Weka 3.6's functions.SMO, translating the old option letters into 3.6's kernel options, and
 * gives the counts the callers ask for (support vectors, their indices, kernel evaluations).
 */
package weka.classifiers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import weka.classifiers.functions.SMOMembers;
import weka.classifiers.functions.supportVector.Kernel;
import weka.classifiers.functions.supportVector.PolyKernel;
import weka.classifiers.functions.supportVector.RBFKernel;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Weka 3.6's SMO under its old name and options.
 */
public class SMO extends weka.classifiers.functions.SMO {

  static final long serialVersionUID = -2358163437561286791L;

  /** the indices of the support vectors in the training instances, ascending, blank-separated */
  private String m_supportVectorIndices;

  /**
   * Sets the options in the old letters: -K kernel code (2 RBF; 0, the default, 1 and 4, which
   * the callers give only with -E and -O, polynomial), -E exponent, -O lower-order terms, -G
   * gamma, -A cache size, -T tolerance; -C, -P, -N, -M, -V, -W and -D as in Weka 3.6.
   * @param options the options
   * @throws Exception if an option is wrong
   */
  public void setOptions(String[] options) throws Exception {
    String kernelCode = Utils.getOption('K', options);
    String exponent = Utils.getOption('E', options);
    String gamma = Utils.getOption('G', options);
    boolean olowerOrder = Utils.getFlag('O', options);
    String cacheSize = Utils.getOption('A', options);
    String tolerance = Utils.getOption('T', options);
    int nkernelCode = kernelCode.length() == 0 ? 0 : Integer.parseInt(kernelCode);
    double dexponent = exponent.length() == 0 ? 1.0 : Double.parseDouble(exponent);

    Kernel kernel;
    if (nkernelCode == 2) {
      RBFKernel rbfKernel = new RBFKernel();
      if (gamma.length() != 0) rbfKernel.setGamma(Double.parseDouble(gamma));
      if (cacheSize.length() != 0) rbfKernel.setCacheSize(Integer.parseInt(cacheSize));
      kernel = rbfKernel;
    } else if (nkernelCode != 0 && nkernelCode != 1 && nkernelCode != 4) {
      throw new Exception("Unknown kernel code -K " + nkernelCode);
    } else if (dexponent != 1.0) {
      PolyKernel polyKernel = new PolyKernel();
      polyKernel.setExponent(dexponent);
      polyKernel.setUseLowerOrder(olowerOrder);
      if (cacheSize.length() != 0) polyKernel.setCacheSize(Integer.parseInt(cacheSize));
      kernel = polyKernel;
    } else {
      // exponent 1: the linear kernel (3.6 would drop the support vectors of a PolyKernel)
      SMOMembers.LinearKernel linearKernel = new SMOMembers.LinearKernel();
      if (cacheSize.length() != 0) linearKernel.setCacheSize(Integer.parseInt(cacheSize));
      kernel = linearKernel;
    }
    super.setOptions(options);
    setKernel(kernel);
    if (tolerance.length() != 0) setToleranceParameter(Double.parseDouble(tolerance));
  }

  /**
   * Trains the machines and finds which training instances are their support vectors (3.6's
   * machines keep them filtered and shuffled; of equal instances the first is taken).
   * @param insts the training instances
   * @throws Exception if training fails
   */
  public void buildClassifier(Instances insts) throws Exception {
    super.buildClassifier(insts);
    HashMap positions = new HashMap();
    for (int k = insts.numInstances() - 1; k >= 0; k--) {
      positions.put(Arrays.toString(SMOMembers.filter(this, insts.instance(k)).toDoubleArray()),
          Integer.valueOf(k));
    }
    TreeSet indices = new TreeSet();
    for (int i = 0; i < numClassAttributeValues(); i++) {
      for (int j = i + 1; j < numClassAttributeValues(); j++) {
        Instance[] supportVectors = SMOMembers.getSupportVectors(this, i, j);
        for (int k = 0; supportVectors != null && k < supportVectors.length; k++) {
          indices.add(positions.get(Arrays.toString(supportVectors[k].toDoubleArray())));
        }
      }
    }
    StringBuffer stringBuffer = new StringBuffer();
    for (Iterator iterator = indices.iterator(); iterator.hasNext(); ) {
      stringBuffer.append(stringBuffer.length() == 0 ? "" : " ").append(iterator.next());
    }
    m_supportVectorIndices = stringBuffer.toString();
  }

  /**
   * @return the number of support vectors, summed over the binary machines
   */
  public int getNumberOfSupportVectors() {
    int ntotal = 0;
    for (int i = 0; i < numClassAttributeValues(); i++) {
      for (int j = i + 1; j < numClassAttributeValues(); j++) {
        Instance[] supportVectors = SMOMembers.getSupportVectors(this, i, j);
        if (supportVectors != null) ntotal += supportVectors.length;
      }
    }
    return ntotal;
  }

  /**
   * @return the 0-based indices into the training instances of the instances that are a support
   * vector of any binary machine, ascending and separated by blanks
   */
  public String getSupportVectorIndicesAsString() {
    return m_supportVectorIndices;
  }

  /**
   * @return the number of kernel evaluations made in training, as text
   */
  public String getKernelEvaluations() {
    return "Number of kernel evaluations: " + SMOMembers.getKernelEvaluations(this);
  }

  /**
   * Runs the classifier with Weka's evaluation options (-t, -T, -o, -l, -d, ...).
   * @param args the options
   */
  public static void main(String[] args) {
    runClassifier(new SMO(), args);
  }
}
