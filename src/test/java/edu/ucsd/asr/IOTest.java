/*
 * Checks the IO helpers: readers return null on a missing file, lines split on both CRLF and LF,
 * and byte comparison of files before and after rewriting with the system line separator.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readersGiveNullOnAMissingFile() {
    String missing = tmp.getRoot() + "/missing.txt";
    assertNull(IO.readArrayOfStringsFromFile(missing));
    assertNull(IO.readVectorOfStringsFromFile(missing));
    assertNull(IO.readTextFiletoString(missing));
    assertNull(IO.openBufferedReader(missing));
    // A missing file does not even compare equal to itself.
    assertFalse(IO.areFilesTheSame(missing, missing));
  }

  @Test
  public void readsLinesAndComparesBytes() throws Exception {
    File a = LabelsJobs.write(tmp.getRoot(), "a.txt", "one\r\n\ntwo");
    File b = LabelsJobs.write(tmp.getRoot(), "b.txt", "one\n\ntwo\n");
    // Both CRLF and LF end a line, the empty middle line is kept, and no empty line is added after
    // the last one.
    assertArrayEquals(new String[] {"one", "", "two"}, IO.readArrayOfStringsFromFile(a.getPath()));
    assertFalse(IO.areFilesTheSame(a.getPath(), b.getPath()));
    IO.rewriteTextFileUsingSystemLineSeparator(a.getPath());
    // This equality holds only where the system line separator is "\n" and the rewrite ends the
    // last line with it, as b.txt does.
    assertTrue(IO.areFilesTheSame(a.getPath(), b.getPath()));
  }
}
