/*
 * For each non-comment line of a classifier list, reopens the same train and test .arff files,
 * builds the named Weka classifier with the rest of the line as options, and trains it. It then
 * computes an N-best error list on the train set and on the test set through
 * OldWeka.evaluateNBestList. For each set it prints the list and the ratio of its first two
 * entries.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

public class TestWekaNBestList {
    private static String m_trainTest;
    private static String[] m_classifiers;

    public static void main(String[] args) {
        if (args.length != 3) {
            Print.dialog("Example of usage: train.arff test.arff <file_with_classifiers.txt>");
            System.exit(1);
        } else {
            // The class attribute is taken to be the last one in both files.
            m_trainTest = "-t " + args[0] + " -T " + args[1];
            m_classifiers = IO.readArrayOfStringsFromFile(args[2]);
        }

        Instances trainInstances = null;
        Instances testInstances = null;

        Reader trainReader = null;
        Reader testReader = null;

        for (int i = 0; i < m_classifiers.length; i++) {
            if (m_classifiers[i].trim().startsWith("#")) {
                Print.dialog("Skipping " + m_classifiers[i]);
                continue;
            }

            // Readers are created again for every line because the finally block below closes them
            // after each one.
            try {
                trainReader = new BufferedReader(new FileReader(args[0]));
                testReader = new BufferedReader(new FileReader(args[1]));
                trainInstances = new Instances(trainReader);
                trainInstances.setClassIndex(trainInstances.numAttributes() - 1);
            } catch (IOException e) {
                e.printStackTrace();
                Print.error("Could not open " + args[0] + " or " + args[1]);
            }

            // Same split as the two-stage tool: the first word is the class name and the rest,
            // with a leading space, becomes the options.
            int nindex = m_classifiers[i].indexOf(" ");
            String options = "";
            String classifierString;

            if (nindex == -1) {
                classifierString = m_classifiers[i];
            } else {
                classifierString = m_classifiers[i].substring(0, nindex);
                options += (" " + m_classifiers[i].substring(nindex, m_classifiers[i].length()));
            }

            Print.dialog((i + 1) + " => " + classifierString + " " + options);

            try {
                // The class must be a Classifier and an OptionHandler. A failed cast
                // is caught below and aborts only this line.
                Classifier classifier = constructClassifier(classifierString);

                ((OptionHandler) classifier).setOptions(Utils.splitOptions(options));

                classifier.buildClassifier(trainInstances);

                // Entry 0 is the 1-best error and entry 1 the 2-best error.
                double[] dNbestList = weka.core.OldWeka.evaluateNBestList(classifier, trainInstances);
                Print.dialog("For train data");
                IO.DisplayVector(dNbestList);
                // Double division, so a 2-best error of zero prints Infinity, or NaN when both
                // entries are zero.
                Print.dialog("Error of N=1-best / N=2-best = " + (dNbestList[0] / dNbestList[1]));

                // try to save memory
                trainInstances = null;
                System.gc();

                testInstances = new Instances(testReader);
                testInstances.setClassIndex(testInstances.numAttributes() - 1);

                dNbestList = weka.core.OldWeka.evaluateNBestList(classifier, testInstances);
                Print.dialog("For test data");
                IO.DisplayVector(dNbestList);
                Print.dialog("Error of N=1-best / N=2-best = " + (dNbestList[0] / dNbestList[1]));
            } catch (Exception e) {

                e.printStackTrace(System.out);
                System.err.println("Aborting this classifier: " + e.getMessage());
            } finally {
                closeReader(trainReader);
                closeReader(testReader);
            }
        }

        Print.dialog("Happy end!");
    }


    private static void closeReader(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a classifier from a string specifying a class name only (no
     * options)
     */
    private static Classifier constructClassifier(String classifierString) {
        // Any failure, including an unknown name that leaves c null, ends the process with exit
        // code 1.
        Class c = null;

        try {
            c = Class.forName(classifierString);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Can't find class called: " + classifierString);
        }

        Classifier classifier = null;

        try {
            classifier = (Classifier) c.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        return classifier;
    }

}
