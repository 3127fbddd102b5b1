/*
 * Measures, for each segment listed in a DTL file of classification results, how far the correct
 * phone HMM outscores its strongest competitor, and writes the totals as matrices and histogram
 * files. The HMM set, the TRN properties file and the per-sentence FEA feature files are found by
 * walking fixed numbers of directories up from the DTL path. Each segment's frames are cut from
 * its sentence pattern, and its N-best paths are decoded from the locator's comments. Scores of
 * the correct HMM and of the top other entry are then compared per frame, per state and per
 * feature dimension, and margins to every other N-best entry are accumulated per label. Static
 * fields hold the HMM set and the last loaded sentence pattern, so consecutive segments of one
 * sentence reuse it.
 */
package run;

import edu.ucsd.asr.ClassificationStatisticsCalculator;
import edu.ucsd.asr.Cloner;
import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.CreateEncodingMatrix;
import edu.ucsd.asr.DSP;
import edu.ucsd.asr.DataLocator;
import edu.ucsd.asr.DatabaseManager;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Matrix;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public class MarginPerFeature
{
   /**
    * Takes one argument, the DTL path; all other inputs are located relative to it and all outputs
    * go to the working directory.
    */
   public static void main(String[] args)
   {
      if ( args.length != 1 )
      {
         Print.dialog("Usage: java MarginPerFeature <DTL file with classification results>");
         System.exit(1);
      }

      DatabaseManager databaseManager = new DatabaseManager(args[0]);
      String directoryWithSentenceSOPFiles = getDirectoryWithSentenceSOPFiles(args[0]);
      
      File file = new File(args[0]);
      
      // Climbs three path components, so for root/P/ID/q1/q2/q3/q4/q5/q6/test/r.DTL the HMMs are
      // read from root/P/ID/q1/q2/q3/q4/q5/hmms.zip.
      for (int i = 0; i < 3; i++)
      {
         file = new File(file.getParent());
      }
      
      String hmmFileName = FileNamesAndDirectories.concatenateTwoPaths(file.toString(), "hmms.zip");
      
      m_hmmSet = new SetOfPlainContinuousHMMs(hmmFileName);
      // N-best generation is enabled once, before the loop asks this set for N-best paths, HMM
      // indices and scores.
      m_hmmSet.enableNBestListGeneration(true);
      ContinuousHMM[] continuousHMMs = m_hmmSet.getHMMs();
      
      // Five more levels up, so in the example above the TRN search starts at root/P/ID; only the
      // first TRN file the tree yields is used.
      for (int i = 0; i < 5; i++)
      {
         file = new File(file.getParent());
      }
      
      String reportDirectory = file.toString();
      
      DirectoryTree directoryTree = new DirectoryTree(reportDirectory, "TRN");
      
      String propertiesFileName = directoryTree.nextFile();
      
      if ( propertiesFileName == null )
      {
         // Without a TRN file there is no label table or pattern generator, and every array below
         // is sized from those two.
         End.throwError("No file with extension TRN found under directory " + reportDirectory);
      }
      
      Print.dialog("Using file " + propertiesFileName);
      HeaderProperties headerProperties = HeaderProperties.getPropertiesFromFile(propertiesFileName);
      TableOfLabels tableOfLabels = new TableOfLabels(headerProperties);
      Print.dialog("Using table with # of entries = " + tableOfLabels.getNumberOfEntries());
      
      // The N handed to setPathsOfNBestList equals the label count.
      int ncurrentNumberNInNBestList = tableOfLabels.getNumberOfEntries();
      PatternGenerator patternGenerator = PatternGenerator.getPatternGenerator(headerProperties);
      directoryTree = null;
         
      /* Determine the correct HMM, the HMM of the minimum scoring label and the corresponding index of the best
       * scoring state sequence given those two HMMs.
       */
      
      double[][] dmargins_means = new double[tableOfLabels.getNumberOfEntries()][patternGenerator.getNumberOfParameters()];
      // Rows are label indices and columns are feature dimensions; this array and the one above
      // hold sums of per-frame differences until they are divided by frame counts after the loop.
      double[][] dmargins_square = new double[tableOfLabels.getNumberOfEntries()][patternGenerator.getNumberOfParameters()];
      double[][] dmarginsAmongPhones = new double[tableOfLabels.getNumberOfEntries()][tableOfLabels.getNumberOfEntries()];
      // Each HMM contributes three rows and columns, at index 3*label + (state - 1); state 2 of
      // label 4 lands at 3*4 + 1 = 13.
      double[][] dmarginsAmongPhoneStates = new double[3*tableOfLabels.getNumberOfEntries()][3*tableOfLabels.getNumberOfEntries()];
      // Frame count per correct label, used to divide the per-dimension sums.
      long[] loccurrences = new long[tableOfLabels.getNumberOfEntries()];
      // Segment count per correct label, used to divide the rows of dmarginsAmongPhones.
      long[] lsegments = new long[tableOfLabels.getNumberOfEntries()];
   
      BufferedWriter[] writers = new BufferedWriter[tableOfLabels.getNumberOfEntries()];
      for (int i = 0; i < writers.length; i++)
      {
         // One histogram file per label, named by its index and first label; each line written to
         // it is one frame of per-dimension differences.
         writers[i] = IO.openBufferedWriter("hist_" + i + "_" + tableOfLabels.getFirstLabel(i) + ".txt");
      }
   
      while ( databaseManager.isThereDataToRead() )
      {
         /* Extract the matching SOP from the list of SOP's */
   
         // Extract the pattern from the sop file, we know there is only one pattern.
         DataLocator dataLocator = databaseManager.getNextDataLocator();
         
         // Only segment 0 of each locator is used, for both its endpoints, in samples, and its
         // label.
         int[] nendpoints = dataLocator.getEndpointsFromGivenSegment(0);
         
         String wavFileName = dataLocator.getFileName();
         
         wavFileName = FileNamesAndDirectories.getFileNameFromPath(wavFileName);
         String sOPFileName = FileNamesAndDirectories.substituteExtension(wavFileName, "FEA");
         // The directory string already ends with a slash, so plain concatenation gives a valid
         // path.
         sOPFileName = directoryWithSentenceSOPFiles + sOPFileName;
         
         // The sentence file is loaded only when it differs from the previous segment's, so
         // consecutive segments of one sentence share m_pattern; m_currentSetOfPatternsFileName
         // starts null, so the first segment always loads.
         if ( ! sOPFileName.equals(m_currentSetOfPatternsFileName) )
         {
            m_currentSetOfPatternsFileName = sOPFileName;
            SetOfPatterns setOfPatterns = new SetOfPatterns(sOPFileName);
            
            // A FEA file must hold exactly one pattern, the whole sentence, from which segments
            // are cut.
            if ( setOfPatterns.getNumberOfPatterns() != 1 )
            {
               End.throwError(sOPFileName + " should have only 1 pattern!");
            }
            
            // Frame conversion and the number of dimensions come from the TRN generator, so the
            // file's generator must match it.
            if ( ! patternGenerator.equals(setOfPatterns.getPatternGenerator() ) )
            {
               End.throwError("Different pattern generator's: " + patternGenerator.toString() + "\nand\n" + setOfPatterns.getPatternGenerator().toString());
            }

            m_pattern = setOfPatterns.getPattern(0);
         }
         
         /* Extract the sub-pattern from the pattern */
         
         int[] nframeIndices = patternGenerator.fromSamplesToFrames(nendpoints);
         
         // Clamp the frame indices to the last frame of the pattern.
         if ( nframeIndices[0] > m_pattern.getNumOfFrames() - 1 )
         {
            // Endpoints converted past the sentence end would otherwise index beyond the pattern.
            nframeIndices[0] = m_pattern.getNumOfFrames() - 1;
         }
         if ( nframeIndices[1] > m_pattern.getNumOfFrames() - 1 )
         {
            nframeIndices[1] = m_pattern.getNumOfFrames() - 1;
         }
         
         // Cuts the segment's frames, from the clamped start frame to the clamped end frame, out
         // of the cached sentence pattern.
         Pattern pattern = m_pattern.getPartOfPattern(nframeIndices[0], nframeIndices[1]);

         /* Get the true class */
         
         String correctHMMLabel = dataLocator.getLabelFromGivenSegment(0);
   
         /* Get the index of the correct hmm, requires a complete list of labels. */
   
         int nhMMIndex = tableOfLabels.getEntry(correctHMMLabel);
         // The locator's comment field carries the N-best paths in run-length encoding.
         String pathsOfNBestListUsingRunLengthEncoding = dataLocator.getComments();
         
         /* Set the N Best list paths from their run-length encoding */
         m_hmmSet.setPathsOfNBestList(pathsOfNBestListUsingRunLengthEncoding, ncurrentNumberNInNBestList);
         
         // nstates[k] is the state path of the k-th N-best entry and nindicesOfNBestList[k] is
         // that entry's HMM index.
         int[][] nstates = m_hmmSet.getPathsOfNBestList();
         int[] nindicesOfNBestList = m_hmmSet.getHMMIndicesInNBestList();
         int npositionOfCorrect = findPositionInList(nindicesOfNBestList, nhMMIndex);
   
         // Take care of worst enemy
         int npositionOfSecond = (( npositionOfCorrect == 0 ) ? 1 : 0 );
   
         // The competitor is the top N-best entry, or the second when the top one is correct.
         // firstDifference with a 0 start turns each score evolution into successive differences,
         // so [-2, -5, -6] becomes [-2, -3, -1].
         float[] fstateScoreForCorrectHMM = DSP.firstDifference(continuousHMMs[nhMMIndex].getScoreEvolution(pattern, nstates[npositionOfCorrect]), 0.0F);
         float[] fstateScoreForWorstEnemyHMM = DSP.firstDifference(continuousHMMs[nindicesOfNBestList[npositionOfSecond]].getScoreEvolution(pattern, nstates[npositionOfSecond]), 0.0F);
         
         for (int i = 0; i < fstateScoreForCorrectHMM.length; i++)
         {
            // State numbers in the paths start at 1, hence the minus one; both paths are read at
            // the same frame i.
            int nstateNdx1 = 3*nhMMIndex + (nstates[npositionOfCorrect][i] - 1);
            int nstateNdx2 = 3*nindicesOfNBestList[npositionOfSecond] + (nstates[npositionOfSecond][i] - 1);
   
            // The same difference is added at both (correct, competitor) and (competitor,
            // correct), so the state matrix stays symmetric.
            dmarginsAmongPhoneStates[nstateNdx1][nstateNdx2] += fstateScoreForCorrectHMM[i] - fstateScoreForWorstEnemyHMM[i];
            dmarginsAmongPhoneStates[nstateNdx2][nstateNdx1] += fstateScoreForCorrectHMM[i] - fstateScoreForWorstEnemyHMM[i];
         }
         
         // Compute margins per feature
         
         float[][] fscoresPerDimensionOfCorrect = continuousHMMs[nhMMIndex].getScoreEvolutionPerDimension(pattern, nstates[npositionOfCorrect]);
         float[][] fscoresPerDimensionOfSecond = continuousHMMs[nindicesOfNBestList[npositionOfSecond]].getScoreEvolutionPerDimension(pattern, nstates[npositionOfSecond]);
         
         // Rows are frames and columns are dimensions; a positive value means the correct HMM
         // scored higher in that dimension.
         float[][] fdiff = Matrix.subtract(fscoresPerDimensionOfCorrect, fscoresPerDimensionOfSecond);

         try
         {
            for (int j = 0; j < fdiff.length; j++)
            {
               for (int i = 0; i < dmargins_means[0].length; i++)
               {
                  // Sums and sums of squares go to the correct label's row; each value is also
                  // written, preceded by a space, to that label's histogram file.
                  dmargins_means[nhMMIndex][i] += fdiff[j][i];
                  dmargins_square[nhMMIndex][i] += fdiff[j][i] * fdiff[j][i];
                  writers[nhMMIndex].write(" " + fdiff[j][i]);
               }
               
               writers[nhMMIndex].write(IO.m_NEW_LINE);
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
            // A failed histogram write ends the program.
            System.exit(1);
         }
         
         // Occurrences count frames, not segments, so the feature averages below are per frame.
         loccurrences[nhMMIndex] += fdiff.length;
         // Counts segments, separately from the frame count above.
         lsegments[nhMMIndex]++;
   
         // Scores are in N-best order, and nframes divides each margin to a per-frame value.
         float[] fscores = m_hmmSet.getScoresOfLastNBestList(pattern);
   
         /* Accumulate the per-frame margins between the correct HMM and the other HMMs of the N Best list */
   
         float fscoreOfCorrectHMM = fscores[npositionOfCorrect];
         int nframes = m_hmmSet.getNumberOfFramesOfLastPattern();
         
         for (int i = 0; i < fscores.length; i++)
         {
            // j is the HMM index at rank i; the row is always the correct label, whose own entry
            // is skipped, so the diagonal gets nothing from this loop.
            int j = nindicesOfNBestList[i];
   
            if ( j != nindicesOfNBestList[npositionOfCorrect] )
            {
               // With a correct score of -120, a competitor score of -150 and 30 frames, this adds
               // 1.0 to [correct][competitor].
               dmarginsAmongPhones[nindicesOfNBestList[npositionOfCorrect]][j] += (fscoreOfCorrectHMM - fscores[i]) / nframes;
            }
         }   
      }
      
      // calculate means
      
      for (int i = 0; i < loccurrences.length; i++)
      {
         // Labels never seen keep all-zero rows instead of dividing by zero.
         if ( loccurrences[i] == 0 )
         {
            continue;
         }
         
         for (int j = 0; j < dmargins_means[0].length; j++)
         {
            // After this, means holds the average difference per frame and squares the average
            // squared difference, so squares minus means squared gives a per-dimension variance.
            dmargins_means[i][j] /= loccurrences[i];
            dmargins_square[i][j] /= loccurrences[i];
         }
      }
      
      for (int i = 0; i < dmarginsAmongPhones.length; i++)
      {
         for (int j = 0; j < dmarginsAmongPhones[0].length; j++)
         {
            // Row i is divided by the number of segments seen for label i.
            if ( lsegments[i] > 0 )
            {
               // Turns each row's total of per-frame margins into an average per segment: a total
               // of 12.0 over 4 segments gives 3.0. The state matrix is not normalized this way.
               dmarginsAmongPhones[i][j] /= lsegments[i];
            }
         }
      }
      
      // Both margin files and both encoding matrices are taken before the shift below, so they
      // hold the signed margins.
      IO.writeMatrixtoASCIIFile("margins.txt", dmarginsAmongPhones);
      IO.writeMatrixtoASCIIFile("stateMargins.txt", dmarginsAmongPhoneStates);
      
      int[][] nencodingMatrix = CreateEncodingMatrix.getEncodingMatrix(dmarginsAmongPhones, 1);
      int[][] nstatesEncodingMatrix = CreateEncodingMatrix.getEncodingMatrix(dmarginsAmongPhoneStates, 1);
      
      /* Make all margins positive. */
      
      double dmin = Matrix.getMinimumValue(dmarginsAmongPhones);
      
      for (int i = 0; i < dmarginsAmongPhones.length; i++)
      {
         for (int j = 0; j < dmarginsAmongPhones[0].length; j++)
         {
            // Adds |min| + 0.5 to every cell; with a minimum of -2.3 each cell rises by 2.8, so
            // the smallest becomes 0.5. Only the CMF files written below see these shifted values.
            dmarginsAmongPhones[i][j] += Math.abs(dmin) + 0.5;
         }
      }

      dmin = Matrix.getMinimumValue(dmarginsAmongPhoneStates);
      
      for (int i = 0; i < dmarginsAmongPhoneStates.length; i++)
      {
         for (int j = 0; j < dmarginsAmongPhoneStates[0].length; j++)
         {
            dmarginsAmongPhoneStates[i][j] += Math.abs(dmin) + 0.5;
         }
      }      

      // Means and squares were normalized per frame in the loop above.
      IO.writeMatrixtoASCIIFile("means.txt", dmargins_means);
      IO.writeMatrixtoASCIIFile("squares.txt", dmargins_square);
      
      IO.writeMatrixtoASCIIFile("encodingMatrix.txt", Matrix.transpose(nencodingMatrix));
      IO.writeMatrixtoASCIIFile("stateEncodingMatrix.txt", Matrix.transpose(nstatesEncodingMatrix));      
      
      // Row and column names here come from the HMM set's own label table.
      ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile("margins.CMF", Cloner.cloneAsInt(dmarginsAmongPhones), m_hmmSet.getTableOfLabels().getAllFirstLabels(), "margin");
      ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile("encoding.CMF", CreateEncodingMatrix.convertCodeToConfusionMatrix(nencodingMatrix), m_hmmSet.getTableOfLabels().getAllFirstLabels(), "encoding");

      // Code to create names of states.
      
      String[] labels = new String[3*tableOfLabels.getNumberOfEntries()];
      int k = 0;
      
      for (int i = 0; i < tableOfLabels.getNumberOfEntries(); i++)
      {
         for (int j = 0; j < 3; j++)
         {
            // Names match the 3*label + j layout, so label "aa" gives "aa0", "aa1" and "aa2".
            labels[k++] = tableOfLabels.getFirstLabel(i) + j;
         }
      }
      
      ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile("stateMargins.CMF", Cloner.cloneAsInt(dmarginsAmongPhoneStates), labels, "statesMargin");
      ClassificationStatisticsCalculator.writeConfusionMatrixAsTextFile("statesEncoding.CMF", CreateEncodingMatrix.convertCodeToConfusionMatrix(nstatesEncodingMatrix), labels, "stateEncoding");      

      // The histogram files stay open for the whole run and are closed only here, after all other
      // outputs.
      for (int i = 0; i < writers.length; i++)
      {
         IO.closeBufferedWriter(writers[i]);
      }
   }
   
   /**
    * Takes trainOrTest from the DTL's directory and the parameter name from seven levels above it,
    * then joins two levels higher; root/P/ID/q1/q2/q3/q4/q5/q6/test/r.DTL gives
    * root/features/ID/test/ with a trailing slash.
    */
   private static String getDirectoryWithSentenceSOPFiles(String dtlFileName)
   {
      // Extract test or train
      
      File file = new File(dtlFileName);
      
      file = new File(file.getParent());
      
      String trainOrTest = file.getName();
      
      for (int i = 0; i < 7; i++)
      {
         file = new File(file.getParent());
      }
      
      String parametersIdentification = file.getName();
      
      file = new File(file.getParent());
      file = new File(file.getParent());
      
      String temp = FileNamesAndDirectories.concatenateTwoPaths(file.toString(), "features/" + parametersIdentification + "/" + trainOrTest);
      
      return FileNamesAndDirectories.forceEndingWithSlash(temp);
   }

   /**
    * Linear search returning the first position holding ndesiredIndex, or -1 when none does.
    */
   private static int findPositionInList(int[] nindicesList, int ndesiredIndex)
   {
      for (int i = 0; i < nindicesList.length; i++)
      {
         if ( nindicesList[i] == ndesiredIndex )
         {
            return i;
         }
      }
      
      return -1;
   }
   
   /**
    * The HMM set is loaded once in main and used for every segment.
    */
   private static SetOfPlainContinuousHMMs m_hmmSet;
   private static String m_currentSetOfPatternsFileName = null;
   /**
    * The whole-sentence pattern from the most recently loaded FEA file.
    */
   private static Pattern m_pattern;
}
