/*
 * Builds two left-to-right HMMs, stores them with their labels in an AbsurdHMMs set serialized
 * into a temporary folder, writes one parameter file there, then runs debug.AbsurdHMMsTest through
 * LabelsJobs and expects the output "1 one".
 */
package debug;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.AbsurdHMMs;
import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.HMMJobs;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.HTKInterfacer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbsurdHMMsTestJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void picksTheModelThatFitsTheFeatures() throws Exception {
    File dir = tmp.getRoot();
    // 2 acoustic parameters and 1 HLSYN parameter; "one" fits the frames below
    ContinuousHMM zero = HMMJobs.leftToRight(new float[][] {{5, 5, 0}, {6, 6, 10}, {7, 7, 20}});
    ContinuousHMM one = HMMJobs.leftToRight(new float[][] {{0, 0, 100}, {1, 1, 110}, {2, 2, 120}});
    // the program only reads the set: it is written here with Java serialization
    AbsurdHMMs set = new AbsurdHMMs();
    set("m_continuousHMMs", set, new ContinuousHMM[] {zero, one});
    set("m_labels", set, new String[] {"zero", "one"});
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "absurdhmms.bin")))) {
      out.writeObject(set);
    }
    new File(dir, "C:/Temp/besta/absurd/parameters").mkdirs();
    // The three two-value frames lie on the first two means of "one" ({0,0}, {1,1}, {2,2}) and far
    // from those of "zero" ({5,5}, {6,6}, {7,7}).
    HTKInterfacer.writePattern(new float[][] {{0, 0}, {1, 1}, {2, 2.1f}},
        new File(dir, "C:/Temp/besta/absurd/parameters/0_zero.mfc").getPath(), (short) 10000, (short) 6);
    assertEquals("1 one\n", LabelsJobs.run(dir, "debug.AbsurdHMMsTest"));
  }

  /**
   * Writes a private field by reflection; getDeclaredField finds only fields declared on
   * AbsurdHMMs itself, not inherited ones, and setAccessible lifts the access check.
   */
  private static void set(String strField, Object object, Object value) throws Exception {
    Field field = AbsurdHMMs.class.getDeclaredField(strField);
    field.setAccessible(true);
    field.set(object, value);
  }
}
