/*
 * Constructs a ComplementaryInformationFinder from a directory, a confusion-matrix file name, an
 * output file name and TIMIT39 labels, keeping no reference to it.
 */
package debug;

import edu.ucsd.asr.ComplementaryInformationFinder;
import edu.ucsd.asr.TableOfLabels;

public class ComplementaryInformationFinderTest {
  public static void main(String[] args){
    new ComplementaryInformationFinder ("g:/newsimuls/timit/60models/",
      "confusion39.CMF", "compinfo.txt",
      new TableOfLabels (TableOfLabels.Type.TIMIT39));
  }
}
