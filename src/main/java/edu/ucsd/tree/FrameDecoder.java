package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMs;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;

import java.io.File;
import java.util.Arrays;

/**
 * Frame-synchronous Viterbi decoder with one plain continuous HMM per phone (no context): the
 * network's phones are looked up by name in the models' table of labels. The search is the
 * beam search of TokenPassingDecoder, over tokens kept in sorted token lists.
 */
public class FrameDecoder extends TokenPassingDecoder {

  /** the acoustic models */
  protected SetOfPlainContinuousHMMs m_setOfHMMs;

  /** the model of each network input, -2 until looked up */
  protected int[] m_nmodelOfInput;

  /** log transition matrices of the models */
  protected float[][][] m_flogTransitions;

  /** output log probabilities of the current frame, [model][state], and the frame they are for */
  protected float[][] m_flogOutputs;
  protected int[][] m_nframeOfOutput;

  /**
   * Loads the models and prepares the decoder.
   * @param modelsDirectory a directory holding one set of HMMs as a zip file (as written by
   *          SetOfPlainContinuousHMMs.writeToJARFile), or that file itself
   * @param network the network (phones to words) to search
   */
  public FrameDecoder(String modelsDirectory, Network network) {
    m_network = network;
    m_setOfHMMs = new SetOfPlainContinuousHMMs(findModelsFile(modelsDirectory));
    m_tol = m_setOfHMMs.getTableOfLabels();
    m_phoneModel = m_setOfHMMs.getHMMs();
    m_nmodelOfInput = new int[network.m_shortToInput.length];
    Arrays.fill(m_nmodelOfInput, -2);
    m_flogTransitions = new float[m_phoneModel.length][][];
    m_flogOutputs = new float[m_phoneModel.length][];
    m_nframeOfOutput = new int[m_phoneModel.length][];
    for (int i = 0; i < m_phoneModel.length; i++) {
      float[][] fa = m_phoneModel[i].getTransitionMatrix();
      m_flogTransitions[i] = new float[fa.length][fa.length];
      for (int j = 0; j < fa.length; j++) {
        for (int k = 0; k < fa.length; k++) {
          m_flogTransitions[i][j][k] = (float) Math.log(fa[j][k]);
        }
      }
      m_flogOutputs[i] = new float[fa.length - 2];
      m_nframeOfOutput[i] = new int[fa.length - 2];
    }
    Print.dialog("Loaded " + m_phoneModel.length + " HMMs from " + modelsDirectory);
  }

  /**
   * @param modelsDirectory a directory or a zip file
   * @return the zip file: the file itself, or the only zip file in the directory
   */
  protected static String findModelsFile(String modelsDirectory) {
    File file = new File(modelsDirectory);
    if (file.isFile()) return modelsDirectory;
    String[] zips = file.list((dir, name) -> name.toLowerCase().endsWith(".zip"));
    if (zips == null || zips.length != 1) {
      End.throwError("Directory " + modelsDirectory + " must hold exactly one zip file with the HMMs");
    }
    return new File(file, zips[0]).getPath();
  }

  /** {@inheritDoc} */
  public SetOfHMMs getAcousticModels() {
    return m_setOfHMMs;
  }

  /** {@inheritDoc} */
  public int getPhysicalModelIndex(String label) {
    return m_tol.getEntry(label);
  }

  /**
   * The model of the phone's name in the models' table; a phone without model ends with
   * End.throwError.
   */
  public int getModelIndex(short phone, short left, short right) {
    if (m_nmodelOfInput[phone] == -2) {
      m_nmodelOfInput[phone] = m_tol.getEntry(m_network.getInput(phone));
      if (m_nmodelOfInput[phone] < 0) {
        End.throwError("The network's phone " + m_network.getInput(phone) + " has no model in the table " + m_tol.getType());
      }
    }
    return m_nmodelOfInput[phone];
  }

  /** {@inheritDoc} */
  public float[][] getLogTransitionMatrix(int nmodel) {
    return m_flogTransitions[nmodel];
  }

  /**
   * Computed once per model, state and frame.
   */
  public float getLogOutputProbability(int nmodel, int nstate) {
    if (m_nframeOfOutput[nmodel][nstate] != m_ncurrentFrame + 1) {
      MixtureOfGaussianPDFs mixture = m_phoneModel[nmodel].getMixturesOfGaussianPDFs()[nstate];
      m_flogOutputs[nmodel][nstate] = mixture.calculateLogProbability(m_fO[m_ncurrentFrame]);
      m_nframeOfOutput[nmodel][nstate] = m_ncurrentFrame + 1;
    }
    return m_flogOutputs[nmodel][nstate];
  }

  /**
   * Forgets the output probabilities of the last sentence.
   */
  protected void startSentence(float[][] fO) {
    for (int i = 0; i < m_nframeOfOutput.length; i++) {
      Arrays.fill(m_nframeOfOutput[i], 0);
    }
  }

  /**
   * Output probabilities are computed when first asked for, so a frame needs no preparation
   * beyond its number.
   */
  protected void startFrame(int nframe) {
    m_ncurrentFrame = nframe;
  }
}
