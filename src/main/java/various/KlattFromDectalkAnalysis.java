/*
 * Builds one Klatt parameter block per phoneme from a list of parameter files. For each listed
 * file, main reads its lines and the matching .phn segmentation, and turns each segment's sample
 * bounds into 71-sample frames. It joins the parameter lines of those frames into one text block.
 * It keeps the longest duration seen for each phoneme and the first block seen for each
 * phoneme-and-duration pair, then writes the block at each phoneme's longest duration to its own
 * file. The other static methods count lines, parse numeric rows and print table keys.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;

import java.io.BufferedReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
Analyzes Dectalk
*/

public class KlattFromDectalkAnalysis {

    public static void main(String args[])
	throws Exception
    {
	if (args.length != 1) {
	    System.out.println("Usage: <input list file>");
	    System.exit(-1);
	}

	String listFileName = args[0];
	// Each line of the list file names one parameter file; a null result ends the program with
	// status 1.
	String files[] =
	    IO.readArrayOfStringsFromFile(listFileName);
	if (files == null) {
	    System.out.println("Did not find files in " + listFileName);
	    System.exit(1);
	}

	int numFiles = files.length;


	Hashtable hashtable = new Hashtable();
	Hashtable durationHashtable = new Hashtable();
	Hashtable longestDurationHashtable = new Hashtable();
	for (int i = 0; i < numFiles; i++) {
	    String klattFileName = files[i];
	    System.out.println("Processing " + klattFileName);
	    // The segmentation sits beside the parameter file with extension phn, and each of its
	    // lines holds begin sample, end sample and phoneme.
	    String phonemesFileName =
		FileNamesAndDirectories.
		substituteExtension(klattFileName, "phn");
	    String klattParameters[] = readKlattParameterLines(klattFileName);
	    BufferedReader bufferedReader =
		IO.openBufferedReader(phonemesFileName);
	    String line = null;
	    while ((line = bufferedReader.readLine()) != null) {
		StringTokenizer stringTokenizer = new StringTokenizer(line);
		// Sample positions are divided by the frame size with integer truncation, and the begin
		// frame is shifted up by one: samples 142 to 355 give frames 3 to 5, so nduration is 3.
		int nbeginFrame = 1 +
		    Integer.parseInt(stringTokenizer.nextToken()) /
		    m_numberOfSamplesPerFrame;
		int nendFrame =
		    Integer.parseInt(stringTokenizer.nextToken()) /
		    m_numberOfSamplesPerFrame;
		String phoneme = stringTokenizer.nextToken();
		int nduration = nendFrame - nbeginFrame + 1;
		StringBuffer stringBuffer = new StringBuffer();
		// Parameter lines are indexed directly by frame number, so the parameter file must have at
		// least nendFrame + 1 lines; each line ends with a newline, so equal frame contents give
		// equal block strings.
		for (int j = nbeginFrame; j <= nendFrame; j++) {
		    stringBuffer.append(klattParameters[j] + IO.m_NEW_LINE);
		}
		String allParameters = stringBuffer.toString();

		if (!hashtable.containsKey(allParameters)) {
		    hashtable.put(allParameters, phoneme);
		}

		// Hashtable containing the longest duration of each phoneme:
                // if a longer duration is found for a phoneme, replace it
		if (longestDurationHashtable.containsKey(phoneme)) {
		    int noldDuration =
			((Integer) longestDurationHashtable.get(phoneme)).
			intValue();
		    if (nduration > noldDuration) {
			longestDurationHashtable.put(phoneme,
						     new Integer(nduration));
		    }
        // phoneme not in the table yet: store its duration
		} else {
		    longestDurationHashtable.put(phoneme,
						 new Integer(nduration));
		}

        // key made of phoneme and duration
        String phonemeAndDuration = phoneme + "_" + nduration;
        // if this phoneme and duration already have an entry in the table
        if (durationHashtable.containsKey(phonemeAndDuration)) {
        // get existing parameters for this phoneme and duration
        String value = (String) durationHashtable.get(phonemeAndDuration);
            // report when the stored parameters differ from the current ones
            if (!value.equals(allParameters)) {
                System.err.println("Found distinct parameters for the same phoneme and duration:");
                System.err.println(phonemeAndDuration);
                System.err.println("1st => " + value);
                System.err.println("2nd => " + allParameters);
            }

        // phoneme and duration combo don't already exist in table
        } else {
	durationHashtable.put(phonemeAndDuration, allParameters);
        }

	    }
	    IO.closeBufferedReader(bufferedReader);
	}

	System.out.println(longestDurationHashtable.toString());

    int nnumberOfParameters = m_phonemes.length;

    // write the parameters of the longest occurrence of each phoneme
    for (int i =0; i<nnumberOfParameters; i++){
    String phoneme = m_phonemes[i];

    // Every listed symbol must have occurred in some segment, because its longest duration is
    // unboxed here.
    int nlongestDuration = ((Integer) longestDurationHashtable.get(phoneme)).intValue();

    String phonemeAndDuration = phoneme + "_" + nlongestDuration;

    String value = (String) durationHashtable.get(phonemeAndDuration);

    // One file per listed symbol is written to the working directory, for example kl_par_aa.txt.
    String fileName = "kl_par_" + phoneme + ".txt";

    IO.writeStringToFile(fileName,		value);
    }

    } // method main

