/*
 * Checks DirectoryTree listing below a root, filtering by extension, by whole file name, or by
 * directories only. Results come back sorted by path, and a search that finds nothing returns
 * null.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTreeTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void matchesExtensionsWholeNamesAndSubdirectories() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "r/b/x.WAV", "");
    LabelsJobs.write(dir, "r/a/y.wav", "");
    LabelsJobs.write(dir, "r/a/wav", "");
    LabelsJobs.write(dir, "r/a/hmms.txt", "");
    LabelsJobs.write(dir, "r/hmms.txt.bak", "");
    String root = dir + "/r";
    // Extension matching ignores case, and the file named just "wav" has no extension, so it is
    // left out.
    assertArrayEquals(new String[] {root + "/a/y.wav", root + "/b/x.WAV"},
        new DirectoryTree(root, "wav").getFilesAsStrings());
    // With the whole-name flag, hmms.txt.bak does not match, and a trailing slash on the root
    // gives no doubled separator.
    assertArrayEquals(new String[] {root + "/a/hmms.txt"}, new DirectoryTree(root + "/", "hmms.txt", true).getFilesAsStrings());
    assertArrayEquals(new String[] {root + "/a", root + "/b"}, new DirectoryTree(root, true).getFilesAsStrings());
    // Without a filter, all five files count.
    assertEquals(5, new DirectoryTree(root).getFiles().size());
    assertNull(new DirectoryTree(root, "mfc").getFilesAsStrings());
    DirectoryTree tree = new DirectoryTree(root, "txt");
    assertEquals(root + "/a/hmms.txt", tree.nextFile());
    // nextFile walks the same list and returns null once it is used up.
    assertNull(tree.nextFile());
  }
}
