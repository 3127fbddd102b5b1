package various;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Helpers of the Weka job tests: scratch folders, input files, and running a main. */
public final class WekaJobs {

  private WekaJobs() {
  }

  /** Returns a new empty scratch folder. */
  public static File folder() throws IOException {
    return Files.createTempDirectory("wekajob").toFile();
  }

  /** Writes the text to the file and returns the file. */
  public static File write(File dir, String name, String text) throws IOException {
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Returns the file's text. */
  public static String read(File dir, String name) throws IOException {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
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
  public static String run(File dir, String input, String program, String... args)
      throws Exception {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add(program);
    for (String arg : args) {
      command.add(arg);
    }
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    builder.environment().put("PATH",
        new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    Process process = builder.start();
    try (OutputStream stdin = process.getOutputStream()) {
      stdin.write(input.getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    process.getInputStream().transferTo(output);
    if (!process.waitFor(300, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError(program + " did not end:\n" + output);
    }
    return output.toString("UTF-8");
  }
}
