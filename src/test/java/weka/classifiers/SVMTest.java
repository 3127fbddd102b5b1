/*
 * Trains SVM with a Gaussian kernel and -D on the blobs of classes 0 and 1 only. It then checks
 * that debug is on, that the raw score is positive for class 1 and negative for class 0 on each
 * training instance, and that a model-selection set given as instances round-trips through the
 * file the SVM names.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weka.core.Instances;
import weka.core.Utils;
import weka.core.converters.ConverterUtils.DataSource;

public class SVMTest {

  @Test
  public void itsRawScoreIsPositiveForClassValueOne() throws Exception {
    Instances instances = ThreeBlobs.make();
    // Runs backwards so that each deletion leaves the indices still to be visited unchanged.
    for (int i = instances.numInstances() - 1; i >= 0; i--) {
      if (instances.instance(i).classValue() == 2) instances.delete(i);
    }
    SVM svm = new SVM();
    svm.setOptions(Utils.splitOptions("-K 2 -G 1 -D"));
    svm.buildClassifier(instances);
    assertTrue(svm.getDebug());
    for (int i = 0; i < instances.numInstances(); i++) {
      double dscore = svm.getRawScore(instances.instance(i));
      assertTrue(instances.instance(i).classValue() == 1 ? dscore > 0 : dscore < 0);
    }
    // the model-selection set given as instances is read back from the file it names
    svm.setTestInstanceForModelSelectionFileName(instances);
    assertEquals(instances.numInstances(),
        DataSource.read(svm.getTestDatasetForModelSelectionFileName()).numInstances());
  }
}
