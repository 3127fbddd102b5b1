package edu.ucsd.asr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Counts the results of a classifier, token by token: the confusion matrix over the entries of a
 * table of labels (a synonym counts for its entry), and the lists of the tokens classified right
 * (matches) and wrong (errors). Each line of a matches list reads "correct label TAB token" and
 * each line of an errors list "correct label TAB recognized label TAB token".
 * <p>
 * A confusion matrix file (CMF) is a text file whose first line is the title followed by the
 * labels, and then one row per label: the label followed by its counts, separated by spaces.
 */
public class ClassificationStatisticsCalculator {

  /** holds a CMF file that was read */
  static class ConfusionMatrixFile {
    /** the words of the first line before the labels */
    String m_title;
    /** the labels of the rows */
    String[] m_labels;
    /** the counts, [row][column] */
    int[][] m_nmatrix;
  }

  private TableOfLabels m_tableOfLabels;
  private String m_identifier;
  private int[][] m_nconfusionMatrix;
  private int m_nverbose;
  private File m_matchesFile;
  private File m_errorsFile;
  private BufferedWriter m_matchesWriter;
  private BufferedWriter m_errorsWriter;

  /**
   * @param tableOfLabels the classes
   * @param identifier the title of the confusion matrix, e.g. the simulation's identifier
   * @param temporaryDirectory where the lists of matches and errors grow until generateReport
   */
  public ClassificationStatisticsCalculator(TableOfLabels tableOfLabels, String identifier,
      String temporaryDirectory) {
    m_tableOfLabels = tableOfLabels;
    m_identifier = identifier;
    int nnumberOfEntries = tableOfLabels.getNumberOfEntries();
    m_nconfusionMatrix = new int[nnumberOfEntries][nnumberOfEntries];
    FileNamesAndDirectories.createDirectoriesIfNecessary(temporaryDirectory);
    try {
      m_matchesFile = File.createTempFile("matches", ".txt", new File(temporaryDirectory));
      m_errorsFile = File.createTempFile("errors", ".txt", new File(temporaryDirectory));
    } catch (IOException e) {
      End.throwError("Could not create files in " + temporaryDirectory + ": " + e.getMessage());
    }
    m_matchesFile.deleteOnExit();
    m_errorsFile.deleteOnExit();
    m_matchesWriter = IO.openBufferedWriter(m_matchesFile.getPath());
    m_errorsWriter = IO.openBufferedWriter(m_errorsFile.getPath());
  }

  /**
   * @param nverbose 0: quiet; 1: print each error; 2: print each token
   */
  public void setVerboseNumber(int nverbose) {
    m_nverbose = nverbose;
  }

  /**
   * Counts one token. A label not in the table is reported and the token is not counted.
   * @param correctLabel the token's label
   * @param recognizedLabel the label the classifier gave
   * @param token what identifies the token, e.g. its file
   */
  public void updateStatistics(String correctLabel, String recognizedLabel, String token) {
    int ncorrect = m_tableOfLabels.getEntry(correctLabel);
    int nrecognized = m_tableOfLabels.getEntry(recognizedLabel);
    if (ncorrect < 0 || nrecognized < 0) {
      Print.warning("Token " + token + " not counted: label " + (ncorrect < 0 ? correctLabel
          : recognizedLabel) + " is not in the table");
      return;
    }
    reopenWritersIfClosed();
    m_nconfusionMatrix[ncorrect][nrecognized]++;
    String correct = m_tableOfLabels.getFirstLabel(ncorrect);
    if (ncorrect == nrecognized) {
      IO.writeLineToWriter(m_matchesWriter, correct + "\t" + token);
      if (m_nverbose > 1) {
        Print.dialog("Right: " + correct + " " + token);
      }
    } else {
      String recognized = m_tableOfLabels.getFirstLabel(nrecognized);
      IO.writeLineToWriter(m_errorsWriter, correct + "\t" + recognized + "\t" + token);
      if (m_nverbose > 0) {
        Print.dialog("Wrong: " + correct + " recognized as " + recognized + " " + token);
      }
    }
  }

