/*
 * Prints the parent part of a fixed path and reports whether the path is an existing directory or
 * file, along with its name. It then creates it together with all missing parent directories.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.Print;

import java.io.File;

public class FileNamesAndDirectoriesTest {
  public FileNamesAndDirectoriesTest() {
  }

  public static void main(String [] args){
    String pathName = "c:/temp/htk/pinto/License";
    String onlyDir = FileNamesAndDirectories.getParent(pathName);
    Print.dialog(onlyDir);

    //now try to create the entire directories including subdirectories
    File file  =  new  File(pathName);
    if(file.isDirectory()){
      Print.dialog("It's directory");
    }
    if(file.isFile()){
      Print.dialog("It's normal file");
    }
    Print.dialog("Name: "+file.getName());
    // File.mkdirs returns false when the directory already exists, so a second run reaches the
    // error.
    boolean wasDirectorySuccesfullyCreated = file.mkdirs();
    if(!wasDirectorySuccesfullyCreated){
      End.throwError("Writing subdirectories for path = " + file.toString());
    }
  }
}
