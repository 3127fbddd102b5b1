/*
 * Runs an external run.bat script once for each pair of train and test list entries. It then tests
 * live capture of 8 kHz, 16-bit, mono, little-endian PCM in two modes: one capture on an opened
 * line, and three reads from a line that has been started explicitly, each followed by scaled
 * playback. The line is opened before each mode and closed between them.
 */
package debug;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioCapturer;
import edu.ucsd.asr.AudioPlayer;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;

import javax.sound.sampled.AudioFormat;

public class AudioCapturerTest {
  public static void main(String[] args) {

    if (args.length != 3) {
      Print.dialog(
          "Usage: <train list> <test list> <maximum number of files>");
      System.exit(1);
    }

    String[] trainList = IO.readArrayOfStringsFromFile(args[0]);
    String[] testList = IO.readArrayOfStringsFromFile(args[1]);
    int nmax = Integer.parseInt(args[2]);
    // nmax is capped by both lists, since trainList and testList are indexed with the same i.
    if (trainList.length < nmax) {
      nmax = trainList.length;
    }
    if (testList.length < nmax) {
      nmax = testList.length;
    }

    boolean oexitIfWritesToStderr = false;
    boolean oprintOutputToConsole = false;
    boolean osaveOutputToFile = false;
    String fileName = null;
    boolean oappendToFileInsteadOfOverwriting = false;

    for (int i = 0; i < nmax; i++) {
      String baseName = FileNamesAndDirectories.deleteExtension(trainList[i]);
      String command = "./run.bat " + baseName + " " + trainList[i] + " " +
          testList[i];
      new RunExternalProgram(command, oexitIfWritesToStderr,
                             oprintOutputToConsole, osaveOutputToFile, fileName,
                             oappendToFileInsteadOfOverwriting, false, true);

    }
//test live input
    AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
    float fsampleRate = 8000.0f;
    int nsampleSizeInBits = 16;
    int nchannels = 1;
    //frame size in bytes: number of channels times bits per sample, divided by 8 bits per byte
    int nframeSizeInBytes = (nchannels * nsampleSizeInBits) / 8;
    float fframeRate = fsampleRate;
    boolean obigEndian = false;
    AudioFormat audioFormat = new AudioFormat(encoding, fsampleRate,
                                              nsampleSizeInBits, nchannels,
                                              nframeSizeInBytes, fframeRate,
                                              obigEndian);
    AudioCapturer.openCaptureLine(audioFormat);

    //capture for several seconds to test
    int nsizeInSeconds = 3;
    // 3 seconds × 8000 samples per second × 2 bytes per frame = 48000 bytes; the factor 2 matches
    // nframeSizeInBytes, so changing the sample size or channel count requires changing it too.
    byte[] data = new byte[nsizeInSeconds * ( (int) fsampleRate) * 2];
    System.out.println("Capturing");
    AudioCapturer.capture(data);
    System.out.println("Playing");
    AudioPlayer.playScaled(new Audio(data, audioFormat), 6);

    //test other capture mode
    AudioCapturer.closeCaptureLine();
    AudioCapturer.openCaptureLine(audioFormat);
    AudioCapturer.startCaptureLine();

    System.out.println("Capturing");
    // The same 48000-byte buffer is reused by every read, so each playback holds only the latest 3
    // seconds.
    AudioCapturer.read(data);
    System.out.println("Playing");
    AudioPlayer.playScaled(new Audio(data, audioFormat), 6);
    System.out.println("Capturing");
    AudioCapturer.read(data);
    System.out.println("Playing");
    AudioPlayer.playScaled(new Audio(data, audioFormat), 6);
    System.out.println("Capturing");
    AudioCapturer.read(data);
    System.out.println("Playing");
    AudioPlayer.playScaled(new Audio(data, audioFormat), 6);

    AudioCapturer.closeCaptureLine();

    // Exits with status 1 even after a normal run.
    System.exit(1);

  }
}
