package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.WekaInterfacer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import weka.classifiers.Classifier;
import weka.classifiers.RawScorer;
import weka.classifiers.SVM;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Takes a test list and a directory with classifier model files
 * (one per model ID) and applies the classifiers to compute the scores.
 */
public class SVMVerification {
    
    public static void main(String[] args) throws Exception {
        if (args.length != 4) { // args not specified correctly?
            System.out.println("Usage: < file with list of tests> " +
                "<directory with Classifiers (Weka format)> <extension, e.g., 'svm' or 'gmm'> " +
                "<score saturation threshold, or 0 for +1/-1 quantization, or 'no' for no saturation>");
            System.exit(0);
        }
        // Read args
        String listOfTests = args[0];
        String svmDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
        String extension = args[2];
        boolean odoesNotUseSaturation = args[3].equals("no");
        // MAX_VALUE is only a placeholder; with "no", the saturation value is never read.
        double dsaturationThresold = Double.MAX_VALUE;
        if ( ! odoesNotUseSaturation) {
            dsaturationThresold = Double.parseDouble(args[3]);
            // Negative thresholds are rejected because the clip range [-t, t] would be inverted.
            if (dsaturationThresold < 0) {
                System.out.println("Saturation threshold must be non-negative!");
                System.exit(1);
            }
        }
        // Get directory tree with SVM files 
        DirectoryTree directoryTree = new DirectoryTree(svmDir, extension);
        String[] svmFiles = directoryTree.getFilesAsStrings();
        // Create a hashtable so that we can map the ID (e.g., speaker ID) into the SVM file index
        Hashtable hashtable = createHashtable(svmFiles);
        // Create a list of labels
        String[] allLabels = {"speaker", "ubm"};
        // Read test list
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(listOfTests));
            String line = null;
            String previousModelID = ""; // this is for the algorithm to know whether it needs
                                         // to load a new SVM model
            Classifier classifier = null;
            while ((line = bufferedReader.readLine()) != null) {
                String[] tokens = getTokens(line);
                // Put name of tokens in more friendly aliases
                String modelID = tokens[0]; // converted to an Integer hashtable key
                String parameterFileOwner = tokens[1]; // person who in fact generated the MFCC file
                String parameterFileName = tokens[2];
                
                // A model is reloaded only when the ID differs from the previous line. Grouping
                // the test list by model ID avoids repeated loads; an ID that comes back later is
                // read again. The initial empty previousModelID forces a load on the first line.
                if ( ! previousModelID.equals(modelID)) { // Is it a different entry?
                    // Read hash table, get index of SVM file (not ID)
                    Integer id = new Integer(modelID);
                    if (hashtable.containsKey(id)) {
                        int nfileIndex = ((Integer) hashtable.get(id)).intValue();
                        String svmFile = svmFiles[nfileIndex];
                        // Obtain classifier from file
                        classifier = weka.core.OldWeka.readClassifier(svmFile);
                    }
                    else { 
                        throw new Exception(
                            "Hashtable does not contain the ID = " + modelID + 
                            " listed in file " + listOfTests
                        );
                    }
                }
                previousModelID = modelID;
                // Get parameter file as a list of features
                Pattern pattern = HTKInterfacer.getPatternFromFile(parameterFileName);
                // Transform pattern into Weka's instance format 
                Instances instances = WekaInterfacer.getInstances(allLabels, pattern, -1);
                double dtotalScore = Double.NaN;
                if (odoesNotUseSaturation) {
                    dtotalScore = getTotalScore(instances, classifier);
                }
                else if (dsaturationThresold == 0.0) {
                    dtotalScore = getTotalScoreUsingHamming(instances, classifier);
                }
                else {
                    dtotalScore = getTotalScoreWithSaturation(
                        instances, classifier, dsaturationThresold
                    );
                }
                // Average the score over the frames
                dtotalScore /= ((double) instances.numInstances());
                // Output results
                System.out.println(
                    modelID + " " + parameterFileOwner + " " + dtotalScore + " 0"
                );
            }
            bufferedReader.close();
        }
        catch (Exception ex) { ex.printStackTrace(); System.exit(1); }
    }
    
    // Get SVM score
    private static final double getScore(Instance instance,  Classifier classifier) 
        throws Exception 
    {
        double dscore = 0.0;
        if (classifier instanceof SVM) {
            // SVM is tested before RawScorer and its raw score is negated. If SVM also matched
            // RawScorer, swapping these branches would silently drop the sign flip.
            dscore = -1.0 * ((SVM) classifier).getRawScore(instance);
        }
        else if (classifier instanceof RawScorer) {
            dscore = ((RawScorer) classifier).getRawScore(instance);
        }
        else if (classifier instanceof Classifier) {
            double[] x = classifier.distributionForInstance(
                instance
            );
            // This is the difference between the first two class probabilities, so it lies in [-1,
            // 1]; for example, 0.7 and 0.3 give 0.4.
            dscore = x[0] - x[1];
        }
        else throw new Exception("Classifier not supported!");
        return dscore;
    }
    
    // Get total score for a pattern, clipping each frame score to the saturation threshold
    private static double getTotalScoreWithSaturation(Instances instances, 
        Classifier classifier, double dsaturationThresold)
        throws Exception
    {
        int nnumberOfFrames = instances.numInstances();
        double dtotalScore = 0.0;
        // Go through all frames
        for (int i = 0; i < nnumberOfFrames; i++) {
            Instance instance = instances.instance(i);
            double dscore = getScore(instance, classifier);
            // Each frame is clipped to [-t, t]; with t = 2, a score of 3.5 becomes 2 and -5
            // becomes -2.
            if (dscore > dsaturationThresold) {
                dscore = dsaturationThresold;
            }
            else if (dscore < -dsaturationThresold) {
                dscore = -dsaturationThresold;
            }
            dtotalScore += dscore;
        }
        return dtotalScore;
    }
    
    private static double getTotalScore(Instances instances, Classifier classifier) 
        throws Exception
    {
        int nnumberOfFrames = instances.numInstances();
        double dtotalScore = 0.0;
        // Go through all frames
        for (int i = 0; i < nnumberOfFrames; i++) {
            Instance instance = instances.instance(i);
            double dscore = getScore(instance, classifier);
            dtotalScore += dscore;
        }
        return dtotalScore;
    }
    
    // Uses Hamming quantization
    private static double getTotalScoreUsingHamming(Instances instances, Classifier classifier)
        throws Exception
    {
        int nnumberOfFrames = instances.numInstances();
        long ltotalScore = 0;
        // Go through all frames
        for (int i = 0; i < nnumberOfFrames; i++) {
            Instance instance = instances.instance(i);
            double dscore = getScore(instance, classifier);
            // A score of exactly 0 counts as +1.
            if (dscore < 0) {
                ltotalScore -= 1L;
            }
            else {
                ltotalScore += 1L;
            }
        }
        return ltotalScore;
    }

    // Splits an input line into 3 tokens
    private static String[] getTokens(String line) {
        StringTokenizer stringTokenizer = new StringTokenizer(line);
        if (stringTokenizer.countTokens() != 3) {
            // This exits immediately instead of throwing, so the catch in main never sees
            // malformed lines; earlier results stay printed.
            System.out.println(line + "\ndoes not has 3 strings!");
            System.exit(1);
        }
        String[] tokens = new String[3];
        for (int i = 0; i < 3; i++) {
            tokens[i] = stringTokenizer.nextToken();
        }
        return tokens;
    }
    
    // Maps the numeric ID in each file name to the index of that file
    private static Hashtable createHashtable(String[] wavFiles) throws Exception {
        Hashtable hashtable = new Hashtable(wavFiles.length);
        for (int i = 0; i < wavFiles.length; i++) {
            String fileName = wavFiles[i];
            fileName = FileNamesAndDirectories.getFileNameFromPath(fileName);
            StringTokenizer stringTokenizer = new StringTokenizer(fileName, ".");
            fileName = stringTokenizer.nextToken();
            // Remove the two-character prefix from name, e.g., svXY --> XY 
            fileName = fileName.substring(2);
            // Convert speaker ID token (we will need numeric keys in the hashtable)
            Integer id = new Integer(Integer.parseInt(fileName));
            // Two files with the same numeric ID (e.g. sv07 and sv7) abort the run rather than
            // letting one model replace the other.
            if (hashtable.containsKey(id)) {
                int nfileIndex = ((Integer) hashtable.get(id)).intValue();
                throw new Exception(
                    "Hashtable already contains the entry " + id +
                    " from file " + wavFiles[nfileIndex]
                );
            }
            hashtable.put(id, new Integer(i));
        }
        return hashtable;
    }

}
