package various;

import edu.ucsd.asr.IO;
import edu.ucsd.util.ScoreToProbability;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SVM;
import weka.classifiers.SVMWithSigmoid;
import weka.classifiers.ScoreToProbabilityConverter;
import weka.classifiers.SigmoidFitting;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Create an SVM speaker Identification/Verification model from HTK 
 * UBM and speaker parameters files.
 */
public class CreateSpeakerSVM extends CreateSpeakerClassifier 
{	
	/**
	 * True only when -q is exactly "true".
	 */
	private static boolean m_osigmoidEnabled;

	/**
	 * The base parse runs first, so -q is read from what remains after the shared options have
	 * been consumed.
	 */
	public static void main(String [] args) throws Exception
	{
		// Parse command line
		CreateSpeakerClassifier.parseCommandLine(args);
		
		// -q
		String test = Utils.getOption('q', args).trim();
		if( test.equals("") == true )
		{
			System.out.println("This class requires the option -q true or -q false, where true "+
							   "enables the sigmoid for converting scores into probabilities.");
			System.exit(1);
		}
		if( test.equals("true") == true )
		{
			m_osigmoidEnabled = true;
		}
		
		// Train the classifier
		trainSVM(args);
	}

	/**
	 * Train the SVM and create a Speaker Identification/Verification Classifier
	 * @param args
	 * @throws Exception
	 */
	private static void trainSVM(String [] args)throws Exception
	{
		try
		{	
			Classifier scheme;
			long t1,t2;
			boolean oprintOnlyStatistics =
				Utils.getFlag('o', args);
			
			String saveClassifer = Utils.getOption('d', args);
			
			// Construct "plain" SVM
			scheme = Classifier.forName("weka.classifiers.SVM", Utils.splitOptions(Utils.joinOptions(args)));
			SVM temp = (SVM) scheme;
			// The SVM receives the model selection data before buildClassifier runs.
			temp.setTestInstanceForModelSelectionFileName( m_modelSelectionInstances );
			
			t1 = System.currentTimeMillis();
			scheme.buildClassifier(m_trainingInstances);
			
			// The sigmoid is fitted on scores from the model selection data. When -Z is true, the
			// evaluation below uses that same data, so those figures are not held out from the
			// fit.
			if( m_osigmoidEnabled == true )
			{		
		        // Get scores and class values on the model selection data
		        double [][] dout =
		        	ScoreToProbability.getScoresAndClassValues(
		        				temp, m_modelSelectionInstances);
		        	// [0] score [1] class
		        
		        // Get an array of boolean indicating whether
		        // is a positive example
		        boolean [] oisPositiveExample =
		        	ScoreToProbability.convertClassesToBoolean(dout[1]);
		              
		        // Row 0 holds the scores and row 1 the class values, with one column per model
		        // selection instance.
		        double [] dscores = dout[0];
		        
		        // Fit a sigmoid given the scores and a boolean value
		        // indicating if it is a positive example
		        ScoreToProbabilityConverter sigmoidFitting =
		        	new SigmoidFitting();
		        
		        sigmoidFitting.buildConverter( dscores, oisPositiveExample );
		        
		        // Convert the scores into probabilities.
		        ScoreToProbability.getProbabilities(dscores, sigmoidFitting);
		                
		        // Wrap the SVM together with the fitted sigmoid
		        SVMWithSigmoid sVMWithSigmoid = new SVMWithSigmoid(temp, sigmoidFitting);
		        
		        scheme = sVMWithSigmoid;		        
			}
			// The reported training time includes the sigmoid fit.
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
				// The header must be copied before m_trainingInstances is set to null below;
				// nulling it first would throw NullPointerException.
				Instances trainingHeader = new Instances(m_trainingInstances, 0, 0);
				Evaluation evaluation = new Evaluation(trainingHeader);
				
				t1 = System.currentTimeMillis();
				// Evaluation uses the model selection instances, not the training set.
				evaluation.evaluateModel(scheme, m_modelSelectionInstances);
				t2 = System.currentTimeMillis();
				System.out.println( "Time taken to test model on train data: " +
					Utils.doubleToString((t2-t1)/1000.0,2) + " seconds" );			
			
				System.out.println(IO.m_NEW_LINE + "Results:");
				System.out.println(evaluation.toClassDetailsString());
				System.out.println(evaluation.toMatrixString());
				System.out.println(evaluation.toSummaryString());
			}			
			
			// Free memory
			m_trainingInstances = null;
		
			// temp is always the plain SVM, even when scheme has been replaced by the sigmoid
			// wrapper.
			if( temp.getDebug() == true )
			{
				System.out.println("Number of support vectors per binary classifier: " +
					temp.numberOfSupportVectorsToString() );
				System.out.println("Number of distinct support vectors: " +
					temp.getNumberOfDistinctSupportVectors());
			}
			
		}
		catch (Exception e) 
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
}
