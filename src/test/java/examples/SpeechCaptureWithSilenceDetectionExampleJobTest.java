package examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.SoundJobs;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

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
    assertArrayEquals(slice(words, 26 * 160, 5440), samples(new File(dir, "word.wav")));
  }

  /**
   * After 21 s of faint noise the chunk counter wraps at chunk 1000 (20 s); a burst at 21 s
   * (chunk 1050, counted 50 after the wrap) is still captured.
   */
  @Test
  public void capturesAWordAfterTheChunkCounterWraps() throws Exception {
    File dir = folder.getRoot();
    int[] burst = Arrays.copyOfRange(SoundJobs.twoWords(), 4000, 8800);
    Random random = new Random(1);
    int[] x = new int[21 * 8000 + burst.length + 12000];
    for (int i = 0; i < x.length; i++) {
      x[i] = (int) Math.round(30 * random.nextGaussian());
    }
    System.arraycopy(burst, 0, x, 21 * 8000, burst.length);
    SoundJobs.writeWav(new File(dir, "in.wav"), x, 8000);
    SoundJobs.Result result = SoundJobs.run(dir, "", 60, new String[] {"soundcard.capture=in.wav"},
        "examples.SpeechCaptureWithSilenceDetectionExample", "out.wav");
    assertTrue(result.out + result.err, result.out.contains("Word: chunks 50 to 84 (5600 samples)"));
    assertArrayEquals(slice(x, 21 * 8000, 5600), samples(new File(dir, "out.wav")));
  }

  private static short[] slice(int[] x, int nstart, int nlength) {
    short[] s = new short[nlength];
    for (int i = 0; i < nlength; i++) {
      s[i] = (short) x[nstart + i];
    }
    return s;
  }

  private static short[] samples(File wav) throws Exception {
    byte[] bytes = AudioSystem.getAudioInputStream(wav).readAllBytes();
    short[] s = new short[bytes.length / 2];
    java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
    return s;
  }
}
