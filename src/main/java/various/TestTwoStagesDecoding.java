/*
 * Turns each line of a job file into meta-level datasets for a TwoStagesMultiClassClassifier. A
 * line gives a train .arff, a test .arff, an output prefix, then a class name and its options. The
 * base stage is trained on the train set, and that set is converted to meta features, by
 * cross-validation or by the final base classifier depending on the second argument. The result is
 * written to prefix+"train.arff". After that the test set is parsed, converted with the final base
 * classifier and written to prefix+"test.arff". An exception during building or converting aborts
 * only its own line.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.TwoStagesMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Receives a file with lines in the following format
 * train.arff test.arff prefix weka.classifiers.TwoStagesMultiClassClassifier
 * -B "weka.classifiers.AdaBoost1 -I 20 -W weka.classifiers.ScoreMultiClassClassifier
 * -- -E 1 -W weka.classifiers.GaussiansMixture -- -I 4 -P false -M 0.0 -C
 * 1.0E-4 -R false" -X 2 -S 1 -M
 * "weka.classifiers.neural.FastNeuralNetwork -- -Q 1 -I 100 -F 0.0001 -M 0.1 -N 10"
 *
 * Generates two files, prefix + train.arff and prefix + test.arff
 */
public class TestTwoStagesDecoding {
	private static String m_trainTest;
	/**
	 * Placed in front of every option string built from a job line and in
	 * mainForVaryingParameters.
	 */
	private static String m_fixed = "-o";

	/**
	 * Filled by main. mainForVaryingParameters reads it too, so it relies on main having run
	 * first.
	 */
	private static String[] m_classifiers;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			Print
					.dialog("Example of usage: <file_with_dataset_and_classifier.txt> <use cross-validation? true|false>");
			Print.dialog("A line of the input file looks like:");
			Print
					.dialog("train.arff test.arff outputprefix weka.classifiers.TwoStagesMultiClassClassifier -B \"weka.classifiers.ScoreMultiClassClassifier -E 1 -W weka.classifiers.SMO -- -E 4 -O\" -X 2 -S 1 -M \"weka.classifiers.neural.FastNeuralNetwork -V 20\"");

