/*
 * Runs LanguageModelExample as a separate process on a generated corpus and a small WSJ-style
 * directory, then inspects the printed output. Each of three models must report a held-out
 * perplexity in range and write a network that accepts a known sentence. The redux step must
 * report its sentence splits. A corpus whose held-out text has a word never seen in training must
 * make the process exit with status 1.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanguageModelExampleJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void trainsEachModelAndRunsTheReduxPipeline() throws Exception {
    File dir = tmp.getRoot();
    NetworkJobs.writeCorpus(dir);
    LabelsJobs.write(dir, "wsj/lng_modl/vocab/wlist5c.nvp", "# 5K closed\nTHE\nCAT\nDOG\nSAT\nON\nMAT\n");
    StringBuilder text = new StringBuilder("<art>\n<p>\n");
    for (int i = 0; i < 40; i++) {
      // i % 3 == 0 holds for 14 of the 40 sentences; the other 26 take the second form.
      text.append(i % 3 == 0 ? "<s> THE CAT SAT ON THE MAT </s>\n" : "<s> A DOG SAT ON THE CAT </s>\n");
    }
    LabelsJobs.write(dir, "wsj/lmtrain/87/w87_001", text.append("</p>\n").toString());

    String out = LabelsJobs.run(dir, "edu.ucsd.tree.LanguageModelExample", "corpus.txt", "out", "wsj");
    String[] models = {"Katz", "AbsDiscounting", "Dirichlet"};
    for (int i = 0; i < models.length; i++) {
      // Captures the number printed after each model's name.
      Matcher m = Pattern.compile(models[i] + " held-out perplexity: (\\S+)\n").matcher(out);
      assertTrue(out, m.find());
      double perplexity = Double.parseDouble(m.group(1));
      // 13 common words, and the held-out sentences use only those
      assertTrue(out, perplexity > 1.0 && perplexity < 14.0);
      // Each model's network is written under out, named after the model.
      Network net = new Network(new File(dir, "out/" + models[i] + ".WND").getPath(), false);
      assertTrue(net.accept(new String[] {"the", "cat", "sat", "on", "the", "mat", "<EOS>"}));
    }
    // every third of the 40 sentences goes to each of test, held-out 1 and 2 with a step of 5
    assertTrue(out, out.contains("Wrote 8 of 40 sentences to out/redux/heldOut.hot\n"));
    // Twice the held-out count: 16 of 40 sentences go to training.
    assertTrue(out, out.contains("Wrote 16 of 40 sentences to out/redux/train.hot\n"));
    assertTrue(out, out.endsWith("ReduxGramGenerator pruned model reloaded, backoff STANDARD\n"));
  }

  /** A held-out word that training never saw stops the run with a failure status. */
  @Test
  public void stopsWithFailureOnAnUnseenHeldOutWord() throws Exception {
    File dir = tmp.getRoot();
    // zebra appears only on the first line.
    LabelsJobs.write(dir, "corpus.txt",
        "the zebra ran\nthe cat sat\na dog sat\nthe cat ran\na cat sat\nthe dog ran\n");
    Process process = LabelsJobs.command(dir, "edu.ucsd.tree.LanguageModelExample", "corpus.txt", "out").start();
    String out = LabelsJobs.output(process, "");
    assertTrue(out, out.contains("ERROR: Not even unigram exists for: zebra"));
    // Read after the output is drained, so the process has ended.
    assertEquals(1, process.exitValue());
  }
}
