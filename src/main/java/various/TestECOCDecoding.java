/*
 * Trains each classifier listed in a text file on an ARFF training set and prints its evaluation
 * on the training set and then the test set, once for each value in m_decodingMethods. main fills
 * the static train/test option string and the classifier list, and mainForVaryingParameters reads
 * both of them, so main must run first. For each classifier line not marked with #, both files are
 * reopened and the class name is split from its options. The model is built once, and only the
 * decoding method changes between evaluations.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

public class TestECOCDecoding
{
	/**
	 * Weka option fragment "-t <train> -T <test>" built from the first two arguments; it stays
	 * null until main runs.
	 */
	private static String m_trainTest;

	private static String m_fixed = "-o";

	private static String [] m_classifiers;

	/**
	 * Each value is passed in turn to setClassificationMethod, giving seven evaluations per data
	 * set from a single trained model.
	 */
	private static int [] m_decodingMethods = new int[] {1,2,3,4,5,7,8};



	public static void main(String [] args)
	{



		if ((args.length != 3))
		{
			Print.dialog("Example of usage: train.arff test.arff <file_with_classifiers.txt>");
			System.exit(1);
		}
		else
		{
			m_trainTest = "-t "  + args[0] + " -T " + args[1];
			// read classifiers
			m_classifiers = IO.readArrayOfStringsFromFile(args[2]);
		}

		Instances trainInstances = null;
		Instances testInstances = null;
		Reader r1 = null;
		Reader r2 = null;
		// Lines that begin with # after trimming are reported and skipped, but the printed index
		// i+1 still counts them.
		for (int i = 0; i < m_classifiers.length; i++)
		{
			// Say what is being skipped
			if (m_classifiers[i].trim().startsWith("#"))
			{
				Print.dialog("Skipping " + m_classifiers[i]);
				continue;
			}

			// Load instances
			try
			{
				// Readers left from the previous classifier are closed and both files reopened,
				// because r2 is consumed when the test set is parsed further down.
				if (r1 != null) r1.close();
				if (r2 != null) r2.close();
				r1 = new BufferedReader(new FileReader(args[0]));
				r2 = new BufferedReader(new FileReader(args[1]));
				trainInstances = new Instances(r1);
				r1.close();
				trainInstances.setClassIndex(trainInstances.numAttributes()-1);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Print.error("Could not open " + args[0] + " or " + args[1]);
			}

			// Split in command and options
			int nindex = m_classifiers[i].indexOf(" ");

			// String for classifier
			String classifierString;

			// Set options
			String options = m_trainTest + " " + m_fixed;
			// Everything from the first space on is appended to the fixed options; e.g.
			// "weka.classifiers.X -C 1.0" gives class "weka.classifiers.X" and options "-t a.arff
			// -T b.arff -o  -C 1.0".
			if (nindex == -1)
			{
				classifierString = m_classifiers[i];
			}
			else
			{
				classifierString = m_classifiers[i].substring(0, nindex);
				options += " " + m_classifiers[i].substring(nindex, m_classifiers[i].length());
			}

			// Print classifier and options
			Print.dialog((i + 1) + " => " + classifierString + " " + options);

			try
			{


				// Gets the classifier
				Classifier classifier = Classifier.forName(classifierString, null);

				// Sets options
				((OptionHandler)classifier).setOptions(Utils.splitOptions(options));

				// Trains classifier
				classifier.buildClassifier(trainInstances);

				// A classifier that is not a ScoreMultiClassClassifier ends the whole program at
				// the first cast, not just this entry.
				for(int j = 0; j < m_decodingMethods.length;j++){
					// decoding method only for ScoreMultiClassClassifier
					try{
						((ScoreMultiClassClassifier)classifier).setClassificationMethod(m_decodingMethods[j]);
					}
					catch (ClassCastException e) {
						e.printStackTrace();
						System.out.println("This class requires a ScoreMultiClassClassifier!");
						System.exit(1);

					}

					System.out.println("Decoding train set with method " + m_decodingMethods[j]);

					// Evaluates the train set
					System.out.println(weka.core.OldWeka.evaluateModel(classifier, 
							Utils.splitOptions(options), trainInstances));
				}
				// Dropping the reference lets the training set be collected before the test set is
				// parsed.
				trainInstances = null;
				System.gc();

				// r2 was opened before training but is read only now, so the two sets are not both
				// held at once.
				testInstances = new Instances(r2);
				r2.close();
				testInstances.setClassIndex(testInstances.numAttributes()-1);

				for(int j = 0; j < m_decodingMethods.length;j++){


					// decoding method only for ScoreMultiClassClassifier
					((ScoreMultiClassClassifier)classifier).setClassificationMethod(m_decodingMethods[j]);



					System.out.println("Decoding test set with method " + m_decodingMethods[j]);
					// Evaluates the test set
					System.out.println(weka.core.OldWeka.evaluateModel(classifier, 
							Utils.splitOptions(options), testInstances));
				}





			}
			catch (Exception e)
			{
				// Any other failure, such as an unknown class name, bad options or an error while
				// training, skips to the next classifier line rather than ending the run.
				e.printStackTrace(System.out);
				System.err.println("Aborting this classifier: " + e.getMessage());
			}

		}
		Print.dialog("Happy end!");
	}


	/**
	 * Evaluates the sixth listed classifier over a grid of
	 * -N values and numbers of Gaussians.
	 */
	public static void mainForVaryingParameters(String [] args) throws Exception
	{

		// Get classifier name
		String classifier = m_classifiers[5];

		// Runs 10 x 9 = 90 evaluations: -N from 1 to 10, and the nested -I from 1 to 9.
		for(int nsplitRatio = 1; nsplitRatio < 11; nsplitRatio++)
		{
			for(int nnumberOfGaussians = 1; nnumberOfGaussians < 10; nnumberOfGaussians++)
			{
				// Set options
				String variable =
					"-F false -N " + nsplitRatio + 
					" -I weka.classifiers.GaussiansMixture -D weka.classifiers.ScoreMultiClassClassifier -- -I " + nnumberOfGaussians + " -P false -M 0.0 -C 1.0E-4 -R false -- -A 1 -E 1 -D 1 -W weka.classifiers.SMO -- -C 1.0 -E 1.0 -A 1000003 -T 0.0010 -P 1.0E-12";
				System.out.println(variable);
				// m_trainTest and m_classifiers come from main, so it must already have run with a
				// list of at least six lines; each grid point gets a new classifier instance.
				String everything = m_trainTest + " " + m_fixed + " " + variable;
				String [] options = Utils.splitOptions(everything);

				try
				{
					System.out.println(
							Evaluation.evaluateModel(Classifier.forName(classifier, null), 
									options));
				}
				catch (Exception e)
				{
					// Unlike main, any failure here ends the program.
					e.printStackTrace();
					System.err.println(e.getMessage());
					System.exit(1);
				}
			}
		}

	}



}
