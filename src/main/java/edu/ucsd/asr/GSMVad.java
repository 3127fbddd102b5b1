package edu.ucsd.asr;

/**
 * Voice activity decision per chunk of samples in the manner of the GSM full-rate VAD: the
 * chunk's energy after an adaptive inverse filter (pvad) is compared with an adaptive threshold
 * (thvad). The filter whitens the background noise: it is the predictor of the noise's averaged
 * autocorrelation, and it and the threshold adapt only after a run of chunks whose spectrum and
 * energy stay the same and that are not periodic (background noise, not a vowel). Short bursts get no hangover; a burst of
 * at least 3 chunks keeps the decision on for 5 chunks after it.
 */
public class GSMVad
{
	/** The filtered energy of the last chunk, per sample. */
	public float m_fpvad;
	/** The threshold that pvad is compared with. */
	public float m_fthvad;
	/** How many chunks were decided so far. */
	public int m_nindexOfCurrentChunk;

	/** Order of the predictors, and number of features a chunk gives. */
	private static final int m_norder = 8;
	/** Chunks averaged for the spectrum of the background. */
	private static final int m_naveragedChunks = 4;
	/** Stationary chunks in a row after which the noise model adapts. */
	private static final int m_nadaptationCount = 8;
	/** The threshold is this factor times the noise's pvad. */
	private static final double m_dfactor = 3;
	/** Lowest threshold, an energy per sample (a rms of 10). */
	private static final double m_dminimumThreshold = 100;
	/** Largest step of the threshold per chunk, as fractions of it: up and down. */
	private static final double m_dincrease = 1.0 / 16, m_ddecrease = 1.0 / 32;
	/** Largest Itakura ratio and energy change (dB) between averaged spectra that count as stationary. */
	private static final double m_dmaximumDistortion = 1.3, m_dmaximumEnergyChangeInDB = 3;
	private static final int m_nburstConstant = 3, m_nhangoverConstant = 5;
	/** Pitch lags searched (samples, 400 Hz down at 8 kHz) and the normalised correlation that makes a chunk periodic. */
	private static final int m_nminimumPitchLag = 20;
	private static final double m_dperiodicCorrelation = 0.6;

	private final double[] m_drvad = new double[m_norder + 1];
	private final double[][] m_dlastAutocorrelations = new double[m_naveragedChunks][];
	private double[] m_dpreviousAverage;
	private int m_nstationaryCount, m_nburstCount, m_nhangoverCount;

	/** A detector whose filter lets everything through until the first background adapts it. */
	public GSMVad()
	{
		m_drvad[0] = 1;
	}

	/**
	 * Decides for each chunk of the samples whether it holds speech.
	 * @param bflags one decision a chunk: 1 for speech, 0 for background; its length is the number of chunks
	 * @param ffeatures receives the 8 predictor coefficients a1..a8 of each chunk, one chunk after the other
	 * @param nsamples the chunks, one after the other, of equal lengths
	 */
	public void vadDetector(byte[] bflags, float[] ffeatures, int[] nsamples)
	{
		int nlength = nsamples.length / bflags.length;
		for (int c = 0; c < bflags.length; c++)
		{
			double[] dr = autocorrelation(nsamples, c * nlength, nlength);
			double[] da = predictor(dr);
			for (int k = 0; k < m_norder; k++)
			{
				ffeatures[c * m_norder + k] = (float) da[k + 1];
			}
			bflags[c] = (byte) (decide(dr, isPeriodic(nsamples, c * nlength, nlength)) ? 1 : 0);
			m_nindexOfCurrentChunk++;
		}
	}

	private boolean decide(double[] dr, boolean operiodic)
	{
		double dpvad = filteredEnergy(dr);
		if (m_nindexOfCurrentChunk == 0)
		{
			// The capture is taken to start on background sound.
			m_fthvad = (float) Math.max(m_dfactor * dpvad, m_dminimumThreshold);
		}

		System.arraycopy(m_dlastAutocorrelations, 0, m_dlastAutocorrelations, 1, m_naveragedChunks - 1);
		m_dlastAutocorrelations[0] = dr;
		double[] daverage = average();
		if (m_dpreviousAverage != null && !operiodic && isStationary(m_dpreviousAverage, daverage))
		{
			m_nstationaryCount++;
		}
		else
		{
			m_nstationaryCount = 0;
		}
		m_dpreviousAverage = daverage;

		if (dpvad < m_dminimumThreshold)
		{
			m_fthvad = (float) m_dminimumThreshold;
		}
		else if (m_nstationaryCount >= m_nadaptationCount)
		{
			adaptFilter(daverage);
			dpvad = filteredEnergy(dr);
			double dtarget = m_dfactor * dpvad;
			double dthvad = m_fthvad;
			if (dthvad > dtarget)
			{
				dthvad = Math.max(dthvad - dthvad * m_ddecrease, dtarget);
			}
			else
			{
				dthvad = Math.min(dthvad + dthvad * m_dincrease, dtarget);
			}
			m_fthvad = (float) Math.max(dthvad, m_dminimumThreshold);
		}
		m_fpvad = (float) dpvad;

		boolean ospeech = dpvad > m_fthvad;
		if (ospeech)
		{
			m_nburstCount++;
			if (m_nburstCount >= m_nburstConstant)
			{
				m_nhangoverCount = m_nhangoverConstant;
			}
		}
		else
		{
			m_nburstCount = 0;
			if (m_nhangoverCount > 0)
			{
				m_nhangoverCount--;
				ospeech = true;
			}
		}
		return ospeech;
	}

