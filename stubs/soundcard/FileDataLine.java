/*
 * Stand-in for the sound card: what the capture and playback lines of FileMixer share (format,
 * open and running states, position). No device is behind it.
 */
package soundcard;

import java.io.Closeable;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

/** A data line without a device: the subclasses move the bytes. */
public abstract class FileDataLine extends PlainLine implements DataLine
{
	/** Line buffer length, in frames, when the caller does not ask for one. */
	private static final int m_ndefaultBufferInFrames = 4000;
	private final DataLine.Info m_info;
	protected AudioFormat m_audioFormat;
	protected int m_nbufferSize;
	protected boolean m_oisOpen;
	protected boolean m_oisRunning;
	protected long m_lframePosition;

	protected FileDataLine(DataLine.Info info, AudioFormat audioFormat)
	{
		m_info = info;
		m_audioFormat = audioFormat != null && audioFormat.getSampleRate() > 0 ? audioFormat :
			new AudioFormat(8000f, 16, 1, true, false);
	}

	/** Opens the line's device side: the file to read or write. */
	protected abstract void openFile() throws LineUnavailableException;

	/** The open file of the line's device side, or null. */
	protected Closeable m_file;

	/** Closes the line's device side. */
	private void closeFile()
	{
		try
		{
			if (m_file != null)
			{
				m_file.close();
			}
		}
		catch (IOException e)
		{
			System.err.println("Cannot close the sound card's file: " + e);
		}
		m_file = null;
	}

	public void open(AudioFormat audioFormat, int nbufferSize) throws LineUnavailableException
	{
		m_audioFormat = audioFormat;
		m_nbufferSize = nbufferSize > 0 ? nbufferSize : m_ndefaultBufferInFrames * audioFormat.getFrameSize();
		openFile();
		m_lframePosition = 0;
		m_oisOpen = true;
	}

	public void open(AudioFormat audioFormat) throws LineUnavailableException
	{
		open(audioFormat, -1);
	}

	public void open() throws LineUnavailableException
	{
		open(m_audioFormat);
	}

	public void close()
	{
		if (m_oisOpen)
		{
			closeFile();
		}
		m_oisOpen = false;
		m_oisRunning = false;
	}

	public boolean isOpen()
	{
		return m_oisOpen;
	}

	public void start()
	{
		m_oisRunning = true;
	}

	public void stop()
	{
		m_oisRunning = false;
	}

	public boolean isRunning()
	{
		return m_oisRunning;
	}

	public boolean isActive()
	{
		return m_oisRunning;
	}

	public void drain()
	{
	}

	public void flush()
	{
	}

	public AudioFormat getFormat()
	{
		return m_audioFormat;
	}

	public int getBufferSize()
	{
		return m_nbufferSize > 0 ? m_nbufferSize : m_ndefaultBufferInFrames * m_audioFormat.getFrameSize();
	}

	public int available()
	{
		return getBufferSize();
	}

	public int getFramePosition()
	{
		return (int) m_lframePosition;
	}

	public long getLongFramePosition()
	{
		return m_lframePosition;
	}

	public long getMicrosecondPosition()
	{
		return (long) (m_lframePosition * 1000000.0 / m_audioFormat.getFrameRate());
	}

	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo()
	{
		return m_info;
	}
}
