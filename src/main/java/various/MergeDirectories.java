package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

import java.io.File;
import java.util.Vector;

/**
From 2 directories, to create a list of files in dir1 that are not in dir2, etc.
We will delete files from dir2 if they are equal in both directories,
and copy the files found only in dir2 to dir1.
*/

public class MergeDirectories {

    /** @param args The 2 directories to be compared.
     Usage: <dir1> <dir2>
     */
    
public static void main(String[] args) throws Exception{
        
        if (args.length != 2) {
            Print.dialog("Usage: <dir1> <dir2>\nDelete files from second  directory if they are the same");
            System.exit(1);
        }
        
        // Both roots end with a slash, so stripping them leaves relative paths without a leading
        // separator.
        String dir1 = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[0]);
        String dir2 = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
        
        String[] files1 = new DirectoryTree(dir1).getFilesAsStrings();
        String[] files2 = new DirectoryTree(dir2).getFilesAsStrings();
        
        if (files1 == null || files1.length == 0){
            Print.error("No files found under directory: " + dir1);
            System.exit(1);
        }

        if (files2 == null || files2.length == 0){
            Print.error("No files found under directory: " + dir2);
            System.exit(1);
        }

        // I can just take out the first directory because both are derived from
        // the base directories.
        String[] lower1 = new String[files1.length];
        String[] lower2 = new String[files2.length];
        for (int i = 0; i < files1.length; i++) {
            // Relative paths are lowercased for lookup, and the later compare, delete and copy use
            // the original relative paths.
            files1[i] = takeOutFirstDirectory(files1[i], dir1);
            lower1[i] = files1[i].toLowerCase();
        }

        for (int i = 0; i < files2.length; i++) {
            files2[i] = takeOutFirstDirectory(files2[i], dir2);
            lower2[i] = files2[i].toLowerCase();
        }
        Print.dialog("# of files: dir1 = " + files1.length + ", dir2 = " + files2.length);
        TableOfLabels table1 = new TableOfLabels(lower1);
        TableOfLabels table2 = new TableOfLabels(lower2);

        // Go over files in directory 1 and look them up in directory 2
        Vector onlyUnderDir1, onlyUnderDir2;
        onlyUnderDir1 = new Vector(files1.length);
        onlyUnderDir2 = new Vector(files2.length);
        // Marks dir2 entries already matched, so the second pass only looks at the rest.
        boolean oisInFiles1[] = new boolean[files2.length];
        for (int i = 0; i < files1.length; i++){
            int nentry = table2.getEntry(lower1[i]);
            if (nentry != -1){
                oisInFiles1[nentry] = true;
                // Found file in both directories, delete this one if equal
                if (IO.areFilesTheSame(dir1+files1[i],dir2+files2[nentry])) {
                  new File(dir2+files2[nentry]).delete();
                }
                else Print.dialog("!= " + dir1+files1[i]+ " ==> " + dir2+files2[nentry]);
                
            } else {
              onlyUnderDir1.add(files1[i]);
            }
            IO.showCounter(i);
        }
        // See what files exist only under 2nd directory
        for (int i = 0; i < files2.length; i++){
            if (oisInFiles1[i]) continue;
            // An unmatched dir2 file that is still found in dir1 would mean the first pass missed
            // it, so the run stops.
            int nentry = table1.getEntry(lower2[i]);
            if (nentry != -1) {
              Print.dialog("Logic error !");
              System.exit(1);
            } else {
              onlyUnderDir2.add(files2[i]);
            }
        }

// Files found only under dir2 are copied into dir1, and both lists are written to the current
// directory.
copy(dir2,dir1,onlyUnderDir2);
IO.writeVectorOfStringsToFile("onlydir1.txt",onlyUnderDir1);
IO.writeVectorOfStringsToFile("onlydir2.txt",onlyUnderDir2);

    } // method main

//------------------------

private static void showFiles(String root,Vector x){
    int n = x.size();
    for (int i=0; i <n; i++){
        String s = (String)x.elementAt(i);
        Print.dialog(root+s);
    }
}

private static void copy(String inputRoot, String outputRoot,Vector x){
    int n = x.size();
    for (int i=0; i <n; i++){
        String s = (String)x.elementAt(i);
        FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(outputRoot+s);
        IO.copyFile(inputRoot+s,outputRoot+s);
    }
}


    /**
     * Returns null when root is absent, which makes the caller's toLowerCase throw. For example,
     * "/a/b/x/y.txt" with root "/a/b/" gives "x/y.txt".
     */
    private static String takeOutFirstDirectory(String path, String root) {
        int nindex = path.indexOf(root);
        if (nindex != -1) {
            return path.substring(nindex+root.length());
        }
        return null;
    }

}// final class MergeDirectories
