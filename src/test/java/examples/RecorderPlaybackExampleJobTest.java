/*
 * Runs RecorderPlaybackExample in a child process whose sound card reads a WAV file and writes
 * playback to a raw file. It checks the printed audio format and byte counts, and that the played
 * bytes equal the input samples in big-endian order.
 */
package examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.SoundJobs;

import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecorderPlaybackExampleJobTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The applet in its frame records 5 seconds (big-endian) from the capture file and plays them. */
  @Test
  public void recordsAndPlaysBack() throws Exception {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    File dir = folder.getRoot();
    // The same two-word samples are written as the capture file and later rebuilt as the expected
    // playback.
    int[] words = SoundJobs.twoWords();
    SoundJobs.writeWav(new File(dir, "words.wav"), words, 8000);
    // The frame stays open as in a browser: the run is ended after 10 seconds.
    SoundJobs.Result result = SoundJobs.run(dir, "", 10,
        new String[] {"soundcard.capture=words.wav", "soundcard.playback=played.raw"},
        "examples.RecorderPlaybackExample");
    // Bytes read are two per input sample, as the format has 2 bytes per frame.
    assertTrue(result.out + result.err, result.out.contains("Audio format = PCM_SIGNED 8000.0 Hz, 16 bit, mono, 2 bytes/frame, big-endian\n"
        + "Recording... (speak something)\n" + 2 * words.length + " bytes read.\n"
        + "Playing... (turn on the speakers)\n80000 bytes wrote.\nEnd.\n"));
    byte[] played = java.nio.file.Files.readAllBytes(new File(dir, "played.raw").toPath());
    // 5 s × 8000 samples/s × 2 bytes = 80000 bytes played; positions past the input samples stay
    // zero.
    byte[] expected = new byte[80000];
    for (int i = 0; i < words.length; i++) {
      // Big-endian: high byte first; e.g. 300 (0x012C) gives 0x01 then 0x2C.
      expected[2 * i] = (byte) (words[i] >> 8);
      expected[2 * i + 1] = (byte) words[i];
    }
    assertArrayEquals(expected, played);
  }
}
