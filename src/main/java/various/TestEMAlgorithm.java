/*
 * Checks EM re-estimation of a Gaussian mixture on synthetic one-dimensional data. A fixed HMM
 * with one emitting state holding two equally weighted Gaussians (mean 3, variances 4 and 20) is
 * sampled to write a pattern file. A prototype is then initialised from that file's global mean
 * and variance, re-estimated, split and re-estimated again. The learned weights, means and
 * variances are printed and, through MatlabInterfacer, plotted against a histogram of the samples
 * and the true mixture density. The static generator model is shared by main and
 * createSOPFromMixtureOutput.
 */
package various;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.ContinuousHMMReestimator;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.End;
import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.HMMInitializer;
import edu.ucsd.asr.HMMToy;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;

public class TestEMAlgorithm
{


	/**
	 * Built once when the class is initialised; serves both as the data generator and as the
	 * prototype passed to the initializer.
	 */
	private static final ContinuousHMM m_continuousHMM =
		createHMMWith1StateAnd2Gaussians();

	private static final int m_nnumberOfGaussians = 2;

	public static void main(String [] args)
	{
		final String patternsFileName = "t.FEA";

		// doit is not changed inside the loop, so each pass regenerates the data and repeats the
		// whole fit and plot.
		boolean doit = true;
		while(doit)
		{
			// 10000 patterns of at most one frame each; the following lines read this same file
			// back.
			createSOPFromMixtureOutput(patternsFileName, 10000, 1);


			HeaderProperties headerProperties = new HeaderProperties();
			headerProperties.setProperty("TrainingManager.nverbose", "2");
			headerProperties.setProperty("ContinuousHMMReestimator.fcovarianceFloor", "0");
			String reestimationLogFileName = "besta.txt";

			// Read data
			SetOfPatterns setOfPatterns = new SetOfPatterns(patternsFileName);	

			// One value per pattern, sent to Matlab as examples for the histogram.
			float [] fvalues = getPatternsAsArray(setOfPatterns);

			// Send examples to Matlab
			MatlabInterfacer.sendArray(fvalues, "examples");

			//Create prototype
			ContinuousHMM continuousHMM = m_continuousHMM;

			// Initialize
			continuousHMM =	
				HMMInitializer.getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance(continuousHMM, patternsFileName);


			ContinuousHMMReestimator continuousHMMReEstimator =
				new ContinuousHMMReestimator(continuousHMM, setOfPatterns, patternsFileName,headerProperties,reestimationLogFileName);


			ContinuousHMM newContinuousHMM = continuousHMMReEstimator.getReestimatedHMM();

			if ( newContinuousHMM == null)
			{
				End.throwError("HMM model is null");
			}

			// The body runs once: the Gaussian with the largest weight in each mixture is split,
			// then the enlarged model is re-estimated on the same patterns, with the same settings
			// and log file.
			for (int i=0; i < 1; i++)
			{
				newContinuousHMM.splitGaussianWithLargestWeightForAllMixtures();	

				continuousHMMReEstimator =
					new ContinuousHMMReestimator(newContinuousHMM, setOfPatterns, patternsFileName,headerProperties,reestimationLogFileName);
				newContinuousHMM = continuousHMMReEstimator.getReestimatedHMM();
			}

			// Check
			if (!newContinuousHMM.isModelOk())
			{
				End.throwError("HMM model is not ok!");
			}


			// The x grid from this 256-bin histogram is the one on which every curve below is
			// evaluated.
			MatlabInterfacer.sendCommandAndPrint("[n,x]=normhist(examples,256);");

			MixtureOfGaussianPDFs [] mixtures = newContinuousHMM.getMixturesOfGaussianPDFs();
			GaussianPDF [] pdfs = mixtures[0].getGaussians();
			float [] fweights = mixtures[0].getComponentsWeights();


			String allg = "allg = ( 0 ";
			for(int i =0; i < fweights.length; i++)
			{

				float [] fmean = pdfs[i].getMean();
				float [] fcov = pdfs[i].getVariances();




				// normpdf takes a standard deviation, hence the sqrt of the variance; e.g.
				// variance 4 becomes sqrt(4) = 2. Only the first dimension of each mean and
				// variance is used.
				MatlabInterfacer.sendCommandAndPrint("g" + (i+1) + "=normpdf(x," + fmean[0] + ",sqrt(" + fcov[0]  + "));");

				allg += " + " + fweights[i] + "*g" + (i+1);


			}

			Print.dialog("####### Estimated mixture ########");			
			for(int i =0; i < fweights.length; i++)
			{
				float [] fmean = pdfs[i].getMean();
				float [] fcov = pdfs[i].getVariances();
				Print.dialog(IO.format(fweights[i]) + ", m = " + IO.format(fmean[0]) + ", var = " + IO.format(fcov[0]));
			}
			Print.dialog("#######");			



			// The components are summed with their weights from fweights. For two
			// components the result is allg = (0 + w1*g1 + w2*g2).
			allg += ");";
			MatlabInterfacer.sendCommandAndPrint(allg);
			// The reference curve is the generator's own density: weight 1/2 each on N(3, 4) and
			// N(3, 20), the same values as in createHMMWith1StateAnd2Gaussians.
			MatlabInterfacer.sendCommandAndPrint("correct=(normpdf(x,3,sqrt(4)) + normpdf(x,3,sqrt(20)) ) / 2;");
			MatlabInterfacer.sendCommandAndPrint("plot(x,allg,x,n,x,correct)");
			MatlabInterfacer.sendCommandAndPrint("legend('EM','examples','correct');");
		}

		System.exit(1);





	}




