/*
 * Times how quickly sorted token containers absorb repeated removals and reinsertions, comparing a
 * doubly linked list, a singly linked list and a java.util.TreeSet. main either picks one
 * container from its single argument, or runs every container across several sizes through
 * runFullTest. Each run seeds Random with the same fixed value, fills the container with m_nsize
 * tokens, then for m_nloops rounds walks it, drops elements whose random draw falls below
 * m_dthreshold, and inserts as many new random tokens. The time for the random draws alone is
 * measured first by runRandomGenerator and subtracted, so m_nsize, which every run method reads,
 * must be set before any of them is called.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.SortedList;
import edu.ucsd.tree.tokens.SortedSingleLinkedList;
import edu.ucsd.tree.tokens.TokenList;

import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

public class SortedListRuntimeTest
{

    /**
     * Number of remove-and-refill rounds each timed run performs.
     */
    static final int m_nloops = 2000000;
    /**
     * Starting element count for every run; runFullTest overwrites it with each entry of m_nsizes
     * in turn.
     */
    private static int m_nsize = 3;
    private static int[] m_nsizes = { 3, 5, 10, 20, 50, 100, 200, 500};
    /**
     * Cutoff compared against each random draw in the timing loops; a draw below it counts as one
     * removal.
     */
    static final double m_dthreshold = 0.3;
    private static String m_usage =
        "Usage: java debug.SortedListRuntimeTest <double|single|rbt|full>";
    /**
     * Set in main: true sends the run to runList, false to runTreeSet.
     */
    private static boolean m_oisList;

    public static void main(String[] args)
    {
        // Exactly one argument is accepted; anything else prints the usage text and exits.
        if (args.length != 1)
        {
            Print.dialog(m_usage);
            End.exit(0);
        }

        // Only one of these is assigned by the branch taken; m_oisList decides which one reaches a
        // runner, so the null one is never used.
        TokenList list = null;
        TreeSet set = null;

        if (args[0].equalsIgnoreCase("double"))
        {
            Print.dialog("Testing for SortedList (double linked)");
            list = new SortedList();
            m_oisList = true;
        }
        else if (args[0].equalsIgnoreCase("single"))
        {
            Print.dialog("Testing for SortedSingleLinkedList");
            list = new SortedSingleLinkedList();
            m_oisList = true;
        }
        else if (args[0].equalsIgnoreCase("rbt"))
        {
            Print.dialog("Testing for TreeSet");
            set = new TreeSet();
            m_oisList = false;
        }
        else if (args[0].equalsIgnoreCase("full"))
        {
            // Full mode loops over all sizes and containers itself and exits here, so the
            // single-run code below does not run.
            Print.dialog("Running full tests...");
            String results = runFullTest(-889275714);
            Print.dialog(results);
            End.exit(0);
        }
        else
        {
            Print.error("Unknown option specified to SortedListRuntimeTest");
            Print.error(m_usage);
            End.exit(0);
        }
        // The same seed as the full test, so a single run and the matching full-test row start
        // from one random sequence.
        long lseed = -889275714;
        Random random = new Random(lseed);
        // the time for just generating these many random numbers
        long loffset = runRandomGenerator(random); 
        // Reseeding restarts the generator, so the timed run begins from the same state that the
        // offset measurement began from.
        random = new Random(lseed);
        Print.dialog("Looping " + m_nloops + " times. ");
        Print.dialog("Initial list contains " + m_nsize + " elements. ");
        Print.dialog("Removal threshold is " + 
            100 * m_dthreshold + " percent.");
        if (m_oisList)
        {
            runList(list, random, true, loffset);
        }
        else
        {
            runTreeSet(set, random, true, loffset);
        }
    }

    /**
     * Builds a tab-separated table with one row per entry of m_nsizes. For each size it sets
     * m_nsize, measures the random-number offset, then times the single linked list, the double
     * linked list and the TreeSet, each with a freshly seeded Random and verbose off. The columns
     * follow the header: size, three container times with the offset already subtracted, the raw
     * offset, then the raw time of the Gaussian generator loop. For example, a size-3 row has the
     * shape 3, single, double, tree, offset, gauss.
     */
    private static String runFullTest(long lseed)
    {
        String results = 
            "size\tSingle\tDouble\tTreeMap\tRndNumGen\tRndNumGenGau\n";
        for (int i = 0; i < m_nsizes.length; i++)
        {
            Print.dialog("Running size " + m_nsizes[i]);
            // Changes the shared static size that every run method below reads.
            m_nsize = m_nsizes[i];
            Random random = new Random(lseed);
            long loffset = runRandomGenerator(random);
            results += m_nsizes[i] + "\t";
            random = new Random(lseed);
            TokenList list = new SortedSingleLinkedList();
            results += runList(list, random, false, loffset) + "\t";
            random = new Random(lseed);
            list = new SortedList();
            results += runList(list, random, false, loffset) + "\t";
            random = new Random(lseed);
            TreeSet set = new TreeSet();
            results += runTreeSet(set, random, false, loffset) + "\t";
            random = new Random(lseed);
            results += loffset + "\t" + 
                runRandomGeneratorWithGaussians(random) + "\n";
        }
        return results;
    }
    
    /**
     * Times only the random draws a container run would make. The first loop matches the m_nsize
     * initial inserts and is left untimed. Each round then draws m_nsize doubles to count removals
     * and one int per counted removal. Returns elapsed milliseconds, which callers subtract from
     * container times as loffset.
     */
    private static long runRandomGenerator(Random random)
    {
        for (int i = 0; i < m_nsize; i++)
        {
            random.nextInt(Integer.MAX_VALUE);
        }
        long ltime = System.currentTimeMillis();
        for (int i = 0; i < m_nloops; i++)
        {
            int ncount = 0;
            for (int j = 0; j < m_nsize; j++)
            {
                // A uniform draw in [0,1); a value below m_dthreshold counts as a removal.
                if (random.nextDouble() < m_dthreshold)
                {
                    ncount++;
                }
            }
            for (int j = 0; j < ncount; j++)
            {
                random.nextInt(Integer.MAX_VALUE);
            }
        }
        ltime = System.currentTimeMillis() - ltime;
        return ltime;
    }
    
    /**
     * Same structure as runRandomGenerator, but it counts removals with nextGaussian, the
     * distribution that runList and runTreeSet use. Its time only appears in the full-test table
     * and is never subtracted.
     */
    private static long runRandomGeneratorWithGaussians(Random random)
    {
        for (int i = 0; i < m_nsize; i++)
        {
            random.nextInt(Integer.MAX_VALUE);
        }
        long ltime = System.currentTimeMillis();
        for (int i = 0; i < m_nloops; i++)
        {
            int ncount = 0;
            for (int j = 0; j < m_nsize; j++)
            {
                if (random.nextGaussian() < m_dthreshold)
                {
                    ncount++;
                }
            }
            for (int j = 0; j < ncount; j++)
            {
                random.nextInt(Integer.MAX_VALUE);
            }
        }
        ltime = System.currentTimeMillis() - ltime;
        return ltime;
    }
    
    /**
     * Fills the list with m_nsize random tokens outside the timed part. Then for m_nloops rounds
     * it walks the list with its internal cursor, calls removePrevious whenever a Gaussian draw is
     * below m_dthreshold, and afterwards inserts as many new random tokens as were removed.
     * Returns elapsed milliseconds minus loffset, which goes negative if the offset exceeds the
     * measured time.
     */
    private static long runList(TokenList list, Random random, 
        boolean verbose, long loffset)
    {
        for (int i = 0; i < m_nsize; i++)
        {
            list.insertObject(new SimpleToken(
                random.nextInt(Integer.MAX_VALUE)));
        }
        long ltime = System.currentTimeMillis();
        for (int i = 0; i < m_nloops; i++)
        {
            int ncount = 0;
            // Each pass restarts the list's cursor; the walk ends when getNext returns null.
            list.resetIterator();
            while (list.getNext() != null)
            {
                if (random.nextGaussian() < m_dthreshold)
                {
                    list.removePrevious();
                    ncount++;
                }
            }
            for (int j = 0; j < ncount; j++)
            {
                list.insertObject(new SimpleToken(
                    random.nextInt(Integer.MAX_VALUE)));
            }
        }
        // Subtracting loffset takes out the estimated cost of the random number generation inside
        // the loop.
        ltime = System.currentTimeMillis() - ltime - loffset;
        if (verbose)
        {
            Print.dialog("Time: " + ltime);
        }
        if (verbose)
        {
            // The cursor is reset again because the timing loop left it at the end of the list.
            list.resetIterator();
            Print.dialog("Final list is:");
            for (SmartComparable sc = list.getNext(); sc != null; 
                sc = list.getNext())
            {
                Print.dialog(sc.toString());
            }
        }
        return ltime;
    }

    /**
     * Performs the same churn as runList on a TreeSet ordered by SimpleToken.compareTo.
     * TreeSet.add ignores a token whose index equals one already present, so after a refill the
     * set can hold fewer than m_nsize elements. Returns elapsed milliseconds minus loffset.
     */
    private static long runTreeSet(TreeSet set, Random random,
        boolean verbose, long loffset)
    {
        for (int i = 0; i < m_nsize; i++)
        {
            set.add(new SimpleToken(
                random.nextInt(Integer.MAX_VALUE)));
        }
        long ltime = System.currentTimeMillis();
        for (int i = 0; i < m_nloops; i++)
        {
            Iterator it = set.iterator();
            int ncount = 0;
            while (it.hasNext())
            {
                it.next();
                if (random.nextGaussian() < m_dthreshold)
                {
                    // Removal goes through the iterator; calling set.remove during the walk would
                    // make the following next() throw ConcurrentModificationException.
                    it.remove();
                    ncount++;
                }
            }
            for (int j = 0; j < ncount; j++)
            {
                set.add(new SimpleToken(
                    random.nextInt(Integer.MAX_VALUE)));
            }
        }
        ltime = System.currentTimeMillis() - ltime - loffset;
        if (verbose)
        {
            Print.dialog("Time: " + ltime);
        }
        if (verbose)
        {
            Iterator it = set.iterator();
            Print.dialog("Final TreeSet is:");
            while (it.hasNext())
            {
                Print.dialog(it.next().toString());
            }
        }
        return ltime;
    }

    /**
     * This class can be used as a toy for testing a SortedList, or 
     * a TreeSet.
     */
    static public class SimpleToken implements SmartComparable
    {

        /**
         * Width that toString pads or cuts the score text to.
         */
        private static final int m_ndisplay = 6;
        /**
         * Padding source, filled with ASCII spaces by the static block below.
         */
        private static final byte[] m_spaces = new byte[m_ndisplay];
        
        public int m_nmodelIndex;
        public float m_fscore;
        public String m_context;

        static
        {
            for (int i = 0; i < m_ndisplay; i++)
            {
                m_spaces[i] = ' ';
            }
        }
        
        public float getScore()
        {
            return m_fscore;
        }
        
        public int getIndex()
        {
            return m_nmodelIndex;
        }
        
        public Object getBackpointer()
        {
            return null;
        }
        
        /**
         * Forces the float text to exactly m_ndisplay characters so printed columns line up. For
         * example, 0.5 becomes "0.5" plus three spaces, and 0.123456 is cut to "0.1234". The
         * result is the index, four spaces, the score, a tab and the context.
         */
        public String toString()
        {
            String score = String.valueOf(m_fscore);
            int n = score.length();
            if (n < m_ndisplay)
            {
                score = score + new String(m_spaces, 0, m_ndisplay - n);
            }
            else
            {
                score = score.substring(0, m_ndisplay);
            }
            return m_nmodelIndex + "    " + score + "\t" + m_context;
        }
        
        public SimpleToken(int nindex, float fscore, String context)
        {
            m_nmodelIndex = nindex;
            m_fscore = fscore;
            m_context = context;
        }
        
        /**
         * The runtime tests only need the ordering key, so the score is zero and the context is
         * fixed.
         */
        public SimpleToken(int nindex)
        {
            m_nmodelIndex = nindex;
            m_fscore = 0.0f;
            m_context = "nada";
        }

        public boolean checkIntegrity()
        {
            return true;
        }

        /**
         * Orders tokens by m_nmodelIndex alone, so tokens with equal indices compare as equal
         * whatever their scores; the cast throws ClassCastException for any other type.
         */
        public int compareTo(Object x)
        {
            return m_nmodelIndex - ((SimpleToken)x).m_nmodelIndex;
        }
        
        /**
         * Keeps the better of two tokens: it adopts the other token's score and context only if
         * that score is strictly higher, and a tie leaves this token as it is. For example, this
         * at 0.4 and other at 0.7 gives 0.7 with the other's context.
         */
        public void recombine(SmartComparable object)
        {
            SimpleToken st = (SimpleToken)object;
            if (st.m_fscore > m_fscore)
            {
                m_fscore = st.m_fscore;
                m_context = st.m_context;
            }
        }
        /**
         * Like recombine, but the other token's score is shifted first. For example, this at 0.5,
         * other at 0.4 and offset 0.2 gives 0.6, which is higher, so this token becomes 0.6.
         */
        public void recombine(SmartComparable object, float offset)
        {
            SimpleToken st = (SimpleToken) object;
            if (st.m_fscore + offset > m_fscore)
            {
                m_fscore = st.m_fscore + offset;
                m_context = st.m_context;
            }
        }

        /**
         * Returns a new token with the shifted score; this token is not changed.
         */
        public SmartComparable addOffset(float offset)
        {
            return new SimpleToken(m_nmodelIndex, m_fscore + offset, m_context);
        }

        /**
         * Builds the same shifted copy as addOffset and keeps the context.
         */
        public SmartComparable addOffsetAndInitialize(float offset)
        {
            return new SimpleToken(m_nmodelIndex, m_fscore + offset, m_context);
        }

        /**
         * Changes this token in place and returns it rather than a copy.
         */
        public SmartComparable initialize()
        {
            m_context = "Default";
            return this;
        }
        
        /**
         * This method and every one after it prints an error and calls End.exit, so tests may use
         * only the ordering, scoring and recombination methods above.
         */
        public void rescoreAndCreateOutputList(TokenList inputList,
                                               TokenList outputList
                                               )
        {
            Print.error("Not the proper test here");
            End.exit(0);
        }

        public TokenList rescoreCrossWordListAndSetNextStart(
                                                       TokenList activeList, 
                                                       TokenList nextStart
                                                       )
        {
            Print.error("Not the proper test here");
            End.exit(0);
            return null;
        }
        
        public SmartComparable getPhone(float fscore, short[] phones,
        	                          Object newBackpointer)
        {
            Print.error("Not the proper test here");
            End.exit(0);
            return null;
        }
        
        public void setThresholds(float fcurrent, float fnext, float fthreshold)
        {
            Print.error("Not the proper test here.");
            End.exit(0);
        }

        public float getBestScoreEstimateForNextFrame()
        {
            Print.error("Not the proper test here");
            End.exit(0);
            return 0.0f;
        }
        
        public float getBestScore()
        {
            Print.error("Not the proper test here");
            End.exit(0);
            return 0.0f;
        }

        public float getNextFrameThreshold()
        {
            Print.error("Not the proper test here");
            End.exit(0);
            return 0.0f;
        }
        
        public void createNextInputList(TokenList outputList, TokenList inputList,
                							float foffset, short chunk, short cd)
        {
            Print.error("Not the proper test here");
            End.exit(0);
        }

        public void createCrossWordList(TokenList outputList, TokenList cwList,
						                float foffset, short chunk, short findex)
        {
            Print.error("Not the proper test here");
            End.exit(0);
        }

        public void createInputListFromCrossWordList(TokenList crossword, 
						                             TokenList silence, 
						                             short currentWordChunk,
						                             float foffset,
						                             TokenList nextInput
						                             )
        {
            Print.error("Not the proper test here");
            End.exit(0);
        }

        public void setDecoder(Decoder decoder)
        {
            Print.error("method should not be used.");
            End.exit(0);
        }

    }
}
