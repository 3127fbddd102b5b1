package edu.ucsd.asr;

/**
 * Formats the text header of a file with header: the "key=value" lines, then a line holding
 * only the end-of-header identifier. Lines end with "\r\n". A body (text or binary) may follow
 * the identifier line.
 */
public class FileWithHeaderWriter {

  /** the line that ends a header */
  public static final String m_END_OF_HEADER_IDENTIFIER = "END_OF_HEADER";

  /** the line separator of headers */
  private static final String m_LINE_END = "\r\n";

  /**
   * Appends the end-of-header identifier line to the header.
   * @param strHeaderWithoutEndIdentifier the "key=value" lines
   * @return the header as it is written to the file
   */
  public static String formatHeader(String strHeaderWithoutEndIdentifier) {
    return strHeaderWithoutEndIdentifier + m_LINE_END + m_END_OF_HEADER_IDENTIFIER + m_LINE_END;
  }

  /**
   * Appends the end-of-header identifier line to the header, with spaces before the identifier so
   * that the result has exactly the given number of bytes.
   * @param strHeaderWithoutEndIdentifier the "key=value" lines
   * @param nnumberOfBytes the size of the result; at least getNumberOfBytesOfHeader(header)
   * @return the header as it is written to the file
   */
  public static String formatHeader(String strHeaderWithoutEndIdentifier, int nnumberOfBytes) {
    int npadding = nnumberOfBytes - getNumberOfBytesOfHeader(strHeaderWithoutEndIdentifier);
    if (npadding < 0) {
      End.throwError("Header needs " + getNumberOfBytesOfHeader(strHeaderWithoutEndIdentifier)
          + " bytes, more than " + nnumberOfBytes);
      return null;
    }
    StringBuffer stringBuffer = new StringBuffer(strHeaderWithoutEndIdentifier).append(m_LINE_END);
    for (int i = 0; i < npadding; i++) {
      stringBuffer.append(' ');
    }
    return stringBuffer.append(m_END_OF_HEADER_IDENTIFIER).append(m_LINE_END).toString();
  }

  /**
   * Formats the properties as a header of exactly the given number of bytes.
   * @param headerProperties the properties
   * @param nnumberOfBytes the size of the result
   * @return the header as it is written to the file
   */
  public static String formatHeader(HeaderProperties headerProperties, int nnumberOfBytes) {
    return formatHeader(headerProperties.toString(), nnumberOfBytes);
  }

  /**
   * Returns the size in bytes of the header with its identifier line and no padding.
   * @param strHeaderWithoutEndIdentifier the "key=value" lines
   * @return the number of bytes
   */
  public static int getNumberOfBytesOfHeader(String strHeaderWithoutEndIdentifier) {
    return formatHeader(strHeaderWithoutEndIdentifier).length();
  }
}
