/*
 * Three decoders run on a digit network and models built once from DecoderFixture. They must
 * decode utterances synthesized from those same models. PhoneDecoder's phone and word alignment
 * must match the frame ends used to make the features. prune is checked under probability,
 * histogram and ERP_CONSERVATIVE modes on tokens whose best scores are set directly.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.tree.tokens.PhoneToken;
import edu.ucsd.tree.tokens.SortedList;
import edu.ucsd.tree.tokens.TokenList;

import java.io.File;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The search of the decoders: the words of utterances generated from the decoders' own models,
 * the alignment, and the pruning rules.
 */
public class TokenPassingDecoderTest {

  @ClassRule
  public static TemporaryFolder m_tmp = new TemporaryFolder();

  private static Network m_network;
  private static String m_models;

  @BeforeClass
  public static void makeInput() throws Exception {
    m_models = new File(m_tmp.getRoot(), "hmms.zip").getPath();
    DecoderFixture.models().writeToJARFile(m_models);
    m_network = DecoderFixture.digitNetwork(new File(m_tmp.getRoot(), "digits.PND"));
  }

  @Test
  public void decodersFindTheDigitsOfUtterancesGeneratedFromTheirModels() {
    Decoder[] decoders = {new FrameDecoder(m_models, m_network), new RBTDecoder(m_models, m_network),
        new PhoneDecoder(m_models, m_network)};
    // Fixed seed; n gives utterances of 2 to 5 digits, with frames seeded by 20 + n.
    Random random = new Random(3);
    for (int n = 0; n < 4; n++) {
      String digits = "", words = "";
      for (int k = 0; k < 2 + n; k++) {
        String digit = DecoderFixture.m_DIGITS[random.nextInt(DecoderFixture.m_DIGITS.length)][0];
        digits += digit;
        words += (k > 0 ? " " : "") + digit;
      }
      float[][] frames = DecoderFixture.frames(DecoderFixture.phonesOfDigits(digits), 20 + n, null);
      for (int d = 0; d < decoders.length; d++) {
        decoders[d].setThresholdMode(1000, 1, Decoder.PruningType.PROBABILITY, 300);
        String result = decoders[d].mostLikelySentence(frames, null);
        // The result must begin with the digits separated by spaces, followed by ". -".
        assertTrue(decoders[d].getClass() + ": " + result, result.startsWith(words + ". -"));
      }
    }
  }

  @Test
  public void phoneDecoderAlignsPhonesAndWords() {
    String[] phones = DecoderFixture.phonesOfDigits("2o");
    int[] nends = new int[phones.length];
    // nends receives the last frame of each phone.
    float[][] frames = DecoderFixture.frames(phones, 5, nends);
    PhoneDecoder decoder = new PhoneDecoder(m_models, m_network);
    decoder.setThresholdMode(1000, 1, Decoder.PruningType.PROBABILITY, 300);
    Decoder.AlignedSentence alignment = new Decoder.AlignedSentence();
    decoder.mostLikelySentence(frames, alignment);
    assertArrayEquals(phones, alignment.m_phones);
    assertArrayEquals(new String[] {"2", "o"}, alignment.m_words);
    for (int i = 0; i < phones.length; i++) {
      // Each phone end may be off by one frame.
      assertTrue(i + ": " + alignment.m_nphoneEnd[i], Math.abs(alignment.m_nphoneEnd[i] - nends[i]) <= 1);
    }
    // The first word starts where phone 1 starts and ends where phone 2 ends.
    assertEquals(alignment.m_nphoneStart[1], alignment.m_nwordStart[0]);
    assertEquals(alignment.m_nphoneEnd[2], alignment.m_nwordEnd[0]);
  }

  /** A list of tokens on the root's edges whose best states score as given. */
  private static TokenList tokens(FrameDecoder decoder, float[] fscores) {
    TokenList list = new SortedList();
    for (int i = 0; i < fscores.length; i++) {
      // One token on each of the first root edges, so the root needs at least as many edges as
      // there are scores.
      PhoneToken t = new PhoneToken(decoder, m_network.m_root.getEdge(i), (short) -1, (short) -1, (short) -1, (short) -1);
      // Index 1 is the score that getBestScore returns for these tokens.
      t.m_fscores[1] = fscores[i];
      list.insertObject(t);
    }
    return list;
  }

  private static float[] scores(TokenList list) {
    float[] f = new float[list.size()];
    list.resetIterator();
    for (int i = 0; i < f.length; i++) f[i] = list.getNext().getBestScore();
    // Sorted, so the checks do not depend on the list's own order.
    java.util.Arrays.sort(f);
    return f;
  }

  @Test
  public void pruningKeepsTheBestTokens() {
    FrameDecoder decoder = new FrameDecoder(m_models, m_network);
    float[] fscores = {-5, -1, -30, -3, -400};
    decoder.setThresholdMode(1000, 1, Decoder.PruningType.PROBABILITY, 10);
    TokenList list = tokens(decoder, fscores);
    // Beam 10 below the best score -1 gives -11; -30 and -400 fall outside it.
    assertEquals(-11f, decoder.prune(list, new SortedList()), 0);
    assertArrayEquals(new float[] {-5, -3, -1}, scores(list), 0);
    decoder.setThresholdMode(2, 1, Decoder.PruningType.HISTOGRAM, 1000);
    list = tokens(decoder, fscores);
    decoder.prune(list, new SortedList());
    // Histogram mode with a limit of 2 keeps the two best tokens.
    assertArrayEquals(new float[] {-3, -1}, scores(list), 0);
    decoder.setThresholdMode(4, 4, Decoder.PruningType.ERP_CONSERVATIVE, 1);
    list = tokens(decoder, fscores);
    decoder.prune(list, new SortedList());
    // ERP_CONSERVATIVE keeps four tokens here, -30 among them, even with a beam of 1.
    assertArrayEquals(new float[] {-30, -5, -3, -1}, scores(list), 0);
    assertEquals(4.0, decoder.getAverageNumberOfTokens(), 0);
  }
}
