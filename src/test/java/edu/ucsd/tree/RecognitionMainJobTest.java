/*
 * WordTree and RecognitionMain run as separate processes over files made once per class in
 * makeInput. Those files are the fixture's phone models, a TIMIT-style digit dictionary network, a
 * TIDIGITS whole-word network whose models are the fixture's, shifted by one, three TIDIGITS
 * feature files, and TIMIT data. recognize writes a configuration for a decoder type and database,
 * runs the recognizer and returns its output. Tests then search that output for recognized
 * sentences and error counts. The files are shared across tests, so the test that edits
 * locator.txt restores it in a finally block.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.LabelsJobs;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RecognitionMain as its user runs it: the networks made by WordTree, models and FEA files made with
 * the project's classes, each decoder type on the TIDIGITS path (whole-word models), and the TIMIT
 * path (a digit dictionary in phones) with the frame and phone decoders.
 */
public class RecognitionMainJobTest {

  /**
   * A class rule keeps one folder for all tests, so makeInput runs once.
   */
  @ClassRule
  public static TemporaryFolder m_tmp = new TemporaryFolder();

  private static File m_dir;

  @BeforeClass
  public static void makeInput() throws Exception {
    m_dir = m_tmp.getRoot();
    new File(m_dir, "models").mkdirs();
    DecoderFixture.models().writeToJARFile(new File(m_dir, "models/hmms.zip").getPath());
    DecoderFixture.writeDictionary(new File(m_dir, "digits.txt"));
    LabelsJobs.write(m_dir, "config/Dict.TRN", "TableOfLabels.Type = TIMIT61\nWordTree.Database = TIMIT\n"
        + "WordTree.ofromTIMITDictionary = true\nWordTree.ofromDatabaseDirectory = false\nWordTree.TimitDictionary = digits.txt\n"
        + "WordTree.OutputDir = net\nWordTree.OutputDictionaryFileName = digits.PND\n"
        + "WordTree.OutputDictionaryHashtableName = net/digits.HSH\nEND_OF_HEADER\n");
    new File(m_dir, "net").mkdirs();
    // run fails the test on a nonzero exit, printing the output.
    run("edu.ucsd.tree.WordTree", "config/Dict.TRN");
    // TIDIGITS: WordTree's network of whole words, and the fixture's phone models as the words' models
    LabelsJobs.write(m_dir, "config/Digits.TRN", "TableOfLabels.Type = TIDIGITS\nWordTree.Database = TIDIGITS\n"
        + "WordTree.oPNDSource = false\nWordTree.OutputDir = net\nWordTree.OutputDictionaryFileName = words.PND\n"
        + "WordTree.OutputDictionaryHashtableName = net/words.HSH\nEND_OF_HEADER\n");
    run("edu.ucsd.tree.WordTree", "config/Digits.TRN");
    TableOfLabels words = new TableOfLabels(TableOfLabels.Type.TIDIGITS);
    ContinuousHMM[] hmms = new ContinuousHMM[words.getNumberOfEntries()];
    // Word i gets model (i + 1) mod n, so word 0 takes model 1 and the last word takes model 0.
    for (int i = 0; i < hmms.length; i++) hmms[i] = DecoderFixture.models().getHMMs()[(i + 1) % hmms.length];
    new File(m_dir, "words").mkdirs();
    new SetOfPlainContinuousHMMs(hmms, words.getAllFirstLabels(), words, new EmptyPatternGenerator(DecoderFixture.m_nDIMENSION))
        .writeToJARFile(new File(m_dir, "words/hmms.zip").getPath());
    String[] utterances = {"12o", "z3", "451"};
    for (int u = 0; u < utterances.length; u++) {
      // Each utterance is framed by pau at both ends.
      String phones = "pau";
      for (int i = 0; i < utterances[u].length(); i++) {
        // The same shift picks the phone whose frames stand for each digit, so the features match
        // the model given to that word.
        phones += " " + DecoderFixture.m_PHONES[(words.getEntry(utterances[u].substring(i, i + 1)) + 1) % hmms.length];
      }
      // The utterance index seeds the frames; the file is named after the digits with "a"
      // appended.
      DecoderFixture.writeFEA(DecoderFixture.frames((phones + " pau").split(" "), u, null), new File(m_dir, "tidigits/" + utterances[u] + "a.FEA"));
    }
    DecoderFixture.writeTIMIT(m_dir, new String[] {"12o", "z3"}, new String[] {"test/dr1/mabc0/si100", "test/dr2/fdef0/sx20"});
  }

