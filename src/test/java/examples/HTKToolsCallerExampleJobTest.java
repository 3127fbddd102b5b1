/*
 * Builds small synthetic speech corpora in a temporary folder, writes HTK tool configurations and
 * a training spec per corpus, and runs HTKToolsCallerExample in a child JVM whose PATH puts
 * stubs/htk first. All helpers work inside the same folder: wav synthesises audio, utterances adds
 * matching phn label files, and write creates any file along with its directories. run launches
 * the job and insists it finishes cleanly, and read and corr pull results back out. Each test then
 * checks which data was copied, the recognition statistics, and particular model or transcription
 * files.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.SetOfSharedContinuousHMMs;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs HTKToolsCallerExample through the HTK stand-ins of stubs/htk on tiny TIDIGITS- and TIMIT-shaped corpora. */
public class HTKToolsCallerExampleJobTest {

  /**
   * Every file the helpers and the child process touch lives under this folder, which is fresh for
   * each test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Properties shared by the three training specs: 39 parameters, 5-state HMMs, up to 2 Gaussians
   * per mixture, and every stage from copying the database to recognition on; each test appends
   * its label table, database type, directories and END_OF_HEADER.
   */
  private static final String COMMON = "PatternGenerator.Type=ALIEN\nEmptyPatternGenerator.nnumberOfParameters=39\n"
      + "HTK.nnumberOfStates=5\nTrainingManager.nmaximumNumberOfGaussiansPerMixture=2\n"
      + "TrainingManager.oshouldCopyDatabaseToUniqueDirectory=true\nTrainingManager.oshouldCreateTranscriptionsForSpeechFiles=true\n"
      + "TrainingManager.oshouldConvertSpeechDataIntoParameters=true\nTrainingManager.oshouldCreateHMMFiles=true\n"
      + "TrainingManager.oshouldCreateMonophoneHMMPrototypes=true\nTrainingManager.oshouldCreateMonophoneHMMWithEmbeddedBaumWelch=true\n"
      + "TrainingManager.oshouldRunClassification=true\nTrainingManager.oshouldRunRecognitionForTestingData=true\n"
      + "TrainingManager.oshouldRunRecognitionForTrainingData=true\n";

