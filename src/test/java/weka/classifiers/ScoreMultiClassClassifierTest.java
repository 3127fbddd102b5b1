/*
 * Tests ScoreMultiClassClassifier on three points. It decodes a fixed score vector through a
 * one-vs-rest matrix by several methods. With SMO and NaiveBayes bases, each binary score has the
 * sign of its class's side in the coding matrix. It also counts support vectors over one-vs-rest
 * machines that all see the same instances.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public class ScoreMultiClassClassifierTest {

  @Test
  public void decodesAHandMadeScoreVectorByEachMethod() {
    // one-vs-rest of 3 classes: classes 0 and 1 both win two binary decisions, but the margins
    // favour class 1
    TrinaryECOCMatrix oneVsRest = new TrinaryECOCMatrix(0, 3, null);
    double[] dscores = {0.2, 0.5, -3};
    // Method 6 is not in the list; nexpected pairs with nmethods index by index, so methods 1 and
    // 7 are expected to pick class 0 and the rest class 1.
    int[] nmethods = {1, 2, 3, 4, 5, 7, 8};
    int[] nexpected = {0, 1, 1, 1, 1, 0, 1};
    for (int i = 0; i < nmethods.length; i++) {
      double[] dvalues = ScoreMultiClassClassifier.decode(oneVsRest, dscores, nmethods[i]);
      assertEquals("method " + nmethods[i], nexpected[i], Utils.maxIndex(dvalues));
    }
    // Pins the exact class-0 value of method 3, not only which class ranks first.
    assertEquals(-2.3, ScoreMultiClassClassifier.decode(oneVsRest, dscores, 3)[0], 1e-9);
  }

  @Test
  public void scoresArePositiveForThePlusSideWithSVMsAndOtherClassifiers() throws Exception {
    Instances instances = ThreeBlobs.make();
    for (String base : new String[] {"weka.classifiers.SMO", "weka.classifiers.bayes.NaiveBayes"}) {
      ScoreMultiClassClassifier classifier = new ScoreMultiClassClassifier();
      classifier.setOptions(Utils.splitOptions("-t a -o -E 1 -D 2 -W " + base));
      classifier.buildClassifier(instances);
      int[][] nmatrix = classifier.getTrinaryECOCMatrixReference().getECOCCodingMatrixReference();
      for (int i = 0; i < instances.numInstances(); i++) {
        Instance instance = instances.instance(i);
        int nclass = (int) instance.classValue();
        double[] dscores = classifier.getRawScoresFromBinaryClassifiers(instance);
        for (int j = 0; j < dscores.length; j++) {
          // Zero entries are skipped: only a class on the +1 or -1 side of a binary problem fixes
          // the expected sign of that problem's score.
          if (nmatrix[j][nclass] != 0) assertTrue(base, dscores[j] * nmatrix[j][nclass] > 0);
        }
        // The blobs are far apart, so the whole probability mass is expected on the true class,
        // with zero tolerance.
        assertEquals(1.0, classifier.distributionForInstance(instance)[nclass], 0);
      }
    }
  }

  @Test
  public void countsDistinctSupportVectorsOverTheBinaryClassifiers() throws Exception {
    Instances instances = ThreeBlobs.make();
    ScoreMultiClassClassifier classifier = new ScoreMultiClassClassifier();
    classifier.setOptions(Utils.splitOptions("-E 0 -W weka.classifiers.SMO -- -K 0 -E 1"));
    classifier.buildClassifier(instances);
    // One count per binary classifier, separated by spaces; with -E 0 (one-vs-rest, as the comment
    // below says) 3 classes give 3 counts.
    String[] counts = classifier.numberOfSupportVectorsToString().split(" ");
    assertEquals(3, counts.length);
    int ntotal = 0;
    for (String count : counts) ntotal += Integer.parseInt(count);
    int ndistinct = classifier.getNumberOfDistinctSupportVectors();
    // each one-vs-rest machine sees every instance, so some support vectors are shared
    assertTrue(ndistinct > 0 && ndistinct <= ntotal && ndistinct <= instances.numInstances());
  }
}
