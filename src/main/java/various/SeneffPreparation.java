package various;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Matrix;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SeneffPatternGenerator;
import edu.ucsd.asr.SetOfPatterns;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Vector;

import weka.core.Utils;

/** Utility class with methods to prepare Seneff processed data*/
public class SeneffPreparation {

  /** the usual window shift of Seneff features*/
  private static int m_nwindowShift=32;
  /** The decimation factor, e.g., 5 will lead to shift of 160 samples (shift may vary).*/
  private static int m_ndecimationFactor=5;
  /** Directory with the waveform files.*/
  private static String m_inputDir="g:/databases/timit/test/";
  /** Output directory for the Seneff synchrony output*/
  private static String m_outDirSyn="g:/newsimuls/timit/features/seneffsyn40s32/test/";
  /** Output directory for the Seneff envelope output*/
  private static String m_outDirEnv="g:/newsimuls/timit/features/seneffenv40s32/test/";
  /** file with list of files for the AUDMOD code.*/
  private static String m_listOfFilesForAUDMOD="c:/Users/exampleuser/Seneff/test.txt";  
  
  /** Main method to demonstrate, test and execute method
   * @param args Arguments. -N <option> selects the task; the remaining arguments are passed to it.
   * @exception Exception if there is some problem*/
  public static void main(String[] args) throws Exception {
    // Weka's getOption returns "" when -N is absent and blanks out the -N entry and its value
    // inside args.
    String n=Utils.getOption('N',args);
    if (n.equals("")) {
      //exit and show a dialog
      Print.dialog("Usage -N <option>, where:");
      Print.dialog("1 - addOneFrameToSeneffIfNecessary");
      Print.dialog("2 - checkIfNumberOfFramesIsTheSame");
      Print.dialog("3 - prepareListOfFiles");
      Print.dialog("4 - convertToSpockFeatureFiles");
      Print.dialog("5 - decimate('syn', 'test'); decimate('env','test');");
      Print.dialog("6 - checkIfNumberOfFramesMatchesMyMethod");
      Print.dialog("7 - deleteOrAddOneFrameFromSeneffIfNecessary");
      Print.dialog("8 - fixNumberOfFramesInFEA (isolated)");
      System.exit(1);
    }
    //Get Weka options:
    String temp=Utils.joinOptions(args);
    // Joining and re-splitting drops the entries blanked by getOption, so the tasks see only their
    // own arguments and their args.length == 2 checks hold.
    args=Utils.splitOptions(temp);
    
    //convert String to an integer:
    int noption=Integer.parseInt(n);
    //do stuff
    switch (noption) {
      case 1:
        addOneFrameToSeneffIfNecessary(args);
        break;        
      case 2:
        checkIfNumberOfFramesIsTheSame(args);
        break;            
      case 3:
        prepareListOfFiles();
        break;          
      case 4:
        convertToSpockFeatureFiles();
        break;          
      case 5:
        decimate("syn", "test");
        decimate("env", "test");
        break;             
      case 6:
        checkIfNumberOfFramesMatchesMyMethod(args);
        break;          
      case 7:
        deleteOrAddOneFrameFromSeneffIfNecessary(args);
        break;        
      case 8:        
        fixNumberOfFramesInFEA(args);
        break;        
    }
  }
  
  /** Remove the first nnumberOfFramesToDelete frames and then also remove some frames in the end
   * to match the desired number.
   * @param ndesiredNumberOfFrames The desired number of frames to be kept.*/
  private static Pattern takeOutNFirstFramesAndSomeInEnd(Pattern pattern, int nnumberOfFramesToDelete,
          int ndesiredNumberOfFrames) {            
    float[][] in=pattern.getParameters();
    
    //test if we have the desired number of frames:
    if (ndesiredNumberOfFrames > (in.length-nnumberOfFramesToDelete)) {
      End.throwError("Problem: ndesiredNumberOfFrames > in.length - nnumberOfFramesToDelete"
              +ndesiredNumberOfFrames+" > "+(in.length-nnumberOfFramesToDelete));
    }
    // The kept rows are the same frame arrays as in the input pattern. For example, 310 frames, 4
    // deleted and 300 desired keeps frames 4 to 303 and drops the last 6.
    float[][] out = new float[ndesiredNumberOfFrames][];    
    //we have excess frames in the end if the assertions above hold:
    for (int i=0; i < ndesiredNumberOfFrames; i++)
      out[i] = in[i+nnumberOfFramesToDelete];
    return new Pattern(out);
  }
 
