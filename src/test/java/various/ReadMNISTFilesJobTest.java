/*
 * Writes tiny MNIST test files in the IDX layout: big-endian ints from DataOutputStream, with a
 * magic number, the count, then the rows and columns for images, followed by one byte per label or
 * pixel. It holds two images labelled 8 and 3. ReadMNISTFiles then resizes them through Octave and
 * writes an 8-vs-rest ARFF to standard error, and the test checks its header and the last two data
 * lines.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.SoundJobs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadMNISTFilesJobTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Two 28 x 28 images (value 9 * row, then 9 * column) resized by Octave to 16 x 16. */
  @Test
  public void writesTheResizedImagesAsARFF() throws Exception {
    File dir = folder.getRoot();
    try (DataOutputStream labels = new DataOutputStream(new FileOutputStream(new File(dir, "t10k-labels.idx1-ubyte")));
        DataOutputStream images = new DataOutputStream(new FileOutputStream(new File(dir, "t10k-images.idx3-ubyte")))) {
      // 2049 and 2051 are the IDX magic numbers of the label and image files.
      labels.writeInt(2049);
      labels.writeInt(2);
      labels.write(new byte[] {8, 3});
      images.writeInt(2051);
      images.writeInt(2);
      images.writeInt(28);
      images.writeInt(28);
      for (int image = 0; image < 2; image++) {
        for (int row = 0; row < 28; row++) {
          for (int column = 0; column < 28; column++) {
            // write(int) stores the low byte. The largest value, 9 * 27 = 243, still fits in an
            // unsigned byte.
            images.write(9 * (image == 0 ? row : column));
          }
        }
      }
    }
    SoundJobs.Result result = SoundJobs.run(dir, "", 120, new String[0], "various.ReadMNISTFiles");
    String[] lines = result.err.split("\n");
    assertEquals(result.err, "@relation MNIST_Test_8vsrest", lines[0]);
    assertTrue(result.err.contains("@attribute pixel_256 integer\n@attribute 8-vs-rest {0,1}\n\n@data\n"));
    // Nearest neighbour keeps rows and columns 1,3,5,7,8,10,12,14,15,17,19,21,22,24,26,28.
    String kept = "0.0,18.0,36.0,54.0,63.0,81.0,99.0,117.0,126.0,144.0,162.0,180.0,189.0,207.0,225.0,243.0,";
    StringBuilder first = new StringBuilder();
    StringBuilder second = new StringBuilder();
    // Pixels run row by row. The first image varies by row, so each kept value appears 16 times in
    // a row. The second varies by column, so every row repeats the whole kept list.
    for (String value : kept.split(",")) {
      second.append(kept);
      for (int i = 0; i < 16; i++) {
        first.append(value + ",");
      }
    }
    // Label 8 gives class 1 and label 3 gives class 0, and the instances stay in file order.
    assertEquals(first + "1", lines[lines.length - 2]);
    assertEquals(second + "0", lines[lines.length - 1]);
  }
}
