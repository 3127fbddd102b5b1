package various;

import edu.ucsd.asr.HTKInterfacer;

import java.io.File;
import java.util.Random;

/** Helper of the speaker job tests: HTK feature files of Gaussian frames. */
final class SpeakerJobs {

  private SpeakerJobs() {
  }

  /** Writes dir/name, an HTK file of n frames of 4 values drawn from N(mean, 1), and returns it. */
  static String features(File dir, String name, int n, double mean, long seed) {
    Random random = new Random(seed);
    float[][] frames = new float[n][4];
    for (int t = 0; t < n; t++) {
      for (int i = 0; i < 4; i++) {
        frames[t][i] = (float) (mean + random.nextGaussian());
      }
    }
    File file = new File(dir, name);
    HTKInterfacer.writePattern(frames, file.getPath(), (short) 10000, (short) 9);
    return file.getPath();
  }
}