  /** Get number of Seneff frames from a wav file.
   *@param nwindowShift Window shift in samples
   */
  public static int getNumberOfFramesFrowWavFile(String wavName, 
          int nwindowLength, int nwindowShift) {
    Audio audio = new Audio(wavName);
    // Length is counted in samples, so nwindowLength and nwindowShift are in samples too.
    int nspeechDataLength = audio.getAudioDataAsIntegers().length;
    int nnumberOfFrames=0;
    // Only signals strictly longer than one window give frames; anything shorter or equal returns
    // 0.
    if (nspeechDataLength > nwindowLength) {
      // The division is integer division, so it is already floored before the double. For example,
      // 16000 samples, window 512 and shift 160 give 15488/160 = 96, plus 1 = 97 frames.
      double dnumberOfFrames = (nspeechDataLength-nwindowLength)/nwindowShift + 1;
      nnumberOfFrames = (int) dnumberOfFrames;
    }
    return nnumberOfFrames;
  }
  
  /** Get the envelope file and syn file and now generate
   *  the decinmated version and write as patterns.
   *  @param extension Must be syn or env.
   */
  private static void decimate(String extension, String trainOrTest) {
    // With the defaults the input directory uses s32 and the output uses s160 (5*32).
    String outDir = "g:/newsimuls/timit/features/seneff"+extension+"40s"+
            m_ndecimationFactor*m_nwindowShift+"/"+trainOrTest+"/";
    String dir = "g:/newsimuls/timit/features/seneff"+extension+"40s"+m_nwindowShift+"/"+trainOrTest+"/";
    FileNamesAndDirectories.createDirectoriesIfNecessary(outDir);
    DirectoryTree directoryTree = new  DirectoryTree(dir, "FEA");
    Vector files = directoryTree.getFiles();
    int n = files.size();
    int nwindowShift = m_nwindowShift*m_ndecimationFactor;
    double dfs = 16000.0;
    int    nnumberOfParameters = 40;
    // The generator is built with the decimated shift, so the written headers describe the new
    // frame rate.
    SeneffPatternGenerator seneffPatternGenerator = new SeneffPatternGenerator(nwindowShift, dfs, nnumberOfParameters);
    Print.dialog(n+ " files to convert.");                    
    for (int i = 0; i < n; i++) {
      IO.showCounter(i);
      String path = (String) files.elementAt(i);
      SetOfPatterns inputSetOfPatterns = new SetOfPatterns(path);
      // Only the first pattern of each file is decimated and written; any others are dropped.
      Pattern pattern = inputSetOfPatterns.getPattern(0);
      pattern.decimateThisPattern(m_ndecimationFactor);
      String name = FileNamesAndDirectories.getFileNameFromPath(path);      
      String outName = outDir+name;
      // The data locator is the bare wav file name, with no directory.
      String wavName = FileNamesAndDirectories.substituteExtension(name, "wav");

      SetOfPatterns setOfPatterns = new SetOfPatterns(seneffPatternGenerator);
      setOfPatterns.addPattern(pattern);
      setOfPatterns.writeToFile(outName, wavName, "sentence");
    }    
  }

  /** Gets FEA files and convert to Spock format*/
  private static void convertToSpockFeatureFiles() {    
    convertToSpockFeatureFiles(m_outDirSyn, "syn");
    convertToSpockFeatureFiles(m_outDirEnv, "env");
  }
  
  
  
