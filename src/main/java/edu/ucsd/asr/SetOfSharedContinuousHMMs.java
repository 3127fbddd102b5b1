package edu.ucsd.asr;

/**
 * A set of continuous HMMs whose states and transition matrices are shared among models, such as
 * tied-state triphones: a pool of physical states (each a mixture of Gaussians) and a pool of
 * transition matrices, and for each logical model (one entry of the table of labels) the indices
 * of its emitting states in the state pool and of its matrix in the matrix pool. Its zip ("JAR")
 * file holds one entry, m_ENTRY_NAME, with the serialized set.
 */
public class SetOfSharedContinuousHMMs extends SetOfHMMs {

	static final long serialVersionUID = 1L;

	/** the name of the zip entry that holds the set */
	public static final String m_ENTRY_NAME = "SetOfSharedContinuousHMMs.ser";

	/** the physical states */
	protected MixtureOfGaussianPDFs[] m_states;

	/** the physical transition matrices, entry and exit states included */
	protected float[][][] m_ftransitionMatrices;

	/** for each logical model, the index in m_states of each of its emitting states */
	protected int[][] m_nstateIndices;

	/** for each logical model, the index of its matrix in m_ftransitionMatrices */
	protected int[] m_ntransitionMatrixIndices;

	/**
	 * Creates a set.
	 * @param states the physical states
	 * @param ftransitionMatrices the physical transition matrices
	 * @param nstateIndices for each logical model, the indices of its emitting states in states
	 * @param ntransitionMatrixIndices for each logical model, the index of its matrix
	 * @param tableOfLabels one entry per logical model, in the order of the indices
	 * @param patternGenerator the generator of the patterns the models score
	 */
	public SetOfSharedContinuousHMMs(MixtureOfGaussianPDFs[] states, float[][][] ftransitionMatrices,
			int[][] nstateIndices, int[] ntransitionMatrixIndices, TableOfLabels tableOfLabels,
			PatternGenerator patternGenerator) {
		m_states = states;
		m_ftransitionMatrices = ftransitionMatrices;
		m_nstateIndices = nstateIndices;
		m_ntransitionMatrixIndices = ntransitionMatrixIndices;
		m_tableOfLabels = tableOfLabels;
		m_patternGenerator = patternGenerator;
	}

	/**
	 * Returns the indices of the physical states of a logical model.
	 * @param nmodel the entry of the model in the table of labels
	 * @return the index in the state pool of each emitting state
	 */
	public int[] getStateIndices(int nmodel) {
		return m_nstateIndices[nmodel];
	}

	/**
	 * Reads the shared HMMs of an HTK file and its list of logical models (see
	 * HTKInterfacer.getSharedHMMsFromFiles) and writes them to a zip file.
	 * @param hmmFileName the HTK file with the physical models
	 * @param listOfLogicalHMMsFileName the list mapping logical models into physical ones
	 * @param patternGenerator the generator of the patterns the models score
	 * @param jarFileName the zip file to write
	 */
	public static void writeToJARFile(String hmmFileName, String listOfLogicalHMMsFileName,
			PatternGenerator patternGenerator, String jarFileName) {
		SetOfSharedContinuousHMMs set = HTKInterfacer.getSharedHMMsFromFiles(hmmFileName, listOfLogicalHMMsFileName);
		if (set == null) {
			End.throwError("Could not read the shared HMMs of " + hmmFileName + " with " + listOfLogicalHMMsFileName);
		}
		set.m_patternGenerator = patternGenerator;
		if (!set.writeToJARFile(jarFileName)) {
			End.throwError("Could not write " + jarFileName);
		}
	}

	/**
	 * Writes the set to a zip file with one entry holding the serialized set.
	 * @param jarFileName the file
	 * @return true if it was written
	 */
	public boolean writeToJARFile(String jarFileName) {
		return writeToZipFile(jarFileName, m_ENTRY_NAME);
	}

	/** the frames of the sentence being scored */
	protected transient float[][] m_fO;

	/** how the state scores are computed: 0 when first asked for in a frame (kept for the frame), 1 all
	 * states at initializeFrame, 2 all states of all frames at initializeSentence, 3 at each request */
	protected transient int m_nprecomputeMode;

	/** the frame being scored */
	protected transient int m_ncurrentFrame;

	/** the state scores of the current frame, and whether each is computed (modes 0 and 1) */
	protected transient float[] m_fframeScores;
	protected transient boolean[] m_oisComputed;

	/** the state scores of every frame of the sentence (mode 2) */
	protected transient float[][] m_fsentenceScores;

	/** the natural logs of the transition matrices, made when first asked for */
	protected transient float[][][] m_flogTransitionMatrices;

	/**
	 * The formats of model folders written by other toolkits.
	 */
	public static class ExternalFormatType extends SuperType {
		static final long serialVersionUID = 1L;

		protected ExternalFormatType(String strName) {
			m_strName = strName;
		}

		/** the text files of an ISIP model folder (see the constructor) */
		public static final ExternalFormatType ISIP = new ExternalFormatType("ISIP");
	}

