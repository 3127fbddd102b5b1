/*
 * Builds a small TIMIT-like tree of SPHERE wav files with phn, wrd and txt transcriptions. It runs
 * various.CopyTIMITToUniqueDirectory in a separate process through SoundJobs.run and checks which
 * utterances are copied into one flat folder. It also checks that the audio comes out readable by
 * AudioSystem with the same samples and that the transcriptions are copied alongside. Copies are
 * named by joining the speaker path and the sentence with underscores.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.SoundJobs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyTIMITToUniqueDirectoryJobTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** 56 si/sx and 14 sa utterances of SPHERE files: 50 non-sa ones are copied, wav as RIFF WAV. */
  @Test
  public void copiesFiftyUtterancesUnderUniqueNames() throws Exception {
    File dir = folder.getRoot();
    String[] speakers = {"train/dr1/fcjf0", "train/dr1/mdab0", "train/dr2/faem0", "test/dr1/mwbt0",
        "test/dr1/fdac1", "test/dr2/mjsw0", "test/dr2/felc0"};
    // Seven speakers with ten sentences each give 70 utterances, 14 of them sa1 or sa2.
    String[] sentences = {"sa1", "sa2", "si648", "si1027", "si1657", "sx37", "sx127", "sx217", "sx307", "sx397"};
    for (int s = 0; s < speakers.length; s++) {
      File speaker = new File(dir, "TIMIT/" + speakers[s]);
      speaker.mkdirs();
      for (int t = 0; t < sentences.length; t++) {
        short[] samples = new short[160];
        for (int i = 0; i < samples.length; i++) {
          // Each utterance gets its own ramp, starting at 100s+10t and stepping up by one for even
          // speakers and down by one for odd ones. The first and last samples therefore identify
          // the source. The largest value, 849, fits in a short.
          samples[i] = (short) (100 * s + 10 * t + i * (s % 2 == 0 ? 1 : -1));
        }
        SoundJobs.writeSphere(new File(speaker, sentences[t] + ".wav"), samples, 16000, s % 2 == 1);
        for (String extension : new String[] {"phn", "wrd", "txt"}) {
          // The source transcriptions end their lines with CRLF.
          LabelsJobs.write(speaker, sentences[t] + "." + extension, "0 160 " + extension + "\r\n");
        }
      }
    }
    SoundJobs.Result result = SoundJobs.run(dir, "", 120, new String[0],
        "various.CopyTIMITToUniqueDirectory", "TIMIT", "out");
    assertTrue(result.out + result.err, result.ended);
    String[] copied = new File(dir, "out").list();
    // 50 utterances times 4 files (wav, phn, wrd, txt) gives 200 entries.
    assertEquals(200, copied.length);
    assertTrue(Arrays.stream(copied).noneMatch(name -> name.contains("_sa")));
    File wav = new File(dir, "out/" + Arrays.stream(copied).filter(name -> name.endsWith(".wav")).findFirst().get());
    // A name such as train_dr1_fcjf0_si648.wav splits into the three speaker path parts and the
    // sentence, which locate s and t for the expected samples.
    String[] parts = wav.getName().split("_");
    int s = Arrays.asList(speakers).indexOf(parts[0] + "/" + parts[1] + "/" + parts[2]);
    int t = Arrays.asList(sentences).indexOf(parts[3].replace(".wav", ""));
    AudioInputStream stream = AudioSystem.getAudioInputStream(wav);
    assertEquals(16000f, stream.getFormat().getSampleRate(), 0);
    // The byte order is taken from the decoded format, so the sample check holds whichever order
    // the copy uses.
    ByteBuffer bytes = ByteBuffer.wrap(stream.readAllBytes()).order(stream.getFormat().isBigEndian()
        ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    short[] samples = new short[160];
    bytes.asShortBuffer().get(samples);
    assertEquals(100 * s + 10 * t, samples[0]);
    assertEquals(100 * s + 10 * t + 159 * (s % 2 == 0 ? 1 : -1), samples[159]);
    // The copied transcription is expected to end with the platform line separator rather than the
    // source's CRLF.
    assertEquals("0 160 phn" + System.lineSeparator(), LabelsJobs.read(dir, "out/" + wav.getName().replace(".wav", ".phn")));
  }

  /** Fewer than 50 non-sa utterances: all of them are copied and the run ends. */
  @Test
  public void copiesAllOfAFewUtterancesAndEnds() throws Exception {
    File dir = folder.getRoot();
    File speaker = new File(dir, "TIMIT/train/dr1/fcjf0");
    speaker.mkdirs();
    for (String sentence : new String[] {"sa1", "si648", "sx37"}) {
      SoundJobs.writeSphere(new File(speaker, sentence + ".wav"), new short[160], 16000, false);
      for (String extension : new String[] {"phn", "wrd", "txt"}) {
        LabelsJobs.write(speaker, sentence + "." + extension, "0 160 " + extension + "\r\n");
      }
    }
    SoundJobs.Result result = SoundJobs.run(dir, "", 30, new String[0],
        "various.CopyTIMITToUniqueDirectory", "TIMIT", "out");
    assertTrue(result.out + result.err, result.ended);
    // sa1 is excluded, leaving si648 and sx37, each copied with its three transcriptions: 2 × 4 =
    // 8 files.
    assertEquals(8, new File(dir, "out").list().length);
  }
}