			System.exit(1);
		}

		m_classifiers = IO.readArrayOfStringsFromFile(args[0]);

		// Any text other than "true" (case-insensitive) means false.
		boolean ouseCrossValidation = (new Boolean(args[1])).booleanValue();

		Print.dialog("\n" + m_classifiers.length + " valid lines were read. "
				+ "Cross-validation = " + ouseCrossValidation + "\n");

		Instances trainInstances = null;
		Instances testInstances = null;

		Reader trainReader = null;
		Reader testReader = null;

		for (int i = 0; i < m_classifiers.length; i++) {

			// Lines whose trimmed text starts with "#" are treated as comments.
			if (m_classifiers[i].trim().startsWith("#")) {
				Print.dialog("Skipping " + m_classifiers[i]);
				continue;
			}

			StringTokenizer stringTokenizer = new StringTokenizer(
					m_classifiers[i]);

			if (stringTokenizer.countTokens() < 4) {
				End.throwError("Error parsing line: " + m_classifiers[i]);
			}

			String train = stringTokenizer.nextToken();
			String test = stringTokenizer.nextToken();
			String prefix = stringTokenizer.nextToken();
			
			// get the remaining from the original string
			StringBuffer sb = new StringBuffer("");
			
			// Rejoins the remaining tokens with single spaces and a trailing space. Runs of spaces
			// collapse, but quote characters stay in place for Utils.splitOptions.
			while (stringTokenizer.hasMoreTokens()) {
				sb.append(stringTokenizer.nextToken() + " ");
			}
			
			String originalClassifierString = sb.toString();
			
			// Both files are opened before any training, so a missing test file skips the line
			// early. The test reader is only consumed after the train meta data has been written.
			try {
				trainReader = new BufferedReader(new FileReader(train));
				testReader = new BufferedReader(new FileReader(test));

				trainInstances = new Instances(trainReader);
				trainInstances.setClassIndex(trainInstances.numAttributes()
						- 1);

			} catch (IOException e) {
				e.printStackTrace();
				Print.error("Could not open " + train + " or " + test);
				closeQuietly(trainReader);
				closeQuietly(testReader);
				continue;
			}

			// Splits at the first space, for example "C -X 2 " gives class "C" and options "-o  -X
			// 2 ". The substring keeps its leading space.
			int nindex = originalClassifierString.indexOf(" ");
			String options = m_fixed;
			String classifierString = null;

			if (nindex == -1) {
				classifierString = originalClassifierString;
			} else {
				classifierString = originalClassifierString.substring(0,
						nindex);
				options += (" " + originalClassifierString.substring(nindex,
						originalClassifierString.length()));
			}

			Print.dialog((i + 1) + " " + prefix + " => " + classifierString + " "
					+ options);
			// Quoted groups such as the -B and -M arguments stay single options here.
			String[] splitOptions = Utils.splitOptions(options);


			try {
				Classifier classifier = constructClassifier(classifierString);

				if (!(classifier instanceof TwoStagesMultiClassClassifier)) {
					End.throwError(classifierString + " is not an " +
						"instance of TwoStagesMultiClassClassifier!");
				}
				
				if (classifier instanceof OptionHandler) {
					((OptionHandler) classifier).setOptions(splitOptions);
				}

				((TwoStagesMultiClassClassifier) classifier)
						.setTrainMetaClassifier(false);

				classifier.buildClassifier(trainInstances);

				Instances metaTrain = null;
				
				if (ouseCrossValidation) {
					metaTrain = ((TwoStagesMultiClassClassifier) classifier)
						.convertToMetaDataUsingCrossValidation(trainInstances);
				} else {
					metaTrain = ((TwoStagesMultiClassClassifier) classifier)
						.convertToMetaDataUsingFinalBaseClassifier(trainInstances);
				}

				IO.writeStringToFile(prefix + "train.arff", metaTrain.toString());

				// try to save memory
				trainInstances = null;
				metaTrain = null;
				System.gc();

				testInstances = new Instances(testReader);
				testInstances.setClassIndex(testInstances.numAttributes() - 1);

				Instances metaTest = ((TwoStagesMultiClassClassifier) classifier)
						.convertToMetaDataUsingFinalBaseClassifier(testInstances);

				IO.writeStringToFile(prefix + "test.arff", metaTest.toString());

			} catch (Exception e) {

				// Prints the stack trace to standard output and the message to standard error,
				// then goes on to the next line.
				e.printStackTrace(System.out);
				System.err.println("Aborting this classifier: "
						+ e.getMessage());
			}

			closeQuietly(trainReader);
			closeQuietly(testReader);

			Print.dialog("Happy end!");
		} // end for

		Print.dialog("Happy end end!");
	} // end main

	/**
	 * Runs a 10 by 9 grid (N from 1 to 10, inner -I from 1 to 9), which is 90 Weka evaluations. It
	 * uses the sixth job line, whole, as the class name, and exits the process at the first
	 * failure.
	 */
	public static void mainForVaryingParameters(String[] args) throws Exception {
		String classifier = m_classifiers[5];

		for (int i = 1; i < 11; i++) {
			for (int j = 1; j < 10; j++) {
				String variable =
						"-F false -N "
								+ i
								+ " "
								+ "-I weka.classifiers.GaussiansMixture "
								+ "-D weka.classifiers.ScoreMultiClassClassifier -- "
								+ "-I " + j + " "
								+ "-P false -M 0.0 -C 1.0E-4 -R false -- "
								+ "-A 1 -E 1 -D 1 -W weka.classifiers.SMO -- "
								+ "-C 1.0 -E 1.0 -A 1000003 -T 0.0010 -P 1.0E-12";

				System.out.println(variable);

				String command = m_trainTest + " " + m_fixed + " " + variable;
				String[] options = Utils.splitOptions(command);

				try {
					System.out.println(Evaluation.evaluateModel(
							constructClassifier(classifier), options));
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println(e.getMessage());

					System.exit(1);
				}
			}
		}
	} // end mainForVaryingParameters


	private static void closeQuietly(Reader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a classifier from a string specifying a class name only (no
	 * options)
	 */
	private static Classifier constructClassifier(String classifierString) {
		// Any failure, including an unknown name that leaves c null, ends the process with exit
		// code 1.
		Class c = null;
		try {
			c = Class.forName(classifierString);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Can't find class called: " + classifierString);
		}

		Classifier classifier = null;

		try {
			classifier = (Classifier) c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		return classifier;
	}
}
