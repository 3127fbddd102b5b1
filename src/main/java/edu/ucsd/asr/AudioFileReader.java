package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Opens audio files: RIFF WAV (and the other types Java Sound reads) and NIST SPHERE files with
 * linear PCM samples, as the TIMIT corpus has them.
 */
public class AudioFileReader
{
	/** The first bytes of a NIST SPHERE file. */
	private static final String m_strsphereIdentifier = "NIST_1A";

	/**
	 * Opens an audio file.
	 * @param fileName a RIFF WAV or NIST SPHERE file
	 * @return a stream of its samples, with their format
	 */
	public static AudioInputStream getAudioInputStream(String fileName)
	{
		try
		{
			InputStream inputStream = new BufferedInputStream(new FileInputStream(fileName));
			inputStream.mark(m_strsphereIdentifier.length());
			byte[] bstart = new byte[m_strsphereIdentifier.length()];
			int nread = inputStream.readNBytes(bstart, 0, bstart.length);
			inputStream.reset();
			if (nread == bstart.length && new String(bstart, "ISO-8859-1").equals(m_strsphereIdentifier))
			{
				return getSphereAudioInputStream(inputStream, fileName);
			}
			inputStream.close();
			return AudioSystem.getAudioInputStream(new File(fileName));
		}
		catch (Exception e)
		{
			End.throwError("Could not read the audio file " + fileName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the header of a NIST SPHERE file: the line NIST_1A, the header's size in bytes, then
	 * one field a line ("name -type value") up to end_head.
	 * @param header the header's bytes
	 * @return the fields by name, their values as text
	 */
	public static Properties parseSphereHeader(String header)
	{
		Properties properties = new Properties();
		StringTokenizer lines = new StringTokenizer(header, "\n");
		// The identifier and the header's size come first.
		lines.nextToken();
		properties.setProperty("header_size", lines.nextToken().trim());
		while (lines.hasMoreTokens())
		{
			String line = lines.nextToken().trim();
			if (line.equals("end_head"))
			{
				break;
			}
			StringTokenizer fields = new StringTokenizer(line);
			if (fields.countTokens() < 3)
			{
				continue;
			}
			String name = fields.nextToken();
			fields.nextToken();
			// A string value may hold blanks: it is the rest of the line.
			properties.setProperty(name, fields.nextToken("\n").trim());
		}
		return properties;
	}

	/**
	 * Gives the audio format that a SPHERE header describes.
	 * @param properties the header's fields
	 * @return linear signed PCM in the header's rate, sample size, channels and byte order
	 */
	public static AudioFormat getSphereAudioFormat(Properties properties)
	{
		String coding = properties.getProperty("sample_coding", "pcm");
		if (!coding.equals("pcm"))
		{
			End.throwError("SPHERE sample coding " + coding + " is not supported, only pcm");
		}
		float fsampleRate = Float.parseFloat(properties.getProperty("sample_rate"));
		int nbytes = Integer.parseInt(properties.getProperty("sample_n_bytes", "2"));
		int nchannels = Integer.parseInt(properties.getProperty("channel_count", "1"));
		// "01" gives the low byte first, "10" the high byte first.
		boolean obigEndian = properties.getProperty("sample_byte_format", "01").startsWith("1") && nbytes > 1;
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, fsampleRate, 8 * nbytes, nchannels,
			nbytes * nchannels, fsampleRate, obigEndian);
	}

	private static AudioInputStream getSphereAudioInputStream(InputStream inputStream, String fileName) throws IOException
	{
		// The size is on the second line of the first 1024 bytes.
		inputStream.mark(1 << 16);
		byte[] bfirst = new byte[1024];
		int nfirst = inputStream.readNBytes(bfirst, 0, bfirst.length);
		inputStream.reset();
		Properties properties = parseSphereHeader(new String(bfirst, 0, nfirst, "ISO-8859-1"));
		int nheaderSize = Integer.parseInt(properties.getProperty("header_size"));
		byte[] bheader = inputStream.readNBytes(nheaderSize);
		properties = parseSphereHeader(new String(bheader, "ISO-8859-1"));
		AudioFormat audioFormat = getSphereAudioFormat(properties);
		byte[] bsamples = inputStream.readAllBytes();
		inputStream.close();
		long lframes = bsamples.length / audioFormat.getFrameSize();
		if (properties.getProperty("sample_count") != null)
		{
			lframes = Math.min(lframes, Long.parseLong(properties.getProperty("sample_count")));
		}
		return new AudioInputStream(new ByteArrayInputStream(bsamples), audioFormat, lframes);
	}
}
