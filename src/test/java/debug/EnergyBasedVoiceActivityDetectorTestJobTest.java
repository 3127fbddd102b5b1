/*
 * Writes the synthetic two-word signal as an 8 kHz WAV that the capture property points to. It
 * then runs debug.EnergyBasedVoiceActivityDetectorTest with three blank input lines. The checks
 * cover the console log of the word searches, an empty error stream, and the size of the played
 * file.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.SoundJobs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnergyBasedVoiceActivityDetectorTestJobTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The two words of the capture file are found, plotted through Octave and played; then 298 empty searches. */
  @Test
  public void findsAndPlaysBothWords() throws Exception {
    File dir = folder.getRoot();
    SoundJobs.writeWav(new File(dir, "words.wav"), SoundJobs.twoWords(), 8000);
    SoundJobs.Result result = SoundJobs.run(dir, "\n\n\n", 120,
        new String[] {"soundcard.capture=words.wav", "soundcard.playback=played.raw"},
        "debug.EnergyBasedVoiceActivityDetectorTest");
    // Both streams form the failure message, so a failure shows everything the program printed.
    assertTrue(result.out + result.err, result.ended);
    assertTrue(result.out, result.out.contains("searching word for the time number = 1\n"
        + "nspeechWithoutSilence.length = 4800\nplaying...\n"));
    assertTrue(result.out, result.out.contains("searching word for the time number = 2\n"
        + "nspeechWithoutSilence.length = 3200\nplaying...\n"));
    assertTrue(result.out.contains("searching word for the time number = 300\n"));
    assertEquals(result.err, "", result.err);
    // The played file holds 16-bit samples of 2 bytes each: 2 * (4800 + 3200) = 16000 bytes. The
    // later searches add nothing to it.
    assertEquals(2 * (4800 + 3200), new File(dir, "played.raw").length());
  }
}
