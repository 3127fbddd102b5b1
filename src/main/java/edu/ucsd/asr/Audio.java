package edu.ucsd.asr;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Samples of sound with their format, kept as linear signed PCM bytes.
 */
public class Audio
{
	private final AudioFormat m_audioFormat;
	private final byte[] m_baudioData;

	/**
	 * Reads an audio file.
	 * @param fileName a RIFF WAV or NIST SPHERE file
	 */
	public Audio(String fileName)
	{
		this(AudioFileReader.getAudioInputStream(fileName));
	}

	/**
	 * Reads the whole stream; samples in another coding are turned into linear signed PCM.
	 * @param audioInputStream the samples and their format
	 */
	public Audio(AudioInputStream audioInputStream)
	{
		AudioFormat audioFormat = audioInputStream.getFormat();
		byte[] bdata = null;
		try
		{
			if (!audioFormat.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
			{
				int nbits = audioFormat.getSampleSizeInBits() > 8 ? audioFormat.getSampleSizeInBits() : 16;
				AudioFormat signedFormat = new AudioFormat(audioFormat.getSampleRate(), nbits,
					audioFormat.getChannels(), true, audioFormat.isBigEndian());
				audioInputStream = AudioSystem.getAudioInputStream(signedFormat, audioInputStream);
				audioFormat = signedFormat;
			}
			bdata = audioInputStream.readAllBytes();
			audioInputStream.close();
		}
		catch (IOException e)
		{
			End.throwError("Could not read the audio samples: " + e.getMessage());
		}
		m_audioFormat = audioFormat;
		m_baudioData = bdata;
	}

	/**
	 * @param baudioData linear signed PCM bytes
	 * @param audioFormat their format
	 */
	public Audio(byte[] baudioData, AudioFormat audioFormat)
	{
		m_baudioData = baudioData;
		m_audioFormat = audioFormat;
	}

	/**
	 * @param nsamples one sample an element (channels interleaved), in the format's range
	 * @param audioFormat the format in which they are kept (8 or 16 bits, signed)
	 */
	public Audio(int[] nsamples, AudioFormat audioFormat)
	{
		m_audioFormat = audioFormat;
		m_baudioData = toBytes(nsamples, audioFormat);
	}

	/**
	 * @return the samples, one an element (channels interleaved)
	 */
	public int[] getAudioDataAsIntegers()
	{
		return SpeechCaptureWithSilenceDetection.getAudioData(m_baudioData, m_audioFormat);
	}

	/**
	 * @return the samples' bytes
	 */
	public byte[] getAudioData()
	{
		return m_baudioData;
	}

	/**
	 * @return the samples' format
	 */
	public AudioFormat getAudioFormat()
	{
		return m_audioFormat;
	}

	/**
	 * @return a stream that reads the samples from their start
	 */
	public AudioInputStream getAudioInputStream()
	{
		return new AudioInputStream(new ByteArrayInputStream(m_baudioData), m_audioFormat,
			m_baudioData.length / m_audioFormat.getFrameSize());
	}

	/**
	 * Turns samples into bytes of linear signed PCM of 8 or 16 bits.
	 * @param nsamples the samples, clipped to the format's range
	 * @param audioFormat the format
	 * @return the bytes
	 */
	public static byte[] toBytes(int[] nsamples, AudioFormat audioFormat)
	{
		int nbits = audioFormat.getSampleSizeInBits();
		if (nbits == 8)
		{
			byte[] bdata = new byte[nsamples.length];
			for (int i = 0; i < nsamples.length; i++)
			{
				bdata[i] = (byte) Math.max(-128, Math.min(127, nsamples[i]));
			}
			return bdata;
		}
		if (nbits != 16)
		{
			End.throwError("Only 8 and 16 bit samples are supported, not " + nbits);
		}
		byte[] bdata = new byte[2 * nsamples.length];
		boolean obigEndian = audioFormat.isBigEndian();
		for (int i = 0; i < nsamples.length; i++)
		{
			int nvalue = Math.max(-32768, Math.min(32767, nsamples[i]));
			bdata[2 * i + (obigEndian ? 1 : 0)] = (byte) nvalue;
			bdata[2 * i + (obigEndian ? 0 : 1)] = (byte) (nvalue >> 8);
		}
		return bdata;
	}
}
