/*
 * Checks that SVMOptions read from a configured SMO prints the same kernel and cost in four
 * syntaxes: Weka's, and those of toTorch, toLight and toFu. The strings are compared exactly, so
 * number formatting, such as 10 shown as 10.0, is pinned down too.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import weka.core.Utils;

public class SVMOptionsTest {

  private static SVMOptions options(String smoOptions) throws Exception {
    SMO smo = new SMO();
    smo.setOptions(Utils.splitOptions(smoOptions));
    return SVMOptions.getSVMOptions(smo);
  }

  /** The Gaussian kernel exp(-G |x - y|^2): SVMTorch takes std = 1 / sqrt(G). */
  @Test
  public void gaussianKernel() throws Exception {
    SVMOptions svmOptions = options("-K 2 -G 4 -C 10");
    assertEquals("-C 10.0 -K 2 -G 4.0", svmOptions.toWeka());
    // From -G 4, std = 1 / sqrt(4) = 0.5, while toLight and toFu keep the gamma 4.0 itself.
    assertEquals("-c 10.0 -t 2 -std 0.5", svmOptions.toTorch());
    assertEquals("-c 10.0 -t 2 -g 4.0", svmOptions.toLight());
    assertEquals("-c 10.0 -k gaussian -g 4.0", svmOptions.toFu());
  }

  /** The polynomial kernel, (x.y + 1)^E with -O, else (x.y)^E. */
  @Test
  public void polynomialKernel() throws Exception {
    SVMOptions svmOptions = options("-K 1 -E 2 -O -C 0.1");
    assertEquals("-C 0.1 -K 1 -E 2.0 -O", svmOptions.toWeka());
    assertEquals("-c 0.1 -t 1 -d 2 -s 1 -r 1", svmOptions.toTorch());
    assertEquals("-c 0.1 -t 1 -d 2 -s 1 -r 1", svmOptions.toLight());
    assertEquals("-c 0.1 -k polynomial -d 2 -o 1", svmOptions.toFu());
    svmOptions = options("-K 4 -E 4 -C 1");
    // -K 4 is read back as -K 1 with exponent 4, and without -O the Torch -r and toFu -o offsets
    // drop from 1 to 0.
    assertEquals("-C 1.0 -K 1 -E 4.0", svmOptions.toWeka());
    assertEquals("-c 1.0 -t 1 -d 4 -s 1 -r 0", svmOptions.toTorch());
    assertEquals("-c 1.0 -k polynomial -d 4 -o 0", svmOptions.toFu());
  }

  /** Exponent 1 is the linear kernel. */
  @Test
  public void linearKernel() throws Exception {
    SVMOptions svmOptions = options("-K 1 -C 1");
    assertEquals("-C 1.0 -K 1 -E 1.0", svmOptions.toWeka());
    // With exponent 1, the other syntaxes switch to their linear kernel type and leave the degree
    // out.
    assertEquals("-c 1.0 -t 0", svmOptions.toTorch());
    assertEquals("-c 1.0 -t 0", svmOptions.toLight());
    assertEquals("-c 1.0 -k linear", svmOptions.toFu());
  }
}
