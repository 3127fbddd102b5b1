package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * A Class to build Katz Language Models
 */
public class KatzModel extends GramModel {
    //==================================================================
    // Constructors/Destructors
    //==================================================================

    /**
     * Creates a Katz model from scratch (an empty Model)
     */
    public KatzModel(int ngramsize, BackoffType type) {
        super(ngramsize, type);
        // This is only a warning; any backoff type is still accepted.
        if (!type.equals(BackoffType.STANDARD))
            Print.warning("It is unusual that Katz is modeled with: " + type.toString() + " backoff.");
    }

    /**
     * Creates a Katz model from a Statistics fully ready statistics Model, loaded from file
     */
    public KatzModel(String name) {
        super(name);
        if (!m_backoffType.equals(BackoffType.STANDARD))
            Print.warning("It is unusual that Katz is modeled with: " + m_backoffType.toString() + " backoff.");
    }

    //==================================================================
    // Modeling Routines
    //==================================================================

    /**
     * Uses the statistics model to generate the Katz probabilities
     *
     * @param K Defines where to start assigning probabilities instead of counts to n-grams.
     **/
    public void transform2KatzModel(int K) {
        //To do so there is a top down run on the trie space

        // Create an empty probability model first
        m_probabilities = new Hashtable((int) (m_dhashFactor * m_statistics.size()) + 1);

        // Create counters and initialize
        int maxcount = 4 * K + 2;
        // Buckets cover counts 0 to maxcount - 1, so K = 2 gives 0 to 9. getKatz walks prob up to
        // counts.length - 1, so both arrays must have this size.
        int[] count = new int[maxcount];
        double totalcount = 0.0F;

        for (int i = 0; i < maxcount; i++)
            count[i] = 0;

        // Compute the count of counts and the total number of n-grams in the training data:
        Word w;
        StatisticsNode sn;

        for (Enumeration eds = m_statistics.keys(); eds.hasMoreElements(); ) {
            w = (Word) eds.nextElement();
            sn = (StatisticsNode) m_statistics.get(w);
            totalcount += sn.m_fcount;
            // Counts of maxcount or more go into no bucket. Below, they get their plain relative
            // frequency count / totalcount instead.
            if (sn.m_fcount < maxcount)
                count[(int) sn.m_fcount]++;
        }

        // Compute the probabilities for each n-gram:
        float[] prob = new float[maxcount];
        boolean validProbabilities = getKatz(count, prob, K, totalcount);

        // A failed unigram distribution ends the program, because every context with a one-word
        // history backs off to this table.
        if (!validProbabilities) {
            Print.error("Smoothing error with unigram...");
            End.exit();
        }

        // Special for smoothed unigram
        if (count[0] > 0)
            prob[0] /= (float) count[0];
        else {
            // No unigram has a zero count, so the mass getKatz reserved for unseen words is handed
            // back. With prob[0] = 0.2, totalcount 1000 becomes 800 and a prob[1] of 0.0004
            // becomes 0.0005.
            totalcount *= 1.0D - (double) prob[0];
            for (int i = 1; i < maxcount; i++)
                prob[i] = (float) ((double) prob[i] / (1.0D - (double) prob[0]));
        }

        // Add the probabilities to the grams element:
        ProbabilityNode pn;
        for (Enumeration eds = m_statistics.keys(); eds.hasMoreElements(); ) {
            w = (Word) eds.nextElement();
            sn = (StatisticsNode) m_statistics.get(w);
            pn = new ProbabilityNode();
            if (sn.m_fcount < maxcount)
                pn.m_fprobability = prob[(int) sn.m_fcount];
            else
                pn.m_fprobability = (float) ((double) sn.m_fcount / totalcount);
            m_probabilities.put(w, pn);
        }

        // For every other level, do the same, but now we need there context
        // To do this, we need a QUEUE with all the elements on that level properly labeled
        for (int i = 1; i < m_nmodelDepth; i++) {
            LinkedList taskQ = new LinkedList();
            createListOfTasks(taskQ, i, null, m_statistics, m_probabilities);
            while (!taskQ.isEmpty()) {
                Task t = (Task) taskQ.removeFirst();
                katz(t.m_statisticsNode, t.m_probabilityNode, t.m_history, K);
            }
        }
    }


