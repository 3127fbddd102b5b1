/*
 * Builds a small recognition setup on disk: three left-to-right HMMs, one feature file, a results
 * DTL with 3-best lists and a training config. It then runs run.MarginPerFeature on the DTL and
 * checks its margin table, a histogram file and the states encoding file. The frames are made to
 * sit exactly on the state means of the right model, so each label scores best on its own model.
 */
package run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DataLocator;
import edu.ucsd.asr.HMMJobs;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.SeneffPatternGenerator;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MarginPerFeatureJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void measuresTheMarginsOfTheNBestLists() throws Exception {
    File dir = tmp.getRoot();
    String[] labels = {"a", "b", "c"};
    String models = "sim/seneff40/l2/l3/l4/l5/l6/";
    PatternGenerator patternGenerator = new SeneffPatternGenerator(160, 16000, 2);
    ContinuousHMM[] hmms = new ContinuousHMM[3];
    for (int m = 0; m < 3; m++) {
      // Model m has three states with means {3m, -m}, {3m+1, -m} and {3m+2, -m}. On the first
      // coordinate, model a covers 0 to 2, b covers 3 to 5 and c covers 6 to 8.
      hmms[m] = HMMJobs.leftToRight(new float[][] {{3 * m, -m}, {3 * m + 1, -m}, {3 * m + 2, -m}});
    }
    SetOfPlainContinuousHMMs set = new SetOfPlainContinuousHMMs(hmms, labels, new TableOfLabels(labels), patternGenerator);
    new File(dir, models + "l7/test").mkdirs();
    set.writeToJARFile(new File(dir, models + "hmms.zip").getPath());
    // one sentence of 30 frames: 10 frames of each label, moving through the 3 states
    float[][] frames = new float[30][];
    for (int t = 0; t < 30; t++) {
      // Integer division picks label m = t/10 and state (t%10)/4, giving states
      // 0,0,0,0,1,1,1,1,2,2 in each block of ten. For example, t = 13 gives the frame {4, -1}, the
      // middle state of model b.
      frames[t] = new float[] {3 * (t / 10) + (t % 10) / 4, -(t / 10)};
    }
    SetOfPatterns setOfPatterns = new SetOfPatterns(patternGenerator);
    setOfPatterns.addPattern(new Pattern(frames));
    new File(dir, "features/seneff40/test").mkdirs();
    setOfPatterns.writeToFile(new File(dir, "features/seneff40/test/sent1.FEA").getPath());
    StringBuffer dtl = new StringBuffer("DataLocator.Type = LABELS_AND_ENDPOINTS\nEND_OF_HEADER\n");
    // the 3-best list of each part, best first, with the Viterbi state paths run-length encoded
    String[] nBest = {"0:1*4,2*4,3*2 1:1*8,2*1,3*1 2:1*8,2*1,3*1", "1:1*4,2*4,3*2 0:1*1,2*1,3*8 2:1*8,2*1,3*1",
        "2:1*4,2*4,3*2 1:1*1,2*1,3*8 0:1*1,2*1,3*8"};
    for (int m = 0; m < 3; m++) {
      // Part m spans samples 1600m to 1600m+1599. Its best entry is the true label with the 4,4,2
      // state runs that match the frames, and the other two entries carry other paths.
      dtl.append(new DataLocator("sent1.wav", new String[] {labels[m]}, new int[][] {{1600 * m, 1600 * m + 1599}},
          nBest[m])).append("\n");
    }
    LabelsJobs.write(dir, models + "l7/test/results.DTL", dtl.toString());
    HeaderProperties headerProperties = patternGenerator.getHeaderProperties();
    // The label table is added to the pattern generator's header properties and written as
    // config.TRN in sim/seneff40, the parent of the model folders.
    headerProperties.setProperty("TableOfLabels.Type", "GENERIC");
    headerProperties.setProperty("TableOfLabels.nnumberOfEntries", "3");
    for (int i = 0; i < 3; i++) {
      headerProperties.setProperty("TableOfLabels.Entry_" + i, labels[i]);
    }
    headerProperties.writeToFileWithHeader(new File(dir, "sim/seneff40/config.TRN").getPath());

    LabelsJobs.run(dir, "run.MarginPerFeature", new File(dir, models + "l7/test/results.DTL").getAbsolutePath());
    // each label against each other model, per frame: the farther model gives the larger margin
    String[] margins = LabelsJobs.read(dir, "margins.txt").trim().split("\\s+");
    // The assertions read the 9 numbers as a 3×3 grid of label against model. Entry 0, label a on
    // its own model, is 0, and entries 3 and 5, label b on models a and c, are positive. For label
    // a, model c, six units away on the first coordinate, gives a larger margin than model b,
    // three units away.
    assertEquals(9, margins.length);
    assertEquals(0, Double.parseDouble(margins[0]), 0);
    assertTrue(margins[3] + " " + margins[5], Double.parseDouble(margins[3]) > 0 && Double.parseDouble(margins[5]) > 0);
    assertTrue(Double.parseDouble(margins[2]) > Double.parseDouble(margins[1]));
    assertEquals(10, LabelsJobs.read(dir, "hist_1_b.txt").trim().split("\n").length);
    assertTrue(new File(dir, "statesEncoding.CMF").exists());
  }
}
