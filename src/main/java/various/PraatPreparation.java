/*
 * Converts Praat formant text files into HTK parameter files whose frame count matches paired
 * reference HTK files. The two lists are paired by position. For each pair, the HTK file is read
 * only to get its frame count. The Praat header gives the frame step, the time of the first frame
 * and the formant count; each frame is then read by getParameters into a fixed-width vector of two
 * values per formant. Frames are padded at the start for the first-frame delay and at the end by
 * repeating the last frame, and the result is written with HTKInterfacer.writePattern.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.IO;

import java.io.BufferedReader;
import java.io.FileReader;

public class PraatPreparation
{
    public static void main(String[] args) throws Exception
    {
	if(args.length != 5)
	{
	    System.out.println("Usage: <list of HTK files (reference)> <list of Praat files (ASCII)> <output extension> <desired formants number> <sample Period in microseconds (get with HList -t)>");
	    System.exit(1);
	}
	
	String listOfHTKFiles = args[0];
	String listOfPraatFiles = args[1];
	String outputExtension = args[2];
	int ndesiredNumberOfFormants = Integer.parseInt(args[3]);
	// Passed unchanged to writePattern, so it must fit in a short (at most 32767).
	short ssamplePeriod = Short.parseShort(args[4]);

	//.................................................................................

	String[] htkFiles = IO.readArrayOfStringsFromFile(listOfHTKFiles);
	String[] praatFiles = IO.readArrayOfStringsFromFile(listOfPraatFiles);

	for(int i = 0; i < htkFiles.length; ++i)
	{
	    String htkFileName = htkFiles[i];
	    String praatFileName = praatFiles[i];

	    //.............................................................................

	    int ncorrectNumberOfFrames = HTKInterfacer.getPatternFromFile(htkFileName).getNumOfFrames();

	    BufferedReader bufferedReader = new BufferedReader(new FileReader(praatFileName));
	    
	    // Skip the first header lines
	    bufferedReader.readLine();
	    bufferedReader.readLine();
	    bufferedReader.readLine();
	    bufferedReader.readLine();
	    bufferedReader.readLine();
	    
	    int nnumberOfFrames = Integer.parseInt(bufferedReader.readLine()); // Number of frames
	    double dframeDuration = Double.parseDouble(bufferedReader.readLine()); // dx
	    double ddelay = Double.parseDouble(bufferedReader.readLine()); // x1
	    int nmaximumNumberOfFormants = Integer.parseInt(bufferedReader.readLine());
	    
	    // Sized by the HTK reference, so the output always has the reference frame count; Praat
	    // frames beyond it are dropped.
	    float[][] foutParameters = new float[ncorrectNumberOfFrames][];

	    //.............................................................................

	    String line = null;
	    int nframeIndex = 0;
	    // The first-frame time is converted to a whole number of frames, rounding to nearest: a
	    // delay of 0.025 with a step of 0.01 gives (int)(2.5 + 0.5) = 3.
	    int nnumberOfFramesForDelay = (int)(ddelay / dframeDuration + 0.5);
	    
	    if(nnumberOfFramesForDelay > 0)
	    {
		// Each frame starts with one line that is read and dropped before getParameters reads the
		// formant count.
		if((line = bufferedReader.readLine()) == null)
		    System.out.println("Couldn't read file...");
		
		// With a delay of 3, indices 0 to 3 all refer to the same first-frame array (shared, not
		// copied), and the next Praat frame goes to index 4.
		foutParameters[nframeIndex++] = getParameters(bufferedReader, ndesiredNumberOfFormants);
		
		for(int j = 0; j < nnumberOfFramesForDelay; ++j)
		    foutParameters[nframeIndex++] = foutParameters[0];
	    }

	    while((line = bufferedReader.readLine()) != null)
	    {
		float[] fparameters = getParameters(bufferedReader, ndesiredNumberOfFormants);
		
		// The index keeps counting past the array size so that the overshoot can be reported after
		// the loop.
		if(nframeIndex < ncorrectNumberOfFrames)
		    foutParameters[nframeIndex] = fparameters;
		
		nframeIndex++;
	    }

	    String outFile = FileNamesAndDirectories.substituteExtension(praatFileName, outputExtension);

	    System.out.print("Writing " + outFile);
	    
	    if(nframeIndex > ncorrectNumberOfFrames)
		System.out.println("Ops: error in logic. Praat has " + nframeIndex + " frames, while HTK has only " + ncorrectNumberOfFrames);
	    
	    // For example, with 100 reference frames and 97 stored, indices 97 to 99 refer to the
	    // array at index 96.
	    if(nframeIndex < ncorrectNumberOfFrames)
	    {
		int ntoAdd = ncorrectNumberOfFrames - nframeIndex;
		
		for(int j = 0; j < ntoAdd; ++j)
		    foutParameters[nframeIndex + j] = foutParameters[nframeIndex - 1];

		System.out.println(" with last frame repeated " + ntoAdd + " times");
	    }
	    else
		System.out.println("");

	    short parmKind = 9;

	    HTKInterfacer.writePattern(foutParameters, outFile, ssamplePeriod, parmKind);
	    
	    bufferedReader.close();
	}
    }
    
    //-------------------------------------------------------------------------------------------

    private static float[] getParameters
    (BufferedReader bufferedReader,
     int ndesiredNumberOfFormants) throws Exception
    {
	// Layout is [first value of formant 0, second value of formant 0, first value of formant 1,
	// ...], always 2 * ndesiredNumberOfFormants long; at most one of ntoAdd and ntoDiscard is
	// positive, and a negative count skips its loop.
	float[] foutParameters = new float[2 * ndesiredNumberOfFormants]; 

	int nformants = Integer.parseInt(bufferedReader.readLine());
	int ntoAdd = ndesiredNumberOfFormants - nformants;
	int ntoDiscard = nformants - ndesiredNumberOfFormants;

	int nvalid = -1;
	
	// nvalid is the smaller of the two counts. With 4 desired and 3 present, 6 values are read and
	// slots 6 and 7 are set to -1; with 5 present, 8 values are read and 2 lines are skipped.
	if(nformants >= ndesiredNumberOfFormants)
	    nvalid = ndesiredNumberOfFormants;
	else
	    nvalid = nformants;
	
	for(int j = 0; j < nvalid; ++j)
	{
	    foutParameters[2 * j] = Float.parseFloat(bufferedReader.readLine());
	    foutParameters[2 * j + 1] = Float.parseFloat(bufferedReader.readLine());
	}
	
	// Missing formants are padded with -1 after the valid ones
	for(int j = 0; j < ntoAdd; ++j)
	{
	    foutParameters[2 * (nvalid + j)] = (float)-1.0;
	    foutParameters[2 * (nvalid + j) + 1] = (float)-1.0;
	}
	
	// The extra formants are read and dropped so that the reader ends exactly at the next frame's
	// first line.
	for(int j = 0; j < ntoDiscard; ++j)
	{
	    bufferedReader.readLine();
	    bufferedReader.readLine();
	}

	return foutParameters;
    }

    //-------------------------------------------------------------------------------------------
}