    /**
     * Uses the statistics model to generate the Katz2 probabilities
     *
     * @param K Defines where to start assigning probabilities instead of counts to n-grams.
     **/
    public void transform2Katz2Model(int K) {
        //To do so there is a top down run on the trie space

        // Create an empty probability model first
        m_probabilities = new Hashtable((int) (m_dhashFactor * m_statistics.size()) + 1);

        // Create counters and initialize
        int maxcount = 4 * K + 2;
        int[] count = new int[maxcount];
        double totalcount = 0.0F;

        for (int i = 0; i < maxcount; i++)
            count[i] = 0;

        // Compute the count of counts and the total number of n-grams in the training data:
        Word w;
        StatisticsNode sn;

        for (Enumeration eds = m_statistics.keys(); eds.hasMoreElements(); ) {
            w = (Word) eds.nextElement();
            sn = (StatisticsNode) m_statistics.get(w);
            totalcount += sn.m_fcount;
            if (sn.m_fcount < maxcount)
                count[(int) sn.m_fcount]++;
        }

        // Compute the probabilities for each n-gram:
        float[] prob = new float[maxcount];
        // Here prob[0] stays as reserved mass even when no unigram has a zero count; nothing is
        // rescaled.
        boolean validProbabilities = getKatz2(count, prob, K, totalcount);

        if (!validProbabilities) {
            Print.error("Smoothing error with unigram...");
            End.exit();
        }

        // Special for smoothed unigram
        if (count[0] > 0)
            prob[0] /= (float) count[0];

        // Add the probabilities to the grams element:
        ProbabilityNode pn;
        for (Enumeration eds = m_statistics.keys(); eds.hasMoreElements(); ) {
            w = (Word) eds.nextElement();
            sn = (StatisticsNode) m_statistics.get(w);
            pn = new ProbabilityNode();
            if (sn.m_fcount < maxcount)
                pn.m_fprobability = prob[(int) sn.m_fcount];
            else
                pn.m_fprobability = (float) ((double) sn.m_fcount / totalcount);
            m_probabilities.put(w, pn);
        }

        // For every other level, do the same, but now we need there context
        // To do this, we need a QUEUE with all the elements on that level properly labeled
        for (int i = 1; i < m_nmodelDepth; i++) {
            LinkedList taskQ = new LinkedList();
            createListOfTasks(taskQ, i, null, m_statistics, m_probabilities);
            while (!taskQ.isEmpty()) {
                Task t = (Task) taskQ.removeFirst();
                katz2(t.m_statisticsNode, t.m_probabilityNode, t.m_history, K);
            }
        }

    }

    //==================================================================
    // Modeling Routines: Auxiliary Methods
    //==================================================================

