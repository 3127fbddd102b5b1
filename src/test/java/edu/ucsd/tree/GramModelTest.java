/*
 * Tests the language-model classes. Three smoothing models are trained on a generated corpus and
 * must each sum to one over the vocabulary for several contexts, and absolute discounting is also
 * checked on sparse counts. An ARPA file is loaded to check listed and backed-off probabilities,
 * golden-section search is driven to a minimum and a maximum, and sorted insertion and lookup in
 * LMContext are checked. The shared train helper sends every fifth line to the held-out set, saves
 * that set and reloads it. Each model is then transformed and moved to log probabilities before
 * sum reads it back with Math.exp.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.tree.tokens.LMContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules the language-model jobs rest on. */
public class GramModelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void train(GramModel model, File corpus, String heldOutFile) throws Exception {
    // The flag is static, so it holds for every model in the JVM; each test that counts text sets
    // it again before adding text.
    GramModel.ProbabilityNode.m_oisLogProbability = false;
    BufferedReader reader = new BufferedReader(new FileReader(corpus));
    String line;
    for (int n = 0; (line = reader.readLine()) != null; n++) {
      if (n % 5 == 0) {
        model.addTextToHeldOutSet(line.split(" "));
      } else {
        model.addText(line.split(" "));
      }
    }
    reader.close();
    // Held-out data makes a round trip through the file, so the transforms that follow work on
    // data read back from disk.
    model.saveHeldOutData(heldOutFile);
    model.loadHeldOutData(heldOutFile);
  }

  /** Sum over the vocabulary of P(w | context), from the log probabilities. */
  private static double sum(GramModel model, Word[] context) {
    double total = 0.0;
    // The keys of m_probabilities serve as the vocabulary; getProbability returns a natural log,
    // so exp turns each term back into a probability.
    for (Enumeration e = model.m_probabilities.keys(); e.hasMoreElements(); ) {
      total += Math.exp(model.getProbability(context, (Word) e.nextElement()));
    }
    return total;
  }

  @Test
  public void eachModelSumsToOneOverTheVocabulary() throws Exception {
    File corpus = NetworkJobs.writeCorpus(tmp.getRoot());
    String heldOut = new File(tmp.getRoot(), "heldOut.hot").getPath();
    GramModel[] models = {new KatzModel(3, GramModel.BackoffType.STANDARD),
        new AbsDiscounting(3, GramModel.BackoffType.STANDARD), new DirichletModel(3, GramModel.BackoffType.STANDARD)};
    for (int i = 0; i < models.length; i++) {
      train(models[i], corpus, heldOut);
      // The index picks the transform of the class built at the same index above, so the two
      // orders must match.
      if (i == 0) {
        ((KatzModel) models[i]).transform2KatzModel(2);
      } else if (i == 1) {
        ((AbsDiscounting) models[i]).createAbsoluteDiscountingFixed(2, false);
      } else {
        ((DirichletModel) models[i]).transform2Dirichlet(0.5, true);
      }
      models[i].toLogProbabilities();
      // Contexts cover a sentence end, a common word, a seen bigram, and a rare word (w3, seen
      // once in training) followed by a common one.
      Word[][] contexts = {{Word.endOfSentence}, {Word.getWord("the")}, {Word.getWord("the"), Word.getWord("cat")},
          {Word.getWord("w3"), Word.getWord("the")}};
      for (int c = 0; c < contexts.length; c++) {
        assertEquals(models[i].getClass().getName() + " context " + c, 1.0, sum(models[i], contexts[c]), 1e-4);
      }
    }
  }

  /** Counts that no gram of a level has (here 3 and 4) give no discount, not NaN. */
  @Test
  public void absoluteDiscountingSumsToOneOnSparseCounts() throws Exception {
    File corpus = LabelsJobs.write(tmp.getRoot(), "sparse.txt", "a b\nc c c c c c c a b b\n");
    AbsDiscounting model = new AbsDiscounting(2, GramModel.BackoffType.STANDARD);
    train(model, corpus, new File(tmp.getRoot(), "heldOut.hot").getPath());
    model.createAbsoluteDiscountingFixed(5, true);
    model.toLogProbabilities();
    assertEquals(1.0, sum(model, new Word[] {Word.getWord("c")}), 1e-4);
  }

  @Test
  public void arpaModelBacksOffWithTheContextWeight() throws Exception {
    // P(a|<EOS>) = 0.5 is listed; P(b|<EOS>) backs off: 0.5 / (1 - 0.4) * P(b) = 0.8333 * 0.4
    File arpa = LabelsJobs.write(tmp.getRoot(), "lm.arpa", "\\data\\\nngram 1=3\nngram 2=3\n\n\\1-grams:\n"
        + log(0.2) + " <EOS> " + log(0.5 / 0.6) + "\n" + log(0.4) + " a " + log(0.4 / 0.6) + "\n"
        + log(0.4) + " b " + log(0.3 / 0.8) + "\n\n\\2-grams:\n" + log(0.5) + " <EOS> a\n"
        + log(0.6) + " a b\n" + log(0.7) + " b <EOS>\n\n\\end\\\n");
    // The depth given here is 1, yet the model reports depth 2 after loading, since the file lists
    // 2-grams.
    GramModel model = new GramModel(1, GramModel.BackoffType.STANDARD);
    model.loadARPAFormat(arpa.getPath());
    assertEquals(2, model.getModelDepth());
    Word eos = Word.endOfSentence;
    assertEquals(Math.log(0.5), model.getProbability(new Word[] {eos}, Word.getWord("a")), 1e-5);
    assertEquals(Math.log(0.5 / 0.6 * 0.4), model.getProbability(new Word[] {eos}, Word.getWord("b")), 1e-5);
    // For context b, "b <EOS>" is listed at 0.7, while a and b back off with weight 0.3 / 0.8 =
    // 0.375 times P = 0.4, giving 0.15 each; 0.7 + 0.15 + 0.15 = 1.
    assertEquals(1.0, Math.exp(model.getProbability(new Word[] {Word.getWord("b")}, eos))
        + Math.exp(model.getProbability(new Word[] {Word.getWord("b")}, Word.getWord("a")))
        + Math.exp(model.getProbability(new Word[] {Word.getWord("b")}, Word.getWord("b"))), 1e-5);
  }

  /**
   * ARPA files store base-10 logs, while getProbability is compared with natural logs.
   */
  private static String log(double p) {
    return String.valueOf(Math.log10(p));
  }

  @Test
  public void goldenSectionFindsTheExtremumWithinTheBounds() {
    ExtremumFinder parabola = new ExtremumFinder() {
      public double evaluateFunction(double[] x) {
        return 0.0;
      }

      public double evaluateFunction(double x) {
        // Parabola with its minimum 1 at x = 2.
        return (x - 2.0) * (x - 2.0) + 1.0;
      }
    };
    GoldenSection search = new GoldenSection(parabola);
    // Starts from 0 and 0.1 with no bounds and a tolerance of 1e-8.
    GoldenSection.Point p = search.findMinimum(new GoldenSection.Point(0), new GoldenSection.Point(0.1),
        Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1e-8);
    assertEquals(2.0, p.x, 1e-4);
    assertEquals(1.0, p.f, 1e-8);
    // a bound before the minimum stops the search there
    assertEquals(1.5, search.findMinimum(new GoldenSection.Point(0), new GoldenSection.Point(-1), -5, 1.5, 1e-8).x, 1e-6);
    GoldenSection.Point max = new GoldenSection(new ExtremumFinder() {
      public double evaluateFunction(double[] x) {
        return 0.0;
      }

      public double evaluateFunction(double x) {
        // Peak of 0 at x = -3, searched from 10 and 9 between -99.99 and 500.
        return -Math.abs(x + 3.0);
      }
    }).findMaximum(10, 9, -0.9999 * 100, 500, 1e-9);
    assertEquals(-3.0, max.x, 1e-5);
    assertEquals(0.0, max.f, 1e-5);
  }

  @Test
  public void generalContextsSearchAndInsertInKeyOrder() {
    // Keys 2, 5, 9, 11 with scores 1 to 4 and no child contexts.
    LMContext context = LMContext.getNewContext(new int[] {2, 5, 9, 11}, new float[] {1, 2, 3, 4}, null, true);
    // Key 7 goes between 5 and 9, at index 2; the grown context comes back in the bundle together
    // with that index.
    LMContext.Bundle bundle = context.addEntry(7, 9);
    LMContext grown = bundle.m_context;
    assertEquals(2, bundle.m_nindex);
    // 20 is above all five keys, so it lands at index 5, the end.
    bundle = grown.addEntry(20, 8);
    assertEquals(5, bundle.m_nindex);
    grown = bundle.m_context;
    int[] keys = new int[grown.getNumberOfEntries()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = grown.getEntryKey(i);
    }
    assertEquals("[2, 5, 7, 9, 11, 20]", java.util.Arrays.toString(keys));
    assertEquals(9.0f, grown.getEntryScore(grown.getKeyIndex(7)), 0.0f);
    // Misses below, between and above the keys all give -1.
    assertEquals(-1, grown.getKeyIndex(1));
    assertEquals(-1, grown.getKeyIndex(10));
    assertEquals(-1, grown.getKeyIndex(21));
    LMContext withChildren = LMContext.getNewContext(new int[] {1, 3, 4, 8}, new float[4],
        new LMContext[] {null, grown, null, null}, false);
    // Inserting key 2 moves key 3 from index 1 to index 2; the check below proves its child
    // context moved with it.
    withChildren = withChildren.addEntry(2, 0).m_context;
    assertEquals(grown, withChildren.getExtensionContext(withChildren.getKeyIndex(3)));
  }
}
