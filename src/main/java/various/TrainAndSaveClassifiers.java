/*
 * Trains every classifier listed in one text file on every ARFF training set listed in another,
 * and saves each trained model to its own compressed file under an output root. Datasets drive the
 * outer loop, so each one is parsed once and shared by all classifier lines in the inner loop.
 * splitOnFirstBlankSpace turns a classifier line into a class name and an option string. A dataset
 * that fails to load is skipped, and an exception while building or saving skips only that
 * classifier.
 */
package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import weka.classifiers.Classifier;
import weka.classifiers.ScoreMultiClassClassifier;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Class to train and save classifiers specified in a file.
 *
 */

public class TrainAndSaveClassifiers {
  private static final String m_optionsForAllClassifiers = "";
  
  //
  //
  // MAIN
  public static void main(String []args) {
    if (args.length!=3) {
      Print.dialog("Usage: <file_with_classifiers.txt> <file_with_datasets.txt> <output_root_directory>");
      System.exit(1);
    }
    String classifiersFileName=args[0];
    String datasetsFileName=args[1];    
    String outputDirectory=args[2];
    
    // Forcing a trailing slash lets later paths be built by plain concatenation with the dataset
    // folder name.
    outputDirectory=FileNamesAndDirectories.
    	replaceAndForceEndingWithSlash(outputDirectory);
    String [] classifiers=IO.
      readArrayOfStringsFromFile(classifiersFileName);
    String [] datasets=IO.
    	readArrayOfStringsFromFile(datasetsFileName);
    
    Print.dialog(""+classifiers.length
        +" classifiers and "+datasets.length+" datasets.");
    
    for (int i=0;i<datasets.length;i++) {
      // Lines that start with '#' after trimming are comments, but they still count toward the
      // position i shown in progress messages.
      if (datasets[i].trim().startsWith("#")) {
        Print.dialog("Skipping "+datasets[i]);
        continue;
      }
      Print.dialog("Using dataset "+(i+1)+" / "+datasets.length
          +" => "+datasets[i]);
      
      String datasetName=FileNamesAndDirectories.
      	deleteExtension(datasets[i]);
      
      // A null result is treated as no match, and the name is kept; e.g. a name iris_train becomes
      // the folder iris.
      String temp=FileNamesAndDirectories
          .replacePartOfString(datasetName,"_train","");
      if (temp!=null) datasetName=temp;       
      FileNamesAndDirectories.createDirectoriesIfNecessary(
          outputDirectory+datasetName);
      
      BufferedReader trainReader = null;
      Instances trainInstances=null;
      // Training dataset (WEKA format)
      try {
        trainReader = new BufferedReader(new FileReader(datasets[i]));
        trainInstances=new Instances(trainReader);
        // The last attribute is taken as the class, so every training file must put its label
        // column last.
        trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
      }
      catch (IOException e) {
        e.printStackTrace();
        Print.error("Could not open dataset "+datasets[i]);
        continue;
      }
      finally {
        if (trainReader!=null) {
          try {
            trainReader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      for (int j=0;j<classifiers.length;j++) {
      	
        // Lines starting with '##' are skipped silently, and lines with a single leading '#' are
        // reported; both still use up an index j.
        if (classifiers[j].trim().startsWith("##"))
          continue;
        else if (classifiers[j].trim().startsWith("#")) {
          Print.dialog("Skipping "+classifiers[j]);
          continue;
        }
        
        Print.dialog("Training "+classifiers[j]);
        
        // The file name uses the line's 1-based position in the classifier list. For example, the
        // third line for folder iris goes to root/iris/3classifier.gz, so commented lines leave
        // gaps in the numbering.
        String outputClassifier=outputDirectory
            +datasetName+"/"+(j+1)+"classifier.gz";

        // Create classifier        
        String [] splitLine=
          splitOnFirstBlankSpace(classifiers[j]);
        // splitLine[1] is either empty or already starts with a space, so the trim test below
        // decides whether any options exist.
        String options=" "+splitLine[1];

        Classifier classifier=null;
        try {
          classifier = Classifier.forName(
          		splitLine[0], null);
          
          if (options.trim().length()>0) {
            if (!(classifier instanceof OptionHandler)) {
              Print.dialog(options.length()+" Tried to set the following options\n"
                  +options);
              // Throwing here sends a classifier that takes no options into the catch below, so it
              // is skipped rather than trained with its options ignored.
              throw new Exception(classifier.getClass().toString()
                  +" is not an instance of OptionHandler");
            }
          	String [] splitOptions=Utils.splitOptions(options);
            ((OptionHandler)classifier).setOptions(splitOptions);
          }
          
          classifier.buildClassifier(trainInstances);
          
          weka.core.OldWeka.saveClassifier(outputClassifier,classifier);
          
          if (classifier instanceof ScoreMultiClassClassifier) {
            Print.dialog("Number of support vectors per binary classifier:");
            Print.dialog(((ScoreMultiClassClassifier)classifier).
                numberOfSupportVectorsToString());
          }
          
        } catch (Exception e) {
          e.printStackTrace(System.out);
          System.err.println("Aborting this classifier: "+e.getMessage());
          continue;
        }
      }
    }
  }
  
  /**
   * Split the string on the first blank space and return the
   * portion before and after in a String array.
   * 
   * @param line
   * @return
   */  
  private static String[] splitOnFirstBlankSpace(String line) {
    // Only the first space separates the name from the options. For example, 'weka.classifiers.SMO
    // -C 1.0' gives 'weka.classifiers.SMO' and ' -C 1.0' with its leading space kept, while a line
    // with no space gives an empty option string.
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