    /**
     * Uses the statistics tree structure to create a Katz model
     *
     * @param statisticsNode is the statistics counts part of the tree
     * @param probabilityNode is the node for which probabilities and backoffs have to be computed
     * @param h is the array with the light history (from highest to lower), this is necessary for backoff prob.
     * @param K Defines where to start assigning probabilities instead of counts to n-grams.
     **/
    private void katz(StatisticsNode statisticsNode, ProbabilityNode probabilityNode, Word[] h, int K) {
        // Dropping h[0] gives the next shorter history. With a one-word history it stays null and
        // the backoff reads the unigram table.
        Word[] lighterHistory = null;
        if (h.length > 1) {
            lighterHistory = new Word[h.length - 1];
            for (int i = 0; i < lighterHistory.length; i++)
                lighterHistory[i] = h[i + 1];
        }

        // First part of Katz does what is necessary for the statisticsNode, to get the counting statistics
        // 1) Get the count of counts:
        // count[0] corresponds to the number of unseen words in this context
        // count[1] corresponds to hapaxes in this context.
        int maxcount = 4 * K + 2;
        int[] count = new int[maxcount];
        double totalcount = 0.0F;

        for (Enumeration eds = statisticsNode.m_nextGram.keys(); eds.hasMoreElements(); ) {
            Word w = (Word) eds.nextElement();
            StatisticsNode sn = (StatisticsNode) statisticsNode.m_nextGram.get(w);
            totalcount += sn.m_fcount;
            if (sn.m_fcount < maxcount)
                count[(int) sn.m_fcount]++;
        }

        // For this context probability distribution for each n-gram in this context:
        float[] prob = new float[maxcount];
        boolean validContext = getKatz(count, prob, K, totalcount);

        // getKatz fails when fewer than three distinct counts occur. That includes an empty
        // context, which it rejects before dividing by a zero total. The context then keeps a null
        // m_nextGram.
        if (validContext) {
            // 2) Create the probabilityNode to associate with this context
            probabilityNode.m_nextGram = new Hashtable((int) (m_dhashFactor * statisticsNode.m_nextGram.size()) + 1);

            // These are for the backoff
            float present = 0.0F;
            // After the loop the backoff weight is (1 - present) / (1 - backoffpresent). With
            // present = 0.9 and backoffpresent = 0.6, unseen words get 0.1 / 0.4 = 0.25 times
            // their lower-order probability.
            float backoffpresent = 0.0F;

            for (Enumeration eds = statisticsNode.m_nextGram.keys(); eds.hasMoreElements(); ) {
                Word w = (Word) eds.nextElement();
                StatisticsNode sn = (StatisticsNode) statisticsNode.m_nextGram.get(w);
                ProbabilityNode pn = new ProbabilityNode();

                if (sn.m_fcount < maxcount)
                    pn.m_fprobability = prob[(int) sn.m_fcount];
                else
                    pn.m_fprobability = (float) ((double) sn.m_fcount / totalcount);

                probabilityNode.m_nextGram.put(w, pn);

                // Get the probability values through the word that appear in this context
                present += pn.m_fprobability;
                // The lower-order probability of each seen word is summed so the weight
                // renormalises over unseen words only.
                if (lighterHistory == null)
                    backoffpresent += ((ProbabilityNode) m_probabilities.get(w)).m_fprobability;
                else
                    backoffpresent += getProbability(lighterHistory, w);
            }
            // Double check for probabilities (typical check)
            if (Math.abs(1.0F - prob[0] - present) > 0.0001)
                Print.warning("Total probability assigned is: " + Float.toString(prob[0] + present));

            // Unseen words in this context get the probability of their last level of smoothing,
            // scaled by the backoff weight
            probabilityNode.m_fnextBackoffProbability = (1.0F - present) / (1.0F - backoffpresent);

        } else
            probabilityNode.m_nextGram = null;

    }

