package various;

import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;

import java.io.FileReader;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

/** Utility class that reads meta features from an ARFF file and sends them to Matlab*/

public class StudyMetaFeatures {
  /** Main method to demonstrate, test and execute method
   * @param args Arguments - not used
   * */
  public static void main(String[] args) {
    try {
      // The ARFF file is read relative to the working directory.
      String fileName="metavowel_test.arff";
      //load data, create WEka Instances...
      FileReader fileReader = new FileReader(fileName); 
      Print.dialog("Reading "+fileName);
      Instances instances = new Instances(fileReader);
      int n = instances.numInstances();
      Print.dialog("Finishing reading "+fileName+". # instances = "+n);      
      // The last attribute is the class, so its float value cast to int is the index of its
      // nominal label.
      instances.setClassIndex(instances.numAttributes()-1);
      Attribute attribute  = instances.attribute(instances.classIndex());
      float[][] fallFeatures = new float[n][];
      for (int i=0;i<n;i++) {
        Instance instance = instances.instance(i);
        float[] ffeatures = weka.core.OldWeka.toFloatArray(instance);
        //get the class (last attribute) and convert to integer:
        int nclass = (int) ffeatures[ffeatures.length-1];
        //look up the class label (result not used):
        attribute.value(nclass);
        fallFeatures[i]=ffeatures;
      }
      fileReader.close();
      // Each row is one instance, and its last column is the class index.
      MatlabInterfacer.sendArray(fallFeatures, "x");
      // Matlab indexing is 1-based, so this takes the first 55 attributes; the data must have at
      // least 55.
      MatlabInterfacer.sendCommandAndPrint("y=x(:,1:55)");
      MatlabInterfacer.sendCommandAndPrint("hist(y(:),30); title('scores hist')");
    } catch(Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
  }
}