	/**
	 * Reads the tied models of an ISIP model folder, made of four text files. In each, a line
	 * "name = count" comes first.
	 * <ul>
	 * <li>state_tying/tied_models.text: the physical models, six lines each: "model: i",
	 * "name: label", "transitions: index of the transition matrix", "num_states: N" (entry and exit
	 * included), "topology: ...", and "states: ( s1 ... sN-2 )" (indices in the state pool);</li>
	 * <li>state_tying/tied_phones.text: after a line of column names, one line per logical model, in
	 * the order of the table of labels: the label (a monophone of ISIP41 or a triphone l-c+r), its
	 * size (1 or 3), the ISIP41 index of each of its phones, the model index and the index of its
	 * physical model;</li>
	 * <li>states.text: "dimension = D", then per state a line "state: i mixtures: M" and M lines
	 * "weight mean_1 ... mean_D variance_1 ... variance_D";</li>
	 * <li>transitions.text: per matrix a line "transition: i size: N" and N lines of N
	 * probabilities.</li>
	 * </ul>
	 * An unreadable folder ends with End.throwError.
	 * @param folder the folder, ending with a slash or not
	 * @param externalFormatType ExternalFormatType.ISIP
	 */
	public SetOfSharedContinuousHMMs(String folder, ExternalFormatType externalFormatType) {
		if (externalFormatType != ExternalFormatType.ISIP) {
			End.throwError("SetOfSharedContinuousHMMs: format " + externalFormatType + " is not supported");
		}
		folder = FileNamesAndDirectories.forceEndingWithSlash(folder);
		try {
			java.io.BufferedReader reader = openISIPFile(folder + "state_tying/tied_models.text");
			int nphysical = readCount(reader);
			int[][] nphysicalStates = new int[nphysical][];
			int[] nphysicalTransitions = new int[nphysical];
			for (int i = 0; i < nphysical; i++) {
				reader.readLine();
				reader.readLine();
				nphysicalTransitions[i] = Integer.parseInt(secondToken(reader.readLine()));
				int nstates = Integer.parseInt(secondToken(reader.readLine())) - 2;
				reader.readLine();
				java.util.StringTokenizer strtok = new java.util.StringTokenizer(reader.readLine());
				strtok.nextToken();
				strtok.nextToken();
				nphysicalStates[i] = new int[nstates];
				for (int j = 0; j < nstates; j++) {
					nphysicalStates[i][j] = Integer.parseInt(strtok.nextToken());
				}
			}
			reader.close();

			reader = openISIPFile(folder + "state_tying/tied_phones.text");
			int nlogical = readCount(reader);
			reader.readLine();
			String[] labels = new String[nlogical];
			m_nstateIndices = new int[nlogical][];
			m_ntransitionMatrixIndices = new int[nlogical];
			for (int i = 0; i < nlogical; i++) {
				String[] tokens = reader.readLine().trim().split("\\s+");
				labels[i] = tokens[0];
				int nphysicalIndex = Integer.parseInt(tokens[tokens.length - 1]);
				m_nstateIndices[i] = nphysicalStates[nphysicalIndex];
				m_ntransitionMatrixIndices[i] = nphysicalTransitions[nphysicalIndex];
			}
			reader.close();

			reader = openISIPFile(folder + "states.text");
			int nstates = readCount(reader);
			int ndimension = Integer.parseInt(reader.readLine().split("=")[1].trim());
			m_states = new MixtureOfGaussianPDFs[nstates];
			for (int i = 0; i < nstates; i++) {
				String[] tokens = reader.readLine().trim().split("\\s+");
				int nmixtures = Integer.parseInt(tokens[3]);
				DiagonalCovarianceGaussianPDF[] gaussians = new DiagonalCovarianceGaussianPDF[nmixtures];
				float[] fweights = new float[nmixtures];
				for (int m = 0; m < nmixtures; m++) {
					float[] fvalues = IO.parseLineOfFloats(reader.readLine());
					fweights[m] = fvalues[0];
					float[] fmean = new float[ndimension];
					float[] fvariance = new float[ndimension];
					System.arraycopy(fvalues, 1, fmean, 0, ndimension);
					System.arraycopy(fvalues, 1 + ndimension, fvariance, 0, ndimension);
					gaussians[m] = new DiagonalCovarianceGaussianPDF(fmean, fvariance);
				}
				m_states[i] = new MixtureOfGaussianPDFs(gaussians, fweights, false);
			}
			reader.close();

			reader = openISIPFile(folder + "transitions.text");
			int nmatrices = readCount(reader);
			m_ftransitionMatrices = new float[nmatrices][][];
			for (int i = 0; i < nmatrices; i++) {
				String[] tokens = reader.readLine().trim().split("\\s+");
				int nsize = Integer.parseInt(tokens[3]);
				m_ftransitionMatrices[i] = new float[nsize][];
				for (int j = 0; j < nsize; j++) {
					m_ftransitionMatrices[i][j] = IO.parseLineOfFloats(reader.readLine());
				}
			}
			reader.close();

			m_tableOfLabels = new TableOfLabels(labels);
			m_tableOfLabels.createPhysicalIndex(new TableOfLabels(TableOfLabels.Type.ISIP41));
			m_patternGenerator = new EmptyPatternGenerator(ndimension, externalFormatType.toString());
		} catch (java.io.IOException e) {
			End.throwError("Could not read the ISIP models of " + folder + ": " + e);
		} catch (RuntimeException e) {
			End.throwError("The ISIP models of " + folder + " are not in the expected form: " + e);
		}
	}