    /**
     * Uses the statistics tree structure to create a Katz model
     *
     * @param statisticsNode is the statistics counts part of the tree
     * @param probabilityNode is the node for which probabilities and backoffs have to be computed
     * @param h is the array with the light history (from highest to lower), this is necessary for backoff prob.
     * @param K Defines where to start assigning probabilities instead of counts to n-grams.
     **/
    private void katz2(StatisticsNode statisticsNode, ProbabilityNode probabilityNode, Word[] h, int K) {
        Word[] lighterHistory = null;
        if (h.length > 1) {
            lighterHistory = new Word[h.length - 1];
            for (int i = 0; i < lighterHistory.length; i++)
                lighterHistory[i] = h[i + 1];
        }

        // First part of Katz does what is necessary for the statisticsNode, to get the counting statistics
        // 1) Get the count of counts:
        // count[0] corresponds to the number of unseen words in this context
        // count[1] corresponds to hapaxes in this context.
        int maxcount = 4 * K + 2;
        int[] count = new int[maxcount];
        int totalcount = 0;

        for (int i = 0; i < maxcount; i++)
            count[i] = 0;

        for (Enumeration eds = statisticsNode.m_nextGram.keys(); eds.hasMoreElements(); ) {
            Word w = (Word) eds.nextElement();
            StatisticsNode sn = (StatisticsNode) statisticsNode.m_nextGram.get(w);
            totalcount += sn.m_fcount;
            if (sn.m_fcount < maxcount)
                count[(int) sn.m_fcount]++;
        }

        // For this context probability distribution for each n-gram in this context:
        float[] prob = new float[maxcount];
        boolean validContext = getKatz2(count, prob, K, totalcount);

        if (validContext) {
            // 2) Create the probabilityNode to associate with this context
            probabilityNode.m_nextGram = new Hashtable((int) (m_dhashFactor * statisticsNode.m_nextGram.size()) + 1);

            // These are for the backoff
            float present = 0.0F;
            float backoffpresent = 0.0F;

            for (Enumeration eds = statisticsNode.m_nextGram.keys(); eds.hasMoreElements(); ) {
                Word w = (Word) eds.nextElement();
                StatisticsNode sn = (StatisticsNode) statisticsNode.m_nextGram.get(w);
                ProbabilityNode pn = new ProbabilityNode();

                if (sn.m_fcount < maxcount)
                    pn.m_fprobability = prob[(int) sn.m_fcount];
                else
                    pn.m_fprobability = sn.m_fcount / totalcount;

                probabilityNode.m_nextGram.put(w, pn);

                // Get the probability values through the word that appear in this context
                present += pn.m_fprobability;
                if (lighterHistory == null)
                    backoffpresent += ((ProbabilityNode) m_probabilities.get(w)).m_fprobability;
                else
                    backoffpresent += getProbability(lighterHistory, w);
            }
            // Double check for probabilities (typical check)
            if (Math.abs(1.0F - prob[0] - present) > 0.0001)
                Print.warning("Total probability assigned is: " + Float.toString(prob[0] + present));

            // Unlike katz, this spreads the reserved mass prob[0] rather than 1 - present; the two
            // agree only when the check above passes.
            probabilityNode.m_fnextBackoffProbability = prob[0] / (1.0F - backoffpresent);

        } else
            probabilityNode.m_nextGram = null;

    }

