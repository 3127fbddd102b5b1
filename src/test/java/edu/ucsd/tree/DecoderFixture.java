package edu.ucsd.tree;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.asr.TransitionMatrix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Input of the decoder tests: small phone models (3 emitting states, one Gaussian each, well
 * apart), a digit dictionary in TIMIT phones, and utterances generated from the models.
 */
public final class DecoderFixture {

  /** the dimension of the frames */
  public static final int m_nDIMENSION = 4;

  /** the phones that have a model */
  public static final String[] m_PHONES = {"pau", "w", "ah", "n", "t", "uw", "th", "r", "iy", "f", "ao", "ay", "v", "ow", "z"};

  /** the digits (as TIDIGITS names them) and their pronunciations */
  public static final String[][] m_DIGITS = {{"1", "w ah n"}, {"2", "t uw"}, {"3", "th r iy"}, {"4", "f ao r"},
      {"5", "f ay v"}, {"o", "ow"}, {"z", "z iy r ow"}};

  private DecoderFixture() {
  }

  /** The mean of a state of a phone's model. */
  public static float[] mean(int nphone, int nstate) {
    Random random = new Random(1000 + 10 * nphone + nstate);
    float[] f = new float[m_nDIMENSION];
    for (int i = 0; i < f.length; i++) f[i] = (float) (random.nextDouble() * 16 - 8);
    return f;
  }

  /** The models of m_PHONES, in that order. */
  public static SetOfPlainContinuousHMMs models() {
    ContinuousHMM[] hmms = new ContinuousHMM[m_PHONES.length];
    for (int p = 0; p < hmms.length; p++) {
      MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[3];
      for (int s = 0; s < 3; s++) {
        float[] fones = new float[m_nDIMENSION];
        java.util.Arrays.fill(fones, 1);
        mixtures[s] = new MixtureOfGaussianPDFs(new DiagonalCovarianceGaussianPDF[] {
            new DiagonalCovarianceGaussianPDF(mean(p, s), fones)}, new float[] {1}, true);
      }
      hmms[p] = new ContinuousHMM(new TransitionMatrix(5).getMatrix(), mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);
    }
    return new SetOfPlainContinuousHMMs(hmms, m_PHONES.clone(), new TableOfLabels(m_PHONES.clone()),
        new EmptyPatternGenerator(m_nDIMENSION));
  }

  /** The pronunciation of a digit. */
  public static String pronunciation(String digit) {
    for (int i = 0; i < m_DIGITS.length; i++) {
      if (m_DIGITS[i][0].equals(digit)) return m_DIGITS[i][1];
    }
    throw new IllegalArgumentException(digit);
  }

  /** Index of a phone in m_PHONES. */
  public static int phone(String name) {
    for (int i = 0; i < m_PHONES.length; i++) {
      if (m_PHONES[i].equals(name)) return i;
    }
    throw new IllegalArgumentException(name);
  }

  /**
   * Frames of a phone sequence: each state 2 to 4 frames (seeded) of its mean plus a little noise.
   * @param phones the phones
   * @param nseed the seed
   * @param nphoneEnds receives the last frame of each phone (may be null)
   */
  public static float[][] frames(String[] phones, long nseed, int[] nphoneEnds) {
    Random random = new Random(nseed);
    ArrayList list = new ArrayList();
    for (int i = 0; i < phones.length; i++) {
      int p = phone(phones[i]);
      for (int s = 0; s < 3; s++) {
        int n = 2 + random.nextInt(3);
        float[] fmean = mean(p, s);
        for (int k = 0; k < n; k++) {
          float[] f = new float[m_nDIMENSION];
          for (int d = 0; d < f.length; d++) f[d] = fmean[d] + (float) (0.3 * random.nextGaussian());
          list.add(f);
        }
      }
      if (nphoneEnds != null) nphoneEnds[i] = list.size() - 1;
    }
    return (float[][]) list.toArray(new float[list.size()][]);
  }

  /** The phones of a digit string between pauses. */
  public static String[] phonesOfDigits(String digits) {
    String s = "pau";
    for (int i = 0; i < digits.length(); i++) s += " " + pronunciation(digits.substring(i, i + 1));
    return (s + " pau").split(" ");
  }

  /** Writes frames as a FEA file with one pattern. */
  public static void writeFEA(float[][] frames, File file) {
    file.getParentFile().mkdirs();
    SetOfPatterns sop = new SetOfPatterns(new EmptyPatternGenerator(m_nDIMENSION));
    sop.addPattern(new Pattern(frames));
    sop.writeToFile(file.getPath());
  }

  /** Writes the digit dictionary in the TIMIT dictionary form that WordTree reads. */
  public static void writeDictionary(File file) throws IOException {
    FileWriter w = new FileWriter(file);
    for (int i = 0; i < m_DIGITS.length; i++) w.write(m_DIGITS[i][0] + " /" + m_DIGITS[i][1] + "/\n");
    w.close();
  }

  /** The dictionary network of the digits, made as WordTree makes it, saved to a PND file. */
  public static Network digitNetwork(File pnd) {
    edu.ucsd.asr.HeaderProperties hp = new edu.ucsd.asr.HeaderProperties();
    hp.setProperty("Network.InputClass", "TIMIT61");
    hp.setProperty("Network.OutputClass", "WORDS");
    Network net = new Network(hp);
    for (int i = 0; i < m_DIGITS.length; i++) net.insertWord(m_DIGITS[i][1], m_DIGITS[i][0]);
    net.insertWord("pau", "<EOS>");
    net.updateTableFromIOHashtable(false);
    net.finalizeDictionary();
    net.saveNetwork(pnd.getPath());
    return new Network(pnd.getPath(), false);
  }

  /**
   * Writes a TIMIT-shaped test: FEA files below dir/fea, their PHN and WRD files below dir/timit
   * (TIMIT's sample marks, the pauses as h#, the digits as words) and a data locator dir/locator.txt
   * whose bounds leave the pauses out.
   */
  public static void writeTIMIT(File dir, String[] utterances, String[] names) throws Exception {
    String locator = "DataLocator.Type = FRAMES\nEND_OF_HEADER\n";
    for (int u = 0; u < utterances.length; u++) {
      String[] phones = phonesOfDigits(utterances[u]);
      int[] ends = new int[phones.length];
      writeFEA(frames(phones, 7 + u, ends), new File(dir, "fea/" + names[u] + ".FEA"));
      String phn = "", wrd = "";
      for (int i = 0; i < phones.length; i++) {
        int nfirst = i == 0 ? 0 : ends[i - 1] + 1;
        phn += (nfirst == 0 ? 0 : 200 + (nfirst - 1) * 160 + 1) + " " + (200 + ends[i] * 160) + " "
            + (i == 0 || i == phones.length - 1 ? "h#" : phones[i]) + "\n";
      }
      int p = 1;
      for (int k = 0; k < utterances[u].length(); k++) {
        String digit = utterances[u].substring(k, k + 1);
        int n = pronunciation(digit).split(" ").length;
        wrd += (200 + ends[p - 1] * 160 + 1) + " " + (200 + ends[p + n - 1] * 160) + " " + digit + "\n";
        p += n;
      }
      LabelsJobs.write(dir, "timit/" + names[u] + ".PHN", phn);
      LabelsJobs.write(dir, "timit/" + names[u] + ".WRD", wrd);
      locator += "fea/" + names[u] + ".FEA " + (ends[0] + 1) + " " + ends[phones.length - 2] + "\n";
    }
    LabelsJobs.write(dir, "locator.txt", locator);
  }
}
