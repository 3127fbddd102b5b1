/*
 * Provides two routines for feature files. organize, the one main runs, merges the single-pattern
 * .FEA files of each fault category into one file per category and then writes a label table
 * naming the categories in the same order. bin2fea, which main does not call, wraps each binary
 * matrix file in its own single-pattern .FEA file. Both routines build a SetOfPatterns, which
 * needs a PatternGenerator: organize takes it from the first file read in each category, while
 * bin2fea builds one from the first file's parameter count and requires every later file to match
 * it.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Matrix;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.SetOfPatterns;

/**
 * Converts Amazon TP binary files to the .FEA format and gathers them per
 * category.
 */
public class ConvertAmazonTPToFEA{

	public static void main(String[] args){
		// Only organize runs; bin2fea needs its own entry point.
		organize(args);
	}

	/**
	 * Gathers all utterances of each category into one file.
	 */
	public static void organize(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: <root directory>");
			System.exit(1);
		}
		
		// The position of each category in this array becomes both the numeric prefix of its
		// output file and its entry index in the label table.
		final String[] faults = {"AG", "BG", "CG", "AB", "AC", "BC", "ABC", "ABG", "ACG", "BCG", "ABCG"}; 

		String inputDir = args[0];
		// The root path is forced to end with a slash so that category subdirectory names and
		// output names can be appended directly.
		inputDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(inputDir);
		PatternGenerator patternGenerator = null;
		for(int i = 0; i < faults.length; i++){
			// Each category is read from a lowercased subdirectory, for example "ab" for AB.
			String dir = inputDir + faults[i].toLowerCase();
			System.out.print("Processing directory " + dir + " ");
			DirectoryTree directoryTree = new DirectoryTree(dir, "FEA");
			String[] files = directoryTree.getFilesAsStrings();
			// One empty category ends the whole run; files already written for earlier categories
			// remain on disk.
			if (files == null || files.length < 1) {
				System.err.println("No files under " + dir);
				System.exit(1);
			}

			SetOfPatterns allSetOfPatterns = null;
			for (int j = 0; j < files.length; j++) {
				SetOfPatterns setOfPatterns = new SetOfPatterns(files[j]);
				// The generator is taken from the first file of each category and replaced for the
				// next category, so files within one category are assumed to share it.
				if (j == 0) {
					patternGenerator = setOfPatterns.getPatternGenerator();
					allSetOfPatterns = new SetOfPatterns(patternGenerator);
				}
				// Each file has only one pattern
				allSetOfPatterns.addPattern(setOfPatterns.getPattern(0));
			}

			// For example, i = 3 (AB) gives the root directory plus "3_ab.FEA".
			String outputFile = inputDir + i + "_" + faults[i].toLowerCase() + "." + "FEA";
			allSetOfPatterns.writeToFile(outputFile);
			System.out.println(
					allSetOfPatterns.getNumberOfPatterns() +
					" patterns written to " + outputFile);
		}

		// Table of labels used for scoring: one entry per category
		String header = "TableOfLabels.Type = GENERIC" + IO.m_NEW_LINE;
		// The entry count and indices match the faults array, so Entry_3 = ab lines up with the
		// file 3_ab.FEA.
		header += "TableOfLabels.nnumberOfEntries = " + faults.length + IO.m_NEW_LINE;
		for(int i = 0; i < faults.length ; i++) header += "TableOfLabels.Entry_" + i + " = " + faults[i].toLowerCase() + IO.m_NEW_LINE;
		header += "END_OF_HEADER" + IO.m_NEW_LINE;

		IO.writeStringToFile(inputDir + "tableForScoring.TBL",header);
	}

	/**
	 * Expects a directory and an extension; every matching file becomes one pattern, written to
	 * its own .FEA file.
	 */
	public static void bin2fea(String[] args) {
		if (args.length != 2) {
			System.out
			.println("Usage: <root directory with input file> <input files extension>");
			System.exit(1);
		}
		String dir = args[0];
		String ext = args[1];
		DirectoryTree directoryTree = new DirectoryTree(dir, ext);
		String[] fileNames = directoryTree.getFilesAsStrings();
		double[][] dparameters;
		PatternGenerator patternGenerator = null;
		for (int i = 0; i < fileNames.length; i++) {
			dparameters = IO.readMatrixFromBinFile(fileNames[i]);
			// The matrix is transposed before it becomes a Pattern, and the parameter count is
			// read from the transposed result.
			Pattern pattern = new Pattern(Matrix.transpose(dparameters));
			int numberOfParametersPerFrame = pattern.getNumOfParametersPerFrame();
			// The first file fixes the parameter count under the name "AmazonTP"; any later file
			// with a different count ends the run, leaving earlier outputs written.
			if (i == 0) {
				patternGenerator = new EmptyPatternGenerator(numberOfParametersPerFrame,"AmazonTP");
			} else if (numberOfParametersPerFrame != patternGenerator
					.getNumberOfParameters()) {
				System.err
				.println("Error: numberOfParametersPerFrame != patternGenerator.getNumberOfParameters(): " + 
						numberOfParametersPerFrame + " != " + patternGenerator.getNumberOfParameters());
				System.exit(1);
			}
			SetOfPatterns setOfPatterns = new SetOfPatterns(patternGenerator);
			setOfPatterns.addPattern(pattern);
			// The extension is appended rather than substituted, so x.bin becomes x.bin.FEA.
			String outputFileName = fileNames[i] + "." + "FEA";
			setOfPatterns
			.writeToFile(outputFileName);
			System.out.println("Wrote " + outputFileName);
		}
		System.out.println(fileNames.length + " files processed.");
	}

}
