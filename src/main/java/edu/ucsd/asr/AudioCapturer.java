package edu.ucsd.asr;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures audio from the capture line of the sound card (Java Sound): one line, opened,
 * started and read through these static methods.
 */
public class AudioCapturer
{
	private static TargetDataLine m_targetDataLine;

	/**
	 * Opens the capture line, not started yet.
	 * @param audioFormat the format of the samples to capture
	 */
	public static void openCaptureLine(AudioFormat audioFormat)
	{
		try
		{
			m_targetDataLine = AudioSystem.getTargetDataLine(audioFormat);
			m_targetDataLine.open(audioFormat);
		}
		catch (Exception e)
		{
			End.throwError("Could not open a capture line in " + audioFormat + ": " + e.getMessage());
		}
	}

	/** Starts the capture line: it keeps the sound from now on for read. */
	public static void startCaptureLine()
	{
		m_targetDataLine.start();
	}

	/**
	 * Starts the line, fills the buffer with what it captures and stops it.
	 * @param bdata the buffer
	 * @return the number of bytes captured
	 */
	public static int capture(byte[] bdata)
	{
		m_targetDataLine.start();
		int nread = read(bdata);
		m_targetDataLine.stop();
		return nread;
	}

	/**
	 * Fills the buffer from the started line; fewer bytes come only when the line has no more.
	 * @param bdata the buffer
	 * @return the number of bytes read
	 */
	public static int read(byte[] bdata)
	{
		int nread = 0;
		int n;
		while (nread < bdata.length && (n = m_targetDataLine.read(bdata, nread, bdata.length - nread)) > 0)
		{
			nread += n;
		}
		return nread;
	}

	/** Stops and closes the capture line. */
	public static void closeCaptureLine()
	{
		if (m_targetDataLine != null)
		{
			m_targetDataLine.stop();
			m_targetDataLine.close();
			m_targetDataLine = null;
		}
	}
}
