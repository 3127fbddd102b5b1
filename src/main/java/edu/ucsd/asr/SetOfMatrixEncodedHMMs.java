package edu.ucsd.asr;

import edu.ucsd.util.ScoreToProbability;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.ProbabilityMultiClassClassifier;
import weka.classifiers.RawScorer;
import weka.classifiers.SVM;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.classifiers.ScoreToProbabilityConverter;
import weka.classifiers.TrinaryECOCMatrix;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public class SetOfMatrixEncodedHMMs extends SetOfPlainContinuousHMMs
    implements Serializable {

  /**
   * Changing this value makes files written earlier unreadable by
   * getSetOfMatrixEncodedHMMsFromSerializedFile.
   */
  static final long serialVersionUID = 24351256553949493L;
  /** Error-correcting output code matrix */
  private TrinaryECOCMatrix m_codingMatrix;
  /** The multi-class classifier with the converters from scores to probabilities */
  public ProbabilityMultiClassClassifier m_probabilityMultiClassClassifier;

  /** Scores of the last pattern, indexed by class and frame */
  private float[][] m_foutputScores;

  /** Dataset header reused for the frame instances */
  private Instances m_dataSet;

  /** Number of instances used for training classifier */
  private int[] m_nnumberOfInstancesUsedForTrainingClassifier;

  private float[][] m_fposteriorProbabilities;
  /**
   * This flag chooses one class per HMM (true) or one class per emitting state, three per HMM
   * (false). It fixes how class indices map to models in convertClassifierIndexToHMMState and
   * mapClassesIntoHMMStates.
   */
  public boolean m_ouse1statePerModelInsteadOfThree = true;

  /** Stored to avoid allocation */
  private float[] m_ftemp;

  /** Passes the HMMs, their file names, the tableOfLabels and the
   * patternGenerator to the superclass
   */
  public SetOfMatrixEncodedHMMs(ContinuousHMM[] continuousHMMs,
      String[] sgeneratedBy,
      TableOfLabels tableOfLabels,
      PatternGenerator patternGenerator){
        super(continuousHMMs, sgeneratedBy, tableOfLabels, patternGenerator);
  }
 
  /** Disabled: reads the jar file and then always throws an error
  */
  public SetOfMatrixEncodedHMMs(String jarFileName,
      boolean oisPlain){
        super(jarFileName);
    End.throwError("Disabled because of method setMixtures() below");
  }


  /** Reads the HMMs from the jar file and the coding matrix from its file */
  public SetOfMatrixEncodedHMMs(String jarFileName,
      String codeMatrixFileName){
    super(jarFileName);
    m_codingMatrix = new TrinaryECOCMatrix(codeMatrixFileName);
    // One counter per binary classifier, filled by convertToInstances.
    m_nnumberOfInstancesUsedForTrainingClassifier =
          new int [m_codingMatrix.getNumberOfBinaryClassifiers()];
  }

  /** Reads serialized object of SetOfMatrixEncodedHMMs from file */
  public static SetOfMatrixEncodedHMMs 
  getSetOfMatrixEncodedHMMsFromSerializedFile(String serializedFileName){
    SetOfMatrixEncodedHMMs setOfMatrixEncodedHMMs = null;
    try {
      ObjectInputStream oi = new ObjectInputStream(
          new BufferedInputStream(
          new FileInputStream(new File(serializedFileName)))
          );
      setOfMatrixEncodedHMMs = 
          (SetOfMatrixEncodedHMMs)oi.readObject();
      
      oi.close();    
    } catch(Exception ex) {
      ex.printStackTrace();
      End.exit("Could not read (as serialized) file " + serializedFileName);
    }
    
    return setOfMatrixEncodedHMMs;
    
  }

  /** Sets the codeMatrix by reading it from a file */
  public void setCodeMatrix(String fileWithCode){
      m_codingMatrix = new TrinaryECOCMatrix(fileWithCode);
      if(m_codingMatrix.getNumberOfClasses() != m_tableOfLabels.getNumberOfEntries()){
        End.throwError("Inconsistent numbers: m_codingMatrix.getNumberOfClasses() != " +
            "m_tableOfLabels.getNumberOfEntries()"
            + m_codingMatrix.getNumberOfClasses()
            + " != " + m_tableOfLabels.getNumberOfEntries() );
      }
      m_nnumberOfInstancesUsedForTrainingClassifier = new int [m_codingMatrix.getNumberOfBinaryClassifiers()];
  }

  /** Trains a binary classifier and its score-to-probability converter
   *  for each row in the matrix
   * @param dirWithTrainData -- directory with the training data
   */
  public void buildClassifiers(String 
      argumentsForProbabilityMultiClassClassifier,
      String dirWithTrainData){
    String classifierName = "weka.classifiers.ProbabilityMultiClassClassifier";
    Classifier[] classifiers = null;
    ScoreToProbabilityConverter[] scoreToProbabilityConverters = null;
  
    // Define classifier (which will be copied later)
    try{
      // This object is a template and the source of the fold count and conversion method read in
      // the loop below. It is replaced once training ends.
      m_probabilityMultiClassClassifier = (ProbabilityMultiClassClassifier)Classifier.forName(
            classifierName,
            Utils.splitOptions(argumentsForProbabilityMultiClassClassifier));
        Classifier classifier = m_probabilityMultiClassClassifier.getBaseClassifierReference();
        ScoreToProbabilityConverter scoreToProbabilityConverter = 
            m_probabilityMultiClassClassifier.getBaseScoreToProbabilityConverterReference();
        // Both arrays hold one entry per matrix row and are indexed like the rows.
        classifiers = Classifier.makeCopies(classifier, m_codingMatrix.getNumberOfBinaryClassifiers());
        scoreToProbabilityConverters = ScoreToProbability.makeCopies(
            scoreToProbabilityConverter, m_codingMatrix.getNumberOfBinaryClassifiers());
    }catch(Exception ex){
      ex.printStackTrace();
      Print.error("Could not create classifiers or score to probability converters! " + 
          "Classifier name " + classifierName + " " + argumentsForProbabilityMultiClassClassifier);
      End.exit(1);
    }
    
    System.out.println(" Classifier name " + classifierName + " " 
        + argumentsForProbabilityMultiClassClassifier);

    // Iterate through rows of matrix and train a base classifier for each one
    for(int i = 0; i < m_codingMatrix.getNumberOfBinaryClassifiers(); i++) {

      IO.showCounter(i);

      // Build classifier and converter
      try {

        // A fold count of -1 or conversion method 0 selects the train-or-test-file path. Otherwise
        // the converter is fitted on cross-validation scores first.
        int nnumberOfFolds = m_probabilityMultiClassClassifier.getNumberOfFoldsForCrossValidation();
        // Conversion method 0 means no converters are learned
        if (nnumberOfFolds == -1 ||
            m_probabilityMultiClassClassifier.getConversionMethod() == 0) {
          learnClassifiersAndConvertersUsingTrainOrTestFile(
              i, dirWithTrainData, classifiers, scoreToProbabilityConverters);
        } else {
          System.out.println("Will learn converters using CV with " +
              nnumberOfFolds + " folds.");
          Instances instances = convertToInstances(i, dirWithTrainData);
          ScoreToProbabilityConverter converter = scoreToProbabilityConverters[i];
          Classifier classifier = classifiers[i];
          ScoreToProbability.buildUsingCrossValidation(
              converter, instances, classifier, nnumberOfFolds, 1);
          System.out.println("Learned converters. Train classifier " +
              (i+1) + " / " + m_codingMatrix.getNumberOfBinaryClassifiers() +
              " with all data.");
          // The final classifier for this row is trained on the full set, after its converter has
          // been fitted.
          classifiers[i].buildClassifier(instances);
        }
      }catch(Exception e){
        e.printStackTrace();
        End.exit("Problem building classifier # "  + i );
      }
    }

    // Populate containers on ProbabilityMultiClassClassifier
    ScoreMultiClassClassifier scoreMultiClassClassifier =
        new ScoreMultiClassClassifier(m_codingMatrix, classifiers);
    String[] originalOptions;
    
    // The trained classifiers and converters are wrapped in a new object. The original options are
    // applied again so the settings parsed at construction also hold here. A failure here is only
    // printed.
    m_probabilityMultiClassClassifier = new ProbabilityMultiClassClassifier(
            scoreMultiClassClassifier, scoreToProbabilityConverters);
    try {
      originalOptions = Utils.splitOptions(argumentsForProbabilityMultiClassClassifier);
      m_probabilityMultiClassClassifier.setOptions(originalOptions);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    System.out.println("Finished training");
  }

  /** Learn classifier and (if required) learn score-to-probability converters
   * @param i -- row number on m_codingMatrix
   * @param dirWithTrainData -- directory with the training data
   * @param classifiers -- all base or binary classifiers (will update only the
   *                       corresponding row i)
   * @param scoreToProbabilityConverters -- converters as described above
   */
  private void learnClassifiersAndConvertersUsingTrainOrTestFile(
      int i, 
      String dirWithTrainData,
      Classifier[] classifiers,
      ScoreToProbabilityConverter[] scoreToProbabilityConverters
  ) throws Exception {
    // Train the binary classifier
    Instances instances = convertToInstances(i, dirWithTrainData);
    // The converter is fitted on this classifier's scores, so the classifier has to be trained
    // first. With conversion method 0 the method stops after this step.
    classifiers[i].buildClassifier(instances);

    if(m_probabilityMultiClassClassifier.getConversionMethod() == 0) {
      return;
    }

    // Train the probability converters.
    // By default, the training set for the binary classifiers is also
    // the training set for the converters, unless a test set is returned
    // by checkIfShouldUseTestFileForTrainingConvertersOfOneBinaryClassifier().
    Instances instancesForConverter = 
        checkIfShouldUseTestFileForTrainingConvertersOfOneBinaryClassifier();
    if(instancesForConverter == null) {
      instancesForConverter = instances;
    }
    // The classifier must implement RawScorer. dout[0] holds the scores and dout[1] the class
    // values of the same instances.
    double[][] dout = ScoreToProbability.getScoresAndClassValues(
        (RawScorer)classifiers[i], instancesForConverter);
    boolean[] oisPositiveExample = ScoreToProbability.convertClassesToBoolean(dout[1]);
    scoreToProbabilityConverters[i].buildConverter(dout[0], oisPositiveExample);
  }

  /** Returns the test set of the SVM for training the converters if there is
   * a single binary classifier, it is an SVM and its test file exists;
   * otherwise returns null.
   **/
      
  private Instances checkIfShouldUseTestFileForTrainingConvertersOfOneBinaryClassifier(){
    // This applies only with a single binary classifier whose scorer is an SVM. Any other setup
    // uses the training set.
    if(m_codingMatrix.getNumberOfBinaryClassifiers() == 1 &&
        m_probabilityMultiClassClassifier.getBaseClassifierReference() instanceof SVM) {
      SVM svm = (SVM)m_probabilityMultiClassClassifier.getBaseClassifierReference();
      String fileName = svm.getTestDatasetForModelSelectionFileName();
      // The literal string "null" counts as no file. A missing file or a failed read below also
      // falls back to the training set.
      if(fileName == null || fileName.equals("null")) {
        System.out.println("Will learn the converters using the training " +
          "set.");
        return null;
      }
      if(!new File(fileName).exists()) {
      System.out.println("Could not find file " + fileName + ". "  +
        "Will learn the converters using the training "
        + "set."); 
        return null;
      }
      java.io.BufferedReader reader = null;
      try {
        reader = new java.io.BufferedReader(new java.io.FileReader(svm.getTestDatasetForModelSelectionFileName()));
        return new Instances(reader);
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        if(reader != null) {
          try { reader.close(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
        }
      }
    }
    return null;
  }

  /** Evaluates each binary classifier on the test data and prints
   * the error rates */
  public void testBinaryClassifiers(String dirWithTestData){
    long lcorrect = 0;
    long lincorrect = 0;
    double dmax = -Double.MAX_VALUE;
    double dmin = Double.MAX_VALUE;

    Classifier[] classifiers = m_probabilityMultiClassClassifier.getScoreMultiClassClassifierReference().getClassifiersReference();

    for(int i = 0; i < m_codingMatrix.getNumberOfBinaryClassifiers(); i++) {
      Instances instances = convertToInstances(i, dirWithTestData);
      Evaluation evaluation;
      try{
        evaluation = new Evaluation(instances);
        evaluation.evaluateModel(classifiers[i], instances);
        lcorrect += evaluation.correct();
        lincorrect += evaluation.incorrect();

        double derror = evaluation.errorRate();
        if(derror > dmax){
          dmax = derror;
        }
        if(derror < dmin){
          dmin = derror;
        }

      }catch(Exception ex){
        ex.printStackTrace();
        End.exit();
      }
    }
    System.out.println( "lcorrect = " + lcorrect + " lincorrect = " + lincorrect +
        " average error = " + lincorrect/(lcorrect + (double)lincorrect));
    System.out.println( "dmin = " + dmin + " dmax = " + dmax);
  }

  /** Writes the instances of each binary classifier into an ARFF file.
 *   @param dirWithData -- directory with the BIN files of features
 *   @param outputDirectory -- directory for the ARFF files
 *   @param outputFilePrefix -- prefix of the ARFF file names
 */
  public void writeARFF( String dirWithData, String outputDirectory, 
      String outputFilePrefix){
    
    dirWithData = FileNamesAndDirectories.replaceAndForceEndingWithSlash(
        dirWithData);
    outputDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash(
        outputDirectory);
    FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);

    // Iterate through rows of matrix and write one file for each one
    for(int i = 0; i < m_codingMatrix.getNumberOfBinaryClassifiers(); i++) {
      Instances instances = convertToInstances(i, dirWithData);
      String outputFileName = null;
      // With one binary classifier the identifier suffix is left out of the file name.
      if(m_codingMatrix.getNumberOfBinaryClassifiers() == 1){
        outputFileName = 
          outputDirectory + outputFilePrefix + ".arff";
      } else {
        outputFileName = outputDirectory + outputFilePrefix +
          m_codingMatrix.getIdentifierOfGivenBinaryClassifier(i) + ".arff";
      }
      IO.writeStringToFile(outputFileName, instances.toString());
    }
  }

  /** Converts training data for a binary classifier to Weka instances
   * @param nclassifierNumber -- index into ECOC matrix
   * @param dirWithTrainData -- can be with the training data used for
   *                             training the model or with the testing
   *                             data if used for
   *                              training the converters.
   *             It is the same set
   *            which is passed to Classifier.buildClassifier()
   */ 
  private Instances convertToInstances(int nclassifierNumber, 
        String dirWithTrainData){
    int [][] ncodingMatrix = m_codingMatrix.getECOCCodingMatrixReference();
    dirWithTrainData = FileNamesAndDirectories.forceEndingWithSlash(
        dirWithTrainData);
    // Define classification attributes (class labels)
    String [] labels = {"positive", "negative" };
    // Create instances object
    Instances instances = WekaInterfacer.createInstances(labels, 
            m_patternGenerator.getNumberOfParameters());
    for(int i = 0; i < m_codingMatrix.getNumberOfClasses(); i++){
      // A zero entry means the class takes no part in this binary problem, so its frames are left
      // out.
      if(ncodingMatrix[nclassifierNumber][i] != 0){
        // The BIN file name <model>_<first label>_state<state>.bin must match the one written by
        // writeBinaryTrainingSequences.
        int [] stateInfo = convertClassifierIndexToHMMState(i);
        // Name of input BIN file with features
        String fileName = dirWithTrainData + stateInfo[0] + "_" + 

          m_tableOfLabels.getFirstLabel(stateInfo[0]) + "_state" + 
          stateInfo[1] +
          ".bin";
        System.out.print( "Started reading " + fileName + "...");
        float[][] fparameters  = 
            IO.readFloatMatrixFromBinFile(fileName, 
                  m_patternGenerator.getNumberOfParameters());
        System.out.println(" Read " + fparameters.length + " frames.");

        // Matrix entry 1 becomes class value 0 and entry -1 becomes class value 1. The class value
        // goes in the last element, after the features.
        for(int j = 0; j < fparameters.length; j++){
          // Leave room for the class label
          float[] ftemp =
              new float[m_patternGenerator.getNumberOfParameters()+1];

          // Mark last element (class label)
          ftemp[ftemp.length-1] = 
              ncodingMatrix[nclassifierNumber][i] == 1 ? 0 : 1;

          // Now, generate instance from the feature vector
          System.arraycopy(fparameters[j], 0, ftemp, 0, fparameters[j].length);
          instances.add(weka.core.OldWeka.newInstance(1, ftemp));
        }
      }
    }

    // This is overwritten on every call. It holds the count of the last data set converted for
    // this row, whether training or test.
    m_nnumberOfInstancesUsedForTrainingClassifier[nclassifierNumber] =
        instances.numInstances();

    return instances;
  }

  public int getNumberOfBinaryClassifiers(){
    return m_codingMatrix.getNumberOfBinaryClassifiers();
  }

  /** Maps classifier to state.
   * If m_ouse1statePerModelInsteadOfThree, then
   * the number of classifiers is the same as the number of models
   **/
  public int[] convertClassifierIndexToHMMState(int nclassifierIndex){
    int[] out = new int[2];
    if(m_ouse1statePerModelInsteadOfThree){
      out[0] = nclassifierIndex;
      out[1] = 0;
    } else {
      // nmodelIndex is an index into TableOfLabels
      out[0] = nclassifierIndex / 3;
      // nstateIndex is an index into the HMM states
      out[1] = nclassifierIndex % 3;
    }
    return out;
  }

  
  public void writeToFile(String fileName){
    FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(fileName);
    // The scores of the last pattern are dropped so they are not serialized. The next
    // calculateClassProbabilities call rebuilds them.
    m_foutputScores = null;
    try {
      ObjectOutputStream oo = new ObjectOutputStream(
        new BufferedOutputStream(
        new FileOutputStream(new File(fileName)))
        );
      oo.writeObject(this);
      oo.close();
    } catch( Exception ex ) {
      ex.printStackTrace();
      End.exit("Problem writing file " + fileName);
    }
  }
  
  /** Not supported: always throws an error.
  */
  public float[] getBinaryClassificationStatistics(
      Pattern pattern,
      int nmodelNumber){
        End.throwError("Not working");
        return null;
  }

  public float[] getBinaryClassificationStatistics(
      float[][] m_foutputScores,
      int nmodelNumber){

  //   -----------------------------------------------------------------
  //   First index is the number of errors
  //   Second index is the number of testVectors
  //   Third index is the mean squared error
  //   -----------------------------------------------------------------
    int nnumberOfStatesPerModel =
      m_ouse1statePerModelInsteadOfThree ? 1 : 3;
    float [] fstatistics = new float [3];
    for(int i = 0; i < m_foutputScores.length; i++){
      for(int j = 0; j < nnumberOfStatesPerModel; j++){
        int nstateIndex = nnumberOfStatesPerModel * nmodelNumber + j;
        int [] ntemp = {nstateIndex};
        for(int z = 0; z < ntemp.length; z++){
          fstatistics[2] += (1 - m_foutputScores[i][ntemp[z]]) * 
                        (1 - m_foutputScores[i][ntemp[z]]);
          if(m_foutputScores[i][ntemp[z]] < 0.5 ){
            fstatistics[0]++;
          }
        }
        fstatistics[1] += ntemp.length;
        
        ntemp = new int[m_foutputScores[i].length - 1];
        for(int z = 0; z < ntemp.length; z++) ntemp[z] = z < nstateIndex ? z : z + 1;
        for(int z = 0; z < ntemp.length; z++){
            fstatistics[2] += m_foutputScores[i][ntemp[z]] * m_foutputScores[i][ntemp[z]];
            if(m_foutputScores[i][ntemp[z]] > 0.5 ){
              fstatistics[0]++;
            }
        }
        fstatistics[1] += ntemp.length;
      }
    }
    return fstatistics;
  }

  /** Finds the model with the best Viterbi score for the pattern */
  public void findBestModelAndItsScore(Pattern pattern){
    try {
      // This must run first. It refills m_foutputScores, which getScoreUsingViterbi reads through
      // mapClassesIntoHMMStates.
      calculateClassProbabilities(pattern);
    } catch (Exception e) {
      e.printStackTrace();
      Print.error("\nError calculating class probabilities");
      System.exit(1);
    }
    
    double dbestScore = -Double.MAX_VALUE;
    int nbestModel = -1;

    for (int i = 0; i < m_continuousHMMs.length; i++) {

      double dscore = getScoreUsingViterbi(i);
      // The strict comparison keeps the lowest index on ties. If no score beats -Double.MAX_VALUE,
      // for example when all are NaN, nbestModel stays -1.
      if (dscore > dbestScore) {
        nbestModel = i;
        dbestScore = dscore;
      }
    }
    
    m_dbestScore = dbestScore;
    m_nbestModel = nbestModel;
  }

  /** Returns the score of the Viterbi path divided by the number of frames
   */
  private float getScoreUsingViterbi(int nmodelNumber){
    
    // Only the best final log score is kept. The pattern needs at least one frame, because
    // initialization reads frame 0 of every state row.
    float[][] fscores = mapClassesIntoHMMStates(nmodelNumber);

    // Emitting states plus the entry and exit states
    int nnumberOfStates = fscores.length + 2;
    float[][] ftransitionMatrix = 
        m_continuousHMMs[nmodelNumber].getTransitionMatrixInLogDomainReference();
    float[] flastProbabilities = new float [nnumberOfStates];
    float[] fcurrentProbabilities = new float [nnumberOfStates];
    // All rows share one frame count, since calculateClassProbabilities gives every class one
    // entry per frame.
    int nT = fscores[0].length;
    // Stores the best previous state for each state and frame
    short[][] straceBack = new short[nT][nnumberOfStates - 2];
    //----------
    //-- 1. Initialization -- (first frame)
    for(int i = 1; i < nnumberOfStates - 1; i++){
        // Row 0 of the transition matrix is the entry state, so frame 0 can only be reached from
        // it.
        float ftransition = ftransitionMatrix[0][i];
        // Transitions at or below -5E09 count as impossible. Such states get the fixed floor -1E10
        // instead of a sum, so the floor does not keep sinking as frames add up.
        if (ftransition > -5E09F){
          float flogProb = fscores[i - 1][0];
          flastProbabilities[i] = ftransition + flogProb;
        } else {
            flastProbabilities[i] = -1E10F;
        }
      straceBack[0][i - 1] = 0;
    }
    //----------
    //-- 2. Recursion -- (following frames 2 to the last)
    for (int t = 1; t < nT; t++){
      for(int ncurrentState = 1; ncurrentState < nnumberOfStates - 1; ncurrentState++){
        // State 1 is the first candidate predecessor and is replaced only by a strictly better
        // score, so ties go to the lowest state.
        int nbestPreviousState = 1;
        float fbestLogProbability;
        float ftransitionLogProbability;
        float fcurrentLogProbability;
        float fpreviousLogProbability;
        ftransitionLogProbability = ftransitionMatrix[1][ncurrentState];
        fpreviousLogProbability = flastProbabilities[1];
        if (ftransitionLogProbability > -5E09F){
          fbestLogProbability = ftransitionLogProbability + fpreviousLogProbability;
        } else {
          fbestLogProbability = -1E10F;
        }
        for(int npreviousState = 2; npreviousState < nnumberOfStates - 1; npreviousState++){
          ftransitionLogProbability = ftransitionMatrix[npreviousState][ncurrentState];
          fpreviousLogProbability = flastProbabilities[npreviousState];
          if (ftransitionLogProbability > -5E09F){
            fcurrentLogProbability = ftransitionLogProbability + fpreviousLogProbability;
          } else {
            fcurrentLogProbability = -1E10F;
          }

          if (fcurrentLogProbability > fbestLogProbability){
            fbestLogProbability = fcurrentLogProbability;
            nbestPreviousState = npreviousState;
          }
        }
        if (fbestLogProbability > -5E09F){
          fcurrentLogProbability = fscores[ncurrentState - 1][t];
          fcurrentProbabilities[ncurrentState] = fbestLogProbability + fcurrentLogProbability;
        } else {
          fcurrentProbabilities[ncurrentState] = -1E10F;
        }
        straceBack[t][ncurrentState - 1] = (short)nbestPreviousState;
      }
      // Indices 0 and nnumberOfStates - 1 are never written in either buffer, so they stay 0.
      for(int i = 0; i < fcurrentProbabilities.length; i++){
        flastProbabilities[i] = fcurrentProbabilities[i];
      }
    }
    //----------
    //-- 3. Termination -- (last frame)
    int nbestPreviousState = 1;
    float fbestLogProbability;
    float ftransitionLogProbability;
    float fcurrentLogProbability;
    float fpreviousLogProbability;

    // The last column is the exit state, and only emitting states 1 to nnumberOfStates - 2 may
    // lead into it.
    ftransitionLogProbability = ftransitionMatrix[1][nnumberOfStates - 1];
    fpreviousLogProbability = flastProbabilities[1];
    if (ftransitionLogProbability > -5E09F){
      fbestLogProbability = ftransitionLogProbability + fpreviousLogProbability;
    } else {
      fbestLogProbability = -1E10F;
    }
    for(int npreviousState = 2; npreviousState < nnumberOfStates - 1; npreviousState++){

      ftransitionLogProbability = 
        ftransitionMatrix[npreviousState][nnumberOfStates - 1];
      fpreviousLogProbability = flastProbabilities[npreviousState];

      if (ftransitionLogProbability > -5E09F){
        fcurrentLogProbability = ftransitionLogProbability + fpreviousLogProbability;
      } else {
        fcurrentLogProbability = -1E10F;
      }

      if (fcurrentLogProbability > fbestLogProbability){
        fbestLogProbability = fcurrentLogProbability;
        nbestPreviousState = npreviousState;
      }
    }

    straceBack = null;
    // All models see the same nT for one pattern, so dividing does not change which model wins. It
    // makes m_dbestScore a per-frame value, e.g. -120 over 40 frames gives -3.
    return fbestLogProbability/nT;
  }

  public void writeBinaryTrainingSequences(String inputDir, boolean ouse1statePerModelInsteadOfThree) {
    // For each label, the frames of its FEA file are written to BIN files that convertToInstances
    // reads later.
    inputDir = FileNamesAndDirectories.forceEndingWithSlash(inputDir);

    TableOfLabels table = getTableOfLabels();
    int nnumberOfLabels = table.getNumberOfEntries();

    for(int i = 0; i < nnumberOfLabels; i++){
      IO.showCounter(i);
      ContinuousHMM hmm = m_continuousHMMs[i];
      int nnumberOfEmittingStates = hmm.getNumberOfStates()- 2;
      if(nnumberOfEmittingStates != 3){
        System.err.println("Found nnumberOfEmittingStates = " + nnumberOfEmittingStates +
            ", while only 3 is supported");
        System.exit(1);
      }
      // Create files for each state from each model
      DataOutputStream[] dataOutputStreams = null;
      dataOutputStreams = ouse1statePerModelInsteadOfThree ? new DataOutputStream[1] :  new DataOutputStream[nnumberOfEmittingStates];
      // With one state per model every frame goes to the state0 file. Otherwise the Viterbi
      // alignment chooses the file for each frame.
      if(ouse1statePerModelInsteadOfThree){ 
          String fileName = 
            inputDir + i + "_" + table.getFirstLabel(i) +
            "_state" + 0 +
            ".bin";
          dataOutputStreams[0] = IO.openFileDataOutputStream(fileName);

      } else {
        for(int j = 0; j < nnumberOfEmittingStates; j++) {
          String fileName = 
            inputDir + i + "_" + table.getFirstLabel(i) +
            "_state" + j +
            ".bin";
          dataOutputStreams[j] = IO.openFileDataOutputStream(fileName);
        }
      }
      String infile = inputDir + table.getPrefferedName(i, "FEA");
      System.out.println( "Opening " + infile);
      SetOfPatterns setOfPatterns = new SetOfPatterns(infile);
      int ntotalNumberOfFrames = 0;
      for(int j = 0; j < setOfPatterns.getNumberOfPatterns(); j++) {
        Pattern pattern = setOfPatterns.getPattern(j);
        ntotalNumberOfFrames += pattern.getNumOfFrames();
        float[][] fparameters = pattern.getParameters();
        if(ouse1statePerModelInsteadOfThree){ 
            for(int z = 0; z < fparameters.length; z++){
                IO.writeVectorDataOutputStream(dataOutputStreams[0], fparameters[z]);
            }
        } else {
          // Find Viterbi path
          hmm.getScoreUsingViterbi(pattern);
          // This is the state sequence of the Viterbi pass just run on this pattern, with one
          // state per frame.
          int[]  nstates = hmm.getStateSequenceOfLastViterbi();
          // Save each frame to corresponding file
          for(int z = 0; z < fparameters.length; z++){
            // Note that 'state 0' is the start state, so subtract 1
            IO.writeVectorDataOutputStream(dataOutputStreams[ nstates[z] - 1]
                                 , fparameters[z]);
          }
        }
      }
      System.out.println("Total number of frames = " + ntotalNumberOfFrames);
      // The streams of a label are closed only after all its patterns have been written.
      for(int j = 0; j < dataOutputStreams.length; j++) { 
        IO.closeDataOutputStream(dataOutputStreams[j]);
      }
    }
 }

 public String toString() {
   StringBuffer stringBuffer = new StringBuffer( "Generative model:\n");
   stringBuffer.append( toStringAsInHTK());
   stringBuffer.append( "\nDiscriminative model:\n");
   // m_probabilityMultiClassClassifier must be set, either by buildClassifiers or by
   // deserialization.
   stringBuffer.append( m_probabilityMultiClassClassifier.toString());
   return stringBuffer.toString();
 }

  /** Prints the binary classification error rates for each label */
  public void getResultsForBinaryClassification(
      String directoryForSetOfPatterns, 
      int nminimumNumberOfFramesInValidPattern){
    directoryForSetOfPatterns = 
          FileNamesAndDirectories.forceEndingWithSlash(directoryForSetOfPatterns);
    
    int nnumberOfEntries = m_tableOfLabels.getNumberOfEntries();
    
    long lnumberOfFramesForAllTokens = 0;
    long lnumberOfErrorsForAllTokens = 0;
    
    for (int nentryNumber = 0; nentryNumber < nnumberOfEntries; nentryNumber++){
      String patternsFileName;
      m_tableOfLabels.getFirstLabel(nentryNumber);
      String prefferedName = m_tableOfLabels.getPrefferedName( nentryNumber, "FEA");
      patternsFileName = prefferedName;
      patternsFileName = 
          FileNamesAndDirectories.getAbsolutePath(patternsFileName, 
          directoryForSetOfPatterns);
    
      SetOfPatterns setOfPatterns = new SetOfPatterns(patternsFileName);
      int nnumberOfPatterns = setOfPatterns.getNumberOfPatterns();
      long ltotalNumberOfFrames = 0;
      long ltotalNumberOfErrors = 0;
      double dmse = 0;
      for (int i = 0; i < nnumberOfPatterns; i++){
        Pattern pattern = setOfPatterns.getPattern(i);
        // Patterns shorter than the minimum are skipped and add nothing to the frame count.
        if( pattern.getNumOfFrames() >=  nminimumNumberOfFramesInValidPattern){
          try{
            float[] fstats = getBinaryClassificationStatistics(pattern, nentryNumber);
            ltotalNumberOfErrors += (long)fstats[0];
            ltotalNumberOfFrames += (long)fstats[1];
            dmse += fstats[2];
          } catch(Error e){
            e.printStackTrace();
            Print.error("When processing pattern # " + i + " of " + patternsFileName);
            End.exit(1);
          }
        }
      }
      
      // These rates are per frame. A label with no counted frames prints 0/0.
      Print.dialog(nentryNumber + " " + m_tableOfLabels.getFirstLabel(nentryNumber) +
          " " + IO.format(((double)ltotalNumberOfErrors) / ltotalNumberOfFrames) +
          " " + IO.format((dmse / ltotalNumberOfFrames)));
      lnumberOfFramesForAllTokens += ltotalNumberOfFrames;
      lnumberOfErrorsForAllTokens += ltotalNumberOfErrors;
    }
    
    Print.dialog("Average error rate: " + 
        IO.format(((double)lnumberOfErrorsForAllTokens) / lnumberOfFramesForAllTokens));
  }

  private void calculateClassProbabilities(Pattern pattern) throws Exception {

  // Generate instance from the feature vector (a frame)
    int nspaceDimension = pattern.getNumOfParametersPerFrame();
    // The header and the buffer are built once, sized by the first pattern's parameter count.
    // Later patterns must have the same count.
    if(m_dataSet == null){
      String [] labels = {"positive", "negative" };
      m_dataSet = WekaInterfacer.createInstances(labels, pattern.getNumOfParametersPerFrame(),1);
      m_ftemp = new float [ nspaceDimension + 1];
    }
    int nnumberOfFrames = pattern.getNumOfFrames();
    int nnumberOfClasses = m_codingMatrix.getNumberOfClasses();
    // This is reallocated for each pattern, with one row per class and one column per frame.
    m_foutputScores = new float[ nnumberOfClasses ][nnumberOfFrames];
    // There can be many frames, so calculate them one by one
    float [][] fparameters = pattern.getParameters();
    for(int i = 0; i < nnumberOfFrames; i++){
      // Only the features are copied. The last slot of m_ftemp, the class value, is never written
      // and stays 0.
      System.arraycopy( fparameters[i], 0, m_ftemp, 0, nspaceDimension);
      Instance inst = weka.core.OldWeka.newInstance(1.0, m_ftemp);
      inst.setDataset(m_dataSet);
    // Calculate output probability for each class
      double[] doutputProbabilities = m_probabilityMultiClassClassifier.distributionForInstance(inst);
      for(int j = 0; j < nnumberOfClasses; j++){
      // Store the log of each class probability
        m_foutputScores[j][i]= LogDomainCalculator.calculateLog(doutputProbabilities[j]);
      }
    }
  }

  /* Returns the scores of the classes that correspond to the
   * states of the given model */
  private float[][] mapClassesIntoHMMStates(int nmodelNumber){
    int nnumberOfStatesPerModel = m_ouse1statePerModelInsteadOfThree ? 1 : 3;
    float[][] fscores = new float [nnumberOfStatesPerModel][];
    for(int j = 0; j < nnumberOfStatesPerModel; j++){
      // Classes are laid out model by model. With three states per model, model 2 uses classes 6,
      // 7 and 8.
      int nclasseIndex = nnumberOfStatesPerModel * nmodelNumber + j;
      // The rows are the same arrays as in m_foutputScores and are not copied.
      fscores[j] = m_foutputScores[nclasseIndex];
    }
    return fscores;
  }

/** Set all non-zero elements to 1.0, and divide all elements
 * in each row by the number of non-zero elements in that row
 *  */
 public void makeTransitionMatricesHaveUniformDistribution(){
  int nnumModels = m_continuousHMMs.length;
  for(int i = 0; i < nnumModels; i++){
  //   -----------------------------------------------------------------
  //   Step 1: set all non zero elements to one
  //   -----------------------------------------------------------------
    float [][] fmatrix = m_continuousHMMs[i].getTransitionMatrix();
    // Example: the row [0, 0.3, 0.7] becomes [0, 0.5, 0.5].
    for(int j = 0; j < fmatrix.length; j++){
    // Store the number of non-zero elements in this row
      int ncounter = 0;
      for(int k = 0; k < fmatrix[0].length; k++){
        if(fmatrix[j][k] != 0){
          fmatrix[j][k] = 1;
          ncounter++;
        }
      }
    // Divide all elements of this row by the number of non-zero elements 
    //   (i.e., normalize row); rows of zeros are left unchanged
      if(ncounter > 0){
        for(int k = 0; k < fmatrix[0].length; k++){
          fmatrix[j][k] /= ncounter;
        }
      }
    }
  //   -----------------------------------------------------------------
    m_continuousHMMs[i].setTransitionMatrix(fmatrix);
  }
 }

}
