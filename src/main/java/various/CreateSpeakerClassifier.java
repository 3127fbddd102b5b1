package various;

import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.WekaInterfacer;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SVM;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Trains a two-class classifier that separates speaker frames from UBM frames. parseCommandLine
 * must run before trainClassifier because it fills the static fields that training reads.
 */
public class CreateSpeakerClassifier 
{
	
	protected static Instances m_trainingInstances;
	
	protected static Instances m_modelSelectionInstances;
	
	protected static boolean m_otestEnabled;
	
	protected static int m_nnumberOfFramesForTrain;
	
	protected static int m_nnumberOfFramesForValidation;

	/**
	 * Parses the command line and trains the classifier given by option -W.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String [] args) throws Exception
	{
		// Parse command line
		parseCommandLine(args);

		// Train the classifier
		trainClassifier(args);
	}
	
	/**
	 * 
	 * Get a weka instance representing a speaker model and a ubm model
	 * 
	 * @param speakerFile
	 * @param ubmFile
	 * @return
	 */
	public static Instances getWekaInstance(String speakerFile, String ubmFile)
	{		
		// Label index 0 is the speaker and 1 is the UBM; the class indices passed to getInstances
		// and addInstances below must match this order.
		String [] classLabels = new String[2];
		classLabels[0] = "speaker";
		classLabels[1] = "ubm";
		
		Pattern speakerPattern = HTKInterfacer.getPatternFromFile(speakerFile);
		// Create and initialize Weka Instance
		Instances instances = WekaInterfacer.getInstances(classLabels, speakerPattern, 0);
		// Get negative UBM model data
		Pattern ubmPattern = HTKInterfacer.getPatternFromFile(ubmFile);
		// UBM frames are appended to the set built from the speaker file, so that set's header is
		// used for both classes.
		WekaInterfacer.addInstances(classLabels, ubmPattern, 1, instances);	
		
		return instances;
	}
	
	/**
	 * 
	 * Get a weka instance built from only a part of the frames of
	 * the speaker file and of the UBM file.
	 * <br>
	 * This allows reserving a portion of the HTK data for model
	 * selection instead of breaking the HTK files in two parts.
	 * 
	 * @param speakerFile
	 * @param ubmFile
	 * @param nnumberOfFrames n The number of frames taken from each file.
	 * @param ouseLastFrames Use the last n frames (model selection data)
	 *         or the first n frames (training data) of each file.
	 * @return
	 */
	public static Instances getWekaInstanceUsingPartOfFiles(
		String speakerFile,
		String ubmFile,
		int nnumberOfFrames,
		boolean ouseLastFrames) throws Exception
	{
		// Labels for speaker/ubm model model
		String [] classLabels = new String[2];
		classLabels[0] = "speaker";
		classLabels[1] = "ubm";
		
		// Read speaker model from file
		Pattern speakerPattern = HTKInterfacer.getPatternFromFile(speakerFile);
		// SANITY CHECK
		if(speakerPattern.getNumOfFrames() < nnumberOfFrames){
			// A file shorter than the requested count is rejected here, because the frame ranges
			// taken below would otherwise start before frame 0.
			throw new Exception(speakerFile + " has " + speakerPattern.getNumOfFrames() + ", less than " + nnumberOfFrames + " frames!");
		}
		// This only warns. When train plus validation exceeds the frame count, the first and last
		// ranges share frames. For example, with 1000 frames, -a 700 and -b 400, training uses
		// 0..699 and validation uses 600..999, so frames 600..699 are in both.
		if(speakerPattern.getNumOfFrames() < ( m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation ))
		{
			System.err.println("TOO SHORT: " + speakerFile + " has " + speakerPattern.getNumOfFrames() +
							   " frames while valid+train = "+
							   ( m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation ));
		}
		
		// Create and initialize Weka Instance with the selected speaker portion	
		if( ouseLastFrames == true )
		{	
			System.out.println("Using " + nnumberOfFrames + " last frames "+
					"to compose validation data");
		}
		else
		{
			System.out.println("Using " + nnumberOfFrames + " first frames "+
			 		   		   "to compose training data");
			
		}
		System.out.println("Speaker file " + speakerFile + " has " + speakerPattern.getNumOfFrames() + " frames.");
		if( ouseLastFrames == true )
		{
			// The end index is inclusive, so this keeps exactly the last n frames. For example,
			// 1000 frames with n = 200 gives frames 800..999.
			speakerPattern = speakerPattern.getPartOfPattern(
				speakerPattern.getNumOfFrames() -
				nnumberOfFrames,
				speakerPattern.getNumOfFrames() - 1 );
		}
		else
		{
			// Frames 0..n-1, which is n frames.
			speakerPattern = speakerPattern.getPartOfPattern(0, nnumberOfFrames-1);
		}
		Instances instances = WekaInterfacer.getInstances(classLabels, speakerPattern, 0);
		
		// Get UBM model from file
		Pattern ubmPattern = HTKInterfacer.getPatternFromFile(ubmFile);
		System.out.println("UBM file " + ubmFile + " has " + ubmPattern.getNumOfFrames() + " frames.");
		// SANITY CHECK
		if(ubmPattern.getNumOfFrames() < nnumberOfFrames){
			throw new Exception(ubmFile + " has " + ubmPattern.getNumOfFrames() + ", less than " + nnumberOfFrames + " frames!");
		}
		if(ubmPattern.getNumOfFrames() < ( m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation ))
		{
			System.err.println("UBM TOO SHORT: " + ubmFile + " has " + ubmPattern.getNumOfFrames() +
							   " frames while valid+train = "+
							   ( m_nnumberOfFramesForTrain + m_nnumberOfFramesForValidation ));
		}
		
		// Select the UBM portion		
		if( ouseLastFrames == true )
		{
			ubmPattern = ubmPattern.getPartOfPattern(
				ubmPattern.getNumOfFrames() -
				nnumberOfFrames,
				ubmPattern.getNumOfFrames() - 1 );
		}
		else
		{
			ubmPattern = ubmPattern.getPartOfPattern(0, nnumberOfFrames-1);
		}
		// Add UBM instances into the speaker instances
		WekaInterfacer.addInstances(classLabels, ubmPattern, 1, instances);	
		
		return instances;
	}
	
