/*
 * Merges a dictionary network with a grammar network, using settings read from the header of a
 * configuration file. The configuration path comes from the first argument or a default; its
 * header yields a root directory, the input file names, the output file name and a look-ahead
 * option. Both networks are loaded and merged, then the merged network is converted to the log
 * domain and saved under the root directory.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Merging a dictionary network and a grammar network of the speech recognition engine.
 *
 * It reads an initialization file (by default ./config/Merg.TRN) that includes the needed information to load and run the
 * network merging. Typical use in Java is:
 *      edu.ucsd.tree.Merge.main( new String[]{"./config/Merg.TRN"})
 */
public class Merge
{
    private final static String FILE_EXTENSION = "TRN";
    
    /**
     * Stays null unless the file was opened and its end-of-header marker was found, which is what
     * the check after reading relies on.
     */
    private static HeaderProperties m_headerProperties;
    
    public static void main(String args[]){
    
        String filename;
        if (args.length > 0)
            filename = args[0];
        else
            filename = "./config/Merg.TRN";
        
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( filename, FILE_EXTENSION );
        FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(filename);
        if (fileWithHeaderReader.wasFileOpenedSuccessfully())
        {
            if (fileWithHeaderReader.wasEndOfHeaderIdentifierFound())
            {
                m_headerProperties = fileWithHeaderReader.getHeaderProperties();
            }   
        }
        if (m_headerProperties == null)
        {
            End.exit("Could not open " + filename + " or read its header.");
        }
        // The slash is forced so that plain concatenation with each file name below gives a valid
        // path.
        String dir = m_headerProperties.getPropertyAndExitIfKeyNotFound("Merge.RootDirectory");
        dir = FileNamesAndDirectories.forceEndingWithSlash(dir);

        // The dictionary input and the merged output must both end in PND, and the grammar must
        // end in WND; all are checked before anything is loaded.
        String PNDfile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Merge.DictionaryFile");
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( PNDfile, "PND");

        String WNDfile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Merge.GrammarFile");
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( WNDfile, "WND");

        String MergedFile = m_headerProperties.getPropertyAndExitIfKeyNotFound("Merge.MergedFile");
        FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError( MergedFile, "PND");

        // If the key is absent, "MAXIMUM" is used.
        String LMlookAhead = m_headerProperties.getProperty("Merge.LMlookAhead", "MAXIMUM");

        RecurrentNetwork dictionary = new RecurrentNetwork (dir + PNDfile);
        Network grammar = new Network (dir + WNDfile, false);
        Print.dialog("Loaded structures... Please wait a few centuries; size of wnode is "+grammar.m_nvertices);
        // The difference between the used-memory readings taken around the merge is what gets
        // reported as the merged size.
        long lbefore = ObjectScale.getUsedMemory();
        Network merged = Network.merge(dictionary, grammar, LMlookAhead);
        long lafter = ObjectScale.getUsedMemory();
        long lsize = lafter-lbefore;
        Print.dialog("Networks merged, size is: "+lsize+" bytes; now switching to log numbers");
        
        // The run waits here until a line arrives on standard input, so it cannot finish
        // unattended.
        BufferedReader bre=new BufferedReader(new InputStreamReader(System.in));
        
        try{
		    	Print.dialog("Type your lucky line:");
		    		String input = bre.readLine();
		    		System.out.print(input);
		    		
		    		System.out.print(input);
            
		    	}catch(IOException e)
		    	{
		    		e.printStackTrace();
		    		System.out.println("Damn exception!");
		    	}

        // The switch to log values comes after the merge and before saving, so the saved file
        // holds log-domain numbers.
        merged.changeToLogDomain();
        Print.dialog("computed log values");
        merged.saveNetwork(dir + MergedFile);
        Print.dialog("file saved ");

        Print.dialog("Total number of vertices is: " + merged.m_nvertices);
    }
}
