package edu.ucsd.asr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Provides methods for training using HTK Toolkit.
*/
public class HTKToolsCaller extends TrainingManager{

	/** Contains flags with general information common to all tools.*/
	String m_globalFlags;
	
	/** Number of states of the HMM.*/
	private final int m_nnumberOfHMMStates;

	/** Name of configuration file for HCopy.*/
	private final String m_hcopyConfiguration = "hcopy.conf";

	/** Name of configuration file for HVite for monophones.*/
	private final String m_hviteConfiguration = "hviteForMonophones.conf";

	/** Name of configuration file for HVite for cross word triphones.*/
	private final String m_hviteForCrossWordTriphonesConfiguration = "hviteForCrossWordTriphones.conf";

	/** Name of configuration file for HInit.*/
	private final String m_hinitConfiguration = "hinit.conf";

	/** Name of configuration file for HRest.*/
	private final String m_hrestConfiguration = "hrest.conf";

	/** Name of configuration file for HERest.*/
	private final String m_herestConfiguration = "herest.conf";

	/** Name of file containing phonetic questions.*/
	private final String m_phoneticQuestions = "TIMITPhoneticQuestions.txt";

	/** Name of set of HMMs file.*/
	private final String m_setOfHMMsFileName = "hmms.txt";

	/** Name of file containing list of training feature files.*/
	private String m_listOfTrainingFeatureFilesFileName = "FeatureFiles.txt";

	/** Name of file containing pairs of training wav and feature files.*/
	private String m_listOfTrainingWavAndfFeatureFilesFileName = "PairsOfWavAndFeatureFiles.txt";

	/** Name of file containing list of training PHN files.*/
	private String m_listOfTrainingPHNFilesFileName = "PhnFiles.txt";

	/** Name of file containing list of testing feature files.*/
	private String m_listOfTestingFeatureFilesFileName = "FeatureFiles.txt";

	/** Name of file containing pairs of testing wav and feature files.*/
	private String m_listOfTestingWavAndfFeatureFilesFileName = "PairsOfWavAndFeatureFiles.txt";

	/** Name of file containing list of testing PHN files.*/
	private String m_listOfTestingPHNFilesFileName = "PhnFiles.txt";

	/** Name of file containing network for monophones.*/
	private String m_networkForMonophonesFileName = "MonophonesNetwork.txt";

	/** Name of file containing grammar for monophones.*/
	private String m_grammarForMonophonesFileName = "MonophonesGrammar.txt";

	/** Name of file containing network for triphones.*/
	private String m_networkForTriphonesFileName = "TriphonesNetwork.txt";

	/** Name of file containing grammar for triphones.*/
	private String m_grammarForTriphonesFileName = "TriphonesGrammar.txt";

	/** Name of file containing transcriptions.*/
	private String m_transcriptionsFileName = "Transcriptions.txt";

	/** Name of file containing dictionary for monophones.*/
	private String m_dictionaryForMonophonesFileName = "MonophonesDictionary.txt";

	/** Name of file containing list of monophones.*/
	private String m_listOfMonophonesFileName = "ListOfMonophones.txt";

	/** Name of file containing list of cross-word triphones in training data.*/
	private String m_listOfCrossWordTriphonesInTrainingDataFileName = "ListOfCrossWordTriphonesInTrainingData.txt";

	/** Name of file containing list of all possible cross-word triphones.*/
	private String m_listOfAllCrossWordTriphonesFileName = "ListOfAllCrossWordTriphones.txt";

	/** Name of file containing mapping of logical into physical triphones.*/
	private String m_mappingOfLogicalIntoPhysicalTriphonesFileName = "MappingOfLogicalIntoPhysicalTriphones.txt";

	/** Name of file containing state occupation statistics for triphones.*/
	private String m_triphoneStateOccupationStatisticsFileName = "TriphoneStateOccupationStatistics.txt";

	/** Name of file containing log from HHEd state tying.*/
	private String m_outputLogOfStateClusteringUsingHHEd = "OutputLogOfStateClusteringUsingHHEd.txt";

	/** Name of file containing statistics of recognition.*/
	private String m_outputResultsStatisticsFileName = "StatisticsOfRecognition.txt";

	/** Name of file containing output transcriptions of recognition.*/
	private String m_outputTranscriptionsFileName = "OutputTranscriptions.txt";

	/** Name of aligned transcription file.*/
	private final String m_alignedTranscriptionsFileName = "AlignedTranscriptions.txt";

	/** Name of file containing configuration for HCopy.*/
	private final String m_hcopyConfigurationFileName;

	/** Name of file containing configuration for HVite for monophones.*/
	private final String m_hviteConfigurationFileName;

	/** Name of file containing configuration for HVite for cross word triphones.*/
	private final String m_hviteForCrossWordTriphonesConfigurationFileName;

	/** Name of file containing configuration for HInit.*/
	private final String m_hinitConfigurationFileName;

	/** Name of file containing configuration for HRest.*/
	private final String m_hrestConfigurationFileName;

	/** Name of file containing configuration for HERest.*/
	private final String m_herestConfigurationFileName;

	/** Name of file containing phonetic questions.*/
	private final String m_phoneticQuestionsFileName;

	/** Name of monophone training transcriptions.*/
	private String m_monophoneTrainingTranscriptionsFileName;

	/** Name of monophone testing transcriptions.*/
	private String m_monophoneTestingTranscriptionsFileName;

	/** Name of triphone training transcriptions.*/
	private String m_triphoneTrainingTranscriptionsFileName;

	/** Name of triphone testing transcriptions.*/
	private String m_triphoneTestingTranscriptionsFileName;

	/** Name of script file for HLEd to generate phonetic transcription of monophones.*/
	private String m_hledScriptForMonophonesFileName;

	/** Training database root directory.*/
	private String m_trainingDatabaseRootDirectory;

	/** Testing database root directory.*/
	private String m_testingDatabaseRootDirectory;

	/** Output feature directory.*/
	private final String m_outputFeatureDirectory;

	/** Output transcriptions directory.*/
	private final String m_outputTranscriptionsDirectory;
	
	/** General output directory, contains many subdirectories.*/
	private final String m_generalOutputDirectory;

	/** Whether the monophone network is built from bigrams (HLStats and HBuild)
	* instead of a grammar (HParse).*/
	private final boolean m_oshouldUseBigrams;

	/** Specifies whether test data is in the same directory as training data.*/
	private final boolean m_oisTestingDataDirectoryTheSameOfTrainingData;	

	/** Directory for most recent monophone HMMs.*/
	private String m_directoryForMostRecentMonophoneHMMs;

	/** Directory for most recent triphone HMMs.*/
	private String m_directoryForMostRecentTriphoneHMMs;

	/** Name of file containing bigrams (if bigrams are going to be used).*/
	private String m_bigramsFileName = "Bigrams.txt";

	/** Name of file containing triphone transcriptions (training) with labels corresponding to physical HMMs only.*/
	private String m_triphoneTrainingTranscriptionsWithOnlyPhysicalHMMsFileName = "TriphoneTrainingTranscriptionsWithOnlyPhysicalHMMsFileName.txt";

	/** Name of file containing list of physical triphone HMMs.*/
	private String m_listOfPhysicalTriphoneHMMs = "ListOfPhysicalTriphoneHMMs.txt";

	/** Directory for monophone HMM prototypes (isolated segments).*/
	private String m_directoryForIsolatedMonophoneHMMPrototypes;

	/** Directory for monophone HMMs estimated using kmeans (isolated segments).*/
	private String m_directoryForMonophoneIsolatedKMeansViterbiHMMs;

	/** Directory for monophone HMMs estimated using Baum-Welch (isolated segments).*/
	private String m_directoryForMonophoneIsolatedBaumWelchHMMs;

	/** Directory for monophone final HMMs (isolated segments).*/
	private String m_finalDirectoryForMonophoneIsolatedHMMs;

	/** Directory for monophone final HMMs (sentences).*/
	private String m_finalDirectoryForMonophoneSentencesHMMs;

	/** Directory for plain triphone HMMs (before clustering).*/
	private String m_directoryForPlainTriphoneHMMPrototypes;

	/** Directory for final plain triphone HMMs.*/
	private String m_finalDirectoryForPlainTriphoneHMMs;

	/** Directory for shared triphone HMMs.*/
	private String m_directoryForSharedTriphoneHMMPrototypes;

	/** Directory for final shared triphone HMMs.*/
	private String m_finalDirectoryForSharedTriphoneHMMs;

	/** Verbosity level.*/
	private final int m_nverbose = 1;

	/** Use SP tee model.*/
	private final boolean m_ouseSPTeeModel = true;

	/** Parameters for HVite, such as:
	* 	-t <f> Set pruning threshold to f.
	*	-p <f> Set the word insertion penalty to <f>.
	*	-s <f> Set the grammar scale factor to <f>.*/
	private final String m_parametersForHVite;

	/** Whether forced alignment should be run.*/
	private final boolean m_oshouldRunForcedAlignment;


	/** Constructs an object that calls HTK tools.
	* @param globalFlags flags common to all tools.
	* @param inputDirectoryWithConfigurationFiles directory with configuration files to be used by HTK tools.
	* @param oshouldUseBigrams <code>true</code> if bigrams should be used to build the monophone network.
	* @param trnInputFileName name of file with simulation parameters.*/
	public HTKToolsCaller(String globalFlags, String inputDirectoryWithConfigurationFiles, boolean oshouldUseBigrams, String trnInputFileName){
		super(trnInputFileName);
		m_oshouldUseBigrams = oshouldUseBigrams;
		m_globalFlags = globalFlags;

		// The table comes from the header of the simulation file. Every loop over labels below
		// (prototypes, dictionary, HInit, tree questions) walks this table, so its entry order
		// decides the order of models and commands.
		m_tableOfLabels = TableOfLabels.getTableOfLabels(FileWithHeaderReader.getHeaderProperties(trnInputFileName));

		m_trainingDatabaseRootDirectory = m_simulationFilesAndDirectories.getTrainSpeechDataRootDirectory();
		m_testingDatabaseRootDirectory = m_simulationFilesAndDirectories.getTestSpeechDataRootDirectory();

		// Check whether training and testing data share the same directory.
		if(m_trainingDatabaseRootDirectory.equals(m_testingDatabaseRootDirectory)){
			// When both roots are equal this flag makes createFileNamesAndDirectoriesIfNecessary
			// point the testing transcription names at the training ones, so both names refer to
			// the same MLF files.
			m_oisTestingDataDirectoryTheSameOfTrainingData = true;
			m_testingDatabaseRootDirectory = m_trainingDatabaseRootDirectory;
		}else{
			m_oisTestingDataDirectoryTheSameOfTrainingData = false;
		}

		// The directory is forced to end with a slash because the paths below are built by plain
		// concatenation, e.g. "out" becomes "out/" and then "out/features/".
		m_generalOutputDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(
																m_headerProperties.getPropertyAndExitIfKeyNotFound("TrainingManager.GeneralOutputDirectory"));

		m_outputFeatureDirectory = m_generalOutputDirectory + "features/";
		m_outputTranscriptionsDirectory = m_generalOutputDirectory + "transcriptions/";

		// The configuration files are joined by plain concatenation, so the directory must end
		// with a slash. For example "C:\conf" becomes "C:/conf/" and then "C:/conf/hcopy.conf".
		inputDirectoryWithConfigurationFiles = formatPathString(inputDirectoryWithConfigurationFiles);
		m_hcopyConfigurationFileName = inputDirectoryWithConfigurationFiles + "hcopy.conf";
		m_hviteConfigurationFileName = inputDirectoryWithConfigurationFiles + "hviteForMonophones.conf";
		m_hviteForCrossWordTriphonesConfigurationFileName = inputDirectoryWithConfigurationFiles + "hviteForCrossWordTriphones.conf";
		m_hinitConfigurationFileName = inputDirectoryWithConfigurationFiles + "hinit.conf";
		m_hrestConfigurationFileName = inputDirectoryWithConfigurationFiles + "hrest.conf";
		m_herestConfigurationFileName = inputDirectoryWithConfigurationFiles + "herest.conf";
		m_phoneticQuestionsFileName = inputDirectoryWithConfigurationFiles + "TIMITPhoneticQuestions.txt";

		// This call reads the output directories and the same-data flag, so it must run after they
		// are assigned. It also rewrites the list and transcription field names into full paths,
		// and it must run only once, because a second call would prefix the paths again.
		createFileNamesAndDirectoriesIfNecessary();

		// The count includes HTK's non-emitting entry and exit states. Emitting states are
		// numbered 2 to n-1, so 5 gives emitting states 2, 3 and 4 and three mixtures per model.
		m_nnumberOfHMMStates = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("HTK.nnumberOfStates");
		// When the key is absent these pruning, insertion-penalty and scale values are used. The
		// string is pasted verbatim into every HVite command line.
		m_parametersForHVite = m_headerProperties.getProperty("HTK.parametersForHVite", "-t 250.0 -p 0.0 -s 1.0");
	
		// Only the TIDIGITS flow reads this flag.
		m_oshouldRunForcedAlignment = m_headerProperties.getBooleanProperty("HTK.oshouldRunForcedAlignment", "false");
	}

	/** Run simulation. Checks the database type and calls appropriate method.*/
	public void runSimulation(){
		// Any other database type ends the run through End.throwError.
		if(m_databaseType == Database.Type.TIMIT){
			doTIMITTraining();
		}else if(m_databaseType == Database.Type.TIDIGITS){
			doTIDIGITSTraining();
		}else if(m_databaseType == Database.Type.DECTALK){
			doDECTALKTraining();
		}else{
			End.throwError("Not supported database type = " + m_databaseType.toString());
		}

	}

