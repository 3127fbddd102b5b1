/*
 * Writes HTK feature files for a target speaker and a background set, then runs
 * various.CreateSpeakerClassifier with a GaussiansMixture learner. It checks the validation report
 * and the saved model, which is read back through OldWeka.
 */
package various;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import weka.classifiers.Classifier;
import weka.classifiers.GaussiansMixture;
import weka.core.OldWeka;

public class CreateSpeakerClassifierJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Trains on the first frames, validates on the last ones; -n/-N are left over with -b 100. */
  @Test
  public void trainsValidatesAndSavesTheClassifier() throws Exception {
    File dir = tmp.getRoot();
    SpeakerJobs.features(dir, "spk.htk", 400, 1, 1);
    SpeakerJobs.features(dir, "ubm.htk", 400, -1, 2);
    // -b 100 sets the number of last frames used for validation, as the printed message confirms.
    String out = LabelsJobs.run(dir, "various.CreateSpeakerClassifier", "-Z", "true", "-a", "300",
        "-b", "100", "-n", "x.htk", "-N", "y.htk", "-t", "spk.htk", "-T", "ubm.htk", "-o",
        "-d", "gm01.gmm", "-W", "weka.classifiers.GaussiansMixture", "-I", "2");
    assertTrue(out, out.contains("Using 100 last frames to compose validation data"));
    // The pattern accepts 180 to 200 correctly classified instances, and the whitespace after the
    // number makes larger counts fail.
    assertTrue(out, out.matches("(?s).*Correctly Classified Instances\\s+(1[89]\\d|200)\\s.*"));
    // The model file must deserialize as a GaussiansMixture, the class given by -W.
    Classifier classifier = OldWeka.readClassifier(new File(dir, "gm01.gmm").getPath());
    assertTrue(classifier instanceof GaussiansMixture);
  }

  /** 100 training frames of each class, fewer than 401 instances: the classifier is still saved. */
  @Test
  public void trainsAndSavesOnFewFrames() throws Exception {
    File dir = tmp.getRoot();
    SpeakerJobs.features(dir, "spk.htk", 150, 1, 1);
    SpeakerJobs.features(dir, "ubm.htk", 150, -1, 2);
    String out = LabelsJobs.run(dir, "various.CreateSpeakerClassifier", "-Z", "false", "-a", "100",
        "-b", "50", "-t", "spk.htk", "-T", "ubm.htk", "-o",
        "-d", "gm01.gmm", "-W", "weka.classifiers.GaussiansMixture", "-I", "2");
    assertTrue(out, new File(dir, "gm01.gmm").isFile());
  }
}
