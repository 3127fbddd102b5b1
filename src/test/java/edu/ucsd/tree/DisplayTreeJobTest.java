/*
 * Runs WordTree as a child process to build and save a word network, then points both browsers at
 * the saved PND file through a config header. Each browser is started as a child process and its
 * output is read until the vertex and edge counts appear. The test checks the browser is still
 * running before ending it.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both browsers on the network WordTree saves; they need a display (e.g. Xvfb, DISPLAY=:98). */
public class DisplayTreeJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Starts the browser, reads its first lines, and closes it once its window is up. */
  private static String browse(File dir, String mainClass) throws Exception {
    // The output is not redirected, so it is read through the process pipe.
    Process process = LabelsJobs.command(dir, mainClass).start();
    InputStream in = process.getInputStream();
    StringBuilder out = new StringBuilder();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end && !out.toString().contains("edges in Network\n")) {
      // Reading only what available() reports keeps read from blocking, so the 20 second deadline
      // holds; -2 marks an empty poll and -1 the end of the stream.
      int c = in.available() > 0 ? in.read() : -2;
      if (c == -1) {
        break;
      } else if (c >= 0) {
        out.append((char) c);
      } else {
        Thread.sleep(50);
      }
    }
    // The pause gives the window time to come up; a browser that exits after printing its counts
    // fails the liveness check.
    Thread.sleep(1500);
    boolean oalive = process.isAlive();
    process.destroy();
    // Waiting for the destroyed process ensures one browser has ended before the next starts.
    process.waitFor();
    assertTrue(out.toString(), oalive);
    return out.toString();
  }

  @Test
  public void showsTheSavedNetwork() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    File dir = tmp.getRoot();
    LabelsJobs.input(dir, "\n", "edu.ucsd.tree.WordTree", NetworkJobs.writeTIMITInput(dir));
    LabelsJobs.write(dir, "config/CFrame.HDR", "DisplayTree.NetworkFileName=out/dict.PND\nEND_OF_HEADER\n");
    // The output is compared exactly, so nothing may be printed before or between the two count
    // lines.
    String counts = "There are 12 vertices in Network\nThere are 17 edges in Network\n";
    assertTrue(browse(dir, "edu.ucsd.tree.DisplayTree").equals(counts));
    assertTrue(browse(dir, "edu.ucsd.tree.DisplayTree1").equals(counts));
  }
}
