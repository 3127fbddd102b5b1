package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

/**
 * Counts blank and non-blank lines of all files
 * with a given extension under a root directory.
 */
public class CountLines
{
  /**
   * The extension is passed to DirectoryTree unchanged. Totals are summed over every matching
   * file.
   */
  public static void main( String[] args )
  {
    //--------------------------------------------------
    // Usage message.
    //--------------------------------------------------
    if( args.length != 2 )
    {
      Print.dialog( "Usage: java CountLines <root directory> < file extension>" );
      System.exit(1);
    }
    
    // Run on all the files under arg[0].
    DirectoryTree directoryTree = new DirectoryTree( args[0], args[1] );
    
    // Blank lines and non-blank lines
    int nblankLines = 0;
    int nnonBlankLines = 0;
    int nfiles = 0;

    //--------------------------------------------------
    // Count the lines for all files
    //--------------------------------------------------
    Vector files = directoryTree.getFiles();
    for( int i = 0 ; i < files.size() ; i++ )
    {
      String fileName = (String)files.elementAt(i);

      int[] nnumberOfLines = countLines(fileName);
      if( nnumberOfLines == null )
        continue;
      // Index 0 holds blank lines and index 1 non-blank lines.
      nblankLines += nnumberOfLines[0];
      nnonBlankLines += nnumberOfLines[1];
      nfiles++;
    }

    //--------------------------------------------------
    // Show data
    //--------------------------------------------------
    Print.dialog
    (
      "Total files = " + nfiles +
      ", total lines = " + (nblankLines + nnonBlankLines) +
      ", blank lines = " + nblankLines +
      ", non-blanck lines = " + nnonBlankLines
    );
  }
  
  //--------------------------------------------------
  // The first element of the array is blank lines
  // the second is non-blank lines.
  //--------------------------------------------------
  public static int[] countLines( String fileName )
  {
    // Blank lines and non-blank lines
    int nblankLines = 0;
    int nnonBlankLines = 0;

    try
    {
      BufferedReader reader = new BufferedReader( new FileReader(fileName) );
      
      String s = null;
      // This condition checks for the null
      // line at the end of the file
      do
      {
        // Get the line
        s = reader.readLine();
        
        if( s != null )
        {
          // Trim to see if blank line
          s = s.trim();
          // Whitespace-only lines count as blank after trimming. For example, "  \t" is blank.
          if( s.equals( "" ) )
            nblankLines++;
          else
            nnonBlankLines++;
        }
      }
      while( s != null );
      reader.close();
      
      int[] out = new int[2];
      out[0] = nblankLines;
      out[1] = nnonBlankLines;
      
      return out;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Returns null on any exception instead of partial counts.
      return null;
    }
  }
}
