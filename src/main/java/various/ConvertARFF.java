/*
 * Reads a training ARFF file and an optional test file, treats the last attribute as the class,
 * replaces missing values, turns nominal inputs into binary ones when there are any, and can
 * normalize or standardize the data. It then writes the result in one or all of several SVM text
 * formats, or as an ASCII matrix. The filters are fitted once on the training data and then reused
 * on the test data, so both sets get the same replacements, encodings and scaling. writeToFiles
 * names each output by swapping the input's extension and sends the data to one writer per format.
 * isBinary, taken from the training set, decides whether class 0 is written as -1 and whether
 * SVMLight output is written at all.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedWriter;
import java.io.IOException;

import weka.classifiers.SVM;
import weka.core.Instance;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.NominalToBinaryFilter;
import weka.filters.NormalizationFilter;
import weka.filters.ReplaceMissingValuesFilter;
import weka.filters.StandardizeFilter;

/**
 * Converts .arff files to the SVMLight, SVMTorch or SvmFu formats, or to an
 * ASCII matrix. <br>
 * In the input file, the class is assumed to be specified last.
 */
public class ConvertARFF {

	/**
	 * Replaces missing values, converts nominal attributes to binary ones and
	 * optionally normalizes the data before writing it. The filters are set up
	 * with the training set and then applied unchanged to the test set.
	 */
	public static void main(String[] args) throws Exception {
		// Three arguments mean a training set only; four add a test file before the format name.
		if (args.length != 3 && args.length != 4) {
			Print.dialog("USAGE 1 - When using training and test sets:");
			Print.dialog("<normalization mode> <arff train input file> <arff test input file> <light | torch | fu | all | txt>");
			Print.dialog("<normalization mode> = 0 - no normalization, 1 - to [0,1] based on min and max, 2 - to 0-mean and 1-variance");
			Print.dialog("Using option light, torch or fu converts the arff file to SVMLight, SVMTorch or SvmFu, respectively.");
			Print.dialog("If 'all' then writes the three formats but txt (light supports only binary problems), substituting arff by the proper extension.");
			Print.dialog("\n\nUSAGE 2 - When using only a training set (note that cross-validation should be done with normalized data):");
			Print.dialog("<normalization mode> <arff train input file> <light | torch | fu | all | txt>");
			System.exit(1);
		}
		// A non-integer argument makes parseInt throw before the range check below is reached.
		int normalizationMode = Integer.parseInt(args[0]);
		if (normalizationMode < 0 || normalizationMode > 2) {
			Print.error("<normalization mode> must be = 0 - no normalization, 1 - to [0,1] based on min and max, 2 - to G(0,1) based on mean and std");
			System.exit(1);
		}
		String inputTrainFile = args[1];
		String extension = null;
		String inputTestFile = null;
		// The format name is the last argument either way; it is trimmed and lowercased so that
		// input such as " ALL" still matches.
		if (args.length == 4) {
			inputTestFile = args[2];
			extension = args[3].trim().toLowerCase();
		} else
			extension = args[2].trim().toLowerCase();

		boolean writeAllFormats = false;
		if (extension.equals("all"))
			writeAllFormats = true;

		// The reader is closed in the finally block even when ARFF parsing throws.
		java.io.BufferedReader trainReader = new java.io.BufferedReader(new java.io.FileReader(inputTrainFile));
		Instances insts;
		try {
			insts = new Instances(trainReader);
		} finally {
			trainReader.close();
		}
		insts.setClassIndex(insts.numAttributes() - 1);
		ReplaceMissingValuesFilter replaceMissingValuesFilter = new ReplaceMissingValuesFilter();
		// setInputFormat must come before useFilter; the replacement values are learned here from
		// the training instances and kept for the test set.
		replaceMissingValuesFilter.setInputFormat(insts);
		insts = Filter.useFilter(insts, replaceMissingValuesFilter);

		// Convert nominal attributes into numeric attributes
		// Apply NominalToBinaryFilter
		boolean onlyNumeric = true;
		// The class attribute is skipped, so a nominal class alone does not trigger binary
		// conversion; the scan stops at the first non-numeric input attribute.
		for (int i = 0; i < insts.numAttributes(); i++)
			if (i != insts.classIndex())
				if (!insts.attribute(i).isNumeric()) {
					onlyNumeric = false;
					break;
				}

		// This stays null when all inputs are numeric; the test path checks onlyNumeric before
		// using it.
		NominalToBinaryFilter nominalToBinary = null;
		if (!onlyNumeric) {
			nominalToBinary = new NominalToBinaryFilter();
			nominalToBinary.setInputFormat(insts);
			insts = Filter.useFilter(insts, nominalToBinary);
		}
		// Mode 0 leaves filter null, so no scaling step runs on either set.
		Filter filter = null;
		if (normalizationMode == 1)
			filter = new NormalizationFilter();
		else if (normalizationMode == 2)
			filter = new StandardizeFilter();

		if (filter != null) {
			// The filter is fitted after binary conversion, so the newly created binary columns
			// are part of its input.
			filter.setInputFormat(insts);
			insts = Filter.useFilter(insts, filter);
		}

		// The class count comes from the training set and is reused unchanged for the test set;
		// for example, a class declared as {a,b} gives true.
		boolean isBinary = false;
		if (insts.numClasses() == 2)
			isBinary = true;
		
		writeToFiles(inputTrainFile, insts, writeAllFormats, isBinary, extension);
		
		// The test set is passed through the already-fitted filters with no new setInputFormat
		// call, so its own statistics never change the scaling; its attributes must match the
		// training header.
		if (inputTestFile != null){
			java.io.BufferedReader testReader = new java.io.BufferedReader(new java.io.FileReader(inputTestFile));
			try {
				insts = new Instances(testReader);
			} finally {
				testReader.close();
			}
			insts.setClassIndex(insts.numAttributes() - 1);
			insts = Filter.useFilter(insts,replaceMissingValuesFilter);
			if(!onlyNumeric)
				insts = Filter.useFilter(insts,nominalToBinary);
			if(filter != null)
				insts = Filter.useFilter(insts,filter);
			writeToFiles(inputTestFile, insts, writeAllFormats, isBinary, extension);
		}
		
	}