	/** Do TIDIGITS training and test.*/
	private void doTIDIGITSTraining(){

		// Setup adult training and testing.
		if(m_oshouldCopyDatabaseToUniqueDirectory){
			writeAdultPartOfTIDIGITSToTwoDirectories();
		}

		if(m_oshouldCreateTranscriptionsForSpeechFiles){
			// TIDIGITS has no PHN files, so both MLFs are built from the digits carried by each
			// wav or raw file path.
			writeTranscriptionsForTIDIGITS(m_testingDatabaseRootDirectory,
																				m_monophoneTestingTranscriptionsFileName);
			writeTranscriptionsForTIDIGITS(m_trainingDatabaseRootDirectory,
																				m_monophoneTrainingTranscriptionsFileName);
			// Use all files.
			int nmaximumNumberOfFiles = Integer.MAX_VALUE;
			// Integer.MAX_VALUE means no cap on the number of files.
			createInitalListsOfFilesForTIDIGITS(m_trainingDatabaseRootDirectory,
																								m_outputFeatureDirectory + "train/",
																								nmaximumNumberOfFiles, true);
			createInitalListsOfFilesForTIDIGITS(m_testingDatabaseRootDirectory,
																								m_outputFeatureDirectory + "test/",
																								nmaximumNumberOfFiles, false);

			// The dictionary, the monophone list and the grammar are all built from
			// m_tableOfLabels. The grammar builder stops the run unless the table is of TIDIGITS
			// type.
			createDictionaryForTIDIGITS();
			createListOfMonophones();
			createGrammarAndNetworkFilesForTIDIGITS();
		}

		if(m_oshouldConvertSpeechDataIntoParameters){
			convertWaveformToFeatureUsingHCopy(m_listOfTrainingWavAndfFeatureFilesFileName);
			convertWaveformToFeatureUsingHCopy(m_listOfTestingWavAndfFeatureFilesFileName);
		}

		if(m_oshouldCreateHMMFiles){
			Print.dialog("preparing for training monophones");
			if(m_oshouldCreateMonophoneHMMPrototypes){
				// "sil" is passed as the short-pause name. The generic loop therefore skips it,
				// and because ouse1StateSP is true the one-emitting-state model is written under
				// that name instead.
				createMonophoneHMMPrototypes("sil", true);
			}

			Print.dialog("training monophones");
			// Use segmental k-means.
			if(m_oshouldRecursivelyCreateMonophoneHMMWithSegmentalKMeansForIsolatedSegments){
				// This aligned MLF is written only by generateForcedAlignmentForTIDIGITS, which
				// runs later in this method, so it must already exist from an earlier run with
				// forced alignment enabled.
				String transcriptionsFileName = m_outputTranscriptionsDirectory + "monophones/train/" +
																						m_alignedTranscriptionsFileName;
				// This is the HInit -i value, the maximum number of reestimation iterations per
				// model.
				int nnumberOfIterations = 10;
				reestimateMonophonesUsingHInit(nnumberOfIterations, transcriptionsFileName);
			}

			// Use Baum-Welch.
			if(m_oshouldCreateMonophoneHMMWithBaumWelchForIsolatedSegments){
				String transcriptionsFileName = m_outputTranscriptionsDirectory + "monophones/train/" +
																						m_alignedTranscriptionsFileName;
				reestimateMonophonesUsingHRest(m_directoryForMostRecentMonophoneHMMs,
																m_directoryForMonophoneIsolatedBaumWelchHMMs,
																transcriptionsFileName);
			}
			// This copies hmms.txt from whichever isolated step ran last. When no step ran, it
			// falls back to the prototypes directory if the pointer is null.
			copyMostRecentIsolatedMonophonesHMMsToFinalDirectory();
			// From here on, embedded training starts from the isolated final models, whichever
			// step produced them.
			m_directoryForMostRecentMonophoneHMMs = m_finalDirectoryForMonophoneIsolatedHMMs;


			// Use Baum-Welch for embedded training of Gaussians.
			if(m_oshouldCreateMonophoneHMMWithEmbeddedBaumWelch){
				// Reestimate 1 Gaussian per mixture.
				int nnumberOfIterations = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("TrainingManager.nembeddedBaumNumberOfIterations");
				// Each pass reads the directory written by the previous pass, because
				// reestimateMonophonesUsingHERest moves m_directoryForMostRecentMonophoneHMMs to
				// its output. With 3 iterations the outputs are embedded_1G_1, 1G_2 and 1G_3.
				for(int i = 1; i <= nnumberOfIterations; i++){
					reestimateMonophonesUsingHERest(m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																									getDirectoryForMonophoneEmbeddedTraining(1, i));
				}
				// The last one-Gaussian pass is copied to sentences/finalmodels. Mixture
				// splitting, and later the triphone cloning in TIMIT and DECTALK, start from this
				// copy.
				copyMostRecentSentencesMonophonesHMMsToFinalDirectory();
				m_directoryForMostRecentMonophoneHMMs = m_finalDirectoryForMonophoneSentencesHMMs;

				// Add and reestimate more Gaussians.
				int nmaximumnumberOfGaussians = m_nmaximumNumberOfGaussiansPerMixture;
				// Each step raises the mixture size by one. A maximum of 4 gives 2, 3 and 4, each
				// followed by nnumberOfIterations HERest passes. A maximum below 2 skips the loop.
				for(int nnumberOfGaussians = 2; nnumberOfGaussians <= nmaximumnumberOfGaussians; nnumberOfGaussians++){
					// The split model is written to the iteration-1 directory, so the first HERest
					// pass reads and rewrites the same hmms.txt.
					String outputDirectory = getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, 1);
					increaseNumberOfGaussiansPerMixture(nnumberOfGaussians,
																					m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																					outputDirectory + "hmms.txt",
																					m_listOfMonophonesFileName);
					m_directoryForMostRecentMonophoneHMMs = outputDirectory;
					for(int i = 1; i <= nnumberOfIterations; i++){
						reestimateMonophonesUsingHERest(m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																										getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, i));
						m_directoryForMostRecentMonophoneHMMs = getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, i);
					}
				}
			}
		}

		// Run forced alignment.
		if(m_oshouldRunForcedAlignment){

			// Forced alignment prefers the final directory of the largest mixture and the last
			// iteration. It falls back to the current pointer only when that directory does not
			// exist.
			int nnumberOfIterations = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("TrainingManager.nembeddedBaumNumberOfIterations");
			String dir = getDirectoryForMonophoneEmbeddedTraining(m_nmaximumNumberOfGaussiansPerMixture, nnumberOfIterations);
			if((new File(dir)).isDirectory()){
				m_directoryForMostRecentMonophoneHMMs = dir;
			}

			if(m_directoryForMostRecentMonophoneHMMs == null){
				End.throwError("Want to do forced alignment but m_directoryForMostRecentMonophoneHMMs is null. Tried " + dir + " but didn't work either.");
			}

			String hmm = m_directoryForMostRecentMonophoneHMMs + "hmms.txt";
			// The testing alignment is produced first, then the training one, both from the same
			// HMM file.
			generateForcedAlignmentForTIDIGITS(hmm, false);
			generateForcedAlignmentForTIDIGITS(hmm, true);
		}

		if(m_oshouldRunClassification){
			if(m_oshouldRunRecognitionForTestingData || m_oshouldRunRecognitionForTrainingData){
				// "-e ??? sil" makes HResults ignore the sil label when scoring.
				String optionsToHResults = "-e ??? sil";
				runRecognitionTestForMonophonesIfRequestedByUser(optionsToHResults);

				// This gathers every statistics file under the monophone HMM tree into
				// summary.txt.
				summarizeResults(m_generalOutputDirectory + "hmms/monophones/");
			}
		}


	}


	/** Do TIMIT training and test. The algorithm involves:
	* Creation of simulation files and directories, e.g., directory with training features.
	* Converting speech data into features using HCopy.
	* Training monophone models.
	* Training and clustering triphones.*/
	private void doTIMITTraining(){

		if(m_oshouldCopyDatabaseToUniqueDirectory){
			super.copyTIMITDataToUniqueDirectoryWithNoSASentenceAndOnlyCoreTestSet();
		}
		
		// Create transcriptions.
		if(m_oshouldCreateTranscriptionsForSpeechFiles){
			// Use all files.
			int nmaximumNumberOfFiles = Integer.MAX_VALUE;
			// DirectoryTree order decides list order. The feature list, the pair list and the PHN
			// list are written in the same order.
			createInitalListsOfFilesForTIMIT(m_trainingDatabaseRootDirectory,
																								m_outputFeatureDirectory + "train/",
																								nmaximumNumberOfFiles, true);
			createInitalListsOfFilesForTIMIT(m_testingDatabaseRootDirectory,
																								m_outputFeatureDirectory + "test/",
																								nmaximumNumberOfFiles, false);

			// The monophone MLF must be written before the triphone MLF of the same data set,
			// because HLEd builds the triphone transcriptions from it.
			createMonophoneTranscriptionUsingHLEd(m_listOfTrainingPHNFilesFileName,
																							m_monophoneTrainingTranscriptionsFileName);
			createCrossWordTriphoneTranscriptionAndListOfTriphonesInDataUsingHLEd(true);
			createMonophoneTranscriptionUsingHLEd(m_listOfTestingPHNFilesFileName,
																							m_monophoneTestingTranscriptionsFileName);
			createCrossWordTriphoneTranscriptionAndListOfTriphonesInDataUsingHLEd(false);

			// The dictionary must exist before the network is built, because both the bigram path
			// and HVite read it.
			createDictionaryForTIMITMonophones();
			createListOfMonophones();

			if(m_oshouldUseBigrams){
				createGrammarAndNetworkFilesForMonophonesUsingBigrams();
			}else{
				createGrammarAndNetworkFilesForTIMITMonophones();
			}
		}

		if(m_oshouldConvertSpeechDataIntoParameters){
			convertWaveformToFeatureUsingHCopy(m_listOfTrainingWavAndfFeatureFilesFileName);
			convertWaveformToFeatureUsingHCopy(m_listOfTestingWavAndfFeatureFilesFileName);
		}

		if(m_oshouldCreateHMMFiles){
			Print.dialog("preparing for training monophones");
			if(m_oshouldCreateMonophoneHMMPrototypes){
				// This name is passed as the short pause with ouse1StateSP false. A prototype is
				// written for every label unless one equals this string, and no one-state model is
				// written.
				createMonophoneHMMPrototypes("______", false);
			}

			Print.dialog("training monophones");
			// Use segmental k-means.
			if(m_oshouldRecursivelyCreateMonophoneHMMWithSegmentalKMeansForIsolatedSegments){
				int nnumberOfIterations = 10;
				// TIMIT uses the monophone MLF from the PHN files directly, not an aligned MLF.
				reestimateMonophonesUsingHInit(nnumberOfIterations, m_monophoneTrainingTranscriptionsFileName);
			}

			// Use Baum-Welch.
			if(m_oshouldCreateMonophoneHMMWithBaumWelchForIsolatedSegments){
				reestimateMonophonesUsingHRest(m_directoryForMostRecentMonophoneHMMs,
																				m_directoryForMonophoneIsolatedBaumWelchHMMs,
																				m_monophoneTrainingTranscriptionsFileName);
				// The copy happens only when HRest runs. If it does not, the line after this block
				// still points at the isolated final directory, so that directory must hold models
				// from an earlier run.
				copyMostRecentIsolatedMonophonesHMMsToFinalDirectory();
			}

			m_directoryForMostRecentMonophoneHMMs = m_finalDirectoryForMonophoneIsolatedHMMs;


			if(m_oshouldCreateMonophoneHMMWithEmbeddedBaumWelch){
				// Reestimate 1 Gaussian per mixture.
				int nnumberOfIterations = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("TrainingManager.nembeddedBaumNumberOfIterations");

				for(int i = 1; i <= nnumberOfIterations; i++){
					reestimateMonophonesUsingHERest(m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																									getDirectoryForMonophoneEmbeddedTraining(1, i));
				}
				copyMostRecentSentencesMonophonesHMMsToFinalDirectory();
				m_directoryForMostRecentMonophoneHMMs = m_finalDirectoryForMonophoneSentencesHMMs;

				// Add and reestimate more Gaussians.
				int nmaximumnumberOfGaussians = m_nmaximumNumberOfGaussiansPerMixture;
				for(int nnumberOfGaussians = 2; nnumberOfGaussians <= nmaximumnumberOfGaussians; nnumberOfGaussians++){
					String outputDirectory = getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, 1);
					increaseNumberOfGaussiansPerMixture(nnumberOfGaussians,
																					m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																					outputDirectory + "hmms.txt",
																					m_listOfMonophonesFileName);
					m_directoryForMostRecentMonophoneHMMs = outputDirectory;
					for(int i = 1; i <= nnumberOfIterations; i++){
						reestimateMonophonesUsingHERest(m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																										getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, i));
						m_directoryForMostRecentMonophoneHMMs = getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, i);
					}
				}
			}
		}

		if(m_oshouldRunClassification){
			if(m_oshouldRunRecognitionForTestingData || m_oshouldRunRecognitionForTrainingData){
				// An empty string means HResults excludes no labels.
				String optionsToHResults = "";
				runRecognitionTestForMonophonesIfRequestedByUser(optionsToHResults);
			}
		}

		if(m_oshouldCreateHMMFiles){
			Print.dialog("training triphones");
			// Create triphone models and estimate them with embedded Baum-Welch.
			String initialTriphoneModelsFileName = m_directoryForPlainTriphoneHMMPrototypes + "hmms.txt";
			// The triphones are cloned from sentences/finalmodels, the one-Gaussian embedded
			// result, not from the largest-mixture monophones.
			createTriphoneHMMPrototypesForTriphonesInTrainingDataCloningMonophonesUsingHHEd(
															m_finalDirectoryForMonophoneSentencesHMMs + "hmms.txt",
															initialTriphoneModelsFileName);
			// The first plain pass reads the cloned prototypes. Each later pass reads the previous
			// output, because reestimateTriphonesUsingHERest moves the pointer.
			m_directoryForMostRecentTriphoneHMMs = m_directoryForPlainTriphoneHMMPrototypes;
			// Four passes write plain/embedded_1G_1 to 1G_4.
			int nnumberOfIterations = 4;
			for(int i = 1; i <= nnumberOfIterations; i++){
				String initialTriphones = m_directoryForMostRecentTriphoneHMMs + "hmms.txt";
				String outputDirectory = getDirectoryForPlainTriphoneEmbeddedTraining(1, i);
				// Train the triphones seen in the training transcriptions,
				// i.e., use list produced by HLEd when creating triphones from monophone transcriptions.
				reestimateTriphonesUsingHERest(initialTriphones,
																outputDirectory,
																m_listOfCrossWordTriphonesInTrainingDataFileName);
			}
			// The last plain pass becomes the input for state tying.
			copyMostRecentPlainTriphonesHMMsToFinalDirectory();
			m_directoryForMostRecentTriphoneHMMs = m_finalDirectoryForPlainTriphoneHMMs;

			// Tie triphone states.
			createListOfAllPossibleCrossWordMonoAndTriphones();
			// Both files must exist before the HHEd tying script runs. Its AU command reads the
			// full triphone list and its RO command reads the occupation statistics.
			calculateTriphoneStateOccupationStatisticsUsingHERest(m_directoryForMostRecentTriphoneHMMs + "hmms.txt");
			// Tying writes the shared prototypes and the logical-to-physical mapping file that
			// every later shared pass uses as its HMM list.
			tieStatesOfCrossWordTriphonesWithTreeClusteringUsingHHEd(m_directoryForMostRecentTriphoneHMMs + "hmms.txt",
																m_directoryForSharedTriphoneHMMPrototypes + "hmms.txt");
			m_directoryForMostRecentTriphoneHMMs = m_directoryForSharedTriphoneHMMPrototypes;


			// Reestimate 1 Gaussian per mixture.
			int nnumberOfIterations1 = 2;
			// Two one-Gaussian passes run over the tied models, writing to shared/embedded_1G_1
			// and 1G_2.
			for(int i = 1; i <= nnumberOfIterations1; i++){
				String initialTriphones = m_directoryForMostRecentTriphoneHMMs + "hmms.txt";
				String outputDirectory = getDirectoryForSharedTriphoneEmbeddedTraining(1, i);
				// Pass mapping file of logical into physical triphones to HERest.
				reestimateTriphonesUsingHERest(initialTriphones,
																outputDirectory,
																m_mappingOfLogicalIntoPhysicalTriphonesFileName);
			}
			// This first copy holds the one-Gaussian shared models. Splitting starts from it, and
			// the copy after the loop overwrites it.
			copyMostRecentSharedTriphonesHMMsToFinalDirectory();
			m_directoryForMostRecentTriphoneHMMs = m_finalDirectoryForSharedTriphoneHMMs;

			// Add and reestimate more Gaussians.
			int nmaximumnumberOfGaussians = m_nmaximumNumberOfGaussiansPerMixture;
			// Each mixture size gets two passes. For a maximum of 3 the outputs are 2G_1, 2G_2,
			// 3G_1 and 3G_2.
			for(int nnumberOfGaussians = 2; nnumberOfGaussians <= nmaximumnumberOfGaussians; nnumberOfGaussians++){
				String outputDirectory = getDirectoryForSharedTriphoneEmbeddedTraining(nnumberOfGaussians, 1);
				// increaseNumberOfGaussiansPerMixture moves m_directoryForMostRecentTriphoneHMMs
				// to its output, so the first pass below reads the split models. Each pass moves
				// the pointer again.
				increaseNumberOfGaussiansPerMixture(nnumberOfGaussians,
																				m_directoryForMostRecentTriphoneHMMs + "hmms.txt",
																				outputDirectory + "hmms.txt",
																				m_mappingOfLogicalIntoPhysicalTriphonesFileName);
				int nnumberOfIterations2 = 2;
				for(int i = 1; i <= nnumberOfIterations2; i++){
					String initialTriphones = m_directoryForMostRecentTriphoneHMMs + "hmms.txt";
					// Reestimate HMMs with new number of Gaussians.
					outputDirectory = getDirectoryForSharedTriphoneEmbeddedTraining(nnumberOfGaussians, i);
					// Pass mapping file of logical into physical triphones to HERest.
					reestimateTriphonesUsingHERest(initialTriphones,
																	outputDirectory,
																	m_mappingOfLogicalIntoPhysicalTriphonesFileName);
				}
			}

			// The shared final directory ends up holding the largest-mixture models.
			copyMostRecentSharedTriphonesHMMsToFinalDirectory();

		}

		if(m_oshouldRunClassification){
			if(m_oshouldRunRecognitionForTestingData || m_oshouldRunRecognitionForTrainingData){
				// Recognition runs over every hmms.txt under the shared triphone tree, with the
				// mapping file as the HMM list.
				runRecognitionTestForTriphonesIfRequestedByUser(true);
			}
		}

	}


	/** Run HVite and HResults for a given set of HMMs and save classification results to
	* a file.
	* @param directoryOrFileWithHMMs fully qualified path to set of HMMs
	*	(or a directory with the HMMs).
	* @param oisTraining indicates whether to run classification on training data.
	* Otherwise, test data will be used.
	* @param optionsToHResults extra options to HResults, e.g., "-e ??? sil" to
	*	ignore model <code>sil</code>.*/
	public void runTestingToolsForMonophones(String directoryOrFileWithHMMs, boolean oisTraining, String optionsToHResults){
		// Check if given a file or a directory.
		String inputHMMsLocation = null;
		// A directory is passed to HVite with -d, which loads one file per model. A file is passed
		// with -H, and its parent directory then holds the results.
		String directoryWithHMMs = null;
		File file = new File(directoryOrFileWithHMMs);
		if(file.isDirectory()){
			inputHMMsLocation = "-d " + directoryOrFileWithHMMs;
			directoryWithHMMs = directoryOrFileWithHMMs;
		}else{
			inputHMMsLocation = "-H " + directoryOrFileWithHMMs;
			directoryWithHMMs = file.getParent();
		}


		// Initialize and make sure all directories exist.
		String outputDirectory = null;
		String listOfFeatureFilesFileName = null;
		String monophoneTranscriptionsFileName = null;
		if (oisTraining) {
			// Training and testing results go to separate subdirectories, so running both keeps
			// both statistics files.
			outputDirectory = FileNamesAndDirectories.concatenateTwoPaths (directoryWithHMMs, "results/train/");
			listOfFeatureFilesFileName = m_listOfTrainingFeatureFilesFileName;
			monophoneTranscriptionsFileName = m_monophoneTrainingTranscriptionsFileName;
		} else {
			outputDirectory = FileNamesAndDirectories.concatenateTwoPaths (directoryWithHMMs, "results/test/");
			listOfFeatureFilesFileName = m_listOfTestingFeatureFilesFileName;
			monophoneTranscriptionsFileName = m_monophoneTestingTranscriptionsFileName;
		}
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);

		String outputMLFFileName = outputDirectory + m_outputTranscriptionsFileName;
		String outputStatisticsFileName = outputDirectory + m_outputResultsStatisticsFileName;

		// HVite takes the dictionary and the HMM list as the last two arguments. The network given
		// by -w must use words from that dictionary.
		IO.runDOSCommand("HVite " + m_globalFlags +
											" -C " + m_hviteConfigurationFileName +
											" " + inputHMMsLocation +
											" -l " + outputDirectory +
											" -i " + outputMLFFileName +
											" -w " + m_networkForMonophonesFileName +
											" " + m_parametersForHVite +
											" -S " + listOfFeatureFilesFileName +
											" " + m_dictionaryForMonophonesFileName +
											" " + m_listOfMonophonesFileName);

		// Print statistics to a file.
		IO.runDOSCommandAndSaveOutputToFile("HResults " + optionsToHResults +
																	" " + m_globalFlags + " -p -I " + monophoneTranscriptionsFileName +
																	" " + m_dictionaryForMonophonesFileName +
																	" " + outputMLFFileName,
																	outputStatisticsFileName);
		// Every text file an HTK tool writes is rewritten with the system line separator before it
		// is read again.
		IO.rewriteTextFileUsingSystemLineSeparator(outputMLFFileName);

	}



	/** Run HVite and HResults for a given set of triphone HMMs and save classification results to
	* a file.
	* @param directoryWithHMMs directory with the set of HMMs.
	* @param hmmList name of file containing list of triphone logical models to be used.
	* @param hviteConfigurationFileName name of file containing configuration for HVite.
	* @param oisTraining indicates whether transcriptions to be used are from training or test data.*/
	public void runTestingToolsForTriphones(String directoryWithHMMs, String hmmList,
																					String hviteConfigurationFileName, boolean oisTraining){

		// Only the file-name part is used, so the models are always read from directoryWithHMMs +
		// "hmms.txt".
		String hmmToBeUsedFileName = m_setOfHMMsFileName;

 		directoryWithHMMs = formatPathString(directoryWithHMMs);
		// Initialize and make sure all directories exist.
		String outputDirectory = directoryWithHMMs + "results/";
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);

		// For example, "a\b" becomes "a/b/" and then "a/b/hmms.txt".
		String hMMFileName = directoryWithHMMs + FileNamesAndDirectories.getFileNameFromPath(hmmToBeUsedFileName);
		String outputMLFFileName = outputDirectory + m_outputTranscriptionsFileName;
		String outputStatisticsFileName = outputDirectory + m_outputResultsStatisticsFileName;

		// Training and testing runs both write to the same results/ directory. When both run, the
		// later one replaces the files of the earlier one.
		if(oisTraining){
			IO.runDOSCommand("HVite " + m_globalFlags +
											" -C " + hviteConfigurationFileName +
											" -H " + hMMFileName +
											" -l " + outputDirectory +
											" -i " + outputMLFFileName +
											" -w " + m_networkForMonophonesFileName +
											" " + m_parametersForHVite +
											" " + m_dictionaryForMonophonesFileName +
											" " + hmmList +
											" -S " + m_listOfTrainingFeatureFilesFileName);
			IO.runDOSCommandAndSaveOutputToFile("HResults " +	m_globalFlags +
																	" -I " + m_monophoneTrainingTranscriptionsFileName +
																	" " +	hmmList + " " + outputMLFFileName,
																	outputStatisticsFileName);
		}else{
			IO.runDOSCommand("HVite " + m_globalFlags +
											" -C " + hviteConfigurationFileName +
											" -H " + hMMFileName +
											" -l " + outputDirectory +
											" -i " + outputMLFFileName +
											" -w " + m_networkForMonophonesFileName +
											" " + m_parametersForHVite +
											" " + m_dictionaryForMonophonesFileName +
											" " + hmmList +
											" -S " + m_listOfTestingFeatureFilesFileName);
			IO.runDOSCommandAndSaveOutputToFile("HResults " +	m_globalFlags +
																	" -I " + m_monophoneTestingTranscriptionsFileName +
																	" " + hmmList  +
																	" " + outputMLFFileName,
																	outputStatisticsFileName);
		}
		IO.rewriteTextFileUsingSystemLineSeparator(outputMLFFileName);
	}




	/** Calculates state occupation statistics of the triphones seen in the training data
	* using HERest. These statistics are used for tree based state clustering.
	* @param hmmFileName name of file containing set of physical HMMs (triphones and monophones).*/
	public void calculateTriphoneStateOccupationStatisticsUsingHERest(String hmmFileName){

		// Work on a temporary copy of the HMMs.
		String temporaryHMMFileName = "temporaryFileWithCrazyNameQWE4558KAJJF";
		// No -M is given to HERest, so the reestimated models it writes overwrite this copy and
		// not hmmFileName. Only the -s statistics file is kept.
		IO.copyFile(hmmFileName, temporaryHMMFileName);

		// The -s output is the statistics file that the RO command of the tying script loads.
		IO.runDOSCommand("HERest " + m_globalFlags +
											" -u tmvw -w 1 -v 0.01" +
											" -I " + m_triphoneTrainingTranscriptionsFileName +
											" -C " + m_herestConfigurationFileName +
											" -t 2000.0" +
											" -S " + m_listOfTrainingFeatureFilesFileName +
											" -s " + m_triphoneStateOccupationStatisticsFileName +
											" -H " + temporaryHMMFileName +
											" " + m_listOfCrossWordTriphonesInTrainingDataFileName);
		// Delete temporary.
		new File(temporaryHMMFileName).delete();
		// The statistics file is rewritten here because the HHEd tying step reads it next.
		IO.rewriteTextFileUsingSystemLineSeparator(m_triphoneStateOccupationStatisticsFileName);
	}


	/** Run HVite and HResults for triphones using the triphone network and the
	* list of physical triphone HMMs.
	* @param directoryWithHMMs directory with the set of HMMs.
	* @param hmmList name of file containing list of triphone logical models to be used.
	* @param hviteConfigurationFileName name of file containing configuration for HVite.
	* @param oisTraining indicates whether transcriptions to be used are from training or test data.*/
	public void runTestingToolsForTriphonesUsingBigramLM(String directoryWithHMMs, String hmmList,
																					String hviteConfigurationFileName, boolean oisTraining){
		// This variant reads the triphone network and the physical triphone list that
		// createTriphoneNetworkUsingBigrams writes, so that method must have run first.
		String hmmToBeUsedFileName = m_setOfHMMsFileName;
		directoryWithHMMs = formatPathString(directoryWithHMMs);
		// Initialize and make sure all directories exist.
		String outputDirectory = directoryWithHMMs + "results/";
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);

		String hMMFileName = directoryWithHMMs + FileNamesAndDirectories.getFileNameFromPath(hmmToBeUsedFileName);
		String outputMLFFileName = outputDirectory + m_outputTranscriptionsFileName;
		String outputStatisticsFileName = outputDirectory + m_outputResultsStatisticsFileName;

		// Training and testing runs share results/, so the later run replaces the earlier one's
		// files.
		if(oisTraining){
			IO.runDOSCommand("HVite " + m_globalFlags +
											" -C " + hviteConfigurationFileName +
											" -H " + hMMFileName +
											" -l " + outputDirectory +
											" -i " + outputMLFFileName +
											" -w " + m_networkForTriphonesFileName +
											" " + m_parametersForHVite +
											" " + m_listOfPhysicalTriphoneHMMs +
											" " + hmmList +
											" -S " + m_listOfTrainingFeatureFilesFileName);
			IO.runDOSCommandAndSaveOutputToFile("HResults " + m_globalFlags +
																	" -I " + m_triphoneTrainingTranscriptionsFileName + " " +	hmmList +
																	" " + outputMLFFileName,
																	outputStatisticsFileName);
		}else{
			IO.runDOSCommand("HVite " + m_globalFlags +
											" -C " + hviteConfigurationFileName +
											" -H " + hMMFileName +
											" -l " + outputDirectory +
											" -i " + outputMLFFileName +
											" -w " + m_networkForTriphonesFileName +
											" " + m_parametersForHVite +
											" " + m_listOfPhysicalTriphoneHMMs +
											" " + hmmList +
											" -S " + m_listOfTestingFeatureFilesFileName);
			IO.runDOSCommandAndSaveOutputToFile("HResults " + m_globalFlags +
																	" -I " + m_triphoneTestingTranscriptionsFileName + " " +	hmmList  +
																	" " + outputMLFFileName,
																	outputStatisticsFileName);
		}
		IO.rewriteTextFileUsingSystemLineSeparator(outputMLFFileName);
	}

	/** Tie states of HMM using HHEd and tree clustering.
	* @param inputHMMFileName name of file containing set of physical HMMs
	*	(including all triphones in training data).
	* @param outputHMMFileName name of file where set of HMMs after clustering will be placed.*/
	public void tieStatesOfCrossWordTriphonesWithTreeClusteringUsingHHEd(String inputHMMFileName,
																																				String outputHMMFileName){
		// Create directory to put the HMMs.
		String outputDir = FileNamesAndDirectories.getPathFromFileName(outputHMMFileName);
		// HHEd -w does not create directories, so the output directory is created beforehand.
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDir);

		// Create script file to be sent to HHEd.
		Vector commandsToBeWritten = IO.readVectorOfStringsFromFile (m_phoneticQuestionsFileName);
		// RO loads the occupation statistics that the TB commands need, so it must be the first
		// line of the script, ahead of the question commands read from the file.
		String command = "RO 100.0 " + m_triphoneStateOccupationStatisticsFileName;
		commandsToBeWritten.insertElementAt(command, 0); // place at the head of the file.

		// Every table entry gets a tree per emitting state, including silence and short-pause
		// labels.
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();			
		// One tree-building command per emitting state and central phone.
		for(int nstateNumber = 2; nstateNumber < m_nnumberOfHMMStates; nstateNumber++){
			// With 5 states and 40 labels this writes 3 x 40 = 120 TB commands.
			for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
				String label = m_tableOfLabels.getFirstLabel(nentry);
				String triphone = "\"*-" + label + "+*\"";
				// Example: TB 600 "ST_aa_2_" {("*-aa+*").state[2]} clusters state 2 of every
				// triphone centred on aa.
				command = "TB 600 \"ST_" + label + "_" + nstateNumber + "_\" {(" + triphone + ").state[" + nstateNumber + "]}";
				commandsToBeWritten.addElement(command);
			}
		}

		String treeFileName = m_outputTranscriptionsDirectory +
									"triphones/TreeToTieStatesOfCrossWordTriphones.txt";
		// The order matters: ST saves the trees once they are built, AU then uses them to
		// synthesize every unseen triphone in the full list, and CO compacts the set and writes
		// the mapping of logical to physical models.
		commandsToBeWritten.addElement("ST \"" + treeFileName + "\"");
		commandsToBeWritten.addElement("AU \""+m_listOfAllCrossWordTriphonesFileName+"\"");
		commandsToBeWritten.addElement("CO \""+m_mappingOfLogicalIntoPhysicalTriphonesFileName+"\"");
		
		String hhedScriptFileName = m_outputTranscriptionsDirectory + "triphones/" +
										"HHEdScriptToTieStatesOfCrossWordTriphonesWithTreeClustering.txt";
		IO.writeVectorOfStringsToFile(hhedScriptFileName, commandsToBeWritten);

		// Remove the -T option from the global flags; the result is then overridden by the full flags.
		int nindex = m_globalFlags.indexOf("-T");
		String globalFlags = "";
		if(nindex != -1){
			globalFlags = m_globalFlags.substring(0, nindex);
			int nendIndex = m_globalFlags.indexOf("-", nindex + 3);
			if(nendIndex != -1){
				globalFlags += m_globalFlags.substring(nendIndex, m_globalFlags.length() - 1);
			}
		}
		// HHEd therefore always receives the full global flags.
		globalFlags = m_globalFlags;	
		// The HMM list given must name exactly the models loaded from inputHMMFileName, that is
		// the triphones seen in training.
		command = "HHEd " + globalFlags +
					" -H " + inputHMMFileName +
					" -w " + outputHMMFileName +
					" " + hhedScriptFileName +
					" " + m_listOfCrossWordTriphonesInTrainingDataFileName;

		// The HHEd log is kept in m_outputLogOfStateClusteringUsingHHEd for inspecting the trees.
		IO.runDOSCommandShowOutputToConsoleAndSaveToFile(command, m_outputLogOfStateClusteringUsingHHEd);

		IO.rewriteTextFileUsingSystemLineSeparator(outputHMMFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(treeFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(m_mappingOfLogicalIntoPhysicalTriphonesFileName);

		// The pointer moves to the tied prototypes so the next reestimation reads them.
		m_directoryForMostRecentTriphoneHMMs = FileNamesAndDirectories.getPathFromFileName(outputHMMFileName);
		m_directoryForMostRecentTriphoneHMMs = formatPathString(m_directoryForMostRecentTriphoneHMMs);
	}


	/** Use HHEd to increase the number of Gaussians per mixture.
	* @param nfinalNumberOfGaussians final number of Gaussians.
	* @param inputHMM name of file
	*	containing set of HMMs to have number of Gaussians increased.
	* @param outputHMM name of file where the set of HMMs will be
	*	placed with number of Gaussians equal to nfinalNumberOfGaussians.
	* @param listOfHMMs name of file containing list of HMMs.*/
	public void increaseNumberOfGaussiansPerMixture(int nfinalNumberOfGaussians,
																									String inputHMM,String outputHMM,String listOfHMMs){
		// Create directory for files.
		String outputDirectory = FileNamesAndDirectories.getPathFromFileName(outputHMM);
		// HHEd -w does not create directories, so the output directory is created beforehand.
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);

		// For 5 states this gives "{*.state[2-4].mix}", which covers emitting states only.
		String states = "{*.state[2-" + (m_nnumberOfHMMStates-1) + "].mix}";
		// MU takes the target total, not an increment, so callers step it 2, 3, 4 and so on.
		String information = "MU " + nfinalNumberOfGaussians + " " + states + IO.m_NEW_LINE;
		// The script is overwritten on every call. It lives under triphones/, which
		// createFileNamesAndDirectoriesIfNecessary creates.
		String editScriptFile = m_generalOutputDirectory + "triphones/HHEdScriptForIncreasingNumberOfGaussians.txt";
		IO.writeStringToFile(editScriptFile, information);

		IO.runDOSCommand("HHEd " + m_globalFlags +
											" -H " + inputHMM +
											" -w " + outputHMM +
											"  " + editScriptFile +
											" " + listOfHMMs);

		IO.rewriteTextFileUsingSystemLineSeparator(outputHMM);

		// The triphone pointer is set even when monophones are split. The monophone callers set
		// their own pointer right after this call.
		m_directoryForMostRecentTriphoneHMMs = FileNamesAndDirectories.getPathFromFileName(outputHMM);
		m_directoryForMostRecentTriphoneHMMs = formatPathString(m_directoryForMostRecentTriphoneHMMs);
	}



	/** Runs HVite and HResults for triphones stored in directories named hmms_embedded_<i>,
	* for each iteration index in the given range.*/
	private void runTestingToolsForTriphonesStoredInSeveralDirectories(String parentDirectoryWithHMMs, String hmmList,
																					String hviteConfigurationFileName, int nindexOfFirstIteration, int nindexOfLastIteration, boolean oisTraining){

		String hmmToBeUsedFileName = m_setOfHMMsFileName;
		parentDirectoryWithHMMs = formatPathString(parentDirectoryWithHMMs);


		for(int i = nindexOfFirstIteration; i <= nindexOfLastIteration; i++){
			// For example, parent "a/" with i = 3 gives "a/hmms_embedded_3/".
			String directoryWithHMMs = parentDirectoryWithHMMs + "hmms_embedded_" + i + "/";
			// Initialize and make sure all directories exist.
			String outputDirectory = directoryWithHMMs + "results/";
			FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);

			String hMMFileName = directoryWithHMMs + FileNamesAndDirectories.getFileNameFromPath(hmmToBeUsedFileName);
			String outputMLFFileName = outputDirectory + m_outputTranscriptionsFileName;
			String outputStatisticsFileName = outputDirectory + m_outputResultsStatisticsFileName;

			if(oisTraining){
				IO.runDOSCommand("HVite " + m_globalFlags +
												" -C " + hviteConfigurationFileName +
												" -H " + hMMFileName +
												" -l " + outputDirectory +
												" -i " + outputMLFFileName +
												" -w " + m_networkForTriphonesFileName +
												" " + m_parametersForHVite +
												" " + m_dictionaryForMonophonesFileName +
												" " + hmmList +
												" -S " + m_listOfTrainingFeatureFilesFileName);
				IO.runDOSCommandAndSaveOutputToFile("HResults " + m_globalFlags +
																		" -I " + m_triphoneTrainingTranscriptionsFileName + " " +	hmmList +
																		" " + outputMLFFileName,
																		outputStatisticsFileName);
			}else{
				IO.runDOSCommand("HVite " + m_globalFlags +
												" -C " + hviteConfigurationFileName +
												" -H " + hMMFileName +
												" -l " + outputDirectory +
												" -i " + outputMLFFileName +
												" -w " + m_networkForTriphonesFileName +
												" " + m_parametersForHVite +
												" " + m_dictionaryForMonophonesFileName +
												" " + hmmList +
												" -S " + m_listOfTestingFeatureFilesFileName);
				IO.runDOSCommandAndSaveOutputToFile("HResults " + m_globalFlags +
																		" -I " + m_triphoneTestingTranscriptionsFileName + " " +	hmmList +
																		" " + outputMLFFileName,
																		outputStatisticsFileName);
			}
			IO.rewriteTextFileUsingSystemLineSeparator(outputMLFFileName);
		}
	}




	/** Returns directory for embedded training of monophones, with given number of Gaussians and
	* iteration number
	* @param nnumberOfGaussiansPerMixture number of Gaussians per mixture.
	* @param niterationNumber current iteration number.*/
	private String getDirectoryForMonophoneEmbeddedTraining(int nnumberOfGaussiansPerMixture, int niterationNumber){
		// Writers and readers rebuild the same path from these two numbers. For example, 2
		// Gaussians and iteration 3 give "out/hmms/monophones/sentences/embedded_2G_3/".
		return m_generalOutputDirectory + "hmms/monophones/sentences/embedded_" + nnumberOfGaussiansPerMixture + "G_" +
						niterationNumber + "/";
	}

	/** Returns directory for embedded training of plain triphones, with given number of Gaussians and
	* iteration number
	* @param nnumberOfGaussiansPerMixture number of Gaussians per mixture.
	* @param niterationNumber current iteration number.*/
	private String getDirectoryForPlainTriphoneEmbeddedTraining(int nnumberOfGaussiansPerMixture, int niterationNumber){
		// For example, 1 Gaussian and iteration 4 give "out/hmms/triphones/plain/embedded_1G_4/".
		return m_generalOutputDirectory + "hmms/triphones/plain/embedded_" + nnumberOfGaussiansPerMixture + "G_" +
						niterationNumber + "/";
	}


	/** Returns directory for embedded training of shared triphones, with given number of Gaussians and
	* iteration number
	* @param nnumberOfGaussiansPerMixture number of Gaussians per mixture.
	* @param niterationNumber current iteration number.*/
	private String getDirectoryForSharedTriphoneEmbeddedTraining(int nnumberOfGaussiansPerMixture, int niterationNumber){
		// For example, 3 Gaussians and iteration 2 give
		// "out/hmms/triphones/shared/embedded_3G_2/".
		return m_generalOutputDirectory + "hmms/triphones/shared/embedded_" + nnumberOfGaussiansPerMixture + "G_" +
						niterationNumber + "/";
	}




	/** Initialize fields containing directories and files. Creates directories if necessary.
	* Remaining directories are created as the simulations happen.*/
	private void createFileNamesAndDirectoriesIfNecessary(){

		// The train/ and test/ feature directories must exist before the list files are written
		// into them.
		FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputFeatureDirectory);
		FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputFeatureDirectory + "train/");
		FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputFeatureDirectory + "test/");
		FileNamesAndDirectories.createDirectoriesIfNecessary(m_generalOutputDirectory);

		// Initialize lists of files.
		m_listOfTrainingFeatureFilesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputFeatureDirectory + "train/",
																																	m_listOfTrainingFeatureFilesFileName);
		// Training and testing lists share the same base names. Only these train/ and test/
		// prefixes keep them apart.
		m_listOfTrainingWavAndfFeatureFilesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputFeatureDirectory + "train/",
																																	m_listOfTrainingWavAndfFeatureFilesFileName);
		m_listOfTrainingPHNFilesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputFeatureDirectory + "train/",
																																	m_listOfTrainingPHNFilesFileName);

		// Initialize lists of files.
		m_listOfTestingFeatureFilesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputFeatureDirectory + "test/",
																																	m_listOfTestingFeatureFilesFileName);
		m_listOfTestingWavAndfFeatureFilesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputFeatureDirectory + "test/",
																																	m_listOfTestingWavAndfFeatureFilesFileName);
		m_listOfTestingPHNFilesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputFeatureDirectory + "test/",
																																	m_listOfTestingPHNFilesFileName);

		FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputTranscriptionsDirectory + "monophones/train/");
		m_monophoneTrainingTranscriptionsFileName = m_outputTranscriptionsDirectory + "monophones/train/" + m_transcriptionsFileName;

		// With a shared data root both passes write the same MLF from the same files, so aliasing
		// the names loses nothing.
		if(this.m_oisTestingDataDirectoryTheSameOfTrainingData){
			m_monophoneTestingTranscriptionsFileName = m_monophoneTrainingTranscriptionsFileName;
		}else{
			FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputTranscriptionsDirectory + "monophones/test/");
			m_monophoneTestingTranscriptionsFileName = m_outputTranscriptionsDirectory + "monophones/test/" + m_transcriptionsFileName;
		}
		
		FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputTranscriptionsDirectory + "triphones/train/");
		m_triphoneTrainingTranscriptionsFileName = m_outputTranscriptionsDirectory + "triphones/train/" + m_transcriptionsFileName;
		// The triphone MLF follows the same aliasing rule as the monophone one.
		if(this.m_oisTestingDataDirectoryTheSameOfTrainingData){
			m_triphoneTestingTranscriptionsFileName = m_triphoneTrainingTranscriptionsFileName;
		}else{
			FileNamesAndDirectories.createDirectoriesIfNecessary(m_outputTranscriptionsDirectory + "triphones/test/");
			m_triphoneTestingTranscriptionsFileName = m_outputTranscriptionsDirectory + "triphones/test/" + m_transcriptionsFileName;
		}

		// This HLEd script is rewritten on each monophone transcription run.
		m_hledScriptForMonophonesFileName = m_generalOutputDirectory + "HLEdScriptForMonophones.txt";

		m_listOfMonophonesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "monophones/",
																														m_listOfMonophonesFileName);
		m_networkForMonophonesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "monophones/",
																														m_networkForMonophonesFileName);
		m_grammarForMonophonesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "monophones/",
																														m_grammarForMonophonesFileName);
		m_dictionaryForMonophonesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "monophones/",
																														m_dictionaryForMonophonesFileName);
		m_bigramsFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "monophones/",
																														m_bigramsFileName);

		m_listOfCrossWordTriphonesInTrainingDataFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "triphones/",
																														m_listOfCrossWordTriphonesInTrainingDataFileName);
		m_listOfAllCrossWordTriphonesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "triphones/",
																														m_listOfAllCrossWordTriphonesFileName);
		m_networkForTriphonesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "triphones/",
																														m_networkForTriphonesFileName);
		m_grammarForTriphonesFileName = FileNamesAndDirectories.concatenateTwoPaths(m_outputTranscriptionsDirectory + "triphones/",
																														m_grammarForTriphonesFileName);

		String triphonesDir = m_generalOutputDirectory + "triphones/";
		m_triphoneTrainingTranscriptionsWithOnlyPhysicalHMMsFileName = FileNamesAndDirectories.concatenateTwoPaths(triphonesDir,
																														m_triphoneTrainingTranscriptionsWithOnlyPhysicalHMMsFileName);
		m_listOfPhysicalTriphoneHMMs = FileNamesAndDirectories.concatenateTwoPaths(triphonesDir, m_listOfPhysicalTriphoneHMMs);

		// The triphones/ directory is needed by increaseNumberOfGaussiansPerMixture and by the
		// tying log.
		FileNamesAndDirectories.createDirectoriesIfNecessary(triphonesDir);
		// Triphones files.
		m_triphoneStateOccupationStatisticsFileName = FileNamesAndDirectories.concatenateTwoPaths(triphonesDir,
																														m_triphoneStateOccupationStatisticsFileName);
		FileNamesAndDirectories.createDirectoriesIfNecessary(triphonesDir);
		m_mappingOfLogicalIntoPhysicalTriphonesFileName = FileNamesAndDirectories.concatenateTwoPaths(triphonesDir,
																														m_mappingOfLogicalIntoPhysicalTriphonesFileName);
		m_outputLogOfStateClusteringUsingHHEd = FileNamesAndDirectories.concatenateTwoPaths(triphonesDir,
																														m_outputLogOfStateClusteringUsingHHEd);

		// Directories for HMMs.
		m_directoryForIsolatedMonophoneHMMPrototypes = m_generalOutputDirectory + "hmms/monophones/isolated/prototypes/";
		// Every HMM directory ends with a slash because callers append "hmms.txt" directly.
		m_directoryForMonophoneIsolatedKMeansViterbiHMMs = m_generalOutputDirectory + "hmms/monophones/isolated/kmeansviterbi/";
		m_directoryForMonophoneIsolatedBaumWelchHMMs = m_generalOutputDirectory + "hmms/monophones/isolated/baumwelch/";
		m_finalDirectoryForMonophoneIsolatedHMMs = m_generalOutputDirectory + "hmms/monophones/isolated/finalmodels/";
		m_finalDirectoryForMonophoneSentencesHMMs = m_generalOutputDirectory + "hmms/monophones/sentences/finalmodels/";

		m_directoryForPlainTriphoneHMMPrototypes = m_generalOutputDirectory + "hmms/triphones/plain/prototypes/";
		m_directoryForSharedTriphoneHMMPrototypes = m_generalOutputDirectory + "hmms/triphones/shared/prototypes/";

		m_finalDirectoryForPlainTriphoneHMMs = m_generalOutputDirectory + "hmms/triphones/plain/finalmodels/";
		m_finalDirectoryForSharedTriphoneHMMs = m_generalOutputDirectory + "hmms/triphones/shared/finalmodels/";
		
	}

	/** Format a directory path, replacing backslashes by forward slashes.
	* Also adds an ending slash if missing.
	* @param directory directory to have its string content formatted
	* @return formatted directory string*/
	private String formatPathString(String directory){
		// For example, "a\b" becomes "a/b/". Directories that already end with a slash keep a
		// single one.
		String outputDirectory = FileNamesAndDirectories.replaceBackSlashByForward(directory);
		outputDirectory = FileNamesAndDirectories.forceEndingWithSlash(outputDirectory);
		return outputDirectory;
	}

	/** Creates the lists of feature files, wav/feature file pairs and PHN files by searching
	* WAV files in a directory tree.
	* @param databaseRootDirectory directory containing subdirectories with files to be used.
	* @param outputFeatureDirectory directory where training or testing features will be placed.
	* @param nmaximumNumberOfFiles maximum number of files to be stored in list;
	*	choose <code>Integer.MAX_VALUE</code> to use the whole database.
	* @param oisTrainingData indicates whether it is training or test data.*/
	private void createInitalListsOfFilesForTIMIT(String databaseRootDirectory, String outputFeatureDirectory,
																					int nmaximumNumberOfFiles, boolean oisTrainingData){

		// This makes sure the "data/" suffix below joins with a slash.
		outputFeatureDirectory = formatPathString(outputFeatureDirectory);
		// Create output directories if necessary.
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputFeatureDirectory + "data/");

		DirectoryTree directoryTree = new DirectoryTree(FileNamesAndDirectories.replaceBackSlashByForward(databaseRootDirectory),
																										"WAV");
		Vector wavFiles = directoryTree.getFiles();
		int nnumberOfFiles = wavFiles.size();
		Print.dialog("Found " + nnumberOfFiles + " .wav files.");
		// Finding no WAV files ends the run, so an empty list is never written.
		if(nnumberOfFiles == 0){
			End.throwError("Did not find WAV files in " + databaseRootDirectory);
		}
		// The cap keeps the first n files in DirectoryTree order.
		if(nnumberOfFiles > nmaximumNumberOfFiles){
			nnumberOfFiles = nmaximumNumberOfFiles;
		}
		Print.dialog("Using " + nnumberOfFiles + " .wav files.");

		Vector phnFiles = new Vector();
		Vector mfccFiles = new Vector();
		Vector wavAndFeatureFiles = new Vector();
		
		for(int i = 0; i < nnumberOfFiles; i++){
			// Get name of .WAV file with full path.
			String fileName = (String) wavFiles.elementAt(i);
			fileName = FileNamesAndDirectories.replaceBackSlashByForward(fileName);
			// For example, "dir/x.wav" gives the feature file "<output>/data/x.mfc" and the label
			// file "dir/x.phn". PHN files are expected next to their wav files.
			String mfccFileName = FileNamesAndDirectories.substituteExtension(fileName, "mfc");
			String phnFileName = FileNamesAndDirectories.substituteExtension(fileName, "phn");
			// Substitute path to output directory without changing file name.
			mfccFileName = outputFeatureDirectory + "data/" + FileNamesAndDirectories.getFileNameFromPath(mfccFileName);
			// HCopy -S reads a source and a target per line, separated by a space, so paths must
			// not contain spaces.
			wavAndFeatureFiles.addElement(fileName + " " + mfccFileName);
			mfccFiles.addElement(mfccFileName);
			phnFiles.addElement(phnFileName);
		}

		if(oisTrainingData){
			IO.writeVectorOfStringsToFile(m_listOfTrainingFeatureFilesFileName, mfccFiles);
			IO.writeVectorOfStringsToFile(m_listOfTrainingWavAndfFeatureFilesFileName, wavAndFeatureFiles);
			IO.writeVectorOfStringsToFile(m_listOfTrainingPHNFilesFileName, phnFiles);
		}else{
			IO.writeVectorOfStringsToFile(m_listOfTestingFeatureFilesFileName, mfccFiles);
			IO.writeVectorOfStringsToFile(m_listOfTestingWavAndfFeatureFilesFileName, wavAndFeatureFiles);
			IO.writeVectorOfStringsToFile(m_listOfTestingPHNFilesFileName, phnFiles);
		}
	}

	/** Creates the lists of feature files and wav/feature file pairs by searching
	* WAV (or raw) files in a directory tree.
	* @param databaseRootDirectory directory containing subdirectories with files to be used.
	* @param outputFeatureDirectory directory where training or testing features will be placed.
	* @param nmaximumNumberOfFiles maximum number of files to be stored in list;
	*	choose <code>Integer.MAX_VALUE</code> to use the whole database.
	* @param oisTrainingData indicates whether it is training or test data.*/
	private void createInitalListsOfFilesForTIDIGITS(String databaseRootDirectory, String outputFeatureDirectory,
																					int nmaximumNumberOfFiles, boolean oisTrainingData){

		outputFeatureDirectory = formatPathString(outputFeatureDirectory);
		// Create output directories if necessary.
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputFeatureDirectory + "data/");

		DirectoryTree directoryTree = new DirectoryTree(FileNamesAndDirectories.replaceBackSlashByForward(databaseRootDirectory),
																										"WAV");
		Vector wavFiles = directoryTree.getFiles();
		int nnumberOfFiles = wavFiles.size();
		// When no WAV files are found the search is repeated for raw files. Only when both are
		// empty does the run stop.
		if(nnumberOfFiles == 0){
			// Look for files with *.raw extension.
			directoryTree = new DirectoryTree(FileNamesAndDirectories.replaceBackSlashByForward(databaseRootDirectory),
																									"raw");
			wavFiles = directoryTree.getFiles();
			nnumberOfFiles = wavFiles.size();
		}
		if(nnumberOfFiles == 0){
			End.throwError("Did not find WAV files in " + databaseRootDirectory);
		}
		Print.dialog("Found " + nnumberOfFiles + " .wav files.");
		if(nnumberOfFiles > nmaximumNumberOfFiles){
			nnumberOfFiles = nmaximumNumberOfFiles;
		}
		Print.dialog("Using " + nnumberOfFiles + " .wav files.");

		Vector mfccFiles = new Vector();
		Vector wavAndFeatureFiles = new Vector();
		
		for(int i = 0; i < nnumberOfFiles; i++){
			// Get name of .WAV file with full path.
			String fileName = (String) wavFiles.elementAt(i);
			fileName = FileNamesAndDirectories.replaceBackSlashByForward(fileName);
			// No PHN list is made for TIDIGITS. Its transcriptions come from
			// writeTranscriptionsForTIDIGITS.
			String mfccFileName = FileNamesAndDirectories.substituteExtension(fileName, "mfc");
			// Substitute path to output directory without changing file name.
			mfccFileName = outputFeatureDirectory + "data/" + FileNamesAndDirectories.getFileNameFromPath(mfccFileName);
			wavAndFeatureFiles.addElement(fileName + " " + mfccFileName);
			mfccFiles.addElement(mfccFileName);
		}

		if(oisTrainingData){
			IO.writeVectorOfStringsToFile(m_listOfTrainingFeatureFilesFileName, mfccFiles);
			IO.writeVectorOfStringsToFile(m_listOfTrainingWavAndfFeatureFilesFileName, wavAndFeatureFiles);
		}else{
			IO.writeVectorOfStringsToFile(m_listOfTestingFeatureFilesFileName, mfccFiles);
			IO.writeVectorOfStringsToFile(m_listOfTestingWavAndfFeatureFilesFileName, wavAndFeatureFiles);
		}
	}

	/** Call HCopy.
	* @param listOWavAndfFeatureFilesFileName name of file containing a list,
	*	where each line is made of a full file path to a wav file, a space,
	*	and a corresponding full path to its corresponding feature file
	*	(which will be created by HCopy).*/
	private void convertWaveformToFeatureUsingHCopy(String listOWavAndfFeatureFilesFileName){

		// Each line of the list names a source and a target file. The target directories must
		// already exist, which the list builders ensure.
		IO.runDOSCommand("HCopy " + m_globalFlags +
											" -C " + m_hcopyConfigurationFileName +
											" -S " + listOWavAndfFeatureFilesFileName);

	}



	/** Calls HLStats to produce bigrams from the monophone training transcriptions and
	* HBuild to build the monophone network from them.*/
	private void createGrammarAndNetworkFilesForMonophonesUsingBigrams(){
		// The bigram file must be written before HBuild reads it on the next call.
		IO.runDOSCommand("HLStats " + m_globalFlags +
											" -b " + m_bigramsFileName +
											" -o " + m_dictionaryForMonophonesFileName +
											" " + m_monophoneTrainingTranscriptionsFileName);
		// HBuild turns the bigram file and the dictionary into the word network that HVite reads
		// with -w.
		IO.runDOSCommand("HBuild " + m_globalFlags +
											" -z -n " + m_bigramsFileName + " " + m_dictionaryForMonophonesFileName +
											" " + m_networkForMonophonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(m_networkForMonophonesFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(m_bigramsFileName);
	}


	/** Build grammar and network files for HVite. Uses labels from table of labels,
	* except silence, which is called h#.*/
	private void createGrammarAndNetworkFilesForTIMITMonophones(){
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();

		String silencePhone = "h#";
		
		// Write grammar file using $ variable notation, where $a = phone1 | phone2.
		String outputString = "$phonemes = ";
		int nentry = 0;
		// The loop stops one entry early so the last label can be appended without a trailing " |
		// ". Silence is skipped only inside the loop, so an h# in the last entry is still
		// appended. For example, aa, h#, iy give "$phonemes = aa | iy;".
		for(; nentry < nnumberOfEntries - 1; nentry++){
			String label = m_tableOfLabels.getFirstLabel(nentry);
			// Discard if silence label.
			if(!label.equals(silencePhone)){
				outputString = outputString.concat(label);
				outputString = outputString.concat(" | ");
			}
		}
		outputString = outputString.concat(m_tableOfLabels.getFirstLabel(nnumberOfEntries - 1));
		outputString += ";" + IO.m_NEW_LINE;
		// In HParse, <...> means one or more repetitions. !ENTER and !EXIT map to h# through the
		// dictionary.
		outputString = outputString.concat("(!ENTER  <$phonemes> !EXIT)");

		IO.writeStringToFile(m_grammarForMonophonesFileName, outputString);

		// Now give grammar configuration file for HParse to produce the network.
		IO.runDOSCommand("HParse " + m_globalFlags +
											" "	+ m_grammarForMonophonesFileName + " " + m_networkForMonophonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(m_networkForMonophonesFileName);
	}

	/** Build grammar and network files for HVite. Silence model is included at files.
	* Uses labels from table of labels.*/
	private void createGrammarAndNetworkFilesForTIDIGITS(){
		// The grammar depends on the TIDIGITS label layout, so any other table type stops the run.
		if(m_tableOfLabels.getType() != TableOfLabels.Type.TIDIGITS){
			End.throwError("Simulation is with TIDIGITS but table is " + m_tableOfLabels.getType().toString());
		}
		String[] labels = m_tableOfLabels.getAllFirstLabels();
		int nnumberOfEntries = labels.length;
		StringBuffer stringBuffer = new StringBuffer("$silence = sil;" + IO.m_NEW_LINE);
		stringBuffer.append("$digits = ");
		int nentry = 0;
		// At least two labels are needed. With 13 labels, indices 0 to 10 are joined with " | ",
		// index 11 closes the list, and index 12 is left out.
		for(; nentry < nnumberOfEntries - 2; nentry++){
			stringBuffer.append(labels[nentry]);
			stringBuffer.append(" | ");
		}
		stringBuffer.append(labels[nnumberOfEntries - 2]); // last entry is left out
		stringBuffer.append(";" + IO.m_NEW_LINE);
		// Silence is required at both ends and optional between digits.
		stringBuffer.append("(sil <$digits [sil]> sil)" + IO.m_NEW_LINE);
		IO.writeStringToFile(m_grammarForMonophonesFileName, stringBuffer.toString());
		// Now give grammar configuration file for HParse to produce the network.
		IO.runDOSCommand("HParse " + m_globalFlags +
										" "	+ m_grammarForMonophonesFileName + " " + m_networkForMonophonesFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(m_networkForMonophonesFileName);
	}

	/** Create dictionary for TIMIT. Uses labels from table of labels, except sp and h#,
	* and ends with the entries:
	* h# h#
	* sp sp
	* !ENTER h#
	* !EXIT h#
	*/
	private void createDictionaryForTIMITMonophones(){
		Vector temp = new Vector();
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			String label = m_tableOfLabels.getFirstLabel(nentry);
			// sp and h# are skipped here so each is added exactly once, at the end.
			if(!(label.equals("sp") || label.equals("h#"))){ // discard both sp and h# here.
				temp.addElement(label + " " + label);
			}
		}
		// silence contains only one phone, which is the physical silence model.
		temp.addElement("h# h#");
		// short pause contains only one phone, which is the physical short-pause model.
		temp.addElement("sp sp");
        // !ENTER and !EXIT map to h#, which makes the grammar's entry and exit produce silence.
        temp.addElement("!ENTER h#");
        temp.addElement("!EXIT h#");
		IO.writeVectorOfStringsToFile(m_dictionaryForMonophonesFileName, temp);
	}

	/** Create dictionary for TIDIGITS. Uses labels from table of labels, except sp and sil,
	* and ends with the entry:
	* sil sil*/
	private void createDictionaryForTIDIGITS(){
		Vector temp = new Vector();
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			String label = m_tableOfLabels.getFirstLabel(nentry);
			if(!(label.equals("sp") || label.equals("sil"))){ // discard both sp and sil here.
				temp.addElement(label + " " + label);
			}
		}
		// silence contains only one phone, which is the physical silence model.
		temp.addElement("sil sil");
		IO.writeVectorOfStringsToFile(m_dictionaryForMonophonesFileName, temp);
	}

	/** Creates list of monophones with all labels of the table, silence included.*/
	private void createListOfMonophones(){
		Vector hmms = new Vector();
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		// Every label is listed, including sp and silence, because HHEd and HERest load exactly
		// the models named here.
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			String label = m_tableOfLabels.getFirstLabel(nentry);
			hmms.addElement(label);
		}
		IO.writeVectorOfStringsToFile(m_listOfMonophonesFileName, hmms);
	}

	/** Builds initial left-to-right models with continuous observations and one Gaussian,
	* initialized with fixed means and variances.
	* The corresponding HMMs are stored in files having the same name as in m_tableOfLabels.
	* @param shortPause indicates the name of the one-state HMM used for short pause.
	* @param ouse1StateSP <code>true</code> if a 1-emitting-state short pause model
	*	with hard-coded transition probabilities should be written.
	* The isolated HMMs are saved as both Java and HTK file formats.*/
	private void createMonophoneHMMPrototypes(String shortPause, boolean ouse1StateSP){



		int nnumberOfStates = this.m_nnumberOfHMMStates;
		int nnumberOfGaussiansPerMixture = 1;
		int nspaceDimension = 39;
		String patternGeneratorType = "MFCC_E_D_A";

		String dir = m_directoryForIsolatedMonophoneHMMPrototypes;
		FileNamesAndDirectories.createDirectoriesIfNecessary(dir);

		// Every state of every model starts from this same fixed Gaussian. Only training tells the
		// models apart.
		float [] fmeans = {-9.91291f,-7.195004f,-5.327207f,-9.635847f,-7.969919f,-5.867381f,-5.794249f,-1.188235f,
		-3.815427f,-1.871195f,-2.529877f,-2.136969f,0.5257581f,0.00390536f,0.003393706f,-0.0001191259f,0.00113313f,
		0.004902768f,-0.0002000179f,0.001035469f,-0.003947505f,-0.003295576f,-0.0002761172f,-0.003720718f,-0.001876112f,
		5.498906e-05f,-0.0001328352f,-0.0002402741f,1.222786e-05f,-0.0001044416f,-0.0003698377f,-0.0002053946f,-0.0002414521f,
		5.322814e-05f,9.13569e-05f,-9.84789e-05f,0.0001258041f,0.0001946791f,-4.447375e-06f};
		float [] fvariances = {91.29382f,53.46253f,73.89935f,74.40507f,69.44096f,68.14069f,67.82431f,58.7114f,58.0396f,
		40.71821f,42.27451f,29.95508f,0.1084494f,4.042062f,3.170428f,3.046087f,3.747804f,3.831706f,3.771409f,3.895101f,3.763927f,
		3.445647f,2.790998f,2.563041f,2.086382f,0.004166323f,0.5547864f,0.5297638f,0.4628915f,0.6057456f,0.628948f,0.6367018f,
		0.662118f,0.6635423f,0.6061865f,0.5133189f,0.4652506f,0.3833675f,0.0006132026f};
		DiagonalCovarianceGaussianPDF diagonalCovarianceGaussianPDF =
														new DiagonalCovarianceGaussianPDF(fmeans, fvariances);

		GaussianPDF [] gaussianPDFs = new GaussianPDF [1];
		gaussianPDFs[0] = diagonalCovarianceGaussianPDF;
		float [] fweights = new float[] {1.0f};
		// One mixture object is shared by all emitting states and all models.
		MixtureOfGaussianPDFs mixtureOfGaussianPDFs = new MixtureOfGaussianPDFs(gaussianPDFs, fweights, true);

		// One mixture per emitting state.
		MixtureOfGaussianPDFs [] mixtures = new MixtureOfGaussianPDFs [m_nnumberOfHMMStates - 2];
		// There are n - 2 emitting states, so 5 states give 3 mixtures.
		for(int i = 0; i < mixtures.length; i++){
			mixtures[i] = mixtureOfGaussianPDFs;
		}
		// The matrix size includes the entry and exit states.
		float [][]	ftransitionMatrix = new TransitionMatrix(m_nnumberOfHMMStates).getMatrix();

		// Create continuous observation HMMs and write them to files.
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			// A new HMM is built per label, but all of them share the transition matrix and
			// mixture objects created above.
			ContinuousHMM continuousHMM = new ContinuousHMM(ftransitionMatrix, mixtures);
			String label = m_tableOfLabels.getFirstLabel(nentry);
			// Do not overwrite short pause.
			if(!label.equals(shortPause)){
				// Skipping the short-pause label keeps this loop from writing over the one-state
				// model written below. When ouse1StateSP is false, that label gets no file at all.
				String informationToBeWritten = continuousHMM.toStringAsInHTK(label, patternGeneratorType);
				String hmmFileName = dir + label;
				IO.writeStringToFile(hmmFileName, informationToBeWritten);
				
			}
		}	
		// The short-pause model always has 3 states, one of them emitting. nnumberOfStates is not
		// read afterwards.
		if(ouse1StateSP){
			nnumberOfStates = 3; // including entry/exit states.


			mixtures = new MixtureOfGaussianPDFs [1];
			mixtures[0] = mixtureOfGaussianPDFs;

			// Artificial transition matrix for SP model.
			float [][]	ftransitionMatrixForShortPause = new float [][]
													{{0.0f, 1.0f, 0.0f},
														{0.0f, 0.6f, 0.4f},
														{0.0f, 0.0f, 1.0f}};
			// The entry state always moves to the emitting state, which stays with probability 0.6
			// and exits with probability 0.4.
			ContinuousHMM continuousHMM = new ContinuousHMM(ftransitionMatrixForShortPause, mixtures);
			String informationToBeWritten = continuousHMM.toStringAsInHTK(shortPause, patternGeneratorType);
			IO.writeStringToFile(dir + shortPause, informationToBeWritten);
		}		
		// This joins the per-label files into hmms.txt, with the names taken from the monophone
		// list, and also writes hmms.zip.
		saveIsolatedMonophoneHMMsInDirectoryAsBothJARAndHTKMLFFiles(dir, dir + m_setOfHMMsFileName);
		// The later steps read the prototypes through this pointer.
		m_directoryForMostRecentMonophoneHMMs = dir;
	}


	/** Builds initial models with full covariance matrices, initialized with the
	* global mean and variance of the given parameter files.
	* @param shortPause indicates the name of the one-state HMM used for short pause.
	* @param ouse1StateSP <code>true</code> if a 1-emitting-state short pause model should be written.
	* @param listOfParameterFiles name of file with the list of parameter files.
	* @param foffDiagonalValue not used.*/
	private void createMonophoneHMMPrototypesForDectalkWithFullCovariances(String shortPause, boolean ouse1StateSP, String listOfParameterFiles, float foffDiagonalValue){

		int nnumberOfStates = this.m_nnumberOfHMMStates;
		int nnumberOfGaussiansPerMixture = 1;
		PatternGenerator patternGenerator  = PatternGenerator.getPatternGenerator(m_headerProperties);
		if(patternGenerator == null){
			Print.error("Could not construct PatternGenerator.");
			End.exit();
		}
		// The covariance matrix size comes from the pattern generator. It must match the length of
		// the computed variance vector.
		int nspaceDimension = patternGenerator.getNumberOfParameters();
		String patternGeneratorType = "MFCC";

		String dir = m_directoryForIsolatedMonophoneHMMPrototypes;
		FileNamesAndDirectories.createDirectoriesIfNecessary(dir);

		float [] fmeans = {-9.91291f,-7.195004f,-5.327207f,-9.635847f,-7.969919f,-5.867381f,-5.794249f,-1.188235f,
		-3.815427f,-1.871195f,-2.529877f,-2.136969f,0.5257581f,0.00390536f,0.003393706f,-0.0001191259f,0.00113313f,
		0.004902768f,-0.0002000179f,0.001035469f,-0.003947505f,-0.003295576f,-0.0002761172f,-0.003720718f,-0.001876112f,
		5.498906e-05f,-0.0001328352f,-0.0002402741f,1.222786e-05f,-0.0001044416f,-0.0003698377f,-0.0002053946f,-0.0002414521f,
		5.322814e-05f,9.13569e-05f,-9.84789e-05f,0.0001258041f,0.0001946791f,-4.447375e-06f};
		float [] fvariances = {91.29382f,53.46253f,73.89935f,74.40507f,69.44096f,68.14069f,67.82431f,58.7114f,58.0396f,
		40.71821f,42.27451f,29.95508f,0.1084494f,4.042062f,3.170428f,3.046087f,3.747804f,3.831706f,3.771409f,3.895101f,3.763927f,
		3.445647f,2.790998f,2.563041f,2.086382f,0.004166323f,0.5547864f,0.5297638f,0.4628915f,0.6057456f,0.628948f,0.6367018f,
		0.662118f,0.6635423f,0.6061865f,0.5133189f,0.4652506f,0.3833675f,0.0006132026f};

		// The global statistics replace the fixed arrays. If they cannot be computed, the process
		// exits with status 1.
		try {
			// Calculate global mean and variance.
			float[][] temp = HMMInitializer.calculateGlobalMeanAndVariance(listOfParameterFiles);
			fmeans = temp[0];
			fvariances = temp[1];
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		// Create 'full' matrix having values only in the main diagonal.
		float[][] ffullCovariance = new float[nspaceDimension][nspaceDimension];
		// Only the diagonal is filled, so the full covariance starts out equal to the diagonal
		// one.
		for(int i = 0; i < ffullCovariance.length; i++){
			ffullCovariance[i][i] = fvariances[i];
		}
		// All states of all models share this one Gaussian.
		GaussianPDF gaussianPDF = new GaussianPDF(fmeans, ffullCovariance);

		GaussianPDF [] gaussianPDFs = new GaussianPDF [1];
		gaussianPDFs[0] = gaussianPDF;
		float [] fweights = new float[] {1.0f};
		MixtureOfGaussianPDFs mixtureOfGaussianPDFs = new MixtureOfGaussianPDFs(gaussianPDFs, fweights, true);

		// One mixture per emitting state.
		MixtureOfGaussianPDFs [] mixtures = new MixtureOfGaussianPDFs [m_nnumberOfHMMStates - 2];
		for(int i = 0; i < mixtures.length; i++){
			mixtures[i] = mixtureOfGaussianPDFs;
		}
		float [][]	ftransitionMatrix = new TransitionMatrix(m_nnumberOfHMMStates).getMatrix();

		// Create continuous observation HMMs and write them to files.
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			ContinuousHMM continuousHMM = new ContinuousHMM(ftransitionMatrix, mixtures);
			String label = m_tableOfLabels.getFirstLabel(nentry);
			// Do not overwrite short pause.
			if(!label.equals(shortPause)){
				String informationToBeWritten = continuousHMM.toStringAsInHTK(label, patternGeneratorType);
				String hmmFileName = dir + label;
				IO.writeStringToFile(hmmFileName, informationToBeWritten);
				
			}
		}	
		if(ouse1StateSP){
			nnumberOfStates = 3; // including entry/exit states.


			mixtures = new MixtureOfGaussianPDFs [1];
			mixtures[0] = mixtureOfGaussianPDFs;

			// Artificial transition matrix for SP model.
			float [][]	ftransitionMatrixForShortPause = new float [][]
													{{0.0f, 1.0f, 0.0f},
														{0.0f, 0.6f, 0.4f},
														{0.0f, 0.0f, 1.0f}};
			ContinuousHMM continuousHMM = new ContinuousHMM(ftransitionMatrixForShortPause, mixtures);
			String informationToBeWritten = continuousHMM.toStringAsInHTK(shortPause, patternGeneratorType);
			IO.writeStringToFile(dir + shortPause, informationToBeWritten);
		}		
		m_directoryForMostRecentMonophoneHMMs = dir;
	}

	/** Builds initial models with diagonal covariance matrices, initialized with the
	* global mean and variance of the given parameter files.
	* @param shortPause indicates the name of the one-state HMM used for short pause.
	* @param ouse1StateSP <code>true</code> if a 1-emitting-state short pause model should be written.
	* @param listOfParameterFiles name of file with the list of parameter files.
	* The isolated HMMs are saved as both Java and HTK file formats.*/
	private void createMonophoneHMMPrototypesForDectalk(String shortPause, boolean ouse1StateSP, String listOfParameterFiles){

		int nnumberOfStates = this.m_nnumberOfHMMStates;
		int nnumberOfGaussiansPerMixture = 1;
		PatternGenerator patternGenerator  = PatternGenerator.getPatternGenerator(m_headerProperties);
		if(patternGenerator == null){
			Print.error("Could not construct PatternGenerator.");
			End.exit();
		}
		patternGenerator.getNumberOfParameters();
		String patternGeneratorType = "MFCC";

		String dir = m_directoryForIsolatedMonophoneHMMPrototypes;
		FileNamesAndDirectories.createDirectoriesIfNecessary(dir);

		float [] fmeans = {-9.91291f,-7.195004f,-5.327207f,-9.635847f,-7.969919f,-5.867381f,-5.794249f,-1.188235f,
		-3.815427f,-1.871195f,-2.529877f,-2.136969f,0.5257581f,0.00390536f,0.003393706f,-0.0001191259f,0.00113313f,
		0.004902768f,-0.0002000179f,0.001035469f,-0.003947505f,-0.003295576f,-0.0002761172f,-0.003720718f,-0.001876112f,
		5.498906e-05f,-0.0001328352f,-0.0002402741f,1.222786e-05f,-0.0001044416f,-0.0003698377f,-0.0002053946f,-0.0002414521f,
		5.322814e-05f,9.13569e-05f,-9.84789e-05f,0.0001258041f,0.0001946791f,-4.447375e-06f};
		float [] fvariances = {91.29382f,53.46253f,73.89935f,74.40507f,69.44096f,68.14069f,67.82431f,58.7114f,58.0396f,
		40.71821f,42.27451f,29.95508f,0.1084494f,4.042062f,3.170428f,3.046087f,3.747804f,3.831706f,3.771409f,3.895101f,3.763927f,
		3.445647f,2.790998f,2.563041f,2.086382f,0.004166323f,0.5547864f,0.5297638f,0.4628915f,0.6057456f,0.628948f,0.6367018f,
		0.662118f,0.6635423f,0.6061865f,0.5133189f,0.4652506f,0.3833675f,0.0006132026f};

		// The global mean and variance of the parameter files replace the fixed arrays. If they
		// cannot be computed, the process exits with status 1.
		try {
			// Calculate global mean and variance.
			float[][] temp = HMMInitializer.calculateGlobalMeanAndVariance(listOfParameterFiles);
			fmeans = temp[0];
			fvariances = temp[1];
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		DiagonalCovarianceGaussianPDF diagonalCovarianceGaussianPDF =
														new DiagonalCovarianceGaussianPDF(fmeans, fvariances);

		GaussianPDF [] gaussianPDFs = new GaussianPDF [1];
		gaussianPDFs[0] = diagonalCovarianceGaussianPDF;
		float [] fweights = new float[] {1.0f};
		MixtureOfGaussianPDFs mixtureOfGaussianPDFs = new MixtureOfGaussianPDFs(gaussianPDFs, fweights, true);

		// One mixture per emitting state.
		MixtureOfGaussianPDFs [] mixtures = new MixtureOfGaussianPDFs [m_nnumberOfHMMStates - 2];
		for(int i = 0; i < mixtures.length; i++){
			mixtures[i] = mixtureOfGaussianPDFs;
		}
		float [][]	ftransitionMatrix = new TransitionMatrix(m_nnumberOfHMMStates).getMatrix();

		// Create continuous observation HMMs and write them to files.
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			ContinuousHMM continuousHMM = new ContinuousHMM(ftransitionMatrix, mixtures);
			String label = m_tableOfLabels.getFirstLabel(nentry);
			// Do not overwrite short pause.
			if(!label.equals(shortPause)){
				String informationToBeWritten = continuousHMM.toStringAsInHTK(label, patternGeneratorType);
				String hmmFileName = dir + label;
				IO.writeStringToFile(hmmFileName, informationToBeWritten);
				
			}
		}	
		if(ouse1StateSP){
			nnumberOfStates = 3; // including entry/exit states.


			mixtures = new MixtureOfGaussianPDFs [1];
			mixtures[0] = mixtureOfGaussianPDFs;

			// Artificial transition matrix for SP model.
			float [][]	ftransitionMatrixForShortPause = new float [][]
													{{0.0f, 1.0f, 0.0f},
														{0.0f, 0.6f, 0.4f},
														{0.0f, 0.0f, 1.0f}};
			ContinuousHMM continuousHMM = new ContinuousHMM(ftransitionMatrixForShortPause, mixtures);
			String informationToBeWritten = continuousHMM.toStringAsInHTK(shortPause, patternGeneratorType);
			IO.writeStringToFile(dir + shortPause, informationToBeWritten);
		}		
		saveIsolatedMonophoneHMMsInDirectoryAsBothJARAndHTKMLFFiles(dir, dir + m_setOfHMMsFileName);
		m_directoryForMostRecentMonophoneHMMs = dir;
	}

	/** Use HHEd to tie state 3 of the h# model with state 2 of the sp model.
	* The original set of HMMs is renamed with the suffix ".notying".
	* @param directoryWithHMMs directory containing the set of HMMs.*/
	private void modifySilenceAndShortPauseModelsUsingHHEd(String directoryWithHMMs){
		directoryWithHMMs = formatPathString(directoryWithHMMs);
		String outputSetOfHMMsFileName = directoryWithHMMs + m_setOfHMMsFileName;

		// TI ties state 3 of h# and state 2 of sp into one macro named SIL_ST. This requires h# to
		// have at least three states and sp at least two.
		String information = "TI SIL_ST {h#.state[3],sp.state[2]}" + IO.m_NEW_LINE;
		String editScriptFile = m_generalOutputDirectory + "monophones/HHEdScriptForModifyingSilence.txt";

		FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(editScriptFile);
		IO.writeStringToFile(editScriptFile, information);


		// Rename the input set of HMMs, so that the output can use the original name.
		File inputFile = new File(directoryWithHMMs + m_setOfHMMsFileName);
		File unexistingSoraitNameFile = new File(directoryWithHMMs + m_setOfHMMsFileName + ".notying");
		// HHEd reads the renamed .notying file and writes its result under the original hmms.txt
		// name.
		inputFile.renameTo(unexistingSoraitNameFile);
		// The monophone list must name every model in the input set, sp included.
		IO.runDOSCommand("HHEd " + m_globalFlags +
											" -H " + directoryWithHMMs + m_setOfHMMsFileName + ".notying" +
											" -w " + outputSetOfHMMsFileName +
											"  " + editScriptFile + " " + m_listOfMonophonesFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(outputSetOfHMMsFileName);
	}
										
										


	/** Create monophone transcriptions in MLF format from the PHN files using HLEd.
	* Label q is removed.
	* @param listOfPHNFilesFileName name of file contains list of PHN files (one per line).
	* @param outputMonophoneTranscriptionsFileName name of monophone transcriptions file.*/
	private void createMonophoneTranscriptionUsingHLEd(String listOfPHNFilesFileName,
																										String outputMonophoneTranscriptionsFileName){


		// The edit file drops label q from the transcriptions.
		String[] labelsToBeRemoved = new String[]{"q"};
		HTKInterfacer.createHLEdEditFile(m_tableOfLabels, m_hledScriptForMonophonesFileName, labelsToBeRemoved);
		IO.runDOSCommand("HLEd " + m_globalFlags +
											" -G TIMIT" +
											" -l * -i " + outputMonophoneTranscriptionsFileName +
											" -S " + listOfPHNFilesFileName+
											" " + m_hledScriptForMonophonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(outputMonophoneTranscriptionsFileName);
	}



	/** Create monophone transcriptions in MLF format from the PHN files using HLEd,
	* with an edit file for DECTALK.
	* @param listOfPHNFilesFileName name of file contains list of PHN files (one per line).
	* @param outputMonophoneTranscriptionsFileName name of monophone transcriptions file.*/
	private void createMonophoneTranscriptionUsingHLEdForDECTALK(String listOfPHNFilesFileName,
																										String outputMonophoneTranscriptionsFileName){


		createHLEdEditFileForDectalk(m_tableOfLabels, m_hledScriptForMonophonesFileName);
		IO.runDOSCommand("HLEd " + m_globalFlags +
											" -G TIMIT" +
											" -l * -i " + outputMonophoneTranscriptionsFileName +
											" -S " + listOfPHNFilesFileName+
											" " + m_hledScriptForMonophonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(outputMonophoneTranscriptionsFileName);
	}



	/** Writes an HLEd edit file. It starts with "RE h# pau" and, for every entry of the table
	* with more than one label, adds a RE command with all its labels.
	* @param tableOfLabels table of labels.
	* @param editHLEDFileName name of file where edit commands will be written to.*/
	private static void createHLEdEditFileForDectalk(TableOfLabels tableOfLabels, String editHLEDFileName){
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(editHLEDFileName));
			// The first line replaces pau with h#.
			bufferedWriter.write("RE h# pau");
			bufferedWriter.newLine();
			int nnumberOfEntries = tableOfLabels.getNumberOfEntries();
			String[] labels;
			for(int i = 0; i < nnumberOfEntries; i++){
				labels = tableOfLabels.getLabels(i);
				// Entries with one label need no rewrite. Longer entries map their other labels to
				// the first, e.g. {"ax","ah"} gives "RE ax ah".
				if(labels.length > 1){
					StringBuffer stringBuffer = new StringBuffer("RE " + labels[0]);
					for(int j = 1; j < labels.length; j++){
						stringBuffer.append(" " + labels[j]);
					}
					bufferedWriter.write(stringBuffer.toString());
					bufferedWriter.newLine();
				}
			}
			bufferedWriter.close();
		} catch (Exception e) {
			End.throwError("Error writing to " + editHLEDFileName);
		}
	}

	/** Calls HInit for each label, starting from the prototype HMMs.
	* @param nnumberOfRestimationIterations maximum number of reestimation iterations.
	* @param transcriptionsFileName master label file containing labels for the training files.*/
	private void reestimateMonophonesUsingHInit(int nnumberOfRestimationIterations, String transcriptionsFileName){


		// Create output directory.
		String hmmOutputDirectory = m_directoryForMonophoneIsolatedKMeansViterbiHMMs;
		// HInit writes one file per label into this directory with -M.
		FileNamesAndDirectories.createDirectoriesIfNecessary(hmmOutputDirectory);

		// Must call one model at a time.
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		// HInit estimates one model per call: -l selects the segments with that label, -o names
		// the output, and the input is the prototype file with the same name.
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			String label = m_tableOfLabels.getFirstLabel(nentry);
			IO.runDOSCommand("HInit " + m_globalFlags + 
												" -i " + nnumberOfRestimationIterations + " -I " + transcriptionsFileName +
												" -l " + label + " -o "	+ label +
												" -C " + m_hinitConfigurationFileName +
												" -M " + hmmOutputDirectory +
												" -S " + m_listOfTrainingFeatureFilesFileName +
												" " + m_directoryForIsolatedMonophoneHMMPrototypes + label);

			IO.rewriteTextFileUsingSystemLineSeparator(hmmOutputDirectory + label);
		}

		saveIsolatedMonophoneHMMsInDirectoryAsBothJARAndHTKMLFFiles(hmmOutputDirectory, hmmOutputDirectory + m_setOfHMMsFileName);

		m_directoryForMostRecentMonophoneHMMs = m_directoryForMonophoneIsolatedKMeansViterbiHMMs;
	}


	/** Reestimate monophones calling HRest independently for each label.
	* The sp model is copied without reestimation.
	* @param initialHMMIntputDirectory directory with set of models to be reestimated.
	* @param hmmOutputDirectory output directory to put new HMMs.
	* @param transcriptionsFileName name of file containing transcriptions for the
	*	speech data.*/
	private void reestimateMonophonesUsingHRest(String initialHMMIntputDirectory, String hmmOutputDirectory,
																					String transcriptionsFileName){

		hmmOutputDirectory = formatPathString(hmmOutputDirectory);
		FileNamesAndDirectories.createDirectoriesIfNecessary(hmmOutputDirectory);
		initialHMMIntputDirectory = formatPathString(initialHMMIntputDirectory);

		// Must call one model at a time.
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			String label = m_tableOfLabels.getFirstLabel(nentry);
			// sp is copied without reestimation.
			if(label.equals("sp")){
				IO.copyFile(initialHMMIntputDirectory + label, hmmOutputDirectory + "/" + label);
			}else{
				// -i 10 caps the iterations and -v 0.05 floors the variances. A label with no
				// segments in the MLF makes HRest fail for that model only.
				IO.runDOSCommand("HRest -m 1 " + m_globalFlags + " -u tmvw -w 3 -v 0.05 -i 10" +
													" -I " + transcriptionsFileName + " -l " + label +
													" -C " + m_hrestConfigurationFileName +
													" -M " + hmmOutputDirectory +
													" -S " + m_listOfTrainingFeatureFilesFileName +
													" " + initialHMMIntputDirectory + label);
				IO.rewriteTextFileUsingSystemLineSeparator(hmmOutputDirectory + label);
			}
		}

		saveIsolatedMonophoneHMMsInDirectoryAsBothJARAndHTKMLFFiles(hmmOutputDirectory, hmmOutputDirectory + m_setOfHMMsFileName);

		// Every caller passes this same directory as hmmOutputDirectory, so the pointer matches
		// the files just written.
		m_directoryForMostRecentMonophoneHMMs = m_directoryForMonophoneIsolatedBaumWelchHMMs;

	}

	/** Reestimate monophones with embedded training using HERest.
	* @param inputSetOfHMMs name of file containing the set of HMMs to be reestimated.
	* @param hmmOutputDirectoryForThisIteration directory for set of HMMs in this iteration.*/
	private void reestimateMonophonesUsingHERest(String inputSetOfHMMs, String hmmOutputDirectoryForThisIteration){

		FileNamesAndDirectories.createDirectoriesIfNecessary(hmmOutputDirectoryForThisIteration);
		// -M writes the result to a new directory, so the input set stays unchanged. -t 3000.0 is
		// the pruning threshold.
		IO.runDOSCommand("HERest " + m_globalFlags + " -u tmvw -w 3 -v 0.05" +
											" -I " + m_monophoneTrainingTranscriptionsFileName +
											" -C " + m_herestConfigurationFileName +
											" -M " + hmmOutputDirectoryForThisIteration +
											" -t 3000.0" +
											" -S " + m_listOfTrainingFeatureFilesFileName +
											" -H " + inputSetOfHMMs +
											" " + m_listOfMonophonesFileName);

		// HERest keeps the input file name, so the output is <iteration dir>/hmms.txt.
		String setOfHMMsWrittenInThisIterationFileName =	hmmOutputDirectoryForThisIteration +
																									FileNamesAndDirectories.getFileNameFromPath(inputSetOfHMMs);
		IO.rewriteTextFileUsingSystemLineSeparator(setOfHMMsWrittenInThisIterationFileName);

		// The next pass reads this directory.
		m_directoryForMostRecentMonophoneHMMs = hmmOutputDirectoryForThisIteration;
	}
	
	/** Run HVite and HResults on test data for the set of HMMs in file htk.txt
	* of the given directory, and save classification results.
	* @param directoryWithHMMs directory with file htk.txt.*/
	private void runTestingToolsForMyHMMs(String directoryWithHMMs){

		// Initialize and make sure all directories exist.
		String inputSetOfHMMsLocation = directoryWithHMMs + "htk.txt";
		// This expects a file named htk.txt, not hmms.txt.
		String outputDirectory = FileNamesAndDirectories.concatenateTwoPaths(directoryWithHMMs, "results/");
		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);
		String outputMLFFileName = outputDirectory + m_outputTranscriptionsFileName;
		String outputStatisticsFileName = outputDirectory + m_outputResultsStatisticsFileName;

		// -L points HVite at the monophone transcription directory for label files.
		IO.runDOSCommand("HVite " + m_globalFlags +
											" -C " + m_hviteConfigurationFileName +
											" -H " + inputSetOfHMMsLocation +
											" -l " + outputDirectory +
											" -i " + outputMLFFileName +
											" -w " + m_networkForMonophonesFileName +
											" -L " + m_outputTranscriptionsDirectory + "monophones/" +
											" " + m_parametersForHVite +
											" -S " + m_listOfTestingFeatureFilesFileName +
											" " + m_dictionaryForMonophonesFileName +
											" " + m_listOfMonophonesFileName);

		// Print statistics to a file.
		IO.runDOSCommandAndSaveOutputToFile("HResults " +	m_globalFlags +
																" -p -I " + m_monophoneTestingTranscriptionsFileName +
																" " + m_listOfMonophonesFileName +
																" " + outputMLFFileName,
																outputStatisticsFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(outputMLFFileName);
	}

	/** Uses HHEd with an empty edit script to join the isolated HMMs of a directory into a
	* single HTK file, and also saves them as a zip file.
	* @param directoryWithHMMs directory with the isolated HMMs.
	* @param outputHMMFileName name of output file to contain the set of HMMs.*/
	private void saveIsolatedMonophoneHMMsInDirectoryAsBothJARAndHTKMLFFiles(String directoryWithHMMs, String outputHMMFileName){
		// Empty edit script for HHEd.
		String emptyEditFileName = null;
		try {
			// The script must contain no commands. If no temporary file can be created, a fixed
			// name in the working directory is used instead.
			emptyEditFileName = File.createTempFile("java_htk", ".tmp").getAbsolutePath();
		} catch (IOException e) {
			emptyEditFileName = "EmptyFileWithCrazyNameQWE4558KAJJF.tmp";
		}
		// A single space gives the script content but no commands, so HHEd only loads and rewrites
		// the models.
		IO.writeStringToFile(emptyEditFileName, " ");
		// -d loads one file per name in the monophone list, so every listed label needs a file in
		// directoryWithHMMs. -w merges them into one file.
		IO.runDOSCommand("HHEd " + m_globalFlags +
											" -d " + directoryWithHMMs +
											" -w " + outputHMMFileName +
											"  " + emptyEditFileName + " " + m_listOfMonophonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(outputHMMFileName);
		new File(emptyEditFileName).delete();

		// Save HMMs as zip file.
		SetOfPlainContinuousHMMs setOfPlainContinuousHMMs = HTKInterfacer.getPlainHMMsFromFile(outputHMMFileName, m_patternGenerator);			
		// For example, "dir/hmms.txt" gives "dir/hmms.zip".
		String jarFileName = FileNamesAndDirectories.substituteExtension(outputHMMFileName, "zip");
		setOfPlainContinuousHMMs.writeToJARFile(jarFileName);
	}


	/** Save set of plain HMMs as a compressed (zip) file.
	* @param outputHMMFileName name of HTK file containing the set of HMMs.*/
	private void saveSetOfPlainHMMsAsJARFile(String outputHMMFileName){
		SetOfPlainContinuousHMMs setOfPlainContinuousHMMs = HTKInterfacer.getPlainHMMsFromFile(outputHMMFileName, m_patternGenerator);			
		String jarFileName = FileNamesAndDirectories.substituteExtension(outputHMMFileName, "zip");
		setOfPlainContinuousHMMs.writeToJARFile(jarFileName);
	}

	/** Uses HLEd to create cross-word triphone transcriptions from the monophone transcriptions.
	* For training data, also produces the list of triphones seen in the data.
	* @param oisTraining whether training (or testing) transcriptions are processed.*/
	private void createCrossWordTriphoneTranscriptionAndListOfTriphonesInDataUsingHLEd(boolean oisTraining){

		String commands = "";

		// NB sp lets context pass through sp, so triphone contexts cross word boundaries.
		commands += "NB sp" + IO.m_NEW_LINE;

		// TC turns each label into a triphone using its neighbours.
		commands += "TC" + IO.m_NEW_LINE;
		commands = commands.concat("IT" + IO.m_NEW_LINE);

		commands = commands.concat("RE h# h#"+ IO.m_NEW_LINE);
		commands = commands.concat("RE sp sp" + IO.m_NEW_LINE);


		String hledScriptFileName = m_outputTranscriptionsDirectory + "triphones/" +
										"HLEdScriptToGenerateTriphoneTranscription.txt";
		IO.writeStringToFile(hledScriptFileName, commands);
		if(oisTraining){		
			// -n writes the list of triphones seen in the data, which is needed only for training.
			// The cloning, HERest and HHEd steps all use that list.
			IO.runDOSCommand("HLEd " + m_globalFlags +
												" -l * -n " + m_listOfCrossWordTriphonesInTrainingDataFileName +
												" -i " + m_triphoneTrainingTranscriptionsFileName + " " + hledScriptFileName +
												" " + m_monophoneTrainingTranscriptionsFileName);
			IO.rewriteTextFileUsingSystemLineSeparator(m_listOfCrossWordTriphonesInTrainingDataFileName);
			IO.rewriteTextFileUsingSystemLineSeparator(m_triphoneTrainingTranscriptionsFileName);
		}else{
			// No list is created for testing data.
			IO.runDOSCommand("HLEd " + m_globalFlags +
												" -l * -i " + m_triphoneTestingTranscriptionsFileName + " " + hledScriptFileName +
												" " + m_monophoneTestingTranscriptionsFileName);
			IO.rewriteTextFileUsingSystemLineSeparator(m_triphoneTestingTranscriptionsFileName);
		}
	}

	/** @see #createListOfAllPossibleCrossWordMonoAndTriphonesButSilence()*/
	private void createListOfAllPossibleCrossWordMonoAndTriphones(){
		createListOfAllPossibleCrossWordMonoAndTriphonesButSilence();
	}


	/** Creates a list of all possible monophones and cross-word triphones built from
	* all labels of the table.*/
	private void createListOfAllPossibleCrossWordMonoAndTriphonesIncludingSilence(){
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		String[] labels = m_tableOfLabels.getAllFirstLabels();
		int nnumberOfModels = 0;
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(m_listOfAllCrossWordTriphonesFileName));
			// For each centre label this writes the label itself and then N x N triphones, so N
			// labels give N + N^3 lines. For example, 3 labels give 3 + 27 = 30 lines.
			for(int c  = 0; c < nnumberOfEntries; c++){
				bufferedWriter.write(labels[c] + IO.m_NEW_LINE);
				for(int l  = 0; l < nnumberOfEntries; l++){
					for(int r  = 0; r < nnumberOfEntries; r++){
						bufferedWriter.write(labels[l] + "-" + labels[c]+ "+" + labels[r] + IO.m_NEW_LINE);
						nnumberOfModels += 4;
						
					}
				}
				IO.showCounter(nnumberOfModels);
			}
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Print.dialog("");
	}


	/** Creates a list of all possible monophones and cross-word triphones, where the labels
	* sp and sil are left out and h# is used as the last label.
	* The list is used by HHEd when tying the states of the triphones.*/
	private void createListOfAllPossibleCrossWordMonoAndTriphonesButSilence(){
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		// Discard sp and sil here.
		String[] labels = new String[nnumberOfEntries];
		// Index into labels array.
		int labelsAdded = 0;
		// The array has one slot per table entry. The writing loops below read the labels kept and
		// h#, which takes the slot after them, or the last slot when at most one was left out.
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			String thisLabel = m_tableOfLabels.getFirstLabel(nentry);
			if(!(thisLabel.equals("sp") || thisLabel.equals("sil"))){
				labels[labelsAdded] = thisLabel;
				labelsAdded++;
			}
		}
		// For example, the table {a, b, sil} gives {a, b, h#}.
		nnumberOfEntries = Math.min(labelsAdded + 1, nnumberOfEntries);
		labels[nnumberOfEntries - 1] = "h#";

		int nnumberOfModels = 0;
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(m_listOfAllCrossWordTriphonesFileName));
			// h# is written once as a monophone and never as a centre, because c stops before the
			// last slot. With {a, b, h#} the file has 1 + 2 x (1 + 9) = 21 lines.
			bufferedWriter.write("h#" + IO.m_NEW_LINE);
			for(int c  = 0; c < nnumberOfEntries - 1; c++){
				bufferedWriter.write(labels[c] + IO.m_NEW_LINE);
				for(int l  = 0; l < nnumberOfEntries; l++){
					for(int r  = 0; r < nnumberOfEntries; r++){
						bufferedWriter.write(labels[l] + "-" + labels[c]+ "+" + labels[r] + IO.m_NEW_LINE);
						nnumberOfModels += 4;
						
					}
				}
				IO.showCounter(nnumberOfModels);
			}
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Print.dialog("");
	}


	/** Creates a list with #h and all possible cross-word triphones, where #h is used as the last label.*/
	private void createListOfAllPossibleCrossWordTriphones(){
		int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
		String[] labels = new String[nnumberOfEntries];
		// Index into labels array.
		int labelsAdded = 0;
		for(int nentry = 0; nentry < nnumberOfEntries; nentry++){
			String thisLabel = m_tableOfLabels.getFirstLabel(nentry);
			if(!(thisLabel.equals("#h"))){
				labels[labelsAdded] = thisLabel;
				labelsAdded++;
			}
		}
		// #h takes the last slot and is dropped from the list of centres. For example, {a, #h, b}
		// becomes {a, b, #h}.
		labels[nnumberOfEntries - 1] = "#h";

		int nnumberOfModels = 0;
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(m_listOfAllCrossWordTriphonesFileName));
			bufferedWriter.write("#h" + IO.m_NEW_LINE);
			// No monophone lines are written for the centre labels. With {a, b, #h} the file has 1
			// + 2 x 9 = 19 lines.
			for(int c  = 0; c < nnumberOfEntries - 1; c++){
				for(int l  = 0; l < nnumberOfEntries; l++){
					for(int r  = 0; r < nnumberOfEntries; r++){
						bufferedWriter.write(labels[l] + "-" + labels[c]+ "+" + labels[r] + IO.m_NEW_LINE);
						nnumberOfModels++;
						
					}
				}
				IO.showCounter(nnumberOfModels);
			}
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Print.dialog("");
	}

	/** Uses HHEd to clone the monophones into the triphones seen in the training data,
	* tying the transition matrices.
	* @param monophonesModelFileName name of file with the set of monophone HMMs.
	* @param outputTriphoneModelsFileName name of file where triphone models will be stored.*/
	private void createTriphoneHMMPrototypesForTriphonesInTrainingDataCloningMonophonesUsingHHEd(
																				String monophonesModelFileName, String outputTriphoneModelsFileName){

		// Create directory for triphone models.
		String dir = (new File(outputTriphoneModelsFileName)).getParent();
		FileNamesAndDirectories.createDirectoriesIfNecessary(dir);

		// MM ties every transition matrix into a macro whose name starts with trP_. CL then clones
		// the monophones into every triphone in the list, so each centre phone must exist in the
		// monophone set.
		String commands = "MM \"trP_\" { *.transP }" + IO.m_NEW_LINE;
		commands = commands.concat("CL " + m_listOfCrossWordTriphonesInTrainingDataFileName);
		String hhedScriptFileName = m_generalOutputDirectory + "hmms/triphones/HHEdScriptToGenerateListOfTriphonesInData.txt";
		IO.writeStringToFile(hhedScriptFileName, commands);
		// The HMM list here is the monophone list, which must match the models loaded with -H.
		IO.runDOSCommand("HHEd " + m_globalFlags +
											" -H " + monophonesModelFileName +
											" -w " + outputTriphoneModelsFileName +
											" "	+ hhedScriptFileName + " " + m_listOfMonophonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(outputTriphoneModelsFileName);

		// The first plain HERest pass reads this directory.
		m_directoryForMostRecentTriphoneHMMs = FileNamesAndDirectories.getPathFromFileName(outputTriphoneModelsFileName);
		m_directoryForMostRecentTriphoneHMMs = formatPathString(m_directoryForMostRecentTriphoneHMMs);
	}

	/** Reestimate triphones with embedded training using HERest.
	* @param inputSetOfHMMs name of file
	*	containing set of HTK HMMs to be trained.
	* @param hmmOutputDirectoryForThisIteration directory for set of HMMs in this iteration.
	* @param hmmListFileName name of file containing list of HMMs.*/
	private void reestimateTriphonesUsingHERest(String inputSetOfHMMs,
																			String hmmOutputDirectoryForThisIteration, String hmmListFileName){

		FileNamesAndDirectories.createDirectoriesIfNecessary(hmmOutputDirectoryForThisIteration);
		// -m 3 requires at least three examples per model, -v 0.01 floors the variances, and -t
		// 2000.0 is the pruning threshold. The output keeps the input file name.
		IO.runDOSCommand("HERest " + m_globalFlags + " -m 3 -u tmvw -w 1 -v 0.01" +
											" -I " + m_triphoneTrainingTranscriptionsFileName +
											" -C " + m_herestConfigurationFileName +
											" -M " + hmmOutputDirectoryForThisIteration +
											" -t 2000.0" +
											" -S " + m_listOfTrainingFeatureFilesFileName +
											" -H " + inputSetOfHMMs +
											" " + hmmListFileName);

		String setOfHMMsWrittenInThisIterationFileName =	hmmOutputDirectoryForThisIteration +
																									FileNamesAndDirectories.getFileNameFromPath(inputSetOfHMMs);
		IO.rewriteTextFileUsingSystemLineSeparator(setOfHMMsWrittenInThisIterationFileName);
		m_directoryForMostRecentTriphoneHMMs = hmmOutputDirectoryForThisIteration;
	}






	/** Creates grammar and network files for the triphones seen in the training data.
	* Creates a grammar as follows:
	* $silence = #h;
	* $startPhone = #h;
	* $endPhone = #h;
	* $triphonemes = triphone1 | triphone2 | ...;
	* ([$silence]  <$triphonemes>  [$silence])
	* and uses HParse to produce the network.*/
	private void NOT_NECESSARYcreateGrammarAndNetworkFilesForTriphonesInTrainingData(){

		String silencePhone = "#h";
		String startPhone = silencePhone;
		String endPhone = silencePhone;
		String outputString = "$silence = " + silencePhone + ";" + IO.m_NEW_LINE +
													"$startPhone = " + startPhone + ";" + IO.m_NEW_LINE +
													"$endPhone = " + endPhone + ";" + IO.m_NEW_LINE +
													"$triphonemes = ";
	
		// Get a list of triphones in the training data.
		Vector triphones = IO.readVectorOfStringsFromFile(m_listOfCrossWordTriphonesInTrainingDataFileName);

		int nnumberOfTriphones = triphones.size();

		int nfirstValidLabel = 0;
		boolean ofoundValidLabel = false;
		
		// Write first valid label without a preceding separator.
		if(nnumberOfTriphones > 0){
			while(true){
				String label = (String) triphones.elementAt(nfirstValidLabel);
				if(!label.trim().equals("") && !label.equals(silencePhone)){
					outputString = outputString.concat(label);
					ofoundValidLabel = true;
					break;
				}else{
					nfirstValidLabel++;
				}
			}
		}

		for(int nentry = 1; nentry < nnumberOfTriphones; nentry++){
			String label = (String) triphones.elementAt(nentry);
			if(!label.trim().equals("") && !label.equals(silencePhone)){
				outputString = outputString.concat(" | ");
				outputString = outputString.concat(label);
			}
		}


		// In HParse, [...] marks an optional item and <...> one or more repetitions.
		outputString = outputString.concat(";" + IO.m_NEW_LINE);
		outputString = outputString.concat("([$silence]  <$triphonemes>  [$silence])");

		IO.writeStringToFile(m_grammarForTriphonesFileName, outputString);
		IO.runDOSCommand("HParse " + m_globalFlags +
											" " + m_grammarForTriphonesFileName + " " + m_networkForTriphonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(m_networkForTriphonesFileName);
	}


	/** Runs recognition with monophones for every hmms.txt file found under the monophone
	* HMMs directory, except prototypes.
	* @param optionsToHResults extra options to HResults.*/
	private void runRecognitionTestForMonophonesIfRequestedByUser(String optionsToHResults){
		String dir = m_generalOutputDirectory + "hmms/monophones/";
		// The search is recursive. Any path containing "prototype" is skipped below, which
		// excludes isolated/prototypes/.
		DirectoryTree directoryTree = new DirectoryTree(dir, "hmms.txt", true);
		String[] files = directoryTree.getFilesAsStrings();
		if(files == null || files.length < 1){
			Print.warning("No files hmms.txt found under directory " + dir);
		}
		// Testing data is recognized before training data. Results go to separate results/test and
		// results/train directories.
		if(m_oshouldRunRecognitionForTestingData){
			boolean oisTraining = false;
			for(int i = 0; i < files.length; i++){
				// Skip prototypes.
				if(files[i].indexOf("prototype") == -1){
					runTestingToolsForMonophones(files[i], oisTraining, optionsToHResults);
				}
			}
		}
		if(m_oshouldRunRecognitionForTrainingData){
			boolean oisTraining = true;
			for(int i = 0; i < files.length; i++){
				// Skip prototypes.
				if(files[i].indexOf("prototype") == -1){
					runTestingToolsForMonophones(files[i], oisTraining, optionsToHResults);
				}
			}
		}
	}

	/** Runs recognition with triphones for every hmms.txt file found under the shared
	* (or plain) triphone HMMs directory.
	* @param oisShared whether shared (or plain) triphones are used.*/
	private void runRecognitionTestForTriphonesIfRequestedByUser(boolean oisShared){
		String dir = null;
		if(oisShared){
			dir = m_generalOutputDirectory + "hmms/triphones/shared/";
		}else{
			dir = m_generalOutputDirectory + "hmms/triphones/plain/";
		}
		DirectoryTree directoryTree = new DirectoryTree(dir, "hmms.txt", true);
		String[] files = directoryTree.getFilesAsStrings();
		String hviteConfigFile = null;
		String mapFile = null;
		// Shared models take the mapping file as their HMM list, so logical triphones resolve to
		// tied physical ones. Plain models use the list of triphones seen in training.
		if(oisShared){
			hviteConfigFile = m_hviteForCrossWordTriphonesConfigurationFileName;
			mapFile = m_mappingOfLogicalIntoPhysicalTriphonesFileName;
		}else{
			hviteConfigFile = m_hviteConfigurationFileName;
			mapFile = m_listOfCrossWordTriphonesInTrainingDataFileName;
		}
		// Every hmms.txt under the tree is tested, the prototype directories included.
		if(m_oshouldRunRecognitionForTestingData){
			boolean oisTraining = false;
			for(int i = 0; i < files.length; i++){
				String onlyDir = FileNamesAndDirectories.getPathFromFileName(files[i]);
				runTestingToolsForTriphones(onlyDir, mapFile, hviteConfigFile, oisTraining);
			}
		}
		if(m_oshouldRunRecognitionForTrainingData){
			boolean oisTraining = true;
			for(int i = 0; i < files.length; i++){
				String onlyDir = FileNamesAndDirectories.getPathFromFileName(files[i]);
				runTestingToolsForTriphones(onlyDir, mapFile, hviteConfigFile, oisTraining);
			}
		}
	}

	/**
	 * The source directory must end with a slash. Every pointer assigned in this class does.
	 */
	private void copyMostRecentSharedTriphonesHMMsToFinalDirectory(){
		String source = m_directoryForMostRecentTriphoneHMMs;
		String target = m_finalDirectoryForSharedTriphoneHMMs;
		FileNamesAndDirectories.createDirectoriesIfNecessary(target);
		IO.copyFile(source + "hmms.txt", target + "hmms.txt");
	}

	/**
	 * The source directory must end with a slash. Every pointer assigned in this class does.
	 */
	private void copyMostRecentPlainTriphonesHMMsToFinalDirectory(){
		String source = m_directoryForMostRecentTriphoneHMMs;
		String target = m_finalDirectoryForPlainTriphoneHMMs;
		FileNamesAndDirectories.createDirectoriesIfNecessary(target);
		IO.copyFile(source + "hmms.txt", target + "hmms.txt");
	}

	/**
	 * If no isolated step has set a pointer yet, the prototypes are copied instead.
	 */
	private void copyMostRecentIsolatedMonophonesHMMsToFinalDirectory(){
		String source = m_directoryForMostRecentMonophoneHMMs;
		// Fall back to the prototypes.
		if(source == null){
			source = m_directoryForIsolatedMonophoneHMMPrototypes;
		}
		String target = m_finalDirectoryForMonophoneIsolatedHMMs;
		FileNamesAndDirectories.createDirectoriesIfNecessary(target);
		IO.copyFile(source + "hmms.txt", target + "hmms.txt");
	}

	/**
	 * The copy overwrites sentences/finalmodels/hmms.txt, which the triphone cloning reads later.
	 */
	private void copyMostRecentSentencesMonophonesHMMsToFinalDirectory(){
		String source = m_directoryForMostRecentMonophoneHMMs;
		String target = m_finalDirectoryForMonophoneSentencesHMMs;
		FileNamesAndDirectories.createDirectoriesIfNecessary(target);
		IO.copyFile(source + "hmms.txt", target + "hmms.txt");
	}

	/** Writes an HLEd script mapping physical into logical triphones and the list of physical
	* triphone HMMs, then builds a bigram network for the triphones with HLStats and HBuild.*/
	private void createTriphoneNetworkUsingBigrams(){
		// Each mapping line has either two tokens, a logical name followed by its physical model,
		// or one token naming a physical model.
		String hledScriptFileName = m_generalOutputDirectory + "akheled.txt";
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(m_mappingOfLogicalIntoPhysicalTriphonesFileName));
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(hledScriptFileName));
			BufferedWriter bufferedWriter2 = new BufferedWriter(new FileWriter(m_listOfPhysicalTriphoneHMMs));
			String s;
			while((s = bufferedReader.readLine()) != null){
				StringTokenizer stringTokenizer = new StringTokenizer(s);
				if(stringTokenizer.countTokens() == 2){
					// Logical model mapped to a physical one.
					String logicalHMM = stringTokenizer.nextToken();
					String physicalHMM = stringTokenizer.nextToken();
					// "RE physical logical" makes HLEd replace each logical label by its physical
					// model, so the rewritten MLF names physical models only.
					bufferedWriter.write("RE " + physicalHMM + " " + logicalHMM);
					bufferedWriter.newLine();
					continue;
				}
				if(stringTokenizer.countTokens() == 1){
					String physicalHMM = stringTokenizer.nextToken();
					bufferedWriter2.write(physicalHMM);
					bufferedWriter2.newLine();
				}
			}
			// The <s> and </s> entries map to #h, matching the -s <s> </s> options given to
			// HLStats and HBuild.
			bufferedWriter2.write("<s> #h");
			bufferedWriter2.newLine();
			bufferedWriter2.write("</s> #h");
			bufferedWriter2.newLine();
			bufferedReader.close();
			bufferedWriter.close();
			bufferedWriter2.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		IO.runDOSCommand("HLEd " + m_globalFlags + " -l * " +
											" -i " + m_triphoneTrainingTranscriptionsWithOnlyPhysicalHMMsFileName +
											" " + hledScriptFileName +
											" " + m_triphoneTrainingTranscriptionsFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(m_triphoneTrainingTranscriptionsWithOnlyPhysicalHMMsFileName);
		// bigrams.txt has no directory, so it is written to the working directory and read from
		// there by HBuild on the next call.
		IO.runDOSCommand("HLStats -A -T 1 -b bigrams.txt -s <s> </s> -o " + m_listOfPhysicalTriphoneHMMs +
											" " + m_triphoneTrainingTranscriptionsWithOnlyPhysicalHMMsFileName);
		IO.runDOSCommand("HBuild -T 1 -z -D -A -s <s> </s> -n bigrams.txt " + m_listOfPhysicalTriphoneHMMs +
											" " + m_networkForTriphonesFileName);
		IO.rewriteTextFileUsingSystemLineSeparator(m_networkForTriphonesFileName);
	}

	/** Converts every hmms.txt file under the shared triphone HMMs directory into a zip file.*/
	public void convertAllHMMFilesToJAR(){
		DirectoryTree directoryTree = new DirectoryTree(m_generalOutputDirectory + "hmms/triphones/shared/", "hmms.txt", true);
		Vector files = directoryTree.getFiles();
		int nnumberOfFiles = files.size();
		for(int i = 0; i < nnumberOfFiles; i++){
			String fileName = (String) files.elementAt(i);
			Print.dialog("Trying to read " + fileName + " with logical = " + m_mappingOfLogicalIntoPhysicalTriphonesFileName);
			HTKInterfacer.getSharedHMMsFromFiles(fileName, m_mappingOfLogicalIntoPhysicalTriphonesFileName);
			// For example, "dir/hmms.txt" gives "dir/hmms.zip". Each file is read together with
			// the same mapping file.
			String jarFileName = FileNamesAndDirectories.substituteExtension(fileName, "zip");
			SetOfSharedContinuousHMMs.writeToJARFile(fileName, m_mappingOfLogicalIntoPhysicalTriphonesFileName,
																							m_patternGenerator, jarFileName);
		}
	}

	public String getTriphoneTrainingTranscriptionsFileName(){
		return m_triphoneTrainingTranscriptionsFileName;
	}

	public String getTriphoneTestingTranscriptionsFileName(){
		return m_triphoneTestingTranscriptionsFileName;
	}

	public String getListOfCrossWordTriphonesInTrainingDataFileName(){
		return m_listOfCrossWordTriphonesInTrainingDataFileName;
	}

	public String getListOfAllCrossWordTriphonesFileName(){
		return m_listOfAllCrossWordTriphonesFileName;
	}

	public String getMappingOfLogicalIntoPhysicalTriphonesFileName(){
		return m_mappingOfLogicalIntoPhysicalTriphonesFileName;
	}

	public String getPlainTriphoneHMMPrototypes(){
		return m_directoryForPlainTriphoneHMMPrototypes + "hmms.txt";
	}

	public String getFinalPlainTriphoneHMMs(){
		return m_finalDirectoryForPlainTriphoneHMMs + "hmms.txt";
	}

	public String getSharedTriphoneHMMPrototypes(){
		return m_directoryForSharedTriphoneHMMPrototypes + "hmms.txt";
	}


	private void writeTranscriptionsForTIDIGITS(String inputWavDir, String outputMLFFile){
		// This table maps digit symbols to indices 0 to 10. The index then selects the label in
		// m_tableOfLabels, so the simulation table must list the digits in the same order: z, 1 to
		// 9, o.
		String[][] table = {{"z"}, {"1"}, {"2"}, {"3"}, {"4"}, {"5"}, {"6"}, {"7"}, {"8"}, {"9"}, {"o"}};

		TableOfLabels tableOfLabels = new TableOfLabels(table);

		DirectoryTree directoryTree = new DirectoryTree(inputWavDir, "wav");
		String[] files = directoryTree.getFilesAsStrings();
		if(files == null || files.length < 1){
			// Look for raw files.
			directoryTree = new DirectoryTree(inputWavDir, "raw");
			files = directoryTree.getFilesAsStrings();
		}
		if(files == null || files.length < 1){
			End.throwError(new StringBuffer().append("Could not find wav or raw files under ").append(inputWavDir).toString());
		}

		FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(outputMLFFile);
		BufferedWriter bufferedWriter = IO.openBufferedWriter(outputMLFFile);
		try{
			bufferedWriter.write(new StringBuffer().append("#!MLF!#").append(IO.m_NEW_LINE).toString());

			for(int i = 0; i < files.length; i++){
				TIDigitsPathOrganizer tIDigitsPathOrganizer = new TIDigitsPathOrganizer(files[i]);
				String fileName = FileNamesAndDirectories.getFileNameFromPath(files[i]);
				fileName = FileNamesAndDirectories.substituteExtension(fileName, "lab");
				bufferedWriter.write(new StringBuffer().append("\"*/").append(fileName).append("\"").append(IO.m_NEW_LINE).toString());
				bufferedWriter.write(new StringBuffer().append("sil").append(IO.m_NEW_LINE).toString());
				String[] digits = tIDigitsPathOrganizer.getDigits();
				for(int j = 0; j < digits.length; j++){
					// Map the digit to the label of the simulation's table of labels.
					int nindex = tableOfLabels.getEntry(digits[j]);
					// The label written is the first label of the matching entry in the simulation
					// table, not the digit symbol itself.
					bufferedWriter.write(new StringBuffer().append(m_tableOfLabels.getFirstLabel(nindex)).append(IO.m_NEW_LINE).toString());
				}
				bufferedWriter.write(new StringBuffer().append("sil").append(IO.m_NEW_LINE).toString());
				bufferedWriter.write(new StringBuffer().append(".").append(IO.m_NEW_LINE).toString());
			}
		}catch(IOException e){
			End.throwError(new StringBuffer().append("Problem when writing labels to ").append(outputMLFFile).toString());
		}
		IO.closeBufferedWriter(bufferedWriter);
	}






	/**
	 * This searches recursively for every statistics file under dir and writes dir +
	 * "summary.txt".
	 */
	private void summarizeResults(String dir){
		DirectoryTree directoryTree = new DirectoryTree(dir, m_outputResultsStatisticsFileName, true);
		String[] files = directoryTree.getFilesAsStrings();
		
		Vector out = new Vector(files.length * 3);

		for(int i = 0; i < files.length; i++){
			Vector lines = IO.readVectorOfStringsFromFile(files[i]);
			// The lines at indices 4, 6 and 7 are taken from each HResults output, so every
			// statistics file must have at least eight lines.
			out.addElement((String)lines.elementAt(4));
			out.addElement((String)lines.elementAt(6));
			out.addElement((String)lines.elementAt(7));
			out.addElement("-------------------");
		}
		IO.writeVectorOfStringsToFile(new StringBuffer().append(dir).append("summary.txt").toString(), out);
	}



	private void generateForcedAlignmentForTIDIGITS(String inputHMMsFile, boolean oisTraining){
		String outputDirectory = null;
		String listOfFeatureFilesFileName = null;
		String monophoneTranscriptionsFileName = null;
		if(oisTraining){
			listOfFeatureFilesFileName = m_listOfTrainingFeatureFilesFileName;
			monophoneTranscriptionsFileName = m_monophoneTrainingTranscriptionsFileName;
			outputDirectory = m_outputTranscriptionsDirectory + "monophones/train/";
		}else{
			listOfFeatureFilesFileName = m_listOfTestingFeatureFilesFileName;
			monophoneTranscriptionsFileName = m_monophoneTestingTranscriptionsFileName;
			outputDirectory = m_outputTranscriptionsDirectory + "monophones/test/";
		}

		FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);
		String outputMLFFileName = outputDirectory + m_alignedTranscriptionsFileName;

		// -a aligns the -I transcriptions instead of recognizing. The training output is the
		// aligned MLF that the TIDIGITS isolated steps read on the next run.
		IO.runDOSCommand("HVite -y lab -a -l * -o SW " + m_globalFlags + " -C " + m_hviteConfigurationFileName +
											" -H " + inputHMMsFile + " -i " + outputMLFFileName + " " + m_parametersForHVite + " -I " +
											monophoneTranscriptionsFileName + " -S " + listOfFeatureFilesFileName + " " +
											m_dictionaryForMonophonesFileName + " " + m_listOfMonophonesFileName);

		IO.rewriteTextFileUsingSystemLineSeparator(outputMLFFileName);
	}
	
	/** Do DECTALK training and test.*/
	private void doDECTALKTraining(){

		boolean oshouldUseFullCovariance = false;

		// These flags are cleared for every DECTALK run.
		m_oshouldCloneMonophonesAndReestimatePlainTriphoneHMHs = false;
		m_oshouldClusterPlainTriphones = false;
		
		// Because this flag is set false, the triphone training block below is skipped in every
		// DECTALK run.
		m_oshouldCreateCrossWordTriphoneHMMWithEmbeddedBaumWelch = false;
		m_oshouldRecursivelyCreateTriphoneHMMWithEmbeddedBaumWelch = false;

		if(m_oshouldCreateTranscriptionsForSpeechFiles){
			// Use all files.
			int nmaximumNumberOfFiles = Integer.MAX_VALUE;
			// DECTALK reuses the TIMIT list builder, so a PHN file is expected next to each wav
			// file.
			createInitalListsOfFilesForTIMIT(m_trainingDatabaseRootDirectory,
																								m_outputFeatureDirectory + "train/",
																								nmaximumNumberOfFiles, true);
			createInitalListsOfFilesForTIMIT(m_testingDatabaseRootDirectory,
																								m_outputFeatureDirectory + "test/",
																								nmaximumNumberOfFiles, false);

			// The monophone MLF must be written before the triphone MLF of the same data set.
			createMonophoneTranscriptionUsingHLEdForDECTALK(m_listOfTrainingPHNFilesFileName,
																							m_monophoneTrainingTranscriptionsFileName);
			createCrossWordTriphoneTranscriptionAndListOfTriphonesInDataUsingHLEd(true);
			createMonophoneTranscriptionUsingHLEdForDECTALK(m_listOfTestingPHNFilesFileName,
																							m_monophoneTestingTranscriptionsFileName);
			createCrossWordTriphoneTranscriptionAndListOfTriphonesInDataUsingHLEd(false);

			createDictionaryForTIMITMonophones();
			createListOfMonophones();

			if(m_oshouldUseBigrams){
				createGrammarAndNetworkFilesForMonophonesUsingBigrams();
			}else{
				createGrammarAndNetworkFilesForTIMITMonophones();
			}
		}

		if(m_oshouldConvertSpeechDataIntoParameters){
			convertWaveformToFeatureUsingHCopy(m_listOfTrainingWavAndfFeatureFilesFileName);
			convertWaveformToFeatureUsingHCopy(m_listOfTestingWavAndfFeatureFilesFileName);
		}

		if(m_oshouldCreateHMMFiles){
			Print.dialog("preparing for training monophones");
			// Initialize all Gaussians with the global mean and variance.
			if(m_oshouldCreateMonophoneHMMPrototypes){
				if(oshouldUseFullCovariance){
					float offDiagonalValue = 1.0f;
					createMonophoneHMMPrototypesForDectalkWithFullCovariances("sp", false,
																																	m_listOfTrainingFeatureFilesFileName, offDiagonalValue);
				}else{
					// "sp" with true writes a one-emitting-state sp prototype.
					createMonophoneHMMPrototypesForDectalk("sp", true, m_listOfTrainingFeatureFilesFileName);
				}		
				// The copy runs right after the prototypes are built, so the isolated final
				// directory holds them even if no reestimation follows.
				copyMostRecentIsolatedMonophonesHMMsToFinalDirectory();
			}else{
				// When the prototypes are not rebuilt, the later steps read the existing prototype
				// directory.
				m_directoryForMostRecentMonophoneHMMs = m_directoryForIsolatedMonophoneHMMPrototypes;
			}

			Print.dialog("training monophones");
			// Use segmental k-means.
			if(m_oshouldRecursivelyCreateMonophoneHMMWithSegmentalKMeansForIsolatedSegments){
				int nnumberOfIterations = 10;
				reestimateMonophonesUsingHInit(nnumberOfIterations, m_monophoneTrainingTranscriptionsFileName);
			}

			// Use Baum-Welch.
			if(m_oshouldCreateMonophoneHMMWithBaumWelchForIsolatedSegments){
				reestimateMonophonesUsingHRest(m_directoryForMostRecentMonophoneHMMs,
																				m_directoryForMonophoneIsolatedBaumWelchHMMs,
																				m_monophoneTrainingTranscriptionsFileName);

				copyMostRecentIsolatedMonophonesHMMsToFinalDirectory();
			}

			m_directoryForMostRecentMonophoneHMMs = m_finalDirectoryForMonophoneIsolatedHMMs;

			// Use Baum-Welch for embedded training of Gaussians.
			if(m_oshouldCreateMonophoneHMMWithEmbeddedBaumWelch){
				// This ties the h# and sp states before embedded training. The isolated final
				// hmms.txt is renamed to hmms.txt.notying and replaced by the tied set.
				modifySilenceAndShortPauseModelsUsingHHEd(m_directoryForMostRecentMonophoneHMMs);
				// Reestimate 1 Gaussian per mixture.
				int nnumberOfIterations = m_headerProperties.getIntegerPropertyAndExitIfKeyNotFound("TrainingManager.nembeddedBaumNumberOfIterations");
				for(int i = 1; i <= nnumberOfIterations; i++){
					reestimateMonophonesUsingHERest(m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																									getDirectoryForMonophoneEmbeddedTraining(1, i));
				}
				copyMostRecentSentencesMonophonesHMMsToFinalDirectory();
				m_directoryForMostRecentMonophoneHMMs = m_finalDirectoryForMonophoneSentencesHMMs;

				// Add and reestimate more Gaussians.
				int nmaximumnumberOfGaussians = m_nmaximumNumberOfGaussiansPerMixture;
				for(int nnumberOfGaussians = 2; nnumberOfGaussians <= nmaximumnumberOfGaussians; nnumberOfGaussians++){
					String outputDirectory = getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, 1);
					increaseNumberOfGaussiansPerMixture(nnumberOfGaussians,
																					m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																					outputDirectory + "hmms.txt",
																					m_listOfMonophonesFileName);
					m_directoryForMostRecentMonophoneHMMs = outputDirectory;
					for(int i = 1; i <= nnumberOfIterations; i++){
						reestimateMonophonesUsingHERest(m_directoryForMostRecentMonophoneHMMs + "hmms.txt",
																										getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, i));
						m_directoryForMostRecentMonophoneHMMs = getDirectoryForMonophoneEmbeddedTraining(nnumberOfGaussians, i);
					}
				}
			}
		}


		if(m_oshouldRunClassification){
			if(m_oshouldRunRecognitionForTestingData || m_oshouldRunRecognitionForTrainingData){
				String optionsToHResults = "";
				runRecognitionTestForMonophonesIfRequestedByUser(optionsToHResults);
			}
		}

		if(m_oshouldCreateHMMFiles){
			if(m_oshouldCreateCrossWordTriphoneHMMWithEmbeddedBaumWelch){
				Print.dialog("training triphones");

				// Create triphone models and estimate them with embedded Baum-Welch.
				String initialTriphoneModelsFileName = m_directoryForPlainTriphoneHMMPrototypes + "hmms.txt";
				createTriphoneHMMPrototypesForTriphonesInTrainingDataCloningMonophonesUsingHHEd(
																				m_finalDirectoryForMonophoneSentencesHMMs + "hmms.txt",
																				initialTriphoneModelsFileName);

				m_directoryForMostRecentTriphoneHMMs = m_directoryForPlainTriphoneHMMPrototypes;
				int nnumberOfIterations = 4;
				for(int i = 1; i <= nnumberOfIterations; i++){
					String initialTriphones = m_directoryForMostRecentTriphoneHMMs + "hmms.txt";
					String outputDirectory = getDirectoryForPlainTriphoneEmbeddedTraining(1, i);
					// Train the triphones seen in the training transcriptions,
					// i.e., use list produced by HLEd when creating triphones from monophone transcriptions.
					reestimateTriphonesUsingHERest(initialTriphones,
																	outputDirectory,
																	m_listOfCrossWordTriphonesInTrainingDataFileName);
				}
				copyMostRecentPlainTriphonesHMMsToFinalDirectory();
				m_directoryForMostRecentTriphoneHMMs = m_finalDirectoryForPlainTriphoneHMMs;

				// Tie triphone states.
				createListOfAllPossibleCrossWordMonoAndTriphones();
				calculateTriphoneStateOccupationStatisticsUsingHERest(m_directoryForMostRecentTriphoneHMMs + "hmms.txt");

				tieStatesOfCrossWordTriphonesWithTreeClusteringUsingHHEd(m_directoryForMostRecentTriphoneHMMs + "hmms.txt",
																					m_directoryForSharedTriphoneHMMPrototypes + "hmms.txt");
				m_directoryForMostRecentTriphoneHMMs = m_directoryForSharedTriphoneHMMPrototypes;

				// Reestimate 1 Gaussian per mixture.
				int nnumberOfIterations1 = 2;
				for(int i = 1; i <= nnumberOfIterations1; i++){
					String initialTriphones = m_directoryForMostRecentTriphoneHMMs + "hmms.txt";
					String outputDirectory = getDirectoryForSharedTriphoneEmbeddedTraining(1, i);
					// Pass mapping file of logical into physical triphones to HERest.
					reestimateTriphonesUsingHERest(initialTriphones,
																	outputDirectory,
																	m_mappingOfLogicalIntoPhysicalTriphonesFileName);
				}
				copyMostRecentSharedTriphonesHMMsToFinalDirectory();
				m_directoryForMostRecentTriphoneHMMs = m_finalDirectoryForSharedTriphoneHMMs;

				// Add and reestimate more Gaussians.
				int nmaximumnumberOfGaussians = m_nmaximumNumberOfGaussiansPerMixture;
				for(int nnumberOfGaussians = 2; nnumberOfGaussians <= nmaximumnumberOfGaussians; nnumberOfGaussians++){
					String outputDirectory = getDirectoryForSharedTriphoneEmbeddedTraining(nnumberOfGaussians, 1);
					increaseNumberOfGaussiansPerMixture(nnumberOfGaussians,
																					m_directoryForMostRecentTriphoneHMMs + "hmms.txt",
																					outputDirectory + "hmms.txt",
																					m_mappingOfLogicalIntoPhysicalTriphonesFileName);
					int nnumberOfIterations2 = 2;
					for(int i = 1; i <= nnumberOfIterations2; i++){
						String initialTriphones = m_directoryForMostRecentTriphoneHMMs + "hmms.txt";
						// Reestimate HMMs with new number of Gaussians.
						outputDirectory = getDirectoryForSharedTriphoneEmbeddedTraining(nnumberOfGaussians, i);
						// Pass mapping file of logical into physical triphones to HERest.
						reestimateTriphonesUsingHERest(initialTriphones,
																		outputDirectory,
																		m_mappingOfLogicalIntoPhysicalTriphonesFileName);
					}
				}

				copyMostRecentSharedTriphonesHMMsToFinalDirectory();
			}
		}

		if(m_oshouldRunClassification){
			if(m_oshouldRunRecognitionForTestingData || m_oshouldRunRecognitionForTrainingData){
				runRecognitionTestForTriphonesIfRequestedByUser(true);
			}
		}

	}

	
}
