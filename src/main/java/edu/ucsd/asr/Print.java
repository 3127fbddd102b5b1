package edu.ucsd.asr;

import javax.swing.JLabel;

/**
 * Messages of the programs: dialog text goes to the standard output (and to a label once a GUI
 * has set one), warnings and errors to the standard error.
 */
public class Print {

  /** the label that shows the dialog text when a GUI set one, else null */
  private static JLabel m_guiOutput;

  /**
   * Prints the text and a new line to the standard output.
   * @param text what to print
   */
  public static void dialog(String text) {
    System.out.println(text);
    if (m_guiOutput != null) {
      m_guiOutput.setText(text);
    }
  }

  /**
   * Prints the text without a new line, only to the console.
   * @param text what to print
   */
  public static void dialogWithoutNewLineOnlyToConsole(String text) {
    System.out.print(text);
    System.out.flush();
  }

  /**
   * Prints a warning to the standard error.
   * @param text the warning
   */
  public static void warning(String text) {
    System.err.println("WARNING: " + text);
  }

  /**
   * Prints an error to the standard error, without ending the program.
   * @param text the error
   */
  public static void error(String text) {
    System.err.println("ERROR: " + text);
  }

  /**
   * Shows the dialog text on the given label from now on.
   * @param label the status label of a GUI
   */
  public static void setGUIOutput(JLabel label) {
    m_guiOutput = label;
  }

  /**
   * Tells whether a GUI label receives the dialog text.
   * @return true once setGUIOutput was called with a label
   */
  public static boolean isGUIEnabled() {
    return m_guiOutput != null;
  }
}