	private static void writeToFiles(String inputFile, Instances insts, boolean writeAllFormats, boolean isBinary, String extension) throws IOException{
		String outputFileName = null;
		// 'all' writes the fu, torch and light files but not txt; the light writer prints an error
		// and writes nothing when the problem is not binary.
		if (writeAllFormats) {
			outputFileName = FileNamesAndDirectories.substituteExtension(
					inputFile, "fu");
			writeInSvmFuFormat(insts, outputFileName, isBinary);

			outputFileName = FileNamesAndDirectories.substituteExtension(
					inputFile, "torch");
			writeInSVMTorchFormat(insts, outputFileName, isBinary);

			outputFileName = FileNamesAndDirectories.substituteExtension(
					inputFile, "light");
			writeInSVMLightFormat(insts, outputFileName, isBinary);

		} else {
			// The format name becomes the output extension, so train.arff with "torch" is written
			// next to it with the torch extension.
			outputFileName = FileNamesAndDirectories.substituteExtension(
					inputFile, extension);
			if (extension.equals("fu"))
				writeInSvmFuFormat(insts, outputFileName, isBinary);
			else if (extension.equals("torch"))
				writeInSVMTorchFormat(insts, outputFileName, isBinary);
			else if (extension.equals("light"))
				writeInSVMLightFormat(insts, outputFileName, isBinary);
			else if (extension.equals("txt"))
				writeAsTippingMatlabCode(outputFileName, insts);
			else
				End
						.throwError("Unsupported extension " + extension);
		}
	}
	
	
	/**
	 * Writes a header made of the instance count and the input attribute count, on separate lines,
	 * followed by one row per instance: space-separated inputs, then the integer class.
	 */
	private static void writeInSvmFuFormat(Instances insts,
			String outputFile, boolean isBinary) throws IOException {

		Print.dialog("Writing " + outputFile);
		BufferedWriter bufferedWriter = IO.openBufferedWriter(outputFile);
		int numAttributes = insts.numAttributes();
		int numInstances = insts.numInstances();

		bufferedWriter.write(numInstances + IO.m_NEW_LINE + (numAttributes - 1));
		bufferedWriter.newLine();

		for (int i = 0; i < numInstances; i++) {
			Instance inst = insts.instance(i);
			// The last element of the array is treated as the class, matching the class index set
			// to the last attribute.
			float[] data = weka.core.OldWeka.toFloatArray(inst);
			for (int j = 0; j < data.length - 1; j++)
				bufferedWriter.write(data[j] + " ");
			// The cast truncates the class index; for binary problems index 0 becomes -1, giving
			// labels -1 and 1, while multi-class labels stay 0..k-1.
			int classValue = (int) data[data.length - 1];
			if (isBinary && classValue == 0)
				classValue = -1;
			bufferedWriter.write("" + classValue);
			bufferedWriter.newLine();
		}

		IO.closeBufferedWriter(bufferedWriter);

	}

	private static void writeInSVMTorchFormat(Instances insts,
			String outputFile, boolean isBinary) throws IOException {
		Print.dialog("Writing " + outputFile);
		// The output format is left entirely to SVM.writeInSVMTorchFormat; only the progress
		// message is printed here.
		SVM.writeInSVMTorchFormat(insts, outputFile, isBinary);
	}

	private static void writeInSVMLightFormat(Instances insts,
			String outputFile, boolean isBinary) throws IOException {
		// Returning early means 'all' on a multi-class set produces only the fu and torch files.
		if (!isBinary) {
			Print.error("Could not write " + outputFile
					+ " because SVMLight supports only binary problems");
			return;
		}
		Print.dialog("Writing " + outputFile);
		BufferedWriter bufferedWriter = IO.openBufferedWriter(outputFile);
		insts.numAttributes();
		int numInstances = insts.numInstances();

		for (int i = 0; i < numInstances; i++) {
			Instance inst = insts.instance(i);
			float[] data = weka.core.OldWeka.toFloatArray(inst);
			// Each row is the label followed by 1-based index:value pairs, with every feature
			// written including zeros; for example, data {0.5, 2.0, 0} gives "-1 1:0.5 2:2.0".
			int classValue = (int) data[data.length - 1];
			if (isBinary && classValue == 0)
				classValue = -1;
			bufferedWriter.write("" + classValue);
			for (int j = 0; j < data.length - 1; j++)
				bufferedWriter.write(" " + (j + 1) + ":" + data[j]);
			bufferedWriter.newLine();
		}
		IO.closeBufferedWriter(bufferedWriter);
	}

	/**
	 * Writes the instances (attributes and label) as a matrix to a file in
	 * ASCII format.
	 */
	public static void writeAsTippingMatlabCode(String fileName, Instances instances) {
		// Each matrix row is the full float array, class included, with the class left as its raw
		// index (no -1 mapping).
		Print.dialog("Writing " + fileName);
		int N = instances.numInstances();
		float[][] instancesWithLabels = new float[N][];
		for (int i = 0; i < N; i++) {
			Instance instance = instances.instance(i);
			float[] x = weka.core.OldWeka.toFloatArray(instance);
			instancesWithLabels[i] = x;
		}

		IO.writeMatrixtoASCIIFile(fileName, instancesWithLabels);
	}
}
