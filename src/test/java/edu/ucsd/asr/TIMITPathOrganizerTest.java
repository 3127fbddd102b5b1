/*
 * Checks how the TIMIT and TIDIGITS path organizers read file paths. A TIMIT path is split into
 * its folders and file name, flattened into an underscore-joined unique name that can be read
 * back, and asked for its text type and core-test membership; malformed paths are rejected. A
 * TIDIGITS name yields its digits both as single characters and as labels of the digit table.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TIMITPathOrganizerTest {

  @Test
  public void interpretsAPathAndItsUniqueName() {
    TIMITPathOrganizer path = new TIMITPathOrganizer("d:\\timit\\TEST\\DR1\\FELC0\\SI1386.WAV");
    assertTrue(path.isPathOk());
    assertEquals("si", path.getTextType());
    assertTrue(path.isTIMITCoreTestFile());
    assertEquals("TEST_DR1_FELC0_SI1386.WAV", path.getUniqueName());
    // The "out/" folder in front shows that the unique name alone is enough to rebuild the TIMIT
    // part of the path, which toString gives with forward slashes.
    TIMITPathOrganizer unique = new TIMITPathOrganizer("out/" + path.getUniqueName());
    assertTrue(unique.isPathOk());
    assertEquals("TEST/DR1/FELC0/SI1386.WAV", unique.toString());

    // The same organizer reinterprets a lowercase path; an sa sentence is not a core test file.
    path.interpretTIMITFilePath("timit/test/dr1/felc0/sa1.wav");
    assertEquals("sa", path.getTextType());
    assertFalse(path.isTIMITCoreTestFile());
    assertFalse(new TIMITPathOrganizer("timit/test/dr1/faks0/si943.wav").isTIMITCoreTestFile());
    assertFalse(new TIMITPathOrganizer("timit/train/dr1/felc0/si1386.wav").isTIMITCoreTestFile());
    // A path whose region folder is dr9 is rejected, as is a bare file name with no TIMIT folders.
    assertFalse(new TIMITPathOrganizer("timit/test/dr9/felc0/si1386.wav").isPathOk());
    assertFalse(new TIMITPathOrganizer("si1386.wav").isPathOk());
  }

  @Test
  public void readsTheDigitsOfATidigitsName() {
    TIDigitsPathOrganizer digits = new TIDigitsPathOrganizer("tidigits\\test\\man\\ae\\3O5ZA.WAV");
    // The trailing letter A is not read as a digit, and the letter digits come back lower-cased.
    assertArrayEquals(new String[] {"3", "o", "5", "z"}, digits.getDigits());
    assertArrayEquals(new String[] {"three", "oh", "five", "zero"}, digits.getDigitsAsInTableOfLabels());
    // A bad name ends construction with an Error whose message is checked; the AssertionError
    // thrown when nothing fails is itself an Error, so it is caught too and its different message
    // makes the test fail.
    try {
      new TIDigitsPathOrganizer("man/ae/3x5a.wav");
      throw new AssertionError("not a TIDIGITS name");
    } catch (Error e) {
      assertEquals("man/ae/3x5a.wav is not the name of a TIDIGITS file", e.getMessage());
    }
  }
}
