/*
 * Drives various.CompareSVMSoftware through its modes, chosen by the arguments. One argument
 * writes run batches and default SMO options for each data set and scheme, a list with true writes
 * a train script, and a list with false writes a test script. Two other arguments gather
 * correct-answer and support-vector counts from the test outputs. The same four-instance,
 * two-class ARFF feeds the script and result tests.
 */
package various;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompareSVMSoftwareJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Two numeric attributes and classes x and y, with the x points near the origin and the y points
   * near (1,1).
   */
  private static final String ARFF = "@relation v\n@attribute a numeric\n@attribute b numeric\n"
      + "@attribute class {x,y}\n@data\n0,0,x\n0.2,0.1,x\n1,1,y\n0.9,1.2,y\n";

  /** One argument: run batches, options files and the commands of each data set and scheme. */
  @Test
  public void writesTheOptionsAndRunBatches() throws Exception {
    File dir = tmp.getRoot();
    // Creates the vowel data set with allpairs and onevsrest scheme folders; the job finds these
    // folders under its working directory.
    new File(dir, "vowel/allpairs/train").mkdirs();
    new File(dir, "vowel/onevsrest/train").mkdirs();
    String out = LabelsJobs.run(dir, "various.CompareSVMSoftware", "x");
    assertTrue(out, out.contains("cd $DIR/vowel/onevsrest/train; find -name '*.arff' > arff.list; "
        + "java various.CompareSVMSoftware arff.list true smo_options.txt"));
    // The default options written into each train folder use kernel 2, G 10 and C 10.
    assertEquals("-K 2 -G 10 -C 10", LabelsJobs.read(dir, "vowel/allpairs/train/smo_options.txt").trim());
    assertTrue(LabelsJobs.read(dir, "train.bat").contains("cd $DIR/vowel/allpairs/train/\n"
        + "./script_train.bat &> output.txt"));
    // test.bat must be marked executable so it can be run directly.
    assertTrue(new File(dir, "test.bat").canExecute());
  }

  /** Three arguments: the train script gives each program the same C and kernel. */
  @Test
  public void writesTheTrainScriptWithEachProgramsOptions() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "v.arff", ARFF);
    LabelsJobs.write(dir, "arff.list", "./v.arff\n");
    LabelsJobs.write(dir, "smo_options.txt", "-K 2 -G 4 -C 10\n");
    LabelsJobs.run(dir, "various.CompareSVMSoftware", "arff.list", "true", "smo_options.txt");
    String script = LabelsJobs.read(dir, "script_train.bat");
    // The options file's -C and -G values reach each program as 10.0 and 4.0. Each program reads
    // and writes files named after the ARFF base name v with its own extensions: .svmj, .torch and
    // .svmt, .light and .svml, or .fu and .svmf.
    assertTrue(script, script.contains("various.BuildAndSaveClassifier -W weka.classifiers.SMO "
        + "-C 10.0 -K 2 -G 4.0 -t v.arff -d v.svmj"));
    assertTrue(script, script.contains("SVMTorch -c 10.0 -t 2 -std 0.5 v.torch v.svmt"));
    assertTrue(script, script.contains("svm_learn -c 10.0 -t 2 -g 4.0 v.light v.svml"));
    assertTrue(script, script.contains("svmfutrain -c 10.0 -k gaussian -g 4.0 -f v.fu -s v.svmf"));
  }

  /** Two arguments, the first a list of ARFF files: the test script of each program. */
  @Test
  public void writesTheTestScript() throws Exception {
    File dir = tmp.getRoot();
    LabelsJobs.write(dir, "arff.list", "./v.arff\n");
    LabelsJobs.run(dir, "various.CompareSVMSoftware", "arff.list", "false");
    String script = LabelsJobs.read(dir, "script_test.bat");
    // Each test command is echoed, timed and filtered down to its accuracy line, and it loads its
    // model from ../train.
    assertTrue(script, script.contains("CMD='java -Xmx1024M weka.classifiers.SMO -o -l "
        + "../train/v.svmj -T v.arff'; echo $CMD; time $CMD | grep 'Correctly Classified Instances'"));
    assertTrue(script, script.contains("CMD='svmfutest -f v.fu -s ../train/v.svmf'"));
  }

  /**
   * The Weka lines of the train and test scripts (BuildAndSaveClassifier saves the model, SMO -l
   * classifies with it), then two arguments: the counts of correct answers and support vectors of
   * each program's output.
   */
  @Test
  public void collectsTheResultsOfTheTestOutputs() throws Exception {
    File dir = tmp.getRoot();
    File train = LabelsJobs.write(dir, "vowel/allpairs/train/v.arff", ARFF).getParentFile();
    File test = LabelsJobs.write(dir, "vowel/allpairs/test/v.arff", ARFF).getParentFile();
    // A real SMO model is trained with kernel 1 and saved, then tested with it, so the Weka part
    // of output.txt comes from an actual run.
    String out = LabelsJobs.run(train, "various.BuildAndSaveClassifier", "-W", "weka.classifiers.SMO",
        "-C", "1.0", "-K", "1", "-t", "v.arff", "-d", "v.svmj");
    assertTrue(out, out.contains("build"));
    out = LabelsJobs.run(test, "weka.classifiers.SMO", "-o", "-l", "../train/v.svmj", "-T", "v.arff");
    // Three more outputs follow Weka's, each with its own wording for correct answers and support
    // vectors.
    LabelsJobs.write(test, "output.txt",
        "java -Xmx1024M weka.classifiers.SMO -o -l ../train/v.svmj -T v.arff\n" + out
        + "# 12 support vectors in the model\n# Number of correct classifications : 4\n"
        + "Reading model...OK. (7 support vectors read)\n"
        + "Accuracy on test set: 66.67% (3 correct, 3 incorrect, 6 total)\n"
        + "Read SVM with 9 support vectors.\nCorrectly Classified Points: 2\n");
    // The counts come out in program order. Weka's 4 correct answers and 4 support vectors come
    // from its real output, followed by 4 and 12, 3 and 7, and 2 and 9 from the three lines after
    // it. The result files are named after the data set and scheme folders.
    LabelsJobs.run(dir, "various.CompareSVMSoftware", "a", "b");
    assertEquals("4\n4\n3\n2\n", LabelsJobs.read(dir, "vowel_allpairs.cor"));
    assertEquals("4\n12\n7\n9\n", LabelsJobs.read(dir, "vowel_allpairs.svs"));
  }
}
