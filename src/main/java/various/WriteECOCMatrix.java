/*
 * Builds a TrinaryECOCMatrix from command-line integers and prints it to standard output. Mode 5
 * takes alpha and beta and uses the three-argument constructor, while other modes pass the mode
 * and class count with a null third argument. The transpose flag picks between printing dimensions
 * plus printTranspose and printing toString.
 */
package various;

import edu.ucsd.asr.Print;

import weka.classifiers.TrinaryECOCMatrix;

/**
 * Prints a TrinaryECOCMatrix, either normal (classes x binary classifiers)
 * or transposed preceded by its dimensions (for SVMFu).
 */
public class WriteECOCMatrix {

	public static void main(final String[] args) throws Exception {
		// The count is checked before any parsing, so a wrong count exits with status 1.
		if ((args.length != 3) && (args.length != 5)) {
			Print.dialog("Usage: <1-for transpose or 0-normal> <nmatrixMode> <number of classes> [<alpha> <beta>]");
			Print.dialog("nmatrixMode = 0 -> one-against-all");
			Print.dialog("nmatrixMode = 1 -> all-pairs");
			Print.dialog("nmatrixMode = 5 -> alpha vs. beta");
			Print.dialog("0-normal leads to dimension classes x binary classifiers");
			Print.dialog("Transpose (1) is for SVMFu, and the matrix dimension is also printed.");
			Print.dialog("Normal (not transposed) is for Spock");

			System.exit(1);
		}

		int nistranspose = Integer.parseInt(args[0]);
		int nmode = Integer.parseInt(args[1]);
		int numClasses = Integer.parseInt(args[2]);

		TrinaryECOCMatrix t = null;

		// Mode = alpha over beta
		if (nmode == 5) {
			// Stops before args[3] would be read when mode 5 comes with only three arguments.
			if (args.length != 5) {
				Print.dialog("Need to specify alpha and beta !");
				Print.dialog("Usage: <1-for transpose or 0-normal> <nmatrixMode> <number of classes> [<alpha> <beta>]");
				System.exit(1);
			}
			int nalpha = Integer.parseInt(args[3]);
			int nbeta = Integer.parseInt(args[4]);
			t = new TrinaryECOCMatrix(numClasses, nalpha, nbeta);
		} else {
			t = new TrinaryECOCMatrix(nmode, numClasses, null);
		}

		// Transpose?
		if (nistranspose == 1) {
			// Only a flag of exactly 1 transposes; the counts are printed without a newline,
			// binary classifiers first.
			System.out
				.print(
					t.getNumberOfBinaryClassifiers()
						+ " "
						+ t.getNumberOfClasses());
			t.printTranspose();
		} else {
			Print.dialog(t.toString());
		}
	}

}
