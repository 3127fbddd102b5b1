/*
 * Repeatedly detects a spoken word from live 8 kHz, 16-bit, mono PCM input with an energy-based
 * detector, then plots the detected samples in Matlab, plays them back and pauses. Each of 300
 * rounds calls initSearchForWord, waitForHavingEndOfWordDetected and stopSearchingForWord in that
 * order before reading the samples. The capture line is closed once, after the loop.
 */
package debug;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioPlayer;
import edu.ucsd.asr.EnergyBasedVoiceActivityDetector;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;

import javax.sound.sampled.AudioFormat;

public class EnergyBasedVoiceActivityDetectorTest {
  public static void main(String[] args) {
    AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
    float fsampleRate = 8000f;
    int nsampleSizeInBits = 16;
    int nchannels = 1;
    int nframeSizeInBytes = (nchannels * nsampleSizeInBits) / 8;
    float fframeRate = fsampleRate;
    boolean obigEndian = false;
    AudioFormat audioFormat = new AudioFormat(encoding,
                                              fsampleRate,
                                              nsampleSizeInBits,
                                              nchannels,
                                              nframeSizeInBytes,
                                              fframeRate,
                                              obigEndian);

    int nnumberOfBytesPerFrame = audioFormat.getFrameSize();
    // With 2 bytes per frame and 16 bits per sample, this gives 2 / (16 / 8) = 1 sample per frame.
    int nnumberOfSamplesPerFrame = nnumberOfBytesPerFrame / (audioFormat.
        getSampleSizeInBits() / 8);
    int nmaximumWordDurationInSamples = 16000; //equivalent to 2 seconds at 8kHz
    //the total number of samples must be a multiple of nnumberOfSamplesPerFrame
    int[] nsoundSamples = new int[ nmaximumWordDurationInSamples *
        nnumberOfSamplesPerFrame];

    // Limits handed to the detector in milliseconds: utterances of at most 5000 ms and at least
    // 100 ms, with a frame duration of 10 ms.
    int nmaximumUtteranceDurationInMilliseconds = 5000;
    int nminimumUtteranceDurationInMilliseconds = 100;
    int nframeDurationInMilliseconds = 10; //try using a multiple of nminimumUtteranceDurationInMilliseconds

    EnergyBasedVoiceActivityDetector energyBasedVoiceActivityDetector =
        new EnergyBasedVoiceActivityDetector(
        nmaximumUtteranceDurationInMilliseconds,
        nminimumUtteranceDurationInMilliseconds,
        nframeDurationInMilliseconds,
        audioFormat);
    int ncounter = 0;
    // The post-increment test runs the body exactly 300 times, printing counts 1 through 300.
    while (ncounter++ < 300) {
      System.out.println("searching word for the time number = " + ncounter);
      energyBasedVoiceActivityDetector.initSearchForWord();
      energyBasedVoiceActivityDetector.waitForHavingEndOfWordDetected();
      energyBasedVoiceActivityDetector.stopSearchingForWord();
      int[] nspeechWithoutSilence = energyBasedVoiceActivityDetector.
          getSamplesOfDetectedUtterance();
      // A null result skips plotting and playback and starts the next round.
      if(nspeechWithoutSilence == null){
        continue;
      }
      System.out.println("nspeechWithoutSilence.length = " + nspeechWithoutSilence.length);
      //plot
      MatlabInterfacer.plotArray(nspeechWithoutSilence, "speech", 1);
      //play
      Audio audio = new Audio(nspeechWithoutSilence, audioFormat);
      System.out.println("playing...");
      AudioPlayer.play(audio);
      IO.pause();
    }
    energyBasedVoiceActivityDetector.closeCaptureLine();
    System.exit(1);

  }
}
