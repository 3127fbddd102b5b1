package edu.ucsd.asr;

/** Helper of the pattern and HMM tests: small models. */
public final class HMMJobs {

  private HMMJobs() {
  }

  /** A left-to-right model with 3 emitting states of one Gaussian each, of the given means and variance 1. */
  public static ContinuousHMM leftToRight(float[][] fmeans) {
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[fmeans.length];
    for (int s = 0; s < fmeans.length; s++) {
      float[] fones = new float[fmeans[s].length];
      java.util.Arrays.fill(fones, 1);
      mixtures[s] = new MixtureOfGaussianPDFs(new DiagonalCovarianceGaussianPDF[] {
          new DiagonalCovarianceGaussianPDF(fmeans[s], fones)}, new float[] {1}, true);
    }
    return new ContinuousHMM(new TransitionMatrix(fmeans.length + 2).getMatrix(), mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
  }
}
