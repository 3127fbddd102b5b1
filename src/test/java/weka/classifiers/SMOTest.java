/*
 * Checks how SMO turns option letters into kernel and solver settings. It also checks that
 * training again on the support vectors alone gives nearly the same outputs on every instance.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import weka.classifiers.functions.SMOMembers;
import weka.classifiers.functions.supportVector.PolyKernel;
import weka.classifiers.functions.supportVector.RBFKernel;
import weka.core.Instances;
import weka.core.Utils;

import org.junit.Test;

public class SMOTest {

  @Test
  public void translatesTheOldOptionLetters() throws Exception {
    SMO smo = new SMO();
    // -K 2 selects RBFKernel, with -G setting gamma, -A the cache size, -T the tolerance and -C
    // the complexity.
    smo.setOptions(Utils.splitOptions("-K 2 -G 10 -A 1000 -T 0.01 -C 3"));
    assertEquals(10, ((RBFKernel) smo.getKernel()).getGamma(), 0);
    assertEquals(1000, ((RBFKernel) smo.getKernel()).getCacheSize());
    assertEquals(0.01, smo.getToleranceParameter(), 0);
    assertEquals(3, smo.getC(), 0);
    // Setting options again on the same object replaces the kernel, so the casts below must now
    // succeed as PolyKernel.
    smo.setOptions(Utils.splitOptions("-K 0 -E 4 -O"));
    assertEquals(4, ((PolyKernel) smo.getKernel()).getExponent(), 0);
    assertTrue(((PolyKernel) smo.getKernel()).getUseLowerOrder());
    try {
      smo.setOptions(Utils.splitOptions("-K 7"));
      // AssertionError is an Error, not an Exception, so the catch below does not swallow it and
      // the test fails.
      throw new AssertionError("kernel code 7 taken");
    } catch (Exception expected) {
    }
  }

  @Test
  public void itsSupportVectorIndicesAloneGiveTheSameMachines() throws Exception {
    Instances instances = ThreeBlobs.make();
    // The first option set uses a polynomial kernel with exponent 1.0 and the second an RBF kernel
    // with gamma 0.5, both with -N 2.
    for (String options : new String[] {"-N 2 -E 1.0", "-N 2 -K 2 -G 0.5"}) {
      SMO smo = new SMO();
      smo.setOptions(Utils.splitOptions(options));
      smo.buildClassifier(instances);
      String[] indices = smo.getSupportVectorIndicesAsString().split(" ");
      assertTrue(options, indices.length >= 3 && indices.length <= smo.getNumberOfSupportVectors());
      // This copies the attribute header with no rows.
      Instances supportVectors = new Instances(instances, 0);
      for (String index : indices) supportVectors.add(instances.instance(Integer.parseInt(index)));
      SMO again = new SMO();
      again.setOptions(Utils.splitOptions(options));
      again.buildClassifier(supportVectors);
      for (int i = 0; i < instances.numInstances(); i++) {
        // Points that are not support vectors carry zero multipliers, so dropping them should
        // leave each output within 0.05.
        assertEquals(options, SMOMembers.getOutput(smo, instances.instance(i)),
            SMOMembers.getOutput(again, instances.instance(i)), 0.05);
      }
    }
  }
}
