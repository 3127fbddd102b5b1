/*
 * Writes small FEA files with a CRLF text header and a binary body, then runs
 * various.ConvertToNewFeaturesFileFormat over a folder tree. It checks which files are converted,
 * that the originals are kept under renamed names, and the layout of the converted file.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertToNewFeaturesFileFormatJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final byte[] BODY = {0x3f, (byte) 0x80, 0, 0};

  /**
   * Builds a file with one pattern of one dimension whose PatternGenerator.Type is the given type.
   * The body bytes are appended only after the header text is written.
   */
  private void writeFea(File dir, String name, String type) throws Exception {
    File file = LabelsJobs.write(dir, name, "PatternGenerator.Type=" + type + "\r\nSetOfPatterns.nnumberOfPatterns=1\r\n"
        + "SetOfPatterns.nspaceDimension=1\r\nEND_OF_HEADER\r\n");
    Files.write(file.toPath(), BODY, java.nio.file.StandardOpenOption.APPEND);
  }

  @Test
  public void convertsOnlyTheOldFilesAndKeepsTheOriginals() throws Exception {
    File dir = tmp.getRoot();
    writeFea(dir, "fea/a.FEA", "EMPTY");
    writeFea(dir, "fea/sub/b.FEA", "SOMETHING");
    // Subfolders are searched too: b.FEA under sub is found but skipped because its type is not
    // EMPTY, and the count of 2 covers both files.
    String out = LabelsJobs.run(dir, "various.ConvertToNewFeaturesFileFormat", "fea", "FEA");
    assertEquals("Converted fea/a.FEA\nSkipped fea/sub/b.FEA because does not use old format\nFound 2 files.\n", out);
    assertTrue(new File(dir, "fea/a.OLD").isFile());
    // The converted file has a 2048-byte header region, whose type now reads ALIEN, followed by 12
    // bytes that read back as three floats, each equal to 1.
    byte[] converted = Files.readAllBytes(new File(dir, "fea/a.FEA").toPath());
    assertEquals(2048 + 12, converted.length);
    assertTrue(new String(converted, 0, 2048).startsWith("PatternGenerator.Type=ALIEN\r\n"));
    DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "fea/a.FEA")));
    in.skipBytes(2048);
    assertEquals(1f, in.readFloat(), 0);
    assertEquals(1f, in.readFloat(), 0);
    assertEquals(1f, in.readFloat(), 0);
    in.close();
  }

  /** A file that cannot be renamed to its OLD name stays as it was. */
  @Test
  public void keepsAFileThatCannotBeRenamed() throws Exception {
    File dir = tmp.getRoot();
    writeFea(dir, "fea/a.FEA", "EMPTY");
    byte[] original = Files.readAllBytes(new File(dir, "fea/a.FEA").toPath());
    // Writing a file inside a.OLD makes a.OLD a directory, which takes the name the original would
    // be renamed to.
    LabelsJobs.write(dir, "fea/a.OLD/x", "in the way");
    LabelsJobs.run(dir, "various.ConvertToNewFeaturesFileFormat", "fea", "FEA");
    assertTrue(java.util.Arrays.equals(original, Files.readAllBytes(new File(dir, "fea/a.FEA").toPath())));
  }
}
