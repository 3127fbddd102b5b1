package edu.ucsd.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordTreeJobTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void buildsThePronunciationNetworkFromDictionaryAndTIMITFiles() throws Exception {
    File dir = tmp.getRoot();
    String out = LabelsJobs.input(dir, "lucky\n", "edu.ucsd.tree.WordTree", NetworkJobs.writeTIMITInput(dir));
    // root, word end, and one vertex per shared prefix; "the" gets dh ax and dh iy
    assertTrue(out, out.contains("Dictionary finalized: 12 vertices, 17 edges, 8 words"));
    assertTrue(out, out.endsWith("luckylucky"));
    Network net = new Network(new File(dir, "out/dict.PND").getPath(), false);
    assertTrue(net.accept(new String[] {"k", "ae", "t", "s"}));
    assertTrue(net.accept(new String[] {"dh", "iy"}));
    assertFalse(net.accept(new String[] {"k", "ax"}));
    // the SA sentence is skipped; the words come from the hashtable file
    assertFalse(Arrays.asList(net.m_shortToOutput).contains("she"));
    assertTrue(Arrays.asList(net.m_shortToOutput).contains("<EOS>"));
  }
}
