/*
 * Pins down TrinaryECOCMatrix's coding matrices, with one row per binary classifier, one column
 * per class and entries +1, -1 or 0. It also checks how raw scores become per-row decisions and
 * per-class victory counts, and the round trip through toString with 1-based index ranges.
 */
package weka.classifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrinaryECOCMatrixTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void buildsOneVsRestAllPairsAndAlphaVersusBeta() {
    assertArrayEquals(new int[][] {{1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}},
        new TrinaryECOCMatrix(0, 3, null).getECOCCodingMatrixReference());
    // For 4 classes all pairs give 4 * 3 / 2 = 6 rows, in the order (1,2), (1,3), (1,4), (2,3),
    // (2,4), (3,4).
    TrinaryECOCMatrix allPairs = new TrinaryECOCMatrix(1, 4, null);
    assertArrayEquals(new int[][] {{1, -1, 0, 0}, {1, 0, -1, 0}, {1, 0, 0, -1}, {0, 1, -1, 0},
      {0, 1, 0, -1}, {0, 0, 1, -1}}, allPairs.getECOCCodingMatrixReference());
    assertTrue(allPairs.isAllPairs());
    // two against two: each split once, the +1 side holding class 1
    assertArrayEquals(new int[][] {{1, 1, -1, -1}, {1, -1, 1, -1}, {1, -1, -1, 1}},
        new TrinaryECOCMatrix(4, 2, 2).getECOCCodingMatrixReference());
    assertFalse(new TrinaryECOCMatrix(4, 1, 3).isAllPairs());
  }

  @Test
  public void judgesAndCountsTheDecisionsOfTheScores() {
    TrinaryECOCMatrix allPairs = new TrinaryECOCMatrix(1, 3, null);
    // (1,2) says 1, (1,3) says 3, (2,3) says 2
    double[] dscores = {0.5, -2, 1};
    // The second argument is a class index: each row gives 1 where that class wins, -1 where it
    // loses and 0 where it takes no part. For index 2, row (1,3) scores -2, on the -1 side, so
    // class 3 wins; row (2,3) scores 1, so it loses.
    assertArrayEquals(new int[] {1, -1, 0}, allPairs.getBinaryResultsGivenRawScores(dscores, 0));
    assertArrayEquals(new int[] {0, 1, -1}, allPairs.getBinaryResultsGivenRawScores(dscores, 2));
    // Each class wins exactly one of its two pairs, a three-way tie. In the one-vs-rest case
    // below, classes 0 and 2 each still gain one victory, from the negative-scored row of the
    // other class, where they sit on the winning -1 side.
    assertArrayEquals(new int[] {1, 1, 1},
        allPairs.getNumberOfVictoriesPerClassGivenRawScores(dscores));
    // one-vs-rest: the class of the only positive score wins all K
    assertArrayEquals(new int[] {1, 3, 1}, new TrinaryECOCMatrix(0, 3, null)
        .getNumberOfVictoriesPerClassGivenRawScores(new double[] {-1, 2, -0.5}));
  }

  @Test
  public void readsWhatToStringWritesAndGivesWekaRanges() throws Exception {
    File file = tmp.newFile("code.txt");
    Files.write(file.toPath(), new TrinaryECOCMatrix(1, 4, null).toString().getBytes());
    TrinaryECOCMatrix read = new TrinaryECOCMatrix(file.getPath());
    assertEquals(6, read.getNumberOfBinaryClassifiers());
    assertEquals(4, read.getNumberOfClasses());
    // Row 3 counted from 0 is the pair (2,3), {0, 1, -1, 0}, and the ranges come out 1-based: its
    // +1 column is "2" and its zeros are "1,4".
    assertEquals("2", read.getIndicesOfPositiveEntries(3));
    assertEquals("1,4", read.getIndicesOfZeroEntries(3));
    // A one-vs-rest row has no zero entry, so its range is empty.
    assertEquals("", new TrinaryECOCMatrix(0, 3, null).getIndicesOfZeroEntries(0));
  }
}
