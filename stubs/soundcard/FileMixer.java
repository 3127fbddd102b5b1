/*
 * Stand-in for the sound card: a Java Sound Mixer whose capture line (TargetDataLine) reads the
 * WAV file named by the system property soundcard.capture (silence without it) and whose playback
 * line (SourceDataLine) appends the bytes it is given to the file named by the system property
 * soundcard.playback (raw samples in the line's format; discarded without it).
 */
package soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** The mixer that hands out the file-backed lines. */
public class FileMixer extends PlainLine implements Mixer
{
	/** Every linear PCM format of 8 or 16 bits, either byte order, any rate and channel count. */
	private static final AudioFormat[] m_formats = {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)};
	private static final DataLine.Info m_targetInfo = new DataLine.Info(TargetDataLine.class, m_formats, 32, AudioSystem.NOT_SPECIFIED);
	private static final DataLine.Info m_sourceInfo = new DataLine.Info(SourceDataLine.class, m_formats, 32, AudioSystem.NOT_SPECIFIED);
	private static final Mixer.Info m_info = new Mixer.Info("File sound card", "stand-in", "capture from a WAV file, playback to a file", "1") {};

	public Mixer.Info getMixerInfo()
	{
		return m_info;
	}

	public Line.Info[] getSourceLineInfo()
	{
		return new Line.Info[] {m_sourceInfo};
	}

	public Line.Info[] getTargetLineInfo()
	{
		return new Line.Info[] {m_targetInfo};
	}

	public Line.Info[] getSourceLineInfo(Line.Info info)
	{
		return m_sourceInfo.matches(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info)
	{
		return m_targetInfo.matches(info) ? getTargetLineInfo() : new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info)
	{
		return info.matches(m_sourceInfo) || info.matches(m_targetInfo);
	}

	public Line getLine(Line.Info info) throws LineUnavailableException
	{
		AudioFormat audioFormat = null;
		if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0)
		{
			audioFormat = ((DataLine.Info) info).getFormats()[0];
		}
		if (info.matches(m_targetInfo))
		{
			return new FileTargetDataLine(m_targetInfo, audioFormat);
		}
		if (info.matches(m_sourceInfo))
		{
			return new FileSourceDataLine(m_sourceInfo, audioFormat);
		}
		throw new IllegalArgumentException("Line not offered here: " + info);
	}

	public int getMaxLines(Line.Info info)
	{
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	public Line[] getSourceLines()
	{
		return new Line[0];
	}

	public Line[] getTargetLines()
	{
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync)
	{
		throw new IllegalArgumentException("Synchronization is not supported");
	}

	public void unsynchronize(Line[] lines)
	{
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
	{
		return false;
	}

	public Line.Info getLineInfo()
	{
		return new Line.Info(Mixer.class);
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public boolean isOpen()
	{
		return true;
	}
}
