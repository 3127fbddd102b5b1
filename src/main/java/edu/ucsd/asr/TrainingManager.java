package edu.ucsd.asr;

import java.io.File;
import java.util.Vector;

/**
 * Base of the programs that train and test HMMs for a simulation. It reads the header of the
 * simulation's TRN file: the table of labels (TableOfLabels.*), the pattern generator
 * (PatternGenerator.*), the speech data directories (see SimulationFilesAndDirectories) and, under
 * keys TrainingManager.&lt;field name without m_&gt;, the database type (TrainingManager.databaseType,
 * e.g. TIMIT), the maximum number of Gaussians per mixture and the flags that tell which steps
 * run (each false when its key is absent).
 */
public abstract class TrainingManager {

	/** Properties of the header of the TRN file.*/
	protected HeaderProperties m_headerProperties;

	/** Table of labels of the simulation.*/
	protected TableOfLabels m_tableOfLabels;

	/** Generator of the patterns the models score.*/
	protected PatternGenerator m_patternGenerator;

	/** Files and directories of the simulation.*/
	protected SimulationFilesAndDirectories m_simulationFilesAndDirectories;

	/** Database the speech data comes from.*/
	protected Database.Type m_databaseType;

	/** Largest number of Gaussians per mixture reached by splitting.*/
	protected int m_nmaximumNumberOfGaussiansPerMixture;

	/** Whether the database is copied to the training and testing directories first.*/
	protected boolean m_oshouldCopyDatabaseToUniqueDirectory;

	/** Whether transcriptions, lists, dictionary and networks are created.*/
	protected boolean m_oshouldCreateTranscriptionsForSpeechFiles;

	/** Whether the speech files are converted into parameter files.*/
	protected boolean m_oshouldConvertSpeechDataIntoParameters;

	/** Whether HMMs are created at all.*/
	protected boolean m_oshouldCreateHMMFiles;

	/** Whether monophone prototypes are created.*/
	protected boolean m_oshouldCreateMonophoneHMMPrototypes;

	/** Whether monophones are estimated with segmental k-means on isolated segments.*/
	protected boolean m_oshouldRecursivelyCreateMonophoneHMMWithSegmentalKMeansForIsolatedSegments;

	/** Whether monophones are estimated with Baum-Welch on isolated segments.*/
	protected boolean m_oshouldCreateMonophoneHMMWithBaumWelchForIsolatedSegments;

	/** Whether monophones are estimated with embedded Baum-Welch.*/
	protected boolean m_oshouldCreateMonophoneHMMWithEmbeddedBaumWelch;

	/** Whether monophones are cloned into plain triphones that are then reestimated.*/
	protected boolean m_oshouldCloneMonophonesAndReestimatePlainTriphoneHMHs;

	/** Whether the states of plain triphones are clustered.*/
	protected boolean m_oshouldClusterPlainTriphones;

	/** Whether cross-word triphones are estimated with embedded Baum-Welch.*/
	protected boolean m_oshouldCreateCrossWordTriphoneHMMWithEmbeddedBaumWelch;

	/** Whether triphones are estimated recursively with embedded Baum-Welch.*/
	protected boolean m_oshouldRecursivelyCreateTriphoneHMMWithEmbeddedBaumWelch;

	/** Whether the models are tested.*/
	protected boolean m_oshouldRunClassification;

	/** Whether the models are tested on the testing data.*/
	protected boolean m_oshouldRunRecognitionForTestingData;

	/** Whether the models are tested on the training data.*/
	protected boolean m_oshouldRunRecognitionForTrainingData;

	/** Reads the header of the simulation file.
	* @param trnFileName name of the TRN file with the simulation parameters.*/
	public TrainingManager(String trnFileName) {
		m_headerProperties = HeaderProperties.readFromFile(trnFileName);
		m_tableOfLabels = TableOfLabels.getTableOfLabels(m_headerProperties);
		m_patternGenerator = PatternGenerator.getPatternGenerator(m_headerProperties);
		if (m_patternGenerator == null) {
			End.throwError("Could not construct the PatternGenerator described in " + trnFileName);
		}
		m_simulationFilesAndDirectories = new SimulationFilesAndDirectories(m_headerProperties);
		m_databaseType = Database.Type.getTypeAndExitOnError(
				m_headerProperties.getPropertyAndExitIfKeyNotFound("TrainingManager.databaseType"));
		m_nmaximumNumberOfGaussiansPerMixture = m_headerProperties.getIntegerProperty("TrainingManager.nmaximumNumberOfGaussiansPerMixture", "1");
		m_oshouldCopyDatabaseToUniqueDirectory = getFlag("oshouldCopyDatabaseToUniqueDirectory");
		m_oshouldCreateTranscriptionsForSpeechFiles = getFlag("oshouldCreateTranscriptionsForSpeechFiles");
		m_oshouldConvertSpeechDataIntoParameters = getFlag("oshouldConvertSpeechDataIntoParameters");
		m_oshouldCreateHMMFiles = getFlag("oshouldCreateHMMFiles");
		m_oshouldCreateMonophoneHMMPrototypes = getFlag("oshouldCreateMonophoneHMMPrototypes");
		m_oshouldRecursivelyCreateMonophoneHMMWithSegmentalKMeansForIsolatedSegments =
				getFlag("oshouldRecursivelyCreateMonophoneHMMWithSegmentalKMeansForIsolatedSegments");
		m_oshouldCreateMonophoneHMMWithBaumWelchForIsolatedSegments = getFlag("oshouldCreateMonophoneHMMWithBaumWelchForIsolatedSegments");
		m_oshouldCreateMonophoneHMMWithEmbeddedBaumWelch = getFlag("oshouldCreateMonophoneHMMWithEmbeddedBaumWelch");
		m_oshouldCloneMonophonesAndReestimatePlainTriphoneHMHs = getFlag("oshouldCloneMonophonesAndReestimatePlainTriphoneHMHs");
		m_oshouldClusterPlainTriphones = getFlag("oshouldClusterPlainTriphones");
		m_oshouldCreateCrossWordTriphoneHMMWithEmbeddedBaumWelch = getFlag("oshouldCreateCrossWordTriphoneHMMWithEmbeddedBaumWelch");
		m_oshouldRecursivelyCreateTriphoneHMMWithEmbeddedBaumWelch = getFlag("oshouldRecursivelyCreateTriphoneHMMWithEmbeddedBaumWelch");
		m_oshouldRunClassification = getFlag("oshouldRunClassification");
		m_oshouldRunRecognitionForTestingData = getFlag("oshouldRunRecognitionForTestingData");
		m_oshouldRunRecognitionForTrainingData = getFlag("oshouldRunRecognitionForTrainingData");
	}

