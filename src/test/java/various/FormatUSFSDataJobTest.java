/*
 * Runs FormatUSFSData with no arguments on a features file at the fixed relative path it reads.
 * Each input line holds an image path with a plot name and a date, one value, and 65 features. The
 * printed ARFF is checked for its attribute count, its first data row and the class of its last
 * row.
 */
package various;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatUSFSDataJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTheTestPlotsWithMonthAndClass() throws Exception {
    String features = " 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30"
        + " 31 32 33 34 35 36 37 38 39 40 41 42 43 44 45 46 47 48 49 50 51 52 53 54 55 56 57 58 59 60"
        + " 61 62 63 64 65\n";
    LabelsJobs.write(tmp.getRoot(), "G:/USFS/usfs_features/sbe_features/pre_phase_01.txt",
        "F:\\U\\p001\\p001_D_150403.jpg 1.5" + features + "F:\\U\\p002\\p002_D_150703.jpg 0.2" + features
        + "F:\\U\\p007\\p007_D_151003.jpg 1.07" + features);
    String out = LabelsJobs.run(tmp.getRoot(), "various.FormatUSFSData");
    // Adding 6 skips "@data" and the line break after it.
    String data = out.substring(out.indexOf("@data") + 6);
    // There are 67 attributes: a month, the 65 features and the class.
    assertEquals(67, out.split("@attribute").length - 1);
    // Months 7 and 10 match the middle two digits of the dates 150703 and 151003. The first row,
    // with month 7, ends in class false.
    assertEquals("7,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,"
        + "32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60,61,"
        + "62,63,64,65,false\n10,1,2", data.substring(0, data.indexOf("10,1,2") + 6));
    assertEquals(true, data.trim().endsWith(",65,true"));
  }
}
