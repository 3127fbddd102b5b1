package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnergyBasedVoiceActivityDetectorEndpointTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private int[] search(EnergyBasedVoiceActivityDetector detector) {
    detector.initSearchForWord();
    detector.waitForHavingEndOfWordDetected();
    detector.stopSearchingForWord();
    return detector.getSamplesOfDetectedUtterance();
  }

  /**
   * Silence, a 50 ms click (shorter than the 100 ms minimum), silence, a 400 ms tone, silence, a
   * 900 ms tone (longer than the 500 ms maximum): the click is passed over, the tone is found
   * exactly, the long tone is cut at the maximum and its rest is the next utterance, and at the
   * end of the line there is no word.
   */
  @Test
  public void findsToneBetweenSilencesAndSkipsClick() throws Exception {
    int[] signal = new int[8000 * 4];
    int[][] bursts = {{4000, 400}, {8000, 3200}, {16000, 7200}};
    for (int[] burst : bursts) {
      for (int i = burst[0]; i < burst[0] + burst[1]; i++) {
        signal[i] = (int) (3000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
      }
    }
    for (int i = 0; i < signal.length; i++) {
      signal[i] += (i * 7919) % 7 - 3;
    }
    File wav = SoundJobs.writeWav(folder.newFile("tone.wav"), signal, 8000);
    System.setProperty("soundcard.capture", wav.getPath());
    try {
      EnergyBasedVoiceActivityDetector detector =
          new EnergyBasedVoiceActivityDetector(500, 100, 10, new AudioFormat(8000f, 16, 1, true, false));
      assertEquals(Arrays.toString(Arrays.copyOfRange(signal, 8000, 11200)), Arrays.toString(search(detector)));
      assertEquals(Arrays.toString(Arrays.copyOfRange(signal, 16000, 20000)), Arrays.toString(search(detector)));
      assertEquals(Arrays.toString(Arrays.copyOfRange(signal, 20000, 23200)), Arrays.toString(search(detector)));
      assertNull(search(detector));
      detector.closeCaptureLine();
    } finally {
      System.clearProperty("soundcard.capture");
    }
  }

  /**
   * A 480 ms tone, a 100 ms pause and a 300 ms tone: the speech after the pause passes the 500 ms
   * maximum in one step, and the utterance is cut there.
   */
  @Test(timeout = 20000)
  public void cutsAtTheMaximumWhenSpeechResumesPastIt() throws Exception {
    int[] signal = new int[8000 * 2];
    int[][] bursts = {{8000, 3840}, {12640, 2400}};
    for (int[] burst : bursts) {
      for (int i = burst[0]; i < burst[0] + burst[1]; i++) {
        signal[i] = (int) (3000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
      }
    }
    for (int i = 0; i < signal.length; i++) {
      signal[i] += (i * 7919) % 7 - 3;
    }
    File wav = SoundJobs.writeWav(folder.newFile("pause.wav"), signal, 8000);
    System.setProperty("soundcard.capture", wav.getPath());
    try {
      EnergyBasedVoiceActivityDetector detector =
          new EnergyBasedVoiceActivityDetector(500, 100, 10, new AudioFormat(8000f, 16, 1, true, false));
      assertEquals(Arrays.toString(Arrays.copyOfRange(signal, 8000, 12000)), Arrays.toString(search(detector)));
      detector.closeCaptureLine();
    } finally {
      System.clearProperty("soundcard.capture");
    }
  }
}
