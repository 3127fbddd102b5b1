/*
 * Trains a speaker-against-background SVM through CreateSpeakerSVM, run as a child process, and
 * checks the saved model. Four HTK feature files come from SpeakerJobs.features: spk.htk and
 * ubm.htk with 450 frames each, and spkval.htk and ubmval.htk with 100 each. The fourth argument
 * is 1 for the speaker files and -1 for the background ones. The test checks the printed report
 * first, then reads sv01.svm back and scores one frame of a new file.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.WekaInterfacer;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import weka.classifiers.Classifier;
import weka.classifiers.SVMWithSigmoid;
import weka.core.Instances;
import weka.core.OldWeka;

public class CreateSpeakerSVMJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Fits the sigmoid on separate model selection files and saves the SVM with it. */
  @Test
  public void savesAnSVMWhoseSigmoidGivesTheSpeakerProbability() throws Exception {
    File dir = tmp.getRoot();
    SpeakerJobs.features(dir, "spk.htk", 450, 1, 1);
    SpeakerJobs.features(dir, "ubm.htk", 450, -1, 2);
    SpeakerJobs.features(dir, "spkval.htk", 100, 1, 3);
    SpeakerJobs.features(dir, "ubmval.htk", 100, -1, 4);
    // The -n and -N options name the held-out files, -t and -T the training files, and -d the
    // model file that the later reads depend on.
    String out = LabelsJobs.run(dir, "various.CreateSpeakerSVM", "-Z", "true", "-q", "true",
        "-a", "-1", "-b", "-1", "-n", "spkval.htk", "-N", "ubmval.htk", "-t", "spk.htk",
        "-T", "ubm.htk", "-d", "sv01.svm", "-C", "1.0", "-K", "2", "-G", "0.5", "-D");
    assertTrue(out, out.contains("Sigmoid p = 1 / (1 + exp(A s + B))"));
    assertTrue(out, out.contains("Number of distinct support vectors: "));
    // (?s) lets .* run across line breaks. The 200 instances are the 100 + 100 frames of
    // spkval.htk and ubmval.htk, so the report's evaluation counts only the model selection files.
    assertTrue(out, out.matches("(?s).*Total Number of Instances\\s+200\\s.*"));
    Classifier classifier = OldWeka.readClassifier(new File(dir, "sv01.svm").getPath());
    assertTrue(classifier instanceof SVMWithSigmoid);
    // The label order puts speaker first, so distribution[0] is the speaker's probability.
    Instances frames = WekaInterfacer.getInstances(new String[] {"speaker", "ubm"},
        HTKInterfacer.getPatternFromFile(SpeakerJobs.features(dir, "t.htk", 2, 2, 5)), -1);
    double[] distribution = classifier.distributionForInstance(frames.instance(0));
    // The two entries must sum to 1 within 1e-12, so the sigmoid's value and its complement fill
    // the whole distribution.
    assertEquals(1, distribution[0] + distribution[1], 1e-12);
    assertTrue(distribution[0] > 0.8);
  }
}
