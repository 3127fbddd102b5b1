package various;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioFileWriter;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TIMITPathOrganizer;

import java.io.File;
import java.util.Vector;

/**
 * Copies TIMIT files to a new directory,
 * giving each file a unique name.
 */
public class CopyTIMITToUniqueDirectory
{
  // How many files we will copy.
  private static int m_nmaximumNumberOfFiles = 50;
  // If we use random sampling or just
  // use the directory iterator.
  private static boolean m_ouseRandomSampling = true;
  // If we want the line separator of the newly created
  // file to be the system line separator or it to stay intact.
  private static boolean m_ouseSystemLineSeparator = true;
  // If the WAV file is copied as a Microsoft WAV file.
  private static boolean m_ocopyWavFileAsMicrosoftWave = true;
  
  public static void main( String[] args )
  {
    copyAllFourFiles(args);
  }
  
  /**
   * Walks the wav files already in the output directory, not the input tree, and fetches each
   * matching wrd file from the TIMIT tree into the spot next to its wav.
   */
  public static void copyOneFileType( String[] args )
  {
    // Usage message.
    if( args.length != 2 )
    {
      Print.dialog( "Usage: CopyTIMITToUniqueDirectory <TIMIT input root directory> <output wave directory>" );
      System.exit(1);
    }
    
    // Must end with a slash because the TIMIT-relative path is appended directly.
    String inputDirectory = FileNamesAndDirectories.replaceAndForceEndingWithSlash( args[0] );
    String outputWAVDirectory = FileNamesAndDirectories.replaceBackSlashByForward( args[1] );
    outputWAVDirectory = FileNamesAndDirectories.forceEndingWithSlash( outputWAVDirectory );
    
    // Run on all the wav files under the output directory
    DirectoryTree directoryTree = new DirectoryTree( outputWAVDirectory, "wav" );
    Vector originalWavFiles = directoryTree.getFiles();
    int nnumberOfFiles = originalWavFiles.size();
    Print.dialog( "Number of files = " + nnumberOfFiles );

    // Iterate through all files and copy the
    // matching wrd file next to each of them.
    for( int i = 0 ; i < nnumberOfFiles ; i++ )
    {
      String fileName = (String)originalWavFiles.elementAt(i);
      fileName = FileNamesAndDirectories.replaceBackSlashByForward( fileName );
    
      TIMITPathOrganizer tPO = new TIMITPathOrganizer( fileName );
      if( !tPO.isPathOk() )
        End.throwError( fileName + " is not valid TIMIT path" );
  
      // Copy the wrd file
      String wrdFileName = inputDirectory + tPO.toString();
      wrdFileName = FileNamesAndDirectories.substituteExtension( wrdFileName, "wrd" );
      String newWRDFileName = outputWAVDirectory + wrdFileName;
      // The wrd copy goes beside the wav in the output directory.
      newWRDFileName = FileNamesAndDirectories.substituteExtension( fileName, "wrd" );
      IO.copyFile( wrdFileName, newWRDFileName );
      // A byte mismatch stops the whole run.
      if( !IO.areFilesTheSame( wrdFileName, newWRDFileName ) )
      {
        Print.dialog( wrdFileName + " => " + newWRDFileName );
        Print.error( "Files are different!" );
        System.exit(1);
      }

      IO.showCounter( i+1 );
    }
  }

