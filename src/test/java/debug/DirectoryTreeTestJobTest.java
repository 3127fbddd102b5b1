/*
 * Creates one speaker folder below the temporary folder, holding a two-sample SPHERE file and its
 * phone file, and runs debug.DirectoryTreeTest there. It checks that besta.txt lists exactly those
 * two relative paths.
 */
package debug;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.SoundJobs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTreeTestJobTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The files under d:/smalltimit2 are listed in besta.txt; the program exits before its playback part. */
  @Test
  public void listsTheTree() throws Exception {
    File dir = folder.getRoot();
    // The drive-style path is joined to the temporary folder, so it becomes nested folders inside
    // it.
    File speaker = new File(dir, "d:/smalltimit2/dr1/fcjf0");
    speaker.mkdirs();
    SoundJobs.writeSphere(new File(speaker, "sa1.wav"), new short[] {1, 2}, 16000, false);
    LabelsJobs.write(speaker, "sa1.phn", "0 2 h#\n");
    SoundJobs.run(dir, "", 60, new String[0], "debug.DirectoryTreeTest");
    List<String> lines = Files.readAllLines(new File(dir, "besta.txt").toPath());
    // Sorted before comparing, because the order in which files are listed is not fixed.
    lines.sort(null);
    assertEquals(Arrays.asList("d:/smalltimit2/dr1/fcjf0/sa1.phn", "d:/smalltimit2/dr1/fcjf0/sa1.wav"), lines);
  }
}
