/*
 * Converts every instance of an ARFF file through a running Matlab session. Feature values are
 * sent one row at a time and transformed by Matlab commands chosen by the method number. The rows
 * are collected in a Matlab matrix, written to a temporary CSV file, then read back and labelled
 * with each instance's class before being saved as text. Java and Matlab share state only through
 * named Matlab variables and that temporary file.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;

import java.io.File;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Class to process an ARFF file containing LAR features of a vowel
 * database and transform them to LPC filter, cepstral coefficients,
 * or LSF.
 * 
 * Calls Matlab.
 *
 */

public class TransformVowelDatabase {

public static void main(String []args) throws Exception {
    if (args.length!=3) {
      Print.dialog("Usage: <input ARFF file> <output txt file> <method>");
      Print.dialog("method: 1-LPC filter, 2-cepstral coef., 3-LSF");
      System.exit(1);
    }
    String dir="D:/AKSOURCE/Matlab/Speech";
    MatlabInterfacer.sendCommandAndPrint("addpath "+dir+";");
    String inputFile=args[0];
    String outputFile=args[1];
    String tempFile="d:/out.txt";   
    int nmethod=Integer.parseInt(args[2]);
    Instances inInstances=new Instances(new java.io.BufferedReader(new java.io.FileReader(inputFile)));
    inInstances.setClassIndex(inInstances.numAttributes() - 1);
    Enumeration e=inInstances.enumerateInstances();
    MatlabInterfacer.sendCommand("out=[];");
    int it=0;
    while (e.hasMoreElements()) {
      it++;
      Instance instance=(Instance) e.nextElement();
      // copyOf keeps numAttributes-1 values, dropping the class, which setClassIndex placed last.
      float []lar=java.util.Arrays.copyOf(weka.core.OldWeka.toFloatArray(instance), instance.numAttributes() - 1);
      MatlabInterfacer.sendArray(lar,"lar");
      // Maps each value x to (1-e^x)/(1+e^x), which lies between -1 and 1; e.g. x=0 gives 0.
      MatlabInterfacer.sendCommand("rf=(1-exp(lar))./(1+exp(lar))");
      switch (nmethod) {
        case 1:
          MatlabInterfacer.sendCommand("[rr,ar]=lpcrf2rr(rf)");
          // it is incremented before use, so rows start at 1 as Matlab indexing requires. A method
          // number outside 1 to 3 stores no row.
          MatlabInterfacer.sendCommand("out("+it+",:)=ar;");
          break;
        case 2:
          MatlabInterfacer.sendCommand("cc=lpcar2cc(lpcrf2ar(rf))");
          MatlabInterfacer.sendCommand("out("+it+",:)=cc;");
          break;
        case 3:
          MatlabInterfacer.sendCommand("ls=lpcar2ls(lpcrf2ar(rf));");
          MatlabInterfacer.sendCommand("out("+it+",:)=ls;");
          break;        
      }
    }
    MatlabInterfacer.sendCommandAndPrint("csvwrite('"+tempFile+"',out)");
    MatlabInterfacer.sendCommand("disp('Finished: can press CTRL+C at DOS prompt')");
    
    // The program pauses here so the user can confirm that Matlab has finished writing the CSV
    // before it is read.
    Print.dialog("Check if Matlab finished");
    IO.pause();
    
    String []t=IO.readArrayOfStringsFromFile(tempFile);
    Print.dialog(t.length+" instances processed.");
    IO.pause();
    Attribute attribute=inInstances.classAttribute();
    for (int i=0;i<t.length;i++) {
      Instance instance=inInstances.instance(i);
      // Line i of the CSV is matched to instance i, so the appended labels depend on Matlab
      // keeping the input order and the row count.
      t[i]+=","+attribute.value((int)instance.classValue());      
    }
    IO.writeVectortoASCIIFile(outputFile,t);
    File ftemp=new File(tempFile);
    ftemp.delete();
    Print.dialog("Finished.");
    System.exit(0);
  }
}
