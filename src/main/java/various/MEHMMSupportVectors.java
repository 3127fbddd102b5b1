/*
 * Measures how the support vectors chosen by an SMO classifier sit in a Gaussian-mixture score
 * space. For each .arff file, processOneFile trains a Gaussian mixture classifier and an SMO
 * classifier on the same instances. It takes each instance's log-probability difference between
 * class 1 and class 0, splits these differences by support-vector membership, and counts the
 * instances and support vectors falling outside a band of mean ± factor·std of the support-vector
 * differences. The two groups of differences are written to text files next to the arff file.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfMatrixEncodedHMMs;

import weka.classifiers.Classifier;
import weka.classifiers.GaussiansMixture;
import weka.classifiers.SMO;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
Analysis of Matrix-Encoded HMM Support Vectors
*/

public class MEHMMSupportVectors {

    /**
     * Overwrites args[0] with each found path before calling processOneFile, so all other
     * arguments are reused unchanged for every file.
     */
    static public void main(String args[])
	throws Exception
    {
	if (args.length < 6) {
	    Print.dialog("Usage: <directory with arff files> <code matrix file> <HMM file> <# of Gaussians / mix> <threshod (x std)> [classifier options]");
	    System.exit(1);
	}

	DirectoryTree directoryTree =
	    new DirectoryTree(args[0], "arff");

	String files[] =
	    directoryTree.getFilesAsStrings();
	if (files == null) {
	    Print.dialog("No files with extension arff were found " +
			 "under directory " + args[0]);
	    System.exit(1);
	}
	Print.dialog(files.length + " files with extension arff were found " +
		     "under directory " + args[0]);

	for (int i = 0; i < files.length; i++) {
	    args[0] = files[i];
	    Print.dialog("\n######### Processing file " + files[i]);
	    processOneFile(args);
	}

    } // end of method main

    static public void processOneFile(String args[])
	throws Exception
    {
	if (args.length < 6) {
	    Print.dialog("Usage: <arff file> <code matrix file> <HMM file> <# of Gaussians / mix> <threshod (x std)> [classifier options]");
	    System.exit(1);
	}

	String arffFile = args[0];
	String codeMatrixFile = args[1];
	String hmmFile = args[2];
	int nGaussians = Integer.parseInt(args[3]);
	double dthFactor = Double.parseDouble(args[4]);
	String classifierName = "weka.classifiers.SMO";

	String classifierOptions = "";
	// Every argument from the sixth on is joined with spaces, then split again by
	// Utils.splitOptions for the SMO options.
	for (int i = 5; i < args.length; i++) {
	    classifierOptions = classifierOptions + args[i] + " ";
	}

	java.io.BufferedReader arffReader = new java.io.BufferedReader(new java.io.FileReader(arffFile));
	Instances instances;
	try {
	    instances = new Instances(arffReader);
	} finally {
	    arffReader.close();
	}
	// The last attribute is taken as the class.
	instances.setClassIndex(instances.numAttributes() - 1);

	SetOfMatrixEncodedHMMs hmms =
	    new SetOfMatrixEncodedHMMs(hmmFile, codeMatrixFile);
	int indicesHMMPositive[] = hmms.convertClassifierIndexToHMMState(0);
	int indicesHMMNegative[] = hmms.convertClassifierIndexToHMMState(6);

	MixtureOfGaussianPDFs mixtures[] = new MixtureOfGaussianPDFs[2];
	mixtures[0] =
	    hmms.
	    getGivenHMMReference(indicesHMMNegative[0]).
	    getGivenMixtureOfGaussianPDFsReference(indicesHMMNegative[1]);
	mixtures[1] =
	    hmms.
	    getGivenHMMReference(indicesHMMPositive[0]).
	    getGivenMixtureOfGaussianPDFsReference(indicesHMMPositive[1]);

	// Gaussian mixture classifier trained on the instances
	GaussiansMixture gaussiansMixture = new GaussiansMixture();
	gaussiansMixture.setNumberOfGaussians(nGaussians);
	gaussiansMixture.buildClassifier(instances);

	int n = instances.numInstances();
	float fdifferences[] =
	    new float[n];
	for (int i = 0; i < n; i++) {
	    Instance instance = instances.instance(i);
	    double dscores[] =
		gaussiansMixture.getLogProbabilities(instance);
	    // A positive difference means the mixture scores class index 1 above class index 0 for
	    // that instance.
	    fdifferences[i] =
		(float) (dscores[1] - dscores[0]);
	}

	Classifier classifier =
	    Classifier.forName(classifierName, Utils.splitOptions(classifierOptions));
	classifier.buildClassifier(instances);
	// The cast works because classifierName is fixed to SMO.
	SMO smo = (SMO) classifier;

	String indicesString = smo.getSupportVectorIndicesAsString();

	// Each token is an instance index below n and marks that instance as a support vector.
	String indices[] = Utils.splitOptions(indicesString);
	boolean oisSupportVector[] = new boolean[n];
	for (int i = 0; i < indices.length; i++) {
	    int j = Integer.parseInt(indices[i]);
	    oisSupportVector[j] = true;
	}
	
	// A first pass counts each group so the arrays can be sized exactly; a second pass fills them.
	int nyes = 0;
	int nno = 0;
	for (int i = 0; i < n; i++) {
	    if (oisSupportVector[i]) {
		nyes++;
	    } else {
		nno++;
	    }
	}

	double dyes[] = new double[nyes];
	double dno[] = new double[nno];
	nyes = 0;
	nno = 0;
	for (int i = 0; i < n; i++) {
	    if (oisSupportVector[i]) {
		dyes[nyes++] = fdifferences[i];
	    } else {
		dno[nno++] = fdifferences[i];
	    }
	}

	double dstdSupportVectors = Math.sqrt(Utils.variance(dyes));
	double dmeanSupportVectors = Utils.mean(dyes);
	// With mean 0.5, std 2 and factor 1.5 the band is -2.5 to 3.5, and an instance with difference
	// 4 counts as eliminated.
	double dthresholdPositive =
	    dmeanSupportVectors + dthFactor * dstdSupportVectors;
	double dthresholdNegative =
	    dmeanSupportVectors - dthFactor * dstdSupportVectors;

	int neliminatedInstances = 0;
	int neliminatedSV = 0;
	for (int i = 0; i < fdifferences.length; i++) {
	    if (fdifferences[i] > dthresholdPositive ||
		fdifferences[i] < dthresholdNegative) {
		neliminatedInstances++;
		if (oisSupportVector[i]) {
		    neliminatedSV++;
		}
	    }
	}

	Print.dialog(n + " instances and " +
		     dyes.length + " support vectors");
	Print.dialog(smo.getKernelEvaluations());
	Print.dialog("# eliminated: instances = " + neliminatedInstances +
		     ", support vectors = " + neliminatedSV);
	// The support-vector percentage uses the number of support vectors as its base, not n.
	Print.dialog("Percentages (%) eliminated: instances = " +
		     IO.format(100 * ((double) neliminatedInstances) / n) +
		     ", support vectors = " +
		     IO.format(100 * ((double) neliminatedSV) / dyes.length));

	String file =
	    FileNamesAndDirectories.
	    deleteExtension(args[0]);
	IO.
	    writeVectortoASCIIFile(file + "_yes.txt", dyes);
	IO.
	    writeVectortoASCIIFile(file + "_no.txt", dno);

    } // end of method processOneFile

} // End of class MEHMMSupportVectors

// EOF
