/*
 * Builds a DataLocator of type JUST_FILE for a fixed WAV path and shows its string form in a
 * dialog.
 */
package debug;

import edu.ucsd.asr.DataLocator;
import edu.ucsd.asr.Print;

public class DataLocatorTest {
  public static void main (String[] args){
    String s = "C:\\Users\\jdoe\\Spock2\\tests\\besta.wav";
    DataLocator dl = new DataLocator(DataLocator.Type.JUST_FILE, s);
    Print.dialog(dl.toString());
  }
}
