/*
 * Runs one of four batch jobs, chosen by a numeric task ID, over saved classifiers found as .gz
 * files anywhere below a root directory. Each job takes the number before "classifier.gz" in a
 * file's name as a 1-based line in the classifiers file, prints that line as the model's
 * description, loads the model through OldWeka.readClassifier as a ScoreMultiClassClassifier and
 * then acts on it. Task 1 writes a binary-score .arff file next to each model. Tasks 2 and 3 read
 * those same .arff names, so task 1 must run first.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.classifiers.rules.ZeroR;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Uses a file with a set of saved classifiers and the root directory where
 * those classifiers were saved (as files named &lt;line number&gt;classifier.gz).
 * <br>
 * The file with a set of saved classifiers must be on the same order that the
 * classifiers were generated.
 */
public class TestSavedClassifiers {

	public static void main(String[] args) throws Exception {

		if (args.length != 3) {
			Print.dialog("Usage: <task ID> <classifiers file used when training> <root_directory>");
			Print.dialog("task ID: 1 - saveBinaryDecisionsToARFFFile");
			Print.dialog("task ID: 2 - getResultsForDecodingMethods");
			Print.dialog("task ID: 3 - generateHistograms");
			Print.dialog("task ID: 4 - show number of SVM's");
			System.exit(1);
		}

		// A non-numeric task ID throws NumberFormatException here.
		int ntaskID = Integer.parseInt(args[0]);
		switch (ntaskID) {
			case 1:
				saveBinaryDecisionsToARFFFile(args[1], args[2]);
				break;
			case 2:
				getResultsForDecodingMethods(args[1], args[2]);
				break;
			case 3:
				generateHistograms(args[1], args[2]);
				break;
			case 4:
				countSVMS(args[1], args[2]);
				break;
			default:
				Print.dialog("Unsupported task ID = " + ntaskID);
				break;
		} // end switch
	} // end main


