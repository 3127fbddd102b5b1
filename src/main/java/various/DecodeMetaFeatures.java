package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import weka.classifiers.ScoreMultiClassClassifier;
import weka.classifiers.TrinaryECOCMatrix;
import weka.core.Instances;
import weka.core.Utils;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * Decodes the meta features (the scores of the binary classifiers, written by
 * ScoreMultiClassClassifier.writeScoresOfBinaryClassifiersToFile) with an ECOC matrix.
 */
public class DecodeMetaFeatures {

  /** the decoding methods of ScoreMultiClassClassifier */
  private static final int[] m_ndecodingMethods = {1, 2, 3, 4, 5, 7, 8};

  /** number of bins of the histograms */
  private static final int m_nnumberOfBins = 10;

  /**
   * Prints the error rate of each decoding method on the meta features in the file.
   * @param fileName ARFF file of scores, the class last
   * @param trinaryECOCMatrix the matrix of the binary classifiers
   */
  public static void decode(String fileName, TrinaryECOCMatrix trinaryECOCMatrix) {
    Instances instances = read(fileName);
    for (int m = 0; m < m_ndecodingMethods.length; m++) {
      int nerrors = 0;
      for (int i = 0; i < instances.numInstances(); i++) {
        double[] dvalues = ScoreMultiClassClassifier.decode(trinaryECOCMatrix,
            getScores(instances, i), m_ndecodingMethods[m]);
        if (Utils.maxIndex(dvalues) != (int) instances.instance(i).classValue()) nerrors++;
      }
      Print.dialog("Decoding method " + m_ndecodingMethods[m] + ": errors = " + nerrors + " / "
          + instances.numInstances() + ", error rate (%) = "
          + IO.format(100.0 * nerrors / instances.numInstances()));
    }
  }

  /**
   * Prints histograms of the margin (value of the decoded class minus that of the runner-up) of
   * the given decoding method, for the right and for the wrong decisions.
   * @param fileName ARFF file of scores, the class last
   * @param trinaryECOCMatrix the matrix of the binary classifiers
   * @param ndecodingMethod the decoding method
   */
  public static void histogram(String fileName, TrinaryECOCMatrix trinaryECOCMatrix,
      int ndecodingMethod) {
    Instances instances = read(fileName);
    int n = instances.numInstances();
    double[] dmargins = new double[n];
    boolean[] oisRight = new boolean[n];
    for (int i = 0; i < n; i++) {
      double[] dvalues = ScoreMultiClassClassifier.decode(trinaryECOCMatrix,
          getScores(instances, i), ndecodingMethod);
      int nbest = Utils.maxIndex(dvalues);
      oisRight[i] = nbest == (int) instances.instance(i).classValue();
      double dbest = dvalues[nbest];
      dvalues[nbest] = -Double.MAX_VALUE;
      dmargins[i] = dbest - dvalues[Utils.maxIndex(dvalues)];
    }
    double dmin = dmargins[Utils.minIndex(dmargins)];
    double dwidth = (dmargins[Utils.maxIndex(dmargins)] - dmin) / m_nnumberOfBins;
    int[][] ncounts = new int[2][m_nnumberOfBins];
    for (int i = 0; i < n; i++) {
      int nbin = dwidth == 0 ? 0 : (int) ((dmargins[i] - dmin) / dwidth);
      ncounts[oisRight[i] ? 0 : 1][Math.min(nbin, m_nnumberOfBins - 1)]++;
    }
    Print.dialog("Margins of decoding method " + ndecodingMethod + ": bin start, right, wrong");
    for (int b = 0; b < m_nnumberOfBins; b++) {
      Print.dialog(IO.format(dmin + b * dwidth) + " " + ncounts[0][b] + " " + ncounts[1][b]);
    }
  }

  /** Reads the file, the class last. */
  private static Instances read(String fileName) {
    Instances instances = null;
    try {
      instances = DataSource.read(fileName);
    } catch (Exception e) {
      e.printStackTrace();
      End.throwError("Could not read " + fileName);
    }
    instances.setClassIndex(instances.numAttributes() - 1);
    return instances;
  }

  /** The scores of instance i (its values without the class). */
  private static double[] getScores(Instances instances, int i) {
    double[] dscores = new double[instances.numAttributes() - 1];
    System.arraycopy(instances.instance(i).toDoubleArray(), 0, dscores, 0, dscores.length);
    return dscores;
  }
}