	/**
	 * Train the classifier given by option -W (no sigmoid)
	 * and create a Speaker Identification Classifier
	 * @param args
	 * @throws Exception
	 */
	private static void trainClassifier(String [] args)throws Exception
	{
		try 
		{
			
			Classifier scheme;
			long t1,t2;
			boolean oprintOnlyStatistics =
				Utils.getFlag('o', args);
			
			String saveClassifer = Utils.getOption('d', args);
			
			String classifierString = Utils.getOption('W', args);
			// Weka's getOption and getFlag blank out the options they consume, so the joined
			// arguments carry only the options not read earlier.
			scheme = Classifier.forName(classifierString, null);
			scheme.setOptions(Utils.splitOptions(Utils.joinOptions(args)));
							
			// Train the classifier
			if (m_trainingInstances.numInstances() > 400)
				System.out.println("HERE2 " + m_trainingInstances.instance(400).toString());
			System.out.println("HERE " + m_trainingInstances.toSummaryString());
			t1 = System.currentTimeMillis();
			scheme.buildClassifier(m_trainingInstances);
			t2 = System.currentTimeMillis();
			System.out.println( "Time taken to train model: " +
								Utils.doubleToString((t2-t1)/1000.0,2) + " seconds" );
			if(oprintOnlyStatistics == false){
				System.out.println(scheme.toString());
			}
			
			// Save the classifier to file.
			if (!saveClassifer.equals(""))
			{
				weka.core.OldWeka.saveClassifier(saveClassifer, scheme);
			}
			
			// Compute the classifier error
			if( m_otestEnabled == true )
			{
				// The Evaluation gets only an empty copy of the validation header, so no class
				// counts come from the evaluated data before evaluateModel.
				Instances header = new Instances(m_modelSelectionInstances, 0, 0);
				Evaluation evaluation = new Evaluation(header);
				
				t1 = System.currentTimeMillis();
				evaluation.evaluateModel(scheme, m_modelSelectionInstances);
				t2 = System.currentTimeMillis();
				System.out.println( "Time taken to test model on validation data: " +
					 					Utils.doubleToString((t2-t1)/1000.0,2) + " seconds" );			
			
				System.out.println(IO.m_NEW_LINE + "Results:");
				System.out.println(evaluation.toClassDetailsString());
				System.out.println(evaluation.toMatrixString());
				System.out.println(evaluation.toSummaryString());
			}
			
			// Free memory
			m_trainingInstances = null;
			
			// If scheme is SVM let me get some more information
			if( scheme instanceof SVM )
			{
				SVM temp = (SVM)scheme;
				if( temp.getDebug() == true )
				{
					System.out.println("Number of support vectors per binary classifier: " +
						temp.numberOfSupportVectorsToString() );
					System.out.println("Number of distinct support vectors: " +
						temp.getNumberOfDistinctSupportVectors());
				}
			}
          
		}
		catch (Exception e) 
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Populate variables with the command line arguments
	 * 
	 * @param args
	 * @throws Exception
	 */
	protected static void parseCommandLine(String [] args) throws Exception
	{	
		// -Z
		String test = Utils.getOption('Z', args).trim();
		// A missing -Z exits. Any value other than "true" leaves testing off.
		if( test.equals("") == true )
		{
			System.out.println("This class requires the option -Z true or -Z false, where true "+
							   "presents the test error for the training sequence.");
			System.exit(1);
		}
		if( test.equals("true") == true )
		{
			m_otestEnabled = true;
		}
		
		// -a
		test = Utils.getOption('a',args).trim();
		if( test.equals("") == true )
		{
			System.out.println("This class requires the option -a <# frames train>");
			System.exit(1);
		}
		else
		{
			// -1 means use every frame of both files. A non-numeric value throws
			// NumberFormatException.
			m_nnumberOfFramesForTrain = Integer.parseInt(test);	
		}
		
		// -b
		test = Utils.getOption('b',args).trim();
		if( test.equals("") == true )
		{
			System.out.println("This class requires the option -b <# frames validation>");
			System.exit(1);
		}
		else
		{
			m_nnumberOfFramesForValidation = Integer.parseInt(test);
		}
		
		// Where -t argument is mandatory
		String speakerFile = Utils.getOption('t', args);
		String ubmFile = Utils.getOption('T', args);
		if(speakerFile.equals("")) {
			throw new Exception("Option 't' is required!");
		}
		if(ubmFile.equals("")) {
			throw new Exception("Option 'T' is required!");
		}
		
		// Use all data
		if( m_nnumberOfFramesForTrain == -1 )
		{
			m_trainingInstances = getWekaInstance(speakerFile, ubmFile);
		}
		// Reserve some data for model selection
		else
		{
			boolean ouseLastFrames = false;
			m_trainingInstances =
				getWekaInstanceUsingPartOfFiles(
							speakerFile,
							ubmFile,
							m_nnumberOfFramesForTrain,
							ouseLastFrames);
		}
		// The class index must be set before building or evaluating any classifier.
		m_trainingInstances.setClassIndex(m_trainingInstances.numAttributes() - 1);
		
		// Use separate files for model selection
		if( m_nnumberOfFramesForValidation == -1 )
		{
			String modelSelectionSpeakerFile = Utils.getOption('n', args);
			String modelSelectionUBMFile = Utils.getOption('N', args);
			if(modelSelectionSpeakerFile.equals("")) {
				throw new Exception("Option 'n' is required!");
			}
			if(modelSelectionUBMFile.equals("")) {
				throw new Exception("Option 'N' is required!");
			}
			m_modelSelectionInstances = 
				getWekaInstance(
					modelSelectionSpeakerFile,
					modelSelectionUBMFile);			
		}
		// Reserve some data for model selection
		else
		{
			boolean ouseLastFrames = true;
			m_modelSelectionInstances = 
				getWekaInstanceUsingPartOfFiles(
						speakerFile,
						ubmFile,
						m_nnumberOfFramesForValidation,
						ouseLastFrames);
		}
		
		//  Set the last attribute as the class index
		m_modelSelectionInstances.setClassIndex(m_modelSelectionInstances.numAttributes() - 1);
	}
}
