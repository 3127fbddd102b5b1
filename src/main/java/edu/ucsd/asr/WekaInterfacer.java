package edu.ucsd.asr;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Turns patterns into Weka instances: one instance per frame, numeric attributes x0, x1, ...
 * for the parameters and a nominal class, last, whose values are the given labels.
 */
public class WekaInterfacer {

  /**
   * Creates an empty set of instances whose class is the last attribute.
   * @param classLabels the values of the class
   * @param nnumberOfParameters the number of numeric attributes before the class
   * @return the empty set
   */
  public static Instances createInstances(String[] classLabels, int nnumberOfParameters) {
    return createInstances(classLabels, nnumberOfParameters, 0);
  }

  /**
   * Creates an empty set of instances whose class is the last attribute.
   * @param classLabels the values of the class
   * @param nnumberOfParameters the number of numeric attributes before the class
   * @param ncapacity the number of instances to make room for
   * @return the empty set
   */
  public static Instances createInstances(String[] classLabels, int nnumberOfParameters,
      int ncapacity) {
    FastVector attributes = new FastVector(nnumberOfParameters + 1);
    for (int i = 0; i < nnumberOfParameters; i++) {
      attributes.addElement(new Attribute("x" + i));
    }
    FastVector values = new FastVector(classLabels.length);
    for (int i = 0; i < classLabels.length; i++) {
      values.addElement(classLabels[i]);
    }
    attributes.addElement(new Attribute("class", values));
    Instances instances = new Instances("frames", attributes, ncapacity);
    instances.setClassIndex(nnumberOfParameters);
    return instances;
  }

  /**
   * Makes one instance per frame of the pattern, all of the given class.
   * @param classLabels the values of the class
   * @param pattern the frames
   * @param nclassIndex the index in classLabels of the frames' class, or -1 for a missing class
   * @return the instances
   */
  public static Instances getInstances(String[] classLabels, Pattern pattern, int nclassIndex) {
    Instances instances = createInstances(classLabels, pattern.getNumOfParametersPerFrame(),
        pattern.getNumOfFrames());
    addInstances(classLabels, pattern, nclassIndex, instances);
    return instances;
  }

  /**
   * Adds one instance per frame of the pattern, all of the given class.
   * @param classLabels the values of the class (those of instances)
   * @param pattern the frames, with as many parameters as instances has attributes before the
   * class
   * @param nclassIndex the index in classLabels of the frames' class, or -1 for a missing class
   * @param instances the set the frames are added to
   */
  public static void addInstances(String[] classLabels, Pattern pattern, int nclassIndex,
      Instances instances) {
    int nnumberOfParameters = pattern.getNumOfParametersPerFrame();
    if (pattern.getNumOfFrames() > 0 && nnumberOfParameters != instances.numAttributes() - 1) {
      End.throwError("The frames have " + nnumberOfParameters + " parameters, the instances "
          + (instances.numAttributes() - 1) + " attributes besides the class");
    }
    if (nclassIndex >= classLabels.length) {
      End.throwError("Class index " + nclassIndex + " but only " + classLabels.length
          + " labels");
    }
    float[][] fparameters = pattern.getParameters();
    for (int t = 0; t < fparameters.length; t++) {
      double[] dvalues = new double[nnumberOfParameters + 1];
      for (int i = 0; i < nnumberOfParameters; i++) {
        dvalues[i] = fparameters[t][i];
      }
      dvalues[nnumberOfParameters] = nclassIndex < 0 ? Instance.missingValue() : nclassIndex;
      instances.add(new Instance(1.0, dvalues));
    }
  }
}
