/*
 * Converts old feature files found under a directory tree into a layout where the pattern count
 * and the dimension come right after the header as two floats, followed by the original data. main
 * sends the SOP extension to main2 and every other extension to main1. main1 converts only files
 * whose generator type is EMPTY: it renames each one to the OLD extension and rewrites it under
 * its first name. main2 writes a new FEA-extension file next to each readable input and leaves the
 * input as it was. In both paths the pattern count and dimension are read from the old header
 * before the new file is written.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.FileWithHeaderWriter;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Converts FEA files to the newer FEA format, where
 * the number of patterns and the pattern dimensionality
 * are written as two floats right after the header.
 */
public class ConvertToNewFeaturesFileFormat
{
  public static void main( String[] args )
  {
    // Any argument count other than two prints the usage and exits with status 1.
    if( args.length != 2 )
    {
      Print.dialog( "Usage: ConvertToNewFeaturesFileFormat <root directory with old FEA files> <old extension (e.g. SOP or FEA)>" );
      System.exit(1);
    }
    
    // The match is case-sensitive, so an extension of "sop" goes to main1.
    if( args[1].equals( "SOP" ) )
      main2(args);
    else
      main1(args);
  }

  public static void main1( String[] args )
  {
    String oldExtension = args[1];
    DirectoryTree directoryTree = new DirectoryTree( args[0], oldExtension );
    String[] files = directoryTree.getFilesAsStrings();
    if( files == null || files.length < 1 )
    {
      Print.dialog( "Could not find any file with extension " + oldExtension + " under directory " + args[0] );
      System.exit(1);
    }
    
    for( int i = 0 ; i < files.length ; i++ )
    {
      FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader( files[i] );
      
      // A file that cannot be opened or has no end-of-header marker is skipped without a message,
      // yet it is still counted in the final "Found" total.
      if( fileWithHeaderReader.wasFileOpenedSuccessfully() &&
          fileWithHeaderReader.wasEndOfHeaderIdentifierFound() )
      {
        HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
        // A missing key falls back to "another", which sends the file to the skip branch.
        String temp = headerProperties.getProperty( "PatternGenerator.Type", "another" );
        // The reader is closed before the rename, and the header properties read from it are still
        // used below.
        fileWithHeaderReader.closeFile();
        
        // Run only on old, "EMPTY" files.
        if( temp.equalsIgnoreCase( "EMPTY" ) )
        {
          //--------------------------------------------------
          // Calculate name for original file, 
          // rename it, and copy values.
          //--------------------------------------------------
          String newNameForOriginalFile = FileNamesAndDirectories.substituteExtension( files[i], "OLD" );
          File file = new File( files[i] );
          // If the rename fails, the file is left untouched and the loop moves on to the next
          // file.
          if( !file.renameTo( new File( newNameForOriginalFile ) ) )
          {
            Print.dialog( "Skipped " + files[i] + " because could not rename it to " + newNameForOriginalFile );
            continue;
          }
          
          //--------------------------------------------------
          // Open newly renamed file.
          //--------------------------------------------------
          fileWithHeaderReader = new FileWithHeaderReader( newNameForOriginalFile );
          // The stream starts just after the old header, so only the payload is copied below.
          DataInputStream dataInputStream = fileWithHeaderReader.getDataWithoutHeader();

          //--------------------------------------------------
          // Get old data.
          //--------------------------------------------------
          float fnumberOfPatterns = headerProperties.getFloatPropertyAndExitIfKeyNotFound( "SetOfPatterns.nnumberOfPatterns" );
          // If either key is absent, the process exits here, after the rename, and the data then
          // remains only under the OLD name.
          float fspaceDimension = headerProperties.getFloatPropertyAndExitIfKeyNotFound( "SetOfPatterns.nspaceDimension" );
          
          //--------------------------------------------------
          // Write data to new file
          //--------------------------------------------------
          headerProperties.setProperty( "PatternGenerator.Type", "ALIEN" );
          new FileWithHeaderWriter();
          // The header now says ALIEN, so a second run of main1 skips files it has already
          // converted.
          String header = FileWithHeaderWriter.formatHeader( headerProperties, 2048 );
          try
          {
            // The original path is free at this point because the file was renamed to the OLD
            // extension.
            FileOutputStream fileOutputStream = new FileOutputStream( files[i] );
            DataOutputStream dataOutputStream = new DataOutputStream( fileOutputStream );
            
            // writeBytes keeps only the low byte of each character of the header.
            dataOutputStream.writeBytes( header );
            
            // writeFloat writes four big-endian IEEE 754 bytes, so the two values take eight bytes
            // right after the header.
            dataOutputStream.writeFloat( fnumberOfPatterns );
            dataOutputStream.writeFloat( fspaceDimension );
            
            IO.copyStreams( dataInputStream, dataOutputStream );
            
            fileOutputStream.close();
            dataOutputStream.close();
          }
          catch( Exception e )
          {
            // Any I/O error ends the whole run, so the files after this one are not converted.
            e.printStackTrace();
            System.exit(1);
          }
          // The OLD file stays on disk next to the converted file.
          fileWithHeaderReader.closeFile();
          
          Print.dialog( "Converted " + files[i] );
        }
        else
          Print.dialog( "Skipped " + files[i] + " because does not use old format" );
      }
    }
    // This total covers every file found, including the ones that were skipped.
    Print.dialog( "Found " + files.length + " files." );
  }
  