  /** Gets FEA files and convert to Spock format
   * @param dir Must be m_outDirSyn or m_outDirEnv
   * @param extension "syn" or "env"
   */
  private static void convertToSpockFeatureFiles(String dir, String extension) {
    dir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(dir);
    DirectoryTree directoryTree = new  DirectoryTree(dir, extension);
    Vector files = directoryTree.getFiles();
    int n = files.size();
    double dfs = 16000.0;
    int    nnumberOfParameters = 40;
    SeneffPatternGenerator seneffPatternGenerator = new SeneffPatternGenerator(m_nwindowShift, dfs, nnumberOfParameters);
    float[] x;
    Print.dialog(n+ " files to convert.");                    
    for (int i = 0; i < n; i++) {
      IO.showCounter(i);
      String path = (String) files.elementAt(i);
      x = IO.readFiletoFloatVector(path);
      //swap the byte order of the values read:
      x = IO.swapBytes(x);
      //let's cast x directly to a Pattern
      Pattern pattern = new Pattern(Matrix.resize(x, 40));
      //now let's check the number of frames that come from the wav file
      String wavNameTemp = FileNamesAndDirectories.substituteExtension(path, "wav");
      // The waveform is looked up directly under m_inputDir by file name only, so any subdirectory
      // structure of the feature path is not kept.
      wavNameTemp = m_inputDir+FileNamesAndDirectories.getFileNameFromPath(wavNameTemp);
      
      // Seneff frames use a 32-sample shift, which is a fifth of 160. The target is therefore 5
      // times the frame count at shift 160. For example, 97 frames give 485.
      int ndesiredNumberOfFrames = m_ndecimationFactor*getNumberOfFramesFrowWavFile(wavNameTemp, 512, 160);      
      
      //drop the first 4 frames and trim the end to the desired number of frames
      pattern = takeOutNFirstFramesAndSomeInEnd(pattern, 4, ndesiredNumberOfFrames);      

      String name = FileNamesAndDirectories.getFileNameFromPath(path);            
      // The FEA file is written next to the syn or env file it came from.
      String outName = dir+FileNamesAndDirectories.substituteExtension(name, "FEA");
      String wavName = FileNamesAndDirectories.substituteExtension(outName, "wav");
      wavName = FileNamesAndDirectories.getFileNameFromPath(wavName);
      SetOfPatterns setOfPatterns = new SetOfPatterns(seneffPatternGenerator);
      setOfPatterns.addPattern(pattern);
      setOfPatterns.writeToFile(outName, wavName, "sentence");
    }    
  }
  
  /** Writes the list of files for AUDMOD: each line has the wav file and the
   * corresponding syn and env output files.*/
  private static void prepareListOfFiles() {    
    //just to make sure the directories exist:
    FileNamesAndDirectories.createDirectoriesIfNecessary(m_outDirSyn);
    FileNamesAndDirectories.createDirectoriesIfNecessary(m_outDirEnv);
    DirectoryTree directoryTree = new  DirectoryTree(m_inputDir, "wav");
    Vector files = directoryTree.getFiles();
    int n = files.size();
    // Each line holds the wav path, the syn output path and the env output path, separated by
    // single spaces.
    BufferedWriter bufferedWriter = IO.openBufferedWriter(m_listOfFilesForAUDMOD);
    for (int i = 0; i < n; i++) {
      IO.showCounter(i);
      String path = (String) files.elementAt(i);
      //use forward slashes:
      path = FileNamesAndDirectories.replaceBackSlashByForward(path);
      //use the input file name to determine the output file names:
      String name = FileNamesAndDirectories.getFileNameFromPath(path);      
      String synname = FileNamesAndDirectories.substituteExtension(name, "syn");
      String outsyn=m_outDirSyn+synname;
      String envname = FileNamesAndDirectories.substituteExtension(name, "env");
      String outenv=m_outDirEnv+envname;
      //write to the text file:
      try {
        bufferedWriter.write(path+" "+outsyn+" "+outenv);
        bufferedWriter.newLine();        
      } catch (Exception ex) {
        // A failed line is reported and the loop goes on with the next file.
        ex.printStackTrace();
      }      
    }//end for
    try {
      bufferedWriter.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }      
  }
  
  
  /** Checks if the number of frames of different subdirectories are equal.
   */
  private static void checkIfNumberOfFramesIsTheSame(String[] args) {
    // Both directories must hold files with the same names; the second is looked up by the first
    // one's file name.
    if (args.length != 2) {
      Print.dialog("Usage: <first dir (e.g.MFCC)> <second>");
      System.exit(1);
    }    
    //force it to end with slash:
    String outDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
    DirectoryTree dt = new DirectoryTree(args[0], "FEA");    
    String[] files = dt.getFilesAsStrings();    
    int i;
    for (i=0; i < files.length; i++) {
      IO.showCounter(i);
      //use the input file name to determine the output file names:
      String outFile = outDir+FileNamesAndDirectories.getFileNameFromPath(files[i]);
      HeaderProperties h1 = FileWithHeaderReader.getHeaderProperties(files[i]);
      HeaderProperties h2 = FileWithHeaderReader.getHeaderProperties(outFile);
      double n1 = h1.getDoublePropertyAndExitIfKeyNotFound("SetOfPatterns.daverageNumberOfFrames");
      double n2 = h2.getDoublePropertyAndExitIfKeyNotFound("SetOfPatterns.daverageNumberOfFrames");
      
      // Equal counts, or a first count exactly one larger, are accepted. Any other pair is only
      // reported and checking continues.
      if (n1 != n2+1 && n1 != n2) {
        Print.error(n1+" != "+n2);
        Print.dialog(files[i]+" != "+ outFile);
      }
    }
  }  
  
