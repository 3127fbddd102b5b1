package examples;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.HMMFile;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TransitionMatrix;

/**
 * Writes a left-to-right continuous HMM (3 emitting states, 2 parameters, 2 Gaussians per
 * state) with HMMFile, reads it back and prints both in HTK's text format.
 * Usage: java examples.HMMFileExample <output HMM file> [<FEA file giving the frame limits>]
 */
public class HMMFileExample {

  /**
   * Writes, reads and prints the model.
   * @param args the output file and, optionally, the FEA file
   */
  public static void main(String[] args) {
    if (args.length < 1) {
      Print.dialog("Usage: java examples.HMMFileExample <output HMM file> [<FEA file giving the frame limits>]");
      System.exit(1);
    }
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[3];
    for (int s = 0; s < mixtures.length; s++) {
      DiagonalCovarianceGaussianPDF[] gaussians = {
          new DiagonalCovarianceGaussianPDF(new float[] {s, -s}, new float[] {1, 2}),
          new DiagonalCovarianceGaussianPDF(new float[] {s + 0.5f, s}, new float[] {0.5f, 1.5f})};
      mixtures[s] = new MixtureOfGaussianPDFs(gaussians, new float[] {0.3f, 0.7f}, true);
    }
    ContinuousHMM hmm = new ContinuousHMM(new TransitionMatrix(5).getMatrix(), mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
    String feaFile = (args.length > 1) ? args[1] : null;
    if (!HMMFile.write(hmm, args[0], feaFile, "example", "a")) {
      System.exit(1);
    }
    ContinuousHMM readHMM = (ContinuousHMM) HMMFile.read(args[0]);
    String written = hmm.toStringAsInHTK("written", "USER");
    String read = readHMM.toStringAsInHTK("written", "USER");
    Print.dialog(written);
    Print.dialog("Read back " + (written.equals(read) ? "the same model" : "a different model:\n" + read) +
                 ", frames from " + readHMM.getMinimumNumberOfFrames() + " to " + readHMM.getMaximumNumberOfFrames());
  }
}
