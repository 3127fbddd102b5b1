package edu.ucsd.asr;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Runs an outside program and waits for it to end. The command is split on whitespace and run
 * without a shell.
 */
public class RunExternalProgram {

  /**
   * Runs the command, echoing its output to the console.
   * @param strCommand the command
   */
  public RunExternalProgram(String strCommand) {
    this(strCommand, false, true, false, null, false, false, false);
  }

  /**
   * Runs the command, echoing its output to the console.
   * @param strCommand the command
   * @param oexitIfWritesToStderr end this program if the command writes to its standard error
   */
  public RunExternalProgram(String strCommand, boolean oexitIfWritesToStderr) {
    this(strCommand, oexitIfWritesToStderr, true, false, null, false, false, false);
  }

  /**
   * Runs the command.
   * @param strCommand the command
   * @param oexitIfWritesToStderr end this program if the command writes to its standard error
   * @param oprintOutputToConsole echo the command's output (standard output and error)
   * @param osaveOutputToFile save the command's standard output to a file
   * @param strOutputFileName that file
   * @param oappendToFileInsteadOfOverwriting append to that file instead of overwriting it
   * @param oexitIfExitValueIsNotZero end this program if the command ends with a non-zero status
   * @param oprintCommand print the command before running it
   */
  public RunExternalProgram(String strCommand, boolean oexitIfWritesToStderr,
                            boolean oprintOutputToConsole, boolean osaveOutputToFile,
                            String strOutputFileName, boolean oappendToFileInsteadOfOverwriting,
                            boolean oexitIfExitValueIsNotZero, boolean oprintCommand) {
    if (oprintCommand) {
      Print.dialog(strCommand);
    }
    StringTokenizer stringTokenizer = new StringTokenizer(strCommand);
    String[] command = new String[stringTokenizer.countTokens()];
    for (int i = 0; i < command.length; i++) {
      command[i] = stringTokenizer.nextToken();
    }
    Process process;
    try {
      process = Runtime.getRuntime().exec(command);
    } catch (IOException e) {
      Print.error("Could not run " + strCommand + ": " + e.getMessage());
      return;
    }
    try {
      process.getOutputStream().close();
    } catch (IOException e) {
      Print.warning("Could not close the input of " + strCommand);
    }
    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    Thread stderrReader = drain(process.getErrorStream(), stderr);
    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    Thread stdoutReader = drain(process.getInputStream(), stdout);
    int nexitValue;
    try {
      nexitValue = process.waitFor();
      stdoutReader.join();
      stderrReader.join();
    } catch (InterruptedException e) {
      Print.error("Interrupted while waiting for " + strCommand);
      return;
    }
    if (oprintOutputToConsole) {
      System.out.print(stdout.toString());
      System.out.flush();
      System.err.print(stderr.toString());
      System.err.flush();
    }
    if (osaveOutputToFile) {
      try (FileOutputStream out = new FileOutputStream(strOutputFileName, oappendToFileInsteadOfOverwriting)) {
        stdout.writeTo(out);
      } catch (IOException e) {
        Print.error("Could not write output of " + strCommand + " to " + strOutputFileName);
      }
    }
    if (oexitIfWritesToStderr && stderr.size() > 0) {
      End.exit(strCommand + " wrote to the standard error: " + stderr.toString());
    }
    if (oexitIfExitValueIsNotZero && nexitValue != 0) {
      End.exit(strCommand + " ended with status " + nexitValue);
    }
  }

  private static Thread drain(final InputStream in, final ByteArrayOutputStream out) {
    Thread thread = new Thread() {
      public void run() {
        byte[] buffer = new byte[8192];
        try {
          int n;
          while ((n = in.read(buffer)) != -1) {
            synchronized (out) {
              out.write(buffer, 0, n);
            }
          }
        } catch (IOException e) {
          Print.error("Could not read output of a program: " + e.getMessage());
        }
      }
    };
    thread.start();
    return thread;
  }
}
