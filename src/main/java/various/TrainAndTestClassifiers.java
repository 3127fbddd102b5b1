/*
 * Trains each listed classifier on each listed ARFF training set, then evaluates it on that
 * training set and on a paired test set whose path replaces 'train' with 'test'. Both sets are
 * parsed once per dataset line and shared by every classifier in the inner loop. Classifier lines
 * are read as class name, first space, then options, and '#' lines are skipped. For score-based
 * multiclass classifiers it can also export the binary classifiers' scores on both sets to ARFF
 * files.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SMO;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Class to train and test classifiers specified in a file.
 *
 */
public class TrainAndTestClassifiers {
  
  private static final String m_optionsForAllClassifiers = "";
  private static final String m_testOptions = "-o";
  
  //
  //
  // MAIN
  //
  public static void main(String []args) {
    if (args.length!=3) {
      Print.dialog("Usage: <file_with_classifiers.txt> <file_with_datasets.txt> <true / false>");
      Print.dialog("If third argument is \"true\" and classifier is a ScoreMultiClassClassifier, writes binary decisions to ARFF file.");
      Print.dialog("Obs: it assumes the dataset name has string \"train\" and substitute it by \"test\".");
      System.exit(1);
    }
    String classifiersFileName=args[0];
    String datasetsFileName=args[1];    
    // new Boolean yields true only for the text 'true' in any letter case, so any other value,
    // such as 'yes', turns the score export off.
    boolean owriteBinaryDecisions=new Boolean(args[2]).booleanValue();
    
    String [] classifiers=IO.
    readArrayOfStringsFromFile(classifiersFileName);
    
    String [] datasets=IO.
    	readArrayOfStringsFromFile(datasetsFileName);
    
    Print.dialog(""+classifiers.length
        +" classifiers and "+datasets.length+" datasets.");
    
    for (int i=0;i<datasets.length;i++) {
      if (datasets[i].trim().startsWith("#")) {
        Print.dialog("Skipping "+datasets[i]);
        continue;
      }
      Print.dialog("Using dataset "+(i+1)+" / "+datasets.length
          +" => "+datasets[i]);
      
      String datasetName = datasets[i];
      // The test path and the output prefix both come from the same dataset line; e.g.
      // iris_train.arff gives iris_test.arff and the prefix iris_.arff.
      String testDatasetName= FileNamesAndDirectories
      	.replacePartOfString(datasets[i],"train","test");
      String datasetPrefix= FileNamesAndDirectories
      	.replacePartOfString(datasets[i],"train","");
      
      // A null result means the line has no 'train' substring, so there is no test file to pair
      // with it and the dataset is skipped.
      if (testDatasetName==null) {
        Print.dialog("ERROR: "+datasets[i]+" doesn't contain string 'train'!");
        continue;
      }
      
      Instances trainInstances=null;
      Instances testInstances=null;      
      // Training and test datasets (WEKA format)
      java.io.Reader trainReader=null;
      java.io.Reader testReader=null;
      try {

        // Both files are opened in one try, so a failure on either one skips the whole dataset.
        // This is why the two error lines name both paths.
        trainReader=new java.io.BufferedReader(new java.io.FileReader(datasetName));
        trainInstances=new Instances(trainReader);
        testReader=new java.io.BufferedReader(new java.io.FileReader(testDatasetName));
        testInstances=new Instances(testReader);
        
        // Train and test files must share the same attribute layout with the class last, since a
        // model built on one is evaluated on the other.
        trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
        testInstances.setClassIndex(testInstances.numAttributes() - 1);        
      }
      catch (Exception e) {
        e.printStackTrace();
        Print.error("Could not open train dataset "+datasetName);
        Print.error("or could not open test dataset "+testDatasetName);
        continue;
      }
      finally {
        // Closing in finally releases whichever readers were opened even when parsing fails, and
        // closeQuietly accepts the null left by a reader that was never created.
        closeQuietly(trainReader);
        closeQuietly(testReader);
      }
      
      for (int j=0;j<classifiers.length;j++) {
       
        if (classifiers[j].trim().startsWith("##"))
          continue;
        else if (classifiers[j].trim().startsWith("#")) {
          Print.dialog("Skipping "+classifiers[j]);
          continue;
        }
        
        Print.dialog("Training "+classifiers[j]);
                
        // Create classifier        
        String [] splitLine=
          splitOnFirstBlankSpace(classifiers[j]);
        String options=" "+splitLine[1];

        Classifier classifier=null;
        try {
          classifier = Classifier.forName(
          		splitLine[0], null);
          
          if (options.trim().length()>0) {
            if (!(classifier instanceof OptionHandler)) {
              Print.dialog(options.length()+" Tried to set the following options\n"
                  +options);
              throw new Exception(classifier.getClass().toString()
                  +" is not an instance of OptionHandler");
            }
            String [] splitOptions=Utils.splitOptions(options);
            ((OptionHandler)classifier).setOptions(splitOptions);
          }
          
          classifier.buildClassifier(trainInstances);
          
          // These counts are printed only as diagnostics and do not change training or evaluation.
          if (classifier instanceof ScoreMultiClassClassifier) {
          	
          	Print.dialog("Number of support vectors per binary classifier:" +
          	              ((ScoreMultiClassClassifier)classifier).
                              numberOfSupportVectorsToString());
          	
          	Print.dialog("Number of distinct support vectors:"+
          	    ((ScoreMultiClassClassifier)classifier).
                         getNumberOfDistinctSupportVectors()) ;
          }
          
          if (classifier instanceof SMO) {
          	Print.dialog("Number of support vectors per binary classifier:" +
          			((SMO)classifier).getNumberOfSupportVectors());          		
          }
          // The same option array goes to both evaluations. Scoring the training set itself gives
          // the training fit to compare against the test result printed next.
          String [] testOptions=new String[1];
          testOptions[0]=m_testOptions;
          
          System.out.println("Training set");
          System.out.println(weka.core.OldWeka.evaluateModel(classifier,testOptions,
              trainInstances));
          
          testOptions[0]=m_testOptions;
          System.out.println("Test set");
          System.out.println(weka.core.OldWeka.evaluateModel(classifier,testOptions,
          			testInstances));
          
          // Scores are exported only when requested and only for ScoreMultiClassClassifier; other
          // classifiers are evaluated but write no files.
          if (owriteBinaryDecisions) {
          	if ((classifier instanceof ScoreMultiClassClassifier)) {

          		// File names join 'meta', the dataset prefix, the set name and the zero-based
          		// classifier index j. Because they start with 'meta', they resolve against the
          		// working directory.
          		String outputFileName="meta"+datasetPrefix+"train"+j+".arff"; 
          		((ScoreMultiClassClassifier)classifier).writeScoresOfBinaryClassifiersToFile(
          		    trainInstances,outputFileName);

          		outputFileName="meta"+datasetPrefix+"test"+j+".arff"; 
          		((ScoreMultiClassClassifier)classifier).writeScoresOfBinaryClassifiersToFile(
          		    testInstances,outputFileName);
          	}
          }

        } catch (Exception e) {
          e.printStackTrace(System.out);
          System.err.println("Aborting this classifier: "+e.getMessage());
          continue;
        }
      }
    }
  }
  
  private static void closeQuietly(java.io.Reader reader) {
    // Close errors are printed and swallowed, so one failing reader does not stop the caller's
    // finally block from closing the other.
    if (reader==null)
      return;
    try {
      reader.close();
    } catch (java.io.IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Split the string on the first blank space and return the
   * portion before and after in a String array.
   * 
   * @param line
   * @return
   */  
  public static String[] splitOnFirstBlankSpace(String line) {
    // For example, 'weka.classifiers.SMO -C 1.0' gives 'weka.classifiers.SMO' and ' -C 1.0', and a
    // line without spaces gives an empty option string.
    int nindex=line.indexOf(" ");
    String options="";
    String classifierString;
    
    if (nindex==-1)
      classifierString=line;
    else {
      classifierString=line.substring(0,nindex);
      options=line.substring(nindex,line.length());
    }     
    String [] out=new String[2];
    out[0]=classifierString;
    out[1]=options;
    return out;
  }
}
