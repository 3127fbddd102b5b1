package edu.ucsd.asr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Helpers of the sound and Matlab job tests: made signals, WAV and SPHERE files, child runs. */
public final class SoundJobs {

  private SoundJobs() {
  }

  /** Standard output and error output of a child run, and whether it ended in time. */
  public static final class Result {
    public final String out;
    public final String err;
    public final boolean ended;

    Result(String out, String err, boolean ended) {
      this.out = out;
      this.err = err;
      this.ended = ended;
    }
  }

  /**
   * 8 kHz: 0.5 s of faint noise, a voiced-like word of 4800 samples, 0.7 s of noise, a word of
   * 3200 samples, 1 s of noise.
   */
  public static int[] twoWords() {
    Random random = new Random(1);
    int[][] parts = {noise(4000, random), word(4800, 140), noise(5600, random), word(3200, 200),
        noise(8000, random)};
    int[] x = new int[0];
    for (int[] part : parts) {
      int n = x.length;
      x = Arrays.copyOf(x, n + part.length);
      System.arraycopy(part, 0, x, n, part.length);
    }
    return x;
  }

  private static int[] noise(int n, Random random) {
    int[] x = new int[n];
    for (int i = 0; i < n; i++) {
      x[i] = (int) Math.round(30 * random.nextGaussian());
    }
    return x;
  }

  /** Harmonics of a gliding pitch under a rising and falling envelope. */
  private static int[] word(int n, double f0) {
    int[] x = new int[n];
    double phase = 0;
    for (int i = 0; i < n; i++) {
      phase += 2 * Math.PI * f0 * (1 + 0.2 * i / n) / 8000;
      double s = 0;
      for (int k = 1; k < 8; k++) {
        s += Math.sin(k * phase) / k;
      }
      x[i] = (int) Math.round(6000 * Math.sqrt(Math.sin(Math.PI * i / n)) * s);
    }
    return x;
  }

  /** Writes 16 bit little-endian mono samples as a RIFF WAV file. */
  public static File writeWav(File file, int[] samples, float rate) throws IOException {
    ByteBuffer bytes = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
    for (int sample : samples) {
      bytes.putShort((short) sample);
    }
    AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format,
        samples.length), AudioFileFormat.Type.WAVE, file);
    return file;
  }

  /** Writes 16 bit mono samples as a NIST SPHERE file with a 1024-byte header. */
  public static File writeSphere(File file, short[] samples, int rate, boolean bigEndian)
      throws IOException {
    String header = "NIST_1A\n   1024\ndatabase_id -s5 TIMIT\nchannel_count -i 1\nsample_count -i "
        + samples.length + "\nsample_rate -i " + rate + "\nsample_n_bytes -i 2\n"
        + "sample_byte_format -s2 " + (bigEndian ? "10" : "01") + "\nsample_sig_bits -i 16\nend_head\n";
    ByteBuffer bytes = ByteBuffer.allocate(1024 + 2 * samples.length);
    bytes.put(Arrays.copyOf(header.getBytes(StandardCharsets.US_ASCII), 1024));
    bytes.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    for (short sample : samples) {
      bytes.putShort(sample);
    }
    Files.write(file.toPath(), bytes.array());
    return file;
  }

  /** The 16 bit little-endian samples of a raw file, such as the stand-in playback file. */
  public static short[] readRaw(File file) throws IOException {
    ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    short[] samples = new short[bytes.capacity() / 2];
    bytes.asShortBuffer().get(samples);
    return samples;
  }

  /**
   * Runs a main as a child java process in the folder with the system properties given as
   * "name=value" before the class name; feeds it the input and waits at most the given seconds,
   * then ends it.
   */
  public static Result run(File dir, String input, int seconds, String[] properties,
      String program, String... args) throws Exception {
    ProcessBuilder builder = LabelsJobs.command(dir, program, args);
    for (int i = 0; i < properties.length; i++) {
      builder.command().add(3 + i, "-D" + properties[i]);
    }
    File out = File.createTempFile("out", ".txt");
    File err = File.createTempFile("err", ".txt");
    Process process = builder.redirectErrorStream(false).redirectOutput(out).redirectError(err).start();
    try (OutputStream stdin = process.getOutputStream()) {
      stdin.write(input.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      // the program ended without reading all its input
    }
    boolean ended = process.waitFor(seconds, TimeUnit.SECONDS);
    if (!ended) {
      process.destroyForcibly().waitFor();
    }
    Result result = new Result(new String(Files.readAllBytes(out.toPath())),
        new String(Files.readAllBytes(err.toPath())), ended);
    out.delete();
    err.delete();
    return result;
  }
}
