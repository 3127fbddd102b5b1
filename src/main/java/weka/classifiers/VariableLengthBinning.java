/*
 * Implements the score-to-probability converter, with both methods calling End.throwError with a
 * fixed message, and toProbability then returning -1.0.
 */
package weka.classifiers;

import edu.ucsd.asr.End;

import java.io.Serializable;

public class VariableLengthBinning implements ScoreToProbabilityConverter,Serializable {

  public void buildConverter(double[] dscores, boolean[] oisPositiveExample) {
    End.throwError("Not implemented yet");
  }

  public double toProbability(double dscore) {
    End.throwError("Not implemented yet");
    return -1.0;
  }
}