	/**
	 * For each saved weka.classifiers.ScoreMultiClassClassifier, writes an
	 * arff file with the scores of the binary classifiers. The test set used is
	 * &lt;name of the classifier's directory&gt;_test.arff.
	 */
	public static void saveBinaryDecisionsToARFFFile(String classifiersFileName,
			String rootDirectory) {

		// Only files with the "gz" extension are listed.
		DirectoryTree directoryTree = new DirectoryTree(rootDirectory, "gz");
		String[] classifiers = directoryTree.getFilesAsStrings();
		String[] names = IO.readArrayOfStringsFromFile(classifiersFileName);

		Print.dialog(classifiers.length + " classifiers");

		for (int i = 0; i < classifiers.length; i++) {

			// the file name starts with the (1-based) line number in the
			// classifiers file
			String lineNumber = FileNamesAndDirectories.getFileNameFromPath(
					classifiers[i]);

			// A .gz name without "classifier.gz" gives -1 here, and the substring call below then
			// throws.
			int nindex = lineNumber.indexOf("classifier.gz");

			lineNumber = lineNumber.substring(0, nindex);

			// The line number is 1-based, for example "12classifier.gz" gives "12" and index 11. A
			// prefix that is not all digits throws NumberFormatException, and a number larger than
			// the file's line count fails at names[nlineNumber].
			int nlineNumber = Integer.parseInt(lineNumber) - 1;

			String datasetName = FileNamesAndDirectories.getPathFromFileName(
					classifiers[i]);

			datasetName = FileNamesAndDirectories.replaceAndForceEndingWithSlash(
					datasetName);

			// Drops the trailing character so the text after the last '/' is the name of the
			// directory that holds the model.
			datasetName = datasetName.substring(0, datasetName.length() -
					1);

			nindex = datasetName.lastIndexOf("/");

			// For example ".../data/iris/12classifier.gz" yields "iris", and the test set becomes
			// "iris_test.arff", resolved against the working directory rather than the root
			// directory.
			datasetName = datasetName.substring(nindex + 1);

			Print.dialog(datasetName);

			datasetName += "_test.arff";

			Instances testInstances = null;
			Reader testReader = null;

			// An IOException is reported and the loop goes on, with testInstances still null for
			// this model.
			try {
				testReader = new BufferedReader(new FileReader(datasetName));
				testInstances = new Instances(testReader);
				// The class attribute is taken to be the last one.
				testInstances.setClassIndex(testInstances.numAttributes() - 1);
			} catch (IOException e) {
				e.printStackTrace();
				Print.error("Could not open " + datasetName);
			} finally {
				if (testReader != null) {
					try {
						testReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			System.out.println("Decoding test set with:");
			System.out.println(names[nlineNumber]);

			// The output keeps the model's path and base name with an .arff extension, which is
			// the name tasks 2 and 3 later read.
			String outputFileName = FileNamesAndDirectories.substituteExtension(
					classifiers[i], "arff");

			System.out.println("Writing file: " + outputFileName);

			// Any failure while loading or scoring, including a failed cast, is printed and only
			// this model is skipped.
			try {
				ScoreMultiClassClassifier classifier =
						(ScoreMultiClassClassifier) weka.core.OldWeka
						.readClassifier(classifiers[i]);

				classifier.writeScoresOfBinaryClassifiersToFile(testInstances,
						outputFileName);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} // end for all classifiers

	} // end saveBinaryDecisionsToARFFFile



	/**
	 * Unlike task 1, any exception here propagates and stops the loop at the failing model.
	 */
	public static void getResultsForDecodingMethods(
			String classifiersFileName, String rootDirectory) throws Exception {

		DirectoryTree directoryTree = new DirectoryTree(rootDirectory, "gz");
		String[] classifiers = directoryTree.getFilesAsStrings();
		String[] names = IO.readArrayOfStringsFromFile(classifiersFileName);
		Print.dialog(classifiers.length + " classifiers");

		for (int i = 0; i < classifiers.length; i++) {

			String lineNumber = FileNamesAndDirectories.getFileNameFromPath(classifiers[i]);
			int nindex = lineNumber.indexOf("classifier.gz");
			lineNumber = lineNumber.substring(0, nindex);
			int nlineNumber = Integer.parseInt(lineNumber) - 1;

			// This is the .arff file that task 1 wrote for the same model.
			String testInstancesFileName =
				FileNamesAndDirectories.substituteExtension(classifiers[i], "arff");

			ScoreMultiClassClassifier classifier =
				(ScoreMultiClassClassifier) weka.core.OldWeka
				.readClassifier(classifiers[i]);

			System.out.println("Decoding test set with:");
			System.out.println(names[nlineNumber]);
			System.out.println("File: " + classifiers[i]);

			// Decoding uses the binary scores from that file together with the model's trinary
			// ECOC matrix.
			DecodeMetaFeatures.decode(testInstancesFileName, classifier
					.getTrinaryECOCMatrixReference());

		} // end for all classifiers
	} // end getResultsForDecodingMethods



	/**
	 * Exceptions propagate and stop the loop, as in task 2.
	 */
	public static void countSVMS(
			String classifiersFileName, String rootDirectory) throws Exception {

		DirectoryTree directoryTree = new DirectoryTree(rootDirectory, "gz");
		String[] classifiers = directoryTree.getFilesAsStrings();
		String[] names = IO.readArrayOfStringsFromFile(classifiersFileName);
		Print.dialog(classifiers.length + " classifiers");

		for (int i = 0; i < classifiers.length; i++) {

			String lineNumber = FileNamesAndDirectories.getFileNameFromPath(
					classifiers[i]);

			int nindex = lineNumber.indexOf("classifier.gz");

			lineNumber = lineNumber.substring(0, nindex);

			int nlineNumber = Integer.parseInt(lineNumber) - 1;

			FileNamesAndDirectories.substituteExtension(
					classifiers[i], "arff");

			ScoreMultiClassClassifier classifier =
					(ScoreMultiClassClassifier) weka.core.OldWeka
							.readClassifier(classifiers[i]);

			System.out.println("Decoding test set with:");
			System.out.println(names[nlineNumber]);
			System.out.println("File: " + classifiers[i]);

			// The string holds one whitespace-separated count per binary classifier.
			String svmsString = classifier.numberOfSupportVectorsToString();
			System.out.println(svmsString + " support vectors.");
			
			// get individual svm's
			StringTokenizer stringTokenizer = new StringTokenizer(svmsString);

			// The token count gives the number of binary classifiers, for example "10 20 30" gives
			// 3 entries.
			double[] dcount = new double[stringTokenizer.countTokens()];
			
			int ntotal = 0;

			// store and compute total
			for (int j = 0; j < dcount.length; j++) {
				String s = stringTokenizer.nextToken();
				dcount[j] = Double.parseDouble(s);
				// The total is cast to int after each addition, so any fractional part is dropped
				// as it goes. For "10 20 30" the total is 60.
				ntotal = (int) (ntotal + dcount[j]);
			}

			System.out.println("Total: " + ntotal);

			System.out.println("Mean: " +
					IO.format(Utils.mean(dcount)));

			// For "10 20 30" the mean is 20. Weka's Utils.variance divides by n-1, so this prints
			// sqrt(200/2) = 10.
			System.out.println("Standard deviation: " +
					IO.format(Math.sqrt(Utils.variance(dcount))));

			// This is a separate count from the classifier, reported alongside the per-classifier
			// total.
			System.out.println("Number of distinct support vectors: " +
					classifier.getNumberOfDistinctSupportVectors());

		} // end for all classifiers
	} // end countSVMS




	/**
	 * Finds the model and its test set the same way as task 1, then hands both paths to Weka's
	 * command-line evaluation.
	 */
	public static void getResultsForDefaultDecoding(
			String classifiersFileName, String rootDirectory) {

		DirectoryTree directoryTree = new DirectoryTree(rootDirectory, "gz");
		String[] classifiers = directoryTree.getFilesAsStrings();
		String[] names = IO.readArrayOfStringsFromFile(classifiersFileName);

		Print.dialog(classifiers.length + " classifiers");

		for (int i = 0; i < classifiers.length; i++) {

			String lineNumber = FileNamesAndDirectories.getFileNameFromPath(
					classifiers[i]);

			int nindex = lineNumber.indexOf("classifier.gz");

			lineNumber = lineNumber.substring(0, nindex);

			int nlineNumber = Integer.parseInt(lineNumber) - 1;

			String datasetName = FileNamesAndDirectories.getPathFromFileName(
					classifiers[i]);

			datasetName = FileNamesAndDirectories.replaceAndForceEndingWithSlash(
					datasetName);

			datasetName = datasetName.substring(0, datasetName.length() -
					1);

			nindex = datasetName.lastIndexOf("/");

			datasetName = datasetName.substring(nindex + 1);

			Print.dialog(datasetName);

			datasetName += "_test.arff";

			Instances testInstances = null;
			Reader testReader = null;

			try {
				testReader =
					new BufferedReader(new FileReader(datasetName));
				testInstances = new Instances(testReader);
				testInstances.setClassIndex(testInstances.numAttributes() - 1);
			} catch (IOException e) {
				e.printStackTrace();
				Print.error("Could not open " + datasetName);
			} finally {
				if (testReader != null) {
					try {
						testReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// ZeroR does nothing here: the saved model is loaded with -l and
			// evaluated on the test set given with -T
			String options = "-o -l " + classifiers[i] + " -T " + datasetName;

			System.out.println("Decoding test set with:");
			System.out.println(names[nlineNumber]);
			System.out.println("File: " + classifiers[i]);

			try {
				// Utils.splitOptions splits on spaces outside quotes, so a path that contains a
				// space would break the option list. Failures are printed and only this model is
				// skipped.
				System.out.println(Evaluation.evaluateModel(new ZeroR(),
						Utils.splitOptions(options)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // end for all classifiers
	} // end getResultsForDefaultDecoding


	/**
	 * Exceptions propagate and stop the loop.
	 */
	public static void generateHistograms(String classifiersFileName,
			String rootDirectory) throws Exception {

		DirectoryTree directoryTree = new DirectoryTree(rootDirectory, "gz");
		String[] classifiers = directoryTree.getFilesAsStrings();
		String[] names = IO.readArrayOfStringsFromFile(classifiersFileName);

		for (int i = 0; i < classifiers.length; i++) {

			String lineNumber = FileNamesAndDirectories.getFileNameFromPath(classifiers[i]);
			int nindex = lineNumber.indexOf("classifier.gz");
			lineNumber = lineNumber.substring(0, nindex);
			int nlineNumber = Integer.parseInt(lineNumber) - 1;

			String testInstancesFileName =
				FileNamesAndDirectories.substituteExtension(classifiers[i], "arff");

			ScoreMultiClassClassifier classifier =
				(ScoreMultiClassClassifier) weka.core.OldWeka
				.readClassifier(classifiers[i]);

			System.out.println("Decoding test set with:");
			System.out.println(names[nlineNumber]);
			System.out.println("File: " + classifiers[i]);

			// The decoding method is fixed at 2 for every model.
			int ndecodingMethod = 2;

			DecodeMetaFeatures.histogram(testInstancesFileName,
					classifier.getTrinaryECOCMatrixReference(),
					ndecodingMethod);

			// Calls IO.pause after each model's histogram, before loading the next classifier.
			IO.pause();

		} // end for all classifiers
	} // end generateHistograms

} // end TestSavedClassifiers