	private boolean getFlag(String name) {
		return m_headerProperties.getBooleanProperty("TrainingManager." + name, "false");
	}

	/** Runs the steps of the simulation that its flags enable.*/
	public abstract void runSimulation();

	/** Copies the TIMIT files under the directory TrainingManager.TIMITRootDirectory into the
	* training and testing directories, each utterance (wav, phn, wrd and txt files) under its unique
	* name (see TIMITPathOrganizer.getUniqueName): the training set without the sa sentences goes to
	* the training directory, the core test set to the testing directory.*/
	protected void copyTIMITDataToUniqueDirectoryWithNoSASentenceAndOnlyCoreTestSet() {
		String rootDirectory = m_headerProperties.getPropertyAndExitIfKeyNotFound("TrainingManager.TIMITRootDirectory");
		String trainDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(m_simulationFilesAndDirectories.getTrainSpeechDataRootDirectory());
		String testDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(m_simulationFilesAndDirectories.getTestSpeechDataRootDirectory());
		Vector wavFiles = new DirectoryTree(FileNamesAndDirectories.replaceBackSlashByForward(rootDirectory), "WAV").getFiles();
		int ncopied = 0;
		for (int i = 0; i < wavFiles.size(); i++) {
			String fileName = FileNamesAndDirectories.replaceBackSlashByForward((String) wavFiles.elementAt(i));
			TIMITPathOrganizer timitPathOrganizer = new TIMITPathOrganizer(fileName);
			if (!timitPathOrganizer.isPathOk() || timitPathOrganizer.getTextType().equals("sa")) {
				continue;
			}
			String outputDirectory;
			if (timitPathOrganizer.toString().toLowerCase().startsWith("train/")) {
				outputDirectory = trainDirectory;
			} else if (timitPathOrganizer.isTIMITCoreTestFile()) {
				outputDirectory = testDirectory;
			} else {
				continue;
			}
			FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);
			String newFileName = outputDirectory + timitPathOrganizer.getUniqueName();
			IO.copyFile(fileName, newFileName);
			String[] extensions = {"phn", "wrd", "txt"};
			for (int j = 0; j < extensions.length; j++) {
				String companion = FileNamesAndDirectories.substituteExtension(fileName, extensions[j]);
				if (new File(companion).exists()) {
					IO.copyFile(companion, FileNamesAndDirectories.substituteExtension(newFileName, extensions[j]));
				}
			}
			ncopied++;
		}
		Print.dialog("Copied " + ncopied + " TIMIT utterances to " + trainDirectory + " and " + testDirectory);
	}

	/** Copies the adult speakers (directories man and woman) of the TIDIGITS files under the
	* directory TrainingManager.TIDIGITSRootDirectory into two directories: those of its train
	* directory into the training directory, those of its test directory into the testing one, each
	* file keeping its path below the train or test directory, e.g. man/ae/3o5za.wav.*/
	protected void writeAdultPartOfTIDIGITSToTwoDirectories() {
		String rootDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(
				m_headerProperties.getPropertyAndExitIfKeyNotFound("TrainingManager.TIDIGITSRootDirectory"));
		String[] sets = {"train", "test"};
		String[] outputDirectories = {m_simulationFilesAndDirectories.getTrainSpeechDataRootDirectory(),
				m_simulationFilesAndDirectories.getTestSpeechDataRootDirectory()};
		String[] adults = {"man", "woman"};
		for (int s = 0; s < sets.length; s++) {
			String outputDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(outputDirectories[s]);
			int ncopied = 0;
			for (int a = 0; a < adults.length; a++) {
				String inputDirectory = rootDirectory + sets[s] + "/" + adults[a];
				Vector files = new DirectoryTree(inputDirectory).getFiles();
				for (int i = 0; i < files.size(); i++) {
					String fileName = FileNamesAndDirectories.replaceBackSlashByForward((String) files.elementAt(i));
					String newFileName = outputDirectory + adults[a] + "/" + fileName.substring(inputDirectory.length() + 1);
					FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(newFileName);
					IO.copyFile(fileName, newFileName);
					ncopied++;
				}
			}
			Print.dialog("Copied " + ncopied + " TIDIGITS files to " + outputDirectory);
		}
	}
}
