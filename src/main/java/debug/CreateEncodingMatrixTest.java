/*
 * Builds an encoding matrix from a margins file and an expansion factor given on the command line
 * and writes its transpose as ASCII text. It also writes the matrix, converted to a confusion
 * matrix, as a CMF text file labeled with three names per TIMIT vowel entry.
 */
package debug;

import edu.ucsd.asr.ClassificationStatisticsCalculator;
import edu.ucsd.asr.CreateEncodingMatrix;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Matrix;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

public class CreateEncodingMatrixTest {

  public static void main(String[] args) {

    if (args.length != 2) {
      Print.dialog("Usage: < file with margins> <expansion factor>");
      System.exit(1);
    }
    TableOfLabels tableOfLabels = new TableOfLabels(TableOfLabels.Type.TIMITVOWELS);
    Print.dialog("Using table with # of entries = " +
                 tableOfLabels.getNumberOfEntries());
    int[][] nencodingMatrix = CreateEncodingMatrix.getEncodingMatrix(
                                                    args[0],
                                                    Integer.parseInt(args[1]));

    // Each table entry yields three labels, its first label followed by 0, 1 and 2, stored at
    // index k = 3i + j; with 10 entries the array holds 30 names and the title becomes
    // "encoding30".
    String[] labels = new String[3 * tableOfLabels.getNumberOfEntries()];

    int k = 0;
    for (int i = 0; i < tableOfLabels.getNumberOfEntries(); i++) {
      for (int j = 0; j < 3; j++) {
        labels[k++] = tableOfLabels.getFirstLabel(i) + j;
      }
    }

    IO.writeMatrixtoASCIIFile("encodingMatrix2.txt",
                              Matrix.transpose(nencodingMatrix));

    ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile(
        "encoding2.CMF",
        CreateEncodingMatrix.convertCodeToConfusionMatrix(nencodingMatrix),
        labels,
        "encoding" + labels.length);
  }
}
