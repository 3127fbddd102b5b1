/*
 * Compares and synchronizes two source trees through the list file ManageCVS.txt, which is the
 * state shared between runs. The file option walks the in directory, maps each path onto the out
 * directory and records missing or differing pairs in that list. The diff option shows full
 * differences for each listed pair, and copy copies each listed in-directory file onto its
 * out-directory path. So file must run before diff or copy. The delete option does not use the
 * list: it prints DOS del commands for out-directory files that have no in-directory counterpart.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.StringTokenizer;

/**
This class can create a text file with the differences between two CVS source directories.
With the delete option, it outputs DOS type file removing commands for the files
in one directory that are not in the other directory.
*/

public class ManageCVS {

    /** Contains the differences between the two directories */
    private static String m_fileName = "ManageCVS.txt";


    /**
    @param args file, diff (outputs differences between 2 directories),
    copy or delete
    */

    public static void main(String args[])  {
        // Defaults, used when only the action is given.
        String myweka = "/my_weka_cvs/src/weka/";
        String waikato = "/weka_cvs/src/weka/";
        
	if ((args.length != 1) && (args.length != 3)) {
	    Print.dialog("Usage: <1-file, 2-diff or 3-copy> [<out dir> <in dir>]");
        Print.dialog("Current directories: out = " + myweka + " and\nin = " + waikato);
        Print.dialog("This software copies from  <in dir> to <out dir>, the files that were found in <in dir>");
	    Print.dialog("\nExample:\na) cd e:/\nb) java various.ManageCVS file\nc) java various.ManageCVS diff > t.txt");
        Print.dialog("d) edit ManageCVS.txt to delete /my_weka_cvs/src/weka/gui/GenericObjectEditor.props, such that FastANN stays");
        Print.dialog("e) java various.ManageCVS copy");
        Print.dialog("f) java various.ManageCVS delete (write as a DOS batch file to stdout the files that are in my but not in Waikato, such that I can delete them later.");
        Print.dialog("Obs: output of step b) will be written to stdout and to file " + m_fileName);
	    System.exit(1);
	}

    // Both roots are forced to end with a slash so that prefix replacement maps a path in one tree
    // onto the same relative path in the other.
    if (args.length == 3){
        myweka = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
        waikato = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[2]);
    }
    // The action is lowercased and trimmed, so COPY and copy are the same.
    String action = args[0].toLowerCase().trim();
    if (action.equals("diff")) diff();
     else if (action.equals("copy")) copy();
    else if (action.equals("file")) file(myweka,waikato);
     else if (action.equals("delete")) delete(myweka,waikato);
    else Print.error("Unknown option " + args[0] + ". Should be file, diff or copy!");
    
    } // method main


    /**
     * Skips paths containing /CVS/ and files ending in .class. It runs a quiet diff that ignores
     * whitespace and lines matching Revision, and sends its output to the list file.
     */
    private static void file(String myweka, String waikato){
        DirectoryTree directoryTree = new DirectoryTree(waikato);
	    String []files = directoryTree.getFilesAsStrings();
        // The list is removed first because appendToFile adds to the end, so lines from an earlier
        // run would otherwise remain.
        FileNamesAndDirectories.deleteFile(m_fileName);
        for (int i =0 ; i < files.length; i++){
            if (files[i].indexOf("/CVS/") != -1) continue;
            if (files[i].endsWith(".class") || files[i].endsWith(".class")) continue;
            String myfile = FileNamesAndDirectories.replacePartOfString(files[i],waikato,myweka);
            String both = myfile + " " + files[i];
            if (!new File(myfile).exists()) {
                // The suffix is joined to differ with no space, so the line still has five tokens
                // and getFiles can parse it, letting copy create the missing file.
                String line = "Files " + myfile + " and " + files[i] + " differ(1st-doesn't-exist)"; 
	            Print.dialog(line);
                appendToFile(line);
                continue;
            }
            
            // diff
            new RunExternalProgram("diff -q -w -I Revision " + both,
                        true, true,true,
                        m_fileName, true,false,true);
         }
         
    }

    /**
     * Prints the commands only, with slashes turned into backslashes; nothing is deleted here, and
     * unlike file it does not skip .class files.
     */
    private static void delete(String myweka, String waikato){
        DirectoryTree directoryTree = new DirectoryTree(myweka);
	    String []files = directoryTree.getFilesAsStrings();
        for (int i =0 ; i < files.length; i++){
            if (files[i].indexOf("/CVS/") != -1) continue;
            String wekafile = FileNamesAndDirectories.replacePartOfString(files[i],myweka,waikato);
            if (!(new File(wekafile)).exists()) {
                String line = "del " + FileNamesAndDirectories.replaceForwardSlashByBack(files[i]); 
	            Print.dialog(line);
            }
        }
    }
    
    /** Appends a line to the differences file.
    */
    private static void appendToFile(String line){
        // Opens the list in append mode on every call; any write failure prints the trace and
        // exits with status 1.
        try{
            BufferedWriter bufferedWriter =
                new BufferedWriter(new FileWriter(m_fileName, true)); // true for append
            bufferedWriter.write(line+IO.m_NEW_LINE);
            bufferedWriter.close();
        } catch (Exception ex){
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * A missing or empty list ends with a message; otherwise each pair is printed and then diffed
     * in full.
     */
    private static void diff(){
        String files[] = IO.readArrayOfStringsFromFile(m_fileName);
        if (files == null || files.length == 0){
            Print.dialog("No files in " + m_fileName);
            return;
        }
        for (int i = 0; i < files.length; i++){
            String temp[] = getFiles(files[i]);
            String myfile = temp[0];
            String file = temp[1];
            String both = myfile + " " + file;
            Print.dialog(both);
            new RunExternalProgram("diff -w -I Revision " + both);
        }
    
    } // diff

    private static void copy(){
        String[] files = IO.readArrayOfStringsFromFile(m_fileName);
        for (int i = 0; i  < files.length ; i++){
            IO.showCounter(i);
            String [] temp = getFiles(files[i]);
            String file = temp[0];
            // getFiles returns the in-directory path first, so the copy goes from the in tree to
            // the out tree and overwrites the out file.
            String myfile = temp[1];
            FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(myfile);
            IO.copyFile(file,myfile);
        }
    } // copy

    /**
     * For the line "Files /my/a.java and /weka/a.java differ" it returns out[0] = /weka/a.java and
     * out[1] = /my/a.java; any line without exactly five tokens raises an error through
     * End.throwError.
     */
    private static String[] getFiles(String line){
        String [] out = new String[2];
        StringTokenizer stringTokenizer = new StringTokenizer(line);
        if (stringTokenizer.countTokens() != 5) {
            End.throwError("Problem parsing " + line);
        }
        stringTokenizer.nextToken();
        String myfile = stringTokenizer.nextToken();
        stringTokenizer.nextToken();
        String file = stringTokenizer.nextToken();
        out[0] = file;
        out[1] = myfile; 
        return out;
    }
    

} // final class ManageCVS

// EOF
