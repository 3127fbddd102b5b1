package examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.EngineStates;
import edu.ucsd.asr.SoundJobs;
import edu.ucsd.asr.SpeechCaptureWithSilenceDetection;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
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

  /**
   * From chunk 26 on, two chunks of a tone alternate with two of faint noise, so no five speech
   * chunks come in a row: the word buffer (100 chunks) fills while the begin of the word is still
   * searched, and the capture keeps going until Stop gives the 98 chunks it holds.
   */
  @Test(timeout = 10000)
  public void intermittentSpeechThatFillsTheBufferStillStopsWithStop() throws Exception {
    Random random = new Random(1);
    int[] x = new int[(26 + 160) * 160];
    for (int i = 0; i < x.length; i++) {
      x[i] = (int) Math.round(30 * random.nextGaussian());
    }
    for (int nchunk = 26; nchunk < 26 + 160; nchunk += 4) {
      for (int i = nchunk * 160; i < (nchunk + 2) * 160; i++) {
        x[i] = (int) (3000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
      }
    }
    File wav = SoundJobs.writeWav(new File(folder.getRoot(), "intermittent.wav"), x, 8000);
    System.setProperty("soundcard.capture", wav.getPath());
    try {
      EngineStates engineStates = new EngineStates();
      SpeechCaptureWithSilenceDetection speechCapture = new SpeechCaptureWithSilenceDetection(new int[16000], 160,
          new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000f, 16, 1, 2, 8000f, false), engineStates);
      engineStates.pressRecordButton();
      while (speechCapture.getNumberOfCurrentlyValidChunks() < 98) {
        Thread.sleep(10);
      }
      Thread.sleep(100);
      engineStates.pressStopButton();
      engineStates.waitForState(EngineStates.State.SPEECH_CAPTURED);
      assertEquals(98, speechCapture.getNumberOfCurrentlyValidChunks());
    } finally {
      System.clearProperty("soundcard.capture");
    }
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
