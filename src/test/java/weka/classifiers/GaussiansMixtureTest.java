/*
 * Fits GaussiansMixture to one-dimensional data of two classes and compares its per-class log
 * densities with those of the known sources. It does this first with option -I 2, then refits the
 * same object after setNumberOfGaussians(1).
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.WekaInterfacer;
import java.util.Random;
import org.junit.Test;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public class GaussiansMixtureTest {

  /** Class 0 has two modes, at -3 and 3; class 1 one, at 0 (all of variance 1). */
  private static Instances data() {
    Random random = new Random(2);
    float[][] f = new float[300][1];
    for (int i = 0; i < 300; i++) {
      f[i][0] = (float) ((i < 100 ? -3 : i < 200 ? 3 : 0) + random.nextGaussian());
    }
    Instances instances = WekaInterfacer.getInstances(new String[] {"two", "one"}, new Pattern(f), 0);
    // Rows 200 to 299, drawn around 0, are given class 1.
    for (int i = 200; i < 300; i++) {
      instances.instance(i).setClassValue(1);
    }
    return instances;
  }

  private static double[] logProbabilities(GaussiansMixture mixture, double x, Instances instances) {
    // The second value fills the class slot. Attaching the data set lines the instance up with the
    // attributes that the mixture was built on.
    Instance instance = new Instance(1, new double[] {x, 0});
    instance.setDataset(instances);
    return mixture.getLogProbabilities(instance);
  }

  /** With -I 2, EM finds the two modes of class 0; one Gaussian spreads over both. */
  @Test
  public void emFindsTheModesOfEachClass() throws Exception {
    Instances instances = data();
    GaussiansMixture mixture = new GaussiansMixture();
    mixture.setOptions(Utils.splitOptions("-I 2"));
    mixture.buildClassifier(instances);
    // This is the log density of N(0, 1) at its mean, about −0.919.
    double lnormal = -0.5 * Math.log(2 * Math.PI);
    // At x = 3, class 0's mixture puts half its weight on the Gaussian at 3: log 0.5 − 0.919 ≈
    // −1.612.
    assertEquals(Math.log(0.5) + lnormal, logProbabilities(mixture, 3, instances)[0], 0.25);
    assertEquals(lnormal, logProbabilities(mixture, 0, instances)[1], 0.25);
    // At x = 0 both class 0 modes are 3 away: 0.5·0.00443 + 0.5·0.00443 gives a log of about
    // −5.42.
    assertTrue(logProbabilities(mixture, 0, instances)[0] < -4);

    mixture.setNumberOfGaussians(1);
    mixture.buildClassifier(instances);
    // One Gaussian over modes at ±3 with variance 1 has mean 0 and variance 9 + 1 = 10, so at 3
    // the log density is about −2.07 − 0.45 = −2.52.
    assertEquals(-0.5 * Math.log(2 * Math.PI * 10) - 0.5 * 9 / 10,
        logProbabilities(mixture, 3, instances)[0], 0.2);
    // Near −3 class 1 scores about −5.42 against class 0's −2.52, so class 0 must win.
    assertTrue(mixture.distributionForInstance(instances.instance(0))[0] > 0.5);
  }
}