    /**
     * Creates the probability of the count of counts.
     *
     * @param counts The number of words that occur i times where i is the index of the counts array.
     * @param prob The probability assigned to this history (child level)
     * @param k The number of count levels that get discounted
     * @param totalcount Total number of words given a certain history
     */
    private boolean getKatz(int[] counts, float[] prob, int k, double totalcount) {
        // First make a pointer containing the different feasible number of hits to n-grams;
        // adapted for the particular history:
        int[] pcount = new int[k + 2];
        int j = 1;
        // the above vector of pointers will be used several times:
        for (int i = 1;i < counts.length & j < pcount.length;i++) {
            if (counts[i] > 0)
                pcount[j++] = i;
        }

        // If it is not possible to have k+2 feasible number of hits to n-grams then
        // k is adjusted to the maximum feasible. If it is only 2 (or less) Katz probabilities cannot be generated!
        if (j != pcount.length)
            if ((k = j - 2) <= 1) // k=0 would be just Good-Turing
                return false;

        // Once the pointer to the number of feasible hits is created, then the formula for Katz can start:
        // Computing first y, that goes in the same value for all:
        float y = (float) (pcount[k + 1] * counts[pcount[k + 1]]) /
                (float) (pcount[1] * counts[pcount[1]]);

        
        float x;
        j = 1;
        int i = pcount[j];
        // The first k occurring counts are discounted, jumping along pcount. Once j passes k,
        // every index from pcount[k+1] up to counts.length - 1 that occurs gets its plain relative
        // frequency. Other entries keep the zero of the callers' fresh arrays.
        while (i < counts.length) {
            if (j <= k) {
                // x is r_{j+1}·n_{r_{j+1}} / (r_j·n_{r_j}), and y is the same ratio between the
                // top level and the first. In the example y = 3·2 / (1·10) = 0.6 and, for r = 1, x
                // = 2·4 / 10 = 0.8. The discount (x - y)/(1 - y) is then 0.5, so prob[1] = 0.5 /
                // totalcount.
                x = (float) (pcount[j + 1] * counts[pcount[j + 1]]) /
                        (float) (pcount[j] * counts[pcount[j]]);
                prob[i] = (float) (((x - y) / (1.0 - y)) * i / totalcount);
                // With badly smoothed data (x-y)/(1-y) can be = or > than 1.0 (totally asymmetric)
                if (prob[i] <= 0.0F || prob[i] >= 1.0F) {
                    // A discounted probability outside (0, 1) rejects the whole distribution;
                    // callers treat false as an unusable context.
                    return false;
                }
                i = pcount[++j];
            } else {
                if (counts[i] > 0)
                    prob[i] = (float) ((float) (i)/totalcount);
                i++;
            }
        }
        // Probability mass reserved for unseen words:
        prob[0] = (float) (pcount[1] * counts[pcount[1]] / totalcount);

        // prob[0] was set to the mass of the lowest occurring count, r_1·n_{r_1} / totalcount; 10
        // hapaxes in 100 tokens reserve 0.1.
        return true;
    }

    /**
     * Returns the probability that corresponds to this count using Katz 2
     *
     * @param counts The number of words that occur i times where i is the index of the counts array
     * @param prob The probability assigned to this history (child level)
     * @param k The number of count levels that get discounted
     * @param totalcount Total number of words given a certain history
     */
    private boolean getKatz2(int[] counts, float[] prob, int k, double totalcount) {

        // First make a pointer containing the different feasible number of hits to n-grams;
        // adapted for the particular history:
        int[] pcount = new int[k + 2];
        int j = 1;

        for (int i = 1;i < counts.length & j < pcount.length;i++) {
            if (counts[i] > 0)
                pcount[j++] = i;
        }

        // If it is not possible to have k+2 feasible number of hits to n-grams then
        // k is adjusted to the maximum feasible. If it is only 2 (or less) Katz probabilities cannot be generated!
        if (j != pcount.length)
            if ((k = j - 2) <= 1) // k=0 would be just Good-Turing
                return false;

        // Getting lambda here, as a normalized prob mass to delete from the Good-Turing distribution:
        float lambda = 0.0F;

        // lambda is the share of levels r_2..r_k among the tokens of levels r_2..r_{k+1}. The loop
        // leaves j = k + 1 for the division below. In the example lambda = 8 / (8 + 6), about
        // 0.57.
        for (j = 2;j <= k;j++)
            lambda += (float) (pcount[j] * counts[pcount[j]]);

        lambda /= lambda + pcount[j] * counts[pcount[j]];

        j = 1;
        int i = pcount[j];
        while (i < counts.length) {
            if (j <= k) {
                // Each discounted level gets the Good-Turing count r_{j+1}·n_{r_{j+1}} / n_{r_j}
                // scaled by lambda; for r = 1 that is 0.57·8/10 ≈ 0.46 over totalcount. There is
                // no range check here, so getKatz2 succeeds whenever k stays above 1.
                prob[i] = (float) (lambda * pcount[j + 1] * counts[pcount[j + 1]] / counts[i] / totalcount);
                i = pcount[++j];
            } else {
                if (counts[i] > 0)
                    prob[i] = (float) ((float) (i)/totalcount);
                i++;
            }
        }

        // Probability mass reserved for unseen words:
        prob[0] = (float) (pcount[1] * counts[pcount[1]] / totalcount);

        return true;
    }
}

/* --- EOF --- */
