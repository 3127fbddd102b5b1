package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the header of a file with header (see FileWithHeaderWriter): the "key=value" lines up to
 * the line holding the end-of-header identifier. Blank lines, lines without '=' and lines
 * starting with '#' or '!' are skipped. A file without the identifier gives all its lines as
 * header. After the header, the file's body can be read from getDataWithoutHeader().
 */
public class FileWithHeaderReader {

  /** the properties read from the header */
  private HeaderProperties m_headerProperties = new HeaderProperties();

  /** the open file, positioned just after the identifier line */
  private DataInputStream m_dataInputStream;

  /** true if the file could be opened */
  private boolean m_ofileOpenedSuccessfully;

  /** true if the header ended with the identifier line */
  private boolean m_oendOfHeaderIdentifierFound;

  /**
   * Opens the file and reads its header.
   * @param strFileName the file
   */
  public FileWithHeaderReader(String strFileName) {
    try {
      m_dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(strFileName)));
      m_ofileOpenedSuccessfully = true;
      readHeader();
    } catch (IOException e) {
      Print.error("Could not read header of file " + strFileName);
    }
  }

  private void readHeader() throws IOException {
    String strLine;
    while ((strLine = readLineOfBytes()) != null) {
      String strTrimmed = strLine.trim();
      if (strTrimmed.equals(FileWithHeaderWriter.m_END_OF_HEADER_IDENTIFIER)) {
        m_oendOfHeaderIdentifierFound = true;
        return;
      }
      int nequal = strLine.indexOf('=');
      if (strTrimmed.length() == 0 || strTrimmed.startsWith("#") || strTrimmed.startsWith("!") || nequal == -1) {
        continue;
      }
      m_headerProperties.setProperty(strLine.substring(0, nequal).trim(), strLine.substring(nequal + 1));
    }
  }

  /** Reads a line of single-byte characters, without its "\n" or "\r\n"; null at the end. */
  private String readLineOfBytes() throws IOException {
    StringBuffer stringBuffer = new StringBuffer();
    int nbyte = m_dataInputStream.read();
    if (nbyte == -1) {
      return null;
    }
    while (nbyte != -1 && nbyte != '\n') {
      stringBuffer.append((char) nbyte);
      nbyte = m_dataInputStream.read();
    }
    int nlength = stringBuffer.length();
    if (nlength > 0 && stringBuffer.charAt(nlength - 1) == '\r') {
      stringBuffer.setLength(nlength - 1);
    }
    return stringBuffer.toString();
  }

  /**
   * Tells whether the file could be opened.
   * @return true if it was opened
   */
  public boolean wasFileOpenedSuccessfully() {
    return m_ofileOpenedSuccessfully;
  }

  /**
   * Tells whether the header ended with the end-of-header identifier.
   * @return true if the identifier line was found
   */
  public boolean wasEndOfHeaderIdentifierFound() {
    return m_oendOfHeaderIdentifierFound;
  }

  /**
   * Returns the properties of the header.
   * @return the properties (empty if the file could not be read)
   */
  public HeaderProperties getHeaderProperties() {
    return m_headerProperties;
  }

  /**
   * Returns the file's body.
   * @return the stream, positioned just after the identifier line, or null if the file could not
   * be opened
   */
  public DataInputStream getDataWithoutHeader() {
    return m_dataInputStream;
  }

  /**
   * Closes the file.
   */
  public void closeFile() {
    if (m_dataInputStream != null) {
      try {
        m_dataInputStream.close();
      } catch (IOException e) {
        Print.error("Could not close file: " + e.getMessage());
      }
    }
  }

  /**
   * Reads the header of a file.
   * @param strFileName the file
   * @return the properties of its header (empty if the file could not be read)
   */
  public static HeaderProperties getHeaderProperties(String strFileName) {
    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(strFileName);
    fileWithHeaderReader.closeFile();
    return fileWithHeaderReader.getHeaderProperties();
  }
}
