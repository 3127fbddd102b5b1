/*
 * Trains a Weka SVM in process on 100 speaker frames (class 0) and 100 background frames (class
 * 1), saves it as models/sv07.svm, and runs SVMVerification on a list naming model 7. Each output
 * line is the model number, the label and a score. A first run with "no" checks the sign of the
 * scores, and a second run with 0.25 checks that the scores stay within the saturation bounds.
 */
package various;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.WekaInterfacer;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import weka.classifiers.Classifier;
import weka.core.Instances;
import weka.core.OldWeka;
import weka.core.Utils;

public class SVMVerificationJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A speaker's frames score positive and an impostor's negative; saturation clips each frame. */
  @Test
  public void scoresTheSpeakerAboveTheImpostor() throws Exception {
    File dir = tmp.getRoot();
    String[] labels = {"speaker", "ubm"};
    Instances train = WekaInterfacer.getInstances(labels,
        HTKInterfacer.getPatternFromFile(SpeakerJobs.features(dir, "s.htk", 100, 1, 1)), 0);
    WekaInterfacer.addInstances(labels,
        HTKInterfacer.getPatternFromFile(SpeakerJobs.features(dir, "u.htk", 100, -1, 2)), 1, train);
    // These are the same C, K and G values that the CreateSpeakerSVM test passes on the command
    // line.
    Classifier svm = Classifier.forName("weka.classifiers.SVM", Utils.splitOptions("-C 1 -K 2 -G 0.5"));
    svm.buildClassifier(train);
    new File(dir, "models").mkdir();
    OldWeka.saveClassifier(new File(dir, "models/sv07.svm").getPath(), svm);
    SpeakerJobs.features(dir, "t1.htk", 50, 1, 3);
    SpeakerJobs.features(dir, "t2.htk", 50, -1, 4);
    // Model number 7 must find the zero-padded file sv07.svm in the models folder.
    LabelsJobs.write(dir, "tests.lst", "7 spk t1.htk\n7 imp t2.htk\n");

    String[] lines = LabelsJobs.run(dir, "various.SVMVerification", "tests.lst", "models", "svm",
        "no").split("\n");
    assertTrue(lines[0], lines[0].startsWith("7 spk ") && score(lines[0]) > 0.5);
    assertTrue(lines[1], lines[1].startsWith("7 imp ") && score(lines[1]) < -0.5);
    lines = LabelsJobs.run(dir, "various.SVMVerification", "tests.lst", "models", "svm", "0.25")
        .split("\n");
    // With the limit 0.25 the speaker's score must lie in (0.2, 0.25] and the impostor's in
    // [-0.25, -0.2).
    assertTrue(lines[0], score(lines[0]) > 0.2 && score(lines[0]) <= 0.25);
    assertTrue(lines[1], score(lines[1]) < -0.2 && score(lines[1]) >= -0.25);
  }

  /**
   * Takes the third space-separated field, so "7 spk 0.93" gives 0.93.
   */
  private static double score(String line) {
    return Double.parseDouble(line.split(" ")[2]);
  }
}
