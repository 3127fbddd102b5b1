package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/** A set of methods to generate the files used to plot F1 x F2 classification regions in Matlab,
 * plus some helpers to convert ARFF files.
 */
public class WriteARFF {

	/**
	 * Directory where Matlab is switched to before nooverlap is run.
	 */
	private static final String m_matlabDirectory = "g:/f1f2simuls";
	private static int m_nnumberOfGridPoints;
	private static String m_train;
	private static String m_test;
	private static String m_classifier;
	/**
	 * Every classifier run is a separate JVM started with this command and heap limit.
	 */
	private static String m_prefix = "java -Xmx256M";


	public static void main(final String[] args) {
		if (args.length != 5) {
			Print.dialog("Usage: <option> <tr.arff> <te.arff> <number of grid points> < file with classifier>");
			Print.dialog("java various.WriteARFF 0 tr.arff te.arff 10 naivebayes.txt");
			Print.dialog("option: 0- run all steps, option > 0 runs individual steps, see source");
			Print.dialog("\nExample of 'file with classifier' (second line has options):");
			Print.dialog("weka.classifiers.ScoreMultiClassClassifier");
			Print.dialog("-D 4 -E 0 -W weka.classifiers.SMO -- -K 0 -E 4 -O");
			Print.dialog("to generate a plot F1 x F2 in Matlab\n" +
					"1- generateGrid() generate gridN.arff\n" +
					"2- arffToMatlab() convert tr.arff and te.arff to tr.txt and te.txt\n" +
					"3- Train a classifier with run.bat and write outgridN.txt (and decoded.txt (used by .m scripts))\n" +
					"4- convertGridToMatlabFormat() converts outgridN.txt to matlaboutgridN.txt\n" +
					"5- use nooverlap.m or other .m to visualize");
			System.exit(1);
		}

		// Option 0 runs every step. 1 to 4 run a single step, and 3 and 4 need the files of the
		// earlier steps.
		int noption = Integer.parseInt(args[0]);
		m_train = args[1];
		m_test = args[2];
		m_nnumberOfGridPoints = Integer.parseInt(args[3]);
		Print.dialog("Current number of grid points = " + m_nnumberOfGridPoints);
		String options = null;
		// First line of the file is the classifier class. The optional second line holds its
		// options.
		String[] temp = IO.readArrayOfStringsFromFile(args[4]);
		m_classifier = temp[0];
		if (temp.length == 1) options = "";
		else options = temp[1];

		switch (noption) {
			case 0:
				Print.dialog("Classifier: " + m_classifier + " " + options);
				runAllSteps(m_classifier, options);
				// Only the full run drives Matlab, after all input files exist.
				MatlabInterfacer.sendCommand("cd " + m_matlabDirectory);
				MatlabInterfacer.sendCommand("nooverlap(" + m_nnumberOfGridPoints + ");");

				break;
			case 1: generateGrid(m_nnumberOfGridPoints);
				break;
			case 2: arffToMatlab(m_train);
				break;
			case 3: runBatch(m_classifier, options);
				break;
			case 4: convertGridToMatlabFormat();
				break;
			default: Print.error("Invalid option "+noption);
				System.exit(1);
		}

		System.exit(0);
	}


	/**
	 * @param classifier a weka classifier class
	 * @param options options for the classifier
	 */
	private static void runAllSteps(final String classifier, final String options) {
		// The order matters. runBatch needs gridN.arff, and convertGridToMatlabFormat reads the
		// outgridN.txt written by runBatch.
		Print.dialog("generateGrid");
		generateGrid(m_nnumberOfGridPoints);

		Print.dialog("arffToMatlab");
		// Option 2 converts only the training file, while the full run also converts the test
		// file.
		arffToMatlab(m_train);
		arffToMatlab(m_test);

		Print.dialog("run classifier twice");
		runBatch(classifier, options);


		Print.dialog("convertGridToMatlabFormat");
		convertGridToMatlabFormat();

	}

