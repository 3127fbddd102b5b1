/*
 * Checks the static path helpers on mixed forward and back slashes. Extensions and file names are
 * taken only from the part after the last separator of either kind.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNamesAndDirectoriesTest {

  @Test
  public void extensionsBelongToTheLastPartOfThePath() {
    // The dot in the directory name "d.v1" is not an extension, so a name without one just gets
    // ".FEA" appended.
    assertEquals("d.v1/x.FEA", FileNamesAndDirectories.substituteExtension("d.v1/x.wav", "FEA"));
    assertEquals("d.v1\\x.FEA", FileNamesAndDirectories.substituteExtension("d.v1\\x", "FEA"));
    assertEquals("d.v1/x", FileNamesAndDirectories.deleteExtension("d.v1/x"));
  }

  @Test
  public void pathsSplitOnBothSeparators() {
    assertEquals("x.wav", FileNamesAndDirectories.getFileNameFromPath("c:\\a/b\\x.wav"));
    // The directory part keeps its trailing separator and its mix of slashes.
    assertEquals("c:\\a/b\\", FileNamesAndDirectories.getPathFromFileName("c:\\a/b\\x.wav"));
    // getParent turns back slashes into forward ones and drops the trailing separator; a name with
    // no separator has no parent.
    assertEquals("c:/a", FileNamesAndDirectories.getParent("c:\\a\\b\\"));
    assertNull(FileNamesAndDirectories.getParent("x"));
    // Exactly one separator is left at the join, whether it came from the first or the second
    // part.
    assertEquals("a/b/c", FileNamesAndDirectories.concatenateTwoPaths("a/b", "/c"));
    assertEquals("a\\b\\c", FileNamesAndDirectories.concatenateTwoPaths("a\\b\\", "c"));
    assertEquals("/abs/f", FileNamesAndDirectories.getAbsolutePath("/abs/f", "d"));
    assertEquals("d/f", FileNamesAndDirectories.getAbsolutePath("f", "d"));
    // Returns null when the text to replace ("train") does not occur.
    assertNull(FileNamesAndDirectories.replacePartOfString("a_test", "train", "test"));
  }
}