	/**
	 * Creates an HMM with one emitting state holding a single
	 * zero-mean, unit-variance Gaussian.
	 */
	private static ContinuousHMM createHMMWith1StateAnd1Gaussian(int nspaceDimension)
	{
		// Must define the number of components for the mixtures
		// each with 1 component
		float [] fmean = new float[nspaceDimension];
		float [] fvar = new float[nspaceDimension];
		for(int i =0; i < fvar.length;i++)
		{
			fvar[i] = 1;
		}
		DiagonalCovarianceGaussianPDF gaussianPDF = new DiagonalCovarianceGaussianPDF(fmean, fvar);

		DiagonalCovarianceGaussianPDF [] gaussians = new DiagonalCovarianceGaussianPDF[] { gaussianPDF };

		float [] fweights = new float[] {1};

		MixtureOfGaussianPDFs mixtureOfGaussianPDFs = new MixtureOfGaussianPDFs(gaussians, fweights, true);

		// Add to set
		MixtureOfGaussianPDFs [] mixtures = new MixtureOfGaussianPDFs[] { mixtureOfGaussianPDFs };

		// Transition matrix
		float [][] ftransition =
		{
				{0,1,0},
				{0,0,1},
				{0,0,1}
		};

		// The middle row sends all probability to the last state, so the single emitting state has
		// no self-loop.
		return new ContinuousHMM(ftransition, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);


	}




	/**
	 * Generates a set of patterns from the mixture model and writes it to a file.
	 * @param setOfPatternsFileName output file
	 */
	public static void createSOPFromMixtureOutput(String setOfPatternsFileName, int nnumberOfPatterns,
			int nmaximumNumberOfFrames)
	{

		// We want to do training so use empty pattern generator!
		PatternGenerator patternGenerator = 
			new EmptyPatternGenerator(1);

		// Get model to generate outputs
		ContinuousHMM continuousHMM = m_continuousHMM;

		// Check if ok
		continuousHMM.isModelOk();

		SetOfPatterns setOfPatterns = new SetOfPatterns(patternGenerator);

		HMMToy hmmToy = new HMMToy(continuousHMM);

		// Get number of elements
		for(int i=0; i < nnumberOfPatterns; i++)
		{
			// Length according to transition matrix
			float [][] fsequence = hmmToy.getSequence(nmaximumNumberOfFrames);
			// Each sampled sequence, at most nmaximumNumberOfFrames long, becomes one pattern in
			// the set.
			Pattern pattern = new Pattern(fsequence);
			setOfPatterns.addPattern(pattern);
		}

		setOfPatterns.writeToFile(setOfPatternsFileName);
	}




	/**
	 * Collects the first parameter of the first frame of each pattern.
	 */
	private static float [] getPatternsAsArray(SetOfPatterns setOfPatterns)
	{
		// Get number of patterns in training
		int nnnumberOfPatterns = setOfPatterns.getNumberOfPatterns();

		// One value per pattern
		float [] fvalues = new float[nnnumberOfPatterns];

		// Iterate 
		for(int i=0; i < nnnumberOfPatterns; i++)
		{
			Pattern pattern = setOfPatterns.getPattern(i);
			float [][] fmatrix = pattern.getParameters();
			// Needs at least one frame and one parameter per pattern; with the one-frame,
			// one-dimensional data written by main, this is the whole sample.
			fvalues[i] = fmatrix[0][0];			
		}

		return fvalues;
	}



	private static ContinuousHMM createHMMWith1StateAnd2Gaussians()
	{

		float [] fmean = {3};
		float [] fvar1 = {4};
		float [] fvar2 = {20};
		// Both components share mean 3 and differ only in variance, so their mixture is a single
		// peak at 3 with tails heavier than the narrower component's.
		DiagonalCovarianceGaussianPDF gaussianPDF1 = new DiagonalCovarianceGaussianPDF(fmean, fvar1);
		DiagonalCovarianceGaussianPDF gaussianPDF2 = new DiagonalCovarianceGaussianPDF(fmean, fvar2);

		DiagonalCovarianceGaussianPDF [] gaussians1 = new DiagonalCovarianceGaussianPDF[] {gaussianPDF1,gaussianPDF2};

		// Equal weights make the true density the plain average of the two Gaussians, the form
		// rebuilt in Matlab as correct.
		float [] fweights = new float[] {0.5f,0.5f};

		MixtureOfGaussianPDFs mixtureOfGaussianPDFs1 = new MixtureOfGaussianPDFs(gaussians1, fweights, true);

		// Add to set
		MixtureOfGaussianPDFs [] mixtures = new MixtureOfGaussianPDFs[] {mixtureOfGaussianPDFs1};

		// Transition matrix
		float [][] ftransition =
		{
				{0,1,0},
				{0,0,1},
				{0,0,1}
		};


		// From the first state the chain moves to the middle one, and from there straight to the
		// last, each with probability 1; the one mixture belongs to that middle state.
		return new ContinuousHMM(ftransition, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);

	}



}
