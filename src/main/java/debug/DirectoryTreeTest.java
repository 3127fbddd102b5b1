/*
 * Builds a DirectoryTree for a fixed root directory, writes its listing to besta.txt in the
 * working directory and exits with status 1.
 */
package debug;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioFileReader;
import edu.ucsd.asr.AudioPlayer;
import edu.ucsd.asr.DirectoryTree;

import java.util.Vector;

/**
 * Test of DirectoryTree
 */

public class DirectoryTreeTest {

  public static void main (String[] args) {

DirectoryTree dt3 = new DirectoryTree("d:/smalltimit2");
dt3.writeToFile("besta.txt");
System.exit(1);

    DirectoryTree dt = new DirectoryTree("D:\\TIMIT\\TRAIN\\DR2\\MARC0", "WAV");

    dt.writeToFile("test.txt");

    Vector files = dt.getFiles();
    for (int i=0; i<files.size(); i++) {
      String filename = (String)files.elementAt(i);
      Audio speech = new Audio(
      AudioFileReader.getAudioInputStream(filename));

      System.out.println("Playback of " + filename + ".");
      AudioPlayer.play (speech);
    }

    System.exit(1);

  }

}
