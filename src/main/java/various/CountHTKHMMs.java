package various;

import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Counts number of lines with 1 entry or
 * 2 entries in a given file.
 *
 */
public class CountHTKHMMs
{
  /**
   * Takes no arguments; the file name is fixed and resolved against the working directory.
   */
  public static void main( String[] args )
  {
    // Lines with 1 or 2 entries
    int nlinesWithOneEntry = 0;
    int nlinesWithTwoEntries = 0;

    //--------------------------------------------------
    // Count the lines of the file
    //--------------------------------------------------
    String fileName = "FinalListOfTriphonesMappingUnseenIntoSeen.txt";
    int[] nnumberOfLines = countLines(fileName);
    nlinesWithOneEntry += nnumberOfLines[0];
    nlinesWithTwoEntries += nnumberOfLines[1];

    //--------------------------------------------------
    // Show data
    //--------------------------------------------------
    Print.dialog
    (
      "Total lines = " + (nlinesWithOneEntry + nlinesWithTwoEntries) +
      ", lines with 1 entry = " + nlinesWithOneEntry +
      ", lines with 2 entries = " + nlinesWithTwoEntries
    );
  }
  
  //--------------------------------------------------
  // The first element of the array is lines with
  // 1 entry, the second is lines with 2 entries.
  //--------------------------------------------------
  public static int[] countLines( String fileName )
  {
    // Lines with 1 or 2 entries
    int nlinesWithOneEntry = 0;
    int nlinesWithTwoEntries = 0;

    try ( BufferedReader reader = new BufferedReader( new FileReader(fileName) ) )
    {
      
      String s = null;
      StringTokenizer st = null;
      
      // This condition checks for the null
      // line at the end of the file
      do
      {
        // Get the line
        s = reader.readLine();
        
        if( s != null )
        {
          // Initialize a list of tokens from the string.
          st = new StringTokenizer( s, " " );
          // Splits on spaces only; a tab does not separate tokens, so "a\tb" counts as one entry.
          int nnumberOfTokens = st.countTokens();
          
          // One or two entries, anything else is an error
          if( nnumberOfTokens == 1 )
            nlinesWithOneEntry++;
          else if( nnumberOfTokens == 2 )
            nlinesWithTwoEntries++;
          else
          {
            // Any other count, including 0 for an empty line, ends the program.
            System.out.println( "Error nnumberOfTokens = " + nnumberOfTokens );
            System.exit(1);
          }
        }
      }
      while( s != null );
      
      int[] out = new int[2];
      out[0] = nlinesWithOneEntry;
      out[1] = nlinesWithTwoEntries;
      
      // Return array
      return out;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Returns null on any exception, for example when the file cannot be opened.
      return null;
    }
  }
}