  /**
   * Writes, in the directory, with N the number of entries of the table: confusionN.CMF,
   * matchesN.txt, errorsN.txt, and statisticsN.txt (right and wrong counts and accuracy per label,
   * then the total), and prints the total accuracy.
   * @param outputDirectory the directory
   */
  public void generateReport(String outputDirectory) {
    String directory = FileNamesAndDirectories.forceEndingWithSlash(
        FileNamesAndDirectories.replaceBackSlashByForward(outputDirectory));
    FileNamesAndDirectories.createDirectoriesIfNecessary(directory);
    int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
    String[] labels = m_tableOfLabels.getAllFirstLabels();
    writeConfusionMatrixAsTextFile(directory + "confusion" + nnumberOfEntries + ".CMF",
        m_nconfusionMatrix, labels, m_identifier);
    try {
      if (m_matchesWriter != null) {
        m_matchesWriter.close();
        m_errorsWriter.close();
        m_matchesWriter = null;
        m_errorsWriter = null;
      }
    } catch (IOException e) {
      End.throwError("Could not write the lists of matches and errors: " + e.getMessage());
    }
    IO.copyFile(m_matchesFile.getPath(), directory + "matches" + nnumberOfEntries + ".txt");
    IO.copyFile(m_errorsFile.getPath(), directory + "errors" + nnumberOfEntries + ".txt");

    StringBuffer statistics = new StringBuffer("label right wrong accuracy(%)" + IO.m_NEW_LINE);
    int ntotalRight = 0;
    int ntotal = 0;
    for (int i = 0; i < nnumberOfEntries; i++) {
      int nright = m_nconfusionMatrix[i][i];
      int nall = 0;
      for (int j = 0; j < nnumberOfEntries; j++) {
        nall += m_nconfusionMatrix[i][j];
      }
      statistics.append(labels[i] + " " + nright + " " + (nall - nright) + " "
          + getPercentage(nright, nall) + IO.m_NEW_LINE);
      ntotalRight += nright;
      ntotal += nall;
    }
    String total = "total " + ntotalRight + " " + (ntotal - ntotalRight) + " "
        + getPercentage(ntotalRight, ntotal);
    statistics.append(total + IO.m_NEW_LINE);
    IO.writeStringToFile(directory + "statistics" + nnumberOfEntries + ".txt", statistics.toString());
    Print.dialog(m_identifier + ": " + ntotalRight + " right of " + ntotal + " tokens, accuracy = "
        + getPercentage(ntotalRight, ntotal) + "%");
  }

  /** opens the lists of matches and errors again, for appending, after generateReport closed them */
  private void reopenWritersIfClosed() {
    if (m_matchesWriter != null) {
      return;
    }
    try {
      m_matchesWriter = new BufferedWriter(new FileWriter(m_matchesFile, true));
      m_errorsWriter = new BufferedWriter(new FileWriter(m_errorsFile, true));
    } catch (IOException e) {
      End.throwError("Could not open the lists of matches and errors: " + e.getMessage());
    }
  }

  /** @return 100 * npart / nall with at most four decimals, or 0 when nall is 0 */
  static String getPercentage(int npart, int nall) {
    return IO.format((nall == 0) ? 0.0 : (100.0 * npart) / nall);
  }

  /**
   * Writes a CMF file.
   * @param fileName the file
   * @param nmatrix the counts, [row][column]
   * @param labels the label of each row (and column)
   * @param title the words before the labels on the first line
   */
  public static void writeConfusionMatrixAsTextFile(String fileName, int[][] nmatrix,
      String[] labels, String title) {
    if (nmatrix.length != labels.length) {
      End.throwError("The matrix has " + nmatrix.length + " rows but there are " + labels.length
          + " labels");
    }
    FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(fileName);
    StringBuffer stringBuffer = new StringBuffer(title);
    for (int i = 0; i < labels.length; i++) {
      stringBuffer.append(" " + labels[i]);
    }
    stringBuffer.append(IO.m_NEW_LINE);
    for (int i = 0; i < nmatrix.length; i++) {
      stringBuffer.append(labels[i]);
      for (int j = 0; j < nmatrix[i].length; j++) {
        stringBuffer.append(" " + nmatrix[i][j]);
      }
      stringBuffer.append(IO.m_NEW_LINE);
    }
    IO.writeStringToFile(fileName, stringBuffer.toString());
  }

  /**
   * Reads a CMF file: the rows are the non-empty lines after the first, and the title is what
   * the first line holds before the last (number of rows) words.
   * @param fileName the file
   * @return what the file holds
   */
  static ConfusionMatrixFile readConfusionMatrixFromTextFile(String fileName) {
    String[] lines = IO.readArrayOfStringsFromFile(fileName);
    if (lines == null || lines.length == 0) {
      End.throwError("Could not read confusion matrix file " + fileName);
    }
    int nrows = 0;
    for (int i = 1; i < lines.length; i++) {
      if (!lines[i].trim().equals("")) {
        nrows++;
      }
    }
    ConfusionMatrixFile confusionMatrixFile = new ConfusionMatrixFile();
    confusionMatrixFile.m_labels = new String[nrows];
    confusionMatrixFile.m_nmatrix = new int[nrows][nrows];
    String[] firstLine = lines[0].trim().split("\\s+");
    int ntitleWords = firstLine.length - nrows;
    if (ntitleWords < 0) {
      End.throwError(fileName + " has fewer labels than rows");
    }
    confusionMatrixFile.m_title = String.join(" ", java.util.Arrays.copyOf(firstLine, ntitleWords));
    int nrow = 0;
    for (int i = 1; i < lines.length; i++) {
      StringTokenizer stringTokenizer = new StringTokenizer(lines[i]);
      if (!stringTokenizer.hasMoreTokens()) {
        continue;
      }
      if (stringTokenizer.countTokens() != nrows + 1) {
        End.throwError("Line " + (i + 1) + " of " + fileName + " has not " + nrows + " counts");
      }
      confusionMatrixFile.m_labels[nrow] = stringTokenizer.nextToken();
      for (int j = 0; j < nrows; j++) {
        confusionMatrixFile.m_nmatrix[nrow][j] = Integer.parseInt(stringTokenizer.nextToken());
      }
      nrow++;
    }
    return confusionMatrixFile;
  }

