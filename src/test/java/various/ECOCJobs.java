package various;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.util.Random;

/** Helper of the ECOC job tests: toy ARFF data and programs run as child processes. */
public class ECOCJobs {

  /**
   * Writes &lt;name&gt;_train.arff and &lt;name&gt;_test.arff: K classes (in turn), two features,
   * Gaussian blobs on a square grid 3 apart.
   */
  public static void writeData(File dir, String name, int K, int ntrain, int ntest) throws Exception {
    LabelsJobs.write(dir, name + "_train.arff", arff(K, ntrain, new Random(1)));
    LabelsJobs.write(dir, name + "_test.arff", arff(K, ntest, new Random(2)));
  }

  private static String arff(int K, int n, Random random) {
    StringBuilder sb = new StringBuilder("@relation toy\n@attribute x numeric\n@attribute y numeric\n"
        + "@attribute cls {");
    for (int k = 0; k < K; k++) sb.append(k == 0 ? "" : ",").append("k" + k);
    sb.append("}\n@data\n");
    int ncolumns = (int) Math.ceil(Math.sqrt(K));
    for (int i = 0; i < n; i++) {
      int k = i % K;
      sb.append(String.format("%.3f,%.3f,k%d\n", (k % ncolumns) * 3 + random.nextGaussian() * 0.6,
          (k / ncolumns) * 3 + random.nextGaussian() * 0.6, k));
    }
    return sb.toString();
  }

  /** Writes the lines to dir/name. */
  public static void lines(File dir, String name, String... lines) throws Exception {
    LabelsJobs.write(dir, name, String.join("\n", lines) + "\n");
  }

  /** Runs the program in dir (stdin empty, CLASSPATH set) and returns its output and errors. */
  public static String run(File dir, String mainClass, String... args) throws Exception {
    ProcessBuilder builder = LabelsJobs.command(dir, mainClass, args);
    builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    return LabelsJobs.output(builder.start(), "");
  }

  /** The value after the first "Correctly Classified Instances" following the text after. */
  public static double accuracyAfter(String out, String after) {
    String rest = out.substring(out.indexOf(after));
    rest = rest.substring(rest.indexOf("Correctly Classified Instances") + 30).trim();
    return Double.parseDouble(rest.split("\\s+")[1]);
  }
}
