/*
 * Opens a DialogWindow showing a fixed message, setting its title and letting pack size it before
 * it is made visible.
 */
package debug;

import edu.ucsd.asr.DialogWindow;

public class DialogWindowTest {
  public static void main(String[] args) {
    String message = "teste de digitalizacao";
    DialogWindow dialogWindow = new DialogWindow(message);
    dialogWindow.setTitle("DialogWindow Application");
    dialogWindow.pack();
    dialogWindow.setVisible(true);
  }
}
