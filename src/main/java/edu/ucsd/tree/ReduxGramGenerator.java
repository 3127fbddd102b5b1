/*
 * Builds an n-gram language-model tree of LMContext nodes, where each level holds the word keys
 * that can follow the path above it. It can fill the tree with counts from a WSJ training file it
 * may first create, build an empty tree, or load a saved tree. Counting goes through addText,
 * which splits each padded sentence into grams for standard or Kneser-Ney counting. saveStructure
 * and the constructor that takes a file name write and read the same binary layout, with the
 * vocabulary in a sibling WRD file. pruneContexts copies only the contexts seen in held-out data
 * into a second tree and saves that tree.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.LMContext;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReduxGramGenerator {

    /**
     * The n of the model: the tree has this many levels, and a node at this level is built as
     * final, with no child contexts.
     */
    private int m_nmodelDepth;

    private LMContext m_root;
    /**
     * Pruned copy of m_root, filled only while pruneContexts runs.
     */
    private LMContext m_reduced;

    private GramModel.BackoffType m_backoffType;
    private Grammar.VocabularyType m_vocabularyType;

    /**
     * Written and read only with probability trees, never with count trees.
     */
    private boolean m_oisLogProbability;

    private boolean m_oisOpenVocabulary;
    /**
     * Padded sentences of the held-out file loaded last; each file loaded replaces the previous
     * one.
     */
    private Word[][] m_heldOutData;
    private int m_nwordsInHeldOut;

    public ReduxGramGenerator(
        int nmodelDepth,
        String WSJ0RootDir,
        String outputDir,
        int nheldOutSize,
        int ntrainingSize,
        GramModel.BackoffType backoffType,
        Grammar.VocabularyType vocabularyType
    ) {
        m_oisLogProbability = false;
        m_oisOpenVocabulary = false;
        m_heldOutData = null;
        m_nmodelDepth = nmodelDepth;
        m_vocabularyType = vocabularyType;
        m_backoffType = backoffType;

        // Runs the whole build inside the constructor so the logged time and memory cover
        // vocabulary loading, data creation and counting.
        long initmem = ObjectScale.getUsedMemory();
        long time = System.currentTimeMillis();
        createWSJLanguageModel(WSJ0RootDir, nheldOutSize, ntrainingSize, outputDir);
        time = System.currentTimeMillis() - time;
        long memory = ObjectScale.getUsedMemory() - initmem;

        Print.dialog("Running time is: " + time + ", used memory is: " + memory);
    }
    
    public ReduxGramGenerator(int nmodelDepth, GramModel.BackoffType backoffType) {
        m_oisLogProbability = false;
        m_oisOpenVocabulary = false;
        m_heldOutData = null;
        m_nmodelDepth = nmodelDepth;
        m_backoffType = backoffType;
        m_vocabularyType = Grammar.VocabularyType.OPEN;
        // Root with a single entry for the end-of-sentence word and score 0; it is final only for
        // a unigram model.
        m_root = LMContext.getNewContext(
            Word.endOfSentence.getID(), 0,
            null, (1 == nmodelDepth));
    }

    public ReduxGramGenerator(String filename) {
        m_oisLogProbability = false;
        m_oisOpenVocabulary = false;
        m_heldOutData = null;
        
        long initmem = ObjectScale.getUsedMemory();

        // The vocabulary is loaded from the sibling WRD file before the tree, so the word IDs
        // stored as keys resolve to the same words they had when saved.
        String vocabularyFile = FileNamesAndDirectories.substituteExtension(filename, "WRD");
        Word.loadVocabulary(vocabularyFile);

        File file = new File(filename);
        DataInputStream din = null;
        try {
            din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            m_nmodelDepth = din.readInt();
            // The header matches saveStructure: depth, backoff type index, then the
            // counts-or-probabilities flag.
            m_backoffType = GramModel.BackoffType.m_types[din.readInt()];
            boolean ojustCounts = din.readBoolean();
            if (ojustCounts) {
                // Counts
                Print.dialog("Loading counts from file: " + filename);
                int size = din.readInt();
                m_root = loadCounts(size, 1, din);
            } else {
                // Probabilities
                Print.dialog("Loading probabilities from file: " + filename);
                m_oisLogProbability = din.readBoolean();
                int size = din.readInt();
                // The root is level 1 and gets backoff 0, because no parent wrote a backoff value
                // for it.
                m_root = loadProbabilities(size, 1, 0, din);
            }
            din.close();
        } catch (IOException e) {
            // On a read error the trace is printed and the object stays partly loaded instead of
            // the error being thrown.
            e.printStackTrace();
        } finally {
            closeQuietly(din);
        }

        long memory = ObjectScale.getUsedMemory() - initmem;
        Print.dialog("Used memory is: " + memory);
    }

    public void pruneContexts(String[] heldOutData, String outputFile) {
        Print.dialog("Pruning contexts...");
        // Clones only the root entries, without children, so the pruned tree starts with the full
        // unigram level and gains deeper nodes only through include.
        m_reduced = cloneContext(m_root);
        String filename;
        for (int j = 0; j < heldOutData.length; ++j) {
            filename = heldOutData[j];

            Print.dialog("Adding contexts from: " + filename);
            loadHeldOutData(filename);

            for (int i = 0; i < m_heldOutData.length; ++i) {
                Word[] sentence = m_heldOutData[i];
                includeContexts(sentence);
            }
        }
        // saveStructure always writes m_root, so the pruned tree is swapped in for the save and
        // the full tree is put back afterwards.
        LMContext temp = m_root;
        m_root = m_reduced;
        saveStructure(outputFile, true);
        m_root = temp;
    }

    /**
     * Passes include every context of up to depth-1 words that ends before the final padding word,
     * since a context is the history before a predicted word. Example with depth 3 and the padded
     * sentence [</s>, a, b, </s>]: sentlen is 3 and maxlen is 2, so the prefixes [</s>] and [</s>,
     * a] are added, then one window [a, b].
     */
    private void includeContexts(Word[] sentence) {
        int maxlen = m_nmodelDepth - 1;
        int sentlen = sentence.length-1;
        Word[] context = null;

        for (int i = 1; i <= maxlen && i <= sentlen; i++) {
            context = new Word[i];
            for (int j = 0; j < i; j++) {
                context[j] = sentence[j];
            }
            include(context);
        }
        // The sliding loop reuses the array of length maxlen left by the last prefix pass; when
        // sentlen exceeds maxlen, that pass always ran up to length maxlen.
        if (sentlen > maxlen) {
            for (int i = 1; i <= sentlen - maxlen; i++) {
                for (int j = 0; j < maxlen; j++) {
                    context[j] = sentence[i + j];
                }
                include(context);
            }
        }
    }

    /**
     * Copies into m_reduced the child node that follows the given context, after first doing the
     * same for each shorter suffix. Both trees are walked with the same entry index, which works
     * because each node in m_reduced is a clone with the same keys in the same order.
     */
    private void include(Word[] context) {
        // The recursion drops the first word each time, so [a, b, c] also includes [b, c] and [c]
        // before its own path.
        if (context.length > 1) {
            Word[] subc = new Word[context.length - 1];
            for (int i = 0; i < subc.length; ++i) {
                subc[i] = context[i + 1];
            }
            include(subc);
        }

        int index;
        int key;

        LMContext oldC = m_root;
        LMContext newC = m_reduced;

        for (int i = 0; i < context.length - 1; ++i) {
            key = context[i].getID();
            index = oldC.getKeyIndex(key);

            // A context missing from the full tree has nothing to copy and is skipped.
            if (index < 0) {
                return;
            }

            oldC = oldC.getExtensionContext(index);
            int newkey = newC.getEntryKey(index);
            // Matching keys confirm the two trees still share the same layout at this index. A
            // mismatch ends the program.
            if (newkey != key) {
                Print.error("Keys in the old and the new structure do not match... ");
                End.exit(0);
            }

            newC = newC.getExtensionContext(index);

            // The full tree ends here, so there is no deeper node for this context.
            if (oldC == null) {
                return;
            } else if (newC == null) {
                Print.error("This should not happen. oldC exists, and so should newC.");
                End.exit(0);
            }
        }
        key = context.length - 1;
        if (context[key] == null) {
            Print.dialog("null word");
        }
        // The last word picks the entry whose child holds the distribution after the whole
        // context.
        key = context[context.length - 1].getID();

        index = oldC.getKeyIndex(key);
        if (index < 0) {
            return;
        }

        oldC = oldC.getExtensionContext(index);
        if (oldC == null) {
            return;
        }

        int newkey = newC.getEntryKey(index);
        if (newkey != key) {
            Print.error("Keys in the old and the new structure do not match... ");
            End.exit(0);
        }

        // The child is attached only once, so a clone that deeper contexts have already extended
        // is never replaced.
        if (newC.getExtensionContext(index) == null) {
            newC.setExtensionContext(index, cloneContext(oldC));
        }
    }

    /**
     * Makes a shallow copy: keys and scores are copied, but the child array starts all null, so
     * children must be added one at a time.
     */
    private LMContext cloneContext(LMContext old) {
        int size = old.getNumberOfEntries();
        boolean oisFinal = old.isFinal();

        int[] keys = new int[size];
        float[] scores = new float[size];
        LMContext[] contexts = null;
        if (!oisFinal) {
            contexts = new LMContext[size];
        }

        for (int i = 0; i < size; ++i) {
            keys[i] = old.getEntryKey(i);
            scores[i] = old.getEntryScore(i);
        }
        return LMContext.getNewContext(keys, scores, contexts, oisFinal);
    }

    /**
     * Reads an int sentence count, then for each sentence an int length and that many word IDs.
     * Each sentence is padded with end-of-sentence at both ends.
     */
    private void loadHeldOutData(String filename) {

        File file = new File(filename);
        Word[] w;
        int wsize;
        m_nwordsInHeldOut = 0;
        DataInputStream din = null;
        try {
            din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

            int hosize = din.readInt();
            m_heldOutData = new Word[hosize][];
            for (int i = 0; i < hosize; ++i) {
                wsize = din.readInt() + 2;

                // Counts the real words plus one closing marker: 3 words give wsize 5 and add 4.
                m_nwordsInHeldOut += (wsize - 1);

                w = new Word[wsize];
                w[0] = Word.endOfSentence;
                w[wsize - 1] = Word.endOfSentence;
                for (int j = 1; j < wsize-1; ++j) {
                    w[j] = Word.getWord(din.readInt());
                }
                testOnNull(w);
                m_heldOutData[i] = w;
            }

            din.close();
        } catch (IOException e) {
            e.printStackTrace();
            // After a read error the held-out set is empty, so callers loop over no sentences.
            m_heldOutData = new Word[0][];
            m_nwordsInHeldOut = 0;
        } finally {
            closeQuietly(din);
        }
        Print.dialog("Sentences in held-out portion: " + m_heldOutData.length);
        Print.dialog("Words in held-out portion: " + m_nwordsInHeldOut);
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the program if any word ID read from a file had no word in the vocabulary.
     */
    private void testOnNull(Word[] list) {
        for (int i = 0; i < list.length; ++i) {
            if (list[i] == null) {
                Print.error("null list");
                End.exit(0);
            }
        }
    }

    public GramModel.BackoffType getBackoffType() {
        return m_backoffType;
    }

    private void createWSJLanguageModel(
        String WSJ0RootDir,
        int nheldOutSize,
        int ntrainingSize,
        String outputDir) {

        WSJ0RootDir = FileNamesAndDirectories.forceEndingWithSlash(WSJ0RootDir);

        // The vocabulary type chooses the word list file. OPEN loads no list and marks the
        // vocabulary open, so words from the data are added as they appear.
        if (m_vocabularyType.equals(Grammar.VocabularyType.CLOSED_5K)) {
            String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist5c.nvp";
            Grammar.loadWSJVocabulary(dictionaryFileName);
        } else if (m_vocabularyType.equals(Grammar.VocabularyType.OPEN_5K)) {
            String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist5o.nvp";
            Grammar.loadWSJVocabulary(dictionaryFileName);
        } else if (m_vocabularyType.equals(Grammar.VocabularyType.CLOSED_20K)) {
            String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist20c.nvp";
            Grammar.loadWSJVocabulary(dictionaryFileName);
        } else if (m_vocabularyType.equals(Grammar.VocabularyType.OPEN_20K)) {
            String dictionaryFileName = WSJ0RootDir + "lng_modl/vocab/wlist20o.nvp";
            Grammar.loadWSJVocabulary(dictionaryFileName);
        } else if (m_vocabularyType.equals(Grammar.VocabularyType.OPEN)) {
            Print.dialog("Open dictionary selected. All words from the training will be included.");
            m_oisOpenVocabulary = true;
        }

        Word.addWord("'s");

        Print.dialog("Vocabulary size (after loading vocabulary) is: " + Word.getNumberOfWords());

        File trainFile = new File(outputDir + "train.hot");

        // The split files are built only when train.hot is missing, so an existing split is reused
        // as it is.
        if (!trainFile.isFile()) {
            Print.dialog("Necessary to create the train/test/held-out data.");
            createData(nheldOutSize, ntrainingSize, WSJ0RootDir, outputDir);
        } else {
            Print.dialog("Train/test/held-out data already exists. Skipping creation...");
        }
        // The root has one entry for each word ID from 1 to nwords-1, stored at index ID-1.
        // addGramStd and addGramKN rely on this when they index the root by key-1.
        int nwords = Word.getNumberOfWords();
        int[] keys = new int[nwords - 1];
        float[] scores = new float[nwords - 1];
        LMContext[] contexts = null;
        boolean isFinal = (m_nmodelDepth == 1);
        if (!isFinal) {
            contexts = new LMContext[nwords - 1];
        }
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i + 1;
            scores[i] = 0;
        }
        m_root = LMContext.getNewContext(keys, scores, contexts, isFinal);

        // Build the counts from the training data
        DataInputStream din = null;
        try {
            // The training file is a sequence of int lengths, each followed by that many word IDs,
            // ending at the first length that is zero or less.
            din = new DataInputStream(new FileInputStream(trainFile));
            int slen = din.readInt();
            while (slen > 0) {
                String[] sent = new String[slen];
                for (int i = 0; i < slen; i++) {
                    // IDs are turned back into names because addText takes strings and looks each
                    // word up again.
                    sent[i] = Word.getWord(din.readInt()).getName();
                }
                addText(sent);
                slen = din.readInt();
            }
            din.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(din);
        }

        Print.dialog("Vocabulary size after building counts is: " + Word.getNumberOfWords());
    }

    private void createData(int nheldOutSize, int ntrainingSize, String WSJ0RootDir, String outputDir) {

        Print.dialog("Desired held-out size is " + nheldOutSize + " sentences.");

        // nfullSize is the divisor for both the sampling step and the training threshold.
        int nfullSize = 1625000;

        // Taking every step-th sentence gives about nheldOutSize sentences per set. Example:
        // nheldOutSize 1625 gives step 1000.
        int step = nfullSize / nheldOutSize;
        Print.dialog("Chosen step size is: " + step + ".");

        int nextHeldOut1;

        // Each set starts at a random offset in [0, step). The loops keep the three offsets
        // distinct, so the held-out, second held-out and test sets never pick the same sentence.
        nextHeldOut1 = (int) (Math.random() * step);
        Print.dialog("First held-out-1 sentence is No. " + nextHeldOut1);

        int nextHeldOut2;
        nextHeldOut2 = (int) (Math.random() * step);
        while (nextHeldOut2 == nextHeldOut1) {
            nextHeldOut2 = (int) (Math.random() * step);
        }
        Print.dialog("First held-out-2 sentence is No. " + nextHeldOut2);

        int nextTest;
        nextTest = (int) (Math.random() * step);
        while (nextTest == nextHeldOut1 || nextTest == nextHeldOut2) {
            nextTest = (int) (Math.random() * step);
        }
        Print.dialog("First test sentence is No. " + nextTest);

        String trnRoot = WSJ0RootDir + "lmtrain/";

        String testFile = outputDir + "test.hot";
        Grammar.parseHeldOutWSJ(m_oisOpenVocabulary, trnRoot, testFile, nextTest, step);

        String heldOutFile = outputDir + "heldOut.hot";
        Grammar.parseHeldOutWSJ(m_oisOpenVocabulary, trnRoot, heldOutFile, nextHeldOut1, step);

        String heldOutFile2 = outputDir + "heldOut2.hot";
        Grammar.parseHeldOutWSJ(m_oisOpenVocabulary, trnRoot, heldOutFile2, nextHeldOut2, step);

        Print.dialog("Vocabulary size after creating test and held-out sets is: " + Word.getNumberOfWords() + ".");

        // The fraction of sentences to keep for training, for example ntrainingSize 162500 gives
        // 0.1.
        double choosingThreshold = (double) ntrainingSize / (double) nfullSize;

        String trainFile = outputDir + "train.hot";
        Grammar.parseTrainingWSJ(m_oisOpenVocabulary, trnRoot, trainFile,
            nextHeldOut1, nextHeldOut2, nextTest, step, choosingThreshold);
    }

    /**
     * Pads the sentence with end-of-sentence at both ends, grows the root if the vocabulary has
     * grown, then adds the sentence's grams with the current backoff type.
     */
    public void addText(String[] sentence) {
        int len = sentence.length;
        Word[] words = new Word[len + 2];
        words[0] = Word.endOfSentence;
        for (int i = 0; i < len; i++) {
            words[i + 1] = Word.getWord(sentence[i]);
        }
        words[len + 1] = Word.endOfSentence;

        // The root must keep one entry per word ID for key-1 indexing. New IDs get zero-count
        // entries after the old ones, and old scores and children are carried over.
        if (m_root.getNumberOfEntries() != (Word.getNumberOfWords() - 1)) {
            Print.warning("Word added to vocabulary... This is a valid operation but it is interesting that is being used.");
            // New words have been added
            
            int l = Word.getNumberOfWords() - 1;
            int[] keys = new int[l];
            float[] scores = new float[l];
            boolean oisFinal = (m_nmodelDepth == 1);
            LMContext[] contexts = null;
            if (oisFinal) {
                int nold = m_root.getNumberOfEntries();
                for (int i = 0; i < nold; i++) {
                    keys[i] = i + 1;
                    scores[i] = m_root.getEntryScore(i);
                }
                for (int i = nold; i < l; i++) {
                    keys[i] = i + 1;
                    scores[i] = 0;
                }
            } else {
                contexts = new LMContext[l];
                int nold = m_root.getNumberOfEntries();
                for (int i = 0; i < nold; i++) {
                    keys[i] = i + 1;
                    scores[i] = m_root.getEntryScore(i);
                    contexts[i] = m_root.getExtensionContext(i);
                }
                for (int i = nold; i < l; i++) {
                    keys[i] = i + 1;
                    scores[i] = 0;
                    contexts[i] = null;
                }
            }
            m_root = LMContext.getNewContext(keys, scores, contexts, oisFinal);
        }

        // Standard counting adds every full window of depth words. It then adds shorter grams from
        // the end of the sentence, sizes depth-1 down to 2. Example with depth 3 and 5 padded
        // words: windows start at 0, 1 and 2, then the tail bigram words[3..4] is added.
        if (m_backoffType.equals(GramModel.BackoffType.STANDARD)) {

            Word[] temp = new Word[m_nmodelDepth];
            len = words.length - m_nmodelDepth;
            for (int i = 0; i <= len; i++) {
                for (int j = 0; j < m_nmodelDepth; ++j) {
                    temp[j] = words[i + j];
                }
                addGramStd(temp);
            }
            for (int size = m_nmodelDepth - 1; size >= 2; size--) {
                len++;
                temp = new Word[size];
                for (int j = 0; j < size; ++j) {
                    temp[j] = words[len + j];
                }
                addGramStd(temp);
            }
        } else if (m_backoffType.equals(GramModel.BackoffType.KNESSERNEY)) {
            // Increment counts to enable evaluation of n(.z) for every z and n(w.) for every w.
            for (int size = 2; size < m_nmodelDepth; ++size) {
                Word[] temp = new Word[size];
                for (int j = 0; j < size; ++j) {
                    temp[j] = words[j];
                }
                addGramKN(temp);
            }
            // Increment all counts for single N-grams
            Word[] temp = new Word[m_nmodelDepth];
            len = words.length - m_nmodelDepth;
            for (int i = 0; i <= len; i++) {
                for (int j = 0; j < m_nmodelDepth; ++j) {
                    temp[j] = words[i + j];
                }
                addGramKN(temp);
            }

        } else {
            Print.error("Unrecognized backoff type: " + m_backoffType.toString());
            End.exit();
        }
    }

    /**
     * Replaces out-of-vocabulary words in the caller's array with the out-of-vocabulary word
     * before counting, so no new IDs are made.
     */
    public void addTextWithConstrainedVocabulary(String[] sentence) {
        for (int i = 0; i < sentence.length; ++i) {
            if (!Word.isWord(sentence[i])) {
                sentence[i] = Word.outOfVocabulary.getName();
            }
        }
        addText(sentence);
    }

    /**
     * Increments the count at every node on the gram's path, so one trigram also adds to its
     * unigram and bigram-prefix counts. Missing nodes are created along the way.
     */
    private void addGramStd(Word[] words) {

        int key = words[0].getID();
        int index;
        index = (key - 1);
        m_root.incrementEntryScore(index);

        int oldIndex = index;
        LMContext oldContext = m_root;

        LMContext cn = m_root.getExtensionContext(index);

        for (int i = 1; i < words.length; i++) {
            key = words[i].getID();
            if (cn == null) {
                boolean isFinal = ((i + 1) == m_nmodelDepth);
                // A new node starts with only this key, at index 0. It is final when it sits at
                // the model's last level.
                cn = LMContext.getNewContext(key, 0, null, isFinal);
                oldContext.setExtensionContext(oldIndex, cn);
                index = 0;
            } else {
                index = cn.getKeyIndex(key);
                if (index == -1) {
                    // addEntry may return a different node object, so the parent's child pointer
                    // is updated to the returned one.
                    LMContext.Bundle bundle = cn.addEntry(key, 0);
                    cn = bundle.m_context;
                    oldContext.setExtensionContext(oldIndex, cn);
                    index = bundle.m_nindex;
                }
            }
            cn.incrementEntryScore(index);
            if ((i + 1) < words.length) {
                oldIndex = index;
                oldContext = cn;
                cn = cn.getExtensionContext(index);
            }
        }
    }

    /**
     * Kneser-Ney counting: only the gram's last node is incremented. The first time a gram is
     * seen, its suffix without the first word is counted once, so lower orders count distinct left
     * contexts instead of occurrences.
     */
    private void addGramKN(Word[] words) {
        // A single word is counted directly on the root at index key-1.
        if (words.length == 1) {
            int key = words[0].getID();
            int index;
            index = (key - 1);
            m_root.incrementEntryScore(index);
        } else {

            int key = words[0].getID();
            int index;
            index = (key - 1);

            int oldIndex = index;
            LMContext oldContext = m_root;

            LMContext cn = m_root.getExtensionContext(index);

            for (int i = 1; i < words.length; i++) {
                key = words[i].getID();
                if (cn == null) {
                    boolean isFinal = ((i + 1) == m_nmodelDepth);
                    cn = LMContext.getNewContext(key, 0, null, isFinal);
                    oldContext.setExtensionContext(oldIndex, cn);
                    index = 0;
                } else {
                    index = cn.getKeyIndex(key);
                    if (index == -1) {
                        LMContext.Bundle bundle = cn.addEntry(key, 0);
                        cn = bundle.m_context;
                        oldContext.setExtensionContext(oldIndex, cn);
                        index = bundle.m_nindex;
                    }
                }
                if ((i + 1) < words.length) {
                    oldIndex = index;
                    oldContext = cn;
                    cn = cn.getExtensionContext(index);
                } else {
                    cn.incrementEntryScore(index);
                    // First occurrence of this N-gram: count it once in the lower order
                    if (cn.getEntryScore(index) == 1) {
                        Word[] backoff = new Word[words.length - 1];
                        for (int j = 0; j < backoff.length; j++) {
                            backoff[j] = words[j + 1];
                        }
                        addGramKN(backoff);
                    }
                }
            }
        }
    }

    /**
     * Layout: int depth, int backoff type index, a boolean counts flag, then either the count
     * tree, or a log-probability flag followed by the probability tree. The vocabulary goes to the
     * sibling WRD file.
     */
    public void saveStructure(String filename, boolean ojustCounts) {

        String vocabfile = FileNamesAndDirectories.substituteExtension(filename, "WRD");
        Word.saveVocabulary(vocabfile);

        File file = new File(filename);
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(file);
            DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(fo));
            dout.writeInt(m_nmodelDepth);
            dout.writeInt(GramModel.BackoffType.getTypeIndex(m_backoffType.toString()));

            dout.writeBoolean(ojustCounts);
            if (ojustCounts) {
                saveCounts(m_root, dout);
            } else {
                dout.writeBoolean(m_oisLogProbability);
                saveProbabilities(m_root, dout);
            }

            dout.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write removes the partial file, so no truncated model is left to load.
            closeQuietly(fo);
            file.delete();
        } finally {
            closeQuietly(fo);
        }
    }

    /**
     * Writes depth first: an entry count, then each entry's key, its score and its child. A
     * missing child is written as 0. A child's own entry count is the next value read, which
     * loadCounts treats as the child size.
     */
    private void saveCounts(LMContext context, DataOutputStream dout) throws IOException {
        //writing the entries
        int nentries = context.getNumberOfEntries();
        dout.writeInt(nentries);
        for (int i = 0; i < nentries; i++) {
            dout.writeInt(context.getEntryKey(i));
            if (m_backoffType.equals(GramModel.BackoffType.NONLINEAR)) {
                dout.writeFloat(context.getEntryScore(i));
            } else {
                // Scores are stored as ints except for NONLINEAR, so other types lose any fraction
                // of a score.
                dout.writeInt((int) context.getEntryScore(i));
            }
            if (!context.isFinal() && context.getExtensionContext(i) != null) {
                saveCounts(context.getExtensionContext(i), dout);
            } else {
                dout.writeInt(0);
            }
        }
    }

    /**
     * Reverse of saveCounts. size entries are read at this level, and a nonzero size after an
     * entry starts its child one level deeper.
     */
    private LMContext loadCounts(int size, int level, DataInputStream din) throws IOException {
        boolean oisFinal = (level == m_nmodelDepth);
        int[] keys = new int[size];
        float[] scores = new float[size];
        LMContext[] contexts = null;
        if (!oisFinal) {
            contexts = new LMContext[size];
        }

        int nnext;
        for (int i = 0; i < size; i++) {
            keys[i] = din.readInt();
            if (m_backoffType.equals(GramModel.BackoffType.NONLINEAR)) {
                scores[i] = din.readFloat();
            } else {
                scores[i] = din.readInt();
            }
            nnext = din.readInt();
            // A node at the last level cannot have children; a file that gives it one ends the
            // program.
            if (nnext > 0) {
                if (!oisFinal) {
                    contexts[i] = loadCounts(nnext, level + 1, din);
                } else {
                    Print.error("Next context not empty, although this one is final");
                    End.exit(0);
                }
            }
        }
        return LMContext.getNewContext(keys, scores, contexts, oisFinal);
    }

    /**
     * Per entry: key, float score, then the child's backoff value (-1 when there is no child),
     * then the child's entries or 0.
     */
    private void saveProbabilities(LMContext context, DataOutputStream dout) throws IOException {
        //writing the entries
        int nentries = context.getNumberOfEntries();
        dout.writeInt(nentries);
        for (int i = 0; i < nentries; i++) {
            dout.writeInt(context.getEntryKey(i));
            dout.writeFloat(context.getEntryScore(i));
            if (!context.isFinal() && context.getExtensionContext(i) != null) {
                LMContext next = context.getExtensionContext(i);
                dout.writeFloat(next.getBackoffProbability());
                saveProbabilities(next, dout);
            } else {
                dout.writeFloat(-1);
                dout.writeInt(0);
            }
        }
    }

    /**
     * Reverse of saveProbabilities. Each entry's backoff value is read before its child's size and
     * is passed down, so it is set on the child node, not on this one.
     */
    private LMContext loadProbabilities(int size, int level, float backoff, DataInputStream din) throws IOException {
        boolean oisFinal = (level == m_nmodelDepth);

        int[] keys = new int[size];
        float[] scores = new float[size];

        LMContext[] contexts = null;
        if (!oisFinal) {
            contexts = new LMContext[size];
        }

        float fnext;
        int nnext;

        for (int i = 0; i < size; i++) {
            keys[i] = din.readInt();
            scores[i] = din.readFloat(); //Probability for this ngram (e.g. m(a.b))
            fnext = din.readFloat(); //Backoff parameter for the next gram level of this ngram (e.g. a(a.b), then a(a.) etc..)
            nnext = din.readInt();
            if (nnext > 0) {
                if (!oisFinal) {
                    contexts[i] = loadProbabilities(nnext, level + 1, fnext, din);
                } else {
                    Print.error("Next context not empty, although this one is final");
                    End.exit(0);
                }
            }
        //else, the next context (i.e. contexts[i]) stays null
        }
        LMContext lmc = LMContext.getNewContext(keys, scores, contexts, oisFinal);
        lmc.setBackoffProbability(backoff);
        return lmc;
    }
}