	/**
	 * Runs the classifier on the grid (output in outgridN.txt) and on the test set (output in decoded.txt).
	 * Example:
java -Xmx256M weka.classifiers.ScoreMultiClassClassifier -t training.arff -T test.arff -p 0 -D 4 -E 0 -W weka.classifiers.SMO -- -K 0 -E 4 -O
	 */
	private static void runBatch(final String classifier, final String options) {
		// Options go last, so anything after "--" in them stays after -t, -T and -p. Both runs
		// train on m_train.
		String command =
			m_prefix
			+ " "
			+ classifier
			+ " -t " + m_train
			+ " -T " + "grid"+m_nnumberOfGridPoints+".arff"
			+ " -p 0" + " " + options;

		Print.dialog(command);

		// The first run scores the grid and its output goes to outgridN.txt. The second scores the
		// test set into decoded.txt.
		new RunExternalProgram(
				command,
				false,
				false,
				true,
				"outgrid"+m_nnumberOfGridPoints+".txt", false, false, false);

		command =
			m_prefix
			+ " "
			+ classifier
			+ " -t " + m_train
			+ " -T " + m_test
			+ " -p 0" + " " + options;

		Print.dialog(command);

		new RunExternalProgram(
				command,
				false,
				false,
				true,
				"decoded.txt", false, false, false);

	}

