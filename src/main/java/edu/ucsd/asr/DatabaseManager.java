package edu.ucsd.asr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

/**
 * Reads a data locators (DTL) file one locator at a time. The file starts with a header of
 * "key = value" lines, among them DataLocator.Type, ended by a line END_OF_HEADER; then each
 * non-empty line is one DataLocator.
 */
public class DatabaseManager {

  /** the line that ends the header of a DTL file */
  public static final String m_END_OF_HEADER = "END_OF_HEADER";

  private String m_fileName;
  private BufferedReader m_bufferedReader;
  private DataLocator.Type m_dataLocatorType;
  private String m_nextLine;

  /**
   * Opens a DTL file and reads its header.
   * @param dtlFileName the file
   */
  public DatabaseManager(String dtlFileName) {
    m_fileName = dtlFileName;
    try {
      m_bufferedReader = new BufferedReader(new FileReader(dtlFileName));
      StringBuffer header = new StringBuffer();
      String line;
      while ((line = m_bufferedReader.readLine()) != null && !line.trim().equals(m_END_OF_HEADER)) {
        header.append(line).append('\n');
      }
      if (line == null) {
        End.throwError(dtlFileName + " has no line " + m_END_OF_HEADER);
      }
      Properties properties = new Properties();
      properties.load(new StringReader(header.toString()));
      String type = properties.getProperty("DataLocator.Type");
      if (type == null) {
        End.throwError("DataLocator.Type was not found in the header of " + dtlFileName);
      }
      m_dataLocatorType = DataLocator.Type.getTypeAndExitOnError(type.trim());
      readNextLine();
    } catch (IOException e) {
      End.throwError("Could not read " + dtlFileName + ": " + e.getMessage());
    }
  }

  private void readNextLine() throws IOException {
    do {
      m_nextLine = m_bufferedReader.readLine();
    } while (m_nextLine != null && m_nextLine.trim().equals(""));
  }

  /** @return true while a locator is left to read */
  public boolean isThereDataToRead() {
    return m_nextLine != null;
  }

  /** @return the next locator of the file, or null when none is left */
  public DataLocator getNextDataLocator() {
    if (m_nextLine == null) {
      return null;
    }
    DataLocator dataLocator = new DataLocator(m_dataLocatorType, m_nextLine);
    try {
      readNextLine();
    } catch (IOException e) {
      End.throwError("Could not read " + m_fileName + ": " + e.getMessage());
    }
    return dataLocator;
  }

  /** Closes the file. */
  public void finalizeDataReading() {
    try {
      m_bufferedReader.close();
    } catch (IOException e) {
      Print.warning("Could not close " + m_fileName);
    }
  }

  /**
   * Writes a DTL file: the header, then one locator a line.
   * @param fileName the file
   * @param header the header lines, END_OF_HEADER among them
   * @param dataLocators the locators
   */
  static void writeDataLocatorsFile(String fileName, String header, List<DataLocator> dataLocators) {
    FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(fileName);
    try {
      BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
      bufferedWriter.write(header);
      for (int i = 0; i < dataLocators.size(); i++) {
        bufferedWriter.write(dataLocators.get(i).toString() + IO.m_NEW_LINE);
      }
      bufferedWriter.close();
    } catch (IOException e) {
      End.throwError("Could not write " + fileName + ": " + e.getMessage());
    }
  }
}