  /** fixNumberOfFramesInFEA (isolated)*/
  private static void fixNumberOfFramesInFEA(String[] args) {
    if (args.length != 2) {
      Print.dialog("Usage: <first FEA dir with isolated segmentes> <second dir (to be fixed)>");
      System.exit(1);
    }    
    //force it to end with slash:
    String outDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
    DirectoryTree dt = new DirectoryTree(args[0], "FEA");    
    String[] files = dt.getFilesAsStrings();    
    int i,j;
    for (i=0; i < files.length; i++) {
      boolean oareTheSame=true;
      IO.showCounter(i);
      //use the input file name to determine the output file names:
      String outFile = outDir+FileNamesAndDirectories.getFileNameFromPath(files[i]);
      SetOfPatterns setOfPatterns1 = new SetOfPatterns(files[i]);
      SetOfPatterns setOfPatterns2 = new SetOfPatterns(outFile);
      SetOfPatterns setOfPatternsOut = new SetOfPatterns(setOfPatterns2.getPatternGenerator());
      int n = setOfPatterns1.getNumberOfPatterns();
      // A pattern count mismatch stops the whole run; files already fixed earlier stay rewritten.
      if (n != setOfPatterns2.getNumberOfPatterns()) {
        Print.error("Different # patterns "+n+" != "+setOfPatterns2.getNumberOfPatterns());
        System.exit(1);
      }
      for (j=0;j<n;j++) {
        int n1 = setOfPatterns1.getPattern(j).getNumOfFrames();
        Pattern pattern2 = setOfPatterns2.getPattern(j);
        int n2 = pattern2.getNumOfFrames();
        if (n1 == n2) {
          //ok
        } else {
          //keep the original file with the added extension OLD before writing the fixed one
          if (oareTheSame) {
            oareTheSame = false;
            new File(outFile).renameTo(new File(outFile+".OLD"));            
          }          
          // For example, n1 = 120 and n2 = 118 replicate the last frame twice, while n2 = 123
          // deletes 3 frames from the end.
          int diff = n1-n2;
          if (diff > 0) {
            //replicate the last frame until we have the correct number of frames
            for (int k=0; k<diff; k++)
              pattern2.replicateLastFrame();
          } else {
            //delete frames from the end:            
            pattern2.deleteGivenNumberOfFramesFromTheEndOfThisPattern(-diff);
          }          
        }
        // Every pattern is added, fixed or not, so the output keeps the same order and count as
        // the second file.
        setOfPatternsOut.addPattern(pattern2);
      }
      // Files whose counts all match are not rewritten.
      if (oareTheSame == false) {
        //we had to fix something. So write the output file:
        Print.dialog("Writing "+outFile+". (original was saved with added extension OLD");
        // The data locator and labels are copied from the file being fixed.
        setOfPatternsOut.writeToFile(outFile, setOfPatterns2.getDataLocatorFileName(), 
                setOfPatterns2.getLabels());
      }
    }
  }  


  
    /** Checks if the number of frames in the FEA files matches the number computed from the waveforms.
   */
  private static void checkIfNumberOfFramesMatchesMyMethod(String[] args) {
    if (args.length != 2) {
      Print.dialog(Utils.joinOptions(args));
      Print.dialog("Usage: <FEA sentences dir> <waveform dir>");
      System.exit(1);
    }    
    //force it to end with slash:
    String outDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
    DirectoryTree dt = new DirectoryTree(args[0], "FEA");    
    String[] files = dt.getFilesAsStrings();    
    int i;
    for (i=0; i < files.length; i++) {
      IO.showCounter(i);
      //use the input file name to determine the output file names:
      String name1=FileNamesAndDirectories.getFileNameFromPath(files[i]);
      String newFileName = FileNamesAndDirectories.substituteExtension(name1,"wav");
      String outFile = outDir+newFileName;
      HeaderProperties h1 = FileWithHeaderReader.getHeaderProperties(files[i]);
      // The header value is a double; the cast truncates it.
      int n1 = (int) h1.getDoublePropertyAndExitIfKeyNotFound("SetOfPatterns.daverageNumberOfFrames");
      // The same 512-sample window and 160-sample shift are used in convertToSpockFeatureFiles and
      // deleteOrAddOneFrameFromSeneffIfNecessary.
      int n2 = getNumberOfFramesFrowWavFile(outFile, 512, 160);
      // Mismatches are only reported; no file is changed.
      if (n1 != n2) {
        Print.error(n1+" != "+n2);
        Print.dialog(files[i]+" != "+ outFile);
      }
    }
  }    
  
/** Add one frame to FEA files if necessary*/
  private static void addOneFrameToSeneffIfNecessary(String[] args) {
    if (args.length != 2) {
      Print.dialog("Usage: <first dir with correct # frames (e.g., MFCC)> <second>");
      Print.dialog("Example: java various.SeneffPreparation ./mfccedac39w400s160/train ./seneffenv40s160/train");
      System.exit(1);
    }    
    //force it to end with slash:
    String outDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
    DirectoryTree dt = new DirectoryTree(args[0], "FEA");
    String[] files = dt.getFilesAsStrings();    
    int i;
    for (i=0; i < files.length; i++) {
      IO.showCounter(i);
      //use the input file name to determine the output file names:
      String outFile = outDir+FileNamesAndDirectories.getFileNameFromPath(files[i]);
      HeaderProperties h1 = FileWithHeaderReader.getHeaderProperties(files[i]);
      HeaderProperties h2 = FileWithHeaderReader.getHeaderProperties(outFile);
      
      double n1 = h1.getDoublePropertyAndExitIfKeyNotFound("SetOfPatterns.daverageNumberOfFrames");
      double n2 = h2.getDoublePropertyAndExitIfKeyNotFound("SetOfPatterns.daverageNumberOfFrames");
      // Only a shortage of exactly one frame is fixed; other differences are ignored silently.
      if (n1 == n2+1) {
        SetOfPatterns setOfPatterns=new SetOfPatterns(outFile);
        Pattern pattern = setOfPatterns.getPattern(0);
        pattern.replicateLastFrame();
        // The rewritten file holds only the first pattern, overwriting the file in the second
        // directory without a backup.
        setOfPatterns = new SetOfPatterns(setOfPatterns.getPatternGenerator());
        setOfPatterns.addPattern(pattern);
        setOfPatterns.writeToFile(outFile);
      }
    }
  }
  
  
  /**
   * @param args Usage: <sentences dir> <waveform dir>*/
  private static void deleteOrAddOneFrameFromSeneffIfNecessary(String[] args) {
        if (args.length != 2) {
      Print.dialog(Utils.joinOptions(args));
      Print.dialog("Usage: <FEA sentences dir> <waveform dir>");
      System.exit(1);
    }    
    //force it to end with slash:
    String outDir = FileNamesAndDirectories.replaceAndForceEndingWithSlash(args[1]);
    DirectoryTree dt = new DirectoryTree(args[0], "FEA");    
    String[] files = dt.getFilesAsStrings();    
    int i;
    for (i=0; i < files.length; i++) {
      IO.showCounter(i);
      //use the input file name to determine the output file names:
      String name1=FileNamesAndDirectories.getFileNameFromPath(files[i]);
      String newFileName = FileNamesAndDirectories.substituteExtension(name1,"wav");
      String outFile = outDir+newFileName;
      HeaderProperties h1 = FileWithHeaderReader.getHeaderProperties(files[i]);
      int n1 = (int) h1.getDoublePropertyAndExitIfKeyNotFound("SetOfPatterns.daverageNumberOfFrames");      
      int n2 = getNumberOfFramesFrowWavFile(outFile, 512, 160);    
      // Only differences of exactly one frame change the FEA file, which is overwritten in place
      // and keeps only its first pattern.
      if (n1 == n2+1) {
        Print.dialog("DEL "+files[i]);
        SetOfPatterns setOfPatterns=new SetOfPatterns(files[i]);
        Pattern pattern = setOfPatterns.getPattern(0);
        pattern.deleteGivenNumberOfFramesFromTheEndOfThisPattern(1);
        setOfPatterns = new SetOfPatterns(setOfPatterns.getPatternGenerator());
        setOfPatterns.addPattern(pattern);
        setOfPatterns.writeToFile(files[i]);
      } else if (n1 == n2-1) {
        Print.dialog("ADD "+files[i]);
        SetOfPatterns setOfPatterns=new SetOfPatterns(files[i]);
        Pattern pattern = setOfPatterns.getPattern(0);
        pattern.replicateLastFrame();
        setOfPatterns = new SetOfPatterns(setOfPatterns.getPatternGenerator());
        setOfPatterns.addPattern(pattern);
        setOfPatterns.writeToFile(files[i]);
      } else if (n1 != n2) {
        Print.error(n1+" != "+n2);
        Print.dialog(files[i]+" != "+ outFile);
      }        
    }
  }
}