  private static String run(String mainClass, String config) throws Exception {
    Process p = LabelsJobs.command(m_dir, mainClass, config).start();
    String out = LabelsJobs.output(p, "");
    assertEquals(out, 0, p.exitValue());
    return out;
  }

  /**
   * nmode becomes ThresholdMode; osave is written only on the TIMIT path.
   */
  private static String recognize(String type, String database, int nmode, boolean osave) throws Exception {
    String config = (database.equals("TIDIGITS") ? "SpeechRecognizer.ModelsDirectory = words\nSpeechRecognizer.NetworkFile = net/words.PND\n"
        : "SpeechRecognizer.ModelsDirectory = models\nSpeechRecognizer.NetworkFile = net/digits.PND\n")
        + "SpeechRecognizer.Spread = 0.8\nSpeechRecognizer.Compensation = 2\nSpeechRecognizer.Threshold = 5\n"
        + "SpeechRecognizer.MaxTableSize = 100\nSpeechRecognizer.MinTableSize = 10\nSpeechRecognizer.ThresholdMode = " + nmode
        + "\nSpeechRecognizer.Type = " + type + "\nSpeechRecognizer.Database = " + database + "\n"
        + (database.equals("TIDIGITS") ? "SpeechRecognizer.RootDir = tidigits\n"
            : "SpeechRecognizer.CoreTestSetOnly = false\nSpeechRecognizer.DataLocatorFile = locator.txt\n"
                + "SpeechRecognizer.RecognitionRootDir = fea\nSpeechRecognizer.orecognizeSA = false\nSpeechRecognizer.RootDir = fea\n"
                + "SpeechRecognizer.RootTIMIT = timit\nSpeechRecognizer.ShouldSaveHypotheses = " + osave + "\n")
        + "END_OF_HEADER\n";
    LabelsJobs.write(m_dir, "config/Recognition.REC", config);
    return run("edu.ucsd.tree.RecognitionMain", "config/Recognition.REC");
  }

  @Test
  public void everyDecoderRecognizesTheDigits() throws Exception {
    String[] types = {"Frame", "RBT", "Phone"};
    for (int i = 0; i < types.length; i++) {
      // Threshold modes 1, 3 and 0 for Frame, RBT and Phone.
      String out = recognize(types[i], "TIDIGITS", i == 2 ? 0 : 2 * i + 1, false);
      assertTrue(out, out.contains("REC: one two oh. -") && out.contains("REC: zero three. -") && out.contains("REC: four five one. -"));
      // 3 + 2 + 3 = 8 words across the three utterances.
      assertTrue(out, out.contains("words: 8, INS: 0, DEL: 0, SUB: 0, WER: 0.0% error"));
    }
  }

  @Test
  public void timitPathScoresWordsAndPhones() throws Exception {
    String out = recognize("Frame", "TIMIT", 4, true);
    // 3 + 2 = 5 words across the two TIMIT utterances.
    assertTrue(out, out.contains("\n1 2 o. -") && out.contains("words: 5, INS: 0, DEL: 0, SUB: 0, WER: 0.0% error"));
    long lsize = new File(m_dir, "fea/test/dr1/mabc0/si100.bin").length();
    // Written because hypotheses are saved in this run; its size must be at least 30 bytes and a
    // multiple of 10.
    assertTrue("" + lsize, lsize >= 30 && lsize % 10 == 0);
    out = recognize("Phone", "TIMIT", 0, false);
    assertTrue(out, out.contains("phones: 13, INS: 0, DEL: 0, SUB: 0, PER: 0% error"));
    assertTrue(out, out.contains("| 0 w 6 7 ah 16 17 n 25 | 26 t 35 36 uw 41 | 42 ow 51 |"));
  }

  /** A feature file that the locator file does not list is skipped, and the others are scored. */
  @Test
  public void timitPathSkipsAFileWithoutBoundaries() throws Exception {
    File locator = new File(m_dir, "locator.txt");
    String lines = new String(java.nio.file.Files.readAllBytes(locator.toPath()));
    try {
      // Removing the dr2 lines leaves sx20 without boundaries, so only the 3 words of si100 are
      // scored.
      LabelsJobs.write(m_dir, "locator.txt", lines.replaceAll("fea/test/dr2/.*\n", ""));
      String out = recognize("Frame", "TIMIT", 4, false);
      assertTrue(out, out.contains("no boundaries found for: fea/test/dr2/fdef0/sx20.FEA"));
      assertTrue(out, out.contains("words: 3, INS: 0, DEL: 0, SUB: 0, WER: 0.0% error"));
    } finally {
      // Restores the full locator file for the other tests, which run in no fixed order.
      LabelsJobs.write(m_dir, "locator.txt", lines);
    }
  }
}
