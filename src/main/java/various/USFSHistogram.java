/*
 * Reads one score file line by line and splits each occurrence into a train or test group, using
 * the file name found in the first token, and into a month. It keeps a count, a running sum, a
 * minimum and a maximum per group and month in parallel 2x12 arrays, where row 0 is train and row
 * 1 is test. Each score is also appended to its group's month file. After the pass it closes the
 * 24 writers, turns sums into averages and prints all statistics along with the file names holding
 * each extreme.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedWriter;
import java.io.FileWriter;

/** Collects per-month score statistics (average, min, max) for the train and test files,
 * and writes the scores of each month to month_trainN.txt and month_testN.txt.
 */
public class USFSHistogram {

	public static void main(final String[] args) throws Exception {
		 String file = "g:/usfs/usfs_features/sbe_features/pre_phase_01.txt";

		 String[] lines = IO.readArrayOfStringsFromFile(file);

		 // Index order is [group][month]: group 0 is train, 1 is test, and month 0..11 is the
		 // calendar month minus one.
		 int[][] nallMonths = new int[2][12];
		 double[][] dscores = new double[2][12];

		 double[][] dminScores = new double[2][12];
		 double[][] dmaxScores = new double[2][12];

		 String[][] minScores = new String[2][12];
		 String[][] maxScores = new String[2][12];

		 BufferedWriter[][] bws = new BufferedWriter[2][12];

		 for (int i = 0; i < 12; i++) {
		 	// Sentinels make the first score of a month always replace them; -Double.MAX_VALUE is
		 	// used because Double.MIN_VALUE is the smallest positive double, not the most
		 	// negative.
		 	dminScores[0][i] = Double.MAX_VALUE;
		 	dmaxScores[0][i] = -Double.MAX_VALUE;
		 	bws[0][i] = new BufferedWriter(new FileWriter("month_train" + (i + 1) + ".txt"));
		 }
		 for (int i = 0; i < 12; i++) {
			dminScores[1][i] = Double.MAX_VALUE;
			dmaxScores[1][i] = -Double.MAX_VALUE;
			bws[1][i] = new BufferedWriter(new FileWriter("month_test" + (i + 1) + ".txt"));
		}



		 int ntotalOccurrences = 0;
		 int ntrainingSet = 0;
		 for (int i = 0; i < lines.length; i++) {
			String[] tokens = FormatUSFSData.parse(lines[i]);

			// filter blank lines
			if (tokens[0].trim().equals("")) continue;

			String fileName = tokens[0];
			fileName = FileNamesAndDirectories.getFileNameFromPath(fileName);

			// Train or test occurrence?
			boolean oisInTrainingSet = FormatUSFSData.isInTrainingSet(fileName);
			if (oisInTrainingSet) {
				ntrainingSet++;
			}

			// For a month of 3 the index is 2; a month outside 1..12 makes the array accesses
			// below throw ArrayIndexOutOfBoundsException.
			int nmonth = FormatUSFSData.getMonth(fileName) - 1;
			// A non-numeric second token throws NumberFormatException and ends the run.
			double score = Double.parseDouble(tokens[1]);

			if (oisInTrainingSet) {
				nallMonths[0][nmonth]++;
				dscores[0][nmonth] += score;
				bws[0][nmonth].write("" + score);
				bws[0][nmonth].newLine();
				// Strict comparisons keep the first file seen when scores tie.
				if (score < dminScores[0][nmonth]) {
					dminScores[0][nmonth] = score;
					minScores[0][nmonth] = fileName + " " + score;
				}
				if (score > dmaxScores[0][nmonth]) {
					dmaxScores[0][nmonth] = score;
					maxScores[0][nmonth] = fileName + " " + score;
				}
			}
			else {
				nallMonths[1][nmonth]++;
				dscores[1][nmonth] += score;
				bws[1][nmonth].write("" + score);
				bws[1][nmonth].newLine();
				if (score < dminScores[1][nmonth]) {
					dminScores[1][nmonth] = score;
					minScores[1][nmonth] = fileName + " " + score;
				}
				if (score > dmaxScores[1][nmonth]) {
					dmaxScores[1][nmonth] = score;
					maxScores[1][nmonth] = fileName + " " + score;
				}
			}
			ntotalOccurrences++;
		 }//for lines

		 // Closing flushes each month file. Sums become means, so a sum of 6.0 over 3 occurrences
		 // gives 2.0; empty months keep a mean of 0 and have their sentinels reset to 0 so the
		 // printout shows 0 instead of ±Double.MAX_VALUE.
		 for (int i = 0; i < dscores[0].length; i++) {
		 	bws[0][i].close();
			if (nallMonths[0][i] > 0) {
		 		dscores[0][i] /= nallMonths[0][i];
			}
			else {
				dminScores[0][i] = 0;
				dmaxScores[0][i] = 0;
			}
		 }

		for (int i = 0; i < dscores[1].length; i++) {
			bws[1][i].close();
			if (nallMonths[1][i] > 0) {
				dscores[1][i] /= nallMonths[1][i];
			}
			else {
				dminScores[1][i] = 0;
				dmaxScores[1][i] = 0;
			}
		}

		 Print.dialog("# training set = " + ntrainingSet);
		 // The test count is derived, since every non-blank line counts toward exactly one group.
		 Print.dialog("# test set = " + (ntotalOccurrences - ntrainingSet));

		 Print.dialog("Add 1 to get # month");

		 Print.dialog("--------- Train -----------");
		 Print.dialog("Average scores");
		 IO.DisplayVector(dscores[0]);

		 Print.dialog("Occurrences (total = " + ntotalOccurrences + ")");
		 IO.DisplayVector(nallMonths[0]);

		 Print.dialog("Min");
		 IO.DisplayVector(dminScores[0]);
		 Print.dialog("Max");
		 IO.DisplayVector(dmaxScores[0]);

		Print.dialog("--------- Test -----------");
		Print.dialog("Average scores");
		IO.DisplayVector(dscores[1]);

		Print.dialog("Occurrences (total = " + ntotalOccurrences+")");
		IO.DisplayVector(nallMonths[1]);

		Print.dialog("Min");
		IO.DisplayVector(dminScores[1]);
		Print.dialog("Max");
		IO.DisplayVector(dmaxScores[1]);


		Print.dialog("Files with minimum scores for train");
		for (int i = 0; i < minScores[0].length; i++) {
			// A null entry means the month had no occurrence in that group.
			if (minScores[0][i] != null) {
				Print.dialog("Month = " + (i + 1) + "\n" + minScores[0][i]);
			}
		}

		Print.dialog("Files with minimum scores for test");
		for (int i = 0; i < minScores[1].length; i++) {
			if (minScores[1][i] != null) {
				Print.dialog("Month = " + (i + 1) + "\n" + minScores[1][i]);
			}
		}

		Print.dialog("Files with maximum scores for train");
		for (int i = 0; i < maxScores[0].length; i++) {
			if (maxScores[0][i] != null) {
				Print.dialog("Month = " + (i + 1) + "\n" + maxScores[0][i]);
			}
		}

		Print.dialog("Files with maximum scores for test");
		for (int i = 0; i < maxScores[1].length; i++) {
			if (maxScores[1][i] != null) {
				Print.dialog("Month = " + (i + 1) + "\n" + maxScores[1][i]);
			}
		}
	}


}
