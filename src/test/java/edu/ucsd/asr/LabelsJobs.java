package edu.ucsd.asr;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Helper of the job tests: input files, and programs run as child processes. */
public final class LabelsJobs {

  private LabelsJobs() {
  }

  /** Writes the text to dir/name, creating the folders it needs, and returns the file. */
  public static File write(File dir, String name, String text) throws Exception {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  /** Reads dir/name. */
  public static String read(File dir, String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name).toPath()));
  }

  /** Runs the program in dir with no input and returns its output and errors together. */
  public static String run(File dir, String mainClass, String... args) throws Exception {
    return output(command(dir, mainClass, args).start(), "");
  }

  /** Runs the program in dir with the given standard input and returns its output and errors together. */
  public static String input(File dir, String stdin, String mainClass, String... args) throws Exception {
    return output(command(dir, mainClass, args).start(), stdin);
  }

  /**
   * The child java process of the program in dir, on this classpath, its output and errors together;
   * JVM options go in at index 3 of its command.
   */
  public static ProcessBuilder command(File dir, String mainClass, String... args) {
    ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), mainClass);
    builder.command().addAll(Arrays.asList(args));
    return builder.directory(dir).redirectErrorStream(true);
  }

  /** Gives the started process the standard input and returns its output once it has ended (at most 300 s). */
  public static String output(Process process, String stdin) throws Exception {
    try (OutputStream in = process.getOutputStream()) {
      in.write(stdin.getBytes());
    } catch (IOException e) {
      // the program ended without reading all its input
    }
    String out = new String(process.getInputStream().readAllBytes());
    if (!process.waitFor(300, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError(process + " did not end:\n" + out);
    }
    return out;
  }
}
