/*
 * Stand-in for the sound card's capture line: reads the WAV file named by the system property
 * soundcard.capture, converted to the line's format, from its start at each open; after the
 * file's last sample a read gives no more bytes, as a line whose device has gone. Without the
 * property it gives silence for ever.
 */
package soundcard;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/** The capture line of FileMixer. */
public class FileTargetDataLine extends FileDataLine implements TargetDataLine
{
	/** The system property that names the WAV file heard by the capture line. */
	public static final String m_strcaptureProperty = "soundcard.capture";
	private AudioInputStream m_audioInputStream;

	public FileTargetDataLine(DataLine.Info info, AudioFormat audioFormat)
	{
		super(info, audioFormat);
	}

	protected void openFile() throws LineUnavailableException
	{
		String fileName = System.getProperty(m_strcaptureProperty);
		m_audioInputStream = null;
		if (fileName == null)
		{
			return;
		}
		try
		{
			AudioInputStream fileStream = AudioSystem.getAudioInputStream(new File(fileName));
			m_audioInputStream = fileStream.getFormat().matches(m_audioFormat) ? fileStream :
				AudioSystem.getAudioInputStream(m_audioFormat, fileStream);
			m_file = m_audioInputStream;
		}
		catch (Exception e)
		{
			throw new LineUnavailableException("Cannot capture from " + fileName + " in " + m_audioFormat + ": " + e);
		}
	}

	public int read(byte[] b, int off, int len)
	{
		int nframeSize = m_audioFormat.getFrameSize();
		len -= len % nframeSize;
		int nread = 0;
		if (m_audioInputStream == null)
		{
			Arrays.fill(b, off, off + len, (byte) 0);
			nread = len;
		}
		else
		{
			try
			{
				int n;
				while (nread < len && (n = m_audioInputStream.read(b, off + nread, len - nread)) > 0)
				{
					nread += n;
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot read the capture file: " + e);
			}
		}
		m_lframePosition += nread / nframeSize;
		return nread;
	}
}
