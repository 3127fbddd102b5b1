package examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.SoundJobs;

import java.io.File;

import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpeechCaptureWithSilenceDetectionExampleJobTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The first word (samples 4000 to 8799, chunks 25 to 54 of 160 samples) is kept from the first
   * pair of chunks both judged speech (26, 27) to the end of the 5-chunk hangover (59).
   */
  @Test
  public void capturesTheFirstWord() throws Exception {
    File dir = folder.getRoot();
    int[] words = SoundJobs.twoWords();
    SoundJobs.writeWav(new File(dir, "words.wav"), words, 8000);
    SoundJobs.Result result = SoundJobs.run(dir, "", 60, new String[] {"soundcard.capture=words.wav"},
        "examples.SpeechCaptureWithSilenceDetectionExample", "word.wav");
    assertTrue(result.out + result.err, result.out.contains("Word: chunks 26 to 59 (5440 samples), begin marked at chunk 26"));
    byte[] bytes = AudioSystem.getAudioInputStream(new File(dir, "word.wav")).readAllBytes();
    short[] word = new short[bytes.length / 2];
    java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(word);
    short[] expected = new short[5440];
    for (int i = 0; i < expected.length; i++) {
      expected[i] = (short) words[26 * 160 + i];
    }
    assertArrayEquals(expected, word);
  }
}
