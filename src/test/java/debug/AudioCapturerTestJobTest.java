/*
 * Runs debug.AudioCapturerTest end to end in a temporary folder and checks what it leaves there.
 * The setup is a copied run.bat, two list files, one data file that exists (a.wav), and a
 * synthetic two-word signal saved as an 8 kHz WAV for the capture property to read. Afterwards the
 * per-pair log files and the samples written to the playback file are compared with expected
 * values.
 */
package debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.SoundJobs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioCapturerTestJobTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** run.bat runs for the first two list pairs; four 3-second captures are played six times louder. */
  @Test
  public void runsTheScriptThenCapturesAndPlays() throws Exception {
    File dir = folder.getRoot();
    Files.copy(new File("stubs/bin/run.bat").toPath(), new File(dir, "run.bat").toPath(),
        StandardCopyOption.COPY_ATTRIBUTES);
    LabelsJobs.write(dir, "train.txt", "a.wav\nb.wav\nc.wav\n");
    LabelsJobs.write(dir, "test.txt", "a.tst\nb.tst\nc.tst\n");
    LabelsJobs.write(dir, "a.wav", "");
    // These samples are both written for capture and used below as the reference for the expected
    // playback.
    int[] words = SoundJobs.twoWords();
    SoundJobs.writeWav(new File(dir, "words.wav"), words, 8000);
    SoundJobs.Result result = SoundJobs.run(dir, "", 120,
        new String[] {"soundcard.capture=words.wav", "soundcard.playback=played.raw"},
        "debug.AudioCapturerTest", "train.txt", "test.txt", "2");
    assertEquals("a.wav found\na.tst missing\n", LabelsJobs.read(dir, "a.log"));
    assertEquals("b.wav missing\nb.tst missing\n", LabelsJobs.read(dir, "b.log"));
    // The last argument limits the run to two pairs, so the third entries of both lists produce no
    // c.log.
    assertEquals(false, new File(dir, "c.log").exists());
    short[] played = SoundJobs.readRaw(new File(dir, "played.raw"));
    // 3 seconds at 8000 Hz is 24000 samples per capture, and four captures give 96000.
    assertEquals(4 * 24000, played.length);
    short[] expected = new short[24000];
    for (int i = 0; i < expected.length; i++) {
      // Each sample is scaled by 6 and clamped to the 16-bit range; for example 6000 becomes 36000
      // and is cut to 32767.
      expected[i] = (short) Math.max(-32768, Math.min(32767, 6 * words[i]));
    }
    // Only the first two captures are compared, and both must equal the scaled start of the
    // capture file.
    assertArrayEquals(expected, Arrays.copyOfRange(played, 0, 24000));
    assertArrayEquals(expected, Arrays.copyOfRange(played, 24000, 48000));
  }
}
