package edu.ucsd.asr;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays audio through the playback line of the sound card (Java Sound).
 */
public class AudioPlayer
{
	/**
	 * Plays the samples and returns once they were all played.
	 * @param audio the samples and their format
	 */
	public static void play(Audio audio)
	{
		try
		{
			SourceDataLine sourceDataLine = AudioSystem.getSourceDataLine(audio.getAudioFormat());
			sourceDataLine.open(audio.getAudioFormat());
			sourceDataLine.start();
			byte[] bdata = audio.getAudioData();
			sourceDataLine.write(bdata, 0, bdata.length);
			sourceDataLine.drain();
			sourceDataLine.stop();
			sourceDataLine.close();
		}
		catch (Exception e)
		{
			Print.error("Could not play the audio: " + e.getMessage());
		}
	}

	/**
	 * Plays the samples multiplied by a gain, clipped to the format's range.
	 * @param audio the samples and their format
	 * @param dgain the factor of each sample, e.g. 6 for a quiet recording
	 */
	public static void playScaled(Audio audio, double dgain)
	{
		int[] nsamples = audio.getAudioDataAsIntegers();
		for (int i = 0; i < nsamples.length; i++)
		{
			nsamples[i] = (int) Math.round(nsamples[i] * dgain);
		}
		play(new Audio(nsamples, audio.getAudioFormat()));
	}
}
