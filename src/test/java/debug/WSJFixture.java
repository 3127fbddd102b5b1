/*
 * Generates a complete small model set and test data from the constants below. It writes text
 * files of tied models, phones, Gaussian states and transition matrices, plus one binary feature
 * file per utterance, their list, the reference transcriptions and a saved dictionary network.
 * Models 0 to 40 are the ISIP41 monophones and 41 onward the entries of m_TRIPHONES, and model i
 * owns states 3i to 3i+2. The same seeded mean function gives the state means written to
 * states.text and the centres around which writeFeatures draws frames, so a label's frames lie
 * near its model's states. The paths are relative and written below the root passed to write.
 */
package debug;

import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.Network;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * A tiny ISIP-shaped WSJ set at the paths WSJDecoderTest reads: a folder of tied models (ISIP41
 * monophones and a few triphones, 3 emitting states of one 39-dimensional Gaussian each, 16
 * transition matrices), a dictionary network, ISIP binary feature files generated from the
 * models, their list and their reference transcriptions.
 */
public final class WSJFixture {

  /** the folders and files WSJDecoderTest reads */
  public static final String m_MODELS = "software/isip/srstw02_session_11/models_srstw02_session11/train/baum_welch/xwrd_tri/";
  public static final String m_LIST = "software/isip/srstw02_session_11/data_srstw02_session_11/lists/devtest_0006_v1.4.1.clean_mfcc.list";
  public static final String m_REFERENCE = "software/isip/asr_wsj_tutorial_v1.4.2/data/decode/reference.score";
  public static final String m_NETWORK = "data1/simulations/wsj/wsj_merged.PND";
  public static final String m_DATA = "software/isip/srstw02_session_11/data_srstw02_session_11/features/";

  /** the words and their ISIP41 pronunciations */
  public static final String[][] m_WORDS = {{"cat", "k ae t"}, {"dog", "d ao g"}, {"the", "dh ah"}, {"sat", "s ae t"}};

  /** the triphones with their own physical model */
  public static final String[] m_TRIPHONES = {"k-ae+t", "s-ae+t"};

  /** the utterances: key, words */
  public static final String[][] m_UTTERANCES = {{"40ac0201", "the cat sat"}, {"40ac0202", "the dog"}};

  /**
   * No instances; every member is static.
   */
  private WSJFixture() {
  }

  /** Physical model of a label: the ISIP41 monophones first, then m_TRIPHONES. */
  private static int physical(String label) {
    for (int i = 0; i < m_TRIPHONES.length; i++) {
      // Triphones follow the 41 monophones: k-ae+t is 41 and s-ae+t is 42.
      if (m_TRIPHONES[i].equals(label)) return 41 + i;
    }
    // write falls back to the centre phone when this result is negative.
    return new TableOfLabels(TableOfLabels.Type.ISIP41).getEntry(label);
  }

  /** Mean of a state of the pool. */
  private static float[] mean(int nstate) {
    // Seeding with 500 + nstate makes every call for a state return the same mean, with values in
    // [-3, 3); writeFeatures relies on this.
    Random random = new Random(500 + nstate);
    float[] f = new float[39];
    for (int i = 0; i < f.length; i++) f[i] = (float) (random.nextDouble() * 6 - 3);
    return f;
  }

