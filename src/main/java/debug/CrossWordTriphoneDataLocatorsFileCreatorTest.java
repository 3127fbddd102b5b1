/*
 * Converts one monophone transcription file into a cross-word triphone transcription twice: once
 * mapped through the TIMIT39 label table into besta.txt, and once keeping the original labels into
 * besta2.txt. The labels "sil" and "h#" are handed to the creator as context independent.
 */
package debug;

import edu.ucsd.asr.CrossWordTriphoneDataLocatorsFileCreator;
import edu.ucsd.asr.TableOfLabels;

/**
 * Test and conversion
 */

public class CrossWordTriphoneDataLocatorsFileCreatorTest {
  public static void main(String[] args){
    String inputMonophoneFileName =
      "C:/simulations/mfcc_e_d_a/transcriptions/monophones/sentences/test.DTL";
    String outputTriphoneFileName = "besta.txt";
    String[] contextIndependentLabels = {"sil", "h#"};
    CrossWordTriphoneDataLocatorsFileCreator crossWordTriphoneDataLocatorsFileCreator = new CrossWordTriphoneDataLocatorsFileCreator(contextIndependentLabels, null);
    crossWordTriphoneDataLocatorsFileCreator.convertMonophoneInCrossWordTriphoneTranscription(inputMonophoneFileName, outputTriphoneFileName,
      new TableOfLabels (TableOfLabels.Type.TIMIT39));
    crossWordTriphoneDataLocatorsFileCreator.convertMonophoneInCrossWordTriphoneTranscriptionKeepingOriginaLabels(inputMonophoneFileName,
      "besta2.txt");
  }
}
