/*
 * Prints sorted token lists to show how insertObject, insertObjectAndInitialize and addList
 * behave. main fills two pairs of lists from a Random seeded with 0. Each pair gets the same ten
 * tokens, with indices 0 to 9 and scores in [0,1); one list of the pair receives plain inserts and
 * the other initializing inserts. main then merges the pairs crosswise, one merge with a score
 * offset of -0.2, and shows the lists side by side through printListsInParallel. m_odoubleLinked
 * picks the list class for all four lists.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.SortedList;
import edu.ucsd.tree.tokens.SortedSingleLinkedList;
import edu.ucsd.tree.tokens.TokenList;

import java.util.Random;

public class SortedListTest
{
    //NOTE: the public default breaks the convention of making members
    //private, but this simplifyies the programming a little bit.
    private static boolean m_odoubleLinked = false;
    /**
     * Filler cell that printListsInParallel prints for a list that has run out.
     */
    public static SimpleToken def = new SimpleToken(0, 0.0f, "dummy");
    /**
     * Padding source for format, filled with spaces below; it caps the padding at 20 characters.
     */
    public static byte[] spaces = new byte[20];
    
    static
    {
    	for(int i=0;i<spaces.length;i++)
    	{
            spaces[i] = ' ';
    	}	
    }

    public static void main(String[] args)
    {
        Random r = new Random(0);
        // l1 and l3 receive plain inserts; l2 and l4 receive initializing inserts of the same
        // tokens.
        TokenList l1, l2, l3, l4;
        if (m_odoubleLinked)
        {
            l1 = new SortedList();
            l2 = new SortedList();
            l3 = new SortedList();
            l4 = new SortedList();
        }
        else
        {
            l1 = new SortedSingleLinkedList();
            l2 = new SortedSingleLinkedList();
            l3 = new SortedSingleLinkedList();
            l4 = new SortedSingleLinkedList();
        }
        TokenList[] lists = new TokenList[2];
        lists[0] = l1;
        lists[1] = l2;
        String line = "";
        for (int i = 0; i < 10; i++)
        {

            // Ten draws from only ten possible indices make repeated indices likely, which
            // exercises how the lists handle tokens that compare as equal.
            int index = r.nextInt(10);
            float score = r.nextFloat();
            line = line + "(" + index + ")" + format(score, 6) + " ";
            String tag = "list 1";
            // Two distinct but equal tokens, so any in-place change one list makes to its token
            // does not reach the other list.
            SimpleToken st = new SimpleToken(index, score, tag);
            SimpleToken st1 = new SimpleToken(index, score, tag);
            l1.insertObject(st);
            l2.insertObjectAndInitialize(st1);
        }
        Print.dialog(line);
        Print.dialog("List 1:");
        printListsInParallel(lists);
        lists[0] = l3;
        lists[1] = l4;
        Print.dialog("******************************");
        line = "";
        for (int i = 0; i < 10; i++)
        {

            int index = r.nextInt(10);
            float score = r.nextFloat();
            line = line + "(" + index + ")" + format(score, 6) + " ";
            String tag = "list 2";
            SimpleToken st = new SimpleToken(index, score, tag);
            SimpleToken st1 = new SimpleToken(index, score, tag);
            l3.insertObject(st);
            l4.insertObjectAndInitialize(st1);
        }
        Print.dialog(line);
        Print.dialog("List 2:");
        printListsInParallel(lists);
        Print.dialog("******************************");
        // Crosswise merge: l2, holding the initialized first batch, takes the plain second batch
        // from l3; l1 takes the initialized second batch from l4 with an offset of -0.2.
        l2.addList(l3);
        l1.addList(l4, -.2f);
        Print.dialog("l2.addList(l3)\t\tl1.addList(l4,-0.2f):");
        lists[0] = l2;
        lists[1] = l1;
        printListsInParallel(lists);
    }

    /**
     * Pads or truncates the float text to size characters. For example, format(0.25f, 6) gives
     * "0.25" plus two spaces, and format(0.123456f, 4) gives "0.12". Padding comes from spaces, so
     * size minus the text length must not exceed 20.
     */
    public static String format(float f, int size)
    {
        String temp = String.valueOf(f);
        int len = temp.length();
        if (len < size)
        {
            temp += new String(spaces, 0, size - len);
        }
        else
        {
            temp = temp.substring(0, size);
        }
        return temp;
    }

    /**
     * Restarts the list's cursor, then prints the size and every element in list order.
     */
    public static void printList(TokenList list)
    {
        list.resetIterator();
        Print.dialog("The list has " + list.size() + " elements.");
        SmartComparable sc;
        while ((sc = list.getNext()) != null)
        {
            Print.dialog(sc.toString());
        }

    }

    /**
     * Walks all lists in lockstep and builds one row per step, with each cell holding the next
     * element or def's text once that list is exhausted. The sizes line is printed first, because
     * each row is printed at the top of the loop before the next row is built.
     */
    public static void printListsInParallel(TokenList[] lists)
    {
        int nlists = lists.length;
        for (int i = 0; i < nlists; i++)
        {
            lists[i].resetIterator();
        }
        Print.dialog("There are " + nlists + " lists.");
        String out = "the sizes are: ";
        for (int i = 0; i < nlists; i++)
        {
            out += lists[i].size() + "\t";
        }
        boolean isDone = false;
        while (!isDone)
        {
            // Prints the row built in the previous pass; the last row, where every list was
            // exhausted, is built but never printed because the loop stops first.
            Print.dialog(out);
            // Stays true only if every list returned null in this pass.
            isDone = true;
            out = "";
            for (int i = 0; i < nlists; i++)
            {
                SmartComparable sc = lists[i].getNext();
                if (sc != null)
                {
                    out += sc.toString() + "\t|   ";
                    isDone = false;
                }
                else
                {
                    out += def.toString() + "\t|   ";
                }
            }
        }
    }
    
    /**
     * Test token ordered by m_nmodelIndex; its score and context are changed by the recombine and
     * offset methods, and the decoder-specific methods print an error and exit.
     */
    static public class SimpleToken implements SmartComparable
    {

        private static final int m_ndisplay = 6;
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
        public Object getBackpointer()
        {
            return null;
        }
        
        /**
         * Forces the score text to six characters, padding with spaces or cutting, so the parallel
         * columns line up.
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

        public boolean checkIntegrity()
        {
            return true;
        }

        /**
         * Compares by index only, so tokens with equal indices but different scores count as equal
         * when a list sorts them.
         */
        public int compareTo(Object x)
        {
            return m_nmodelIndex - ((SimpleToken)x).m_nmodelIndex;
        }
        
        /**
         * Adopts the other token's score and context only when its score is strictly higher; for
         * example, 0.3 against 0.8 becomes 0.8.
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
         * Shifts the other token's score by offset before comparing; for example, other 0.9 with
         * offset -0.2 gives 0.7, which replaces 0.5 but not 0.75.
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

        public SmartComparable addOffset(float offset)
        {
            return new SimpleToken(m_nmodelIndex, m_fscore + offset, m_context);
        }

        /**
         * Returns a fresh shifted copy, the same as addOffset, with the context kept.
         */
        public SmartComparable addOffsetAndInitialize(float offset)
        {
            return new SimpleToken(m_nmodelIndex, m_fscore + offset, m_context);
        }

        /**
         * Changes this token in place: the context becomes "Default" and the same object is
         * returned.
         */
        public SmartComparable initialize()
        {
            m_context = "Default";
            return this;
        }
        
        /**
         * This method and the decoder-only methods after it print an error and call End.exit; the
         * list tests here never need them.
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

	public void setDecoder(Decoder decoder){
	    Print.error("method should not be used.");
	    End.exit(0);
	}

    }
}