    public static int countNumberOfLines(String fileName) throws Exception {
	BufferedReader bufferedReader =
	    IO.openBufferedReader(fileName);

	int n = 0;
	String line = null;
	while ((line = bufferedReader.readLine()) != null) {
	    n++;
	}

	bufferedReader.close();
	return n;
    }

    public static String[] readKlattParameterLines(String fileName) {
	String lines[] = IO.readArrayOfStringsFromFile(fileName);
	return lines;
    }



    /**
     * Skips the first line, so a file of n lines yields n - 1 rows; each data line must hold at
     * least 48 values, and each value is cut toward zero by the int cast.
     */
    public static int[][] readKlattParameters(String fileName)
	throws Exception
    {
	int n = countNumberOfLines(fileName);
	BufferedReader bufferedReader =
	    IO.openBufferedReader(fileName);

	String line = bufferedReader.readLine();  // Skip first line

	int parameters[][] =
	    new int[n - 1][48];
	int numLine = 0;
	while ((line = bufferedReader.readLine()) != null) {
	    float x[] =
		IO.parseLineOfFloats(line);
	    for (int i = 0; i < 48; i++) {
		parameters[numLine][i] =
		    (int) x[i];
	    }
	    numLine++;
	}
	bufferedReader.close();
	return parameters;
    }

    /**
     * Keys are printed one per line in the table's enumeration order, which Hashtable does not
     * sort.
     */
    public static void printTable(Hashtable hashtable) {
	Enumeration enumeration = hashtable.keys();
	while (enumeration.hasMoreElements()) {
	    String s = (String) enumeration.nextElement();
	    System.out.println(s);
	}
    }

    /**
     * Frame length in samples, used to turn .phn sample positions into frame indices.
     */
    private static final int m_numberOfSamplesPerFrame = 71;

    /**
     * Only these symbols get an output file, written in this order.
     */
    public static final String m_phonemes[] =
    // Phonetic symbols in alphabetical order
	{ "aa", "ae", "ah", "ao", "ar", "aw", "ax", "ay",
	  "b", "ch", "d", "df", "dh", "dz", "eh", "el", "en", "ey",
	  "f", "g", "h#", "hx",
	  "ih", "ix", "iy", "jh", "k", "l", "lx", "m", "n",
	  "or", "ow", "p", "pau", "r", "rr", "rx",
	  "s", "sh", "t", "th", "tx", "uh", "uw", "v", "w", "yu", "yx", "z" };

} // final class KlattFromDectalkAnalysis

// EOF
