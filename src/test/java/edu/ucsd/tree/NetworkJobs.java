package edu.ucsd.tree;

import static edu.ucsd.asr.LabelsJobs.write;

import java.io.File;
import java.util.Random;

/** Helper of the network job tests: their input files. */
public final class NetworkJobs {

  private NetworkJobs() {
  }

  /**
   * A TIMIT-style dictionary, one TIMIT sentence (WRD and PHN, plus an SA sentence to skip) and
   * the WordTree configuration writing out/dict.PND; returns the configuration's path.
   */
  public static String writeTIMITInput(File dir) throws Exception {
    write(dir, "timitdic.txt", "a  /ax/\nabout  /ax b aw1 t/\nabove  /ax b ah1 v/\ncat  /k ae1 t/\n"
        + "cats  /k ae1 t s/\ndog  /d ao1 g/\nthe  /dh ax/\n");
    write(dir, "timit/train/dr1/fcjf0/si1027.WRD", "2000 4000 the\n4000 7000 cat\n");
    write(dir, "timit/train/dr1/fcjf0/si1027.PHN",
        "0 2000 h#\n2000 3000 dh\n3000 4000 iy\n4000 5000 k\n5000 6000 ae\n6000 7000 t\n7000 9000 h#\n");
    write(dir, "timit/train/dr1/fcjf0/sa1.WRD", "0 1000 she\n");
    write(dir, "timit/train/dr1/fcjf0/sa1.PHN", "0 1000 sh\n");
    new File(dir, "out").mkdirs();
    write(dir, "config/Dict.TRN", "TableOfLabels.Type=TIMIT61\nWordTree.Database=TIMIT\n"
        + "WordTree.ofromTIMITDictionary=true\nWordTree.ofromDatabaseDirectory=true\n"
        + "WordTree.TimitDictionary=timitdic.txt\nWordTree.DatabaseRootDir=timit\nWordTree.OutputDir=out\n"
        + "WordTree.OutputDictionaryFileName=dict.PND\nWordTree.OutputDictionaryHashtableName=dict.HSH\n"
        + "END_OF_HEADER\n");
    return "config/Dict.TRN";
  }

  /**
   * A 200-sentence corpus: subject, verb, object. Outside every fifth sentence (the held-out ones)
   * the first objects are rare words: ten seen once, four twice, two three times and one four
   * times, so that the counts of counts have the spread that Katz needs.
   */
  public static File writeCorpus(File dir) throws Exception {
    String[] subjects = {"the cat", "a cat", "the dog", "a dog"};
    String[] verbs = {"sat on", "saw", "ate", "chased", "liked", "found", "heard", "took"};
    String[] objects = {"the mat", "a log", "the fish", "a bone"};
    int[] rare = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 15, 16, 16, 16,
        17, 17, 17, 17};
    Random random = new Random(1);
    StringBuilder text = new StringBuilder();
    for (int i = 0, nrare = 0; i < 200; i++) {
      text.append(subjects[random.nextInt(4)]).append(' ').append(verbs[random.nextInt(8)]).append(' ');
      if (i % 5 != 0 && nrare < rare.length) {
        text.append("the w").append(rare[nrare++]);
      } else {
        text.append(objects[random.nextInt(4)]);
      }
      text.append('\n');
    }
    return write(dir, "corpus.txt", text.toString());
  }
}
