package edu.ucsd.asr;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Writes audio files.
 */
public class AudioFileWriter
{
	/**
	 * Writes the samples as a RIFF WAV file (Microsoft wave).
	 * @param audio the samples and their format
	 * @param fileName the file to write
	 */
	public static void writeAudioFile(Audio audio, String fileName)
	{
		try
		{
			AudioSystem.write(audio.getAudioInputStream(), AudioFileFormat.Type.WAVE, new File(fileName));
		}
		catch (Exception e)
		{
			End.throwError("Could not write the audio file " + fileName + ": " + e.getMessage());
		}
	}
}
