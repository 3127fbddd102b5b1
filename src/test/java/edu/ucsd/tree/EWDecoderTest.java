/*
 * Writes an ISIP model folder, a network and utterances with WSJFixture once for the class. The
 * tests check that every precompute mode of the shared models gives the same state scores, that
 * EWDecoder picks a triphone model only when that context has one and triphones are enabled, and
 * that decoding the first utterance yields its words.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import debug.WSJFixture;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfSharedContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shared models of an ISIP folder and the decoder that uses them: the precompute modes, the
 * choice of triphone or monophone, and the words of an utterance generated from the models.
 */
public class EWDecoderTest {

  /**
   * A class rule keeps the folder for all tests, matching the static fields filled once before
   * them.
   */
  @ClassRule
  public static TemporaryFolder m_tmp = new TemporaryFolder();

  private static String m_folder;
  private static Network m_network;

  @BeforeClass
  public static void makeInput() throws Exception {
    WSJFixture.write(m_tmp.getRoot());
    m_folder = new File(m_tmp.getRoot(), WSJFixture.m_MODELS).getPath();
    m_network = new Network(new File(m_tmp.getRoot(), WSJFixture.m_NETWORK).getPath(), true);
  }

  private static float[][] utterance(int n) {
    String file = new File(m_tmp.getRoot(), WSJFixture.m_DATA + WSJFixture.m_UTTERANCES[n][0] + ".mfc").getPath();
    return new SetOfPatterns(file, 13, 39, 2, SetOfPatterns.ExternalFormatType.ISIP_BINARY).getPattern(0).getParameters();
  }

  @Test
  public void everyPrecomputeModeGivesTheSameStateScores() {
    SetOfSharedContinuousHMMs hmms = new SetOfSharedContinuousHMMs(m_folder, SetOfSharedContinuousHMMs.ExternalFormatType.ISIP);
    float[][] fO = utterance(0);
    float[] freference = null;
    // Modes 0 to 3 each reinitialize the sentence and frame 7, and their scores are compared with
    // those of mode 0.
    for (int nmode = 0; nmode < 4; nmode++) {
      hmms.setSentencePrecomputeMode(nmode);
      hmms.initializeSentence(fO);
      hmms.initializeFrame(7);
      // Three states for each of 41 monophones and each triphone, read from the highest index
      // down.
      float[] f = new float[3 * (41 + WSJFixture.m_TRIPHONES.length)];
      for (int i = f.length - 1; i >= 0; i--) f[i] = hmms.getStateScore(i);
      if (freference == null) freference = f;
      // Arrays.compare gives 0 only when every float is exactly equal; no tolerance is allowed.
      assertEquals(0, java.util.Arrays.compare(freference, f));
    }
  }

  @Test
  public void triphonesAreUsedWhereTheModelsHaveThem() {
    EWDecoder decoder = new EWDecoder(3, 2, m_network, m_folder);
    TableOfLabels tol = decoder.getAcousticModels().getTableOfLabels();
    short k = m_network.getInput("k"), ae = m_network.getInput("ae"), t = m_network.getInput("t"), d = m_network.getInput("d");
    // The centre phone comes first, then left and right: ae between k and t gives the model
    // k-ae+t.
    assertEquals(tol.getEntry("k-ae+t"), decoder.getModelIndex(ae, k, t));
    // No model exists for ae between d and t, so the monophone is used.
    assertEquals(tol.getEntry("ae"), decoder.getModelIndex(ae, d, t));
    // With 0 as the second argument the decoder uses the monophone even where a triphone exists.
    assertEquals(tol.getEntry("ae"), new EWDecoder(3, 0, m_network, m_folder).getModelIndex(ae, k, t));
  }

  @Test
  public void decodesTheWordsOfAnUtterance() {
    EWDecoder decoder = new EWDecoder(3, 2, m_network, m_folder);
    decoder.setThresholdMode(100, 0, Decoder.PruningType.CUSTOM, 200);
    String result = decoder.mostLikelySentence(utterance(0), null);
    // The words are followed by " -" and further text, so only the start is checked.
    assertTrue(result, result.startsWith("the cat sat. -"));
    // A positive time shows the mixture scoring was timed during decoding.
    assertTrue(decoder.m_dmixtureTime > 0);
  }
}
