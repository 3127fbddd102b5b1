package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Global vocabulary for the whole program. Each name maps to exactly one Word, and a word's ID is
 * its position in m_listOfWords, so getWord(int) and getID() must stay in step.
 */
public class Word
{
    private String m_name;
    private int m_nID;

    public static final String FILE_EXTENSION = "WRD";

    private static Hashtable m_allWords;
    private static int m_nnumberOfWords = 0;
    private static ArrayList m_listOfWords= new ArrayList();
    public static Word endOfSentence;
    public static Word backoff;
    public static Word outOfVocabulary;

    /**
     * Order matters here. The constructor reads the count before it is incremented, which gives
     * <BACKOFF> ID 0, <EOS> ID 1 and <OOV> ID 2, the positions loadVocabulary expects.
     */
    static
    {
        m_allWords = new Hashtable();
        backoff = new Word("<BACKOFF>");
        m_allWords.put("<BACKOFF>", backoff);
        m_listOfWords.add(m_nnumberOfWords++, backoff);
        endOfSentence = new Word("<EOS>");
        m_allWords.put("<EOS>", endOfSentence);
        m_listOfWords.add(m_nnumberOfWords++, endOfSentence);
        outOfVocabulary = new Word("<OOV>");
        m_allWords.put("<OOV>", outOfVocabulary);
        m_listOfWords.add(m_nnumberOfWords++, outOfVocabulary);
    }

    /**
     *   Creates a word with the given name and the next free ID.
     */
    private Word(String name)
    {
        m_name = name;
        // Takes the current count as the ID. The caller must add the word at that index and then
        // increment the count, or IDs and list positions drift apart.
        m_nID = m_nnumberOfWords;
    }

    private Word(String name, int id)
    {
        m_name = name;
        m_nID = id;
    }

    /**
     *  Gets the string name of the word, reallocates a copy.
     */
    public String getName()
    {
        return new String(m_name);
    }

    /**
     *  Gets the ID of the word.
     */
    public int getID()
    {
        return m_nID;
    }

    /**
     *  Checks if word exists in the vocabulary.
     */
    public static boolean isWord(String name)
    {
        if (m_allWords.containsKey(name))
            return true;
        return false;
    }

    /**
     *  Adds the word to the vocabulary, if it does not exists.
     */
    public static boolean addWord(String name)
    {
        // Returns true when the name was already present and false when it was just added. A
        // duplicate never gets a second ID.
        Word word;
        if (m_allWords.containsKey(name)) {
            return true;
        } else {
            word = new Word(name);
            m_listOfWords.add(m_nnumberOfWords++, word);
            m_allWords.put(name, word);
            return false;
        }
    }

    /** If word was not found in the Vocabulary, a new word is added by default.
     *  getWord is here equivalent to addWord so there is only one word with one name.
     */
    public static Word getWord(String name)
    {
        // Lookup and insertion in one call. An unknown name is added with the next ID, so a
        // misspelled name grows the vocabulary instead of failing.
        Word word;
        if (m_allWords.containsKey(name)) {
            return (Word) m_allWords.get(name);
        } else {
            word = new Word(name);
            m_listOfWords.add(m_nnumberOfWords++, word);
            m_allWords.put(name, word);
            return word;
        }
    }

    /**
     *  Returns the word with the normal index in vocabulary.
     */
    public static Word getWord(int index)
    {
        // Valid indexes are 0 to getNumberOfWords()-1. Anything else prints an error and calls
        // End.exit.
        if (index < m_nnumberOfWords && index >= 0) {
            return (Word)m_listOfWords.get(index);
        }
        Print.error("Word with this index does not exist!");
        End.exit();
        return null;
    }

    /**
     *  Gets the enumeration of all the words in the vocabulary.
     */
    public static Enumeration getAllWords()
    {
        // Hashtable enumeration order is unrelated to IDs; use getWord(int) to walk the words in
        // ID order.
        return m_allWords.elements();
    }

    /**
     *  Getes the size of the vocabulary.
     */
    public static int getNumberOfWords()
    {
        return m_nnumberOfWords;
    }

    /** Saves the Vocabulary into the text file under the filename.
     *  Format is: number_of_words word0 word1 word2 ... word(number_of_words-1)
     */
    public static void saveVocabulary(String filename)
    {
        // The extension test is case-sensitive, so "vocab.wrd" is rejected.
        if (!filename.endsWith(FILE_EXTENSION)) {
            Print.error("Wrong filename extension: " + filename);
            End.exit();
        }
        Print.dialog("saving Vocabulary to: " + filename );
        // Example: the three reserved words plus "cat" are written as "4 <BACKOFF> <EOS> <OOV>
        // cat". Names are split on whitespace when loaded, so a name containing a space does not
        // read back as one word.
        int size = m_listOfWords.size();
        PrintWriter pw;
        try
        {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
            pw.print(size);
            for (int i = 0; i < size; i++)
            {
                Word word = (Word)m_listOfWords.get(i);
                pw.print(" " + word.m_name);
            }
            pw.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            Print.error("Cannot save Vocabulary to: " + filename);
            End.exit();
        }
     }

    /** Loads the vocabulary from a text file Format is: number_of_words, then the words...
     *  Checks for the validity of <EOS> and <BACKOFF> words, which are here mandatory.
     */
    public static void loadVocabulary(String filename)
    {
        if (!filename.endsWith(FILE_EXTENSION)) {
            Print.error("Wrong filename extension: " + filename);
            End.exit();
        }
        File file = new File(filename);
        byte data[] = {};
        if (file.exists() && file.canRead()) {
            try
            {
                int length = (int)file.length();
                data = new byte[length];
                FileInputStream fileInputStream = new FileInputStream(file);
                fileInputStream.read(data);
                fileInputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                Print.error("Cannot read Vocabulary from: " + filename);
                End.exit();
            }

            String strData = new String(data);
            StringTokenizer st = new StringTokenizer(strData);
            // Replaces the whole vocabulary instead of merging, so words created before loading
            // drop out of both tables. The first token is the count; the file must hold at least
            // that many names after it, and extra tokens are ignored.
            m_nnumberOfWords = Integer.parseInt(st.nextToken());
            m_allWords = new Hashtable(m_nnumberOfWords);
            m_listOfWords = new ArrayList(m_nnumberOfWords);
            String tok;
            for (int i = 0; i < m_nnumberOfWords; i++)
            {
                tok = st.nextToken();
                // The ID is the position in the file, so saving and reloading keeps every ID. A
                // name repeated in the file keeps both list slots, but the map returns the later
                // one.
                Word word = new Word(tok, i);
                m_allWords.put(tok, word);
                m_listOfWords.add(i, word);
            }
            // <EOS> and <BACKOFF> are looked up again, and <OOV> too when the file holds it.
            if (m_allWords.containsKey("<OOV>")) {
                outOfVocabulary = (Word)m_allWords.get("<OOV>");
            }
            if (m_allWords.containsKey("<EOS>") && m_allWords.containsKey("<BACKOFF>")) {
                endOfSentence = (Word)m_allWords.get("<EOS>");
                if (endOfSentence.m_nID != 1) {
                    Print.warning("Strange, <EOS> is usualy the #1 word!");
                }
                backoff = (Word)m_allWords.get("<BACKOFF>");
                if (backoff.m_nID != 0) {
                    Print.warning("Strange, <BACKOFF> is usualy the #0 word!");
                }
            } else {
                Print.error("Vocabulary does not contain <EOS> or <BACKOFF>!");
                End.exit();
            }
        } else {
            Print.error("Illegal filename: " + filename);
            End.exit();
        }
    }
}
