/*
 * Converts a ten-instance ARFF to C4.5 names in process with ConvertARFFToC45, then runs
 * CrossValidateRipper as a child process with 3 and 1 as its last arguments. commandFile.txt names
 * the learner to run, and it must exist before the run. The assertions read back play.names,
 * play.data and the joined label file play.r3labs.ripper.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class CrossValidateRipperJobTest {

  /**
   * ConvertARFFToC45 writes the C4.5 names; CrossValidateRipper writes each fold's .data/.test,
   * runs the rule learner of commandFile.txt on it and joins the folds' labels.
   */
  @Test
  public void runsTheRuleLearnerOnEachFold() throws Exception {
    File dir = WekaJobs.folder();
    LabelsJobs.write(dir, "play.arff", "@relation play\n@attribute outlook {sunny,'over cast',rainy}\n"
        + "@attribute t numeric\n@attribute play {yes,no}\n@data\nsunny,85,no\nsunny,80,no\n"
        + "'over cast',83,yes\nrainy,70,yes\nrainy,68,yes\nrainy,65,no\n'over cast',64,yes\n"
        + "sunny,72,no\nsunny,69,yes\nrainy,75,yes\n");
    WekaJobs.main(ConvertARFFToC45.class, new File(dir, "play.arff").getPath());
    // Class values come first, and the quoted 'over cast' turns into over_cast, with its space
    // replaced by an underscore.
    assertEquals("yes, no.\n\noutlook: sunny, over_cast, rainy.\nt: continuous.\n",
        LabelsJobs.read(dir, "play.names"));
    LabelsJobs.write(dir, "commandFile.txt", "ripper\n");
    String out = WekaJobs.run(dir, "", "various.CrossValidateRipper", "play.arff", "3", "1");
    // The seventh data row keeps its ARFF position but takes the C4.5 spelling of the nominal
    // value.
    assertEquals(out, "over_cast,64,yes", LabelsJobs.read(dir, "play.data").split("\n")[6]);
    // There is one line per instance. Sorting removes any dependence on fold order. The first
    // words give 4 no and 6 yes, the same as the data's classes, and 2 of the 10 lines disagree.
    String[] labels = LabelsJobs.read(dir, "play.r3labs.ripper").split("\n");
    Arrays.sort(labels);
    assertEquals(out, "[no no, no no, no no, no yes, yes no, yes yes, yes yes, yes yes, yes yes, "
        + "yes yes]", Arrays.toString(labels));
  }
}