  /**
   * Copies wav, phn, wrd and txt for up to m_nmaximumNumberOfFiles utterances into one flat
   * directory, each renamed with tPO.getUniqueName().
   */
  public static void copyAllFourFiles( String[] args )
  {
    // Usage message.
    if( args.length != 2 )
    {
      Print.dialog( "Usage: CopyTIMITToUniqueDirectory <TIMIT input root directory> <output wave directory>" );
      System.exit(1);
    }
    
    //--------------------------------------------------
    // Get arguments and make sure the output
    // directory has an ending slash.
    // Also we create the top level directory
    // in case it does not exist.
    //--------------------------------------------------
    String outputWAVDirectory = FileNamesAndDirectories.replaceBackSlashByForward( args[1] );
    outputWAVDirectory = FileNamesAndDirectories.forceEndingWithSlash( outputWAVDirectory );
    // Created up front because all files are written directly into this directory.
    FileNamesAndDirectories.createDirectoriesIfNecessary( outputWAVDirectory );
    
    // Run on all the files under <input directory>
    DirectoryTree directoryTree = new DirectoryTree( FileNamesAndDirectories.replaceBackSlashByForward( args[0] ), "WAV" );
    Vector originalWavFiles = directoryTree.getFiles();
    int nnumberOfFiles = originalWavFiles.size();
    Print.dialog( "Number of files = " + nnumberOfFiles );

    // Copy files until the maximum number
    // of valid files has been reached.
    int i = 0;
    int nnumberOfValidFiles = 0;
    // Ends after m_nmaximumNumberOfFiles copies or when no files remain to try. With random
    // sampling, skipped picks simply draw again from the files not yet tried.
    while( nnumberOfValidFiles < m_nmaximumNumberOfFiles &&
           ( m_ouseRandomSampling ? nnumberOfFiles > 0 : i < nnumberOfFiles ) )
    {
      //--------------------------------------------------
      // If using random sampling we sample a random
      // index, and use it in the calls that use
      // the variable <i>. Otherwise, we just use
      // <i> as a regular counter.
      //--------------------------------------------------
      int nindex = -1;
      if( m_ouseRandomSampling )
      {
        // Math.random() is in [0,1), so the index falls in 0..n-1; the clamps only guard the ends.
        // For example, n = 4620 and 0.9999 give 4619.
        nindex = (int)( Math.random() * nnumberOfFiles );
        if( nindex < 0 )
          nindex = 0;
        if( nindex > nnumberOfFiles - 1 )
          nindex = nnumberOfFiles - 1;
      }
      else
        nindex = i;
      
      String fileName = (String)originalWavFiles.elementAt(nindex);
      if( m_ouseRandomSampling )
      {
        // Sample without replacement so that every file is tried at most once.
        originalWavFiles.removeElementAt( nindex );
        nnumberOfFiles--;
      }

      //--------------------------------------------------
      // Enforce forward slashes in the file name.
      //--------------------------------------------------
      fileName = FileNamesAndDirectories.replaceBackSlashByForward( fileName );
      
      //--------------------------------------------------
      // Names of the companion files (same file
      // name but different extension).
      //--------------------------------------------------
      String phnFileName = FileNamesAndDirectories.substituteExtension( fileName, "phn" );
      String wrdFileName = FileNamesAndDirectories.substituteExtension( fileName, "wrd" );
      String txtFileName = FileNamesAndDirectories.substituteExtension( fileName, "txt" );
      
      //--------------------------------------------------
      // Only copy files that have valid TIMIT path.
      //--------------------------------------------------
      TIMITPathOrganizer tPO = new TIMITPathOrganizer( fileName );
      if( !tPO.isPathOk() )
        End.throwError( fileName + " is not valid TIMIT path" );

      // Make sure will not copy "sa" files.
      if( tPO.getTextType().equals( "sa" ) )
      {
        // Skipped files still advance i so that sequential mode moves on; random mode ignores i.
        i++;
        continue;
      }
      
      // If the file exists, go to the next file.
      String newFileName = outputWAVDirectory + tPO.getUniqueName();
      // Also skips utterances already copied by an earlier run.
      if( ( new File( newFileName ) ).exists() )
      {
        i++;
        continue;
      }
      
      //--------------------------------------------------
      // When we get to this point we use those files
      // and increase the counter.
      //--------------------------------------------------
      String newPHNFileName = FileNamesAndDirectories.substituteExtension( newFileName, "phn" );
      String newWRDFileName = FileNamesAndDirectories.substituteExtension( newFileName, "wrd" );
      String newTXTFileName = FileNamesAndDirectories.substituteExtension( newFileName, "txt" );
      IO.copyFile( phnFileName, newPHNFileName );
      IO.copyFile( wrdFileName, newWRDFileName );
      IO.copyFile( txtFileName, newTXTFileName );

      if( m_ocopyWavFileAsMicrosoftWave )
      {
        // Re-encodes through Audio rather than copying bytes, which is why the byte check below
        // runs only for plain copies.
        Audio myAudio = new Audio( fileName );
        AudioFileWriter.writeAudioFile( myAudio, newFileName );
      }
      else
        IO.copyFile( fileName, newFileName );

      // Rewriting separators changes the bytes, so the phn comparison below runs only when this is
      // off.
      if( m_ouseSystemLineSeparator )
      {
        IO.rewriteTextFileUsingSystemLineSeparator( newPHNFileName );
        IO.rewriteTextFileUsingSystemLineSeparator( newWRDFileName );
        IO.rewriteTextFileUsingSystemLineSeparator( newTXTFileName );
      }

      if( !m_ocopyWavFileAsMicrosoftWave && !IO.areFilesTheSame( fileName, newFileName ) )
      {
        Print.dialog( fileName + " => " + newFileName );
        Print.error( "Files are different!" );
        System.exit(1);
      }
      
      if( !m_ouseSystemLineSeparator && !IO.areFilesTheSame( phnFileName, newPHNFileName ) )
      {
        Print.dialog( phnFileName + " => " + newPHNFileName );
        Print.error( "Files are different!" );
        System.exit(1);
      }
      
      // Counts only utterances whose four files were all written.
      nnumberOfValidFiles++;
      i++;
      IO.showCounter( nnumberOfValidFiles );
    }
  }
}
