/*
 * Prints a class histogram for each Weka ARFF dataset listed in a text file, skipping lines that
 * start with '#' and files that fail to load. The last attribute is taken as the class, and one
 * count per class value is printed in value order.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import weka.core.Instance;
import weka.core.Instances;

public class ClassHistogramForARFF{
  public static void main(String[] args){
    if (args.length!=1){
      Print.dialog("Example of usage: <file_with_datasets.txt>");
      System.exit(1);
    }
    String[] datasets=IO.readArrayOfStringsFromFile(args[0]);
    for(int i=0;i<datasets.length;i++){
      if (datasets[i].trim().startsWith("#")){
        Print.dialog("Skipping "+datasets[i]);
        continue;
      }
      Print.dialog("Reading "+datasets[i]);
      Instances instances=null;
      java.io.BufferedReader reader=null;
      try{
        reader=new java.io.BufferedReader(new java.io.FileReader(datasets[i]));
        instances=new Instances(reader);
      }
      catch(Exception ex){
        ex.printStackTrace();
        continue;
      }
      finally{
        if (reader!=null){
          try{
            reader.close();
          }
          catch(java.io.IOException ex){
            ex.printStackTrace();
          }
        }
      }

      // The class is assumed to be the last attribute; numClasses assumes it is nominal.
      instances.setClassIndex(instances.numAttributes() - 1);
      int nnumberOfClasses=instances.numClasses();
      long[] lhistogram=new long[nnumberOfClasses];
      int nnumberOfInstances=instances.numInstances();
      for(int j=0;j<nnumberOfInstances;j++){
        Instance instance=instances.instance(j);
        if (instance.classIsMissing()){
          continue;
        }
        // For a nominal class, classValue is the index of the value, so it fits the histogram's
        // bounds.
        int nclass=(int)instance.classValue();
        lhistogram[nclass]++;
      }
      for(int j=0;j<lhistogram.length;j++){
        System.out.println(lhistogram[j]);
      }
    }
  }
}
