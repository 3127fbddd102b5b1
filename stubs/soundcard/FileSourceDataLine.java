/*
 * Stand-in for the sound card's playback line: appends the bytes it is given (raw samples in the
 * line's format) to the file named by the system property soundcard.playback, or discards them
 * without it.
 */
package soundcard;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** The playback line of FileMixer. */
public class FileSourceDataLine extends FileDataLine implements SourceDataLine
{
	/** The system property that names the file that receives what is played. */
	public static final String m_strplaybackProperty = "soundcard.playback";
	private FileOutputStream m_fileOutputStream;

	public FileSourceDataLine(DataLine.Info info, AudioFormat audioFormat)
	{
		super(info, audioFormat);
	}

	protected void openFile() throws LineUnavailableException
	{
		String fileName = System.getProperty(m_strplaybackProperty);
		m_fileOutputStream = null;
		if (fileName == null)
		{
			return;
		}
		try
		{
			m_fileOutputStream = new FileOutputStream(fileName, true);
			m_file = m_fileOutputStream;
		}
		catch (IOException e)
		{
			throw new LineUnavailableException("Cannot play into " + fileName + ": " + e);
		}
	}

	public int write(byte[] b, int off, int len)
	{
		len -= len % m_audioFormat.getFrameSize();
		try
		{
			if (m_fileOutputStream != null)
			{
				m_fileOutputStream.write(b, off, len);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot write the playback file: " + e);
		}
		m_lframePosition += len / m_audioFormat.getFrameSize();
		return len;
	}
}
