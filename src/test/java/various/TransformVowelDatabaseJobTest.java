package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;

import org.junit.Test;

public class TransformVowelDatabaseJobTest {

  /**
   * Log area ratios become LPC filters in Matlab (d:/out.txt), read back after the two pauses
   * and written with each vowel's label; lar = 0 is the filter 1, 0, 0 and lar = log 3 the
   * reflection coefficient -0.5.
   */
  @Test
  public void writesLpcFiltersWithLabels() throws Exception {
    File dir = WekaJobs.folder();
    new File(dir, "d:").mkdir();
    LabelsJobs.write(dir, "lar.arff", "@relation lar\n@attribute l1 numeric\n@attribute l2 numeric\n"
        + "@attribute vowel {iy,aa}\n@data\n0,0,aa\n" + Math.log(3) + ",0,iy\n");
    String out = WekaJobs.run(dir, "\n\n", "various.TransformVowelDatabase", "lar.arff", "out.txt",
        "1");
    String text = LabelsJobs.read(dir, "out.txt");
    assertTrue(out + text, text.matches("1,0,0,aa\n1,-0\\.500000\\d*,0,iy\\s*"));
    assertFalse(out, new File(dir, "d:/out.txt").exists());
  }

  @Test
  public void endsWithStatusZero() throws Exception {
    File dir = WekaJobs.folder();
    new File(dir, "d:").mkdir();
    LabelsJobs.write(dir, "lar.arff", "@relation lar\n@attribute l1 numeric\n@attribute l2 numeric\n"
        + "@attribute vowel {iy,aa}\n@data\n0,0,aa\n");
    Process process = LabelsJobs.command(dir, "various.TransformVowelDatabase", "lar.arff",
        "out.txt", "1").start();
    String out = LabelsJobs.output(process, "\n\n");
    assertTrue(out, out.contains("Finished."));
    assertEquals(out, 0, process.exitValue());
  }
}
