/*
 * Estimates an interpolated n-gram language model on the count and probability trees kept by
 * GramModel. Contexts on each level are grouped into buckets by a score of their follower counts,
 * held-out text sets the bucket boundaries, EM fits one interpolation weight per level and bucket,
 * and additive constants shape each context's own distribution. Every training entry point records
 * an estimation type, clusters the contexts (optionally building ContextInfo/NGramInfo lists),
 * seeds the weights from Good-Turing ratios, and iterates EM, with golden-section or Powell
 * searches calling back into evaluateFunction. createFinalModel then mixes each level with the one
 * below it. The node field m_fnextBackoffProbability holds in turn a raw bucket score, a bucket
 * index and finally the weight, so these steps must run in that order, and setCminCmax must come
 * before any clustering.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.ContextInfo;
import edu.ucsd.tree.tokens.NGramInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;

public class DirichletModel extends GramModel implements ExtremumFinder {

    /**
     * Selects how probabilities are rebuilt, printed and folded back: 0 for runs with fixed
     * constants and one weight per bucket, 1 for the joint Powell search of runEMTraining(int,
     * double), 2 and 3 for one additive constant per cluster, and 4 and 5 for several. Of the last
     * four, the odd values are the leave-one-out style runs.
     */
    private int m_nestimationType;                    // what is the run type.
    /**
     * When true, a uniform distribution over the vocabulary sits below the unigram with weight
     * m_fbackoffProbability[0][0], and words with count zero get a unigram probability of zero, so
     * their mass comes only from that uniform part.
     */
    private boolean m_oisLowestLevelZerogram = true; // should we have two parameters on the lowest level.
    private boolean m_oisMultiLevelDirichlet;       // does the run have multiparameter dirichlet
    private long m_trainingTime;                    // how much time it took to train
    private double m_dnumberOfIterations;           // what was the average number of iterations per model
    /**
     * Counts evaluateFunction calls for the cluster currently being searched. Each entry is reset
     * before its search, and the count is weighted by the cluster's list size when the average in
     * m_dnumberOfIterations is formed.
     */
    private int[][] m_niterations;                  // number of function evaluations per level and cluster

    // either additive or discounting constants (Dirichlet or Jelinek-Mercer parameters)
    private double[][] m_dbeta;                       // each n-gram gets the parameters; n=index

    /**
     * Read by createClustersAndInitialize to scale non-count scores into histogram slots; after
     * the scan it holds the level's maximum score plus one.
     */
    private double m_ddynamicRange[];               // maximum bucket score on each level (plus one)
    /**
     * Per level, ascending midpoints between neighbouring held-out scores. A level with k buckets
     * holds k-1 boundaries, getBucket maps a score to the first boundary that is not below it, and
     * level 0 stays null.
     */
    private double m_dboundaryArray[][];            // bucket boundaries on each level

    // if we have, e.g., 4-gram model, the probability is interpolated between
    // 4-gram and trigram probabilities. 4-gram distribution is backed off with
    // a trigram, etc. Note that backoff is over the distribution, and not context

    // the following data structures deal with recursive Powell's search
    private PowellSearch m_search;
    /**
     * Line search for a single additive constant; built anew by each single-level run with this
     * object as the function to maximise.
     */
    private GoldenSection m_goldenSearch;
    private int m_nbucketType;
    /**
     * In alternativeClustering, cmin is compared with the summed held-out weight of a bucket,
     * which is a plain occurrence count when m_oequalClusters is true.
     */
    private int m_ncmin[];              // minimum number of examples per bucket (each n-gram distribution)
    private int m_ncmax[];              // maximum number of buckets (each n-gram distribution)


    //variables for Dirichlet clusterting:
    private boolean m_oequalClusters = true; // if this is true, all the counts are considered as equal in the tree building; otherwise, counts are accumulated
    /**
     * Indexed [level][Dirichlet cluster][k]. Entry k is the additive constant for followers seen
     * k+1 times, and the last entry also covers all higher counts. Values are cumulative sums of
     * the searched parameters, see getAdditives.
     */
    private double m_dbeta3[][][];          // Dirichlet parameters on each level;
    /**
     * Second starting point for each search. Its offset from m_dbeta3 brackets the golden-section
     * search and gives the first Powell step along each axis.
     */
    private double m_doldBeta3[][][];       // previous value for Dirichlet parameters
    /**
     * Indexed [level][cluster][direction][component] in difference space (see getParameters); each
     * cluster starts with a diagonal matrix.
     */
    private double m_deigenDirections[][][][];      // this array is used for Powell's conjugate directions search
    /**
     * Indexed [level][Dirichlet cluster]; each list holds ContextInfo entries whose EM
     * contributions evaluateFunction sums for the cluster being searched. Entries whose target
     * count would be zero are kept out.
     */
    private LinkedList m_contexts[][];              // For Dirichlet, list for contexts (within input buckets)
    /**
     * One NGramInfo per held-out position after the first of each sentence, each holding a
     * ContextInfo for every level whose context exists; the E-step walks this list.
     */
    private LinkedList m_ngrams;                    // For Dirichlet, list with all n-grams updated at each step of EM
    // variables to store state during EM recursive function evaluations
    private int m_ncontextLevel;
    /**
     * Together with m_ncontextLevel, selects which list, counter and constants evaluateFunction
     * uses, because the search callbacks receive only the trial point.
     */
    private int m_ncontextBucket;
    private int m_ncontextDirection;

    /**
     * Maps a JM bucket index j to a Dirichlet cluster as j * numDir / numClasses in integer
     * arithmetic, so neighbouring buckets share constants; for example, 5 buckets and 2 clusters
     * give 0, 0, 0, 1, 1.
     */
    private int m_nclusterTransform[][];            // transform Dirichlet clusters in jelinek-mercer clusters

    // multiple iterations within MAP approach:
    private boolean m_oisMAPPerformed = true;       // whether the MAP prior is applied
    /**
     * getMAPAdjustment adds m_dmapBias - 1, that is 0.5 by default, as pseudo-counts to both
     * accumulators of every weight.
     */
    private double m_dmapBias = 1.5;              // prior parameter for the MAP adjustment

    // backoff (interpolation) probability for each level and cluster
    float[][] m_fbackoffProbability;

    //
    // accumulators used during EM
    //

    double m_dtrainingBackoff[][];
    /**
     * Expected held-out counts per level and bucket, credited to the backoff part in
     * m_dtrainingBackoff and to the level's own distribution in m_dtrainingCurrent. The M-step
     * sets each weight to backoff / (backoff + current).
     */
    double m_dtrainingCurrent[][];


    /**
     * Only the level rows of m_dbeta are made here. The bucket arrays need setCminCmax, and the
     * constant rows come from the training methods.
     */
    public DirichletModel(int modelDepth, BackoffType backoffType) {

        super(modelDepth, backoffType);

        m_dbeta = new double[modelDepth][];
    }

    /**
     * m_nmodelDepth is only known after the superclass constructor has run, so m_dbeta is sized
     * after that call.
     */
    public DirichletModel(String filename) {
        super(filename);

        m_dbeta = new double[m_nmodelDepth][];
    }

    public boolean isLowestLevelZerogram() {
        return m_oisLowestLevelZerogram;
    }

    /**
     * Reports the pseudo-count added per accumulator: 0.5 with the default bias of 1.5, and 0 when
     * MAP is off.
     */
    public double getMApBias() {
        if (m_oisMAPPerformed) {
            return m_dmapBias - 1;
        }
        return 0.0;
    }

    public String getFinalParameters() {
        String output = "";
        // The header names the estimation kind and depth. The lines that follow give, per level,
        // the cmin value and then the constants of each cluster. The JM-baseline test comes first,
        // so a baseline run prints only its weights whatever its estimation type.
        if (m_nbucketType == 0) {
            output = "Parameters for Jelinek-Mercer_baseline_" + m_nmodelDepth;

            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + "\nLevel " + i + ":" + m_fbackoffProbability[i][0];
            }

        } else if (m_nestimationType == 0) {
            output = "Parameters for Jelinek-Mercer_" + m_nmodelDepth;
            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + ":" + m_dbeta3[i].length;
            }

            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + "\n" + m_ncmin[i];
                for (int j = 0; j < m_dbeta3[i].length; j++) {
                    output = output + "\t" + m_dbeta3[i][j][0];
                }
            }
        } else if (m_nestimationType == 1) {
            output = "Parameters for Dirichlet_" + m_nmodelDepth;

            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + "\n" + m_ncmin[i];
                for (int j = 0; j < m_dbeta[i].length; j++) {
                    output = output + "\t" + m_dbeta[i][j];
                }

            }
        } else if (m_nestimationType == 2 || m_nestimationType == 3) {
            output = "Parameters for Dirichlet_" + m_nmodelDepth;
            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + ":" + m_dbeta3[i].length;
            }

            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + "\n" + m_ncmin[i];
                for (int j = 0; j < m_dbeta3[i].length; j++) {
                    output = output + "\t" + m_dbeta3[i][j][0];
                }
            }
        } else if (m_nestimationType == 4 || m_nestimationType == 5) {
            output = "Parameters for Dirichlet_" + m_nmodelDepth;

            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + ":" + m_dbeta3[i].length;
            }

            for (int i = 0; i < m_nmodelDepth; i++) {
                output = output + "\n" + m_ncmin[i];
                for (int j = 0; j < m_dbeta3[i].length; j++) {
                    // Each cluster's constants are prefixed with ';' so that lines with several
                    // constants per cluster can be split by cluster.
                    output = output + ";";
                    for (int k = 0; k < m_dbeta3[i][j].length; k++) {
                        output = output + "\t" + m_dbeta3[i][j][k];
                    }
                }
            }
        }
        // m_trainingTime holds milliseconds once a run has finished; during a run it briefly holds
        // the start timestamp.
        output = output + "\nTraining time: " + m_trainingTime + "\tNumber of iterations: " + m_dnumberOfIterations + "\n";

        return output;
    }

    /**
     * Sets cmin and cmax (minimum number of counts per bucket and maximum number of buckets)
     */
    protected void setCminCmax(int[] cmin, int[] cmax, int nbucketType, boolean oisZerogram) {
        // Both arrays need exactly one entry per level. A wrong length ends the program through
        // End.exit, and no field is changed.
        if (cmin.length != m_nmodelDepth) {
            Print.error("Illegal size for cmin (" + cmin.length + ") for n-gram LM, n=" + m_nmodelDepth);
            End.exit();
        } else if (cmax.length != m_nmodelDepth) {
            Print.error("Illegal size for cmax (" + cmax.length + ") for n-gram LM, n=" + m_nmodelDepth);
            End.exit();
        } else {
            m_ncmin = cmin;
            m_ncmax = cmax;
            m_nbucketType = nbucketType;
            m_oisLowestLevelZerogram = oisZerogram;
            m_ddynamicRange = new double[m_nmodelDepth];
            m_fbackoffProbability = new float[m_nmodelDepth][];
            m_dtrainingBackoff = new double[m_nmodelDepth][];
            m_dtrainingCurrent = new double[m_nmodelDepth][];
            // Level 0 has a weight only when the uniform zerogram sits below the unigram, but its
            // arrays always exist. Higher levels get their arrays once their buckets are built.
            m_fbackoffProbability[0] = new float[1];
            m_dtrainingBackoff[0] = new double[1];
            m_dtrainingCurrent[0] = new double[1];
        }

    }

    /**
     * For Dirichlet run, this will specify how many cluters we need on each level, and how many additive parameters we have on each level.
     */
    protected void setAdditiveParameters(int ncounts[], int nadditives[]) {
        // The multilevel flag is set when any level asks for more than one constant. A level
        // asking for fewer than one ends the program.
        m_oisMultiLevelDirichlet = false;

        for (int i = 0; i < nadditives.length; i++) {
            if (nadditives[i] > 1) {
                m_oisMultiLevelDirichlet = true;
            } else if (nadditives[i] < 1) {
                Print.error("Must have at least one parameter...");
                End.exit(0);
            }
        }
        m_dbeta3 = new double[m_nmodelDepth][][]; // multiple parameters per cluster (type of Dirichlet function)
        m_doldBeta3 = new double[m_nmodelDepth][][]; // backing up dbeta3 for faster recomputation
        // Level 0 always gets a single cluster whatever ncounts[0] says; only levels 1 and up use
        // ncounts.
        m_dbeta3[0] = new double[1][];
        m_doldBeta3[0] = new double[1][];

        // Every parameter starts at -0.5 and its old copy at -0.6. As cumulative constants, a
        // three-parameter level starts at -0.5, -1.0, -1.5, and the 0.1 gap per parameter becomes
        // the first search step.
        double template[] = new double[nadditives[0]];
        double oldTemplate[] = new double[nadditives[0]];
        for (int j = 0; j < nadditives[0]; j++) {
            template[j] = -0.5;
            oldTemplate[j] = -0.6;

        }
        m_dbeta3[0][0] = getAdditives(template);
        m_doldBeta3[0][0] = getAdditives(oldTemplate);


        for (int i = 1; i < m_nmodelDepth; i++) {
            template = new double[nadditives[i]];
            oldTemplate = new double[nadditives[i]];
            for (int j = 0; j < nadditives[i]; j++) {
                template[j] = -0.5;
                oldTemplate[j] = -0.6;
            }
            // ncounts[i] is the requested number of Dirichlet clusters on level i;
            // alternativeClusteringExternal later cuts it to the number of JM buckets if it is
            // larger.
            m_dbeta3[i] = new double[ncounts[i]][];
            m_doldBeta3[i] = new double[ncounts[i]][];

            for (int j = 0; j < ncounts[i]; j++) {
                m_dbeta3[i][j] = getAdditives(template);
                m_doldBeta3[i][j] = getAdditives(oldTemplate);
            }

        }
    }

    /**
     * This function returns the MAP adjustment for the likelihood function. The variables that have to be set are the following:
     * m_fbackoffProbability[][], m_dtrainingBackoff[][], m_dtrainingCurrent[][] m_oisLowestLevelZerogram
     *
     * @return the contribution from the prior
     */
    private double getMAPAdjustment() {
        // Acts as a symmetric Beta prior on each weight λ. The accumulators restart at param
        // pseudo-counts, and the return value is param times the sum of log(λ(1-λ)), plus param
        // from the leading 1.0. With param 0.5 and a single weight at 0.5, this gives 0.5 * (1 +
        // ln 0.25) ≈ -0.193. Because it resets the accumulators, it must run at the start of each
        // EM pass, before updateJoint adds expected counts.
        double adjustment = 1.0;
        double param = m_dmapBias - 1.0;
        if (m_oisLowestLevelZerogram) {
            m_dtrainingBackoff[0][0] = param;
            m_dtrainingCurrent[0][0] = param;
            adjustment += Math.log(m_fbackoffProbability[0][0] * (1.0 - m_fbackoffProbability[0][0]));
        }

        for (int i = 1; i < m_nmodelDepth; i++) {
            for (int j = 0; j < m_dtrainingBackoff[i].length; j++) {
                m_dtrainingBackoff[i][j] = param;
                m_dtrainingCurrent[i][j] = param;
                adjustment += Math.log(m_fbackoffProbability[i][j] * (1.0 - m_fbackoffProbability[i][j]));
            }
        }
        return (param * adjustment);
    }

    /**
     * All heuristics and criteria for bucketing are here; the criterion is selected by m_nbucketType.
     *
     * @param context     the distribution of next words for the context
     * @param nbucketType requested bucketing criterion
     */
    protected double getBucketScore(Hashtable context, int nbucketType) {
        double score = 0.0;
        // An empty map would make criteria 1 and 2 divide by zero, so it ends the program instead.
        if (context.isEmpty()) {
            Print.error("Empty context in the bucket evaluation");
            End.exit();
        }

        Enumeration e;

        // The criterion is taken from the field m_nbucketType. For followers {a:1, b:1, c:4}: -3
        // gives 2 singletons, -2 gives 3 words, -1 gives 6 events, 1 gives 6/3 = 2.0, and 2 gives
        // 2/6 ≈ 0.33.
        switch (m_nbucketType) {
            case -3:
                // number of singletons
                e = context.elements();
                while (e.hasMoreElements()) {
                    if (((GramModel.StatisticsNode) e.nextElement()).m_fcount == 1.0f) {
                        score += 1.0;
                    }
                }
                return score;

            case -2:
                // number of different words
                return context.size();

            case -1:
                // total number of events
                e = context.elements();
                while (e.hasMoreElements()) {
                    score += ((GramModel.StatisticsNode) e.nextElement()).m_fcount;
                }
                return score;

            case 1:
                // average number of counts per item
                e = context.elements();
                while (e.hasMoreElements()) {
                    score += ((GramModel.StatisticsNode) e.nextElement()).m_fcount;
                }
                return score / context.size();

            case 2:
                // percentage singleton-type events
                double sum = 0.0;
                e = context.elements();
                while (e.hasMoreElements()) {
                    StatisticsNode sn = (GramModel.StatisticsNode) e.nextElement();
                    sum += sn.m_fcount;
                    if (sn.m_fcount == 1.0f) {
                        score += 1.0;
                    }
                }
                return score / sum;

            // Type 0, the JM baseline, has no score, so reaching this point with it is a caller
            // error; any other unknown type also ends the program.
            default:
                Print.error("Unimplemented bucketing criterion: " + m_nbucketType);
                if (m_nbucketType == 0) {
                    Print.error("Illegal function call to getBucketScore with Jelinek-Mercer baseline!");
                }
                End.exit();
        }
        return 0.0;

    }


    /**
     * Returns the bucket score with the contribution of a single occurrence of the target word removed.
     *
     * @param oldScore score of the full context
     * @param context  the distribution of next words for the context
     * @param target   the word whose occurrence is removed
     * @return the adjusted score
     */
    private double removeTargetContribution(double oldScore, Hashtable context, Word target) {

        StatisticsNode sn; // variable for later use.

        // Updates the score from the old value instead of scanning the map again. The target must
        // be present in the map, and only its count is read.
        switch (m_nbucketType) {
            case -3:
                // number of singletons
                sn = (GramModel.StatisticsNode) context.get(target);
                if (sn.m_fcount == 1.0f) {
                    return oldScore - 1.0;
                } else {
                    return oldScore;
                }

            case -2:
                // number of different words
                sn = (GramModel.StatisticsNode) context.get(target);
                if (sn.m_fcount == 1.0f) {
                    return oldScore - 1.0;
                } else {
                    return oldScore;
                }

            case -1:
                // total number of events
                return oldScore - 1.0;

            case 0:
                // JM bucket -- zero.
                return oldScore;

            // For the average, removing a singleton also removes a word type. An average of 2.0
            // over 3 words (6 events) becomes 5/2 = 2.5 when a singleton is removed. Removing one
            // occurrence of a word seen more than once keeps 3 types and gives 2.0 - 1/3 ≈ 1.67.
            case 1:
                // average number of counts per item
                int nwords = context.size();
                sn = (GramModel.StatisticsNode) context.get(target);
                if (sn.m_fcount == 1.0f) {
                    return (oldScore * nwords - 1.0) / (nwords - 1.0);
                } else {
                    return oldScore - 1.0 / nwords;
                }

            // The singleton fraction needs both the singleton count and the total, which a single
            // score cannot supply, so this criterion ends the program.
            case 2:
                // percentage singleton-type events
                Print.error("Can not implement this one efficiently: " + m_nbucketType);
                End.exit(0);
                return 0.0;

            default:
                Print.error("Unimplemented bucketing criterion: " + m_nbucketType);
                if (m_nbucketType == 0) {
                    Print.error("Illegal function call to getBucketScore with Jelinek-Mercer baseline!");
                }
                End.exit();
        }
        return 0.0;
    }

    /**
     * nvariant selects the rule. Under rule 1, a context whose only follower was seen once is not
     * useful, because leaving that occurrence out would leave the context with no events.
     */
    private boolean isContextUseful(Hashtable context) {
        int nvariant = 1;
        Enumeration e;
        StatisticsNode sn;
        switch (nvariant) {
            case 1:
                // useful if there is more than one word, or the single word has count > 1
                if (context.size() > 1) {
                    return true;
                }
                e = context.elements();
                sn = (GramModel.StatisticsNode) e.nextElement();
                if (sn.m_fcount >= 2.0f) {
                    return true;
                }
                break;

            case 2:
                // some of the words has the count > 1, the context is useful
                e = context.elements();
                while (e.hasMoreElements()) {
                    sn = (GramModel.StatisticsNode) e.nextElement();
                    if (sn.m_fcount >= 2.0f) {
                        return true;
                    }
                }
                break;

            default:
                Print.error("Did not set the variant properly.");
                End.exit(0);
        }

        return false;
    }

    /**
     * Fixed-constant run driven by NGramInfo entries. The precision is scaled as in runEMTraining,
     * the constants come from dbeta, EM moves only the weights, and the final distributions are
     * then built from the constants.
     */
    public void runEMListTraining(double dbeta[][], double precision) {
        // TODO: can have held-out/MAP/clustering
        precision *= Math.log(2) * m_nwordsInHeldOut;

        // With type 0, alternativeClusteringExternal builds only all-zero cluster maps and no
        // per-cluster lists, so createLists fills m_ngrams and nothing else.
        m_nestimationType = 0;

        // NGramInfo is configured through static setters, so the model, weights and constants are
        // shared by all its instances.
        NGramInfo.setGramModel(this);

        m_dbeta3 = new double[m_nmodelDepth][1][]; // multiple parameters per cluster (type of Dirichlet function)
        // each cluster has only one additive constant: Jelinek-Mercer

        // use the parameter passed in to set dbeta3 values.
        if (m_oisLowestLevelZerogram) {
            // Each dbeta row has a leading slot that is dropped here, so m_dbeta3 holds only the
            // constants for counts 1, 2 and so on. Without the zerogram, level 0 keeps its single
            // leading value instead.
            double additives[] = new double[dbeta[0].length - 1];
            for (int i = 1; i < dbeta[0].length; i++) {
                additives[i - 1] = dbeta[0][i];
            }
            m_dbeta3[0][0] = additives;
        } else {
            m_dbeta3[0][0] = new double[]{(dbeta[0][0])};
        }

        for (int i = 1; i < m_nmodelDepth; i++) {
            double additives[] = new double[dbeta[i].length - 1];
            for (int j = 1; j < dbeta[i].length; j++) {
                additives[j - 1] = dbeta[i][j];
            }
            m_dbeta3[i][0] = additives;
        }

        alternativeClusteringExternal();
        initializeBackoffWithGT();

        // The weight and constant arrays are handed to NGramInfo before the loop. After the loop,
        // the doubles it holds are copied back into the float weights.
        NGramInfo.setBackoffProbabilities(m_fbackoffProbability);
        NGramInfo.setAdditiveConstants(m_dbeta3);
        // now start the EM

        m_dnumberOfIterations = 0.0;

        double score = 0.0;
        double oldscore = 0.0;
        double difference = 0.0;
        // The loop below runs at least three passes, then continues while the gain in
        // log-likelihood exceeds the scaled precision.
        m_trainingTime = System.currentTimeMillis();
        while (m_dnumberOfIterations <= 2 || difference > precision) {
            // do the MAP hack -- add extra counts onto each bin
            score = NGramInfo.getMAPAdjustment();
            ListIterator li = m_ngrams.listIterator();
            while (li.hasNext()) {
                // The E-step sums the log of each held-out n-gram's probability;
                // calculateBackoffProbabilities then re-estimates the weights from what the E-step
                // gathered.
                score += Math.log(((NGramInfo) li.next()).updateExpectationStep());
            }

            NGramInfo.calculateBackoffProbabilities();

            difference = score - oldscore;
            oldscore = score;
            m_dnumberOfIterations += 1.0;
            if (m_dnumberOfIterations > 1) {
                Print.dialog("Finished iteration " + m_dnumberOfIterations + ", score = " + oldscore + ", difference = " + difference);
            } else {
                Print.dialog("Finished iteration 1, score = " + oldscore);
            }
        }
        m_trainingTime = System.currentTimeMillis() - m_trainingTime;

        double[][] dbackoff = NGramInfo.getBackoffProbabilities();
        for (int i = 0; i < m_nmodelDepth; i++) {
            for (int j = 0; j < m_fbackoffProbability[i].length; j++) {
                m_fbackoffProbability[i][j] = (float) dbackoff[i][j];
            }
        }

        Print.dialog("Training finished successfully.");
        // createExternalProbabilities rebuilds every distribution from the trained constants
        // before createFinalModel mixes the levels. The order matters because the mixing scales
        // the stored probabilities in place.
        createExternalProbabilities();
        createFinalModel(false);
        checkLanguageModel();
        Print.dialog("Models finalized and ready for saving...");
    }

    /**
     * This is the held-out implementation: bucketing etc. are conditioned by held-out data, and the interpolation
     * weights are trained with EM on the held-out data.
     *
     * @param dbeta contains all the dbeta parameters needed for this type of training
     */

    public void runEMTraining(double dbeta[][], double precision) {
        // TODO: the emTraining makes no sense with MAP (so far)

        if (m_oisHeldOutPartOfTraining) {
            // Leave-one-out data, where the held-out text is also part of the counts, cannot be
            // scored by updateJoint here, so the program ends.
            Print.error("Training not able to handle held-out through leave-one-out");
            End.exit(0);
        }

        // The precision is given per held-out word in bits. Multiplying by ln 2 and the held-out
        // word count turns it into a threshold on the summed natural-log score, e.g. 0.001 bits
        // over 10000 words is about 6.9.
        precision *= Math.log(2) * m_nwordsInHeldOut;

        m_nestimationType = 0;

        // m_dbeta keeps the full rows, leading slot included, for recalculateDistributions.
        // m_dbeta3 receives the rows without that slot, for printing.
        m_dbeta = dbeta;

        // Clustering must run before the weight arrays are read below, because it allocates one
        // weight per bucket on each level.
        alternativeClustering();
        Print.dialog("Bucketing operation complete.");

        m_dbeta3 = new double[m_nmodelDepth][1][]; // multiple parameters per cluster (type of Dirichlet function)
        m_nclusterTransform = new int[m_nmodelDepth][]; // to transform Dirichlet cluster id to Jelinek-Mercer cluster

        m_nclusterTransform[0] = new int[]{0};

        // each cluster has only one additive constant: Jelinek-Mercer
        if (m_oisLowestLevelZerogram) {
            double additives[] = new double[dbeta[0].length - 1];
            for (int i = 1; i < dbeta[0].length; i++) {
                additives[i - 1] = dbeta[0][i];
            }
            m_dbeta3[0][0] = additives;
        } else {
            m_dbeta3[0][0] = new double[]{(dbeta[0][0])};
        }

        for (int i = 1; i < m_nmodelDepth; i++) {
            double additives[] = new double[dbeta[i].length - 1];
            for (int j = 1; j < dbeta[i].length; j++) {
                additives[j - 1] = dbeta[i][j];
            }
            m_dbeta3[i][0] = additives;
            // Every bucket maps to cluster 0, so all contexts on a level share one set of
            // constants.
            m_nclusterTransform[i] = new int[m_fbackoffProbability[i].length];
            for (int j = 0; j < m_fbackoffProbability[i].length; j++) {
                m_nclusterTransform[i][j] = 0;
            }
        }

        // Good-Turing ratios seed the weights, and recalculateDistributions builds each context's
        // distribution from m_dbeta. Those distributions stay fixed while EM moves only the
        // weights.
        initializeBackoffWithGT();
        recalculateDistributions();


        double score, oldscore, difference;

        int niterations = 0;
        score = 0.0;
        oldscore = 0.0;
        difference = 0.0;

        m_trainingTime = System.currentTimeMillis();

        /* at least 2 times for robustness, so that we don't go through
         * the maximum boundary if the search only goes there. */
        while (niterations <= 2 || difference > precision) {
            // With MAP on, the accumulators start at the pseudo-count and the score starts with
            // the prior's log term; otherwise both start from zero.
            if (m_oisMAPPerformed) {
                // do the MAP hack -- add extra counts onto each bin
                score = getMAPAdjustment();
            } else {
                score = 0.0;
                if (m_oisLowestLevelZerogram) {
                    m_dtrainingBackoff[0][0] = 0.0;
                    m_dtrainingCurrent[0][0] = 0.0;
                }
                for (int i = 1; i < m_nmodelDepth; i++) {
                    for (int j = 0; j < m_dtrainingBackoff[i].length; j++) {
                        m_dtrainingBackoff[i][j] = 0.0;
                        m_dtrainingCurrent[i][j] = 0.0;
                    }
                }
            }
            //
            // now begin the update (loop over all sentences/speeches in the stream)
            //
            for (int i = 0; i < m_heldOutData.size(); i++) {
                // Each sentence contributes every position except the first. Prefixes of length
                // 2..n score positions 1..n-1, and full n-word windows starting at 1 score
                // positions n onward. With n = 3 and 5 words, the prefixes score positions 1 and
                // 2, and the windows starting at 1 and 2 score positions 3 and 4.
                Word[] sentence = (Word[]) m_heldOutData.get(i);
                //
                // collect the first set of all shorter (that n-1, where n is the max ngram length) contexts
                //
                for (int j = 2; j <= m_nmodelDepth; j++) {
                    // A sentence shorter than the model contributes only the prefixes it contains.
                    if (sentence.length >= j) {
                        Word[] temp = new Word[j];
                        for (int k = 0; k < j; k++) {
                            temp[k] = sentence[k];
                        }
                        score += Math.log(updateJoint(temp, false));
                    }
                }
                //
                // collect the first counts for longer (n-gram; where n is the max ngram length) contexts
                //
                for (int j = 1; j <= sentence.length - m_nmodelDepth; j++) {
                    Word[] temp = new Word[m_nmodelDepth];
                    for (int k = 0; k < m_nmodelDepth; k++) {
                        temp[k] = sentence[j + k];
                    }
                    score += Math.log(updateJoint(temp, false));
                }
            }

            difference = score - oldscore;
            oldscore = score;

            if (++niterations > 1) {
                Print.dialog("Finished iteration " + niterations + ", score = " + oldscore + ", difference = " + difference);
            } else {
                Print.dialog("Finished iteration 1, score = " + oldscore);
            }

            // new probabilities for the mixture model are estimated:
            if (m_oisLowestLevelZerogram) {
                // Each weight becomes its share of the expected counts; for example, 3.0 backoff
                // and 1.0 current give 0.75. Without MAP, a bucket that received no held-out
                // events divides 0 by 0.
                m_fbackoffProbability[0][0] = (float) (m_dtrainingBackoff[0][0] / (m_dtrainingBackoff[0][0] + m_dtrainingCurrent[0][0]));
            }

            for (int i = 1; i < m_nmodelDepth; i++) {
                for (int j = 0; j < m_dtrainingBackoff[i].length; j++) {
                    m_fbackoffProbability[i][j] = (float) (m_dtrainingBackoff[i][j] / (m_dtrainingBackoff[i][j] + m_dtrainingCurrent[i][j]));
                }
            }
        }
        m_trainingTime = System.currentTimeMillis() - m_trainingTime;

        // createFinalModel below gets false because the stored probabilities are not yet scaled by
        // (1 - λ), so it applies that factor itself.
        Print.dialog("Training finished successfully.");

        // just do the final clusters, don't alter probabilities, just redistribute them
        createFinalModel(false);
        checkLanguageModel();

        m_dnumberOfIterations = niterations;

        Print.dialog("Models finalized and ready for saving...");
    }

    /**
     * The estimation type follows from the shape of the constants set by setAdditiveParameters and
     * from whether the held-out text is part of the counts. It steers createLists, the choice of
     * search and the fold-back. setAdditiveParameters must therefore be called first.
     */
    public void runEMExternalTraining(double precision) {
        // TODO: can have held-out/MAP/clustering

        if (m_oisMultiLevelDirichlet) { // Dirichlet multiparamater case
            if (m_oisHeldOutPartOfTraining) {
                m_nestimationType = 5;
                Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, leave-one-out style.");
            } else {
                m_nestimationType = 4;
                Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, held-out style.");
            }
        } else { // traditional Dirichlet
            if (m_oisHeldOutPartOfTraining) {
                m_nestimationType = 3;
                Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, leave-one-out style.");
            } else {
                m_nestimationType = 2;
                Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, held-out style.");
            }
        }

        // The type is set before clustering because alternativeClusteringExternal uses it to
        // decide whether per-cluster lists are made. That clustering also trims m_dbeta3 to the
        // available buckets.
        NGramInfo.setGramModel(this);

        // Dirichlet clusteing: with some new datastructures...
        alternativeClusteringExternal();
        initializeBackoffWithGT();

        NGramInfo.setBackoffProbabilities(m_fbackoffProbability);
        NGramInfo.setAdditiveConstants(m_dbeta3);

        if (m_nestimationType > 3) {
            runMultiLevelTraining(precision);
        } else {
            runSingleLevelTraining(precision);
        }

        checkLanguageModel();
        Print.dialog("Models finalized and ready for saving...");
    }


    private void runSingleLevelTraining(double precision) {

        precision *= Math.log(2) * m_nwordsInHeldOut;

        // nparams counts clusters on levels 1 and up. The level-0 constant is searched too but is
        // not counted. Each line search gets precision / nparams.
        int nparams = 0;
        m_niterations = new int[m_nmodelDepth][];
        m_niterations[0] = new int[1];
        for (int i = 1; i < m_nmodelDepth; i++) {
            m_niterations[i] = new int[m_dbeta3[i].length];
            nparams += m_dbeta3[i].length;
        }
        double loopPrecision = precision / nparams;

        m_goldenSearch = new GoldenSection(this);

        double score, oldscore, difference;

        int niterations = 0;
        score = 0.0;
        oldscore = 0.0;
        difference = 0.0;

        // it is important how many different contexts there are
        int ncontexts = 0;
        // ncontexts is the total number of context entries; it is used to average function
        // evaluations per context.
        ListIterator li = m_ngrams.listIterator();
        while (li.hasNext()) {
            ncontexts += ((NGramInfo) li.next()).getNumberOfContexts();
        }

        m_trainingTime = System.currentTimeMillis();

        /* at least 2 times for robustness, so that we don't go through
         * the maximum boundary if the search only goes there. */
        while (niterations <= 2 || difference > precision) {
            // do the MAP hack -- add extra counts onto each bin
            score = NGramInfo.getMAPAdjustment();
            // Each pass first scores all held-out n-grams and updates the weights with the current
            // constants, then searches new constants cluster by cluster. The reported score
            // therefore lags the constants by one pass.
            li = m_ngrams.listIterator();
            while (li.hasNext()) {
                score += Math.log(((NGramInfo) li.next()).updateExpectationStep());
            }

            NGramInfo.calculateBackoffProbabilities();

            // Constants are searched in [-0.9999, 500]. Staying above -1 keeps beta + count
            // positive for every count of at least one.
            double argmin = -0.9999;
            double argmax = 500.0;
            double dbuffer = 0.0;
            double dtotal = 0.0;
            for (int i = 0; i < m_nmodelDepth; i++) {
                for (int j = 0; j < m_dbeta3[i].length; j++) {
                    // set state of the system for optimization:
                    m_ncontextLevel = i;
                    m_ncontextBucket = j;
                    m_niterations[i][j] = 0;

                    // Golden(Brent) search for the beta parameter on this level j cluster
                    GoldenSection.Point point = m_goldenSearch.findMaximum(m_dbeta3[i][j][0], m_doldBeta3[i][j][0], argmin, argmax, loopPrecision);

                    // Set the initial point for next iteration:
                    if (Math.abs(point.x - m_dbeta3[i][j][0]) > 0.001) {
                        // If the constant moved by more than 0.001, its previous value becomes the
                        // second start point. Otherwise a point 0.001 away is used so that the two
                        // starts differ; for example, staying at 0.3 gives 0.301.
                        m_doldBeta3[i][j][0] = m_dbeta3[i][j][0];
                    } else { // move away from the point we were standing before...
                        m_doldBeta3[i][j][0] = point.x + 0.001;
                    }
                    m_dbeta3[i][j][0] = point.x;
                    // Evaluations are weighted by list size and then divided by ncontexts, giving
                    // an average number of evaluations per context over all clusters.
                    dbuffer += m_niterations[i][j] * m_contexts[i][j].size();
                }
            }
            // how many iterations we needed on average.
            m_dnumberOfIterations += dbuffer / ncontexts;

            difference = score - oldscore;
            oldscore = score;
            if (++niterations > 1) {
                Print.dialog("Finished iteration " + niterations + ", score = " + oldscore + ", difference = " + difference);
            } else {
                Print.dialog("Finished iteration 1, score = " + oldscore);
            }

        }
        m_trainingTime = System.currentTimeMillis() - m_trainingTime;

        // NGramInfo holds the weights as doubles; they are narrowed back into the float array used
        // by createFinalModel.
        double[][] dbackoff = NGramInfo.getBackoffProbabilities();
        for (int i = 0; i < m_nmodelDepth; i++) {
            for (int j = 0; j < m_fbackoffProbability[i].length; j++) {
                m_fbackoffProbability[i][j] = (float) dbackoff[i][j];
            }
        }

        Print.dialog("Training finished successfully.");

        // niterations is added on top of the averaged evaluation counts, so the reported figure is
        // the sum of both.
        m_dnumberOfIterations += niterations;

        createExternalProbabilities();
        createFinalModel(false);
    }

    /**
     * Turns cumulative constants into successive differences, for example [0.2, 0.5, 0.9] into
     * [0.2, 0.3, 0.4]; getAdditives is the inverse. The searches work on these differences, and
     * the input must have at least one entry.
     */
    private double[] getParameters(double additives[]) {
        double parameters[] = new double[additives.length];
        parameters[0] = additives[0];
        for (int i = 1; i < parameters.length; i++) {
            parameters[i] = additives[i] - additives[i - 1];
        }
        return parameters;
    }

    /**
     * Running sum of the parameters: [-0.5, -0.5, -0.5] gives [-0.5, -1.0, -1.5]. Because it is
     * linear, it also maps a search direction in difference space to one in constant space.
     */
    private double[] getAdditives(double parameters[]) {
        double additives[] = new double[parameters.length];
        additives[0] = parameters[0];
        for (int i = 1; i < parameters.length; i++) {
            additives[i] = parameters[i] + additives[i - 1];
        }
        return additives;
    }

    /**
     * @param ncounts	the array containing maximum number of clusters for each level
     * @param nadditives	the array containing how many parameters are there on various levels
     */
    protected void retrainMultilevel(int ncounts[], int nadditives[], double precision) {
        // Needs the lists and contexts left by an earlier external run. The constants are reset to
        // their starting templates, not carried over.
        if (m_ngrams == null || m_contexts == null) {
            Print.error("No lists exist from previous run for the multilevel training!");
            End.exit(0);
        }

        m_oisMultiLevelDirichlet = false;
        boolean oshouldRebuildContexts = false;
        for (int i = 0; i < nadditives.length; i++) {
            // The shape of a ContextInfo depends on how many constants its level has, so a changed
            // count forces the lists to be rebuilt. Only cluster 0 of each level is compared.
            if (nadditives[i] != m_dbeta3[i][0].length) {
                oshouldRebuildContexts = true;
            }
            if (nadditives[i] > 1) {
                m_oisMultiLevelDirichlet = true;
            } else if (nadditives[i] < 1) {
                Print.error("Must have at least one parameter...");
                End.exit(0);
            }
        }

        double template[] = new double[nadditives[0]];
        double oldTemplate[] = new double[nadditives[0]];
        for (int j = 0; j < nadditives[0]; j++) {
            template[j] = -0.5;
            oldTemplate[j] = -0.6;
        }
        m_dbeta3[0][0] = getAdditives(template);
        m_doldBeta3[0][0] = getAdditives(oldTemplate);

        for (int i = 1; i < m_nmodelDepth; i++) {
            // More Dirichlet clusters than JM buckets cannot be mapped, so the request is cut
            // down; this also changes the caller's ncounts array.
            if (ncounts[i] > m_fbackoffProbability[i].length) {
                Print.warning("Too many dirichlet clusters required: " + ncounts[i]);
                Print.warning("There were only " + m_fbackoffProbability[i].length + " JM clusters for n-gram " + i);
                ncounts[i] = m_fbackoffProbability[i].length;
            }

            template = new double[nadditives[i]];
            oldTemplate = new double[nadditives[i]];
            for (int j = 0; j < nadditives[i]; j++) {
                template[j] = -0.5;
                oldTemplate[j] = -0.6;
            }
            m_dbeta3[i] = new double[ncounts[i]][];
            m_doldBeta3[i] = new double[ncounts[i]][];

            for (int j = 0; j < ncounts[i]; j++) {
                m_dbeta3[i][j] = getAdditives(template);
                m_doldBeta3[i][j] = getAdditives(oldTemplate);
            }
        }

        if (m_oisMultiLevelDirichlet) { // Dirichlet multiparamater case
            if (m_oisHeldOutPartOfTraining) {
                m_nestimationType = 5;
                Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, leave-one-out style.");
            } else {
                m_nestimationType = 4;
                Print.dialog("Estimation type=" + m_nestimationType + "; multilevel additive, held-out style.");
            }
        } else { // traditional Dirichlet
            if (m_oisHeldOutPartOfTraining) {
                m_nestimationType = 3;
                Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, leave-one-out style.");
            } else {
                m_nestimationType = 2;
                Print.dialog("Estimation type=" + m_nestimationType + "; single level additive, held-out style.");
            }
        }

        // The previous run's createFinalModel replaced each context's bucket index with its
        // weight, so scores or indices must be restored before the lists are built again.
        computeClusteringScores();

        for (int i = 1; i < m_nmodelDepth; i++) {
            int numDir = ncounts[i];
            int numClasses = m_fbackoffProbability[i].length;
            m_contexts[i] = new LinkedList[numDir];
            for (int j = 0; j < numDir; j++) {
                m_contexts[i][j] = new LinkedList();
            }
            m_nclusterTransform[i] = new int[numClasses];
            for (int j = 0; j < numClasses; j++) {
                // Same integer mapping as in alternativeClusteringExternal, recomputed for the new
                // cluster counts.
                m_nclusterTransform[i][j] = j * numDir / numClasses;
            }
        }

        if (!oshouldRebuildContexts) {
            // just recreate the lists.
            ListIterator li = m_ngrams.listIterator();
            while (li.hasNext()) {
                NGramInfo ngram = (NGramInfo) li.next();
                // With unchanged constant counts, the existing NGramInfo entries are only sorted
                // again into the new cluster lists.
                ngram.updateDirichletBuckets(m_nclusterTransform, m_contexts);
            }
        } else {
            // rebuild the lists
            m_ngrams = new LinkedList();
            // createLists appends to the level-0 list, so it gets a new empty list before the
            // rebuild.
            m_contexts[0][0] = new LinkedList();
            createLists();
        }
        initializeBackoffWithGT();

        NGramInfo.setAdditiveConstants(m_dbeta3);
        NGramInfo.setBackoffProbabilities(m_fbackoffProbability);

        if (m_nestimationType > 3) {
            runMultiLevelTraining(precision);
        } else {
            runSingleLevelTraining(precision);
        }

        checkLanguageModel();
    }

    private void computeClusteringScores() {
        // Needs m_dboundaryArray from an earlier alternativeClustering. Held-out style stores the
        // bucket index and leave-one-out stores the raw score, matching what alternativeClustering
        // leaves behind.
        if (m_nbucketType == 0) {
            Print.error("This method is intended only for multiple runs of Interpolated Additive");
            End.exit(0);
        }
        for (int level = 1; level < m_nmodelDepth; level++) {
            LinkedList list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                if (task.m_probabilityNode.m_nextGram != null) {
                    double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
                    if (m_oisHeldOutPartOfTraining) {
                        task.m_probabilityNode.m_fnextBackoffProbability = (float) score;
                    } else {
                        task.m_probabilityNode.m_fnextBackoffProbability = getBucket(level, score);
                    }

                }
            }
        }
    }

    private void runMultiLevelTraining(double precision) {
        precision *= Math.log(2) * m_nwordsInHeldOut;

        int nparams = 0;
        m_niterations = new int[m_nmodelDepth][];
        m_niterations[0] = new int[1];
        // nparams counts every constant on levels 1 and up. Each Powell search receives
        // loopPrecision times its own dimension, so its share grows with its number of constants.
        for (int i = 1; i < m_nmodelDepth; i++) {
            m_niterations[i] = new int[m_dbeta3[i].length];
            for (int j = 0; j < m_dbeta3[i].length; j++) {
                nparams += m_dbeta3[i][j].length;
            }
        }
        double loopPrecision = precision / nparams;

        boolean osimpleSearch = false;

        // create the initial search directions
        m_deigenDirections = new double[m_nmodelDepth][][][];
        // Initial directions are the axes of difference space, each scaled by the gap between the
        // current and old parameters; with the starting templates, every step is 0.1.
        for (int i = 0; i < m_nmodelDepth; i++) {
            m_deigenDirections[i] = new double[m_dbeta3[i].length][][];
            for (int j = 0; j < m_dbeta3[i].length; j++) {
                int len = m_dbeta3[i][j].length;
                m_deigenDirections[i][j] = new double[len][len];

                double dparameters[] = getParameters(m_dbeta3[i][j]);
                double doldParameters[] = getParameters(m_doldBeta3[i][j]);
                for (int k = 0; k < len; k++) {
                    m_deigenDirections[i][j][k][k] = dparameters[k] - doldParameters[k];
                }
            }
        }

        double score, oldscore, difference;
        int niterations = 0;
        score = 0.0;
        oldscore = 0.0;
        difference = 0.0;

        // it is important how many different contexts there are
        int ncontexts = 0;
        ListIterator li = m_ngrams.listIterator();
        while (li.hasNext()) {
            ncontexts += ((NGramInfo) li.next()).getNumberOfContexts();
        }

        m_trainingTime = System.currentTimeMillis();

        /* at least 2 times for robustness, so that we don't go through
         * the maximum boundary if the search only goes there. */
        while (niterations <= 2 || difference > precision) {
            // do the MAP hack -- add extra counts onto each bin
            score = NGramInfo.getMAPAdjustment();
            li = m_ngrams.listIterator();
            while (li.hasNext()) {
                score += Math.log(((NGramInfo) li.next()).updateExpectationStep());
            }

            NGramInfo.calculateBackoffProbabilities();

            double argmin = -0.9999;
            double argmax = 500.0;
            double dbuffer = 0.0;
            double dtotal = 0.0;
            for (int i = 0; i < m_nmodelDepth; i++) {
                for (int j = 0; j < m_dbeta3[i].length; j++) {
                    // set state of the system for optimization:
                    m_ncontextLevel = i;
                    m_ncontextBucket = j;
                    m_niterations[i][j] = 0;

                    // These bounds apply to each difference, not to the cumulative constants.
                    double minValues[] = new double[m_dbeta3[i][j].length];
                    double maxValues[] = new double[minValues.length];
                    for (int k = 0; k < minValues.length; k++) {
                        minValues[k] = -0.9999;
                        maxValues[k] = 500;
                    }

                    // A new PowellSearch is built for each cluster because the number of constants
                    // can differ between levels.
                    m_search = new PowellSearch(minValues.length, this, minValues, maxValues);
                    double dstart[] = getParameters(m_dbeta3[i][j]);
                    ArrayList directions = new ArrayList();
                    for (int k = 0; k < m_deigenDirections[i][j].length; k++) {
                        directions.add(m_deigenDirections[i][j][k]);
                    }

                    // Starts from the current differences, minimises the negated score through
                    // evaluateFunction(double[]), and converts the best position back into
                    // cumulative constants.
                    PowellSearch.HyperPoint hp = m_search.findMinimum(dstart, directions, loopPrecision * minValues.length);
                    double dadditives[] = getAdditives(hp.m_dposition);

                    // Set the base point for the next run:
                    for (int k = 0; k < m_deigenDirections[i][j].length; k++) {
                        // The current constants move into the old copy before the new values are
                        // stored, so the next pass has two distinct reference points.
                        m_doldBeta3[i][j][k] = m_dbeta3[i][j][k];
                        m_dbeta3[i][j][k] = dadditives[k];
                    }
                    dbuffer += m_niterations[i][j] * m_contexts[i][j].size();
                }
            }
            // how many iterations we needed on average.
            m_dnumberOfIterations += dbuffer / ncontexts;

            difference = score - oldscore;
            oldscore = score;
            if (++niterations > 1) {
                Print.dialog("Finished iteration " + niterations + ", score = " + oldscore + ", difference = " + difference);
            } else {
                Print.dialog("Finished iteration 1, score = " + oldscore);
            }

        }
        m_trainingTime = System.currentTimeMillis() - m_trainingTime;

        double[][] dbackoff = NGramInfo.getBackoffProbabilities();
        for (int i = 0; i < m_nmodelDepth; i++) {
            for (int j = 0; j < m_fbackoffProbability[i].length; j++) {
                m_fbackoffProbability[i][j] = (float) dbackoff[i][j];
            }
        }

        Print.dialog("Training finished successfully.");

        m_dnumberOfIterations += niterations;

        createExternalProbabilities();
        createFinalModel(false);
    }

    private void createExternalProbabilities() {
        // turn off logarithmic storage of probabilities
        ProbabilityNode.m_oisLogProbability = false;

        // The static flag above switches every ProbabilityNode to linear storage before any value
        // is written.
        double beta[] = null;
        for (int level = m_nmodelDepth - 1; level > 0; level--) {
            LinkedList list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                if (task.m_probabilityNode.m_nextGram != null) {
                    int index;
                    // The bucket index comes from where clustering left it. It is 0 for the JM
                    // baseline. For leave-one-out, the raw score is turned into an index and
                    // stored back. For held-out style, the index is already stored.
                    if (m_nbucketType == 0) {
                        index = 0;
                    } else if (m_oisHeldOutPartOfTraining) {
                        index = getBucket(level, task.m_probabilityNode.m_fnextBackoffProbability);
                        task.m_probabilityNode.m_fnextBackoffProbability = index;
                    } else {
                        index = (int) task.m_probabilityNode.m_fnextBackoffProbability;
                    }

                    // Maps the JM bucket to its Dirichlet cluster. beta gets a leading 0 so that
                    // beta[c] is the constant for count c: constants [-0.5, -0.7] become [0, -0.5,
                    // -0.7], so words seen once get -0.5 and words seen twice or more get -0.7.
                    index = m_nclusterTransform[level][index];
                    beta = new double[m_dbeta3[level][index].length + 1];
                    beta[0] = 0.0;
                    for (int i = 1; i < beta.length; i++) {
                        beta[i] = m_dbeta3[level][index][i - 1];
                    }
                    // Scaling 1.0 leaves each context's distribution summing to one; the
                    // interpolation weights are applied later in createFinalModel.
                    this.Dirichlet(task.m_statisticsNode, task.m_probabilityNode, 1.0, beta);
                }
            }
        }
        beta = new double[m_dbeta3[0][0].length + 1];
        // With the zerogram, beta[c] for counts of one and up is laid out as above. Without it,
        // the single constant goes to beta[0] and is added to every word alike.
        if (m_oisLowestLevelZerogram) {
            beta[0] = 0.0;
            for (int i = 1; i < beta.length; i++) {
                beta[i] = m_dbeta3[0][0][i - 1];
            }
        } else {
            beta[0] = m_dbeta3[0][0][0];
        }
        this.unigramDirichlet(1.0, beta);
    }

    public void runEMTraining(int size, double precision) {

        if (m_oisHeldOutPartOfTraining) {
            Print.error("Training not able to handle held-out through leave-one-out");
            End.exit(0);
        }

        precision *= Math.log(2) * m_nwordsInHeldOut;
        m_trainingTime = System.currentTimeMillis();
        m_nestimationType = 1;

        // Keeps every constant strictly above -1, and the unigram constant above 0 when there is
        // no zerogram.
        double dseparator = 0.0001;
        Print.dialog("Specified size is: " + size);
        // Every level gets size zeroed constants. Slot 0 on levels above the unigram is never
        // filled from the search.
        for (int i = 0; i < m_nmodelDepth; i++) {
            double beta[] = new double[size];
            for (int j = 0; j < size; j++) {
                beta[j] = 0.0;
            }

            m_dbeta[i] = beta;
        }

        alternativeClustering();
        Print.dialog("Bucketing operation complete.");

        initializeBackoffWithGT();
        // Each level above the unigram has one free constant for each of slots 1..size-1. The
        // unigram adds its single slot 0 without the zerogram, or slots 1..size-1 with it. Depth 3
        // and size 3 give 5 dimensions, or 6 with the zerogram.
        int dimension = (m_nmodelDepth - 1) * (size - 1) + 1;
        if (m_oisLowestLevelZerogram) {
            dimension = dimension + (size - 2);
        }
        double minValues[] = new double[dimension];
        double maxValues[] = new double[dimension];
        for (int i = 0; i < dimension; i++) {
            minValues[i] = -1.0 + dseparator;
            maxValues[i] = 1000;
        }
        if (!m_oisLowestLevelZerogram) {
            minValues[0] = dseparator;
        }


        // Every Powell evaluation reruns the whole weight EM through evaluateFunction(double[]),
        // so the cost grows with the number of points tried.
        m_search = new PowellSearch(dimension, this, minValues, maxValues);
        double startPoint[] = new double[dimension];
        for (int i = 0; i < dimension; i++) {
            startPoint[i] = 0.0;
        }
        if (!m_oisLowestLevelZerogram) {
            startPoint[0] = 0.50922;
        }

        // The start directions are the coordinate axes, each with a step of 0.2.
        ArrayList eigenDirections = new ArrayList();
        for (int i = 0; i < dimension; i++) {
            double vector[] = new double[dimension];
            for (int j = 0; j < dimension; j++) {
                vector[j] = 0.0;
            }
            vector[i] = 0.2;
            eigenDirections.add(i, vector);
        }

        PowellSearch.HyperPoint hp = m_search.findMinimum(startPoint, eigenDirections, precision);

        double[] position = hp.getPosition();
        double score = hp.getValue();

        // With the zerogram, every entry is printed as a discount coefficient; otherwise entry 0
        // is labelled as the unigram constant.
        String output = "";
        if (m_oisLowestLevelZerogram) {
            for (int i = 1; i <= dimension; i++) {
                output +=
                        ("Discount coefficient " + i + " = " + position[i - 1] + "\n");
            }

            output += ("Total score = " + score);
        } else {
            output += ("Unigram dirichlet coefficient = " + position[0] + "\n");

            for (int i = 1; i < dimension; i++) {
                output +=
                        ("Discount coefficient " + i + " = " + position[i] + "\n");
            }

            output += ("Total score = " + score);
        }

        Print.dialog(output);

        createFinalModel(false);

        m_trainingTime = System.currentTimeMillis() - m_trainingTime;

        checkLanguageModel();
    }

    public double evaluateFunction(double x) {
        // called from the GoldenSection optimization.


        if (m_nestimationType < 4) {
            // Single-constant case: x is the constant itself, and the result is the summed EM
            // contribution of the current cluster's contexts, which the golden-section search
            // maximises.
            LinkedList list = m_contexts[m_ncontextLevel][m_ncontextBucket];
            m_niterations[m_ncontextLevel][m_ncontextBucket]++;

            double score = 0.0;

            ListIterator it = list.listIterator();
            while (it.hasNext()) {
                ContextInfo ci = (ContextInfo) it.next();
                score += ci.evaluateEMContribution(x);
            }
            return score;
        } else {
            LinkedList list = m_contexts[m_ncontextLevel][m_ncontextBucket];
            m_niterations[m_ncontextLevel][m_ncontextBucket]++;
            // Multi-constant case: x is a step length along the current direction. The direction
            // is mapped to constant space with getAdditives and added to the current constants.
            double dvector[] = m_deigenDirections[m_ncontextLevel][m_ncontextBucket][m_ncontextDirection];
            double dpoint[] = getAdditives(dvector);

            for (int i = 0; i < dpoint.length; i++) {
                dpoint[i] = m_dbeta3[m_ncontextLevel][m_ncontextBucket][i] + dpoint[i] * x;
            }
            // TODO: I might have to be careful with the zeroes in dbeta3...

            double score = 0.0;

            ListIterator it = list.listIterator();
            while (it.hasNext()) {
                ContextInfo ci = (ContextInfo) it.next();
                score += ci.evaluateEMContribution(dpoint);
            }
            return score;
        }
    }

    public double evaluateFunction(double[] p) {
        // Type 1: the point holds all constants. The distributions are rebuilt, the weights are
        // reseeded by Good-Turing, and EM is rerun on the held-out text. The negative
        // log-likelihood is returned.
        if (m_nestimationType == 1) {
            interpretParameter(p);

            recalculateDistributions();
            initializeBackoffWithGT();

            double score, oldscore, difference;

            int niterations = 0;
            score = 0.0;
            oldscore = 0.0;
            difference = 0.0;

            /* at least 2 times for robustness, so that we don't go through
             * the maximum boundary if the search only goes there. */
            while (niterations < 2 || difference > 0.001) {
                // The accumulators restart at zero on each pass; no MAP prior is used inside this
                // evaluation.
                if (m_oisLowestLevelZerogram) {
                    m_dtrainingBackoff[0][0] = 0.0;
                    m_dtrainingCurrent[0][0] = 0.0;
                }
                for (int i = 1; i < m_nmodelDepth; i++) {
                    for (int j = 0; j < m_dtrainingBackoff[i].length; j++) {
                        m_dtrainingBackoff[i][j] = 0.0;
                        m_dtrainingCurrent[i][j] = 0.0;
                    }
                }
                //
                // now begin the update (loop over all sentences/speeches in the stream)
                //
                for (int i = 0; i < m_heldOutData.size(); i++) {
                    Word[] sentence = (Word[]) m_heldOutData.get(i);
                    //
                    // collect the first set of all shorter (that n-1, where n is the max ngram length) contexts
                    //
                    for (int j = 2; j <= m_nmodelDepth; j++) {
                        if (sentence.length >= j) {
                            Word[] temp = new Word[j];
                            for (int k = 0; k < j; k++) {
                                temp[k] = sentence[k];
                            }
                            score += Math.log(updateJoint(temp, false));
                        }
                    }
                    //
                    // collect the first counts for longer (n-gram; where n is the max ngram length) contexts
                    //
                    for (int j = 1; j <= sentence.length - m_nmodelDepth; j++) {
                        Word[] temp = new Word[m_nmodelDepth];
                        for (int k = 0; k < m_nmodelDepth; k++) {
                            temp[k] = sentence[j + k];
                        }
                        score += Math.log(updateJoint(temp, false));
                    }
                }

                // score is cleared after each pass, so difference compares two whole passes. The
                // loop ends after at least two passes, once the gain is at most 0.001 nats in
                // total.
                difference = score - oldscore;
                oldscore = score;
                score = 0.0;

                niterations++;

                // new probabilities for the mixture model are estimated:
                if (m_oisLowestLevelZerogram) {
                    m_fbackoffProbability[0][0] = (float) (m_dtrainingBackoff[0][0] / (m_dtrainingBackoff[0][0] + m_dtrainingCurrent[0][0]));
                }

                for (int i = 1; i < m_nmodelDepth; i++) {
                    for (int j = 0; j < m_dtrainingBackoff[i].length; j++) {
                        m_fbackoffProbability[i][j] = (float) (m_dtrainingBackoff[i][j] / (m_dtrainingBackoff[i][j] + m_dtrainingCurrent[i][j]));
                    }
                }
            }

            Print.dialog("Finished iteration " + niterations + ", score = " + oldscore + ", difference = " + difference);


            m_dnumberOfIterations += niterations;


            // this is what needs to be minimized => negate the returned value
            return -oldscore;
        } else {
            // set state for optimization in evaluator function
            double dadditives[] = getAdditives(p);

            // Other types: the point holds the differences for the current level and cluster.
            // These are turned into cumulative constants, and the sum is negated because
            // PowellSearch minimises.
            LinkedList list = m_contexts[m_ncontextLevel][m_ncontextBucket];
            m_niterations[m_ncontextLevel][m_ncontextBucket]++;

            double score = 0.0;

            ListIterator it = list.listIterator();
            while (it.hasNext()) {
                ContextInfo ci = (ContextInfo) it.next();
                score += ci.evaluateEMContribution(dadditives);
            }
            return -score;
        }
    }

    /**
     * This routine takes the parameters from search and puts them in the correct place in the array containing them.
     *
     * @param dparam
     */
    private void interpretParameter(double dparam[]) {
        // With the zerogram, each level, the unigram included, takes n = length / depth entries
        // for slots 1..n. At depth 3 with 6 entries, n = 2, and level i fills slots 1 and 2 from
        // entries 2i and 2i+1.
        if (m_oisLowestLevelZerogram) {
            int n = dparam.length / m_nmodelDepth;

            for (int i = 0; i < m_nmodelDepth; i++) {
                for (int j = 1; j < m_dbeta[0].length; j++) {
                    m_dbeta[i][j] = dparam[i * n + j - 1];
                }
            }

        } else {
            // Without the zerogram, entry 0 is the unigram constant, and level i ≥ 1 fills slots
            // 1..n from entries (i-1)n+1 onward. At depth 3 with 5 entries, n = 2, level 1 takes
            // entries 1 and 2, and level 2 takes entries 3 and 4.
            int n = (dparam.length - 1) / (m_nmodelDepth - 1);
            m_dbeta[0][0] = dparam[0];
            for (int i = 1; i < m_nmodelDepth; i++) {
                for (int j = 1; j < m_dbeta[0].length; j++) {
                    m_dbeta[i][j] = dparam[(i - 1) * n + j];
                }
            }

        }

        String point = "";
        for (int i = 0; i < m_nmodelDepth; i++) {
            point += "\n level " + i + ": ";
            for (int j = 0; j < m_dbeta[i].length; j++) {
                point += m_dbeta[i][j] + "\t";
            }
        }
        Print.dialog(point);

    }

    private void createFinalModel(boolean oscalingIncluded) {
        for (int i = 0; i < m_nmodelDepth; i++) {
            Print.dialog("Level " + i + " has " + m_fbackoffProbability[i].length + " clusters.");
        }
        // With the zerogram, every unigram probability becomes (1 - λ0) p + λ0 / V. When the
        // scaling is already included, only the uniform part is added.
        if (m_oisLowestLevelZerogram) {
            double p1 = ((double) m_fbackoffProbability[0][0]) / ((double) m_statistics.size());
            Enumeration e = m_probabilities.elements();
            while (e.hasMoreElements()) {
                ProbabilityNode pn = (ProbabilityNode) e.nextElement();
                if (oscalingIncluded) {
                    pn.m_fprobability = (float) (pn.m_fprobability + p1);
                } else {
                    pn.m_fprobability *= 1.0f - m_fbackoffProbability[0][0];
                    pn.m_fprobability = (float) (pn.m_fprobability + p1);
                }
            }
        }
        Hashtable backoffNode = null;

        // collect the first counts for longer (n-gram; where n is the max ngram length) contexts
        for (int level = 1; level < m_nmodelDepth; level++) {
            // Levels are processed upwards so that each context mixes with a lower level that is
            // already final; a trigram, for example, uses the finished bigram.
            LinkedList list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                ProbabilityNode pn = task.m_probabilityNode;
                if (pn.m_nextGram != null) {
                    // Bigram contexts back off to the unigram table; deeper contexts back off to
                    // the context without its first, oldest word.
                    if (level == 1) {
                        backoffNode = m_probabilities;
                    } else {
                        Word[] backoffHistory = new Word[level - 1];
                        for (int i = 0; i < backoffHistory.length; i++) {
                            backoffHistory[i] = task.m_history[i + 1];
                        }
                        backoffNode = getFullContextProbabilityNode(backoffHistory).m_nextGram;
                    }
                    if (backoffNode == null) {
                        Print.error("Backoff context must exist; error in createFinalModel( " + oscalingIncluded + " )");
                        End.exit(0);
                    }
                    //	set the correct backoff probabilities on each level.
                    int index = (int) pn.m_fnextBackoffProbability;
                    // The stored value should be a whole bucket index within range; a fractional
                    // or out-of-range value only prints a message.
                    if (index >= m_fbackoffProbability[level].length || index < 0 || Math.abs(pn.m_fnextBackoffProbability - index) > 0.01f) {
                        Print.dialog("Unexpected index: " + index + " derived from " + pn.m_fnextBackoffProbability);
                    }
                    // From here on, the node holds its weight λ instead of the index, so anything
                    // that later needs the index must recompute it, as computeClusteringScores
                    // does.
                    pn.m_fnextBackoffProbability = m_fbackoffProbability[level][index];

                    // go through the list of possible next words to add them:
                    Enumeration e = pn.m_nextGram.keys();
                    while (e.hasMoreElements()) {
                        Word w = (Word) e.nextElement();
                        ProbabilityNode pn2 = (ProbabilityNode) pn.m_nextGram.get(w);
                        ProbabilityNode pnb = (ProbabilityNode) backoffNode.get(w);
                        // Each follower becomes (1 - λ) p + λ p_backoff; for example, p = 0.5,
                        // p_backoff = 0.1 and λ = 0.4 give 0.34. The backoff node must contain
                        // every follower word.
                        if (!oscalingIncluded) {
                            pn2.m_fprobability *= 1.0f - pn.m_fnextBackoffProbability;
                        }
                        pn2.m_fprobability += pnb.m_fprobability * pn.m_fnextBackoffProbability;
                    }
                }
            }
        }
    }

    /**
     * uses the structures:
     *
     * @param m_fbackoffProbability[][]
     * @param m_dtrainingBackoff[][]
     * @param m_dtrainingcurrent[][]
     */
    private void initializeBackoffWithGT() {
        // set the counts on the most shallow level
        // good-turing for unigram:
        if (m_oisLowestLevelZerogram) {
            // λ0 is the share of singleton word types among all tokens; 30 singletons in 200
            // tokens give 0.15. No singletons, or nothing but singletons, fall back to 0.5.
            m_dtrainingBackoff[0][0] = 0.0;
            m_dtrainingCurrent[0][0] = 0.0;
            Enumeration e = m_statistics.elements();
            int n1 = 0;
            double total = 0.0;

            while (e.hasMoreElements()) {
                StatisticsNode sn = (GramModel.StatisticsNode) e.nextElement();
                if (sn.m_fcount == 1.0f) {
                    n1++;
                }
                total += sn.m_fcount;
            }
            m_fbackoffProbability[0][0] = (float) (n1 / total);
            if (n1 == 0 || n1 == total) {
                m_fbackoffProbability[0][0] = 0.5f;
                Print.dialog("unexpected failure of Good-Turing estimate for unigram!: n1=" + n1 + ", total=" + total);
            }
        }

        for (int level = 1; level < m_nmodelDepth; level++) {
            LinkedList list = new LinkedList();
            // initialize Good-Turing buckets:
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            // Both accumulators of each bucket are zeroed, then filled from the contexts assigned
            // to that bucket.
            for (int i = 0; i < m_fbackoffProbability[level].length; i++) {
                m_dtrainingBackoff[level][i] = 0.0;
                m_dtrainingCurrent[level][i] = 0.0;
            }

            // go through all the contexts; calculate:
            // 1) Good-Turing estimate for each bucket
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                if (task.m_probabilityNode.m_nextGram != null) {
                    int n1 = 0;
                    double total = 0.0;
                    Enumeration e = task.m_statisticsNode.m_nextGram.elements();
                    // Per context, singleton followers count toward the backoff part, and the
                    // tokens of followers seen at least twice count toward the context itself.
                    // {a:1, b:1, c:3} adds 2 and 3, giving λ = 0.4 for a bucket holding only that
                    // context.
                    while (e.hasMoreElements()) {
                        StatisticsNode sn = (GramModel.StatisticsNode) e.nextElement();
                        if (sn.m_fcount == 1.0f) {
                            n1++;
                        } else {
                            total += sn.m_fcount;
                        }
                    }
                    int bucket;
                    if (m_nbucketType == 0) {
                        bucket = 0;
                    } else if (m_oisHeldOutPartOfTraining) { // always get bucket here for leave-one-out
                        bucket = getBucket(level, task.m_probabilityNode.m_fnextBackoffProbability);
                    } else { // held-out already got the bucket during counting
                        bucket = (int) task.m_probabilityNode.m_fnextBackoffProbability;
                    }
                    m_dtrainingBackoff[level][bucket] += n1;
                    m_dtrainingCurrent[level][bucket] += total;
                }
            }
            // from here set the backoff estimates
            for (int i = 0; i < m_fbackoffProbability[level].length; i++) {
                // A bucket with no singletons or no repeated followers falls back to 0.5.
                m_fbackoffProbability[level][i] = (float) (m_dtrainingBackoff[level][i] / (m_dtrainingBackoff[level][i] + m_dtrainingCurrent[level][i]));
                if (m_dtrainingBackoff[level][i] == 0.0 || m_dtrainingCurrent[level][i] == 0.0) {
                    Print.dialog("Good-Turing failed for level=" + level + ", cluster=" + i + ", backoff prob.=" + m_fbackoffProbability[level][i]);
                    m_fbackoffProbability[level][i] = 0.5f;
                }
            }
        }
    }

    /**
     * Recomputes the Dirichlet distributions on all levels from m_dbeta.
     */
    private void recalculateDistributions() {
        // turn off logarithmic storage of probabilities
        ProbabilityNode.m_oisLogProbability = false;

        // m_dbeta rows are used whole. For the unigram without the zerogram, slot 0 is the
        // constant for every word; otherwise slot c is the constant for count c. Higher levels use
        // slot c for followers seen c times and the last slot for higher counts.
        unigramDirichlet(1.0, m_dbeta[0]);

        for (int level = 1; level < m_nmodelDepth; level++) {
            LinkedList list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                if (task.m_probabilityNode.m_nextGram != null) {
                    this.Dirichlet(task.m_statisticsNode, task.m_probabilityNode, 1.0, m_dbeta[level]);
                }
            }
        }
    }


    /**
     * Creates the probability structure and assigns each context to a bucket, with bucket boundaries chosen so that
     * each bucket has at least cmin held-out examples.
     */

    private void createClustersAndInitialize() {
        // Builds a histogram of held-out positions over score slots, cuts it into buckets of at
        // least cmin positions, and stores each context's bucket index in its node.
        createProbabilityStructure();

        if (m_nbucketType == 0) {
            baselineJM();
            return;
        }

        // The level's maximum score over all contexts is found first, so that non-count criteria
        // can be scaled into the histogram.
        for (int level = 1; level < m_nmodelDepth; level++) {
            // get max value on the current level
            m_ddynamicRange[level] = 0.0;

            LinkedList list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
                if (score > m_ddynamicRange[level]) {
                    m_ddynamicRange[level] = score;
                }
            }

            // use it as array size => need bigger size so we get the parts of the distribution where there are
            // no events on the current held-out (cross-validation chunk we run over)...
            m_ddynamicRange[level] += 1;
            int examples[];
            if (m_nbucketType < 0) {
                // For count-like, negative criteria, the histogram has one slot per integer score
                // up to the range, capped at cmax; other criteria use cmax slots.
                int examplesLength = (int) ((m_ddynamicRange[level] > m_ncmax[level]) ? m_ncmax[level] : m_ddynamicRange[level]);
                examples = new int[examplesLength];
            } else {
                examples = new int[m_ncmax[level]];
            }
            Print.dialog("***Bucketing information for: level=" + level + "\t m_nbucketType=" + m_nbucketType + "\t maxvalue=" + m_ddynamicRange[level] + "\t" + examples.length);

            // count the held-out examples falling into each score slot
            Word[] context = new Word[level];
            // Each held-out position whose context exists adds one example to the slot of that
            // context's score.
            for (int i = 0; i < m_heldOutData.size(); i++) {
                Word[] sentence = (Word[]) m_heldOutData.get(i);
                //
                // for each level above the unigram, update all the contexts
                //
                for (int j = 0; j < sentence.length - context.length; j++) {
                    //
                    // for each element in the context, collect the events:
                    //
                    for (int k = 0; k < level; k++) {
                        context[k] = sentence[j + k];
                    }
                    StatisticsNode sn = getFullContextStatisticsNode(context);
                    ProbabilityNode pn = getFullContextProbabilityNode(context);

                    //
                    // update the new distribution if it exists as well
                    //
                    if (pn != null && pn.m_nextGram != null) {
                        double score = getBucketScore(sn.m_nextGram, m_nbucketType);
                        int index;
                        // Count-like scores are used as slots directly and capped at cmax-1. Other
                        // scores are scaled: score 2.5 with cmax 10 and range 6 gives slot
                        // (int)(2.5 * 9 / 6) = 3.
                        if (m_nbucketType < 0) {
                            if (score >= m_ncmax[level])
                                index = m_ncmax[level] - 1;
                            else
                                index = (int) score;
                        } else {
                            index = (int) (score * (m_ncmax[level] - 1) / m_ddynamicRange[level]);
                        }
                        examples[index]++;
                    }
                }
            }
            //
            // create buckets, starting from the left hand side of the example array
            //
            LinkedList boundaries = new LinkedList();
            int buffer = 0;
            String s1 = "boundaries:";
            String s2 = "bnd. sizes:";
            for (int i = 0; i < examples.length; i++) {
                // Slots are swept from low scores upwards. A bucket closes once it holds cmin
                // examples, and the slot where it closes becomes its boundary.
                buffer += examples[i];
                // use this amount for the bucket; create new bucket
                if (buffer >= m_ncmin[level]) {
                    s1 = s1 + "\t" + i;
                    s2 = s2 + "\t" + buffer;
                    buffer = 0;
                    boundaries.add(new Integer(i));
                }
                // if buffer is small, continue adding...
            }
            // append the leftovers to the last bucket
            s2 = s2 + "+" + buffer;

            Print.dialog(s1);
            Print.dialog(s2);

            // The last boundary is dropped so that the top bucket is open-ended and absorbs the
            // leftover slots. A level that closed B buckets ends with B buckets.
            boundaries.removeLast();
            int size = boundaries.size() + 1;
            //
            // now take the boundaries into an array, and create the buckets
            //
            int boundaryArray[] = new int[size - 1];
            for (int i = 0; i < boundaryArray.length; i++) {
                boundaryArray[i] = ((Integer) boundaries.get(i)).intValue();
            }

            m_fbackoffProbability[level] = new float[size];
            m_dtrainingBackoff[level] = new double[size];
            m_dtrainingCurrent[level] = new double[size];
            //
            // once the boundaries are created, assign each context to its bucket
            //
            list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                if (task.m_probabilityNode.m_nextGram != null) {
                    double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
                    int index;
                    if (m_nbucketType < 0) {
                        if (score >= m_ncmax[level])
                            index = m_ncmax[level] - 1;
                        else
                            index = (int) score;
                    } else {
                        index = (int) (score * (m_ncmax[level] - 1) / m_ddynamicRange[level]);
                    }

                    // A context takes the first bucket whose boundary slot is not below its own
                    // slot, or the last bucket if there is none.
                    task.m_probabilityNode.m_fnextBackoffProbability = boundaryArray.length; // max bucket
                    for (int j = 0; j < boundaryArray.length; j++) {
                        if (boundaryArray[j] >= index) {
                            task.m_probabilityNode.m_fnextBackoffProbability = j;
                            break;
                        }
                    }
                }
            }
        }
    }

    private void baselineJM() {
        Print.dialog("Creating Jelinek-Mercer baseline; single bucket per level");
        // One weight per level, and every context's stored index is 0.
        for (int level = 1; level < m_nmodelDepth; level++) {
            m_fbackoffProbability[level] = new float[1];
            m_dtrainingBackoff[level] = new double[1];
            m_dtrainingCurrent[level] = new double[1];
            LinkedList list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);
            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                if (task.m_probabilityNode.m_nextGram != null) {
                    task.m_probabilityNode.m_fnextBackoffProbability = 0.0f;
                }
            }
        }
    }


    //
    // folding back routines for held-out and supervised later form
    //

    /**
     * Adds the held-out data from the given file to the counts and rebuilds the final model.
     *
     * @param filename
     */
    public void foldBackHeldOut(String filename) {
        Print.dialog("Folding back the data from: " + filename);
        Print.dialog("Using the following parameters:\n" + getFinalParameters());
        boolean orecluster = false;

        // m_heldOutData is swapped for the file's data while folding and restored afterwards, so
        // later training still sees the old held-out set.
        ArrayList oldHO = m_heldOutData;
        loadHeldOutData(filename);

        // The JM baseline has no bucket scores, so the words are added and the probability
        // structure is rebuilt from scratch.
        if (m_nbucketType == 0) {
            for (int i = 0; i < m_heldOutData.size(); i++) {
                Word[] words = (Word[]) m_heldOutData.get(i);
                addWords(words);
            }
            createProbabilityStructure();
        } else {
            // Otherwise each context first gets its bucket from the score of the current counts,
            // so buckets are fixed before the new counts arrive; reclustering is off.
            for (int level = 1; level < m_nmodelDepth; level++) {
                LinkedList list = new LinkedList();
                createListOfTasks(list, level, null, m_statistics, m_probabilities);
                while (!list.isEmpty()) {
                    Task task = (Task) list.removeFirst();
                    if (task.m_probabilityNode.m_nextGram != null) {
                        double dscore = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
                        task.m_probabilityNode.m_fnextBackoffProbability = getBucket(level, dscore);
                    }
                }
            }

            // now get the counts into the distributions:
            for (int i = 0; i < m_heldOutData.size(); i++) {
                Word[] words = (Word[]) m_heldOutData.get(i);
                foldBackWords(words, orecluster);
            }
        }

        m_heldOutData = oldHO;
        // Probabilities are rebuilt the way the run was trained. Leave-one-out types end the
        // program, since their held-out text is already part of the counts.
        switch (m_nestimationType) {
            case 0: // Jelinek-Mercer
                createExternalProbabilities();
                createFinalModel(false);
                break;
            case 1: // Dirichlet simple case
                recalculateDistributions();
                createFinalModel(false);
                break;
            case 2: // single level additive, held-out style
                createExternalProbabilities();
                createFinalModel(false);
                break;
            case 3: // single level additive, leave-one-out style
                Print.error("Estimation was leave-one-out, and therefore foldback is error!");
                End.exit(0);
                break;
            case 4: // multilevel additive, held-out style
                createExternalProbabilities();
                createFinalModel(false);
                break;
            case 5: // multilevel additive, leave-one-out style
                Print.error("Estimation was leave-one-out, and therefore foldback is error!");
                End.exit(0);
                break;
            default:
                Print.error("Unknown estimationType: " + m_nestimationType);
                End.exit(0);
                break;
        }
    }

    private void foldBackWords(Word words[], boolean orecluster) {
        // Standard counting adds every full window, then the shorter windows that end at the last
        // word. With 5 words at depth 3, it adds the windows starting at 0, 1 and 2, then the
        // bigram at 3-4.
        if (m_backoffType.equals(BackoffType.STANDARD)) {
            Word temp[] = new Word[m_nmodelDepth];
            int len = words.length - m_nmodelDepth;
            for (int i = 0; i <= len; i++) {
                for (int j = 0; j < m_nmodelDepth; j++) {
                    temp[j] = words[i + j];
                }
                foldBackStd(temp, orecluster);
            }
            for (int size = m_nmodelDepth - 1; size >= 2; size--) {
                temp = new Word[size];
                len++;
                // In a sentence shorter than the model, tail sizes whose start would fall before
                // the first word are skipped.
                if (len < 0) continue;
                for (int j = 0; j < size; j++) {
                    temp[j] = words[len + j];
                }
                foldBackStd(temp, orecluster);
            }
        } else if (m_backoffType.equals(BackoffType.KNESSERNEY)) {
            // Kneser-Ney counting adds the sentence-initial prefixes of length 2..n-1, then all
            // full windows. Lower orders change only through the recursion in foldBackKN.
            for (int size = 2; size < m_nmodelDepth && size <= words.length; size++) {
                Word temp[] = new Word[size];
                for (int j = 0; j < size; j++) {
                    temp[j] = words[j];
                }
                foldBackKN(temp, orecluster);
            }
            Word temp[] = new Word[m_nmodelDepth];
            int len = words.length - m_nmodelDepth;
            for (int i = 0; i <= len; i++) {
                for (int j = 0; j < m_nmodelDepth; j++) {
                    temp[j] = words[i + j];
                }
                foldBackKN(temp, orecluster);
            }
        }
    }

    private void foldBackStd(Word words[], boolean orecluster) {
        // Every word must already be present in both unigram tables; otherwise the program ends.
        if (!m_statistics.containsKey(words[0]) || !m_probabilities.containsKey(words[0])) {
            Print.error("Expected was to find all symbols in the unigram!");
            End.exit(0);
        }
        StatisticsNode sn = (StatisticsNode) m_statistics.get(words[0]);
        ProbabilityNode pn = (ProbabilityNode) m_probabilities.get(words[0]);
        // Counts go up along the whole path, so each prefix of the window is counted once.
        sn.m_fcount++;
        for (int i = 1; i < words.length; i++) {
            // Once a context has no followers, the rest of the path is created with count 1 and
            // bucket 0.
            if (sn.m_nextGram == null) {
                // then also pn.m_nextGram must be null
                // create these nodes now:
                sn.m_nextGram = new Hashtable();
                pn.m_nextGram = new Hashtable();
                StatisticsNode sn2 = new StatisticsNode();
                sn2.m_fcount = 1.0f;
                sn.m_nextGram.put(words[i], sn2);
                sn = sn2;
                ProbabilityNode pn2 = new ProbabilityNode();
                pn.m_fnextBackoffProbability = 0.0f;
                pn.m_nextGram.put(words[i], pn2);
                pn = pn2;
            } else {
                StatisticsNode sn2;
                ProbabilityNode pn2;
                // get next sn and pn;
                if (sn.m_nextGram.containsKey(words[i])) {
                    sn2 = (StatisticsNode) sn.m_nextGram.get(words[i]);
                    pn2 = (ProbabilityNode) pn.m_nextGram.get(words[i]);
                } else { // dont' containsKey
                    sn2 = new StatisticsNode();
                    sn.m_nextGram.put(words[i], sn2);
                    pn2 = new ProbabilityNode();
                    pn.m_nextGram.put(words[i], pn2);
                }
                // increase counts here
                sn2.m_fcount++;
                // change the cluster based on the time when the context is seen:
                if (orecluster) {
                    double dscore = getBucketScore(sn.m_nextGram, m_nbucketType);
                    pn.m_fnextBackoffProbability = getBucket(i, dscore);
                }
                sn = sn2;
                pn = pn2;
            }
        }
    }

    private void foldBackKN(Word words[], boolean orecluster) {
        if (!m_statistics.containsKey(words[0]) || !m_probabilities.containsKey(words[0])) {
            Print.error("Expected was to find all symbols in the unigram!");
            End.exit(0);
        }
        StatisticsNode sn = (StatisticsNode) m_statistics.get(words[0]);
        ProbabilityNode pn = (ProbabilityNode) m_probabilities.get(words[0]);
        // A single word only raises its unigram count.
        if (words.length == 1) {
            sn.m_fcount++;
        } else {
            int len = words.length - 1;
            // The walk does not create intermediate nodes; it only descends to the context just
            // before the last word.
            for (int i = 1; i < len; i++) {
                sn = (StatisticsNode) sn.m_nextGram.get(words[i]);
                pn = (ProbabilityNode) pn.m_nextGram.get(words[i]);
            }
            boolean ocallRecursive = false;
            if (sn.m_nextGram == null) {
                // then also pn.m_nextGram must be null
                // create these nodes now:
                sn.m_nextGram = new Hashtable();
                pn.m_nextGram = new Hashtable();

                StatisticsNode sn2 = new StatisticsNode();
                sn2.m_fcount = 1.0f;
                sn.m_nextGram.put(words[len], sn2);

                ProbabilityNode pn2 = new ProbabilityNode();
                pn.m_fnextBackoffProbability = 0.0f;
                pn.m_nextGram.put(words[len], pn2);

                // A new follower makes this n-gram novel, which under continuation counting adds
                // one to its suffix. The recursion drops the first word and repeats the step.
                ocallRecursive = true;
            } else {
                // get next sn and pn;
                if (sn.m_nextGram.containsKey(words[len])) {
                    StatisticsNode sn2 = (StatisticsNode) sn.m_nextGram.get(words[len]);
                    sn2.m_fcount++;
                } else {
                    StatisticsNode sn2 = new StatisticsNode();
                    sn2.m_fcount = 1.0f;
                    sn.m_nextGram.put(words[len], sn2);

                    ProbabilityNode pn2 = new ProbabilityNode();
                    pn.m_nextGram.put(words[len], pn2);

                    ocallRecursive = true;
                }
                // change the cluster based on the time when the context is seen
                if (orecluster) {
                    double dscore = getBucketScore(sn.m_nextGram, m_nbucketType);
                    pn.m_fnextBackoffProbability = getBucket(len, dscore);
                }
            }
            if (ocallRecursive) {
                Word temp[] = new Word[len];
                for (int i = 0; i < len; i++) {
                    temp[i] = words[i + 1];
                }
                foldBackKN(temp, orecluster);
            }
        }
    }

    //
    // clustering of contexts into Jelinek-Mercer buckets
    //

    private void alternativeClustering() {
        long time = System.currentTimeMillis();

        // create m_nmodelDepth ngram likelihood distributions
        createProbabilityStructure();

        // The JM baseline skips scoring and gets one bucket per level.
        if (m_nbucketType == 0) {
            baselineJM();
            return;
        }

        m_dboundaryArray = new double[m_nmodelDepth][];
        for (int level = 1; level < m_nmodelDepth; level++) {
            // store the bucket score of each context
            LinkedList list = new LinkedList();
            createListOfTasks(list, level, null, m_statistics, m_probabilities);

            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                if (task.m_probabilityNode.m_nextGram != null) {
                    // The raw score is stored in the node for now; held-out style replaces it with
                    // a bucket index at the end.
                    double score = getBucketScore(task.m_statisticsNode.m_nextGram, m_nbucketType);
                    task.m_probabilityNode.m_fnextBackoffProbability = (float) score;
                    if (!m_oequalClusters) {

                        // Used only when clusters are weighted. The score below becomes a
                        // per-context weight kept in m_fprobability: values above 0.5 are folded,
                        // so 0.8 counts as 0.2, and the result is floored at 0.1.
                        score = getBucketScore(task.m_statisticsNode.m_nextGram, 2); // bucket type 2: fraction of singletons

                        if (score > 0.5) {
                            score = 1.0 - score;
                        }
                        if (score < 0.1) {
                            task.m_probabilityNode.m_fprobability = 0.1f;
                        } else {
                            task.m_probabilityNode.m_fprobability = (float) score;
                        }
                    }
                }
            }


            // collect the scores of the contexts seen in the held-out data

            TreeMap data = new TreeMap();

            // Each held-out position whose context exists adds its weight to the map entry for the
            // context's score. Scores come from the float node field, so equal floats share one
            // BucketItem.
            Word[] context = new Word[level];
            for (int i = 0; i < m_heldOutData.size(); i++) {
                //
                // iterate through the sentence, get scores for each n-gram in the sentence
                //
                Word[] sentence = (Word[]) m_heldOutData.get(i);

                for (int j = 0; j < sentence.length - level; j++) {
                    //
                    // for each element in the context, collect the events:
                    //
                    for (int k = 0; k < level; k++) {
                        context[k] = sentence[j + k];
                    }

                    //
                    // if this is held-out part of training: leave words out
                    //
                    boolean shouldLeaveOut[] = null;
                    if (m_oisHeldOutPartOfTraining) {
                        shouldLeaveOut = shouldLeaveOut(sentence, j + level);
                    }


                    //
                    // in case this is held-out: determine which distribution to update
                    //
                    StatisticsNode sn = getFullContextStatisticsNode(context);
                    ProbabilityNode pn = getFullContextProbabilityNode(context);

                    if (pn != null && pn.m_nextGram != null) {
                        if (m_oisHeldOutPartOfTraining) {
                            // Under leave-one-out, the top level needs a useful context. When the
                            // target is left out, a context whose only follower is this single
                            // occurrence is skipped.
                            if (level < m_nmodelDepth - 1 || isContextUseful(sn.m_nextGram)) {
                                if (shouldLeaveOut[level]) {
                                    if (sn.m_nextGram.size() > 1 || ((StatisticsNode) sn.m_nextGram.get(sentence[j + level])).m_fcount > 1.0f) {
                                        double score = pn.m_fnextBackoffProbability;

                                        // BucketItem serves as both key and value, so the stored
                                        // item's count can be updated through get.
                                        BucketItem bi = new BucketItem(score);
                                        if (data.containsKey(bi)) { // add to the old value
                                            BucketItem bi2 = (BucketItem) data.get(bi);
                                            if (m_oequalClusters) {
                                                bi2.m_dcount += 1.0;
                                            } else {
                                                bi2.m_dcount += pn.m_fprobability;
                                            }
                                        } else { // containsKey
                                            // add new key to the data map:
                                            if (m_oequalClusters) {
                                                bi.m_dcount = 1.0;
                                            } else {
                                                bi.m_dcount = pn.m_fprobability;
                                            }
                                            data.put(bi, bi);
                                        }
                                    }
                                } else {
                                    double score = pn.m_fnextBackoffProbability;

                                    // TODO: strictly speaking, not allowed to train parameters on the doubly held-out... if not counted out, scores are affected...
                                    BucketItem bi = new BucketItem(score);
                                    if (data.containsKey(bi)) { // add to the old value
                                        BucketItem bi2 = (BucketItem) data.get(bi);
                                        if (m_oequalClusters) {
                                            bi2.m_dcount += 1.0;
                                        } else {
                                            bi2.m_dcount += pn.m_fprobability;
                                        }
                                    } else { // containsKey
                                        // add new key to the data map:
                                        if (m_oequalClusters) {
                                            bi.m_dcount = 1.0;
                                        } else {
                                            bi.m_dcount = pn.m_fprobability;
                                        }
                                        data.put(bi, bi);
                                    }
                                }
                            }
                        } else {
                            double score = pn.m_fnextBackoffProbability;

                            BucketItem bi = new BucketItem(score);
                            if (data.containsKey(bi)) { // add to the old value
                                BucketItem bi2 = (BucketItem) data.get(bi);
                                if (m_oequalClusters) {
                                    bi2.m_dcount += 1.0;
                                } else {
                                    bi2.m_dcount += pn.m_fprobability;
                                }
                            } else { // containsKey
                                // add new key to the data map:
                                if (m_oequalClusters) {
                                    bi.m_dcount = 1.0;
                                } else {
                                    bi.m_dcount = pn.m_fprobability;
                                }
                                data.put(bi, bi);
                            }
                        }
                    }
                }
            }
            Print.dialog("***Bucketing information for: level=" + level + "\t m_nbucketType=" + m_nbucketType + "\t number of different scores:" + data.size());
            //
            // create buckets, starting from the smallest score
            //
            LinkedList boundaries = new LinkedList();
            double dbuffer = 0.0;
            String s1 = "boundaries: ";
            String s2 = "bnd. sizes: ";
            int classes = 0;
            // Scores are taken in ascending order. A bucket closes when its weight reaches cmin,
            // and its boundary lies halfway to the next score. With cmin 3 and scores 1, 2, 3, 4
            // weighing 2, 2, 1, 1, one bucket closes at 2 with boundary 2.5, and 2 is left over.
            while (!data.isEmpty()) {
                BucketItem bi = (BucketItem) data.firstKey();
                data.remove(bi);

                dbuffer += bi.m_dcount;
                // use this amount for the bucket; create new bucket
                if (dbuffer >= m_ncmin[level]) {
                    classes++;
                    dbuffer = 0.0;
                    if (!data.isEmpty()) {
                        BucketItem bi2 = (BucketItem) data.firstKey();
                        boundaries.add(new Double((bi.m_dscore + bi2.m_dscore) / 2.0));
                    }
                }
                // if buffer is small, continue adding...
            }
            // append the leftovers to the last bucket

            s2 = s2 + "+" + dbuffer;
            Print.dialog(s1 + classes);
            Print.dialog(s2);

            // Leftover weight is merged into the last closed bucket by dropping its boundary, so
            // the example above ends with one bucket. With no leftover, all boundaries stay,
            // because none was added after the final item.
            if (dbuffer > 0.0 && !boundaries.isEmpty())
                boundaries.removeLast();

            int size = boundaries.size() + 1;
            //
            // now take the boundaries into an array, and create the buckets
            //
            m_dboundaryArray[level] = new double[size - 1];
            for (int i = 0; i < size - 1; i++) {
                m_dboundaryArray[level][i] = ((Double) boundaries.get(i)).doubleValue();
            }
            m_fbackoffProbability[level] = new float[size];
            m_dtrainingBackoff[level] = new double[size];
            m_dtrainingCurrent[level] = new double[size];

            //
            // once the boundaries are created, replace the scores with bucket indices
            //
            if (!m_oisHeldOutPartOfTraining) {
                // Leave-one-out keeps the raw scores because the bucket is looked up each time it
                // is used; held-out style stores the index once.
                list = new LinkedList();
                createListOfTasks(list, level, null, m_statistics, m_probabilities);

                while (!list.isEmpty()) {
                    Task task = (Task) list.removeFirst();
                    if (task.m_probabilityNode.m_nextGram != null) {
                        double score = task.m_probabilityNode.m_fnextBackoffProbability;
                        task.m_probabilityNode.m_fnextBackoffProbability = (float) getBucket(level, score);
                    }
                }
            }
        }

        time = System.currentTimeMillis() - time;
        Print.dialog("It took " + time + " milliseconds to create buckets.");
    }


    /**
     * Returns the index of the first bucket whose upper boundary is not below the score.
     */
    private int getBucket(int level, double dscore) {
        // Linear scan over ascending boundaries: [2.5, 6.0] gives 0 for a score of 2.5, 1 for 3.0
        // and 2 for 7.0.
        for (int j = 0; j < m_dboundaryArray[level].length; j++) {
            if (m_dboundaryArray[level][j] >= dscore) {
                return j;
            }
        }
        return m_dboundaryArray[level].length;
    }

    //
    // THIS METHOD IS FOR DIRICHLET CLUSTERING
    //

    private void alternativeClusteringExternal() {
        alternativeClustering();
        long time = System.currentTimeMillis();

        //
        // now, for each level, set up a LinkedList of ContextInfo objects
        // which will later be evaluated using standard EM
        // since the lists are updated with ContextInfo, we have to set the
        // contexts on all levels even from theunigram up
        m_ngrams = new LinkedList();
        // Lists and maps are rebuilt from scratch. Type-0 runs get zero maps and no per-cluster
        // lists.
        m_contexts = null;
        m_nclusterTransform = null;
        if (m_nestimationType > 0)
        { // we have Dirichlet or similar type
            m_contexts = new LinkedList[m_nmodelDepth][];
            m_nclusterTransform = new int[m_nmodelDepth][];
            for (int i = 0; i < m_nmodelDepth; i++) {
                int numDir = m_dbeta3[i].length;
                int numClasses = m_fbackoffProbability[i].length;
                // Extra Dirichlet clusters are cut off, keeping the first numDir sets of constants
                // and their old copies.
                if (numDir > numClasses) {
                    Print.warning("Too many dirichlet clusters required: " + numDir);
                    Print.warning("There were only " + numClasses + " JM clusters for n-gram " + i);
                    numDir = numClasses;
                    // truncate dbeta3[i] to the number of available clusters

                    double beta[][] = new double[numDir][];
                    double oldBeta[][] = new double[numDir][];
                    for (int k = 0; k < numDir; k++) {
                        beta[k] = m_dbeta3[i][k];
                        oldBeta[k] = m_doldBeta3[i][k];
                    }
                    m_dbeta3[i] = beta;
                    m_doldBeta3[i] = oldBeta;
                }
                m_contexts[i] = new LinkedList[numDir];
                for (int j = 0; j < numDir; j++) {
                    m_contexts[i][j] = new LinkedList();
                }
                m_nclusterTransform[i] = new int[numClasses];
                for (int j = 0; j < numClasses; j++) {
                    // Spreads the Dirichlet clusters evenly over the ordered JM buckets, in the
                    // same way as m_nclusterTransform's description.
                    m_nclusterTransform[i][j] = j * numDir / numClasses;
                }
            }
        } else {
            // in case when it is done as Jelinek-Mercer
            m_nclusterTransform = new int[m_nmodelDepth][];
            for (int i = 0; i < m_nmodelDepth; i++) {
                int numClasses = m_fbackoffProbability[i].length;
                m_nclusterTransform[i] = new int[numClasses];
            }
        }

        createLists();

        time = System.currentTimeMillis() - time;
        Print.dialog("Finished lists creation! Time needed: " + time + " milliseconds.");
    }

    private void createLists() {
        // the current bucketing for Dirichlet is simply Jelinek-Mercer buckets

        // first calculate the unigram counts:
        int uni_N = 0;
        int uni_n1 = 0;
        int uni_n2 = 0;
        int uni_n3 = 0;
        int uni_n4 = 0;
        int n = -10;
        StatisticsNode sn;

        Enumeration e = m_statistics.elements();
        // uni_n1 to uni_n4 count word types with counts of at least 1, 2, 3 and 4, and uni_N
        // counts tokens. Differences such as uni_n1 - uni_n2 give the number of types seen exactly
        // once.
        while (e.hasMoreElements()) {
            sn = (StatisticsNode) e.nextElement();
            n = (int) sn.m_fcount;
            switch (n) {
                case 0:
                    break;
                case 1:
                    uni_n1++;
                    uni_N += 1;
                    break;
                case 2:
                    uni_n1++;
                    uni_n2++;
                    uni_N += n;
                    break;
                case 3:
                    uni_n1++;
                    uni_n2++;
                    uni_n3++;
                    uni_N += n;
                    break;
                default:
                    uni_n1++;
                    uni_n2++;
                    uni_n3++;
                    uni_n4++;
                    uni_N += n;
                    break;
            }
        }

        ContextInfo ci;
        NGramInfo ngram;
        boolean shouldLeaveOut[];

        // create n-grams knowing the bucket for each and every context
        for (int i = 0; i < m_heldOutData.size(); i++) {
            Word[] sentence = (Word[]) m_heldOutData.get(i);
            // Each position from 1 onward becomes one NGramInfo, matching the positions scored in
            // runEMTraining.
            for (int j = 1; j < sentence.length; j++) {
                ngram = new NGramInfo();

                shouldLeaveOut = null;
                if (m_oisHeldOutPartOfTraining) {
                    shouldLeaveOut = shouldLeaveOut(sentence, j);
                }

                //
                // unigram level of the n-gram
                //
                sn = (StatisticsNode) m_statistics.get(sentence[j]);
                n = (int) sn.m_fcount;
                ci = null;
                // Leaving the target out lowers its count n and the token total by one and moves
                // it one count class down. With two constants and n = 2, the exactly-once class
                // gains one and the at-least-twice class loses one. For n = 1, the word vanishes
                // from the exactly-once class.
                if (m_oisHeldOutPartOfTraining && shouldLeaveOut[0]) {
                    switch (m_dbeta3[0][0].length) {
                        case 1:
                            // 1-parameter Dirichlet version, leave-one-out
                            if (n == 1) {
                                ci = ContextInfo.getContextInfo(0, uni_N - 1, uni_n1 - 1, 0, 0);
                            } else {
                                ci = ContextInfo.getContextInfo(n - 1, uni_N - 1, uni_n1, 0, 0);
                            }
                            break;
                        case 2:
                            if (n == 1) {
                                ci = ContextInfo.getContextInfo(0, uni_N - 1, uni_n1 - uni_n2 - 1, uni_n2, 0, 0);
                            } else if (n == 2) {
                                ci = ContextInfo.getContextInfo(1, uni_N - 1, uni_n1 - uni_n2 + 1, uni_n2 - 1, 0, 0);
                            } else {
                                ci = ContextInfo.getContextInfo(n - 1, uni_N - 1, uni_n1 - uni_n2, uni_n2, 0, 0);
                            }
                            break;
                        case 3:
                            if (n == 1) {
                                ci = ContextInfo.getContextInfo(0, uni_N - 1, uni_n1 - uni_n2 - 1, uni_n2 - uni_n3, uni_n3, 0, 0);
                            } else if (n == 2) {
                                ci = ContextInfo.getContextInfo(1, uni_N - 1, uni_n1 - uni_n2 + 1, uni_n2 - uni_n3 - 1, uni_n3, 0, 0);
                            } else if (n == 3) {
                                ci = ContextInfo.getContextInfo(2, uni_N - 1, uni_n1 - uni_n2, uni_n2 - uni_n3 + 1, uni_n3 - 1, 0, 0);
                            } else {
                                ci = ContextInfo.getContextInfo(n - 1, uni_N - 1, uni_n1 - uni_n2, uni_n2 - uni_n3, uni_n3, 0, 0);
                            }
                            break;
                        case 4:
                            if (n == 1) {
                                ci = ContextInfo.getContextInfo(0, uni_N - 1, uni_n1 - uni_n2 - 1, uni_n2 - uni_n3, uni_n3 - uni_n4, uni_n4, 0, 0);
                            } else if (n == 2) {
                                ci = ContextInfo.getContextInfo(1, uni_N - 1, uni_n1 - uni_n2 + 1, uni_n2 - uni_n3 - 1, uni_n3 - uni_n4, uni_n4, 0, 0);
                            } else if (n == 3) {
                                ci = ContextInfo.getContextInfo(2, uni_N - 1, uni_n1 - uni_n2, uni_n2 - uni_n3 + 1, uni_n3 - uni_n4 - 1, uni_n4, 0, 0);
                            } else if (n == 4) {
                                ci = ContextInfo.getContextInfo(3, uni_N - 1, uni_n1 - uni_n2, uni_n2 - uni_n3, uni_n3 - uni_n4 + 1, uni_n4 - 1, 0, 0);
                            } else {
                                ci = ContextInfo.getContextInfo(n - 1, uni_N - 1, uni_n1 - uni_n2, uni_n2 - uni_n3, uni_n3 - uni_n4, uni_n4, 0, 0);
                            }
                            break;
                        default:
                            Print.error("Wrong size for the number of additive constants: " + m_dbeta3[0][0].length);
                            End.exit(0);
                    }
                    // add to the list if values will be non-zero:
                    if (m_nestimationType > 0 && (!m_oisLowestLevelZerogram || n > 1)) {
                        m_contexts[0][0].add(ci);
                    }
                    ngram.setContextInfo(0, ci);
                } else { // do not leave this one-count word out:
                    switch (m_dbeta3[0][0].length) {
                        case 1:
                            // 1-parameter Dirichlet version, held-out style
                            ci = ContextInfo.getContextInfo(n, uni_N, uni_n1, 0, 0);
                            break;
                        case 2:
                            ci = ContextInfo.getContextInfo(n, uni_N, uni_n1 - uni_n2, uni_n2, 0, 0);
                            break;
                        case 3:
                            ci = ContextInfo.getContextInfo(n, uni_N, uni_n1 - uni_n2, uni_n2 - uni_n3, uni_n3, 0, 0);
                            break;
                        case 4:
                            ci = ContextInfo.getContextInfo(n, uni_N, uni_n1 - uni_n2, uni_n2 - uni_n3, uni_n3 - uni_n4, uni_n4, 0, 0);
                            break;
                        default:
                            Print.error("Wrong size for the number of additive constants: " + m_dbeta3[0][0].length);
                            End.exit(0);
                    }

                    if (m_nestimationType > 0 && (!m_oisLowestLevelZerogram || n > 0)) {
                        m_contexts[0][0].add(ci);
                    }
                    ngram.setContextInfo(0, ci);
                }


                //
                // go through the rest of the n-grams
                // (do not forget to set the Dirichlet cluster index right!
                for (int k = 1; k < m_nmodelDepth; k++) {
                    // make sure we are not getting out of initial array bounds
                    if (k <= j) { // fix the context, get the statistics for the context, if it exists, proceed
                        // The history is the k words before the target. Positions too close to the
                        // sentence start have no context on the deeper levels.
                        Word[] history = new Word[k];
                        for (int l = 0; l < k; l++) {
                            history[l] = sentence[j - k + l];
                        }
                        sn = getFullContextStatisticsNode(history);

                        // Under leave-one-out, a top-level context is used only if isContextUseful
                        // allows it; lower levels are always used when their context exists.
                        if (sn != null && sn.m_nextGram != null && (!m_oisHeldOutPartOfTraining || k != m_nmodelDepth - 1 || isContextUseful(sn.m_nextGram))) {
                            ProbabilityNode pn = getFullContextProbabilityNode(history);
                            int ncluster;
                            // The bucket comes from the stored score under leave-one-out and from
                            // the stored index under held-out style, as in
                            // createExternalProbabilities.
                            if (m_oisHeldOutPartOfTraining) {
                                if (m_nbucketType == 0) {
                                    ncluster = 0;
                                } else {
                                    if (shouldLeaveOut[k]) {
                                    }
                                    ncluster = getBucket(k, pn.m_fnextBackoffProbability);
                                }
                            } else {
                                ncluster = (int) pn.m_fnextBackoffProbability;
                            }
                            int ndirCluster;
                            if (m_nestimationType == 0) {
                                ndirCluster = 0;
                            } else {
                                ndirCluster = m_nclusterTransform[k][ncluster];
                            }
                            //
                            // now start creating the contexts: but first calculate all the needed stats...
                            //
                            e = sn.m_nextGram.elements();
                            // The follower statistics mirror the unigram ones: n1 is the number of
                            // distinct followers, n2 to n4 the followers seen at least 2, 3 and 4
                            // times, and sum the token count.
                            int sum = 0;
                            int n1 = sn.m_nextGram.size();
                            int n2 = 0;
                            int n3 = 0;
                            int n4 = 0;
                            while (e.hasMoreElements()) {
                                StatisticsNode sn2 = (StatisticsNode) e.nextElement();
                                n = (int) sn2.m_fcount;
                                sum += n;
                                if (n > 1) {
                                    n2++;
                                    if (n > 2) {
                                        n3++;
                                        if (n > 3) {
                                            n4++;
                                        }
                                    }
                                }
                            }
                            if (m_oisHeldOutPartOfTraining && shouldLeaveOut[k]) {
                                // Under leave-one-out, the target is part of these counts, so it
                                // must be a follower. Its own occurrence is taken out in the same
                                // way as for the unigram.
                                StatisticsNode sn2 = (StatisticsNode) sn.m_nextGram.get(sentence[j]);
                                n = (int) sn2.m_fcount;

                                switch (m_dbeta3[k][ndirCluster].length) {
                                    case 1:
                                        // 1-parameter Dirichlet version, leave-one-out
                                        if (n == 1) {
                                            ci = ContextInfo.getContextInfo(0, sum - 1, n1 - 1, ncluster, ndirCluster);
                                        } else {
                                            ci = ContextInfo.getContextInfo(n - 1, sum - 1, n1, ncluster, ndirCluster);
                                        }
                                        break;
                                    case 2:
                                        if (n == 1) {
                                            ci = ContextInfo.getContextInfo(0, sum - 1, n1 - n2 - 1, n2, ncluster, ndirCluster);
                                        } else if (n == 2) {
                                            ci = ContextInfo.getContextInfo(1, sum - 1, n1 - n2 + 1, n2 - 1, ncluster, ndirCluster);
                                        } else {
                                            ci = ContextInfo.getContextInfo(n - 1, sum - 1, n1 - n2, n2, ncluster, ndirCluster);
                                        }
                                        break;
                                    case 3:
                                        if (n == 1) {
                                            ci = ContextInfo.getContextInfo(0, sum - 1, n1 - n2 - 1, n2 - n3, n3, ncluster, ndirCluster);
                                        } else if (n == 2) {
                                            ci = ContextInfo.getContextInfo(1, sum - 1, n1 - n2 + 1, n2 - n3 - 1, n3, ncluster, ndirCluster);
                                        } else if (n == 3) {
                                            ci = ContextInfo.getContextInfo(2, sum - 1, n1 - n2, n2 - n3 + 1, n3 - 1, ncluster, ndirCluster);
                                        } else {
                                            ci = ContextInfo.getContextInfo(n - 1, sum - 1, n1 - n2, n2 - n3, n3, ncluster, ndirCluster);
                                        }
                                        break;
                                    case 4:
                                        if (n == 1) {
                                            ci = ContextInfo.getContextInfo(0, sum - 1, n1 - n2 - 1, n2 - n3, n3 - n4, n4, ncluster, ndirCluster);
                                        } else if (n == 2) {
                                            ci = ContextInfo.getContextInfo(1, sum - 1, n1 - n2 + 1, n2 - n3 - 1, n3 - n4, n4, ncluster, ndirCluster);
                                        } else if (n == 3) {
                                            ci = ContextInfo.getContextInfo(2, sum - 1, n1 - n2, n2 - n3 + 1, n3 - n4 - 1, n4, ncluster, ndirCluster);
                                        } else if (n == 4) {
                                            ci = ContextInfo.getContextInfo(3, sum - 1, n1 - n2, n2 - n3, n3 - n4 + 1, n4 - 1, ncluster, ndirCluster);
                                        } else {
                                            ci = ContextInfo.getContextInfo(n - 1, sum - 1, n1 - n2, n2 - n3, n3 - n4, n4, ncluster, ndirCluster);
                                        }
                                        break;

                                    default:
                                        Print.error("Wrong size for the number of additive constants: " + m_dbeta3[k][ndirCluster].length);
                                        End.exit(0);
                                }
                                // add to the list if value will be non-zero:
                                if (m_nestimationType > 0 && n > 1) {
                                    m_contexts[k][ndirCluster].add(ci);
                                }
                            } else { // do not leave one word out:
                                // Held-out style targets may be unseen after this context, which
                                // gives n = 0. Such entries are still attached to the n-gram but
                                // are not added to the cluster list.
                                if (sn.m_nextGram.containsKey(sentence[j])) {
                                    StatisticsNode sn2 = (StatisticsNode) sn.m_nextGram.get(sentence[j]);
                                    n = (int) sn2.m_fcount;
                                } else {
                                    n = 0;
                                }

                                switch (m_dbeta3[k][ndirCluster].length) {
                                    case 1:
                                        // 1-parameter Dirichlet version, held-out style
                                        ci = ContextInfo.getContextInfo(n, sum, n1, ncluster, ndirCluster);
                                        break;
                                    case 2:
                                        ci = ContextInfo.getContextInfo(n, sum, n1 - n2, n2, ncluster, ndirCluster);
                                        break;
                                    case 3:
                                        ci = ContextInfo.getContextInfo(n, sum, n1 - n2, n2 - n3, n3, ncluster, ndirCluster);
                                        break;
                                    case 4:
                                        ci = ContextInfo.getContextInfo(n, sum, n1 - n2, n2 - n3, n3 - n4, n4, ncluster, ndirCluster);
                                        break;

                                    default:
                                        Print.error("Wrong size for the number of additive constants: " + m_dbeta3[k][ndirCluster].length);
                                        End.exit(0);
                                }

                                if (m_nestimationType > 0 && n > 0) {
                                    m_contexts[k][ndirCluster].add(ci);
                                }
                            }

                            ngram.setContextInfo(k, ci);
                        }
                    }
                }
                m_ngrams.add(ngram);
            }
        }
    }


    /**
     * Determines on which levels the target word has to be left out of the counts.
     */

    private boolean[] shouldLeaveOut(Word sentence[], int target) {
        boolean result[] = new boolean[m_nmodelDepth];

        // Standard counting includes the target on every level, so every level removes it.
        if (m_backoffType.equals(BackoffType.STANDARD)) {
            for (int i = 0; i < m_nmodelDepth; i++) {
                result[i] = true;
            }
        } else if (m_backoffType.equals(BackoffType.KNESSERNEY)) {
            for (int i = 0; i < m_nmodelDepth; i++) {
                result[i] = false;
            }
            // The top level always drops the target. A lower level drops it only when the level
            // above saw that (i+1)-gram just once, or when the window starts before the sentence.
            // At depth 3 with target 1, the trigram window starts at -1, so the bigram level drops
            // it.
            result[m_nmodelDepth - 1] = true; // take out the whole thing anyways, here

            for (int i = m_nmodelDepth - 1; i > 0; i--) {
                if (result[i]) {
                    int zero = target - i;
                    if (zero < 0) {
                        result[i - 1] = true;
                    } else {
                        Word context[] = new Word[i + 1];
                        for (int j = 0; j < context.length; j++) {
                            context[j] = sentence[zero + j];
                        }
                        StatisticsNode sn = getFullContextStatisticsNode(context);
                        if (sn == null || sn.m_fcount == 1.0f) {
                            result[i - 1] = true;
                        }
                    }
                }
            }
        } else {
            Print.error("Unsupported backoff distribution.");
            End.exit(0);
        }
        return result;
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // SUPERVISED LEARNING ROUTINES (both Dirichlet and Jelinek-Mercer)
    //
    ////////////////////////////////////////////////////////////////////////////////////////


    /**
     * This creates the probability structure (the counts have been extracted from held-out data), and the probability assignments are done with Dirichlet prior.
     */
    public void transform2Dirichlet(double beta, boolean isUnigramPureDirichlet) {

        // create the tree (just like the most buckets function does)
        int N = m_statistics.size();
        // The probability tree is rebuilt: every word gets a node, and the deeper levels are built
        // by Dirichlet below.
        m_probabilities = new Hashtable((int) (N * m_dhashFactor) + 1);

        double total = 0.0;

        // unigram creation first:
        if (isUnigramPureDirichlet) {
            // just add up the counts
            Enumeration e = m_statistics.keys();
            while (e.hasMoreElements()) {
                Word w = (Word) e.nextElement();
                StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
                total += sn.m_fcount;
            }
            // Pure add-beta: p = (beta + c) / (total + V beta). With beta 0.5 and counts 0, 1, 3,
            // this gives 0.5/5.5, 1.5/5.5 and 3.5/5.5.
            total += N * beta; // take care of the normalization factor
            e = m_statistics.keys();
            while (e.hasMoreElements()) {
                Word w = (Word) e.nextElement();
                StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
                ProbabilityNode pn = new ProbabilityNode();
                pn.m_fprobability = (float) ((beta + sn.m_fcount) / total);
                m_probabilities.put(w, pn);
            }

        } else { // do Good-Turing discounting as well
            // n[i] keeps the count of how many entries have counts=i
            // k is the largest number we wish to keep track of
            int k = 15;
            // n[c] counts the types with count c for c below 15; higher counts are not tallied.
            int n[] = new int[k];
            Enumeration e = m_statistics.keys();
            while (e.hasMoreElements()) {
                Word w = (Word) e.nextElement();
                StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
                total += sn.m_fcount;
                if (sn.m_fcount < k)
                    n[(int) sn.m_fcount]++;
            }
            double zeroprob = 0.0;
            double p0 = 0.0;

            double dcount; // count that will take the prior into account.
            // no Good-Turing discounting if there were no observations of count[0]
            if (n[0] != 0) {
                // The mass of the lowest observed count class goes evenly to the zero-count words,
                // and the seen words are rescaled to 1 - zeroprob. With beta 0 and counts 0, 1, 3:
                // zeroprob is 1/4, p0 is 0.25, and the seen words get 0.1875 and 0.5625.
                dcount = total + (N - n[0]) * beta;
                int first = 0;
                for (int i = 1; i < k; i++) {
                    if (n[i] > 0) {
                        first = i;
                        break;
                    }
                }
                zeroprob = ((double) first * n[first]) / total;
                p0 = zeroprob / n[0]; // now that zeroprob is deducted, we need to do normal Good-Turing
                dcount /= (1 - zeroprob); // totals will still need to add up to 1.
            } else {
                dcount = total + N * beta;
            }

            double present = 0.0;

            // now we have p0, it is combined with beta and dcount to get the total in case of existing count
            e = m_statistics.keys();
            while (e.hasMoreElements()) {
                Word w = (Word) e.nextElement();
                StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
                ProbabilityNode pn = new ProbabilityNode();
                double probability;
                if (sn.m_fcount < 1.0f) {
                    probability = p0 + (sn.m_fcount / dcount);
                } else {
                    probability = (beta + sn.m_fcount) / dcount;
                }
                pn.m_fprobability = (float) probability;
                m_probabilities.put(w, pn);
                present += probability;
            }

            // The sum over all words should be one; a larger gap is only reported.
            if (Math.abs(1.0 - present) > 0.00001) {
                Print.warning("Total probability assigned is: " + Double.toString(present));
            }
        }

        // create additional levels:
        // create lists for each level individually; use Dirichlet() procedure to get prob. estimates
        for (int level = 1; level < m_nmodelDepth; level++) {
            // Levels go upwards because each context's backoff weight reads the lower
            // distribution, which must already be built.
            LinkedList list = new LinkedList();

            // to set the task queue:
            createListOfTasks(list, level, null, m_statistics, m_probabilities);

            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                Dirichlet(task.m_statisticsNode, task.m_probabilityNode, task.m_history, beta);
            }
        }


    }

    /**
     * @param counts         -- list of counts for one context (<counts,nodes>)
     * @param probs          -- list of ProbabilityNodes (<prob,nodes> with the same keys as counts.
     * @param beta           -- Dirichlet smoothing parameter
     * @param history		 -- in case of deleted interpolation, we have to provide the backoff distribution we get back to.
     */
    private void Dirichlet(StatisticsNode counts, ProbabilityNode probs, Word[] history, double beta) {
        //
        // get the old distribution (backoff is removed in case the history has more than 1 symbol)
        //
        Word[] backoffHistory = null;
        // The backoff history drops the oldest word; a one-word history backs off to the unigram
        // table instead.
        if (history.length > 1) {
            backoffHistory = new Word[history.length - 1];
            for (int i = 0; i < backoffHistory.length; i++) {
                backoffHistory[i] = history[i + 1];
            }
        }

        // l is the largest number we wish to keep track of
        int l = 15;
        int n[] = new int[l];

        double total = 0.0;
        for (int i = 0; i < l; i++)
            n[i] = 0;

        Enumeration e = counts.m_nextGram.keys();
        while (e.hasMoreElements()) {
            Word w = (Word) e.nextElement();
            StatisticsNode sn = (StatisticsNode) counts.m_nextGram.get(w);
            total += sn.m_fcount;
            if (sn.m_fcount < l)
                n[(int) sn.m_fcount]++;
        }

        // find first non-zero entry
        int first = 0;
        // first is the lowest count seen from 1 to 14, or 0 if none; its total mass, first *
        // n[first], is withheld for unseen followers.
        for (int i = 1; i < l && first == 0; i++) {
            if (n[i] > 0) {
                first = i;
            }
        }
        int zerocount = first * n[first];

        // If that mass is all the tokens, for example when every follower was seen once, the
        // context gets no distribution.
        if (zerocount < total) {
            int N = counts.m_nextGram.size();
            probs.m_nextGram = new Hashtable((int) (N * m_dhashFactor) + 1);

            double zeroprob = ((double) zerocount) / total;

            // see how much is left for the normalization factor
            double scaling = 1.0 - zeroprob;

            // Seen followers get (beta + c) / dcount, so together they sum to 1 - zeroprob. With
            // beta 0 and {a:1, b:2}: zeroprob is 1/3, dcount is 4.5, and the probabilities are
            // 0.222 and 0.444.
            double dcount = N * beta + total;
            dcount = dcount / scaling; // totals will still need to add up to 1.

            double present = 0.0;
            double backoffPresent = 0.0;
            e = counts.m_nextGram.keys();
            while (e.hasMoreElements()) {
                Word w = (Word) e.nextElement();
                StatisticsNode sn = (StatisticsNode) counts.m_nextGram.get(w);
                ProbabilityNode pn = new ProbabilityNode();
                pn.m_fprobability = (float) ((beta + sn.m_fcount) / dcount);
                probs.m_nextGram.put(w, pn);
                present += pn.m_fprobability;
                if (backoffHistory == null) {
                    backoffPresent += ((ProbabilityNode) m_probabilities.get(w)).m_fprobability;
                } else {
                    backoffPresent += getProbability(backoffHistory, w);
                }
            }

            if (Math.abs(1.0 - zeroprob - present) > 0.00001) {
                Print.warning("Total probability assigned is: " + Double.toString(zeroprob + present));
            }
            // The weight spreads the withheld mass over the backoff probability not already
            // covered by seen followers; in the example, 0.333 / (1 - 0.3) ≈ 0.476 if the lower
            // level gives those followers 0.3.
            probs.m_fnextBackoffProbability = (float) ((1.0 - present) / (1.0 - backoffPresent));
        } else { // no backoff for this level, bad luck.
            probs.m_nextGram = null;
        }
    }

    /**
     * This is only a diferent version of Dirichlet, that takes multilevel parameters dbeta[][]
     * The index of the parameter will explicitly be used (without logarithms).
     *
     * @param counts               -- list of counts for one context (<counts,nodes>)
     * @param probs                -- list of ProbabilityNodes (<prob,nodes> with the same keys as counts.
     * @param backoffContribution  -- what is the mixture component from the backoff distribution
     */
    private void Dirichlet(StatisticsNode counts, ProbabilityNode probs, double backoffContribution, double[] beta) {
        // Expects probs.m_nextGram to exist already with the same keys as the counts, as
        // createProbabilityStructure makes it.
        if (probs.m_nextGram != null) {
            // number of words for each count value
            int nwords[] = new int[beta.length];
            for (int i = 0; i < beta.length; i++)
                nwords[i] = 0;

            int nmax = nwords.length - 1;

            double total = 0.0;
            StatisticsNode sn;
            ProbabilityNode pn;

            Enumeration e = counts.m_nextGram.elements();
            while (e.hasMoreElements()) {
                sn = (StatisticsNode) e.nextElement();
                // Counts at or above nmax share the class nmax and its constant.
                if (sn.m_fcount >= nmax) {
                    nwords[nmax]++;
                } else {
                    nwords[(int) sn.m_fcount]++;
                }
                total += sn.m_fcount;
            }

            // The denominator is the token count plus each count class's constant times its type
            // count, divided by backoffContribution. beta [0, -0.5] with {a:3, b:1} gives 4 - 1 =
            // 3, so p(a) = 2.5/3 and p(b) = 0.5/3.
            for (int i = 1; i <= nmax; i++) {
                total += beta[i] * (double) nwords[i];
            }
            total /= backoffContribution;

            e = counts.m_nextGram.keys();
            while (e.hasMoreElements()) {
                Word w = (Word) e.nextElement();
                sn = (GramModel.StatisticsNode) counts.m_nextGram.get(w);
                pn = (ProbabilityNode) probs.m_nextGram.get(w);
                if (sn.m_fcount >= nmax) {
                    pn.m_fprobability = (float) ((beta[nmax] + sn.m_fcount) / total);
                } else {
                    int n = (int) sn.m_fcount;
                    // Count 0 has no class here, so such a follower ends the program.
                    if (n == 0) {
                        Print.error("All counts should be at least one! count=" + Float.toString(sn.m_fcount));
                        End.exit();
                    }
                    pn.m_fprobability = (float) ((beta[n] + sn.m_fcount) / total);
                }
            }
        } else {
            Print.error("Dirichlet(...) function called for nonexisting probability node context");
            End.exit(0);
        }
    }


    /**
     * Creates the unigram probabilities, assuming that lower levels are ok, and that beta[] is built accordingly.
     */
    private void unigramDirichlet(double scaling, double beta[]) {
        Enumeration e = m_statistics.elements();
        double total = 0.0;
        // number of words for each count value
        int nwords[] = new int[beta.length];
        int nmax = nwords.length - 1;
        for (int i = 0; i < nwords.length; i++)
            nwords[i] = 0;

        // With the zerogram, zero-count words are left out of the denominator and get probability
        // 0; their mass comes only from the uniform part mixed in later.
        if (m_oisLowestLevelZerogram) { // two parameters
            while (e.hasMoreElements()) {
                StatisticsNode sn = (StatisticsNode) e.nextElement();
                if (sn.m_fcount >= nmax) {
                    nwords[nmax]++;
                    total += sn.m_fcount;
                } else if (sn.m_fcount > 0.0f) {
                    nwords[(int) sn.m_fcount]++;
                    total += sn.m_fcount;
                }
            }

            for (int i = 1; i < nwords.length; i++) {
                total += beta[i] * (double) nwords[i];
            }

            total /= scaling;
        } else { // one parameter
            // One constant is added to every word. With beta 0.5 over 3 words with counts 0, 1, 3,
            // this gives 0.5/5.5, 1.5/5.5 and 3.5/5.5.
            nwords[0] = m_statistics.size();

            while (e.hasMoreElements()) {
                StatisticsNode sn = (StatisticsNode) e.nextElement();
                total += sn.m_fcount;
            }
            total += beta[0] * (double) nwords[0];
        }


        StatisticsNode sn;
        ProbabilityNode pn;
        e = m_statistics.keys();
        while (e.hasMoreElements()) {
            Word w = (Word) e.nextElement();
            sn = (StatisticsNode) m_statistics.get(w);
            pn = (ProbabilityNode) m_probabilities.get(w);
            // check which count it is, and make appropriate setting.
            if (m_oisLowestLevelZerogram) { // two parameters
                if (sn.m_fcount > nmax) {
                    pn.m_fprobability = (float) ((beta[nmax] + sn.m_fcount) / total);
                } else if (sn.m_fcount == 0.0f) {
                    pn.m_fprobability = 0.0f;
                } else {
                    int n = (int) sn.m_fcount;
                    if (n == 0) {
                        Print.error("All counts should be at least one! count=" + Float.toString(sn.m_fcount));
                        End.exit();
                    }
                    pn.m_fprobability = (float) ((beta[n] + sn.m_fcount) / total);
                }
            } else { // one parameter
                pn.m_fprobability = (float) ((beta[0] + sn.m_fcount) / total);
            }
        }
    }

    /**
     * Computes the interpolated probability of the n-gram and accumulates the EM statistics for the backoff weights.
     *
     * @return	the interpolated probability of the last word given its history
     */
    private double updateJoint(Word ngram[], boolean oscalingIncluded) {
        // pn[i] is the node for the last i+1 words before the target; a missing node stays null.
        ProbabilityNode pn[] = new ProbabilityNode[ngram.length - 1];
        Word target = ngram[ngram.length - 1];
        for (int i = 0; i < pn.length; i++) {
            Word w[] = new Word[i + 1];
            for (int j = 0; j < w.length; j++) {
                w[j] = ngram[ngram.length - 1 - w.length + j];
            }
            pn[i] = getFullContextProbabilityNode(w);
        }

        double scaling[] = new double[pn.length + 1];
        for (int i = 0; i < scaling.length; i++) {
            scaling[i] = 1.0;
        }

        double total = 0.0;
        // Backward pass: from the longest context down, each level adds (1 - λ) p times the
        // product of the λ values above it, which is held in scaling. The unigram, mixed with the
        // uniform term under the zerogram, adds the rest. With bigram λ 0.4, p 0.5 and unigram
        // 0.1, total = 0.6*0.5 + 0.4*0.1 = 0.34.
        for (int i = pn.length - 1; i >= 0; i--) {
            if (pn[i] != null && pn[i].m_nextGram != null) {
                int bucket = (int) pn[i].m_fnextBackoffProbability;
                if (pn[i].m_nextGram.containsKey(target)) {
                    ProbabilityNode temppn = (ProbabilityNode) pn[i].m_nextGram.get(target);
                    if (oscalingIncluded) {
                        total += scaling[i + 1] * temppn.m_fprobability;
                    } else { // not including inside scaling factors...
                        total += scaling[i + 1] * (1.0 - m_fbackoffProbability[i + 1][bucket]) * temppn.m_fprobability;
                    }
                }
                // since we go from bottom up, the scaling factors need to be included
                scaling[i] = scaling[i + 1] * m_fbackoffProbability[i + 1][bucket];
            } else if (total != 0.0 || scaling[i + 1] != 1.0) { // then total should be 0.0 still...
                // A shorter context may be missing only if no longer context contributed;
                // otherwise the tree is inconsistent and the program ends.
                Print.error("we must have this context if we have deeper ones...");
                End.exit(0);
            }
        }
        if (m_oisLowestLevelZerogram) {
            total += scaling[0] * (((double) m_fbackoffProbability[0][0]) / m_statistics.size() + (1.0 - m_fbackoffProbability[0][0]) * ((ProbabilityNode) m_probabilities.get(target)).m_fprobability);
        } else {
            total += scaling[0] * ((ProbabilityNode) m_probabilities.get(target)).m_fprobability;
        }

        // check with the forward approach
        double interpolated = 0.0;

        // Forward pass: rebuilds the same value from the unigram up. Each level's backoff part p1
        // and own part p2 are weighted by the λ values above it, divided by total and added to the
        // accumulators. In the example, the bigram bucket gains 0.04/0.34 backoff and 0.3/0.34
        // current.
        if (m_oisLowestLevelZerogram) {
            // do the first top-down level (unigram):
            double p1 = ((double) m_fbackoffProbability[0][0]) / m_statistics.size();
            // we should get here eventually, or else we do not have the word in the dictionary...
            double p2 = ((ProbabilityNode) m_probabilities.get(target)).m_fprobability;

            if (!oscalingIncluded) {
                p2 *= 1.0 - m_fbackoffProbability[0][0];
            }

            m_dtrainingBackoff[0][0] += scaling[0] * p1 / total;
            m_dtrainingCurrent[0][0] += scaling[0] * p2 / total;
            interpolated = p1 + p2;
        } else {
            interpolated = ((ProbabilityNode) m_probabilities.get(target)).m_fprobability;

        }



        for (int i = 0; i < pn.length; i++) {
            // When a context is missing, all deeper levels back off fully, so the rest of the
            // value is the product of their λ values in scaling[i].
            if (pn[i] == null || pn[i].m_nextGram == null) {
                // if there is no history left, it is out of luck.
                interpolated *= (scaling[i]);
                break;
            }

            int bucket = (int) pn[i].m_fnextBackoffProbability;


            double p1 = (m_fbackoffProbability[i + 1][bucket]) * interpolated;
            double p2 = 0.0;
            if (pn[i].m_nextGram.containsKey(target)) {
                p2 = ((ProbabilityNode) pn[i].m_nextGram.get(target)).m_fprobability;
                // in case this is not done inside, then add outside the scaling factor...
                if (!oscalingIncluded) {
                    p2 *= (1.0 - m_fbackoffProbability[i + 1][bucket]);
                }
            }

            m_dtrainingBackoff[i + 1][bucket] += scaling[i + 1] * p1 / total;
            m_dtrainingCurrent[i + 1][bucket] += scaling[i + 1] * p2 / total;

            // now re-calculate the interpolated value...
            interpolated = (p1 + p2);
        }


        // Both passes must agree to within 0.01 percent; otherwise diagnostics are printed and the
        // program ends.
        if (Math.abs((interpolated - total) / total) > 0.0001) {
            Print.error("This is too big difference in probability calculation: " + total + " vs. " + interpolated);

            String temp = "ngram: ";
            for (int i = 0; i < ngram.length; i++) {
                temp = temp + ngram[i].getName() + " ";
            }
            Print.dialog(temp);
            Print.dialog("unigram-> probability: " + ((ProbabilityNode) m_probabilities.get(target)).m_fprobability);
            if (ngram.length > 1 && pn[0] != null && pn[0].m_nextGram != null) {
                float sc;
                ProbabilityNode p = (ProbabilityNode) pn[0].m_nextGram.get(target);
                if (p != null) {
                    sc = p.m_fprobability;
                } else {
                    sc = 0.0f;
                }
                int x = (int) pn[0].m_fnextBackoffProbability;
                Print.dialog("bigram-> probability: " + sc + ", backoff: " + m_fbackoffProbability[1][x]);
            }
            if (ngram.length > 2 && pn[1] != null && pn[1].m_nextGram != null) {
                float sc;
                ProbabilityNode p = (ProbabilityNode) pn[1].m_nextGram.get(target);
                if (p != null) {
                    sc = p.m_fprobability;
                } else {
                    sc = 0.0f;
                }
                int x = (int) pn[1].m_fnextBackoffProbability;
                Print.dialog("bigram-> probability: " + sc + ", backoff: " + m_fbackoffProbability[2][x]);
            }
            End.exit();
        }

        return total;
    }

    private void createProbabilityStructure() {
        // create the tree (just like the most buckets function does)
        int N = m_statistics.size();
        // Empty nodes mirror the statistics tree; probabilities and bucket values are filled in
        // later by the training steps.
        m_probabilities = new Hashtable((int) (N * m_dhashFactor) + 1);

        Enumeration e = m_statistics.keys();
        while (e.hasMoreElements()) {
            Word w = (Word) e.nextElement();
            ProbabilityNode pn = new ProbabilityNode();
            m_probabilities.put(w, pn);
        }

        // create additional levels:
        for (int level = 1; level < m_nmodelDepth; level++) {
            // Levels go upwards so that the child nodes made on one level exist when the next
            // level's tasks are gathered.
            LinkedList list = new LinkedList();

            // to set the task queue:
            createListOfTasks(list, level, null, m_statistics, m_probabilities);

            while (!list.isEmpty()) {
                Task task = (Task) list.removeFirst();
                createContext(task.m_statisticsNode, task.m_probabilityNode);
            }
        }
    }

    private void createContext(StatisticsNode sn, ProbabilityNode pn) {
        // The child map is sized from the follower count times m_dhashFactor, plus one, so an
        // empty context still gets a capacity of 1.
        int n = sn.m_nextGram.size();
        pn.m_nextGram = new Hashtable((int) (n * m_dhashFactor) + 1);

        Enumeration e = sn.m_nextGram.keys();
        while (e.hasMoreElements()) {
            Word w = (Word) e.nextElement();
            ProbabilityNode tpn = new ProbabilityNode();
            pn.m_nextGram.put(w, tpn);
        }
    }

    /**
     * One TreeMap entry per distinct score with its accumulated weight. Ordering and equality look
     * only at the score, so two items with the same score form a single key.
     */
    private class BucketItem implements Comparable {
        double m_dscore;
        double m_dcount;

        public BucketItem(double dscore) {
            m_dscore = dscore;
            m_dcount = 0.0;
        }

        /**
         * Orders ascending by score; equal doubles compare as equal, which is what merges held-out
         * positions with the same score.
         */
        public int compareTo(Object o) {
            BucketItem bi = (BucketItem) o; // otherwise, the test of instanceof must be done

            if (bi.m_dscore == m_dscore) {
                return 0; // equal
            } else if (bi.m_dscore > m_dscore) {
                return -1;
            } else // (bi.m_dscore < m_dscore)
            {
                return 1;
            }
        }

        public boolean equals(Object o) {
            BucketItem bi = (BucketItem) o;
            if (m_dscore == bi.m_dscore) {
                return true;
            }
            return false;
        }
    }
}