	private static java.io.BufferedReader openISIPFile(String fileName) throws java.io.IOException {
		return new java.io.BufferedReader(new java.io.FileReader(fileName));
	}

	/** Reads a line "name = count". */
	private static int readCount(java.io.BufferedReader reader) throws java.io.IOException {
		return Integer.parseInt(reader.readLine().split("=")[1].trim());
	}

	private static String secondToken(String line) {
		java.util.StringTokenizer strtok = new java.util.StringTokenizer(line);
		strtok.nextToken();
		return strtok.nextToken();
	}

	/**
	 * Sets how the state scores are computed (see m_nprecomputeMode); takes effect at the next
	 * sentence.
	 * @param nmode 0 to 3
	 */
	public void setSentencePrecomputeMode(int nmode) {
		if (nmode < 0 || nmode > 3) {
			End.throwError("Precompute mode must be 0 to 3, not " + nmode);
		}
		m_nprecomputeMode = nmode;
	}

	/**
	 * Starts the scoring of a sentence (in mode 2, scores every state on every frame).
	 * @param fO the frames
	 */
	public void initializeSentence(float[][] fO) {
		m_fO = fO;
		m_fframeScores = new float[m_states.length];
		m_oisComputed = new boolean[m_states.length];
		m_fsentenceScores = null;
		if (m_nprecomputeMode == 2) {
			m_fsentenceScores = new float[fO.length][m_states.length];
			for (int t = 0; t < fO.length; t++) {
				for (int i = 0; i < m_states.length; i++) {
					m_fsentenceScores[t][i] = m_states[i].calculateLogProbability(fO[t]);
				}
			}
		}
	}

	/**
	 * Starts the scoring of a frame of the sentence (in mode 1, scores every state).
	 * @param nframe the frame
	 */
	public void initializeFrame(int nframe) {
		m_ncurrentFrame = nframe;
		java.util.Arrays.fill(m_oisComputed, false);
		if (m_nprecomputeMode == 1) {
			for (int i = 0; i < m_states.length; i++) {
				m_fframeScores[i] = m_states[i].calculateLogProbability(m_fO[nframe]);
				m_oisComputed[i] = true;
			}
		}
	}

	/**
	 * @param nstate a physical state
	 * @return the log output probability of the current frame in that state
	 */
	public float getStateScore(int nstate) {
		if (m_nprecomputeMode == 2 && m_fsentenceScores != null) {
			return m_fsentenceScores[m_ncurrentFrame][nstate];
		}
		if (m_nprecomputeMode == 3) {
			return m_states[nstate].calculateLogProbability(m_fO[m_ncurrentFrame]);
		}
		if (!m_oisComputed[nstate]) {
			m_fframeScores[nstate] = m_states[nstate].calculateLogProbability(m_fO[m_ncurrentFrame]);
			m_oisComputed[nstate] = true;
		}
		return m_fframeScores[nstate];
	}

	/**
	 * Prints the score of every physical state on the current frame.
	 */
	public void dumpMixtures() {
		StringBuffer buffer = new StringBuffer("State scores of frame " + m_ncurrentFrame + ":");
		for (int i = 0; i < m_states.length; i++) {
			buffer.append(IO.m_NEW_LINE + i + "\t" + getStateScore(i));
		}
		Print.dialog(buffer.toString());
	}

	/**
	 * @param nmatrix a transition matrix of the pool
	 * @return the natural logs of its probabilities
	 */
	public float[][] getTransitionMatrix(int nmatrix) {
		if (m_flogTransitionMatrices == null) {
			m_flogTransitionMatrices = new float[m_ftransitionMatrices.length][][];
		}
		if (m_flogTransitionMatrices[nmatrix] == null) {
			float[][] fmatrix = m_ftransitionMatrices[nmatrix];
			float[][] flog = new float[fmatrix.length][];
			for (int i = 0; i < fmatrix.length; i++) {
				flog[i] = new float[fmatrix[i].length];
				for (int j = 0; j < fmatrix[i].length; j++) {
					flog[i][j] = LogDomainCalculator.calculateLog(fmatrix[i][j]);
				}
			}
			m_flogTransitionMatrices[nmatrix] = flog;
		}
		return m_flogTransitionMatrices[nmatrix];
	}

	/**
	 * @param nmodel the entry of a logical model
	 * @return the index of its transition matrix
	 */
	public int getTransitionMatrixIndex(int nmodel) {
		return m_ntransitionMatrixIndices[nmodel];
	}

	/**
	 * @return the size of the pool of transition matrices
	 */
	public int getNumberOfTransitionMatrices() {
		return m_ftransitionMatrices.length;
	}
}
