package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SuperType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Reads the WSJ language-model material: the vocabulary lists and the training text, which it
 * splits by sentence index into training, held-out and test sentences, written as the binary
 * sentence files (.hot) that ReduxGramGenerator and GramModel read.
 * <p>
 * The text is every file under the training root, in path order; each line holds one sentence
 * (an optional &lt;s&gt; ... &lt;/s&gt; around it is dropped), and lines that are only a tag
 * such as &lt;p&gt; or &lt;art&gt; are skipped. The n-th sentence (from 0) is held out when
 * n % step equals the held-out offset.
 */
public class Grammar {

  /**
   * The vocabulary that a language model uses.
   */
  public static class VocabularyType extends SuperType {
    /** every word of the training text */
    public static final VocabularyType OPEN = new VocabularyType("OPEN");
    /** the 5K open vocabulary list */
    public static final VocabularyType OPEN_5K = new VocabularyType("OPEN_5K");
    /** the 5K closed vocabulary list */
    public static final VocabularyType CLOSED_5K = new VocabularyType("CLOSED_5K");
    /** the 20K open vocabulary list */
    public static final VocabularyType OPEN_20K = new VocabularyType("OPEN_20K");
    /** the 20K closed vocabulary list */
    public static final VocabularyType CLOSED_20K = new VocabularyType("CLOSED_20K");

    protected VocabularyType(String strName) {
      m_strName = strName;
    }
  }

  /**
   * Adds the words of a WSJ vocabulary list (one word a line, # starts a comment) to the Word
   * vocabulary.
   * @param fileName the list
   */
  public static void loadWSJVocabulary(String fileName) {
    int nwords = 0;
    try {
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) {
          continue;
        }
        Word.addWord(line);
        nwords++;
      }
      reader.close();
    } catch (IOException e) {
      Print.error("Could not read the vocabulary " + fileName + ": " + e.getMessage());
      End.exit(1);
    }
    Print.dialog("Loaded " + nwords + " words from " + fileName);
  }

  /**
   * Writes the held-out sentences: those whose index n satisfies n % step == nfirst.
   * @param oisOpenVocabulary true to add unknown words to the vocabulary, false to write them as
   * &lt;OOV&gt;
   * @param trainingRoot the directory of the text
   * @param outputFile the sentence file: their number, then each one's length and word IDs
   * @param nfirst the index of the first held-out sentence
   * @param nstep the distance between held-out sentences
   */
  public static void parseHeldOutWSJ(boolean oisOpenVocabulary, String trainingRoot, String outputFile, int nfirst, int nstep) {
    ArrayList sentences = new ArrayList();
    String[] files = listFiles(trainingRoot);
    int nindex = 0;
    for (int f = 0; f < files.length; f++) {
      ArrayList text = readSentences(files[f]);
      for (int i = 0; i < text.size(); i++, nindex++) {
        if (nindex % nstep == nfirst) {
          sentences.add(toIDs((String[]) text.get(i), oisOpenVocabulary));
        }
      }
    }
    try {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
      out.writeInt(sentences.size());
      for (int i = 0; i < sentences.size(); i++) {
        writeSentence(out, (int[]) sentences.get(i));
      }
      out.close();
    } catch (IOException e) {
      Print.error("Could not write " + outputFile + ": " + e.getMessage());
      End.exit(1);
    }
    Print.dialog("Wrote " + sentences.size() + " of " + nindex + " sentences to " + outputFile);
  }

  /**
   * Writes the training sentences: those not held out (n % step is none of the three offsets),
   * each kept with the given probability.
   * @param oisOpenVocabulary true to add unknown words to the vocabulary, false to write them as
   * &lt;OOV&gt;
   * @param trainingRoot the directory of the text
   * @param outputFile the sentence file: each sentence's length and word IDs, ended by a 0
   * @param nheldOut1 offset of the first held-out set
   * @param nheldOut2 offset of the second held-out set
   * @param ntest offset of the test set
   * @param nstep the distance between held-out sentences
   * @param dthreshold probability of keeping a sentence
   */
  public static void parseTrainingWSJ(boolean oisOpenVocabulary, String trainingRoot, String outputFile,
      int nheldOut1, int nheldOut2, int ntest, int nstep, double dthreshold) {
    String[] files = listFiles(trainingRoot);
    int nindex = 0;
    int nkept = 0;
    try {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
      for (int f = 0; f < files.length; f++) {
        ArrayList text = readSentences(files[f]);
        for (int i = 0; i < text.size(); i++, nindex++) {
          int nmod = nindex % nstep;
          if (nmod == nheldOut1 || nmod == nheldOut2 || nmod == ntest || Math.random() >= dthreshold) {
            continue;
          }
          writeSentence(out, toIDs((String[]) text.get(i), oisOpenVocabulary));
          nkept++;
        }
      }
      out.writeInt(0);
      out.close();
    } catch (IOException e) {
      Print.error("Could not write " + outputFile + ": " + e.getMessage());
      End.exit(1);
    }
    Print.dialog("Wrote " + nkept + " of " + nindex + " sentences to " + outputFile);
  }

  private static void writeSentence(DataOutputStream out, int[] ids) throws IOException {
    out.writeInt(ids.length);
    for (int j = 0; j < ids.length; j++) {
      out.writeInt(ids[j]);
    }
  }

  private static int[] toIDs(String[] words, boolean oisOpenVocabulary) {
    int[] ids = new int[words.length];
    for (int i = 0; i < words.length; i++) {
      if (oisOpenVocabulary || Word.isWord(words[i])) {
        ids[i] = Word.getWord(words[i]).getID();
      } else {
        ids[i] = Word.outOfVocabulary.getID();
      }
    }
    return ids;
  }

  /**
   * @return the files under the directory, in path order
   */
  private static String[] listFiles(String root) {
    File directory = new File(root);
    if (!directory.isDirectory()) {
      Print.error("No training text directory: " + root);
      End.exit(1);
    }
    ArrayList files = new ArrayList();
    addFiles(directory, files);
    String[] result = (String[]) files.toArray(new String[files.size()]);
    Arrays.sort(result);
    return result;
  }

  private static void addFiles(File directory, ArrayList files) {
    File[] entries = directory.listFiles();
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].isDirectory()) {
        addFiles(entries[i], files);
      } else {
        files.add(entries[i].getPath());
      }
    }
  }

  /**
   * @return the sentences of a text file, each as its words
   */
  private static ArrayList readSentences(String fileName) {
    ArrayList sentences = new ArrayList();
    try {
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      String line;
      while ((line = reader.readLine()) != null) {
        StringTokenizer tokenizer = new StringTokenizer(line);
        ArrayList words = new ArrayList();
        while (tokenizer.hasMoreTokens()) {
          String token = tokenizer.nextToken();
          if (!token.equals("<s>") && !token.equals("</s>")) {
            words.add(token);
          }
        }
        if (words.isEmpty() || (words.size() == 1 && ((String) words.get(0)).startsWith("<"))) {
          continue;
        }
        sentences.add(words.toArray(new String[words.size()]));
      }
      reader.close();
    } catch (IOException e) {
      Print.error("Could not read " + fileName + ": " + e.getMessage());
      End.exit(1);
    }
    return sentences;
  }
}
