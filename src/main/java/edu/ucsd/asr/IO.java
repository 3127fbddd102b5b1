package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers for reading and writing text and binary files, showing vectors and matrices,
 * and running commands.
 */
public class IO {

  /** the line separator of the system */
  public static final String m_NEW_LINE = System.getProperty("line.separator");

  /** how many numbers showCounter printed on the current line */
  private static int m_ncountersOnLine;

  /** the format of format(double) and format(float) */
  private static final DecimalFormat m_decimalFormat =
      new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));

  // ---------------------------------------------------------------- readers and writers

  /**
   * Opens a text file for reading.
   * @param strFileName the file
   * @return the reader, or null (after an error message) if the file can't be opened
   */
  public static BufferedReader openBufferedReader(String strFileName) {
    try {
      return new BufferedReader(new FileReader(strFileName));
    } catch (IOException e) {
      Print.error("Could not open file " + strFileName + " for reading");
      return null;
    }
  }

  /**
   * Opens a text file for writing, overwriting it.
   * @param strFileName the file
   * @return the writer, or null (after an error message) if the file can't be opened
   */
  public static BufferedWriter openBufferedWriter(String strFileName) {
    try {
      return new BufferedWriter(new FileWriter(strFileName));
    } catch (IOException e) {
      Print.error("Could not open file " + strFileName + " for writing");
      return null;
    }
  }

  /**
   * Closes a reader.
   * @param bufferedReader the reader
   */
  public static void closeBufferedReader(BufferedReader bufferedReader) {
    try {
      bufferedReader.close();
    } catch (IOException e) {
      Print.error("Could not close reader: " + e.getMessage());
    }
  }

  /**
   * Closes a writer.
   * @param bufferedWriter the writer
   */
  public static void closeBufferedWriter(BufferedWriter bufferedWriter) {
    try {
      bufferedWriter.close();
    } catch (IOException e) {
      Print.error("Could not close writer: " + e.getMessage());
    }
  }

  /**
   * Opens a binary file for writing, overwriting it.
   * @param strFileName the file
   * @return the stream, or null (after an error message) if the file can't be opened
   */
  public static DataOutputStream openFileDataOutputStream(String strFileName) {
    try {
      return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(strFileName)));
    } catch (IOException e) {
      Print.error("Could not open file " + strFileName + " for writing");
      return null;
    }
  }

  /**
   * Closes a binary stream.
   * @param dataOutputStream the stream
   */
  public static void closeDataOutputStream(DataOutputStream dataOutputStream) {
    try {
      dataOutputStream.close();
    } catch (IOException e) {
      Print.error("Could not close stream: " + e.getMessage());
    }
  }

  /**
   * Reads one line.
   * @param bufferedReader the reader
   * @return the line, or null at the end or on an error
   */
  public static String readLine(BufferedReader bufferedReader) {
    try {
      return bufferedReader.readLine();
    } catch (IOException e) {
      Print.error("Could not read line: " + e.getMessage());
      return null;
    }
  }

  /**
   * Writes the line and a line separator.
   * @param bufferedWriter the writer
   * @param strLine the line
   */
  public static void writeLineToWriter(BufferedWriter bufferedWriter, String strLine) {
    try {
      bufferedWriter.write(strLine + m_NEW_LINE);
    } catch (IOException e) {
      Print.error("Could not write line: " + e.getMessage());
    }
  }

  /**
   * Writes each float of the vector (32 bits, big-endian).
   * @param dataOutputStream the stream
   * @param fvector the vector
   */
  public static void writeVectorDataOutputStream(DataOutputStream dataOutputStream, float[] fvector) {
    try {
      for (int i = 0; i < fvector.length; i++) {
        dataOutputStream.writeFloat(fvector[i]);
      }
    } catch (IOException e) {
      Print.error("Could not write vector: " + e.getMessage());
    }
  }

  /**
   * Copies the rest of the input stream to the output stream.
   * @param dataInputStream the input
   * @param dataOutputStream the output
   */
  public static void copyStreams(DataInputStream dataInputStream, DataOutputStream dataOutputStream) {
    byte[] buffer = new byte[8192];
    try {
      int n;
      while ((n = dataInputStream.read(buffer)) != -1) {
        dataOutputStream.write(buffer, 0, n);
      }
    } catch (IOException e) {
      Print.error("Could not copy streams: " + e.getMessage());
    }
  }

  // ---------------------------------------------------------------- reading files

  /**
   * Reads a text file into one String, its line separators kept.
   * @param strFileName the file
   * @return the text, or null if the file can't be read
   */
  public static String readTextFiletoString(String strFileName) {
    try {
      return new String(Files.readAllBytes(new File(strFileName).toPath()));
    } catch (IOException e) {
      Print.error("Could not read file " + strFileName);
      return null;
    }
  }

  /**
   * Reads the lines of a text file.
   * @param strFileName the file
   * @return the lines, or null if the file can't be read
   */
  public static Vector readVectorOfStringsFromFile(String strFileName) {
    BufferedReader bufferedReader = openBufferedReader(strFileName);
    if (bufferedReader == null) {
      return null;
    }
    Vector<String> lines = new Vector<String>();
    String strLine;
    while ((strLine = readLine(bufferedReader)) != null) {
      lines.addElement(strLine);
    }
    closeBufferedReader(bufferedReader);
    return lines;
  }

  /**
   * Reads the lines of a text file.
   * @param strFileName the file
   * @return the lines, or null if the file can't be read
   */
  public static String[] readArrayOfStringsFromFile(String strFileName) {
    Vector lines = readVectorOfStringsFromFile(strFileName);
    if (lines == null) {
      return null;
    }
    return (String[]) lines.toArray(new String[0]);
  }

  /**
   * Reads a binary file of 32-bit big-endian floats.
   * @param strFileName the file
   * @return the floats, or null if the file can't be read
   */
  public static float[] readFiletoFloatVector(String strFileName) {
    File file = new File(strFileName);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      float[] fvalues = new float[(int) (file.length() / 4)];
      for (int i = 0; i < fvalues.length; i++) {
        fvalues[i] = in.readFloat();
      }
      return fvalues;
    } catch (IOException e) {
      Print.error("Could not read file " + strFileName);
      return null;
    }
  }

  /**
   * Reads a binary matrix: the number of rows and of columns (32-bit big-endian integers), then
   * the entries row by row as 32-bit big-endian floats.
   * @param strFileName the file
   * @return the matrix, or null if the file can't be read
   */
  public static double[][] readMatrixFromBinFile(String strFileName) {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(strFileName)))) {
      int nrows = in.readInt();
      int ncolumns = in.readInt();
      double[][] dmatrix = new double[nrows][ncolumns];
      for (int i = 0; i < nrows; i++) {
        for (int j = 0; j < ncolumns; j++) {
          dmatrix[i][j] = in.readFloat();
        }
      }
      return dmatrix;
    } catch (IOException e) {
      Print.error("Could not read matrix from file " + strFileName);
      return null;
    }
  }

  /**
   * Reads a binary file of 32-bit big-endian floats as rows of the given length.
   * @param strFileName the file
   * @param ncolumns the number of floats in a row
   * @return the rows, or null if the file can't be read
   */
  public static float[][] readFloatMatrixFromBinFile(String strFileName, int ncolumns) {
    float[] fvalues = readFiletoFloatVector(strFileName);
    return (fvalues == null) ? null : Matrix.resize(fvalues, ncolumns);
  }

  /**
   * Parses the whitespace-separated numbers of a line.
   * @param strLine the line
   * @return the numbers
   */
  public static float[] parseLineOfFloats(String strLine) {
    StringTokenizer stringTokenizer = new StringTokenizer(strLine);
    float[] fvalues = new float[stringTokenizer.countTokens()];
    for (int i = 0; i < fvalues.length; i++) {
      fvalues[i] = Float.parseFloat(stringTokenizer.nextToken());
    }
    return fvalues;
  }

  /**
   * Reverses the byte order of each float.
   * @param fvalues the floats
   * @return new floats with their bytes swapped
   */
  public static float[] swapBytes(float[] fvalues) {
    float[] fout = new float[fvalues.length];
    for (int i = 0; i < fvalues.length; i++) {
      fout[i] = Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(fvalues[i])));
    }
    return fout;
  }

  /**
   * Gives the value 0 to 255 of a byte.
   * @param b the byte
   * @return its unsigned value
   */
  public static int unsignedByteToInt(byte b) {
    return b & 0xff;
  }

  // ---------------------------------------------------------------- writing files

  /**
   * Writes the text to a file, overwriting it.
   * @param strFileName the file
   * @param strText the text
   */
  public static void writeStringToFile(String strFileName, String strText) {
    writeText(strFileName, strText, false);
  }

  /**
   * Appends the text to the end of a file.
   * @param strFileName the file
   * @param strText the text
   */
  public static void appendStringToEndOfTextFile(String strFileName, String strText) {
    writeText(strFileName, strText, true);
  }

  private static void writeText(String strFileName, String strText, boolean oappend) {
    try (FileWriter fileWriter = new FileWriter(strFileName, oappend)) {
      fileWriter.write(strText);
    } catch (IOException e) {
      Print.error("Could not write file " + strFileName);
    }
  }

  /**
   * Writes each element of the vector on its own line.
   * @param strFileName the file
   * @param lines the elements (their toString is written)
   */
  public static void writeVectorOfStringsToFile(String strFileName, Vector lines) {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      stringBuffer.append(lines.elementAt(i)).append(m_NEW_LINE);
    }
    writeStringToFile(strFileName, stringBuffer.toString());
  }

  /**
   * Writes each element on its own line.
   * @param strFileName the file
   * @param values the elements
   */
  public static void writeVectortoASCIIFile(String strFileName, String[] values) {
    writeVectorOfStringsToFile(strFileName, new Vector<Object>(Arrays.asList((Object[]) values)));
  }

  /**
   * Writes each element on its own line.
   * @param strFileName the file
   * @param dvalues the elements
   */
  public static void writeVectortoASCIIFile(String strFileName, double[] dvalues) {
    writeVectorOfStringsToFile(strFileName, new Vector<Object>(Arrays.asList(Arrays.stream(dvalues).boxed().toArray())));
  }

  /**
   * Writes each element on its own line.
   * @param strFileName the file
   * @param nvalues the elements
   */
  public static void writeVectortoASCIIFile(String strFileName, int[] nvalues) {
    writeVectorOfStringsToFile(strFileName, new Vector<Object>(Arrays.asList(Arrays.stream(nvalues).boxed().toArray())));
  }

  /**
   * Writes, a line for each index, the value, the separator and the label.
   * @param strFileName the file
   * @param nvalues the values
   * @param labels the labels
   * @param strSeparator what stands between value and label
   */
  public static void writeVectorstoASCIIFile(String strFileName, int[] nvalues, String[] labels, String strSeparator) {
    writeValuesAndLabels(strFileName, nvalues, labels, strSeparator);
  }

  /**
   * Writes, a line for each index, the value, the separator and the label.
   * @param strFileName the file
   * @param lvalues the values
   * @param labels the labels
   * @param strSeparator what stands between value and label
   */
  public static void writeVectorstoASCIIFile(String strFileName, long[] lvalues, String[] labels, String strSeparator) {
    writeValuesAndLabels(strFileName, lvalues, labels, strSeparator);
  }

  private static void writeValuesAndLabels(String strFileName, Object values, String[] labels, String strSeparator) {
    Vector<String> lines = new Vector<String>();
    for (int i = 0; i < Array.getLength(values); i++) {
      lines.addElement(Array.get(values, i) + strSeparator + labels[i]);
    }
    writeVectorOfStringsToFile(strFileName, lines);
  }

  /**
   * Writes the matrix, a row a line, entries separated by a space.
   * @param strFileName the file
   * @param dmatrix the matrix
   */
  public static void writeMatrixtoASCIIFile(String strFileName, double[][] dmatrix) {
    writeVectorOfStringsToFile(strFileName, rowsAsLines(dmatrix));
  }

  /**
   * Writes the matrix, a row a line, entries separated by a space.
   * @param strFileName the file
   * @param fmatrix the matrix
   */
  public static void writeMatrixtoASCIIFile(String strFileName, float[][] fmatrix) {
    writeVectorOfStringsToFile(strFileName, rowsAsLines(fmatrix));
  }

  /**
   * Writes the matrix, a row a line, entries separated by a space.
   * @param strFileName the file
   * @param nmatrix the matrix
   */
  public static void writeMatrixtoASCIIFile(String strFileName, int[][] nmatrix) {
    writeVectorOfStringsToFile(strFileName, rowsAsLines(nmatrix));
  }

  /** Gives each row of a matrix of numbers (an array of primitive arrays) as a line. */
  private static Vector<String> rowsAsLines(Object[] rows) {
    Vector<String> lines = new Vector<String>();
    for (int i = 0; i < rows.length; i++) {
      StringBuffer stringBuffer = new StringBuffer();
      for (int j = 0; j < Array.getLength(rows[i]); j++) {
        stringBuffer.append(j == 0 ? "" : " ").append(Array.get(rows[i], j));
      }
      lines.addElement(stringBuffer.toString());
    }
    return lines;
  }

  /**
   * Rewrites a text file with the system's line separator after each line.
   * @param strFileName the file
   */
  public static void rewriteTextFileUsingSystemLineSeparator(String strFileName) {
    Vector lines = readVectorOfStringsFromFile(strFileName);
    if (lines != null) {
      writeVectorOfStringsToFile(strFileName, lines);
    }
  }

  /**
   * Copies a file, overwriting the destination.
   * @param strSource the file to copy
   * @param strDestination the copy
   */
  public static void copyFile(String strSource, String strDestination) {
    try {
      Files.copy(new File(strSource).toPath(), new File(strDestination).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      Print.error("Could not copy " + strSource + " to " + strDestination);
    }
  }

  /**
   * Compares two files byte by byte.
   * @param strFirst a file
   * @param strSecond another file
   * @return true if both can be read and have the same bytes
   */
  public static boolean areFilesTheSame(String strFirst, String strSecond) {
    try {
      return Arrays.equals(Files.readAllBytes(new File(strFirst).toPath()),
          Files.readAllBytes(new File(strSecond).toPath()));
    } catch (IOException e) {
      return false;
    }
  }

  // ---------------------------------------------------------------- showing values

  /**
   * Formats a number with at most four decimals.
   * @param dvalue the number
   * @return its text
   */
  public static String format(double dvalue) {
    synchronized (m_decimalFormat) {
      return m_decimalFormat.format(dvalue);
    }
  }

  /**
   * Formats a number with at most four decimals.
   * @param fvalue the number
   * @return its text
   */
  public static String format(float fvalue) {
    return format((double) fvalue);
  }

  /**
   * Prints each element as "[index] = value", a line each.
   * @param dvalues the vector
   */
  public static void DisplayVector(double[] dvalues) {
    displayElements(dvalues);
  }

  /**
   * Prints each element as "[index] = value", a line each.
   * @param fvalues the vector
   */
  public static void DisplayVector(float[] fvalues) {
    displayElements(fvalues);
  }

  /**
   * Prints each element as "[index] = value", a line each.
   * @param nvalues the vector
   */
  public static void DisplayVector(int[] nvalues) {
    displayElements(nvalues);
  }

  /**
   * Prints each element as "[index] = value", a line each.
   * @param lvalues the vector
   */
  public static void DisplayVector(long[] lvalues) {
    displayElements(lvalues);
  }

  /** Prints each element of a primitive array as "[index] = value", a line each. */
  private static void displayElements(Object vector) {
    for (int i = 0; i < Array.getLength(vector); i++) {
      Print.dialog("[" + i + "] = " + Array.get(vector, i));
    }
  }

  /**
   * Prints the matrix, a row a line.
   * @param fmatrix the matrix
   */
  public static void DisplayMatrix(float[][] fmatrix) {
    for (String strLine : rowsAsLines(fmatrix)) {
      Print.dialog(strLine);
    }
  }

  /**
   * Prints the matrix, a row a line.
   * @param nmatrix the matrix
   */
  public static void DisplayMatrix(int[][] nmatrix) {
    for (String strLine : rowsAsLines(nmatrix)) {
      Print.dialog(strLine);
    }
  }

  /**
   * Prints each entry as "[row][column] = value", a line each.
   * @param nmatrix the matrix
   */
  public static void DisplayEntriesofMatrix(int[][] nmatrix) {
    for (int i = 0; i < nmatrix.length; i++) {
      for (int j = 0; j < nmatrix[i].length; j++) {
        Print.dialog("[" + i + "][" + j + "] = " + nmatrix[i][j]);
      }
    }
  }

  /**
   * Prints the number and a space to the console, starting a new line after every 20.
   * @param ncounter the number
   */
  public static void showCounter(int ncounter) {
    Print.dialogWithoutNewLineOnlyToConsole(ncounter + " ");
    m_ncountersOnLine++;
    if (m_ncountersOnLine == 20) {
      m_ncountersOnLine = 0;
      Print.dialogWithoutNewLineOnlyToConsole(m_NEW_LINE);
    }
  }

  /**
   * Waits until Enter is pressed.
   */
  public static void pause() {
    Print.dialog("Press Enter to continue...");
    try {
      new BufferedReader(new InputStreamReader(System.in)).readLine();
    } catch (IOException e) {
      Print.error("Could not read from the console");
    }
  }

  // ---------------------------------------------------------------- running commands

  /**
   * Runs the command (split on whitespace, without a shell) and waits for it, echoing its output.
   * @param strCommand the command
   */
  public static void runDOSCommand(String strCommand) {
    new RunExternalProgram(strCommand, false, true, false, null, false, false, false);
  }

  /**
   * Runs the command (split on whitespace, without a shell) and waits for it, saving its output
   * to a file.
   * @param strCommand the command
   * @param strOutputFileName where the output goes
   */
  public static void runDOSCommandAndSaveOutputToFile(String strCommand, String strOutputFileName) {
    new RunExternalProgram(strCommand, false, false, true, strOutputFileName, false, false, false);
  }

  /**
   * Runs the command (split on whitespace, without a shell) and waits for it, echoing its output
   * and saving it to a file.
   * @param strCommand the command
   * @param strOutputFileName where the output goes
   */
  public static void runDOSCommandShowOutputToConsoleAndSaveToFile(String strCommand, String strOutputFileName) {
    new RunExternalProgram(strCommand, false, true, true, strOutputFileName, false, false, false);
  }
}
