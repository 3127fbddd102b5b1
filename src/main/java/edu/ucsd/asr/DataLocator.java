package edu.ucsd.asr;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * One line of a data locators (DTL) file: the name of a file and, for type LABELS_AND_ENDPOINTS,
 * its labelled segments and optional comments. Such a line reads
 * <pre>fileName label begin end label begin end ... ; comments</pre>
 * where begin and end are sample numbers, and the comments are all that follows the token ";".
 * A JUST_FILE line is the file name alone (it may hold spaces).
 */
public class DataLocator {

  /** What a line of a DTL file holds. */
  public static class Type extends SuperType {
    /** the file name only */
    public static final Type JUST_FILE = new Type("JUST_FILE");
    /** the file name, its labelled segments and comments */
    public static final Type LABELS_AND_ENDPOINTS = new Type("LABELS_AND_ENDPOINTS");

    private static final Type[] m_types = {JUST_FILE, LABELS_AND_ENDPOINTS};

    protected Type(String strName) {
      m_strName = strName;
    }

    /**
     * Gives the type with the given name.
     * @param typeIdentifier the name, e.g. LABELS_AND_ENDPOINTS
     * @return the type; an unknown name ends with End.throwError
     */
    public static Type getTypeAndExitOnError(String typeIdentifier) {
      return (Type) Database.getTypeAndExitOnError(m_types, typeIdentifier, "DataLocator.Type");
    }
  }

  /** the token that starts the comments of a line */
  private static final String m_COMMENTS_MARK = ";";
  /** a run of characters other than white space */
  private static final java.util.regex.Pattern m_TOKEN = java.util.regex.Pattern.compile("\\S+");

  private Type m_type;
  private String m_fileName;
  private String[] m_labels;
  private int[][] m_nendpoints;
  private String m_comments;

  /**
   * Interprets a line of a DTL file.
   * @param type what the line holds
   * @param line the line
   */
  public DataLocator(Type type, String line) {
    m_type = type;
    if (type == Type.JUST_FILE) {
      m_fileName = line.trim();
      m_labels = new String[0];
      m_nendpoints = new int[0][];
      return;
    }
    Matcher tokens = m_TOKEN.matcher(line);
    if (!tokens.find()) {
      End.throwError("Empty data locator line");
    }
    m_fileName = tokens.group();
    ArrayList<String> labels = new ArrayList<String>();
    ArrayList<int[]> endpoints = new ArrayList<int[]>();
    while (tokens.find()) {
      String token = tokens.group();
      if (token.equals(m_COMMENTS_MARK)) {
        m_comments = line.substring(tokens.end()).trim();
        break;
      }
      try {
        tokens.find();
        int nbegin = Integer.parseInt(tokens.group());
        tokens.find();
        int nend = Integer.parseInt(tokens.group());
        labels.add(token);
        endpoints.add(new int[] {nbegin, nend});
      } catch (RuntimeException e) {
        End.throwError("Could not parse segment " + labels.size() + " of data locator: " + line);
      }
    }
    m_labels = labels.toArray(new String[labels.size()]);
    m_nendpoints = endpoints.toArray(new int[endpoints.size()][]);
  }

  /**
   * Creates a locator of type LABELS_AND_ENDPOINTS.
   * @param fileName the file
   * @param labels one label per segment
   * @param nendpoints begin and end sample of each segment
   * @param comments the comments, or null
   */
  public DataLocator(String fileName, String[] labels, int[][] nendpoints, String comments) {
    m_type = Type.LABELS_AND_ENDPOINTS;
    m_fileName = fileName;
    m_labels = labels;
    m_nendpoints = nendpoints;
    m_comments = comments;
  }

  /** @return the name of the file */
  public String getFileName() {
    return m_fileName;
  }

  /** @return the label of each segment */
  public String[] getAllLabels() {
    return m_labels;
  }

  /** @return begin and end sample of each segment, [segment][0 or 1] */
  public int[][] getAllEndpoints() {
    return m_nendpoints;
  }

  /**
   * @param nsegment a segment
   * @return its label
   */
  public String getLabelFromGivenSegment(int nsegment) {
    return m_labels[nsegment];
  }

  /**
   * @param nsegment a segment
   * @return its begin and end sample
   */
  public int[] getEndpointsFromGivenSegment(int nsegment) {
    return m_nendpoints[nsegment];
  }

  /** @return the comments, or null when the line has none */
  public String getComments() {
    return m_comments;
  }

  /** @return the line that describes this locator in a DTL file */
  public String toString() {
    if (m_type == Type.JUST_FILE) {
      return m_fileName;
    }
    StringBuffer stringBuffer = new StringBuffer(m_fileName);
    for (int i = 0; i < m_labels.length; i++) {
      stringBuffer.append(" " + m_labels[i] + " " + m_nendpoints[i][0] + " " + m_nendpoints[i][1]);
    }
    if (m_comments != null) {
      stringBuffer.append(" " + m_COMMENTS_MARK + " " + m_comments);
    }
    return stringBuffer.toString();
  }
}