	/** The energy per sample of the chunk after the inverse filter whose autocorrelation is rvad. */
	private double filteredEnergy(double[] dr)
	{
		double dpvad = m_drvad[0] * dr[0];
		for (int i = 1; i <= m_norder; i++)
		{
			dpvad += 2 * m_drvad[i] * dr[i];
		}
		return dpvad;
	}

	/**
	 * Makes rvad the autocorrelation of the noise's inverse filter, scaled so that the noise's
	 * filtered energy equals its energy.
	 */
	private void adaptFilter(double[] daverage)
	{
		if (daverage[0] <= 0)
		{
			return;
		}
		double[] da = predictor(daverage);
		for (int k = 0; k <= m_norder; k++)
		{
			double d = 0;
			for (int i = 0; i + k <= m_norder; i++)
			{
				d += da[i] * da[i + k];
			}
			m_drvad[k] = d;
		}
		double dnoise = filteredEnergy(daverage);
		if (dnoise > 0)
		{
			double dscale = daverage[0] / dnoise;
			for (int k = 0; k <= m_norder; k++)
			{
				m_drvad[k] *= dscale;
			}
		}
	}

	private double[] average()
	{
		double[] daverage = new double[m_norder + 1];
		int n = 0;
		for (int j = 0; j < m_naveragedChunks && m_dlastAutocorrelations[j] != null; j++, n++)
		{
			for (int k = 0; k <= m_norder; k++)
			{
				daverage[k] += m_dlastAutocorrelations[j][k];
			}
		}
		for (int k = 0; k <= m_norder; k++)
		{
			daverage[k] /= n;
		}
		return daverage;
	}

	/**
	 * Compares two averaged autocorrelations: the same energy within 3 dB, and the predictor of the
	 * earlier one nearly as good on the later one as its own predictor (Itakura ratio).
	 */
	private static boolean isStationary(double[] dprevious, double[] dcurrent)
	{
		if (dprevious[0] <= 0 || dcurrent[0] <= 0)
		{
			return dprevious[0] == dcurrent[0];
		}
		double denergyChange = 10 * Math.log10(dcurrent[0] / dprevious[0]);
		if (Math.abs(denergyChange) > m_dmaximumEnergyChangeInDB)
		{
			return false;
		}
		double dratio = residual(predictor(dprevious), dcurrent) / residual(predictor(dcurrent), dcurrent);
		return dratio < m_dmaximumDistortion;
	}

	/** a' R a for the predictor a and the autocorrelation r. */
	private static double residual(double[] da, double[] dr)
	{
		double d = 0;
		for (int i = 0; i <= m_norder; i++)
		{
			for (int j = 0; j <= m_norder; j++)
			{
				d += da[i] * da[j] * dr[Math.abs(i - j)];
			}
		}
		return d;
	}

	/** Whether the chunk repeats itself at a pitch lag (up to half its length): a voiced sound. */
	private static boolean isPeriodic(int[] nsamples, int nstart, int nlength)
	{
		for (int nlag = m_nminimumPitchLag; nlag <= nlength / 2; nlag++)
		{
			double dcross = 0, d0 = 0, d1 = 0;
			for (int i = nstart + nlag; i < nstart + nlength; i++)
			{
				dcross += (double) nsamples[i] * nsamples[i - nlag];
				d0 += (double) nsamples[i] * nsamples[i];
				d1 += (double) nsamples[i - nlag] * nsamples[i - nlag];
			}
			if (d0 > 0 && d1 > 0 && dcross / Math.sqrt(d0 * d1) > m_dperiodicCorrelation)
			{
				return true;
			}
		}
		return false;
	}

	/** Autocorrelation at lags 0..8 of a chunk, per sample. */
	private static double[] autocorrelation(int[] nsamples, int nstart, int nlength)
	{
		double[] dr = new double[m_norder + 1];
		for (int k = 0; k <= m_norder; k++)
		{
			double d = 0;
			for (int i = nstart + k; i < nstart + nlength; i++)
			{
				d += (double) nsamples[i] * nsamples[i - k];
			}
			dr[k] = d / nlength;
		}
		return dr;
	}

	/**
	 * The predictor [1 a1 .. a8] of an autocorrelation (Levinson-Durbin); [1 0 .. 0] for silence.
	 */
	private static double[] predictor(double[] dr)
	{
		double[] da = new double[m_norder + 1];
		da[0] = 1;
		double derror = dr[0];
		for (int m = 1; m <= m_norder && derror > 1e-9 * dr[0] && derror > 0; m++)
		{
			double dacc = dr[m];
			for (int i = 1; i < m; i++)
			{
				dacc += da[i] * dr[m - i];
			}
			double dk = -dacc / derror;
			double[] dprevious = da.clone();
			for (int i = 1; i < m; i++)
			{
				da[i] = dprevious[i] + dk * dprevious[m - i];
			}
			da[m] = dk;
			derror *= 1 - dk * dk;
		}
		return da;
	}
}
