/*
 * Builds a ten-vowel F1/F2 training set and a smaller test set. It runs WriteARFF as a child
 * process with step 0 to check the vowel grid and test decoding it writes, and with step 1 to
 * check the grid ARFF file alone.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteARFFJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void classifiesTheGridAndTheTestSet() throws Exception {
    File dir = tmp.getRoot();
    String[] vowels = {"IY", "IH", "EH", "AE", "AH", "AA", "AO", "UH", "UW", "ER"};
    int[][] formants = {{270, 2290}, {390, 1990}, {530, 1840}, {660, 1720}, {520, 1190},
      {730, 1090}, {570, 840}, {440, 1020}, {300, 870}, {490, 1350}};
    String header = "@relation PetersonBarneyF1F2_train\n@attribute F1 real\n@attribute F2 real\n"
        + "@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}\n@data";
    // Holds the header and then 60 rows: each vowel six times.
    String[] train = new String[61];
    train[0] = header;
    for (int i = 0; i < 60; i++) {
      // Row i shifts F1 by 10·(i/10) − 25 and F2 by 20·(i/10) − 50. For example, i = 13 is AE at
      // 660+10−25 = 645 and 1720+20−50 = 1690.
      train[i + 1] = (formants[i % 10][0] + (i / 10) * 10 - 25) + ","
          + (formants[i % 10][1] + (i / 10) * 20 - 50) + "," + vowels[i % 10];
    }
    ECOCJobs.lines(dir, "tr.arff", train);
    // The test file is the header plus the first 20 rows, those with shifts 0 and 1.
    ECOCJobs.lines(dir, "te.arff", java.util.Arrays.copyOf(train, 21));
    ECOCJobs.lines(dir, "smo.txt", "weka.classifiers.ScoreMultiClassClassifier",
        "-D 4 -E 0 -W weka.classifiers.SMO -- -K 2 -G 10 -C 100");
    // the program's Matlab folder g:/f1f2simuls is this folder
    new File(dir, "g:").mkdir();
    // The link makes files the program writes under g:/f1f2simuls land in this folder, where they
    // are read below.
    Files.createSymbolicLink(new File(dir, "g:/f1f2simuls").toPath(), dir.toPath());
    ECOCJobs.run(dir, "various.WriteARFF", "0", "tr.arff", "te.arff", "10", "smo.txt");
    List<String> grid = Files.readAllLines(new File(dir, "matlabgrid10.txt").toPath());
    // A grid size of 10 gives 10 × 10 = 100 points, each labelled with a vowel number from 1 to
    // 10.
    assertEquals(100, grid.size());
    for (String vowel : grid) {
      assertTrue(grid.toString(), Integer.parseInt(vowel) >= 1 && Integer.parseInt(vowel) <= 10);
    }
    List<String> decoded = Files.readAllLines(new File(dir, "decoded.txt").toPath());
    assertEquals(20, decoded.size());
    int nright = 0;
    for (String line : decoded) {
      String[] tokens = line.split(" ");
      if (tokens[1].equals(tokens[3])) nright++;
    }
    // A bound of 18 of 20 test rows means at least 90% must agree.
    assertTrue(decoded.toString(), nright >= 18);
  }

  @Test
  public void endsWithStatusZeroAfterAStep() throws Exception {
    // This test gets a fresh temporary folder with no tr.arff or te.arff; step 1 must still write
    // grid3.arff and exit with status 0.
    File dir = tmp.getRoot();
    ECOCJobs.lines(dir, "zeror.txt", "weka.classifiers.rules.ZeroR");
    Process process = LabelsJobs.command(dir, "various.WriteARFF", "1", "tr.arff", "te.arff", "3",
        "zeror.txt").start();
    String out = LabelsJobs.output(process, "");
    // A grid size of 3 gives 3 × 3 = 9 data lines; the file's other 5 lines are subtracted.
    assertEquals(out, 9, Files.readAllLines(new File(dir, "grid3.arff").toPath()).size() - 5);
    assertEquals(out, 0, process.exitValue());
  }
}