  /** Writes the whole set below root. */
  public static void write(File root) throws Exception {
    TableOfLabels monophones = new TableOfLabels(TableOfLabels.Type.ISIP41);
    // 41 + 2 = 43 physical models, owning 129 states.
    int nphysical = 41 + m_TRIPHONES.length;
    StringBuffer models = new StringBuffer("num_models = " + nphysical + "\n");
    for (int i = 0; i < nphysical; i++) {
      String name = i < 41 ? monophones.getFirstLabel(i) : m_TRIPHONES[i - 41];
      // Models share the 16 matrices in turn through i % 16; each declares 5 states, of which the
      // states line names 3.
      models.append("model: " + i + "\nname: " + name + "\ntransitions: " + (i % 16) + "\nnum_states: 5\n");
      models.append("topology: left_to_right\nstates: ( " + (3 * i) + " " + (3 * i + 1) + " " + (3 * i + 2) + " )\n");
    }
    LabelsJobs.write(root, m_MODELS + "state_tying/tied_models.text", models.toString());
    StringBuffer phones = new StringBuffer("num_phones = " + (41 + m_TRIPHONES.length) + "\nlabel size phones model physical\n");
    for (int i = 0; i < 41; i++) phones.append(monophones.getFirstLabel(i) + " 1 " + i + " " + i + " " + i + "\n");
    for (int i = 0; i < m_TRIPHONES.length; i++) {
      String t = m_TRIPHONES[i];
      // Splits l-c+r; for example k-ae+t gives k, ae and t.
      String l = t.substring(0, t.indexOf('-')), c = t.substring(t.indexOf('-') + 1, t.indexOf('+')), r = t.substring(t.indexOf('+') + 1);
      phones.append(t + " 3 " + monophones.getEntry(l) + " " + monophones.getEntry(c) + " " + monophones.getEntry(r) + " "
          + (41 + i) + " " + (41 + i) + "\n");
    }
    LabelsJobs.write(root, m_MODELS + "state_tying/tied_phones.text", phones.toString());
    StringBuffer states = new StringBuffer("num_states = " + (3 * nphysical) + "\ndimension = 39\n");
    for (int s = 0; s < 3 * nphysical; s++) {
      // Each state line is a leading 1.0, the 39 mean values, then 39 further values of 1.0.
      states.append("state: " + s + " mixtures: 1\n1.0");
      float[] f = mean(s);
      for (int d = 0; d < 39; d++) states.append(" " + f[d]);
      for (int d = 0; d < 39; d++) states.append(" 1.0");
      states.append("\n");
    }
    LabelsJobs.write(root, m_MODELS + "states.text", states.toString());
    StringBuffer transitions = new StringBuffer("num_transitions = 16\n");
    for (int m = 0; m < 16; m++) {
      // The self-loop runs from 0.5 for matrix 0 to 0.8 for matrix 15 in steps of 0.02; row 0
      // moves to state 1 with probability 1.
      float fself = 0.5f + 0.02f * m;
      transitions.append("transition: " + m + " size: 5\n0 1 0 0 0\n");
      for (int i = 1; i <= 3; i++) {
        // Row i has fself at column i and 1 - fself at column i + 1, so row 3 passes to state 4,
        // whose row is all zeros.
        for (int j = 0; j < 5; j++) transitions.append((j == i ? fself : (j == i + 1 ? 1 - fself : 0)) + (j < 4 ? " " : "\n"));
      }
      transitions.append("0 0 0 0 0\n");
    }
    LabelsJobs.write(root, m_MODELS + "transitions.text", transitions.toString());

    String list = "", reference = "";
    for (int u = 0; u < m_UTTERANCES.length; u++) {
      ArrayList labels = new ArrayList();
      ArrayList sequence = new ArrayList();
      // Each utterance is wrapped in sil at both ends.
      sequence.add("sil");
      String[] words = m_UTTERANCES[u][1].split(" ");
      for (int w = 0; w < words.length; w++) {
        for (int i = 0; i < m_WORDS.length; i++) {
          // A word missing from m_WORDS adds no phones.
          if (m_WORDS[i][0].equals(words[w])) sequence.addAll(java.util.Arrays.asList(m_WORDS[i][1].split(" ")));
        }
      }
      sequence.add("sil");
      for (int i = 0; i < sequence.size(); i++) {
        String c = (String) sequence.get(i);
        // Inner phones get l-c+r from their neighbours, and the sil ends stay monophones. In the
        // cat sat, k-ae+t and s-ae+t have models, while dh-ah+k has none and is written as ah.
        String triphone = (i > 0 && i < sequence.size() - 1) ? sequence.get(i - 1) + "-" + c + "+" + sequence.get(i + 1) : c;
        labels.add(physical(triphone) >= 0 ? triphone : c);
      }
      File mfc = new File(root, m_DATA + m_UTTERANCES[u][0] + ".mfc");
      // Seed u gives each utterance its own noise, and the same noise on every run.
      writeFeatures(labels, mfc, u);
      // The list holds absolute paths, so it points at the written features only when root is /,
      // as in WSJDecoderTestJobTest.
      list += "/" + m_DATA + m_UTTERANCES[u][0] + ".mfc\n";
      // For example: the cat sat (40AC0201).
      reference += m_UTTERANCES[u][1] + " (" + m_UTTERANCES[u][0].toUpperCase() + ")\n";
    }
    LabelsJobs.write(root, m_LIST, list);
    LabelsJobs.write(root, m_REFERENCE, reference);

    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", "ISIP41");
    hp.setProperty("Network.OutputClass", "WORDS");
    Network net = new Network(hp);
    // Each word goes in with its pronunciation; sil is added as the end-of-sentence word.
    for (int i = 0; i < m_WORDS.length; i++) net.insertWord(m_WORDS[i][1], m_WORDS[i][0]);
    net.insertWord("sil", "<EOS>");
    net.updateTableFromIOHashtable(false);
    net.finalizeDictionary();
    File pnd = new File(root, m_NETWORK);
    // Creates the folder before saveNetwork writes to the path.
    pnd.getParentFile().mkdirs();
    net.saveNetwork(pnd.getPath());
  }

  /** ISIP binary features of the physical models of the labels, each state 3 frames. */
  private static void writeFeatures(ArrayList labels, File file, long nseed) throws IOException {
    file.getParentFile().mkdirs();
    Random random = new Random(nseed);
    // DataOutputStream writes big-endian floats, 39 per frame, with nothing else in the file.
    DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
    for (int i = 0; i < labels.size(); i++) {
      int p = physical((String) labels.get(i));
      for (int s = 0; s < 3; s++) {
        // The mean of state 3p+s, the same one written to states.text for that model.
        float[] f = mean(3 * p + s);
        for (int k = 0; k < 3; k++) {
          // Three frames per state, each the mean plus Gaussian noise with standard deviation 0.3.
          for (int d = 0; d < 39; d++) out.writeFloat(f[d] + (float) (0.3 * random.nextGaussian()));
        }
      }
    }
    out.close();
  }
}
