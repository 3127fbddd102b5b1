/*
 * Measures how classifiers perform as the number of input attributes shrinks. It loads an ARFF set
 * with the class as the last attribute, then reads a list of attribute counts and a list of
 * classifier lines. The fourth argument chooses k-fold cross-validation when it is an integer, or
 * otherwise names a separate test file. Counts are taken from the end of the list, and each step
 * removes the trailing non-class attributes down to that count, applying the same filter to the
 * test set. After each reduction, each classifier is cross-validated, or trained and then
 * evaluated on both sets, and the results are printed to stdout.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.filters.AttributeFilter;
import weka.filters.Filter;

public class TestFeatureSelection
{
    /**
     * Evaluation option used only in the test-set branch; cross-validation does not pass it.
     */
    private static String m_fixed = "-o";

    public static void main(String[] args) throws Exception
    {
        if (args.length != 4)
        {
            Print.dialog("For cross-validation");
            Print
                    .dialog("Usage: <ARFF file all attributes> < file with numbers of attributes> < file with classifiers> <# folds for cross validation>");
            Print.dialog("of when using a test set");
            Print
                    .dialog("Usage: <train ARFF file> < file with numbers of attributes> < file with classifiers> <test ARFF file>");
            Print.dialog("Obs: prints to stdout");
            System.exit(1);
        }

        // Get distribution
        Instances instances = null;
        try
        {
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(args[0]));
            instances = new Instances(reader);
            reader.close();

            // Set last feature as class
            instances.setClassIndex(instances.numAttributes() - 1);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Print.dialog("Problem reading " + args[0]);
            System.exit(1);
        }

        // Get the number of features to select
        int[] nnumberOfFeatures = toInt(IO.readArrayOfStringsFromFile(args[1]));

        // read classifiers
        String[] classifiers = IO.readArrayOfStringsFromFile(args[2]);

        // checka se vai usar cross-validation ou um test set
        boolean ouseCrossValidation = true;
        int nnumberOfFolds = -1;
        Instances testInstances = null;
        try
        {
            // If args[3] does not parse as an integer, it is taken as the path of the test ARFF
            // file instead.
            nnumberOfFolds = Integer.parseInt(args[3]);
        }
        catch (Exception ex)
        {
            ouseCrossValidation = false;
        }

        // Load test
        if (!ouseCrossValidation)
        {
            try
            {
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(args[3]));
                testInstances = new Instances(reader);
                reader.close();

                // Set last feature as class
                testInstances.setClassIndex(testInstances.numAttributes() - 1);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                Print.dialog("Problem reading " + args[3]);
                System.exit(1);
            }
        }

        // Randomize data
        if (ouseCrossValidation)
        {
            // Shuffling with seed 1, together with the Random(1) given to crossValidateModel,
            // gives the same folds on every run and for every classifier; the test-set branch
            // keeps file order.
            int nseed = 1;
            Random random = new Random(nseed);
            random.setSeed(nseed);
            instances.randomize(random);
        }

        // Get numnber of features
        int noriginalNumberOfFeatures = instances.numAttributes() - 1;

        // Current number of attributes
        int ncurrentNumberOfFeatures = noriginalNumberOfFeatures;

        // Indices to delete
        int[] ntoDelete = null;

        // For each set of features
        for (int i = nnumberOfFeatures.length - 1; i >= 0; i--)
        {
            // Counts are consumed from the last entry backward, and each is measured against what
            // the previous step left, so the file must list them in ascending order.
            int nnumberOfFeaturesToDiscard = ncurrentNumberOfFeatures
                    - nnumberOfFeatures[i];

            // A count larger than the attributes left prints an error and ends main; e.g. going
            // from 5 back up to 8 is refused.
            if (nnumberOfFeaturesToDiscard < 0)
            {
                Print.error("Cannot select " + nnumberOfFeatures[i]
                        + " features from " + ncurrentNumberOfFeatures);
                return;
            }

            // Array of values to delete
            ntoDelete = new int[nnumberOfFeaturesToDiscard];

            // First delete the last features
            for (int j = 0; j < ntoDelete.length; j++)
            {
                // Picks the highest non-class indices: with 10 attributes plus the class at index
                // 10 and a target of 6, discard is 4 and ntoDelete is {9, 8, 7, 6}, so the class
                // becomes the new last attribute.
                ntoDelete[j] = ncurrentNumberOfFeatures - 1 - j;
            }

            // Filter out 'n' features
            AttributeFilter attributeFilter = new AttributeFilter();
            attributeFilter.setAttributeIndicesArray(ntoDelete);
            attributeFilter.setInvertSelection(false);
            // The filter takes its format from the training set, and the same filter then reduces
            // the test set, so both keep identical attributes.
            attributeFilter.setInputFormat(instances);

            // Select features
            instances = Filter.useFilter(instances, attributeFilter);
            // Set last feature as class
            instances.setClassIndex(instances.numAttributes() - 1);

            // Update test
            if (!ouseCrossValidation)
            {
                testInstances = Filter.useFilter(testInstances, attributeFilter);
                // Set last feature as class
                testInstances.setClassIndex(testInstances.numAttributes() - 1);
            }

            Print.dialog("###### Results when using "
                    + nnumberOfFeatures[i]
                    + " attributes #####\n");

            // Decrement number of features
            ncurrentNumberOfFeatures -= nnumberOfFeaturesToDiscard;

            // Do evaluations
            for (int j = 0; j < classifiers.length; j++)
            {
                // Split in command and options
                int nindex = classifiers[j].indexOf(" ");

                // String for classifier
                String classifierString;

                // Set options
                String options = "";
                // Only the text after the first space becomes options; no -t/-T options are added,
                // since the data are passed to Weka directly.
                if (nindex == -1)
                {
                    classifierString = classifiers[j];
                }
                else
                {
                    classifierString = classifiers[j].substring(0, nindex);
                    options += " "
                            + classifiers[j].substring(nindex,
                                    classifiers[j].length());
                }

                // Print classifier and options
                Print.dialog((j + 1) + " => " + classifierString + " " + options);
                String[] splitOptions = Utils.splitOptions(options);

                // Cross-Validate or what?
                if (ouseCrossValidation)
                {

                    Evaluation evaluation = new Evaluation(instances);

                    // To time it
                    long ntestTimeStart = System.currentTimeMillis();

                    // crossValidateModel receives the class name and options rather than a built
                    // instance, and the timing covers all folds.
                    evaluation.crossValidateModel(classifierString, instances,
                            nnumberOfFolds, splitOptions, new Random(1));

                    long ntestTimeElapsed = System.currentTimeMillis()
                            - ntestTimeStart;

                    Print.dialog("\n" + evaluation.toSummaryString());

                    Print
                            .dialog("Time taken to cross validate ("
                                    + nnumberOfFolds + "-folds) model : "
                                    + Utils.doubleToString(
                                            ntestTimeElapsed / 1000.0, 2)
                                    + " seconds\n");
                }
                else
                {
                    // Gets the classifier
                    Classifier classifier = Classifier
                            .forName(classifierString, null);

                    // Sets options
                    if (classifier instanceof OptionHandler)
                    {
                        ((OptionHandler) classifier).setOptions(splitOptions);
                    }

                    // To time it
                    long ntestTimeStart = System.currentTimeMillis();

                    // Trains classifier
                    classifier.buildClassifier(instances);

                    // The timing covers only buildClassifier, not the evaluations below.
                    long ntestTimeElapsed = System.currentTimeMillis()
                            - ntestTimeStart;

                    Print.dialog("Time taken to build model : "
                            + Utils.doubleToString(ntestTimeElapsed / 1000.0, 2)
                            + " seconds\n");

                    // Evaluates the training set
                    Print.dialog("\nTraining data");
                    // The same trained model is scored first on the training data and then on the
                    // test data, both times with only m_fixed as options.
                    System.out.println(weka.core.OldWeka.evaluateModel(classifier,
                            Utils.splitOptions(m_fixed), instances));

                    // Evaluates the test set
                    Print.dialog("\nTest data");
                    System.out.println(weka.core.OldWeka.evaluateModel(classifier,
                            Utils.splitOptions(m_fixed), testInstances));
                }
            }
        }
    }

    /**
     * Transform to integers.
     */
    private static int[] toInt(String[] numbers)
    {
        int[] nvalues = new int[numbers.length];
        for (int i = 0; i < nvalues.length; i++)
        {
            // A line that is not an integer makes parseInt throw NumberFormatException, which main
            // does not catch, so the run stops.
            nvalues[i] = Integer.parseInt(numbers[i]);
        }
        return nvalues;
    }
}