  /** Writes a 16 kHz WAV: for each symbol 80 ms of noise (".") or 200 ms of two tones that depend on it. */
  private static String wav(File file, String symbols) throws Exception {
    // Seeding with the file name makes the noise reproducible per file and different between
    // files.
    Random random = new Random(file.getName().hashCode());
    // 6400 bytes per symbol fits the 200 ms case (3200 samples × 2 bytes); a '.' uses only 2560,
    // so data.position() marks how much was written.
    ByteBuffer data = ByteBuffer.allocate(symbols.length() * 6400).order(ByteOrder.LITTLE_ENDIAN);
    for (char c : symbols.toCharArray()) {
      // At 16000 samples/s, 1280 samples are 80 ms and 3200 are 200 ms.
      int n = c == '.' ? 1280 : 3200;
      for (int i = 0; i < n; i++) {
        double s = 30 * random.nextGaussian();
        if (c != '.') {
          // Frequencies come from the character code: for '1' (49), 200 + 50 × (49 % 16) = 250 Hz
          // and 900 + 150 × (49 % 13) = 2400 Hz.
          s += 3000 * Math.sin(2 * Math.PI * (200 + 50 * (c % 16)) * i / 16000) + 1500 * Math.sin(2 * Math.PI * (900 + 150 * (c % 13)) * i / 16000);
        }
        // Peaks of 3000 + 1500 plus noise of deviation 30 stay well inside the 16-bit range.
        data.putShort((short) s);
      }
    }
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // Standard 44-byte PCM header: RIFF size 36 + data bytes, 16-byte fmt chunk, format 1, one
    // channel, 16000 Hz, byte rate 32000 = 16000 × 2, block align 2, 16 bits, then the data
    // length.
    header.put("RIFF".getBytes()).putInt(36 + data.position()).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.position());
    file.getParentFile().mkdirs();
    // Only the written part of the data buffer follows the header.
    byte[] bytes = new byte[44 + data.position()];
    System.arraycopy(header.array(), 0, bytes, 0, 44);
    System.arraycopy(data.array(), 0, bytes, 44, data.position());
    Files.write(file.toPath(), bytes);
    return symbols;
  }

  /** Writes each file's wav and phn below root: a tone per phone (1280 silent samples for silence, 3200 for others). */
  private void utterances(String root, String silence, String[][] files) throws Exception {
    for (String[] f : files) {
      StringBuilder symbols = new StringBuilder(), phn = new StringBuilder();
      String[] phones = f[1].split(" ");
      for (int i = 0, sample = 0; i < phones.length; i++) {
        // Silence becomes '.', any other phone its first letter, so the tone of a phone depends
        // only on that letter.
        symbols.append(phones[i].equals(silence) ? "." : phones[i].substring(0, 1));
        int n = phones[i].equals(silence) ? 1280 : 3200;
        // Each phn line is start, end and phone in samples with a CRLF ending; e.g. "h# aa" gives
        // 0 1280 h# and 1280 4480 aa, matching the audio lengths in wav.
        phn.append(sample).append(' ').append(sample + n).append(' ').append(phones[i]).append("\r\n");
        sample += n;
      }
      wav(new File(folder.getRoot(), root + "/" + f[0] + ".wav"), symbols.toString());
      write(root + "/" + f[0] + ".phn", phn.toString());
    }
  }

  /**
   * Creates parent directories first so any nested name can be written in one call.
   */
  private File write(String name, String text) throws Exception {
    File file = new File(folder.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  private String run(String trn, String bigrams, String... more) throws Exception {
    File dir = folder.getRoot();
    // HCopy setup: WAV input converted to MFCC with energy, deltas and accelerations (13 × 3 = 39,
    // matching COMMON), a 10 ms frame rate and 25 ms window in HTK's 100 ns units.
    write("conf/hcopy.conf", "SOURCEFORMAT = WAV\nTARGETKIND = MFCC_E_D_A\nTARGETRATE = 100000.0\nWINDOWSIZE = 250000.0\nNUMCHANS = 26\nNUMCEPS = 12\n");
    for (String name : new String[] {"hviteForMonophones", "hviteForCrossWordTriphones", "hinit", "hrest", "herest"}) {
      // These configurations only need to exist; each holds just a comment line.
      write("conf/" + name + ".conf", "# " + name + "\n");
    }
    // HTK question set for clustering triphones: left or right context being a vowel (aa, iy) or
    // h#.
    write("conf/TIMITPhoneticQuestions.txt", "QS \"L_Vowel\" { aa-*,iy-* }\nQS \"R_Vowel\" { *+aa,*+iy }\nQS \"L_Sil\" { h#-* }\nQS \"R_Sil\" { *+h# }\n");
    // Eight fixed arguments (JVM, class path, main class, tool options, configuration directory,
    // bigrams value, training spec), then any extras, such as jar in the TIMIT test.
    String[] command = new String[8 + more.length];
    String[] start = {"java", "-cp", System.getProperty("java.class.path"), "examples.HTKToolsCallerExample", "-A -T 1", "conf", bigrams, trn};
    System.arraycopy(start, 0, command, 0, 8);
    System.arraycopy(more, 0, command, 8, more.length);
    // Runs in the temporary folder so relative paths in the spec resolve there; stderr is merged
    // into out.txt, which is read after exit.
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt"));
    // Putting stubs/htk, resolved from the test's working directory, before the inherited PATH
    // makes its tool scripts win over any others.
    builder.environment().put("PATH", new File("stubs/htk").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    Process process = builder.start();
    // A five-minute limit turns a hung child into a failure instead of a blocked build.
    assertTrue("still running", process.waitFor(300, TimeUnit.SECONDS));
    String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
    // The whole log is the failure message, so a nonzero exit shows what the job printed.
    assertEquals(out, 0, process.exitValue());
    // A zero exit is not enough: the log must reach its final message and contain no ERROR.
    assertTrue(out, out.contains("Simulation finished") && !out.contains("ERROR"));
    return out;
  }

  private static double corr(String statistics) {
    // Takes the word correctness from an HTK-style line, e.g. 75.00 from WORD: %Corr=75.00,
    // Acc=...
    Matcher matcher = Pattern.compile("WORD: %Corr=([0-9.]+)").matcher(statistics);
    assertTrue(statistics, matcher.find());
    return Double.parseDouble(matcher.group(1));
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
  }

  @Test
  public void tidigitsRunEndsInRecognitionStatistics() throws Exception {
    // Digits framed by '.' silences, under speaker-group/speaker/utterance paths that include boy
    // and girl groups.
    String[][] files = {{"train/man/ae/18a", ".1.8."}, {"train/man/ae/2za", ".2.z."}, {"train/woman/bc/o3a", ".o.3."},
        {"train/woman/bc/45a", ".4.5."}, {"train/boy/xx/9a", ".9."}, {"test/man/gh/12a", ".1.2."}, {"test/woman/yy/8ob", ".8.o."},
        {"test/girl/zz/3a", ".3."}};
    for (String[] f : files) {
      wav(new File(folder.getRoot(), "tidigits/" + f[0] + ".wav"), f[1]);
    }
    // TIDIGITS spec with one embedded Baum-Welch iteration and forced alignment.
    write("tidigits.trn", COMMON + "TableOfLabels.Type=TIDIGITS\nTrainingManager.databaseType=TIDIGITS\nTrainingManager.TIDIGITSRootDirectory=tidigits\n"
        + "SimulationFilesAndDirectories.TrainSpeechDataRootDirectory=data/train\nSimulationFilesAndDirectories.TestSpeechDataRootDirectory=data/test\n"
        + "TrainingManager.GeneralOutputDirectory=out\nTrainingManager.nembeddedBaumNumberOfIterations=1\nHTK.oshouldRunForcedAlignment=true\nEND_OF_HEADER\n");
    run("tidigits.trn", "false");
    // only the adults are copied
    assertFalse(new File(folder.getRoot(), "data/train/boy").exists());
    assertTrue(new File(folder.getRoot(), "data/train/woman/bc/45a.wav").exists());
    // the test set's digits (sil ignored): 1 2 and 8 o
    String statistics = read("out/hmms/monophones/sentences/embedded_2G_1/results/test/StatisticsOfRecognition.txt");
    assertTrue(statistics, statistics.matches("(?s).*\nWORD: %Corr=[0-9.]+, Acc=-?[0-9.]+ \\[H=\\d+, D=\\d+, S=\\d+, I=\\d+, N=4\\]\n.*"));
    // HERest trains the flat-start prototypes from the data: the tones of each digit are told apart
    assertTrue(statistics, corr(statistics) >= 70);
    // Prototypes and the first embedded models must differ, so training has changed the
    // parameters.
    assertFalse(read("out/hmms/monophones/isolated/prototypes/hmms.txt").equals(read("out/hmms/monophones/sentences/embedded_1G_1/hmms.txt")));
    assertTrue(read("out/hmms/monophones/summary.txt").contains("WORD: %Corr="));
    assertTrue(read("out/transcriptions/monophones/train/AlignedTranscriptions.txt").contains("\"*/45a.lab\""));
  }

  @Test
  public void timitRunEndsInTriphoneStatisticsAndZips() throws Exception {
    // TIMIT-style paths of dialect region, speaker and sentence; sa1 is an SA sentence and q
    // occurs only in sx37.
    String[][] files = {{"train/dr1/fcjf0/si648", "h# aa s iy m h#"}, {"train/dr1/fcjf0/sx37", "h# m aa q s h#"},
        {"train/dr1/fcjf0/sa1", "h# s h#"}, {"train/dr2/mabc0/si10", "h# iy m s aa h#"}, {"train/dr2/mabc0/sx20", "h# s aa m iy h#"},
        {"test/dr1/mdab0/si11", "h# aa m s h#"}, {"test/dr1/fxyz0/si12", "h# aa h#"}};
    utterances("timit", "h#", files);
    // Five labels, none of them q.
    write("timit.trn", COMMON + "TableOfLabels.Type=GENERIC\nTableOfLabels.nnumberOfEntries=5\nTableOfLabels.Entry_0=aa\n"
        + "TableOfLabels.Entry_1=iy\nTableOfLabels.Entry_2=s\nTableOfLabels.Entry_3=m\nTableOfLabels.Entry_4=h#\n"
        + "TrainingManager.databaseType=TIMIT\nTrainingManager.TIMITRootDirectory=timit\n"
        + "SimulationFilesAndDirectories.TrainSpeechDataRootDirectory=tdata/train\nSimulationFilesAndDirectories.TestSpeechDataRootDirectory=tdata/test\n"
        + "TrainingManager.GeneralOutputDirectory=tout\nTrainingManager.nembeddedBaumNumberOfIterations=1\n"
        + "TrainingManager.oshouldRecursivelyCreateMonophoneHMMWithSegmentalKMeansForIsolatedSegments=true\n"
        + "TrainingManager.oshouldCreateMonophoneHMMWithBaumWelchForIsolatedSegments=true\nEND_OF_HEADER\n");
    // The extra jar argument is passed on to the example; this run is the one whose final models
    // are read from hmms.zip.
    run("timit.trn", "true", "jar");
    // no sa sentence, and only the core test set
    assertEquals(8, new File(folder.getRoot(), "tdata/train").list().length);
    assertEquals(2, new File(folder.getRoot(), "tdata/test").list().length);
    // the training set has 23 labels once q is deleted
    String statistics = read("tout/hmms/triphones/shared/finalmodels/results/StatisticsOfRecognition.txt");
    // 23 = 6 (si648) + 5 (sx37 without q) + 6 (si10) + 6 (sx20); sa1 is not counted.
    assertTrue(statistics, statistics.contains(", N=23]"));
    // every phone but h# (recognised as !ENTER and !EXIT) is right: 15 of 23
    assertTrue(statistics, corr(statistics) >= 60);
    // h# is the silence in the list of all triphones
    assertTrue(read("tout/transcriptions/triphones/ListOfAllCrossWordTriphones.txt").startsWith("h#\n"));
    // One logical triphone per line; the serialized model set must have one label per line.
    int nlogical = read("tout/triphones/MappingOfLogicalIntoPhysicalTriphones.txt").split("\n").length;
    ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(folder.getRoot(), "tout/hmms/triphones/shared/finalmodels/hmms.zip").toPath()));
    // The serialized SetOfSharedContinuousHMMs is read from the archive's first entry.
    zip.getNextEntry();
    SetOfSharedContinuousHMMs set = (SetOfSharedContinuousHMMs) new ObjectInputStream(zip).readObject();
    assertEquals(nlogical, set.getTableOfLabels().getNumberOfEntries());
  }

  @Test
  public void dectalkRunTrainsWithAShortPausePrototype() throws Exception {
    // Same layout as TIMIT but with pau as silence, and only three utterances.
    String[][] files = {{"train/dr1/fcjf0/si648", "pau aa s iy m pau"}, {"train/dr2/mabc0/si10", "pau iy m s aa pau"},
        {"test/dr1/mdab0/si11", "pau aa m s pau"}};
    utterances("dectalk", "pau", files);
    // Sets oshouldRunClassification=false after COMMON's true; the table names h# and sp although
    // the files use pau.
    write("dectalk.trn", COMMON + "TrainingManager.oshouldRunClassification=false\nTableOfLabels.Type=GENERIC\nTableOfLabels.nnumberOfEntries=6\n"
        + "TableOfLabels.Entry_0=aa\nTableOfLabels.Entry_1=iy\nTableOfLabels.Entry_2=s\nTableOfLabels.Entry_3=m\nTableOfLabels.Entry_4=h#\n"
        + "TableOfLabels.Entry_5=sp\nTrainingManager.databaseType=DECTALK\nSimulationFilesAndDirectories.TrainSpeechDataRootDirectory=dectalk/train\n"
        + "SimulationFilesAndDirectories.TestSpeechDataRootDirectory=dectalk/test\nTrainingManager.GeneralOutputDirectory=dout\n"
        + "TrainingManager.nembeddedBaumNumberOfIterations=1\nEND_OF_HEADER\n");
    run("dectalk.trn", "false");
    // sp has one emitting state, tied to the middle state of h#
    assertTrue(read("dout/hmms/monophones/isolated/prototypes/sp").contains("<NUMSTATES> 3"));
    // The tied state shows up in the trained set under the name SIL_ST.
    assertTrue(read("dout/hmms/monophones/sentences/embedded_2G_1/hmms.txt").contains("SIL_ST"));
  }
}
