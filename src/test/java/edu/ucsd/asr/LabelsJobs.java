package edu.ucsd.asr;

import java.io.File;
import java.nio.file.Files;

/** Helper of the labels job tests: input files, and programs run as child processes. */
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
    String[] command = new String[4 + args.length];
    command[0] = "java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = mainClass;
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    process.getOutputStream().close();
    String out = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return out;
  }
}
