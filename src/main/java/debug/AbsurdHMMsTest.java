/*
 * Loads a serialized AbsurdHMMs object from a bare file name, which resolves against the working
 * directory rather than initialDir. It then reads one HTK parameter file as a Pattern and runs the
 * MAP estimation of HLSYN parameters for that pattern, first with label "zero" and then with
 * "one". Finally it prints the best model's index and label as they stand after the second call.
 */
package debug;

import edu.ucsd.asr.AbsurdHMMs;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.Pattern;

public class AbsurdHMMsTest {
  public static void main(String[] args) {
    String initialDir = "C:/Temp/besta/absurd/";
    String fileName = "absurdhmms.bin";
    AbsurdHMMs ah = AbsurdHMMs.readSerializedObject(fileName);
    String pcmFileName = null;

    pcmFileName = initialDir + "parameters/0_zero.mfc";
    String hlsynFileName = pcmFileName;
    Pattern pat = HTKInterfacer.getPatternFromFile(pcmFileName);
    HTKInterfacer.getPatternFromFile(hlsynFileName);

    Pattern estimatedHlsynPattern = ah.findMAPEstimationOfHLSYNParameters(pat, "zero");
    estimatedHlsynPattern = ah.findMAPEstimationOfHLSYNParameters(pat, "one");
    int n = ah.getBestModel();
    String l = ah.getLabelOfBestModel();
    System.out.println(n + " " + l);
  }
}
