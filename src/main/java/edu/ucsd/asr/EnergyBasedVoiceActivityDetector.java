package edu.ucsd.asr;

import javax.sound.sampled.AudioFormat;

/**
 * Finds the begin and end of an utterance on the capture line by the energy of its frames. The
 * background level is followed while no speech goes on (it drops at once to a quieter frame and
 * rises slowly). An utterance begins with 3 frames in a row more than 10 dB above it and ends
 * after 300 ms below that; one shorter than the minimum duration is taken for a click and the
 * search goes on, and one that reaches the maximum duration is cut there. The search runs in a
 * thread of its own, reading the line frame by frame, so that each search goes on where the last
 * one stopped.
 */
public class EnergyBasedVoiceActivityDetector extends VoiceActivityDetector implements Runnable
{
	/** How far above the background level (dB) a frame of speech is. */
	private static final double m_dthresholdInDB = 10;
	/** Frames above the threshold in a row that start an utterance. */
	private static final int m_nbeginFrames = 3;
	/** Silence that ends an utterance. */
	private static final int m_nendSilenceInMilliseconds = 300;
	/** Share of a louder frame's energy (dB) that the background level takes on. */
	private static final double m_dbackgroundRise = 0.02;

	private final AudioFormat m_audioFormat;
	private final int m_nsamplesPerFrame;
	private final int m_nmaximumFrames;
	private final int m_nminimumFrames;
	private final int m_nendSilenceFrames;
	private final byte[] m_bframe;
	/** Background level in dB; NaN until the first frame. */
	private double m_dbackgroundInDB = Double.NaN;
	/** The frames of the utterance being found. */
	private int[][] m_nframes;
	private int[] m_ndetectedSamples;
	private boolean m_oisSearchOver;
	private volatile boolean m_oisStopRequested;
	private Thread m_searchThread;

	/**
	 * Opens and starts the capture line.
	 * @param nmaximumUtteranceDurationInMilliseconds an utterance is cut at this length
	 * @param nminimumUtteranceDurationInMilliseconds shorter sounds are not utterances
	 * @param nframeDurationInMilliseconds length of the frames whose energy is measured
	 * @param audioFormat the capture format (linear PCM, 8 or 16 bits, one channel)
	 */
	public EnergyBasedVoiceActivityDetector(int nmaximumUtteranceDurationInMilliseconds,
		int nminimumUtteranceDurationInMilliseconds, int nframeDurationInMilliseconds, AudioFormat audioFormat)
	{
		m_audioFormat = audioFormat;
		m_nsamplesPerFrame = (int) (audioFormat.getSampleRate() * nframeDurationInMilliseconds / 1000);
		m_nmaximumFrames = nmaximumUtteranceDurationInMilliseconds / nframeDurationInMilliseconds;
		m_nminimumFrames = nminimumUtteranceDurationInMilliseconds / nframeDurationInMilliseconds;
		m_nendSilenceFrames = Math.max(1, m_nendSilenceInMilliseconds / nframeDurationInMilliseconds);
		m_bframe = new byte[m_nsamplesPerFrame * audioFormat.getFrameSize()];
		AudioCapturer.openCaptureLine(audioFormat);
		AudioCapturer.startCaptureLine();
	}

	/** Starts searching for the next utterance. */
	public synchronized void initSearchForWord()
	{
		m_ndetectedSamples = null;
		m_oisSearchOver = false;
		m_oisStopRequested = false;
		m_searchThread = new Thread(this);
		m_searchThread.start();
	}

	/** Blocks until the search found an utterance, or ended without one. */
	public synchronized void waitForHavingEndOfWordDetected()
	{
		while (!m_oisSearchOver)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Print.warning("Interrupted while waiting for the end of the word");
				return;
			}
		}
	}

	/** Stops the search, if it still runs, and waits for its thread to end. */
	public void stopSearchingForWord()
	{
		m_oisStopRequested = true;
		Thread thread = m_searchThread;
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Print.warning("Interrupted while stopping the search");
			}
		}
		m_searchThread = null;
	}

	/**
	 * @return the samples of the utterance found by the last search, without the silence around
	 * it; null if it found none
	 */
	public synchronized int[] getSamplesOfDetectedUtterance()
	{
		return m_ndetectedSamples;
	}

	/** Stops and closes the capture line. */
	public void closeCaptureLine()
	{
		stopSearchingForWord();
		AudioCapturer.closeCaptureLine();
	}

	/** The search: reads frames until an utterance was found, the line has no more, or it is stopped. */
	public void run()
	{
		int[] nsamples = search();
		synchronized (this)
		{
			m_ndetectedSamples = nsamples;
			m_oisSearchOver = true;
			notifyAll();
		}
	}

	private int[] search()
	{
		// The utterance and the silence that ends it.
		m_nframes = new int[m_nmaximumFrames + m_nendSilenceFrames][];
		int nframes = 0;
		int nlastSpeechFrame = -1;
		boolean oinUtterance = false;
		while (!m_oisStopRequested)
		{
			if (AudioCapturer.read(m_bframe) < m_bframe.length)
			{
				return null;
			}
			int[] nframe = SpeechCaptureWithSilenceDetection.getAudioData(m_bframe, m_audioFormat);
			double denergyInDB = getEnergyInDB(nframe);
			if (Double.isNaN(m_dbackgroundInDB))
			{
				m_dbackgroundInDB = denergyInDB;
			}
			boolean ospeech = denergyInDB > m_dbackgroundInDB + m_dthresholdInDB;
			if (!oinUtterance)
			{
				if (ospeech)
				{
					m_nframes[nframes++] = nframe;
					if (nframes == m_nbeginFrames)
					{
						oinUtterance = true;
						nlastSpeechFrame = nframes - 1;
					}
				}
				else
				{
					nframes = 0;
					followBackground(denergyInDB);
				}
				continue;
			}
			m_nframes[nframes++] = nframe;
			if (ospeech)
			{
				nlastSpeechFrame = nframes - 1;
			}
			if (nlastSpeechFrame + 1 >= m_nmaximumFrames)
			{
				return join(m_nframes, m_nmaximumFrames);
			}
			if (nframes - 1 - nlastSpeechFrame >= m_nendSilenceFrames)
			{
				if (nlastSpeechFrame + 1 >= m_nminimumFrames)
				{
					return join(m_nframes, nlastSpeechFrame + 1);
				}
				// A click: the search starts over.
				oinUtterance = false;
				nframes = 0;
			}
		}
		return null;
	}

	private void followBackground(double denergyInDB)
	{
		if (denergyInDB < m_dbackgroundInDB)
		{
			m_dbackgroundInDB = denergyInDB;
		}
		else
		{
			m_dbackgroundInDB += m_dbackgroundRise * (denergyInDB - m_dbackgroundInDB);
		}
	}

	/**
	 * The energy of a frame in dB: 10 log10(1 + mean square of its samples), so that digital
	 * silence gives 0.
	 * @param nsamples the frame
	 * @return its energy in dB
	 */
	public static double getEnergyInDB(int[] nsamples)
	{
		double dsum = 0;
		for (int i = 0; i < nsamples.length; i++)
		{
			dsum += (double) nsamples[i] * nsamples[i];
		}
		return 10 * Math.log10(1 + dsum / nsamples.length);
	}

	private static int[] join(int[][] nframes, int nnumberOfFrames)
	{
		int nlength = nframes[0].length;
		int[] nsamples = new int[nnumberOfFrames * nlength];
		for (int i = 0; i < nnumberOfFrames; i++)
		{
			System.arraycopy(nframes[i], 0, nsamples, i * nlength, nlength);
		}
		return nsamples;
	}
}
