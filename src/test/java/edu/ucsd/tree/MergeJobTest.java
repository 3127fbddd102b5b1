/*
 * WordTree runs as a process to build a dictionary network from TIMIT-style input, and a bigram
 * grammar network is built in-process from three two-word sentences. Merge then runs as a process
 * with a configuration naming both files. The merged network must hold log-domain probabilities,
 * use the TIMIT61 input class, and accept phone sequences of word paths.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mergesTheDictionaryWithTheGrammarNetwork() throws Exception {
    File dir = tmp.getRoot();
    // WordTree is given a single newline on standard input.
    LabelsJobs.input(dir, "\n", "edu.ucsd.tree.WordTree", NetworkJobs.writeTIMITInput(dir));
    // a bigram grammar network over words the dictionary knows
    GramModel.ProbabilityNode.m_oisLogProbability = false;
    GramModel model = new GramModel(2, GramModel.BackoffType.STANDARD);
    model.addText(new String[] {"the", "cat"});
    model.addText(new String[] {"a", "dog"});
    model.addText(new String[] {"the", "dog"});
    model.transform2NPLM();
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", "WORDS");
    hp.setProperty("Network.OutputClass", "WORDS");
    Network grammar = new Network(hp);
    model.generateNetwork(grammar);
    grammar.saveNetwork(new File(dir, "out/grammar.WND").getPath());
    LabelsJobs.write(dir, "config/Merg.TRN", "Merge.RootDirectory=out\nMerge.DictionaryFile=dict.PND\n"
        + "Merge.GrammarFile=grammar.WND\nMerge.MergedFile=merged.PND\nEND_OF_HEADER\n");

    // Merge reads a line from standard input; the test answers "go" and matches the printed text
    // exactly.
    String out = LabelsJobs.input(dir, "go\n", "edu.ucsd.tree.Merge");
    assertTrue(out, out.contains("Type your lucky line:\ngogocomputed log values\n"));
    Network merged = new Network(new File(dir, "out/merged.PND").getPath(), false);
    assertTrue(merged.m_oisProbabilityInLogDomain);
    assertEquals(merged.m_inputClass.toString(), "TIMIT61");
    // sentence start, "the" (dh ax or dh iy), "cat", end of sentence (pau)
    assertTrue(merged.accept(new String[] {"dh", "iy", "k", "ae", "t", "pau"}));
    // "a dog" as phones, with no sentence-end pause.
    assertTrue(merged.accept(new String[] {"ax", "d", "ao", "g"}));
  }
}
