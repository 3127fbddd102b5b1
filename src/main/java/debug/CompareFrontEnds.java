/*
 * Loads features from an HTK file and from the first pattern of a Spock SetOfPatterns file and
 * prints both matrices. It finds the largest absolute element-wise difference and its position,
 * then sends both arrays to Matlab under the names "htk" and "spock".
 */
package debug;

import edu.ucsd.asr.HTKInterfacer;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfPatterns;

public class CompareFrontEnds {
    
  public static void main(String[] args) {
    
    if (args.length != 2) {
        System.out.println("<HTK file> <Spock file>");
        System.exit(1);
    }

    String htkFile = args[0];
    String spockFile = args[1];
    Pattern patter = HTKInterfacer.getPatternFromFile(htkFile);
    SetOfPatterns sopatter = new SetOfPatterns(spockFile);
    
    float [][] htk = patter.getParameters();
    float [][] spock = sopatter.getPattern(0).getParameters();
    
    System.out.println("HTK has dimension "+htk.length+" x "+htk[0].length);
    IO.DisplayMatrix(htk);
    System.out.println("Spock has dimension "+spock.length+" x "+spock[0].length);
    IO.DisplayMatrix(spock);
    
    System.out.println("Assuming the dimensions are the same, compute the error...");
    
    double dmaxError = Double.NEGATIVE_INFINITY;
    int imax = -1;
    int jmax = -1;
    
    // The loops use spock's bounds, so htk must have at least as many rows and columns or indexing
    // throws; starting the maximum at negative infinity makes sure the first element is always
    // recorded.
    for (int i=0; i < spock.length; i++) {
      for (int j=0; j < spock[0].length; j++) {

        double derror = Math.abs(spock[i][j] - htk[i][j]);
        if (derror > dmaxError) {
          imax = i;
          jmax = j;
          dmaxError = derror;
        }
      }
    }
    
    System.err.println("Max absolute error " + dmaxError + " at " + imax + 
        ", " + jmax);
     
    MatlabInterfacer.sendArray(htk,"htk");
    MatlabInterfacer.sendArray(spock,"spock");
    
    System.exit(1);
    
  }
}
