/*
 * Generates bash scripts that train and test SVM classifiers on the same ARFF data with four
 * command-line tool pairs, and later parses the test logs into per-dataset files of correct counts
 * and support-vector counts. main picks a mode from the argument count. One argument writes
 * train.bat and test.bat and prints a driver script; that driver writes smo_options.txt in each
 * train directory and reruns this class to build script_train.bat and script_test.bat. Running
 * those scripts leaves output.txt files, which the two-argument parse mode reads. The static
 * option table and m_odebug are the shared state across modes.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.RunExternalProgram;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.classifiers.SMO;
import weka.classifiers.SVMOptions;
import weka.core.Utils;

public class CompareSVMSoftware{	
	
		/**
		 * Training command prefixes, one per tool; the Java entry wraps SMO in
		 * various.BuildAndSaveClassifier so the model is saved with -d, and the others are plain
		 * executables the generated script finds through the shell.
		 */
		private static final String m_jtr = "java -Xmx1024M various.BuildAndSaveClassifier -W weka.classifiers.SMO";
		private static final String m_ttr = "SVMTorch";
		private static final String m_ltr = "svm_learn";
		private static final String m_ftr = "svmfutrain";
		
		/**
		 * Testing command prefixes, paired with the training ones; each test command reads the
		 * model its partner saved under ../train.
		 */
		private static final String m_jte = "java -Xmx1024M weka.classifiers.SMO";
		private static final String m_tte = "SVMTest";
		private static final String m_lte = "svm_classify";
		private static final String m_fte = "svmfutest";
		
		/**
		 * Lookup from "<dataset>_<scheme>" to a Weka SMO option string; writeOptionsForGivenEntry
		 * reads column 1 of the matched row.
		 */
		private static final TableOfLabels m_tableOfLabels;
	
		/**
		 * Set only in the train and test script modes from the second argument; true makes the
		 * scripts show each tool's full output, false keeps only the result line or discards
		 * output.
		 */
		private static boolean m_odebug;

		static{
			String[][] best_results_table =
			{
				{"soybean_allpairs",		"-K 1 -E 2 -O -C 0.1"},
				{"soybean_onevsrest",		"-K 1 -C 1"},
				{"vowel_allpairs",			"-K 2 -G 1 -C 10"},
				{"vowel_onevsrest",			"-K 2 -G 10 -C 10"},
				{"vowel_lsf_allpairs",		"-K 2 -G 1 -C 1"},
				{"vowel_lsf_onevsrest",		"-K 2 -G 10 -C 10"},
				{"pbvowel_uf1-2_allpairs",	"-K 2 -G 10 -C 1"},
				{"pbvowel_uf1-2_onevsrest",	"-K 2 -G 10 -C 10"},
				{"pbvowel_F0-3_allpairs",	"-K 4 -E 4 -O -C 1"},
				{"pbvowel_F0-3_onevsrest",	"-K 2 -G 10 -C 10"},
				{"isolet_allpairs",			"-K 1 -E 3 -C 10"},
				{"isolet_onevsrest",		"-K 4 -E 4 -C 0.1"},
				{"eset_allpairs",			"-K 4 -E 4 -C 1"},
				{"eset_onevsrest",			"-K 4 -O -E 4 -C 1"},
				{"letters_allpairs",		"-K 2 -G 10 -C 10"},
				{"letters_onevsrest",		"-K 2 -G 10 -C 10"},
				{"satimage_allpairs",		"-K 2 -G 1 -C 10"},
				{"satimage_onevsrest",		"-K 2 -G 10 -C 1"},
				{"pendigits_allpairs",		"-K 2 -G 1 -C 10"},
				{"pendigits_onevsrest",		"-K 2 -G 1 -C 10"},
				{"timit_allpairs",			"-K 2 -G 1 -C 1"},
				{"timit_onevsrest",			"-K 2 -G 1 -C 1"}
			};
			
			// Row keys must equal a data set directory name plus "_allpairs" or "_onevsrest"
			// exactly, since writeOptionsForGivenEntry builds the key that way and fails on a
			// miss.
			String[][] time_comparison_table =
			{
				{"soybean_allpairs",		"-K 1 -C 1"},
				{"soybean_onevsrest",		"-K 1 -C 1"},
				{"vowel_allpairs",			"-K 2 -G 10 -C 10"},
				{"vowel_onevsrest",			"-K 2 -G 10 -C 10"},
				{"vowel_lsf_allpairs",		"-K 2 -G 10 -C 10"},
				{"vowel_lsf_onevsrest",		"-K 2 -G 10 -C 10"},
				{"pbvowel_uf1-2_allpairs",	"-K 2 -G 10 -C 10"},
				{"pbvowel_uf1-2_onevsrest",	"-K 2 -G 10 -C 10"},
				{"pbvowel_F0-3_allpairs",	"-K 2 -G 10 -C 10"},
				{"pbvowel_F0-3_onevsrest",	"-K 2 -G 10 -C 10"},
				{"isolet_allpairs",			"-K 4 -E 4 -C 0.1"},
				{"isolet_onevsrest",		"-K 4 -E 4 -C 0.1"},
				{"eset_allpairs",			"-K 4 -O -E 4 -C 1"},
				{"eset_onevsrest",			"-K 4 -O -E 4 -C 1"},
				{"letters_allpairs",		"-K 2 -G 10 -C 10"},
				{"letters_onevsrest",		"-K 2 -G 10 -C 10"},
				{"satimage_allpairs",		"-K 2 -G 10 -C 1"},
				{"satimage_onevsrest",		"-K 2 -G 10 -C 1"},
				{"pendigits_allpairs",		"-K 2 -G 1 -C 10"},
				{"pendigits_onevsrest",		"-K 2 -G 1 -C 10"},
				{"timit_allpairs",			"-K 2 -G 1 -C 1"},
				{"timit_onevsrest",			"-K 2 -G 1 -C 1"}
			};
			
			// Only time_comparison_table feeds the lookup, so its options are the ones written to
			// smo_options.txt.
			m_tableOfLabels = new TableOfLabels( time_comparison_table );
		}

		public static void main(String[] args) throws Exception{
		  String inputARFFList, outputScriptName;
		  
		  // One argument writes the run batches and prints the option script; two arguments parse
		  // test outputs, or build a test script when the first names a file (the ARFF list); three
		  // arguments build a train script.
		  if (args.length < 1 || args.length > 3) {
		     Print.dialog("Usage for train: <list of arff files> <debug: true/false> < file with SVM (Weka) options>");
		     Print.dialog("Usage for test: <list of arff files> <debug: true/false>");
		     Print.dialog("Usage for extracting results from test files: <any string> <any string> (shold be at root binarff directory)");
		     Print.dialog("Usage for writing scripts: <any string> (note that should be at directory binarff and outputs to stdout)");
		     System.exit(1);		     
		  }
		  		  
		  // The single argument's value is ignored; the scan always starts at the working
		  // directory.
		  if( args.length == 1 ){
			writeOptions( "." );
		  	return;
		  } else if( args.length == 2 && !new File(args[0]).isFile() ){
			parseTestFiles();
			return;
		  }
		  
		  inputARFFList = args[0];
		  // Boolean parsing is true only for "true" in any case; every other value, including a
		  // typo, gives false.
		  m_odebug = new Boolean( args[1].trim().toLowerCase() ).booleanValue();
		  outputScriptName = null;
		  if (args.length==2) {
		    outputScriptName = "script_test.bat";
			generateTestScript(inputARFFList, outputScriptName);		     
		  } else {
		  	// Only the first line of the options file is used; splitting it into options and
		  	// loading them into an SMO lets SVMOptions translate one setting into every tool's
		  	// syntax.
		  	String[] lines = IO.readArrayOfStringsFromFile( args[2] );
		  	SMO smo = new SMO();
			String[] options = Utils.splitOptions( lines[0] );
		  	smo.setOptions( options );
		    outputScriptName = "script_train.bat";
			generateTrainScript(inputARFFList, outputScriptName, smo);
		  }	  	  	  
		}
		
		/**
		 * Expects to run at the root of the data set tree so that each log sits at
		 * ./<dataset>/<scheme>/test/output.txt; any failure reading or writing stops the program
		 * with exit code 1.
		 */
		private static void parseTestFiles(){
			String[] files;
			
			// get list of output files generated in a test session
			DirectoryTree directoryTree = new DirectoryTree( ".", "output.txt", true );
			files = directoryTree.getFilesAsStrings();
			if( files==null || files.length<1 ){
				Print.error( "No files named output.txt found below current directory!" );
				System.exit(1);
			}
			
			// loop on the files to get the output for test parts
			for( int i=0; i<files.length; i++ ){
				// Skips train logs; the check matches "test" anywhere in the path, not only as a
				// directory name.
				if( files[i].indexOf("test")==-1 ) continue;
				Print.dialog("Processing "+files[i]+"...");
				// For "./vowel/allpairs/test/output.txt" the tokens give dataset "vowel" and
				// matrix "allpairs", so results go to vowel_allpairs.cor and vowel_allpairs.svs in
				// the working directory.
				StringTokenizer t = new StringTokenizer( files[i], "/" );
				t.nextToken(); // > "."
				String dataset = t.nextToken();
				String matrix = t.nextToken();
				String outFile = dataset+"_"+matrix;
				String outputCorrect = outFile + ".cor";
				String outputSVs = outFile + ".svs";
				try{
					parseGivenTestFileForCorrects( files[i], outputCorrect );
					parseGivenTestFileForSupportVectors( files[i], outputSVs );
				}catch( Exception ex ){
					ex.printStackTrace();
					Print.error( "Error processing file "+files[i] );
					System.exit(1);
				}
			}
		}
		
		/**
		 * Writes one line per matched log line, in the order the tools ran, so line n of the .cor
		 * file belongs to the n-th tool in the script. For "# Number of correct classifications :
		 * 123" every pattern character, including spaces, '#' and ':', is a delimiter, leaving
		 * "123" as the first token.
		 */
		private static void parseGivenTestFileForCorrects( String fileName, String outputFileName ) throws Exception{
			// the characters of a pattern serve as delimiters, so the first remaining token is the count
			BufferedReader br = IO.openBufferedReader( fileName );
			BufferedWriter bw = IO.openBufferedWriter( outputFileName );
			String s=null;
			StringTokenizer t=null;
			String pattern = null;
			while( (s=br.readLine())!=null ){
				s=s.trim();
				pattern = "Correctly Classified Instances";
				if( s.indexOf(pattern)!=-1 ){
					t = new StringTokenizer( s, pattern );
					bw.write( t.nextToken()+IO.m_NEW_LINE );
					continue;
				}
				pattern = "# Number of correct classifications :";
				if( s.indexOf(pattern)!=-1 ){
					t = new StringTokenizer( s, pattern );
					bw.write( t.nextToken()+IO.m_NEW_LINE );
					continue;
				}
				// This pattern is split at "(" instead: for "Accuracy on test set: 95.00% (190
				// correct, 10 incorrect, 200 total)" the text after the parenthesis gives "190" as
				// its first word.
				pattern = "Accuracy on test set:";
				if( s.indexOf(pattern)!=-1 ){
					t = new StringTokenizer( s, "(" );
					t.nextToken();
					t = new StringTokenizer( t.nextToken() );
					bw.write( t.nextToken()+IO.m_NEW_LINE );
					continue;
				}
				pattern = "Correctly Classified Points:";
				if( s.indexOf(pattern)!=-1 ){
					t = new StringTokenizer( s, pattern );
					bw.write( t.nextToken()+IO.m_NEW_LINE );
					continue;
				}
			}
			br.close();
			bw.close();
		}
		
		/**
		 * Writes support-vector counts, one line per match, in the same tool order as the .cor
		 * file; a Weka model that cannot be found yields "-1" so the line count stays aligned.
		 */
		private static void parseGivenTestFileForSupportVectors( String fileName, String outputFileName ) throws Exception{
			// for the Weka command line the count is read from the saved model in the train directory
			BufferedReader br = IO.openBufferedReader( fileName );
			BufferedWriter bw = IO.openBufferedWriter( outputFileName );
			String s=null;
			StringTokenizer t=null;
			String pattern = null;
			while( (s=br.readLine())!=null ){
				s=s.trim();
				// Matches the Weka test command that the script echoes before running it; without
				// that echo there would be no line carrying the model path.
				pattern = "java -Xmx";
				if( s.indexOf(pattern)!=-1 ){
					t = new StringTokenizer( s );
					// Skips "java", "-Xmx1024M", "weka.classifiers.SMO", "-o" and "-l", so the
					// next token is the model path such as ../train/x.svmj.
					t.nextToken(); t.nextToken(); t.nextToken(); t.nextToken(); t.nextToken(); // discard
					String onlyFile = FileNamesAndDirectories.getFileNameFromPath( t.nextToken() );
					onlyFile = FileNamesAndDirectories.substituteExtension( onlyFile, "svmj" );
					String dir = FileNamesAndDirectories.getPathFromFileName( fileName );
					// The log's directory is .../test, so its parent plus "train/" locates the
					// saved model.
					dir = FileNamesAndDirectories.getParent( dir );
					String javaFile = FileNamesAndDirectories.concatenateTwoPaths( dir, "train/"+onlyFile );
					if( (new File(javaFile)).exists() ){
						SMO smo = (SMO)weka.core.OldWeka.readClassifier( javaFile );
						bw.write( smo.getNumberOfSupportVectors()+IO.m_NEW_LINE );
					}else{
						bw.write( "-1"+IO.m_NEW_LINE );
					}
				}
				pattern = "support vectors in the model";
				if( s.indexOf(pattern)!=-1 ){
					// The count is the second whitespace-separated word of this line.
					t = new StringTokenizer( s );
					t.nextToken();
					bw.write( t.nextToken()+IO.m_NEW_LINE );
					continue;
				}
				pattern = "support vectors read";
				if( s.indexOf(pattern)!=-1 ){
					t = new StringTokenizer( s, "(" );
					t.nextToken();
					t = new StringTokenizer( t.nextToken() );
					bw.write( t.nextToken()+IO.m_NEW_LINE );
					continue;
				}
				pattern = "Read SVM with";
				if( s.indexOf(pattern)!=-1 ){
					// Uses the pattern's characters as delimiters, as in
					// parseGivenTestFileForCorrects, so the first remaining token is the count.
					t = new StringTokenizer( s, pattern );
					bw.write( t.nextToken()+IO.m_NEW_LINE );
					continue;
				}
			}
			br.close();
			bw.close();
		}
		
		/**
		 * The generated script must run inside a test directory that holds the listed ARFF files,
		 * since it converts files by bare name and reads models from ../train. Any write error
		 * stops the program with exit code 1.
		 */
		private static void generateTestScript(String inputARFFList, String outputScriptName) {
			String[] files = IO.readArrayOfStringsFromFile( inputARFFList );			
			try{
				BufferedWriter bw = IO.openBufferedWriter( outputScriptName );
				bw.write( "#! /bin/bash" + IO.m_NEW_LINE );
				for( int i=0; i<files.length; i++ ){
					String fileName = FileNamesAndDirectories.getFileNameFromPath( files[i] );
					String baseName = FileNamesAndDirectories.deleteExtension( fileName );
					// Conversion runs first because the other three tools read baseName.torch,
					// baseName.light and baseName.fu, not the ARFF file.
					bw.write( "java -Xmx1024M various.ConvertARFF 0 "+fileName+" all > /dev/null" + IO.m_NEW_LINE );
					// weka
					String command = m_jte+" -o -l ../train/"+baseName+".svmj -T "+baseName+".arff";					
					// Storing the command in CMD lets the script echo it into the log and time it;
					// in non-debug mode grep keeps only the result line that
					// parseGivenTestFileForCorrects looks for, while the bash time report still
					// reaches the log on stderr.
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else bw.write( "CMD='" + command + "'; echo $CMD; time $CMD | grep 'Correctly Classified Instances'" + IO.m_NEW_LINE );
					// SVMTorch
					command = m_tte + " ../train/"+baseName+".svmt "+" "+baseName+".torch";
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else bw.write( "CMD='" + command + "'; echo $CMD; time $CMD | grep 'Number of correct classifications'" + IO.m_NEW_LINE );
					// SVMlight and SVMlight u.f.
					command = m_lte + " "+baseName+".light ../train/"+baseName+".svml "+baseName+"_svml_out.txt";
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else bw.write( "CMD='" + command + "'; echo $CMD; time $CMD | grep 'Accuracy on test set'" + IO.m_NEW_LINE );
					command = m_fte + " -f "+baseName+".fu -s ../train/"+baseName+".svmf";
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else bw.write( "CMD='" + command + "'; echo $CMD; time $CMD | grep 'Correctly Classified Points'" + IO.m_NEW_LINE );
				}
				bw.close();
			}catch( Exception ex ){
				ex.printStackTrace();
				Print.error( "Error generating "+outputScriptName );
				System.exit(1);
			}
		}

		/**
		 * Writes a script for one train directory in which every tool trains on the same data with
		 * options translated from one SMO setting, so that run times and results can be compared.
		 */
		private static void generateTrainScript(String inputARFFList, String outputScriptName, SMO smo) {			
			SVMOptions t = SVMOptions.getSVMOptions( smo );
			String[] files = IO.readArrayOfStringsFromFile( inputARFFList );
			try{
				BufferedWriter bw = IO.openBufferedWriter( outputScriptName );
				bw.write( "#! /bin/bash" + IO.m_NEW_LINE );
				for( int i=0; i<files.length; i++ ){
					String fileName = FileNamesAndDirectories.getFileNameFromPath( files[i] );
					bw.write( "java -Xmx1024M various.ConvertARFF 0 "+fileName+" all > /dev/null" + IO.m_NEW_LINE );
					String baseName = FileNamesAndDirectories.deleteExtension( fileName );					
					// weka
					String command = m_jtr + " " + t.toWeka() + " -t "+baseName+".arff -d "+baseName+".svmj";
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else{
						String buildLine = "weka_train_"+baseName+".out";
						bw.write( "CMD='" + command + "'; echo $CMD; time $CMD > " + buildLine + "; grep build " + buildLine + IO.m_NEW_LINE );
					}
					// SVMTorch
					command = m_ttr + " " + t.toTorch() + " "+baseName+".torch"+" "+baseName+".svmt";
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else bw.write( "CMD='" + command + "'; echo $CMD; time $CMD &> /dev/null" + IO.m_NEW_LINE );
					// Each converted input file is removed once its tool has trained, leaving the
					// ARFF file and the saved models.
					bw.write( "rm " + baseName+".torch" + IO.m_NEW_LINE );
					// SVMlight and SVMlight u.f.
					command = m_ltr + " " + t.toLight() + " "+baseName+".light"+" "+baseName+".svml";
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else bw.write( "CMD='" + command + "'; echo $CMD; time $CMD &> /dev/null" + IO.m_NEW_LINE );
					bw.write( "rm " + baseName+".light" + IO.m_NEW_LINE );
					command = m_ftr + " " + t.toFu() + " -f "+baseName+".fu"+" -s "+baseName+".svmf";
					if( m_odebug ) bw.write( "CMD='" + command + "'; echo $CMD; time $CMD" + IO.m_NEW_LINE );
					else bw.write( "CMD='" + command + "'; echo $CMD; time $CMD &> /dev/null" + IO.m_NEW_LINE );
					bw.write( "rm " + baseName+".fu" + IO.m_NEW_LINE );
				}
				bw.close();
			}catch( Exception ex ){
				ex.printStackTrace();
				Print.error( "Error generating "+outputScriptName );
				System.exit(1);
			}
		}
		
		/**
		 * Each entry under the root is treated as a data set directory holding allpairs/train and
		 * onevsrest/train; train.bat is written in the working directory and returns to it through
		 * $DIR before each cd.
		 */
		private static void writeRunBatchForTrain( String rootDirectory ){
			DirectoryTree directoryTree = new DirectoryTree( rootDirectory, true );
			String[] dirs = directoryTree.getFilesAsStrings();
			
			Vector<String> v = new Vector<String>(20);
			v.add("#!/bin/bash");
			v.add("DIR=`pwd`");
			
			// run the train script of both schemes for each data set
			for( int i=0; i<dirs.length; i++ ){
				String dir = FileNamesAndDirectories.getFileNameFromPath( dirs[i] ) + "/allpairs/train/";		
				v.add("cd $DIR/"+dir);
				v.add("./script_train.bat &> output.txt");
				dir = FileNamesAndDirectories.getFileNameFromPath( dirs[i] ) + "/onevsrest/train/";		
				v.add("cd $DIR/"+dir);
				v.add("./script_train.bat &> output.txt");				
			}
			
			// Every script's output is sent to output.txt, the name parseTestFiles later searches
			// for.
			IO.writeVectorOfStringsToFile( "train.bat", v );
			@SuppressWarnings("unused")
			RunExternalProgram dummy = new RunExternalProgram( "chmod a+x train.bat" );
		}
		
		/**
		 * Mirrors writeRunBatchForTrain for the test directories, so test.bat should run only
		 * after train.bat has saved the models.
		 */
		private static void writeRunBatchForTest( String rootDirectory ){
			DirectoryTree directoryTree = new DirectoryTree( rootDirectory, true );
			String[] dirs = directoryTree.getFilesAsStrings();
			
			Vector<String> v = new Vector<String>(20);
			v.add("#!/bin/bash");
			v.add("DIR=`pwd`");
			
			// run the test script of both schemes for each data set
			for( int i=0; i<dirs.length; i++ ){
				String dir = FileNamesAndDirectories.getFileNameFromPath( dirs[i] ) + "/allpairs/test/";		
				v.add("cd $DIR/"+dir);
				v.add("./script_test.bat &> output.txt");
				dir = FileNamesAndDirectories.getFileNameFromPath( dirs[i] ) + "/onevsrest/test/";		
				v.add("cd $DIR/"+dir);
				v.add("./script_test.bat &> output.txt");				
			}
			
			IO.writeVectorOfStringsToFile( "test.bat", v );
			@SuppressWarnings("unused")
			RunExternalProgram dummy = new RunExternalProgram( "chmod a+x test.bat" );
		}
		
		/**
		 * The printed driver script must run before train.bat and test.bat, because it creates the
		 * script_train.bat and script_test.bat files they call.
		 */
		private static void writeOptions( String rootDirectory ){
		
			// write run batches for train and test
			writeRunBatchForTrain( rootDirectory );
			writeRunBatchForTest( rootDirectory );
			
			DirectoryTree directoryTree = new DirectoryTree( rootDirectory, true );
			String[] dirs = directoryTree.getFilesAsStrings();
						
			Print.dialog( "#!/bin/bash" );
			Print.dialog("DIR=`pwd`");
			
			// scripts for data and options: get data sets and options
			for( int i=0; i<dirs.length; i++ ){
				String dir = FileNamesAndDirectories.getFileNameFromPath( dirs[i] );		
				writeOptionsForGivenEntry( dir, "allpairs" );
				writeOptionsForGivenEntry( dir, "onevsrest" );
			}
		}
		
		/**
		 * For dir "vowel" and scheme "allpairs" the key is "vowel_allpairs", and "-K 2 -G 10 -C
		 * 10" is written to vowel/allpairs/train/smo_options.txt. A missing key raises an error
		 * that prints the whole table.
		 */
		private static void writeOptionsForGivenEntry( String dir, String scheme ){
			String[] allOptions = m_tableOfLabels.getLabels( m_tableOfLabels.getEntry( dir+"_"+scheme ) );
			if( allOptions==null )
				End.throwError( "Could not find entry "+dir+"_"+scheme+" in table:\n"+m_tableOfLabels );
			String options = allOptions[1];
			IO.writeStringToFile( dir+"/"+scheme+"/train/smo_options.txt", options );
			
			// Reruns this class with three arguments, which is train-script mode, and then makes
			// the script it wrote executable.
			String command = "cd $DIR/"+dir+"/"+scheme+"/train"+"; find -name '*.arff' > arff.list; java various.CompareSVMSoftware arff.list true smo_options.txt; chmod a+x script_train.bat";
			Print.dialog( command );
			
			// Reruns this class with two arguments; because arff.list now exists as a file, this
			// selects test-script mode, not parse mode.
			command = "cd $DIR/"+dir+"/"+scheme+"/test"+"; find -name '*.arff' > arff.list; java various.CompareSVMSoftware arff.list true; chmod a+x script_test.bat";
			Print.dialog( command );
		}
}