  public static void main2( String[] args )
  {
    String oldExtension = args[1];
    DirectoryTree directoryTree = new DirectoryTree( args[0], oldExtension );
    String[] files = directoryTree.getFilesAsStrings();
    if( files == null || files.length < 1 )
    {
      Print.dialog( "Could not find any file with extension " + oldExtension + " under directory " + args[0] );
      System.exit(1);
    }
    
    for( int i = 0 ; i < files.length ; i++ )
    {
      FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader( files[i] );
      
      // Files that fail this check produce no message at all.
      if( fileWithHeaderReader.wasFileOpenedSuccessfully() &&
          fileWithHeaderReader.wasEndOfHeaderIdentifierFound() )
      {
        HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
        // The value read here is not used; the EMPTY test happens again before the header is
        // written.
        headerProperties.getProperty( "PatternGenerator.Type", "another" );
        
        {
          //--------------------------------------------------
          // Calculate name for the new file with
          // extension FEA.
          //--------------------------------------------------
          String newNameForOriginalFile = FileNamesAndDirectories.substituteExtension( files[i], "FEA" );
          // This reader stays open on the source file, which is read in place and never renamed.
          DataInputStream dataInputStream = fileWithHeaderReader.getDataWithoutHeader();

          //--------------------------------------------------
          // Get old data.
          //--------------------------------------------------
          float fnumberOfPatterns = headerProperties.getFloatPropertyAndExitIfKeyNotFound( "SetOfPatterns.nnumberOfPatterns" );
          // As in main1, a missing key makes the process exit, but here no file has been changed
          // yet.
          float fspaceDimension = headerProperties.getFloatPropertyAndExitIfKeyNotFound( "SetOfPatterns.nspaceDimension" );
          
          //--------------------------------------------------
          // Write data to new file
          //--------------------------------------------------
          if( headerProperties.getProperty( "PatternGenerator.Type", "another" ).equals( "EMPTY" ) )
            headerProperties.setProperty( "PatternGenerator.Type", "ALIEN" );
          
          // Only EMPTY is replaced by ALIEN; any other generator type is written unchanged.
          String header = FileWithHeaderWriter.formatHeader( headerProperties, 2048 );
          try
          {
            // An existing file with the FEA name is overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream( newNameForOriginalFile );
            DataOutputStream dataOutputStream = new DataOutputStream( fileOutputStream );
            
            dataOutputStream.writeBytes( header );
            
            dataOutputStream.writeFloat( fnumberOfPatterns );
            dataOutputStream.writeFloat( fspaceDimension );
            
            IO.copyStreams( dataInputStream, dataOutputStream );
            
            fileOutputStream.close();
            dataOutputStream.close();
          }
          catch( Exception e )
          {
            e.printStackTrace();
            System.exit(1);
          }
          // The source SOP file is left unchanged.
          fileWithHeaderReader.closeFile();
          
          Print.dialog( "Converted " + files[i] );
        }
      }
    }
    Print.dialog( "Found " + files.length + " files." );
  }
}