	/**
	 * Reads the predictions in outgridN.txt and writes, one per line, the 1-based index
	 * of the vowel in the second column to matlabgridN.txt. Stops at the first blank line.
	 */
	private static void convertGridToMatlabFormat() {
		String inFileName  = "outgrid"+m_nnumberOfGridPoints+".txt";
		String outFileName = "matlabgrid"+m_nnumberOfGridPoints+".txt";

		// Same order as the vowel attribute in generateGrid, so IY is written as 1 and ER as 10.
		String[] vowels = {"IY", "IH", "EH", "AE", "AH", "AA", "AO", "UH", "UW", "ER"};
		String[][] table = new String[10][1];
		for (int i = 0; i < table.length; i++) {
			table[i][0] = vowels[i];
		}
		TableOfLabels tableOfLabels = new TableOfLabels(table);

		BufferedReader bufferedReader = IO.openBufferedReader(inFileName);
		BufferedWriter bufferedWriter = IO.openBufferedWriter(outFileName);

		int it = 0;
		String s = null;
		try {
			while (true) {
				s = bufferedReader.readLine();
				if (s == null || s.trim().equals("")) break;
				IO.showCounter(it++);
				StringTokenizer stringTokenizer = new StringTokenizer(s);
				// A line with fewer than two tokens is reported, then nextToken throws and the
				// catch below exits.
				if (stringTokenizer.countTokens() < 2) {
					Print.dialog("Error " + s);
				}
				// The first column is skipped and the second holds the vowel label.
				stringTokenizer.nextToken();
				String vowel = stringTokenizer.nextToken();
				int ndx = tableOfLabels.getEntry(vowel) + 1;
				bufferedWriter.write("" + ndx);
				bufferedWriter.newLine();
			}
			bufferedReader.close();
		}
		catch (Exception ex) {
			Print.dialog(it + " " + s);
			ex.printStackTrace();
			System.exit(1);
		}
		IO.closeBufferedWriter(bufferedWriter);


		try {
			bufferedReader.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	Generate a grid for simulations, with the header:

	@relation PetersonBarneyF1F2_train
	@attribute F1 real
	@attribute F2 real
	@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}
	@data
	 */
	public static void generateGrid(final int n) {
		try {
			BufferedWriter bufferedWriter = IO.openBufferedWriter("grid"+n+".arff");

			bufferedWriter.write("@relation PetersonBarneyF1F2_train" + IO.m_NEW_LINE);
			bufferedWriter.write("@attribute F1 real" + IO.m_NEW_LINE);
			bufferedWriter.write("@attribute F2 real" + IO.m_NEW_LINE);
			bufferedWriter.write("@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}" + IO.m_NEW_LINE);
			bufferedWriter.write("@data" + IO.m_NEW_LINE);

			// The grid spans F1 from 0 to 1400 and F2 from 500 to 4000.
			final double f1min = 0;
			final double f1max = 1400;

			final double f2min = 500;
			final double f2max = 4000;

			// The grid has n * n points, written F1 ascending in the outer loop and F2 descending
			// in the inner loop.
			int n2 = n * n;

			// n must be at least 2. For n = 10, deltaf1 = 1400 / 9 ≈ 155.6 and deltaf2 = 3500 / 9
			// ≈ 388.9. For n = 1 the steps are infinite and 0 * Infinity gives NaN.
			double deltaf1 = (f1max - f1min) / (n - 1);
			double deltaf2 = (f2max - f2min) / (n - 1);

			for (int i = 0 ; i < n; i++) {
				double f1 = f1min + i * deltaf1;
				for (int j = 0; j < n; j++) {
					double f2 = f2max - j * deltaf2;
					// Every point gets the label ER only so the row fits the nominal attribute.
					// Its class comes from the classifier.
					bufferedWriter.write(f1 + "," + f2 + "," + "ER" + IO.m_NEW_LINE);
				}
			}

			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

	}


	/**
	
	Read the verified Peterson-Barney data file
	and print data like this:
	
	@relation PetersonBarneyF0Formants

	@attribute F1 real
	@attribute F2 real
	@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}

	@data

	F1, F2, vowel
	 */
	public static void pbvowel(final String[] args) {
		String fileName = "G:/databases/formants/PetersonBarney/verified_pb.data.txt";

		Print.dialog("@relation PetersonBarneyF0Formants\n\n"
		);
		Print.dialog(
			"@attribute F1 real"
			);
		Print.dialog(
			"@attribute F2 real"
			);
		Print.dialog(
			"@attribute vowel {IY,IH,EH,AE,AH,AA,AO,UH,UW,ER}"
			);
		Print.dialog("\n@data");

		Vector data = IO.readVectorOfStringsFromFile(fileName);

		String[] tokens = new String[8];
		String[] gender_age = {"male", "female", "child"};

		for (int i = 0; i < data.size(); i++) {
			String line = (String) data.elementAt(i);
			StringTokenizer stringTokenizer = new StringTokenizer(line);

			// Every line must have exactly 8 whitespace-separated tokens, otherwise End.throwError
			// is called.
			if (stringTokenizer.countTokens() != 8) {
				End.throwError("SIFU " + line);
			}
			for (int j = 0; j < 8; j++) {
				tokens[j] = stringTokenizer.nextToken();
			}//for j

			String confidence = "high";
			String vowel = tokens[3];
			// A leading * marks low confidence, and such records are not printed.
			if (tokens[3].startsWith("*")) {
				confidence = "low";
				vowel = vowel.substring(1); // remove *
			}
			else {
				// Token 0 must be 1, 2 or 3, or the array index throws.
				String g_a = gender_age[Integer.parseInt(tokens[0]) - 1];

				System.out.println(
					noDot(tokens[5])
					+ ", " +
					noDot(tokens[6])
					+ ", " +
					vowel
				);

			}
		}//for i
	}

	// Removes the last character (a trailing dot): 234. => 234
	private static String noDot(final String in) {
		// Drops the last character whether or not it is a dot, and throws on an empty string.
		return in.substring(0, in.length() - 1);
	}

	/**
	Reads a file like isolet_train.arff and prints it with the
	numeric class (1 to 26) of each record replaced by a letter (A to Z).
	 */
	public static void makeISOLETWithLetters(final String[] args) {
		String[] table = {
			"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z"
		};

		String file = args[0];

		BufferedReader br = IO.openBufferedReader(file);

		try {

			String s;

			// Print the first lines
			while ((s = br.readLine()) != null) {
				s = s.trim();
				Print.dialog(s);
				// Read @data
				if (s.startsWith("@data")) break;
			}

			// Only rows with exactly 618 comma-separated tokens (617 features plus the class) are
			// printed. All other lines are dropped.
			while ((s = br.readLine()) != null) {
				StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
				if (stringTokenizer.countTokens() == 618) {
					for (int i = 0; i < 617; i++) {
						String t = stringTokenizer.nextToken().trim();
						System.out.print(t+",");
					}
					int n = Integer.parseInt(stringTokenizer.nextToken().trim());

					if (n < 1 || n > 26) {
						End.throwError(n + " sifu");
					}
					// Class 1 becomes A and 26 becomes Z.
					System.out.print(table[n - 1]+IO.m_NEW_LINE);
				}
			}//while
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}


	/**
	Read a file like isolet_test.arff
	and create a file with @relation ISOLET_E-set_test
	with only E-set records.
	 */
	public static void makeISOLET_Eset(final String[] args) {
		String[][] esetTable = {
			{"B"}, {"C"}, {"D"}, {"E"}, {"G"},
			{"P"}, {"T"}, {"V"}, {"Z"}
		};

		TableOfLabels table = new TableOfLabels(esetTable);

		String file = args[0];

		BufferedReader br = IO.openBufferedReader(file);

		try {

			String s;

			// Print the first lines
			while ((s = br.readLine()) != null) {
				s = s.trim();
				// change relation and last attribute
				if (s.equals("@attribute label {A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z}")) {
					Print.dialog("@attribute label {B,C,D,E,G,P,T,V,Z}");
				}
				else if (s.equals("@relation ISOLET_test")) {
					Print.dialog("@relation ISOLET_E-set_test");
				}
				else if (s.equals("@relation ISOLET_train")) {
					Print.dialog("@relation ISOLET_E-set_train");
				}
				else {
					Print.dialog(s);
				}
				// Read @data
				if (s.startsWith("@data")) break;
			}

			// Now process the data part
			while ((s = br.readLine()) != null) {
				StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
				if (stringTokenizer.countTokens() == 618) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < 617; i++) {
						String t = stringTokenizer.nextToken().trim();
						sb.append(t + ",");
					}
					String label = stringTokenizer.nextToken().trim();
					// Rows whose letter is outside the E-set are dropped.
					if (table.isLabelInTable(label)) {
						sb.append(label);
						Print.dialog(sb.toString());
					}
				}
			}//while
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Prints the header of an ARFF file with 26 classes and 617 attributes (ISOLET).
	 */
	public static void mainISOLET(final String[] args) {

		final int nTokenTotal = 618;
		final int nnumberOfPossibleClasses = 26;

		Print.dialog("@relation ISOLET\n\n");

		// Writes feature_1 to feature_617. The class attribute then lists 1 to 26.
		for (int i = 0; i < (nTokenTotal - 1); i++) {
			Print.dialog("@attribute feature_" + (i + 1) + " real");
		}

		System.out.print("@attribute label {1");

		for (int i = 2; i < (nnumberOfPossibleClasses + 1); i++) {
			System.out.print("," + i);
		}
		System.out.print("}\n\n@data\n");
	}

	/**
	Reads isolet_train.arff.txt and writes tt.txt with each line trimmed
	and its last dot removed, if the line ends with a dot.
	 */
	public static void cleanLastDots(final String[] args) {
		BufferedReader br = IO.openBufferedReader("isolet_train.arff.txt");
		BufferedWriter bw = IO.openBufferedWriter("tt.txt");
		String s = null;
		try {
			while ((s = br.readLine()) != null) {
				s = s.trim();

				// remove last dot
				if (s.endsWith(".")) s = s.substring(0, s.length() - 1);

				bw.write(s);
				bw.newLine();

			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		IO.closeBufferedWriter(bw);
	}

	private static void arffToMatlab(final String in) {
		// Output has the same name as the input with extension txt, e.g. tr.arff gives tr.txt.
		String out = FileNamesAndDirectories.substituteExtension(in, "txt");
		String[] strs = IO.readArrayOfStringsFromFile(in);

		try {
			BufferedWriter bufferedWriter = IO.openBufferedWriter(out);

			int nline = 0;

			// Go to @data
			while (!strs[nline].equalsIgnoreCase("@data")) {
				nline++;
			}

			// Now print the lines after @data, skipping empty lines
			// Also change comma (,) to whitespace
			for (int i = nline + 1; i < strs.length; i++) {
				if (!strs[i].trim().equals("")) {
					// Commas become spaces so the columns are separated by whitespace.
					bufferedWriter.write(strs[i].replace(',', ' ') + IO.m_NEW_LINE);
				}
			}

			bufferedWriter.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}

}
