/*
 * Reads three line-aligned files in lockstep: a month per line, a decision line, and a
 * name-with-score line. It tallies each case by month and by its pair of correct and recognized
 * true/false values. Cases where correct and recognized differ count as errors, and their name and
 * score go to one of two output files. When the month file ends, it prints the total error rate,
 * the error rate per month and the full count matrix.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class outputs the error rate overall and per month, and the
 * counts of correct/recognized decision pairs per month.
 * Misclassified file names and their scores are written to two files.
 * 
 *
 */
public class USFSExtendedConfusionMatrix {
  //
  //
  // MAIN
  //
  public static void main(String []args) throws IOException {
    if (args.length!=4) {
      Print.dialog("Usage: < file with months> < file with -p 0 decisions>" +
      		" < file with names> <initial for 2 output files with errors>");
      System.exit(1);
    }
    BufferedReader monthsBufferedReader=IO.openBufferedReader(args[0]);
    BufferedReader decisionsBufferedReader=IO.openBufferedReader(args[1]);
    BufferedReader namesBufferedReader=IO.openBufferedReader(args[2]);
    BufferedWriter output0to1BufferedWriter=IO.openBufferedWriter(args[3]
        +"_f_to_t.txt");
    BufferedWriter output1to0BufferedWriter=IO.openBufferedWriter(args[3]
        +"_t_to_f.txt");
    
    String s=null;
    int nerrors=0;
    int niterations=0;
    
    // correct=false,recognized=false
    // correct=false,recognized=true
    // correct=true, recognized=false
    // correct=true, recognized=true
    int [][]ncountsPerMonth=new int[6][4];
    
    while (true) {
      s=monthsBufferedReader.readLine();
      // The month file drives the loop: a blank or missing line ends it, and extra lines in the
      // other two files are ignored.
      if ((s==null) || (s.trim().equals("")))
        break;
      
      // month
      int nmonth=Integer.parseInt(s);
      
      // getEntry must return 0 to 5, the rows of ncountsPerMonth; any other entry throws
      // ArrayIndexOutOfBoundsException when it is counted.
      int nentry=FormatUSFSData.m_monthsTableOfLabels.getEntry(
          Integer.toString(nmonth));
  
      // decision
      s=decisionsBufferedReader.readLine();
      
      if ((s==null) || (s.trim().equals("")))
        End.throwError(args[1]+" has less lines than "+args[0]);
  
      // names
      String fileName=namesBufferedReader.readLine();
      if ((fileName==null) || (fileName.trim().equals("")))
        End.throwError(args[2]+" has less lines than "+args[0]);

      StringTokenizer stringTokenizer=new StringTokenizer(fileName);
      // Each name line holds the file name and then its score as whitespace-separated tokens; any
      // further tokens are ignored.
      fileName=stringTokenizer.nextToken();
      double dscore=(new Double(stringTokenizer.nextToken())).
          doubleValue();

      // second token is the recognized label, fourth the correct one
      stringTokenizer=new StringTokenizer(s);
      stringTokenizer.nextToken();
      String recognized=stringTokenizer.nextToken();
      stringTokenizer.nextToken();
      String correct=stringTokenizer.nextToken();

      // correct=false,recognized=false, etc.
      if (correct.equals("true")) {
        if (recognized.equals("true"))
          ncountsPerMonth[nentry][3]++;
        else {
          ncountsPerMonth[nentry][2]++;
          nerrors++;
          output1to0BufferedWriter.write(fileName+" "+dscore);
          output1to0BufferedWriter.newLine();
        }
      }
      else if (correct.equals("false")) {
        if (recognized.equals("true")) {
          ncountsPerMonth[nentry][1]++;
          nerrors++;
          output0to1BufferedWriter.write(fileName+" "+dscore);
          output0to1BufferedWriter.newLine();
        }
        else
          ncountsPerMonth[nentry][0]++;
      }
      else
        End.throwError(correct+" is not true or false!");
      niterations++;
    }
    monthsBufferedReader.close();
    decisionsBufferedReader.close();
    output0to1BufferedWriter.close();
    output1to0BufferedWriter.close();
    namesBufferedReader.close();
    
    // With an empty month file niterations is 0, and the double division prints NaN.
    Print.dialog("Total error rate = "
        +((double)nerrors/niterations));
    Print.dialog("Error rate per month:");
    for (int i=0;i<6;i++) {
      int nwrong=ncountsPerMonth[i][1]+ncountsPerMonth[i][2];
      // A month with no cases gives 0/0 and prints NaN. For example, counts {5,1,2,12} give
      // (1+2)/20 = 0.15.
      int ntotal=nwrong+ncountsPerMonth[i][0]+ncountsPerMonth[i][3];
      Print.dialog(FormatUSFSData.m_monthsTableOfLabels.getFirstLabel(i)+" "
          +((double)nwrong/ntotal));
    }
    Print.dialog("Statistics per month "
        +"(dimension 0 (00) stores correct=false,recognized=false, "
        +"1 (01) stores correct=false,recognized=true and so on");
    IO.DisplayEntriesofMatrix(ncountsPerMonth);
  }  
}
