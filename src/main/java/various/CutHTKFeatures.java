/*
 * Turns HTK feature files and TIMIT-style phone transcriptions into ARFF text on standard output,
 * one data row per transcription line. Each labelled span of frames is padded if it is too short,
 * split into a fixed number of segments (equal sizes, or a central segment sized by a percentage),
 * and reduced to the mean of each segment's features. Optionally the span's frame count and the
 * means of a left and a right context window are added, and the row ends with the mapped phone
 * label as the class. main stores all settings in static fields that the other methods read. The
 * output width and the header must be set once the feature dimension is known and before any row
 * is printed.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.TableOfLabels;

import java.util.StringTokenizer;

public class CutHTKFeatures {

    /**
     * Selector values for m_nsegmentationMethod; main picks CENTRALIZED_SEGMENTATION whenever the
     * last argument is anything other than -1.
     */
    private final static int UNIFORM_SEGMENTATION = 1;
    private final static int CENTRALIZED_SEGMENTATION = 2;

    private static String m_inputDirWithFeaturesToBeSegmented; // with a "/" at the end
    private static int m_ninputFeaturesOfInterestDimension; // -1 to use all the features of the input files
    /**
     * Width of the segment part of a row: segments times features of interest, plus one slot when
     * duration is added. For example, 3 segments of 39 features give 117, or 118 with duration.
     */
    private static int m_noutputFeatureDimension;
    private static boolean m_oshouldAddDuration;
    private static boolean m_ouseLogForDuration;

    private static int m_nsegmentationMethod; // UNIFORM_SEGMENTATION or CENTRALIZED_SEGMENTATION
    private static int m_nnumberOfSegments; // number of segments that should result
    private static int m_ncentralSegmentPercentFrames; // 1 <= x <= 99, if UNIFORM_SEGMENTATION, use -1
    private static int m_ncontextDurationInFrames; // use -1 for no context

    /**
     * Maps each transcription label to the class written in a row, and supplies the list of class
     * values declared in the header.
     */
    private static TableOfLabels m_tableOfLabels = new TableOfLabels(TableOfLabels.Type.TIMIT39);

    public static void main(String[] args) {

        // Exactly eleven positional arguments are required; the usage text lists them in the order
        // parsed below.
        if (args.length != 11)
            {
                System.out.println ("Usage: <parameters ext>  <number of 'segments' in [2,inf], e.g. 3> <context in frames> <samples per frame (e.g, 160 if sample rate is 16000Hz and frame shift is 10ms)> <inputListWithTranscriptions> <inputDirWithFeaturesToBeSegmented> <ninputFeaturesOfInterestDimension, use -1 if all> <front end type (mfcc (EDA), plp (EDA), fbank or zah)> <number of coef. (12, for MFCCEDA39)> <boolean: should add duration> <central segment percentage of frames, integer in [1, 99], use -1 for uniform segmentation>");
                System.out.println ("Assume transcriptions are like in TIMIT, in samples");
                System.out.println("\nExample:");
                System.out.println("java various.CutHTKFeatures mfc 4 20 640 list.txt ./timit/ -1 mfcc 15 true 30 > t.arff");
                System.exit (1);
            }

        String ext = args[0];
        m_nnumberOfSegments = Integer.parseInt(args[1]);
        m_ncontextDurationInFrames = Integer.parseInt(args[2]);
        int nsamplesPerFrame = Integer.parseInt(args[3]);
        String transcriptionsList = args[4];
        m_inputDirWithFeaturesToBeSegmented = args[5];
        m_ninputFeaturesOfInterestDimension = Integer.parseInt(args[6]);
        String frontEnd = args[7];
        int nnumberOfCoefficients = Integer.parseInt(args[8]);
        // Boolean(String) yields true only for "true" in any letter case, so any other text
        // silently means no duration.
        m_oshouldAddDuration = new Boolean(args[9]).booleanValue();
        m_ncentralSegmentPercentFrames = Integer.parseInt(args[10]);

        if (m_nnumberOfSegments < 2) {
            System.err.println("Number of segments out of range [2, inf]");
            System.exit(1);
        }

        // -1 selects equal segments; any other value must be a percentage from 1 to 99 and selects
        // the central split.
        if (m_ncentralSegmentPercentFrames == -1) m_nsegmentationMethod = UNIFORM_SEGMENTATION;
        else {
            if (m_ncentralSegmentPercentFrames < 1 || m_ncentralSegmentPercentFrames > 99) {
                System.err.println("Central segment percentage of frames out of range [1, 99]");
                System.exit(1);
            }
            m_nsegmentationMethod = CENTRALIZED_SEGMENTATION;
        }

        // When the feature dimension is given, the header can be printed now; with -1 it waits
        // until the first feature file reveals the dimension.
        if (m_ninputFeaturesOfInterestDimension != -1) {
            setNumberOfOutputFeatures();
            generateHeader(frontEnd, nnumberOfCoefficients);
        }

        String[] transcriptionFiles = IO.readArrayOfStringsFromFile(transcriptionsList);
        for (int i = 0; i < transcriptionFiles.length; i++) { // each transcription file
            String transcriptionFileName = transcriptionFiles[i];
            String[] labels = IO.readArrayOfStringsFromFile(transcriptionFileName);
            String fileName = FileNamesAndDirectories.getFileNameFromPath(transcriptionFileName);
            // The feature file shares the transcription's base name, so a transcription named
            // a/b.phn with ext mfc reads <dir>b.mfc; the directory argument must already end in a
            // separator.
            String parametersFileName = m_inputDirWithFeaturesToBeSegmented + FileNamesAndDirectories.deleteExtension(fileName) + "." + ext;
            Pattern pattern = HTKInterfacer.getPatternFromFile(parametersFileName);
            if (pattern == null) {
                // This message goes to standard output, so it ends up inside the ARFF text rather
                // than on the error stream.
                System.out.println ("Error reading " + parametersFileName);
                System.exit(1);
            }

            // Runs for the first file only, since the dimension is no longer -1 afterwards; this
            // keeps the header to a single copy ahead of all rows.
            if (m_ninputFeaturesOfInterestDimension == -1) {
                m_ninputFeaturesOfInterestDimension = pattern.getNumOfParametersPerFrame();
                setNumberOfOutputFeatures();
                generateHeader(frontEnd, nnumberOfCoefficients);
            }

            for (int j = 0; j < labels.length; j++) { // each label
                boolean osuccess = processLabel(labels[j], nsamplesPerFrame, pattern);
                // A failed label is reported and the loop carries on with the next label and file.
                if (!osuccess) System.err.println("Error processing " + fileName);
            }
        }
    }

    /**
     * Prints one row fragment: every value of frame 0 followed by a comma, so fragments can be
     * chained and the class label closes the row. A pattern that is not one frame long only
     * triggers a warning on the error stream.
     */
    private static void dumpPattern (Pattern pattern) {
        if (pattern.getNumOfFrames() != 1) System.err.println("Erro: " + pattern.getNumOfFrames() + " frames (instead of 1)");
        float[] x = pattern.getParametersOfGivenFrame(0);
        for (int i = 0; i < x.length; i++) {
            System.out.print(x[i] + ",");
        }
    }

    /**
     * Must run after m_ninputFeaturesOfInterestDimension is known and before any row is built,
     * because getSegmentalRepresentation sizes its output from this field.
     */
    private static void setNumberOfOutputFeatures() {
        m_noutputFeatureDimension = m_nnumberOfSegments * m_ninputFeaturesOfInterestDimension;
        if (m_oshouldAddDuration) m_noutputFeatureDimension++;
    }

    // repeat frames; it doesn't matter which ones, as long as it roughly distributes them, to avoid floor adding only to beginning or end
    private static Pattern appendExtraFrames(Pattern inputPattern) {
        // Pads a span shorter than the segment count to exactly m_nnumberOfSegments frames. For
        // example, 2 frames and 4 segments leave 2 missing frames; distributeRemainder gives one
        // repeat to frame 1, then one to frame 0, so the result is f0,f0,f1,f1. The input must
        // have at least one frame.
        float[][] fparameters = inputPattern.getParameters();
        int nnumberOfFrames = fparameters.length;

        if (nnumberOfFrames >= m_nnumberOfSegments) {
            System.err.println("Warning: signal is long enough, should not try adding extra frames! I'm keeping the original.");
            return inputPattern;
        }
        int nnumberOfMissingFrames = m_nnumberOfSegments - nnumberOfFrames;

        int[] nnumberOfRepetitionsOfEachFrame = new int[nnumberOfFrames];
        distributeRemainder(nnumberOfRepetitionsOfEachFrame, nnumberOfMissingFrames);
        float[][] foutputParameters = new float[m_nnumberOfSegments][fparameters[0].length];
        int ncurrent = 0;
        for (int i = 0; i < nnumberOfFrames; i++) {
            // Output rows refer to the same arrays as the input rows, so repeated frames share
            // storage rather than being copies.
            foutputParameters[ncurrent++] = fparameters[i];
            for (int j = 0; j < nnumberOfRepetitionsOfEachFrame[i]; j++)
                foutputParameters[ncurrent++] = fparameters[i];
        } // each of the original frames
        return new Pattern(foutputParameters);
    }

    // assumes this pattern is long enough, so it's not empty and has no less frames than the number of desired segments (if it didn't, we would repeat lines to make up)
    // returns one line representing it
    private static Pattern convertLongEnoughPattern(Pattern inputPattern, int noriginalNumberOfFrames) {

        // Segment sizes always sum to the frame count, which getSegmentalRepresentation then
        // checks.
        int nnumberOfFrames = inputPattern.getNumOfFrames();

        int[] ndurations = null;
        switch(m_nsegmentationMethod){
        case UNIFORM_SEGMENTATION: ndurations = getUniformSegmentation(nnumberOfFrames, m_nnumberOfSegments); break;
        case CENTRALIZED_SEGMENTATION: ndurations = getCentralizedSegmentation(nnumberOfFrames, m_nnumberOfSegments); break;
        default: End.throwError("Invalid segmentation method = " + m_nsegmentationMethod);
        }

        return getSegmentalRepresentation(inputPattern, ndurations, noriginalNumberOfFrames);
    }

    /**
     * Builds a single-frame pattern: slot i*dim+k holds the mean of feature k over segment i, and
     * only the first m_ninputFeaturesOfInterestDimension features of each frame are used. For
     * example, 4 frames, 2 segments and dim 2 give the means of frames 0–1 followed by the means
     * of frames 2–3.
     */
    private static Pattern getSegmentalRepresentation(Pattern inputPattern, int[] ndurations, int noriginalNumberOfFrames) {

        float[][] foutputParameters;
        foutputParameters = new float[1][m_noutputFeatureDimension];

        float[][] finputParameters = inputPattern.getParameters();
        int nnumberOfFrames = inputPattern.getNumOfFrames();

        int ncurrentFrame = 0;
        for (int i = 0; i < m_nnumberOfSegments; i++) {
            for (int j = 0; j < ndurations[i]; j++) {
                for (int k = 0; k < m_ninputFeaturesOfInterestDimension; k++)
                    foutputParameters[0][i * m_ninputFeaturesOfInterestDimension + k] += finputParameters[ncurrentFrame][k];
                ncurrentFrame++;
            }
        }// each segment
        // Guards the rule that the durations cover every frame exactly once; a mismatch is a hard
        // error, not a warning.
        if (nnumberOfFrames != ncurrentFrame) End.throwError("nnumberOfFrames != ncurrentFrame: " + nnumberOfFrames + " != " + ncurrentFrame);

        ncurrentFrame = 0;
        for (int i = 0; i < m_nnumberOfSegments; i++) {
            for (int k = 0; k < m_ninputFeaturesOfInterestDimension; k++)
                foutputParameters[0][i * m_ninputFeaturesOfInterestDimension + k] /= ndurations[i];
            ncurrentFrame++;
        }// each segment

        if (m_oshouldAddDuration) {
            // Duration is the span length before padding, so a 1-frame phone padded to 3 frames
            // still reports 1.
            if (m_ouseLogForDuration) foutputParameters[0][m_noutputFeatureDimension - 1] = (float)Math.log (noriginalNumberOfFrames);
            else foutputParameters[0][m_noutputFeatureDimension - 1] = noriginalNumberOfFrames;
        }
        return new Pattern(foutputParameters);
    }

    /**
     * Gives every segment the floor share, then spreads the leftover frames from the middle
     * outward. For example, 10 frames over 3 segments gives 3,3,3, and the remainder of 1 goes to
     * index 1, producing 3,4,3.
     */
    private static int[] getUniformSegmentation(int nnumberOfFrames, int ndivisor) {
        int[] ndurations = new int[ndivisor];
        int ndividend = nnumberOfFrames / ndivisor;
        for (int i = 0; i < ndivisor; i++) {
            ndurations[i] = ndividend;
        }
        int nremainder = nnumberOfFrames % ndivisor;
        distributeRemainder(ndurations, nremainder);
        return ndurations;
    }

    /**
     * Gives the middle segment about the requested percentage of frames, rounded, and splits the
     * rest uniformly among the other segments. For example, 30% of 20 frames over 3 segments sets
     * N to (int)(6+0.5)=6; the other 14 frames split 7 and 7, giving 7,6,7.
     */
    private static int[] getCentralizedSegmentation(int nnumberOfFrames, int ndivisor) {

        // the central segment gets about m_ncentralSegmentPercentFrames percent of the frames, the other segments share the rest uniformly
        int N = (int) (m_ncentralSegmentPercentFrames/100.0 * nnumberOfFrames + 0.5); // central segment is N
        if (N < 1) N = 1;
        int nremainingFrames = nnumberOfFrames - N;
        // Each non-central segment must get at least one frame, so the central share shrinks. For
        // example, 50% of 4 frames over 4 segments first gives N=2, then the others need 3 frames,
        // leaving N=1 and the result 1,1,1,1.
        if (nremainingFrames < ndivisor - 1) {
            nremainingFrames = ndivisor - 1;
            N = (nnumberOfFrames - nremainingFrames);
        }
        // Reached only when there are fewer frames than segments, which padding in processLabel
        // rules out on the main path; the central segment is held at one frame.
        if (N < 1) {
            N = 1;
            nremainingFrames = nnumberOfFrames--;
        }

        int[] ndurations = getUniformSegmentation(nremainingFrames, ndivisor - 1);
        int[] nnewDurations = new int[ndivisor];
        // The central slot is divisor/2: index 1 of 3, or index 2 of 4, the later of the two
        // middle slots.
        int ncentralSegment = ndivisor /2;
        nnewDurations[ncentralSegment] = N;
        int ncurrent = 0;
        for (int i = 0; i < nnewDurations.length; i++) {
            if (i != ncentralSegment) nnewDurations[i] = ndurations[ncurrent++];
        }
        return nnewDurations;
    }

    // assumes ndurations is not empty
    private static void distributeRemainder(int[] ndurations, int nremainder) {
        // Adds one to successive slots starting at the middle and wrapping around. For example, a
        // remainder of 3 over 4 slots increments indices 2, 3 and 0; a remainder larger than the
        // length goes round again.
        int ndivisor = ndurations.length;
        int nindex = ndivisor /2; // adds successively to center, then center + 1, ..., ndivisor -1, 0, 1 ...
        while (nremainder > 0) {
            ndurations[nindex]++;
            nremainder--;
            nindex = (nindex + 1) % ndivisor;
        }
    }

    /**
     * Emits names such as mfcc1-p2 … mfcc12-p2, where -p gives the part: 0 for left context, 1..n
     * for segments, n+1 for right context.
     */
    private static void printLinesOfHeader(int ncoefficients, String feature, int npartNumber) {
        for (int i = 0; i < ncoefficients; i++) System.out.println("@attribute " + feature + (i + 1) + "-p" + npartNumber + " numeric");
    }

    /**
     * Attribute order inside a part is static coefficients, energy, deltas, delta energy,
     * accelerations, acceleration energy, which must match the order of values in the feature
     * file.
     */
    private static void printPartOfHeader(int ncepstralCoefficients, String frontEndType, boolean ouseEnergy, boolean ouseDelta, boolean ouseAcceleration, int i) {
        printLinesOfHeader(ncepstralCoefficients, frontEndType, i);
        if (ouseEnergy) System.out.println("@attribute "+ frontEndType + "-energy-p" + i + " numeric");
        if (ouseDelta) {
            printLinesOfHeader(ncepstralCoefficients, frontEndType+ "-d-", i);
            if (ouseEnergy) System.out.println("@attribute "+ frontEndType + "-d-energy-p" + i + " numeric");
        }
        if (ouseAcceleration) {
            printLinesOfHeader(ncepstralCoefficients, frontEndType + "-a-", i);
            if (ouseEnergy) System.out.println("@attribute "+ frontEndType + "-a-energy-p" + i + " numeric");
        }
    }

    private static void printHeader(int ncepstralCoefficients, String frontEndType, boolean ouseEnergy, boolean ouseDelta, boolean ouseAcceleration) {
        String relation = frontEndType;
        if (ouseEnergy) relation += "E";
        if (ouseDelta) relation += "D";
        if (ouseAcceleration) relation += "A";
        // The relation name is the front end with E/D/A flags and the attribute count appended,
        // for example mfccEDA117 for 3 segments of 39 features, no context and no duration.
        int ntotalNumberOfAttributes = m_nnumberOfSegments * m_ninputFeaturesOfInterestDimension;
        if (m_ncontextDurationInFrames > 0) ntotalNumberOfAttributes += 2 * m_ninputFeaturesOfInterestDimension;
        if (m_oshouldAddDuration) ntotalNumberOfAttributes++;
        System.out.println ("@relation " + relation + ntotalNumberOfAttributes);

        if (m_ncontextDurationInFrames > 0) printPartOfHeader(ncepstralCoefficients, "left-context-" + frontEndType, ouseEnergy, ouseDelta, ouseAcceleration, 0);
        for (int i = 0; i < m_nnumberOfSegments; i++) printPartOfHeader(ncepstralCoefficients, frontEndType, ouseEnergy, ouseDelta, ouseAcceleration, i + 1);

        if (m_oshouldAddDuration) {
            if (m_ouseLogForDuration) System.out.println("@attribute log-duration integer");
            else System.out.println("@attribute duration integer");
        }
        if (m_ncontextDurationInFrames > 0) printPartOfHeader(ncepstralCoefficients, "right-context-" + frontEndType, ouseEnergy, ouseDelta, ouseAcceleration, m_nnumberOfSegments + 1);

        // Class values are declared as a nominal set in the table's order, comma separated, with
        // no trailing comma.
        String[] labels = m_tableOfLabels.getAllFirstLabels();
        System.out.print("@attribute class {");
        for (int i = 0; i < labels.length - 1; i++) System.out.print (labels[i] + ",");
        System.out.println (labels[labels.length - 1] + "}");

        System.out.println(IO.m_NEW_LINE + "@data");
    }

    /**
     * Matching ignores letter case, but the lower-case name is what appears in attribute names;
     * mfcc and plp declare energy, delta and acceleration groups, while zah and fbank declare
     * plain coefficients only.
     */
    private static void generateHeader(String frontEnd, int nnumberOfCoefficients) {
        if (frontEnd.equalsIgnoreCase("mfcc")) printHeader(nnumberOfCoefficients, "mfcc", true, true, true);
        else if (frontEnd.equalsIgnoreCase("plp")) printHeader(nnumberOfCoefficients, "plp", true, true, true);
        else if (frontEnd.equalsIgnoreCase("zah")) printHeader(nnumberOfCoefficients, "zah", false, false, false);
        else if (frontEnd.equalsIgnoreCase("fbank")) printHeader(nnumberOfCoefficients, "fbank", false, false, false);
        else {
            System.out.println("Front end " + frontEnd + " not supported!"); 
            System.exit(1);
        }
    }

    // returns false if the label could not be converted to a single frame
    private static boolean processLabel(String transcriptionLine, int nsamplesPerFrame, Pattern pattern) {
        StringTokenizer stringTokenizer = new StringTokenizer(transcriptionLine);
        // Sample positions become frame indices by rounding; for example, with 160 samples per
        // frame, 3279 gives 20.49+0.5, which truncates to 20.
        int nbegin = (int) (0.5 + Integer.parseInt(stringTokenizer.nextToken()) / (double) nsamplesPerFrame);
        if (nbegin < 0) nbegin = 0;
        int nend = (int) (0.5 + Integer.parseInt(stringTokenizer.nextToken()) / (double) nsamplesPerFrame);
        // Clamping keeps both ends inside the feature file, and begin is never after end, even for
        // spans beyond the last frame.
        if (nend > pattern.getNumOfFrames() - 1) nend = pattern.getNumOfFrames() - 1;
        if (nbegin > nend) nbegin = nend;
        String label = stringTokenizer.nextToken().toLowerCase();
        // ax-h is renamed before the table lookup.
        if (label.equals("ax-h")) label = "axh";
        label = m_tableOfLabels.getFirstLabel(label);

        Pattern thisLabelPattern = pattern.getPartOfPattern(nbegin, nend);
        int noriginalNumberOfFrames = thisLabelPattern.getNumOfFrames();
        // The original length is captured before padding so the duration slot reflects the real
        // span.
        if (thisLabelPattern.getNumOfFrames() < m_nnumberOfSegments) thisLabelPattern = appendExtraFrames(thisLabelPattern);
        Pattern oneFrameLongPattern = convertLongEnoughPattern (thisLabelPattern, noriginalNumberOfFrames);
        if (oneFrameLongPattern == null) return false;

        // Values are printed in the order left context, segments, duration, right context, class,
        // matching the attribute order of printHeader. Each dumpPattern ends with a comma, and
        // println of the label ends the row.
        if (m_ncontextDurationInFrames > 0) { // left
            // The left window runs from up to m_ncontextDurationInFrames frames before the span to
            // its first frame, clipped at frame 0; only context means are printed, not the window
            // length.
            int nbeginLeftContext = nbegin - m_ncontextDurationInFrames;
            if (nbeginLeftContext < 0) nbeginLeftContext = 0;
            Pattern leftContext = pattern.getPartOfPattern(nbeginLeftContext, nbegin);
            dumpPattern(averageContext(leftContext));
        }
        dumpPattern(oneFrameLongPattern);
        if (m_ncontextDurationInFrames > 0) { // right
            // The right window starts at the span's last frame and reaches
            // m_ncontextDurationInFrames further, clipped at the last frame of the file.
            int nbeginRightContext = nend + m_ncontextDurationInFrames;
            if (nbeginRightContext > pattern.getNumOfFrames() - 1) nbeginRightContext = pattern.getNumOfFrames() - 1;
            Pattern rightContext = pattern.getPartOfPattern(nend, nbeginRightContext);
            dumpPattern(averageContext(rightContext));
        }
        // The class label ends the line that the comma-terminated fragments started.
        System.out.println (label);
        return true;
    }

    // pattern has to be not empty
    private static Pattern averageContext(Pattern inputPattern) {
        // Produces one row of means of the first m_ninputFeaturesOfInterestDimension features over
        // all context frames; for example, two frames with first feature values 1 and 3 give 2.
        float[][] finputParameters = inputPattern.getParameters();
        float[][] foutputParameters = new float[1][m_ninputFeaturesOfInterestDimension];
        for (int i = 0; i < m_ninputFeaturesOfInterestDimension; i++) {
            for (int j = 0; j < finputParameters.length; j++) {
                foutputParameters[0][i] += finputParameters[j][i];
            }
            // Averages over all frames of the context, giving one row as wide as the features of interest.
            foutputParameters[0][i] /= finputParameters.length;
        }
        return new Pattern(foutputParameters);
    }

    private static void test(String[] args) {

        m_ncentralSegmentPercentFrames = 50;
        // Prints uniform and 50% centralized splits into 7 segments for lengths 1 to 16, then
        // exits. Below 7 frames some uniform sizes are zero; for 3 frames the split is
        // 0,0,0,1,1,1,0.
        for (int i = 1; i < 17; i++) {
            System.out.println(i + " uniform ");
            IO.DisplayVector(getUniformSegmentation(i, 7));
            System.out.println(i + " centralized  " + m_ncentralSegmentPercentFrames + "%");
            IO.DisplayVector(getCentralizedSegmentation(i, 7));
        }

        System.exit(1);
        float[][] fdata = {
                              { 1, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 },
                              { 1, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, },
                              { 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, },
                              { 1, 2, 1, 1, 1, 2, 2, 2, 3, 3, 3, },
                          };
        Pattern pattern = convertLongEnoughPattern (new Pattern (fdata), fdata.length);
        IO.DisplayMatrix (pattern.getParameters());
        System.exit(1);
    }
}
