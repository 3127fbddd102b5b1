package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.util.StringTokenizer;

/**
 * Converts a Weka matrix to the CMF format used
 * by generic PR utils in this library.
 * The Weka format is like this:
 *   rls fwhs ... = 1
 *   b dg ey ... = 2
 *   ...
 *   a | b | c | ...
 *   a | b | c | ...
 *   ...
 * and we want
 *   Title  b  e ...
 *   b      a  b ...
 *   e          a ...
 *   ...
 */
public class ConvertWekaConfusionTableToCMF
{
  /**
   * Every input line needs an "=" followed by a label. For example, "3 1 | x = aa" gives row "3 1"
   * and label "aa". A line without "=", or an empty one, makes nextToken throw.
   */
  public static void main( String[] args )
  {
    if( args.length != 1 )
    {
      Print.dialog( "Example of usage: <Weka_matrix>" );
      System.exit(1);
    }
    
    // Read input file and create label array.
    String [] lines = IO.readArrayOfStringsFromFile( args[0] );
    String [] labels = new String[ lines.length ];
    for( int i = 0 ; i < lines.length ; i++ )
    {
      StringTokenizer st = new StringTokenizer( lines[i], "=" );

      // Put line content in array.
      lines[i] = st.nextToken();
      // Put label into labels.
      labels[i] = st.nextToken();
      
      // Only the text before the first "|" is kept as the row's entries.
      st = new StringTokenizer( lines[i], "|" );
      // Put line content in array.
      lines[i] = st.nextToken();
    }
    
    // Output title row
    System.out.print( "Title" );
    // Title labels are printed untrimmed, so each keeps any spaces that followed "=".
    for( int i = 0 ; i < labels.length ; i++ )
      System.out.print( " " + labels[i] );
    System.out.print( "\n" );
    
    // Output content of array
    for( int i = 0 ; i < labels.length ; i++ )
    {
      // Output the label before the entries
      System.out.print( labels[i].trim() + " " );
      // Output the entries for the given label
      System.out.print( lines[i].trim() );
      System.out.print( "\n" );
    }
  }
}
