package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

import java.io.File;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SMO;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.classifiers.TrinaryECOCMatrix;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.InstanceFilter;
import weka.filters.MakeIndicatorFilter;
import weka.filters.NormalizationFilter;
import weka.filters.ReplaceMissingValuesFilter;
import weka.filters.StandardizeFilter;

/**
 * Trains and evaluates classifiers on ARFF datasets, reporting the errors of the binary classifiers when the
 * classifier is a ScoreMultiClassClassifier. Four modes are available:
 *    1. Reads a file where each line gives the train and test datasets, an output prefix and a classifier. Trains and
 * evaluates the classifier and optionally writes the scores of the binary classifiers to ARFF files.
 *    2. Same as 1, but reads one file with classifiers and another one with training datasets (the test dataset name
 * is obtained by replacing "train" with "test").
 *    3. Alpha vs. beta codes: randomly divides the classes in two sets, each set having alpha classes, for every
 * alpha in 1,...,K/2, and reports the error rates of the resulting binary classifiers.
 *    4. Decomposes train and test datasets into binary problems and writes them to ARFF files.
 *
 * Train and test files should be in ARFF format.
 *
 * Usage: see options printed by main.
 *
 */
public class EvaluateBinaryClassifiers {
// Fields
    private final static String m_optionsForAllClassifiers = "";
    private final static String m_testOptions = "-o";
    private static String m_fixed = m_testOptions;
    private final static int lseed = 1;
    private static int m_numberOfSimulationsPerAlpha = 40;
    /**
     * The seed is fixed, so the same sequence of partitions is drawn on every run.
     */
    private static Random m_randomNumberGenerator = new Random(lseed);
    private static MakeIndicatorFilter m_makeIndicatorFilter;
    private static double[][] m_derrorRates;
// End fields

public static void main(String[] args) throws Exception{
// Command line arguments. See usage messages below to understand options

    if ((args.length < 2) || (args.length > 3)){
        Print.dialog("Options: 1, 2, 3 or 4");
        Print.dialog("1- Usage: <file_with_dataset_and_classifier.txt> <true / false>");
        Print.dialog("Obs: if second argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
        Print.dialog("\n2- Usage: <file_with_classifiers.txt> <file_with_datasets.txt> <true / false>");
        Print.dialog("If third argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
        Print.dialog("Obs: it assumes the dataset name has string \"train\" and substitute it by \"test\".");
        Print.dialog("\n3- Example of usage: tr.arff te.arff <file_with_classifiers.txt>");
        Print.dialog("Obs: option 3 is for alpha vs. beta codes.");
        Print.dialog("\n4- <file_with_datasets> <normalization method>");
        Print.dialog("0 - no normalization, 1 - to [0,1] based on min and max, 2 - to G(0,1) based on mean and std");
        Print.dialog("Obs: decompose train and test sequences and write to ARFF files");
        System.exit(1);
    }
    // With two arguments, "true" or "false" (any case, surrounding blanks ignored) selects mode 1.
    // Any other text is taken as the normalization mode of mode 4.
    if (args.length == 2){
      String t=args[1].toLowerCase().trim();
      if (t.equals("true") || t.equals("false"))
        evaluateAnyCodeUsing1File(args);
      else
        decomposeAndWriteARFF(args);
    }
    else{
   // Use File class from Java Standard Library (java.io package) to see if third argument is a file
      File f = new File(args[2]);
      // If the third argument is a readable file, it is taken as the classifiers file of mode 3.
      // Otherwise mode 2 runs, where the third argument is "true" or "false".
      if (f.canRead())
        evaluateAlphaVsBetaCodes(args);
      else
        evaluateAnyCodeUsing2Files(args);
    }
  }
  
  public static void decomposeAndWriteARFF(String[] args){

// Command line arguments

    String classifiersFileName;
    String[] classifiers;
    String prefix;

    if (args.length != 2) {
        Print.dialog("Usage: <file_with_dataset_and_classifier.txt> <normalization mode>");
        System.exit(1);
    }
    else {
      classifiersFileName = args[0];
      // Throws NumberFormatException for a non-integer. Any integer other than 1 or 2 means no
      // normalization.
      int nnormalizationMode=Integer.parseInt(args[1]);

// Read classifiers file

    classifiers = IO.readArrayOfStringsFromFile(classifiersFileName);
    Print.dialog(classifiers.length + " datasets.");

// For each dataset, write to arff-files

    for (int i=0; i < classifiers.length; i++){

      if (classifiers[i].trim().startsWith("#")){
        Print.dialog("Skipping " + classifiers[i]);
        continue;
      }

      StringTokenizer stringTokenizer = new StringTokenizer(classifiers[i]);
      // Each line must give a train file, a test file and an output prefix; any further tokens are
      // ignored. Output goes under ./binarff/<prefix>/.
      if (stringTokenizer.countTokens() < 3)
        End.throwError("Error parsing line: " + classifiers[i]);
      String train= stringTokenizer.nextToken();
      String test=stringTokenizer.nextToken();
      prefix=stringTokenizer.nextToken();
      String rootDirectory="./binarff/"+prefix+"/";
      Print.dialog("Writing "+train+" and "+test+" to "+rootDirectory);

// Open train dataset

       try {
         Instances insts=readInstances(train);
         if (insts == null){
           Print.error("Error reading "+train);
           continue;
         }
         ReplaceMissingValuesFilter replaceMissingValuesFilter = new ReplaceMissingValuesFilter();
         replaceMissingValuesFilter.setInputFormat(insts);
         insts=Filter.useFilter(insts,replaceMissingValuesFilter);

// Normalize

         Filter filter=null;
         if (nnormalizationMode==1)
           filter=new NormalizationFilter();
         else if (nnormalizationMode==2)
           filter=new StandardizeFilter();
         if (filter!=null) {
           filter.setInputFormat(insts);
           insts=Filter.useFilter(insts,filter);
         }  

// Create binary sequences for each mode

         ScoreMultiClassClassifier scheme = new ScoreMultiClassClassifier();
         // The matrix code set just before each call decides the decomposition. 1 goes with the
         // allpairs directory and 0 with onevsrest, and the train and test passes below keep the
         // same pairing.
         scheme.setECOCMatrix(1);
         String outDir=rootDirectory+"allpairs/train/";
         scheme.decomposeAndWriteARFF(insts,outDir);
         scheme.setECOCMatrix(0);
         outDir=rootDirectory+"onevsrest/train/";
         scheme.decomposeAndWriteARFF(insts,outDir);

//  Open test dataset

         insts=readInstances(test);
         if (insts == null){
           Print.error("Error reading "+test);
           continue;
         }
         // The filters are reused without a new input format. The test set therefore goes through
         // the same filter objects that were already applied to the training set, so it is
         // transformed with what they computed from the training data.
         insts=Filter.useFilter(insts,replaceMissingValuesFilter);
         if (filter!=null)
           insts=Filter.useFilter(insts,filter);

// Create binary sequences for each mode

         scheme.setECOCMatrix(1);
         outDir=rootDirectory+"allpairs/test/";
         scheme.decomposeAndWriteARFF(insts,outDir);
         scheme.setECOCMatrix(0);
         outDir=rootDirectory+"onevsrest/test/";
         scheme.decomposeAndWriteARFF(insts,outDir);
       }
       catch (Exception ex){
         ex.printStackTrace();
       }
    }   // for on datasets i
    }
  }
  
  public static void evaluateAnyCodeUsing1File(String[] args){

// Command line arguments

    String classifiersFileName;
    String originalClassifierString;
    String[] splitLine, classifiers;
    String datasetName, testDatasetName, datasetPrefix;
    boolean owriteBinaryDecisions;

    if (args.length != 2) {
        Print.dialog("Usage: <file_with_dataset_and_classifier.txt> <true / false>");
        Print.dialog("If second argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
        System.exit(1);
    }
    classifiersFileName = args[0];
    // new Boolean(String) is true only for "true" in any case. Any other text, including a typo,
    // means false.
    owriteBinaryDecisions = (new Boolean(args[1])).booleanValue();

// Read classifiers file

    classifiers = IO.readArrayOfStringsFromFile(classifiersFileName);
    Print.dialog(classifiers.length + " classifiers and datasets.");

// For each dataset, run classifier

    for (int i=0; i < classifiers.length; i++){

      if (classifiers[i].trim().startsWith("#")){
        Print.dialog("Skipping " + classifiers[i]);
        continue;
      }

      StringTokenizer stringTokenizer = new StringTokenizer(classifiers[i]);
      // Each line must give a train file, a test file, a prefix and at least a classifier class
      // name. The tokens after the prefix are rejoined with single blanks, so runs of blanks
      // inside quoted options collapse.
      if (stringTokenizer.countTokens() < 4)
        End.throwError("Error parsing line: " + classifiers[i]);
      datasetName = stringTokenizer.nextToken();
      testDatasetName = stringTokenizer.nextToken();
      datasetPrefix = stringTokenizer.nextToken();
      StringBuffer sb = new StringBuffer("");
      while (stringTokenizer.hasMoreTokens()){
        sb.append(stringTokenizer.nextToken() + " ");
      }
      originalClassifierString = sb.toString();

// Open datasets and set last attribute as class

      Instances trainInstances = null;
      Instances testInstances = null;
      try {
        trainInstances = readInstances(datasetName);
        testInstances  = readInstances(testDatasetName);
        trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
        testInstances.setClassIndex(testInstances.numAttributes() - 1);
      } catch (Exception e){
        e.printStackTrace();
        Print.error("Could not open train dataset " + datasetName);
        Print.error("or could not open test dataset " + testDatasetName);
        continue;
      }

      Print.dialog("Train dataset = " + datasetName + ", test dataset = " + testDatasetName);

// Configure the right options

      splitLine = TrainAndTestClassifiers.splitOnFirstBlankSpace(originalClassifierString);
      // options is later tested with trim(), so the added leading blank on its own never counts as
      // options.
      String options = " " + splitLine[1];
      resultsForClassifier(splitLine, options, trainInstances, testInstances, datasetPrefix, owriteBinaryDecisions);

    }   // for on datasets i
  }
  
  public static void evaluateAnyCodeUsing2Files(String[] args){

// Command line arguments

    String classifiersFileName, datasetsFileName;
    String datasetName, testDatasetName, datasetPrefix;
    String[] splitLine, classifiers, datasets;
    boolean owriteBinaryDecisions;

    if (args.length != 3) {
        Print.dialog("Usage: <file_with_classifiers.txt> <file_with_datasets.txt> <true / false>");
        Print.dialog("If third argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
        Print.dialog("Obs: it assumes the dataset name has string \"train\" and substitute it by \"test\".");
        System.exit(1);
    }
    classifiersFileName = args[0];
    datasetsFileName = args[1];
    owriteBinaryDecisions = (new Boolean(args[2])).booleanValue();

// Read classifiers file and dataset file

    classifiers = IO.readArrayOfStringsFromFile(classifiersFileName);
    datasets = IO.readArrayOfStringsFromFile(datasetsFileName);
    Print.dialog(classifiers.length + " classifiers and " + datasets.length + " datasets.");

// For each dataset, let's run all the specified classifiers

    for (int i=0; i < datasets.length; i++){

      if (datasets[i].trim().startsWith("#")){
        Print.dialog("Skipping " + datasets[i]);
        continue;
      }

      Print.dialog("Using dataset " + (i+1) + " / " + datasets.length + " => " + datasets[i]);

      datasetName = datasets[i];
      testDatasetName = FileNamesAndDirectories.replacePartOfString(datasets[i], "train", "test");
      datasetPrefix = FileNamesAndDirectories.replacePartOfString(datasets[i], "train", "");

      // A null result means the name does not contain "train", so there is no test file name; such
      // datasets are skipped.
      if (testDatasetName == null){
        Print.dialog("ERROR: " + datasets[i] + " doesn't contain string 'train'!");
        continue;
      }

// Open datasets and set last attribute as class

      Instances trainInstances = null;
      Instances testInstances = null;
      try {
        trainInstances = readInstances(datasetName);
        testInstances  = readInstances(testDatasetName);
        trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
        testInstances.setClassIndex(testInstances.numAttributes() - 1);
      } catch (Exception e){
        e.printStackTrace();
        Print.error("Could not open train dataset " + datasetName);
        Print.error("or could not open test dataset " + testDatasetName);
        continue;
      }

      Print.dialog("Train dataset = " + datasetName + ", test dataset = " + testDatasetName);

      for (int j = 0; j < classifiers.length; j++){
        // "##" lines are skipped silently and "#" lines with a message. The "##" test must come
        // first, since such lines also start with "#".
        if (classifiers[j].trim().startsWith("##"))
          continue;
        if (classifiers[j].trim().startsWith("#")){
          Print.dialog("Skipping " + classifiers[j]);
          continue;
        }
        Print.dialog("Training " + classifiers[j]);
        splitLine = TrainAndTestClassifiers.splitOnFirstBlankSpace(classifiers[j]);
        String options = " " + splitLine[1];
        resultsForClassifier(splitLine, options, trainInstances, testInstances, datasetPrefix, owriteBinaryDecisions);
      }  // for on classifiers j

    } // for on datasets i
  }
  
  private static void resultsForClassifier(String[] splitLine, String options, Instances trainInstances,
                                           Instances testInstances, String datasetPrefix,
                                           boolean owriteBinaryDecisions){

    int nnumberOfClasses = trainInstances.numClasses();

    Classifier classifier = null;
    try {

// Let's do the job...

      classifier = Classifier.forName(splitLine[0], null);

// Does this classifier have options?

      if (options.trim().length() > 0){
        if (! (classifier instanceof OptionHandler) ){
          Print.dialog(options.length() + " Tried to set the following options\n" + options);
          throw new Exception(classifier.getClass().toString() + " is not an instance of OptionHandler");
        }
        String[] splitOptions = Utils.splitOptions( options );
        ((OptionHandler)classifier).setOptions(splitOptions);
      }

      long lstart, lend;
      lstart = System.currentTimeMillis();
      classifier.buildClassifier(trainInstances);
      lend = System.currentTimeMillis();
      Print.dialog("\n\n#####################\n");
      Print.dialog(classifier.getClass().toString());
      if (classifier instanceof OptionHandler)
        Print.dialog(Utils.joinOptions(((OptionHandler)classifier).getOptions()));
      Print.dialog("Time to train classifier: " + IO.format((lend-lstart)/1000.) + " sec.");
      // The classifier's description is written to <prefix>_source.txt.
      IO.writeStringToFile(datasetPrefix + "_source.txt", classifier.toString());

      if (classifier instanceof ScoreMultiClassClassifier){
        Print.dialog("Number of support vectors per binary classifier:" + ((ScoreMultiClassClassifier)classifier).numberOfSupportVectorsToString());
        Print.dialog("Number of distinct support vectors:" + ((ScoreMultiClassClassifier)classifier).getNumberOfDistinctSupportVectors());
      }

      if (classifier instanceof SMO)
        Print.dialog("Number of support vectors for this SVM:" + ((SMO)classifier).getNumberOfSupportVectors());

// Print global training and test error

      String[] testOptions = new String[1];
      testOptions[0] = m_testOptions;
      System.out.println("Training set");
      System.out.println(weka.core.OldWeka.evaluateModel(classifier, testOptions, trainInstances));
      // Evaluation.evaluateModel consumes the flags it recognizes by blanking their entries in the
      // array. So "-o" has to be put back before the second call, or the test set would be
      // evaluated without it.
      testOptions[0] = m_testOptions;
      System.out.println("Test set");
      System.out.println(weka.core.OldWeka.evaluateModel(classifier, testOptions, testInstances));

// Basic information about classifier again

      if (classifier instanceof ScoreMultiClassClassifier){
        Print.dialog("For training");
        Vector vectorTrain = evaluateBinaryErrors(trainInstances, (ScoreMultiClassClassifier)classifier);
        double[] dtr = (double[]) vectorTrain.elementAt(0);
        Double ttr = (Double) vectorTrain.elementAt(1);
        Print.dialog("For test");
        Vector vectorTest = evaluateBinaryErrors(testInstances, (ScoreMultiClassClassifier)classifier);
        double[] dte = (double[]) vectorTest.elementAt(0);
        Double tte = (Double) vectorTest.elementAt(1);

// Save victories

        saveVictories(vectorTest, datasetPrefix);

// Average, standard deviation, min and max

if (((ScoreMultiClassClassifier)classifier).getTrinaryECOCMatrixReference().isAllPairs()){
  Print.dialog("Average binary error for training set per binary classifier:");
          showForAllPairsMatrix(dtr, nnumberOfClasses);
          Print.dialog("\nAverage binary error for test set per binary classifier:");
          showForAllPairsMatrix(dte, nnumberOfClasses);
          Print.dialog("");
}
else{
  Print.dialog("Average binary error for training set per binary classifier:");
IO.DisplayVector(dtr);
Print.dialog("Average binary error for test set per binary classifier:");
IO.DisplayVector(dte);
}
        Print.dialog("Average: train = " + IO.format(ttr.doubleValue()) + ", test = " +
                     IO.format(tte.doubleValue()));
        Print.dialog("Standard deviation: train = " + IO.format(Math.sqrt(Utils.variance(dtr))) + ", test = " +
                     IO.format(Math.sqrt(Utils.variance(dte))));
        Print.dialog("Min: train = " + IO.format(dtr[Utils.minIndex(dtr)]) + ", test = " +
                     IO.format(dte[Utils.minIndex(dte)]));
        Print.dialog("Max: train = " + IO.format(dtr[Utils.maxIndex(dtr)]) + ", test = " +
                     IO.format(dte[Utils.maxIndex(dte)]));
      }

// Write scores for binary classifiers to an ARFF file?

      if ( owriteBinaryDecisions && (classifier instanceof ScoreMultiClassClassifier) ){
        // Output files are named "meta" + prefix + "train.arff" and "meta" + prefix + "test.arff".
        String outputFileName = "meta" + datasetPrefix + "train.arff";
        ((ScoreMultiClassClassifier)classifier).writeScoresOfBinaryClassifiersToFile(trainInstances,
                                                                                       outputFileName);
        outputFileName = "meta" + datasetPrefix + "test.arff";
        ((ScoreMultiClassClassifier)classifier).writeScoresOfBinaryClassifiersToFile(testInstances,
                                                                                       outputFileName);
      }

    } catch ( Exception e ) {
      e.printStackTrace (System.out);
      System.err.println( "Aborting this classifier: " + "" + e.getMessage() );
    }
  }
  
  /**
   *
   * There are K classes in the training file given by args[0]; args[2] lists the classifiers to use.
   * We perform the following simulation procedure (alpha vs. beta labels):
   *    For alpha = 1,...,K/2
   *    We perform experiment m_numberOfSimulationsPerAlpha times, get average and standard deviation.
   *  Procedure for each experiment:
   *      Randomly choose two disjoint sets of classes L1 and L2, with #classes(L1) = #classes(L2) = alpha,
   *      not repeating a partition already used for this alpha.
   *      Train using only instances from L1 \cup L2 (L1 as the positive class) and compute the error rate
   *      on those same instances. Results are printed to the screen.
   */
  public static void evaluateAlphaVsBetaCodes(String[] args) throws Exception{

// Command line arguments

    String classifierString;
    String[] classifiers;

    if (args.length != 3) {
        Print.dialog("Example of usage: tr.arff te.arff <file_with_classifiers.txt>");
        System.exit(1);
    }

// We will always use the same classifier m_numberOfSimulationsPerAlpha times

    String trainTest = null;
    if (args[0].equals(args[1]))
      trainTest = " -t " + args[0];
    else
      trainTest = " -t " + args[0] + " -T " + args[1];

// Read classifiers from file

    classifiers = IO.readArrayOfStringsFromFile(args[2]);

// For each classifier specified

    for (int i = 0; i < classifiers.length; i++){

      if (classifiers[i].trim().startsWith("#")){
        Print.dialog("Skipping " + classifiers[i]);
        continue;
      }

      // Every classifier in this mode gets "-o" ahead of the options read from the file.
      String options = m_fixed;  // fixed options (-o)
      int nindex = classifiers[i].indexOf(" ");
      if (nindex == -1)
        classifierString = classifiers[i];
      else{
        classifierString = classifiers[i].substring(0,nindex);

// Append the options specified in the file to the fixed options

        options += (" " + (classifiers[i]).substring(nindex,classifiers[i].length()));
      }

// Basic information

      Print.dialog(  (i+1) + " => " + classifierString + " " + options);
      String[] splitOptions = Utils.splitOptions( options );

// Read in train dataset

      Instances trainInstances = readInstances(args[0]);
      trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
      int nnumberOfClasses = trainInstances.numClasses();

// How many simulations do we need for each alpha?

      if (m_numberOfSimulationsPerAlpha > (nnumberOfClasses*(nnumberOfClasses-1)*0.5)) {
        Print.dialog("m_numberOfSimulationsPerAlpha = " + m_numberOfSimulationsPerAlpha +
                     " cannot be bigger than K(K-1)/2 = " + (nnumberOfClasses*(nnumberOfClasses-1)*0.5));
        throw new Exception("You need to reduce m_numberOfSimulationsPerAlpha");
      }

// Maximum value for alpha is nnumberOfClasses / 2

      int nmaximumAlpha = nnumberOfClasses/2;
      // Row nalpha-1 holds the rates for that alpha. The array is reallocated for each classifier,
      // so only the current classifier's rates are kept.
      m_derrorRates = new double[nmaximumAlpha][m_numberOfSimulationsPerAlpha];
      for (int nalpha = 1; nalpha <= nmaximumAlpha; nalpha++){

        TableOfLabels tableOfLabels = null;

// Do a given number of simulations, randomly creating two sets of labels. Each set contains alpha labels

      for (int j = 0; j < m_numberOfSimulationsPerAlpha; j++){

// Keep on trying to generate a partition of classes that hasn't been picked up earlier

      int[][] nclasses = (int[][])null;
      // Draws again until the identifier is new for this alpha. The table is rebuilt for every
      // alpha, so only repeats within one alpha are rejected.
      while(true){

// Get two sets containing alpha classes. The classes are chosen randomly from the total of (K=nnumberOfClasses )

        nclasses = getTwoSetsOfClasses(nnumberOfClasses,nalpha);

// Identifier of this partition, used to avoid repeating partitions

        String classesID = convertToStringOrderingClasses(nclasses);
        if (j == 0){
          tableOfLabels = new TableOfLabels(classesID, false);
          break;
        }
        else
          if (tableOfLabels.isLabelInTable(classesID)){
            continue;
          }
          else{
            tableOfLabels.addNewEntryToEndOfTable(classesID);
            break;
          }
      }

// Get a ternary ECOC matrix for the current time and update make indicator filter

      TrinaryECOCMatrix trinaryECOCMatrix = getTrinaryECOCMatrix(nnumberOfClasses, nclasses);
      Instances newInstances = updateMakeIndicatorFilterAndGetInstances(trinaryECOCMatrix, trainInstances);

// Construct, set options and build classifier

      Classifier classifier = constructClassifier(classifierString);
      if (classifier instanceof OptionHandler)
        ((OptionHandler)classifier).setOptions( splitOptions );
      classifier.buildClassifier( newInstances );

// Evaluate on the same filtered instances used for training

      m_derrorRates[nalpha-1][j] = evaluateModel(classifier, newInstances);
      }

      double daverageErrorRate = Utils.mean(m_derrorRates[nalpha-1]);
      Print.dialog("Alpha = " + nalpha + " => " + IO.format(daverageErrorRate) +
                   ", standard deviation = " +
                   IO.format(Math.sqrt(Utils.variance(m_derrorRates[nalpha-1]))));
      }

      } // i

// All done

      Print.dialog("Happy end!");
  }
  
  private static Instances readInstances(String fileName) throws Exception {
    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(fileName));
    try {
      return new Instances(reader);
    } finally {
      reader.close();
    }
  }

  /**
   * Creates an instance of the classifier with the given class name.
   */
  public static Classifier constructClassifier(String classifierString){

    Class c = null;
    try {
      // If the class is not found, c stays null, the next block fails, and the program exits with
      // status 1.
      c = Class.forName(classifierString);
    } catch(Exception ex){
      ex.printStackTrace();
      System.err.println("Can't find class called: " + classifierString);
    }
    Classifier classifier = null;
    try{
      classifier = (Classifier) c.newInstance();
    } catch (Exception e){
      e.printStackTrace();
      System.exit(1);
    }
    return classifier;
  }
  
  /**
   * Draws a number and returns a location in Vector.
   * @param validIndices list of valid indices
   * @return a random index into the vector
   */
  private static int drawANumber(Vector validIndices){
    int n = validIndices.size();
      // nextInt throws when n is 0. getTwoSetsOfClasses draws 2*alpha times from K entries and
      // alpha is at most K/2, so the list is never empty at a draw.
      return m_randomNumberGenerator.nextInt(n);
  }
  
  /**
   * Randomly removes a class from the list of valid indices and returns it.
   */
  private static int getClassNumberAndUpdateList(Vector validIndices){
    int nindex = drawANumber(validIndices);
    Integer nclass = (Integer)validIndices.elementAt(nindex);
    validIndices.removeElementAt(nindex);
    return nclass.intValue();
  }
  
  /**
   * Get two sets of classes, each set contains alpha randomly drawn labels
   * @return a 2D array, 2-by-alpha, with disjoint class indices in the range 0 to K-1.
   */
  private static int[][] getTwoSetsOfClasses(int nnumberOfClasses, int alpha){

    // Each draw removes the class from the list, so the two sets are disjoint and no class repeats
    // within a set.
    int[][] noutputSets = new int[2][alpha];

// Step 1: basic initialization

    Vector validIndices = new Vector(nnumberOfClasses);
    for (int i = 0; i < nnumberOfClasses; i++)
      validIndices.addElement(new Integer(i)); // these numbers range from 0 to K-1

// Step 2: do it 2 times, the class label is used if it's still valid

    for (int i = 0; i < alpha; i++)
      noutputSets[0][i] = getClassNumberAndUpdateList(validIndices);

    for (int i = 0; i < alpha; i++)
      noutputSets[1][i] = getClassNumberAndUpdateList(validIndices);

    return noutputSets;
  }
  
  /**
   * Builds a one-row ternary matrix: +1 for classes in the first set, -1 for the second set, 0 otherwise.
   */
  private static TrinaryECOCMatrix getTrinaryECOCMatrix(int nnumberOfClasses, int[][] ntwoSets){

    // Classes in neither set keep Java's default value of 0.
    int[][] nmatrix = new int[1][nnumberOfClasses];
    for (int i = 0; i < ntwoSets[0].length; i++)
      nmatrix[0][ntwoSets[0][i]] = 1;
    for (int i = 0; i < ntwoSets[1].length; i++)
      nmatrix[0][ntwoSets[1][i]] = -1;
    return new TrinaryECOCMatrix(nmatrix);
  }

  /**
   * Based on ternary decomposition matrix and on dataset, updates
   * m_makeIndicatorFilter and return new instances
   * @throws Exception when something goes wrong with filters
   */
  private static Instances updateMakeIndicatorFilterAndGetInstances(TrinaryECOCMatrix trinaryECOCMatrix,
                                                                    Instances insts) throws Exception{
// Get range (nominal indices) from positive and negative entries

    m_makeIndicatorFilter = new MakeIndicatorFilter();
    m_makeIndicatorFilter.setAttributeIndex(insts.classIndex());
    // Classes with +1 in the row become the positive indicator value, so L1 is the positive class
    // and L2 the negative one. setNumeric(false) keeps the new class attribute nominal.
    m_makeIndicatorFilter.setValueIndices(trinaryECOCMatrix.getIndicesOfPositiveEntries(0));
    m_makeIndicatorFilter.setNumeric(false);
    m_makeIndicatorFilter.setInputFormat(insts);
    String zeros = trinaryECOCMatrix.getIndicesOfZeroEntries(0);
    Instances newInsts = null;

    // The string of zero entries is empty only when 2*alpha = K, i.e. every class is in L1 or L2.
    // In that case no instance has to be removed.
    if (zeros.length() != 0){

      InstanceFilter zerosFilter = new InstanceFilter ();
      zerosFilter.setAttributeIndex(insts.classIndex());
      zerosFilter.setNominalIndices(trinaryECOCMatrix.getIndicesOfZeroEntries(0));
      zerosFilter.setInputFormat(insts);
      zerosFilter.setInvertSelection(false);    // so that the instances whose classes are from this subset are removed
      newInsts = Filter.useFilter(insts, zerosFilter);
      // The indicator filter took its input format from the full header. Removing instances keeps
      // that header, so the filter still matches newInsts.
      newInsts = Filter.useFilter(newInsts, m_makeIndicatorFilter);
    }
    else
      newInsts = Filter.useFilter(insts, m_makeIndicatorFilter);

    return newInsts;
  }
  
  /**
   * Returns the error rate of the classifier on the given data, or -1 on failure.
   */
  private static double evaluateModel(Classifier classifier, Instances data) {
    try {
      Evaluation evaluation = new Evaluation(data);
      for (int i=0; i < data.numInstances(); i++)
        evaluation.evaluateModelOnce(classifier, data.instance(i));
      return evaluation.errorRate();
    } catch (Exception e) {
        e.printStackTrace (System.out);
        System.err.println( "Aborting this classifier: " + "" + e.getMessage() );
        return -1.;
    }
  }
  
  /**
   * Builds a string with the classes of both sets, each set in increasing order.
   */
  private static String convertToStringOrderingClasses(int[][] classes){

    StringBuffer stringBuffer = new StringBuffer();
    // Utils.sort returns the positions of the elements in ascending order, not the values, hence
    // the indirection below. For example, sets {5, 2} and {3, 0} give "2 5 0 3". The two sets keep
    // their order, so swapping L1 and L2 yields a different identifier.
    int[] nsorted0 = Utils.sort(classes[0]);
    int[] nsorted1 = Utils.sort(classes[1]);

// First set

    for (int i = 0; i < nsorted0.length; i++)
        stringBuffer.append(classes[0][nsorted0[i]] + " ");

// Second set. Note last blank position

    for (int i = 0; i < (nsorted1.length-1); i++)
        stringBuffer.append(classes[1][nsorted1[i]] + " ");
    // This needs at least one class in the second set. alpha starts at 1, so that holds here.
    stringBuffer.append(classes[1][nsorted1[nsorted1.length-1]]);

// Finalize it

    return stringBuffer.toString();
  }

  /**
   * Evaluates the binary classifiers of the given ScoreMultiClassClassifier and prints statistics about
   * the victories of the winner class.
   *
   * @return a vector with: the average error per binary classifier (double[]), the overall binary error (Double),
   * and, per instance, the victories of the winner on matches, of the second on matches, of the winner on errors
   * and of the correct class on errors (int[] each).
   */
  private static Vector evaluateBinaryErrors(Instances instances, ScoreMultiClassClassifier scoreMultiClassClassifier){

    int n = instances.numInstances();
    TrinaryECOCMatrix matrix= scoreMultiClassClassifier.getTrinaryECOCMatrixReference();
    Attribute attribute = instances.attribute(instances.classIndex());
    int nnumberOfClasses = attribute.numValues();
    int nnumberOfBinaryClassifiers = matrix.getNumberOfBinaryClassifiers();

    // The matrix must have exactly one column per value of the class attribute of the given
    // instances.
    if (nnumberOfClasses != matrix.getNumberOfClasses()){
      End.throwError("Inconsistent ! # of classes: " + nnumberOfClasses + " and " +
                     matrix.getNumberOfClasses());
    }

// Number of errors for **each** binary classifier

    long[] lerrors = new long[nnumberOfBinaryClassifiers];
    long[] loccurrences = new long[nnumberOfBinaryClassifiers];

// Victories per instance and counts of winners with K, K-1 and K-2 victories

    int[] nmatches_winner = new int[n];
    int[] nmatches_second = new int[n];
    int[] nerrors_winner = new int[n];
    int[] nerrors_correct = new int[n];
    long lmatches_k_victories = 0;
    long lmatches_kminus1_victories = 0;
    long lmatches_kminus2_victories = 0;
    long lerrors_k_victories = 0;
    long lerrors_kminus1_victories = 0;
    long lerrors_kminus2_victories = 0;
    long lerrorsTotal = 0;

    for (int i=0; i < n; i++) {

      Instance instance = instances.instance(i);
      double[] dscores =
        scoreMultiClassClassifier.getRawScoresFromBinaryClassifiers(instance);
      int nclass = (int)instance.classValue();

// Who was right or wrong?

      int[] nresults = matrix.getBinaryResultsGivenRawScores(dscores, nclass);
      for (int j = 0; j < nresults.length; j++){
        if (nresults[j] != 0) {   // means this binary classifier involves the instance's class
          loccurrences[j]++;
          if (nresults[j] == -1)
            lerrors[j]++;
        }
      }

// Get number of victories per class

      int[] nvictories = matrix.getNumberOfVictoriesPerClassGivenRawScores(dscores);
      // Utils.maxIndex returns the first maximum, so a tie in victories goes to the lowest class
      // index. A tie can therefore count as a match or an error depending on class order.
      int nwinner = Utils.maxIndex(nvictories);
      if (nwinner == (int)instance.classValue()){

// We have a match for the winner, count how many victories this winner has

        nmatches_winner[i] = nvictories[nwinner];
        // Only winners with exactly K, K-1 or K-2 victories are counted in these totals. Lower
        // counts still appear in nmatches_winner.
        if (nvictories[nwinner] == nnumberOfClasses)
          lmatches_k_victories++;
        else if (nvictories[nwinner] == (nnumberOfClasses-1))
          lmatches_kminus1_victories++;
        else if (nvictories[nwinner] == (nnumberOfClasses-2))
          lmatches_kminus2_victories++;

// In any case, let's see how many victories the second has

        nvictories[nwinner] = -1;
        int nsecond = Utils.maxIndex(nvictories);
        nmatches_second[i] = nvictories[nsecond];
      }
      else{

        lerrorsTotal++;

// Here we got an error, count number of victories of winner and correct, just like we did above for winner

        nerrors_winner[i] = nvictories[nwinner];
        nerrors_correct[i] = nvictories[(int)instance.classValue()];

        if (nvictories[nwinner] == nnumberOfClasses)
          lerrors_k_victories++;
        else if (nvictories[nwinner] == (nnumberOfClasses-1))
          lerrors_kminus1_victories++;
        else if (nvictories[nwinner] == (nnumberOfClasses-2))
          lerrors_kminus2_victories++;
      }

    } // for on instances

// Compute averages per binary classifier

    double[] daverages = new double[nnumberOfBinaryClassifiers];
    long ltotalError = 0, ltotalOccurrences = 0;
    for (int i = 0; i < daverages.length; i++){
      // A binary classifier that never involved any instance's class has zero occurrences. Because
      // the division is done in double, its average is NaN.
      daverages[i]  = (double)lerrors[i]/loccurrences[i];
      ltotalOccurrences += loccurrences[i];
      ltotalError += lerrors[i];
    }

// Create vector
// Add array with average binary errors

    Vector vector = new Vector(6);
    vector.add(daverages);

// Append overall binary error and information about number of wins

    vector.add(new Double((double)ltotalError/ltotalOccurrences));
    vector.add(nmatches_winner);
    vector.add(nmatches_second);
    vector.add(nerrors_winner);
    vector.add(nerrors_correct);

// Additional information

    long lmatches = n - lerrorsTotal;
    Print.dialog("K = " + nnumberOfClasses + ", total # instances = " + n + ", errors = " +
                 lerrorsTotal + ", matches = " + lmatches +
                 ", error rate (%) = " + IO.format((100.*lerrorsTotal/n))) ;

    Print.dialog("Matches");
    Print.dialog("Numbers - K: " + lmatches_k_victories + " K-1: " + lmatches_kminus1_victories +
                 " K-2: " + lmatches_kminus2_victories);
    // Unlike the error percentages below, these are not guarded, so with zero matches they print
    // NaN.
    Print.dialog("Percent (%) - K: " + IO.format((100.*lmatches_k_victories/lmatches)) + " K-1: " +
                 IO.format((100.*lmatches_kminus1_victories/lmatches)) + " K-2: " +
                 IO.format((100.*lmatches_kminus2_victories/lmatches)));
    if (lerrorsTotal > 0){
      Print.dialog("Errors");
      Print.dialog("Numbers - K: " + lerrors_k_victories + " K-1: " + lerrors_kminus1_victories + " K-2: " +
                   lerrors_kminus2_victories);
      Print.dialog("Percent (%) - K: " + IO.format((100.*lerrors_k_victories/lerrorsTotal)) + " K-1: " +
                   IO.format((100.*lerrors_kminus1_victories/lerrorsTotal)) + " K-2: " +
                   IO.format((100.*lerrors_kminus2_victories/lerrorsTotal)));
    }

    return vector;
  }
  
  /**
   * Prints the average error of each all-pairs binary classifier, labelled by its pair of classes.
   */
  private static void showForAllPairsMatrix(double[] daverages, int numClasses) {

    // The labels assume the all-pairs classifiers are ordered (1,2), (1,3), ..., (1,K), (2,3), ...
    // For example, with K = 4 there are 6 entries and index 3 is (2,3). Everything is printed on
    // one line; the caller adds the line break.
    int ncurrentLine = 0;
    for (int i = 0; i < (numClasses-1); i++)
      for (int j = (i+1); j < numClasses; j++){
        System.out.print( "(" + (i+1) + "," + (j+1) + ")=" +
                         IO.format(daverages[ncurrentLine]) + " ");
        ncurrentLine++;
      }
  }
  
  private static void saveVictories(Vector vector, String datasetPrefix){

    int[] nvector = (int[]) vector.elementAt(2);
    // The four files are named <prefix> followed by matches_winner, matches_second, errors_winner
    // and errors_correct, with one value per instance.
    IO.writeVectortoASCIIFile(datasetPrefix + "matches_winner.txt", nvector);
    nvector = (int[]) vector.elementAt(3);
    IO.writeVectortoASCIIFile(datasetPrefix + "matches_second.txt", nvector);
    nvector = (int[]) vector.elementAt(4);
    IO.writeVectortoASCIIFile(datasetPrefix + "errors_winner.txt", nvector);
    nvector = (int[]) vector.elementAt(5);
    IO.writeVectortoASCIIFile(datasetPrefix + "errors_correct.txt", nvector);
  }
}
