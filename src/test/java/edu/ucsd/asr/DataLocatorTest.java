/*
 * Checks parsing of data-locator lines and the reading of a DTL file. The DTL file is built with
 * the TIMIT locator creator from a small directory tree of empty wav files and phn label files,
 * then read back through DatabaseManager and the shared-HMM initializer.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataLocatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Passes only if the runnable throws an Error with exactly this message; other throwables
   * propagate, and a normal return fails the test.
   */
  private static void assertError(String message, Runnable runnable) {
    try {
      runnable.run();
    } catch (Error e) {
      assertEquals(message, e.getMessage());
      return;
    }
    throw new AssertionError("expected: " + message);
  }

  @Test
  public void parsesAndWritesBackALine() {
    // A file name, then label, start and end triples separated by any run of spaces or tabs, then
    // ";" opening the comments; toString collapses the whitespace to single spaces.
    String line = "a/b.wav  h# 0 2400\tsh 2400 3100 ; 3 1 4 ;x";
    DataLocator dataLocator = new DataLocator(DataLocator.Type.LABELS_AND_ENDPOINTS, line);
    assertEquals("a/b.wav", dataLocator.getFileName());
    assertArrayEquals(new String[] {"h#", "sh"}, dataLocator.getAllLabels());
    assertArrayEquals(new int[] {2400, 3100}, dataLocator.getEndpointsFromGivenSegment(1));
    assertEquals("sh", dataLocator.getLabelFromGivenSegment(1));
    assertEquals("3 1 4 ;x", dataLocator.getComments());
    assertEquals("a/b.wav h# 0 2400 sh 2400 3100 ; 3 1 4 ;x", dataLocator.toString());
    // A line with no ";" has null comments, not an empty string.
    assertNull(new DataLocator(DataLocator.Type.LABELS_AND_ENDPOINTS, "c.wav").getComments());
    assertEquals("My Documents/c.wav",
        new DataLocator(DataLocator.Type.JUST_FILE, " My Documents/c.wav ").toString());
    // The trailing "b 1" lacks an end point, so parsing fails on segment 1, counting from 0.
    assertError("Could not parse segment 1 of data locator: c.wav a 0 1 b 1",
        () -> new DataLocator(DataLocator.Type.LABELS_AND_ENDPOINTS, "c.wav a 0 1 b 1"));
  }

  @Test
  public void readsTheDtlFileThatTheTimitCreatorWrites() throws Exception {
    File dir = tmp.getRoot();
    // The wav files can be empty, since only their names and the matching phn files are used.
    LabelsJobs.write(dir, "timit/train/dr1/fcjf0/sa1.wav", "");
    LabelsJobs.write(dir, "timit/train/dr1/fcjf0/sa1.phn", "0 10 h#\n10 20 sh\n");
    LabelsJobs.write(dir, "timit/train/dr1/fcjf0/si648.wav", "");
    LabelsJobs.write(dir, "timit/train/dr1/fcjf0/si648.phn", "0 3 h#\n3 9 ax-h\n9 12 h#\n\n");
    TIMITDataLocatorsFileCreator creator = new TIMITDataLocatorsFileCreator();
    creator.getListOfFilesBelowGivenDirectory(dir + "/timit/train/", "WAV");
    // Dropping the "sa" texts removes sa1, so only si648 reaches the DTL file and a single locator
    // is read.
    creator.excludeTextTypeFromInitialList("sa");
    creator.copyInitialToFinalList();
    creator.compileTableAndAddAllLabelsAndEndpointsUsingPath("PHN", false);
    String dtl = dir + "/out/phones.DTL";
    creator.writeDataLocatorsFile(dtl, "DataLocator.Type = LABELS_AND_ENDPOINTS\nEND_OF_HEADER\n\n");

    DatabaseManager databaseManager = new DatabaseManager(dtl);
    DataLocator dataLocator = databaseManager.getNextDataLocator();
    assertEquals(dir + "/timit/train/dr1/fcjf0/si648.wav", dataLocator.getFileName());
    assertArrayEquals(new int[][] {{0, 3}, {3, 9}, {9, 12}}, dataLocator.getAllEndpoints());
    assertFalse(databaseManager.isThereDataToRead());
    databaseManager.finalizeDataReading();
    // Labels appear in the order they are first seen, and the repeated h# is listed once.
    assertEquals("h# ax-h", new SetOfSharedHMMsInitializer(dtl)
        .getTableWithAllLabelsInTranscription().getAllFirstLabelsAsString());

    // A header without END_OF_HEADER is an Error that names the file.
    LabelsJobs.write(dir, "bad.DTL", "DataLocator.Type = LABELS_AND_ENDPOINTS\n");
    assertError(dir + "/bad.DTL has no line END_OF_HEADER", () -> new DatabaseManager(dir + "/bad.DTL"));
  }
}
