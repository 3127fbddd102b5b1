/*
 * Tests audio reading and writing. It covers parsing of a SPHERE header and the AudioFormat
 * derived from it, and reading samples from SPHERE files in both byte orders and from a RIFF WAV.
 * It ends with a write-then-read round trip through AudioFileWriter that clips values to 16 bits.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioFileReaderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Header fields, a string value with blanks, and the byte order "10" (big-endian). */
  @Test
  public void parsesSphereHeader() {
    // The second line gives header_size, and each later field is a name, a type tag and a value.
    Properties header = AudioFileReader.parseSphereHeader("NIST_1A\n   1024\nprompt -s11 two  words\n"
        + "sample_rate -i 16000\nsample_byte_format -s2 10\nsample_n_bytes -i 2\nend_head\nnot_read -i 3\n");
    assertEquals("1024", header.getProperty("header_size"));
    assertEquals("two  words", header.getProperty("prompt"));
    // Fields after end_head are not read.
    assertEquals(null, header.getProperty("not_read"));
    AudioFormat format = AudioFileReader.getSphereAudioFormat(header);
    assertEquals(16000f, format.getSampleRate(), 0);
    // Two bytes per sample give 16 bits.
    assertEquals(16, format.getSampleSizeInBits());
    assertEquals(1, format.getChannels());
    assertTrue(format.isBigEndian());
  }

  /** SPHERE files in both byte orders give the same samples; sample_count cuts trailing bytes; RIFF WAV is read too. */
  @Test
  public void readsSphereAndWavSamples() throws Exception {
    short[] samples = {0, 1, -2, 300, -32768, 32767};
    // Kept as ints, since getAudioDataAsIntegers returns int[]; the values include both 16-bit
    // extremes.
    int[] expected = {0, 1, -2, 300, -32768, 32767};
    File little = SoundJobs.writeSphere(folder.newFile("a.wav"), samples, 16000, false);
    File big = SoundJobs.writeSphere(folder.newFile("b.wav"), samples, 16000, true);
    // The two appended bytes 9, 9 would form a seventh sample if they were read.
    Files.write(little.toPath(), new byte[] {9, 9}, java.nio.file.StandardOpenOption.APPEND);
    assertArrayEquals(expected, new Audio(little.getPath()).getAudioDataAsIntegers());
    assertArrayEquals(expected, new Audio(big.getPath()).getAudioDataAsIntegers());
    File riff = SoundJobs.writeWav(folder.newFile("c.wav"), expected, 8000);
    assertArrayEquals(expected, new Audio(riff.getPath()).getAudioDataAsIntegers());
  }

  /** Samples written by AudioFileWriter read back the same, as do values clipped by Audio(int[]). */
  @Test
  public void writesRiffWav() throws Exception {
    AudioFormat format = new AudioFormat(8000f, 16, 1, true, true);
    File file = new File(folder.getRoot(), "w.wav");
    // The format is 8 kHz, 16-bit, mono, signed and big-endian. 40000 and -40000 lie outside the
    // 16-bit range and read back as 32767 and -32768.
    AudioFileWriter.writeAudioFile(new Audio(new int[] {5, -5, 40000, -40000}, format), file.getPath());
    assertArrayEquals(new int[] {5, -5, 32767, -32768}, new Audio(file.getPath()).getAudioDataAsIntegers());
  }
}
