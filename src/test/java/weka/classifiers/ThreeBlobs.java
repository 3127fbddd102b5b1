/*
 * Gives every test the same data: the fixed seed 3 makes the noise repeatable. Point i belongs to
 * class i % 3 and is centred at (0,0), (4,4) or (8,0) with Gaussian noise of standard deviation
 * 0.5, so the centres lie at least 4 apart, eight noise deviations.
 */
package weka.classifiers;

import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/** Test data: three well separated classes of 10 points in the plane. */
public class ThreeBlobs {

  public static Instances make() {
    FastVector values = new FastVector();
    values.addElement("a");
    values.addElement("b");
    values.addElement("c");
    FastVector attributes = new FastVector();
    attributes.addElement(new Attribute("x"));
    attributes.addElement(new Attribute("y"));
    attributes.addElement(new Attribute("class", values));
    Instances instances = new Instances("blobs", attributes, 30);
    instances.setClassIndex(2);
    Random random = new Random(3);
    for (int i = 0; i < 30; i++) {
      int k = i % 3;
      instances.add(new Instance(1, new double[] {k * 4 + random.nextGaussian() * 0.5,
        (k == 1 ? 4 : 0) + random.nextGaussian() * 0.5, k}));
    }
    return instances;
  }
}
