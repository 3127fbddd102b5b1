/*
 * Compares two phone classifiers by reading each one's errors and matches files and computing a
 * table of complementary information over the TIMIT39 labels. It shows that table's summary in a
 * dialog, then exits. Three static helpers rewrite the files DirectoryTree finds: one moves each
 * to a CMF extension, one prefixes lines with labels, and one prefixes the first line with an
 * identifier.
 */
package debug;

import edu.ucsd.asr.ClassificationStatisticsCalculator;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SimulationPath;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Vector;

public class ClassificationStatisticsCalculatorTest {
  public ClassificationStatisticsCalculatorTest() {
  }

  public static void main(String[] args) {
    TableOfLabels tableOfLabels = new TableOfLabels(TableOfLabels.Type.TIMIT39);

    ClassificationStatisticsCalculator c = new ClassificationStatisticsCalculator(tableOfLabels,
        "unknown_identifier","/tmp/");

    //compare classifiers
    String errors1FileName =
        "C:\\simulations\\plp\\hmms\\monophones\\isolated\\kmeansviterbi\\5\\classification\\test\\errors39.txt";
    String matches1FileName =
        "C:\\simulations\\plp\\hmms\\monophones\\isolated\\kmeansviterbi\\5\\classification\\test\\matches39.txt";
    String errors2FileName =
        "C:\\simulations_timit\\mfcc_e_d_a\\hmms\\monophones\\isolated\\kmeansviterbi\\20\\classification\\test\\errors39.txt";
    String matches2FileName =
        "C:\\simulations_timit\\mfcc_e_d_a\\hmms\\monophones\\isolated\\kmeansviterbi\\20\\classification\\test\\matches39.txt";

    // The returned int[][] goes unchanged into summarizeComparison, which turns it into the report
    // text.
    int[][]
        nstat = ClassificationStatisticsCalculator.calculateComplementaryInformation(
        errors1FileName, matches1FileName, errors2FileName, matches2FileName, tableOfLabels);
    String report = ClassificationStatisticsCalculator.summarizeComparison(
        nstat);
    Print.dialog (report);

    System.exit(1);

    c.setVerboseNumber(1);

    c.updateStatistics("ax", "ax", "right");
    c.updateStatistics("ax", "ax", "right");
    c.updateStatistics("ax", "ax", "right");
    c.updateStatistics("ax", "ax", "right");

    c.updateStatistics("sil", "ax", "wrong");
    c.updateStatistics("ax", "b", "wrong");

    String outputDirectory = "c:/temp/besta1/";
    c.generateReport(outputDirectory);
  }

  /**
   * Gives every file DirectoryTree finds for fileName under rootDir the CMF extension by copying
   * it and then deleting the original. A failed delete or any exception stops with End.throwError
   * naming the file, and the counter shows progress.
   */
  public static void changeExtensions(String rootDir, String fileName) {
    DirectoryTree dt = new DirectoryTree(rootDir, fileName, true);
    String[] files = dt.getFilesAsStrings();
    for (int i = 0; i < files.length; i++) {
      String s = files[i];
      String output = FileNamesAndDirectories.substituteExtension(s, "CMF");
      IO.copyFile(files[i], output);
      try {
        File f = new File(files[i]);
        // File.delete reports failure by returning false rather than throwing, hence the explicit
        // check.
        if (!f.delete()) {
          End.throwError("Error processing " + files[i]);
        }
      }
      catch (Exception e) {
        End.throwError("Error processing " + files[i]);
      }
      IO.showCounter(i + 1);
    }
  }

  /**
   * Rewrites each matched file with a header line holding all TIMIT39 first labels as one string,
   * then each original line j prefixed by labels[j] and a space. A file with more lines than there
   * are labels ends in ArrayIndexOutOfBoundsException.
   */
  public static void addLabels(String rootDir, String fileName) {
    TableOfLabels tableOfLabels = new TableOfLabels(TableOfLabels.Type.TIMIT39);
    String[] labels = tableOfLabels.getAllFirstLabels();
    DirectoryTree dt = new DirectoryTree(rootDir, fileName, true);
    String[] files = dt.getFilesAsStrings();
    String labelsAsOne = tableOfLabels.getAllFirstLabelsAsString();
    for (int i = 0; i < files.length; i++) {
      // All lines are read into memory before the writer is opened on the same path, and the
      // output is built only from this copy.
      Vector inputLines = IO.readVectorOfStringsFromFile(files[i]);
      BufferedWriter bufferedWriter = IO.openBufferedWriter(files[i]);
      IO.writeLineToWriter(bufferedWriter, labelsAsOne);
      for (int j = 0; j < inputLines.size(); j++) {
        String line = (String) inputLines.elementAt(j);
        IO.writeLineToWriter(bufferedWriter, labels[j] + " " + line);
      }
      IO.closeBufferedWriter(bufferedWriter);
      IO.showCounter(i + 1);
    }
  }

  /**
   * Rewrites each matched file so that its first line is prefixed by an identifier and a space,
   * leaving the remaining lines unchanged; an empty file makes elementAt(0) throw.
   */
  public static void addDescription(String rootDir, String fileName) {
    DirectoryTree dt = new DirectoryTree(rootDir, fileName, true);
    String[] files = dt.getFilesAsStrings();
    for (int i = 0; i < files.length; i++) {
      Vector inputLines = IO.readVectorOfStringsFromFile(files[i]);
      BufferedWriter bufferedWriter = IO.openBufferedWriter(files[i]);
      SimulationPath simulationPath = new SimulationPath(files[i]);
      String identifier = null;
      // When the path parses as a valid SimulationPath its identifier is used; otherwise the full
      // file path is used instead.
      if (simulationPath.isValid()) {
        identifier = simulationPath.getIdentifier();
      }
      else {
        identifier = files[i];
      }
      String line = (String) inputLines.elementAt(0);
      IO.writeLineToWriter(bufferedWriter, identifier + " " + line);
      for (int j = 1; j < inputLines.size(); j++) {
        line = (String) inputLines.elementAt(j);
        IO.writeLineToWriter(bufferedWriter, line);
      }
      IO.closeBufferedWriter(bufferedWriter);
      IO.showCounter(i + 1);
    }
  }
}
