package edu.ucsd.asr;

import java.io.File;

/** Helper of the pattern and HMM tests: programs left running as child processes, and small models. */
public final class HMMJobs {

  private HMMJobs() {
  }

  /** Starts the program in dir with no input; its output and errors go to dir/out.txt. */
  public static Process start(File dir, String mainClass, String... args) throws Exception {
    String[] command = new String[4 + args.length];
    command[0] = "java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = mainClass;
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "out.txt")).start();
    process.getOutputStream().close();
    return process;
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
