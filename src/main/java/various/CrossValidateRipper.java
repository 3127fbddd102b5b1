package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;

import java.io.File;
import java.util.Random;
import java.util.Vector;

import weka.core.Instances;

/**
 * Cross validates an external rule learner (e.g. Ripper) on an ARFF file.
 * The command in the first line of commandFile.txt is run on each fold,
 * and the per-fold results are concatenated into one file.
 */
public class CrossValidateRipper 
{
	
	/** Random number generator */
	private static Random m_random = null;
	
	/**
	 * Stays the same for the fold loop and the result concatenation, so file names from both loops
	 * line up.
	 */
	private static int m_numberOfFolds;
	
	private final static String m_temporaryFileName = "crossVal222_temp";
	
	private final static String m_commandFileName = "commandFile.txt";
	
	private final static String m_command;
	
	private static String m_dataset;
	
	/**
	 * This runs when the class loads, before the usage check in main. commandFile.txt must be in
	 * the working directory and have at least one line.
	 */
	static
	{		
		// Make an array with command
		String [] temp = IO.readArrayOfStringsFromFile(m_commandFileName);
		
		m_command = temp[0];
	}
	
	/**
	 * Main
	 * @param args
	 * @throws Exception
	 */
	public static void main(String [] args) throws Exception
	{
		if( args.length != 3 )
		{
			Print.dialog("Usage: <input arff file> <# folds> <random seed>");
			Print.dialog("Example: car.arff 10 1");
			Print.dialog("Obs: Weka's Evaluation class uses random seed = 1 by default.");
			Print.dialog("Obs: Command string (e.g. ripper) should be in first line of file "+
						  m_commandFileName);
			Print.dialog("This way I run ripper, R^3, etc. using some script xripper.bat");
			System.exit(1);
		}
		
		
		
		// Parse input
		m_numberOfFolds = Integer.parseInt(args[1]);
		int seed = Integer.parseInt(args[2]);
		Random m_random = new Random(seed);
		m_random.setSeed(seed);
		
		Instances instances = null;
		try 
		{
			instances = new Instances(new java.io.BufferedReader(new java.io.FileReader(args[0])));
		}
		catch(Exception e)
		{
			Print.dialog("Error reading input file " + args[0]);
			e.printStackTrace(System.out);
			System.exit(1);
		}
		
		instances.setClassIndex(instances.numAttributes() - 1);
		// Shuffling before stratification makes fold membership depend on the seed.
		instances.randomize(m_random);
		ConvertARFFToC45.renameAttributes(instances);
			
		// Create the data set
		m_dataset = FileNamesAndDirectories.getFileNameFromPath(args[0]);
		m_dataset = FileNamesAndDirectories.deleteExtension(m_dataset);
		
		String prefix =
			m_temporaryFileName+
			m_dataset;
		
		// Write names
		String in = FileNamesAndDirectories.substituteExtension(args[0],"names");
		// One copy of the names file per fold, numbered 1..k to match the 1-based fold file names.
		for(int i=1;i<=m_numberOfFolds;i++)
		{
			String out =
				prefix+
				"fold"+i+".names";
			IO.copyFile(in, out);
		}
		
		crossValidateModel( instances, prefix );
	}

	/**
	 * Writes the train and test files of each fold, runs the command on
	 * each fold and concatenates the per-fold result files.
	 * 
	 * @param data
	 * @param prefix
	 * @throws Exception
	 */
	public static void crossValidateModel( Instances data, String prefix ) throws Exception
	{		
		// Same fold construction as Weka's Evaluation class
	    if (data.classAttribute().isNominal()) 
	    {
	    	// Stratification applies only to a nominal class; a numeric class keeps the shuffled
	    	// order.
	    	data.stratify( m_numberOfFolds );
	    }

	    // Do the folds
	    for (int i = 0; i < m_numberOfFolds; i++) 
	    {
	    	Instances train = data.trainCV( m_numberOfFolds, i );
	    	Instances held = data.testCV( m_numberOfFolds, i );
	    	// Write train & held set in the same format as Weka
	    	ConvertARFFToC45.write(train, prefix+"fold"+(i+1)+".data");
	    	ConvertARFFToC45.write(held, prefix+"fold"+(i+1)+".test");
	    	
	    	System.out.println("################");
	    	System.out.println("Processing fold # " + (i+1) + " / " + m_numberOfFolds);
	    	System.out.println("################");	
	    	
	    	// Format is "command fileStem"
	    	String command =
	    		m_command + " " +
	    		m_temporaryFileName +
	    		m_dataset +
	    		"fold" + (i+1);
	    	System.out.println(command);
	    	// Execute command
	    	new RunExternalProgram( command, true );
	    }
	    
	    Vector outVector = new Vector(10000);
	    // Concatenate all temporary files into one
	    for(int i=0;i<m_numberOfFolds;i++)
	    {
	    	// The external command must leave stem + ".r3labs.ripper" for each fold. Each file is
	    	// read and then deleted, and results are appended in fold order.
	    	String fileName =
	    		m_temporaryFileName +
	    		m_dataset +
	    		"fold" + (i+1) +
	    		".r3labs.ripper";
	    	
	    	Vector vector = 
	    		IO.readVectorOfStringsFromFile(fileName);
	    	// Delete file
	    	new File(fileName).delete();
	    	
	    	// Add contents
	    	outVector.addAll( vector );
	    }
	    
	    // The combined result is written to the working directory, named after the dataset without
	    // its extension.
	    IO.writeVectorOfStringsToFile(
	    	m_dataset + ".r3labs.ripper",
	    	outVector );
	}

}
