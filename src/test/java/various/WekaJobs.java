package various;

import edu.ucsd.asr.LabelsJobs;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/** Helpers of the Weka job tests: scratch folders, ARFF text, and running a main. */
public final class WekaJobs {

  private WekaJobs() {
  }

  /** Returns a new empty scratch folder. */
  public static File folder() throws IOException {
    return Files.createTempDirectory("wekajob").toFile();
  }

  /**
   * Returns an ARFF file's text: numeric attributes x0.. and a nominal class {c0,c1,..} last; each
   * row of values ends with its class index.
   */
  public static String arff(double[][] rows, int nclasses) {
    StringBuilder text = new StringBuilder("@relation r\n");
    for (int j = 0; j < rows[0].length - 1; j++) {
      text.append("@attribute x" + j + " numeric\n");
    }
    text.append("@attribute class {");
    for (int c = 0; c < nclasses; c++) {
      text.append(c == 0 ? "c0" : ",c" + c);
    }
    text.append("}\n@data\n");
    for (double[] row : rows) {
      for (int j = 0; j < row.length - 1; j++) {
        text.append(row[j] + ",");
      }
      text.append("c" + (int) row[row.length - 1] + "\n");
    }
    return text.toString();
  }

  /** Runs a main in this JVM and returns what it printed to System.out. */
  public static String main(Class<?> program, String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      program.getMethod("main", String[].class).invoke(null, (Object) args);
    } finally {
      System.setOut(out);
    }
    return buffer.toString("UTF-8");
  }

  /**
   * Runs a main as a child java process in the folder, with stubs/bin first on PATH and the given
   * standard input, and returns its output and error output.
   */
  public static String run(File dir, String input, String program, String... args) throws Exception {
    ProcessBuilder builder = LabelsJobs.command(dir, program, args);
    builder.environment().put("PATH",
        new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    return LabelsJobs.output(builder.start(), input);
  }
}
