/*
 * Checks the HTK bridge. Binary parameter files are checked for their header fields and frames,
 * text HMM definitions are written and read back, and an MMF with macros plus a tied list is
 * loaded into shared HMMs whose logical models point at common physical states.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTKInterfacerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void parameterFilesAreBigEndianWithThePeriodIn100ns() throws Exception {
    String file = new File(tmp.getRoot(), "a.mfc").getPath();
    float[][] frames = {{1.5f, -2, 3}, {4, 5, 6e-3f}};
    // The period is passed in microseconds and stored in 100 ns units, so 10000 becomes 100000;
    // the sample size stored is 3 floats * 4 = 12 bytes.
    HTKInterfacer.writePattern(frames, file, (short) 10000, (short) 9);
    // DataInputStream reads big-endian, which matches the byte order the file must have.
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    assertEquals(2, in.readInt());
    assertEquals(100000, in.readInt());
    assertEquals(12, in.readShort());
    assertEquals(9, in.readShort());
    assertEquals(1.5f, in.readFloat(), 0);
    in.close();
    Pattern pattern = HTKInterfacer.getPatternFromFile(file);
    assertArrayEquals(frames[1], pattern.getParametersOfGivenFrame(1), 0);
    assertEquals(2, pattern.getNumOfFrames());
    // compressed parameters (parmKind bit 02000) and missing files give null
    HTKInterfacer.writePattern(frames, file, (short) 10000, (short) (6 | 02000));
    assertNull(HTKInterfacer.getPatternFromFile(file));
    assertNull(HTKInterfacer.getPatternFromFile(new File(tmp.getRoot(), "none.mfc").getPath()));
  }

  @Test
  public void htkTextDefinitionsReadBackAsWritten() throws Exception {
    ContinuousHMM one = HMMJobs.leftToRight(new float[][] {{0, 1}, {2, 3}, {4, 5}});
    // Splitting gives two Gaussians per state, so the round trip also covers mixtures.
    one.splitGaussianWithLargestWeightForAllMixtures();
    float[][] fA = {{0, 1, 0}, {0, 0.25f, 0.75f}, {0, 0, 1}};
    // A three-state matrix has a single emitting state.
    ContinuousHMM two = new ContinuousHMM(fA, new MixtureOfGaussianPDFs[] {new MixtureOfGaussianPDFs(
        new GaussianPDF[] {new DiagonalCovarianceGaussianPDF(new float[] {-1, 1}, new float[] {0.5f, 2})}, new float[] {1}, true)});
    SetOfPlainContinuousHMMs set = new SetOfPlainContinuousHMMs(new ContinuousHMM[] {one, two}, new String[] {"one", "two"},
        new TableOfLabels(new String[] {"one", "two"}), new EmptyPatternGenerator(2));
    set.setHTKParmKind("MFCC_E");
    String file = new File(tmp.getRoot(), "hmms.txt").getPath();
    set.writeToHTKFile(file);
    SetOfPlainContinuousHMMs read = HTKInterfacer.getPlainHMMsFromFile(file, new EmptyPatternGenerator(2));
    // The two HTK text forms must match exactly.
    assertEquals(set.toStringAsInHTK(), read.toStringAsInHTK());
    assertEquals(1, read.getTableOfLabels().getEntry("two"));
    assertEquals(0.75f, read.getHMMs()[1].getTransitionMatrix()[1][2], 0);
  }

  @Test
  public void tiedStatesAndLogicalModelsShareTheirPhysicalParts() throws Exception {
    // Global options, a shared state s1 and a shared transition matrix t3; model a-b+c uses both
    // macros, while x has its own state and reuses t3.
    String mmf = "~o\n<VECSIZE> 1<NULLD><USER><DIAGC>\n~s \"s1\"\n<MEAN> 1\n 0.0\n<VARIANCE> 1\n 1.0\n"
        + "~t \"t3\"\n<TRANSP> 3\n 0 1 0\n 0 0.5 0.5\n 0 0 1\n"
        + "~h \"a-b+c\"\n<BEGINHMM>\n<NUMSTATES> 3\n<STATE> 2\n~s \"s1\"\n~t \"t3\"\n<ENDHMM>\n"
        + "~h \"x\"\n<BEGINHMM>\n<NUMSTATES> 3\n<STATE> 2\n<MEAN> 1\n 5.0\n<VARIANCE> 1\n 2.0\n~t \"t3\"\n<ENDHMM>\n";
    File hmms = LabelsJobs.write(tmp.getRoot(), "hmms.txt", mmf);
    // The line "d-b+c a-b+c" makes the logical model d-b+c use the physical model a-b+c.
    File tied = LabelsJobs.write(tmp.getRoot(), "tiedlist", "a-b+c\nd-b+c a-b+c\nx\n");
    SetOfSharedContinuousHMMs set = HTKInterfacer.getSharedHMMsFromFiles(hmms.getPath(), tied.getPath());
    // So d-b+c gets the state of a-b+c, index 0 (s1), and entry 2, which is x, gets its own state
    // at index 1.
    assertArrayEquals(new int[] {0}, set.getStateIndices(set.getTableOfLabels().getEntry("d-b+c")));
    assertArrayEquals(new int[] {1}, set.getStateIndices(2));
  }
}
