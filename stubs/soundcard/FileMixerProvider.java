/*
 * Stand-in for the sound card (a Java Sound MixerProvider, registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider): the machines have no audio device.
 * It offers one mixer whose capture line reads a WAV file and whose playback line takes the
 * samples; see FileMixer.
 */
package soundcard;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Gives the one file-backed mixer. */
public class FileMixerProvider extends MixerProvider
{
	/** The one mixer, shared by every caller. */
	private static final FileMixer m_fileMixer = new FileMixer();

	/** @return the file-backed mixer's description */
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {m_fileMixer.getMixerInfo()};
	}

	/**
	 * @param info a mixer's description
	 * @return the file-backed mixer when info is its description
	 */
	public Mixer getMixer(Mixer.Info info)
	{
		if (info == null || info.equals(m_fileMixer.getMixerInfo()))
		{
			return m_fileMixer;
		}
		throw new IllegalArgumentException("Mixer not offered here: " + info);
	}
}
