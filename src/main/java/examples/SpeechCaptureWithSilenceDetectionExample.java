package examples;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioFileWriter;
import edu.ucsd.asr.EngineStates;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SpeechCaptureWithSilenceDetection;

import javax.sound.sampled.AudioFormat;

/**
 * Starts SpeechCaptureWithSilenceDetection, which nothing else starts: creates it with the
 * EngineStates it shares with a Record/Stop control, presses Record, waits for the end points of
 * the word, presses Stop and writes the word found to a WAV file. The capture line is the sound
 * card's: run it with -Dsoundcard.capture=&lt;WAV file, 8 kHz 16 bit mono&gt; to hear a file.
 */
public class SpeechCaptureWithSilenceDetectionExample
{
	/**
	 * @param args the WAV file to write the word to
	 */
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			Print.dialog("Usage: <output WAV file of the detected word>");
			System.exit(1);
		}
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000f, 16, 1, 2, 8000f, false);
		// 2 seconds at most, in chunks of 20 ms.
		int nsamplesPerChunk = 160;
		int[] nsoundSamples = new int[16000];
		EngineStates engineStates = new EngineStates();
		SpeechCaptureWithSilenceDetection speechCapture =
			new SpeechCaptureWithSilenceDetection(nsoundSamples, nsamplesPerChunk, audioFormat, engineStates);

		engineStates.pressRecordButton();
		engineStates.waitForState(EngineStates.State.END_POINTS_DETECTED);
		engineStates.pressStopButton();
		engineStates.waitForState(EngineStates.State.SPEECH_CAPTURED);

		int nchunks = speechCapture.getNumberOfCurrentlyValidChunks();
		Print.dialog("Word: chunks " + speechCapture.m_nstartIndex + " to " +
			(speechCapture.m_nstartIndex + nchunks - 1) + " (" + nchunks * nsamplesPerChunk + " samples), begin marked at chunk " +
			speechCapture.m_nbeginIndex);
		int[] nword = new int[nchunks * nsamplesPerChunk];
		System.arraycopy(nsoundSamples, 0, nword, 0, nword.length);
		AudioFileWriter.writeAudioFile(new Audio(nword, audioFormat), args[0]);
		Print.dialog("Wrote " + args[0]);
	}
}
