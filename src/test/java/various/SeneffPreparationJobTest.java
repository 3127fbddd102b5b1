/*
 * Runs SeneffPreparation twice as a child process. The first run, with -N 4, converts raw syn and
 * env float files of 492 frames x 40 values into FEA pattern files. Their length is checked
 * against a one-second, 16 kHz wav, which gives (16000 - 512) / 160 + 1 = 97 frames. The second
 * run gets a 96-frame FEA folder and the wav folder, and must pad the pattern to 97 frames.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SeneffPatternGenerator;
import edu.ucsd.asr.SetOfPatterns;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeneffPreparationJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A 16 kHz wav of 16000 samples: 97 frames of 512 samples every 160. */
  private static void writeWav(File file) throws Exception {
    file.getParentFile().mkdirs();
    // This is a 44-byte PCM header followed by 32000 data bytes. The RIFF size is 36 + data, with
    // a 16-byte fmt chunk, mono, 16000 Hz, 32000 bytes per second, 2-byte blocks and 16 bits.
    ByteBuffer b = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000);
    for (int i = 0; i < 16000; i++) {
      b.putShort((short) (1000 * Math.sin(i / 10.0)));
    }
    java.nio.file.Files.write(file.toPath(), b.array());
  }

  @Test
  public void convertsSynchronyOutputAndFixesFrameCounts() throws Exception {
    File dir = tmp.getRoot();
    writeWav(new File(dir, "g:/databases/timit/test/sa1.wav"));
    for (String ext : new String[] {"syn", "env"}) {
      File raw = new File(dir, "g:/newsimuls/timit/features/seneff" + ext + "40s32/test/sa1." + ext);
      raw.getParentFile().mkdirs();
      // The floats are written little-endian. i / 40 is integer division, so every value of raw
      // frame f equals f.
      ByteBuffer b = ByteBuffer.allocate(492 * 40 * 4).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < 492 * 40; i++) {
        b.putFloat(i / 40);
      }
      java.nio.file.Files.write(raw.toPath(), b.array());
    }
    LabelsJobs.run(dir, "various.SeneffPreparation", "-N", "4");
    Pattern pattern = new SetOfPatterns(new File(dir, "g:/newsimuls/timit/features/seneffsyn40s32/test/sa1.FEA").getPath()).getPattern(0);
    // 5 * 97 frames kept, after dropping the first 4
    assertEquals(485, pattern.getNumOfFrames());
    // The first kept frame holds the value 4, which shows that raw frames 0 to 3 were dropped.
    assertEquals(4, pattern.getParameters()[0][39], 0);

    // a sentence one frame shorter than its wav gets its last frame repeated
    SetOfPatterns shortSet = new SetOfPatterns(new SeneffPatternGenerator(160, 16000, 40));
    shortSet.addPattern(new Pattern(new float[96][40]));
    new File(dir, "short").mkdir();
    shortSet.writeToFile(new File(dir, "short/sa1.FEA").getPath(), "sa1.wav", "sentence");
    // The folder and wav directory arguments aim this run at short/ instead of the fixed paths
    // used by the first run.
    String out = LabelsJobs.run(dir, "various.SeneffPreparation", "-N", "7", "short", "g:/databases/timit/test");
    assertTrue(out, out.contains("ADD short"));
    // The 96-frame pattern now has 97 frames, the same count as its wav.
    assertEquals(97, new SetOfPatterns(new File(dir, "short/sa1.FEA").getPath()).getPattern(0).getNumOfFrames());
  }
}