  /**
   * Compares two classifiers token by token from their lists of errors and matches (as
   * generateReport writes them). The k-th occurrence of a token in one classifier's lists is
   * compared with its k-th occurrence in the other's; tokens that only one has are reported and
   * not counted.
   * @param errors1FileName errors of the first classifier
   * @param matches1FileName matches of the first classifier
   * @param errors2FileName errors of the second classifier
   * @param matches2FileName matches of the second classifier
   * @param tableOfLabels the classes
   * @return for each entry of the table (the token's correct label): the number of tokens both
   * classified right, only the first, only the second, and neither
   */
  public static int[][] calculateComplementaryInformation(String errors1FileName,
      String matches1FileName, String errors2FileName, String matches2FileName,
      TableOfLabels tableOfLabels) {
    HashMap<String, String[]> tokens1 = readTokens(errors1FileName, matches1FileName);
    HashMap<String, String[]> tokens2 = readTokens(errors2FileName, matches2FileName);
    int[][] nstatistics = new int[tableOfLabels.getNumberOfEntries()][4];
    int nnotCounted = 0;
    for (String token : tokens1.keySet()) {
      String[] result1 = tokens1.get(token);
      String[] result2 = tokens2.get(token);
      int nentry = tableOfLabels.getEntry(result1[0]);
      if (result2 == null || nentry < 0) {
        nnotCounted++;
        continue;
      }
      boolean oright1 = result1[1] == null;
      boolean oright2 = result2[1] == null;
      nstatistics[nentry][oright1 ? (oright2 ? 0 : 1) : (oright2 ? 2 : 3)]++;
    }
    for (String token : tokens2.keySet()) {
      if (!tokens1.containsKey(token)) {
        nnotCounted++;
      }
    }
    if (nnotCounted > 0) {
      Print.warning(nnotCounted + " tokens were not in both classifiers' lists or had a label "
          + "not in the table");
    }
    return nstatistics;
  }

  /**
   * Reads the lists of one classifier.
   * @return for each token (its name, TAB, its occurrence number) its correct label and, for an
   * error, the recognized label (null for a match)
   */
  private static HashMap<String, String[]> readTokens(String errorsFileName,
      String matchesFileName) {
    HashMap<String, String[]> tokens = new HashMap<String, String[]>();
    HashMap<String, Integer> noccurrences = new HashMap<String, Integer>();
    String[] fileNames = {errorsFileName, matchesFileName};
    for (int i = 0; i < fileNames.length; i++) {
      String fileName = FileNamesAndDirectories.replaceBackSlashByForward(fileNames[i]);
      String[] lines = IO.readArrayOfStringsFromFile(fileName);
      if (lines == null) {
        End.throwError("Could not read " + fileName);
      }
      int nfields = (i == 0) ? 3 : 2;
      for (int j = 0; j < lines.length; j++) {
        if (lines[j].equals("")) {
          continue;
        }
        String[] fields = lines[j].split("\t", nfields);
        if (fields.length != nfields) {
          End.throwError("Line " + (j + 1) + " of " + fileName + " has not " + nfields + " fields");
        }
        String token = fields[nfields - 1];
        Integer noccurrence = noccurrences.get(token);
        noccurrence = (noccurrence == null) ? 0 : noccurrence + 1;
        noccurrences.put(token, noccurrence);
        tokens.put(token + "\t" + noccurrence, new String[] {fields[0], (i == 0) ? fields[1] : null});
      }
    }
    return tokens;
  }

  /**
   * Describes the result of calculateComplementaryInformation: one row per entry, then the
   * totals and the accuracies of each classifier and of an oracle that picks the right one.
   * @param nstatistics per entry: both right, only first right, only second right, both wrong
   * @return the text
   */
  public static String summarizeComparison(int[][] nstatistics) {
    StringBuffer stringBuffer = new StringBuffer(
        "entry both_right only_first_right only_second_right both_wrong" + IO.m_NEW_LINE);
    int[] ntotals = new int[4];
    for (int i = 0; i < nstatistics.length; i++) {
      stringBuffer.append(i);
      for (int j = 0; j < 4; j++) {
        stringBuffer.append(" " + nstatistics[i][j]);
        ntotals[j] += nstatistics[i][j];
      }
      stringBuffer.append(IO.m_NEW_LINE);
    }
    int ntokens = ntotals[0] + ntotals[1] + ntotals[2] + ntotals[3];
    stringBuffer.append("total " + ntotals[0] + " " + ntotals[1] + " " + ntotals[2] + " "
        + ntotals[3] + IO.m_NEW_LINE);
    stringBuffer.append("accuracy of first = " + getPercentage(ntotals[0] + ntotals[1], ntokens)
        + "%, of second = " + getPercentage(ntotals[0] + ntotals[2], ntokens)
        + "%, of either (oracle) = " + getPercentage(ntokens - ntotals[3], ntokens) + "%");
    return stringBuffer.toString();
  }
}
