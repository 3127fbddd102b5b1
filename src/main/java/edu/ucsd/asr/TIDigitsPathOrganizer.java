package edu.ucsd.asr;

/**
 * Reads the digits spoken in a TIDIGITS file from its name: the name (without extension) is the
 * string of digit symbols (1 to 9, z for zero, o for oh) followed by the production letter a or
 * b, e.g. 3o5za.wav holds 3, o, 5, z.
 */
public class TIDigitsPathOrganizer {

  private static final TableOfLabels m_tableOfLabels =
      new TableOfLabels(TableOfLabels.Type.TIDIGITS);

  private String[] m_digits;

  /**
   * Interprets the name of a TIDIGITS file.
   * @param fileName the file's name or path
   */
  public TIDigitsPathOrganizer(String fileName) {
    String name = fileName.replace('\\', '/');
    name = name.substring(name.lastIndexOf('/') + 1);
    int ndot = name.lastIndexOf('.');
    if (ndot >= 0) {
      name = name.substring(0, ndot);
    }
    name = name.toLowerCase();
    if (name.length() < 2 || "ab".indexOf(name.charAt(name.length() - 1)) < 0) {
      End.throwError(fileName + " is not the name of a TIDIGITS file");
    }
    m_digits = new String[name.length() - 1];
    for (int i = 0; i < m_digits.length; i++) {
      m_digits[i] = name.substring(i, i + 1);
      if ("123456789zo".indexOf(name.charAt(i)) < 0) {
        End.throwError(fileName + " is not the name of a TIDIGITS file");
      }
    }
  }

  /** @return the digit symbols in the order spoken, e.g. {"3", "o", "5", "z"} */
  public String[] getDigits() {
    return m_digits.clone();
  }

  /** @return for each digit spoken, the first label of its entry in the TIDIGITS table */
  public String[] getDigitsAsInTableOfLabels() {
    String[] labels = new String[m_digits.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = m_tableOfLabels.getFirstLabel(m_tableOfLabels.getEntry(m_digits[i]));
    }
    return labels;
  }
}
