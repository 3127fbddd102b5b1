package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.Print;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Absolute discounting n-gram model. Its per-level discount tables are either estimated from
 * count-of-counts or searched by PowellSearch, which calls evaluateFunction as the objective.
 */
public class AbsDiscounting extends GramModel implements ExtremumFinder {


  /**
   * If true, the lowest level is discounted like the higher levels and
   * backs off to a uniform zerogram distribution; if false, the lowest level
   * uses an additive (dirichlet) coefficient instead.
   */
  private boolean m_oisLowestLevelZerogram = true;

  /**
   * Table of discounting parameters.
   */
  private double[][] m_ddiscount;

  /**
   * Helper array holding the number of grams seen with each count.
   */
  private int[] m_ncounts;

  /**
   * Indication of whether the model should use list training to speed up the
   * training process.
   */
  private boolean m_olistTraining = false;

  /**
   * Helper structure for list training.
   * nheldOutStat[n][m] holds, for the n'th word of the held out data and
   * the context of length m:
   * <UL><LI>
   * at index 0: count of the word in that context
   * </LI><LI>
   * at the following indexes: sufficient statistics of that context
   * </LI></UL>
   * It is null if the context does not exist.
   */
  private int[][][] m_nheldOutStat;

  /**
   * Search algorithm used for training.
   */
  private PowellSearch m_search;

  /**
   * Total training time in ms.
   */
  private long m_trainingTime;

  /**
   * Number of iterations required for training.
   */
  private int m_nnumberOfIterations;


  /**
   * Constructor, creates a new AbsDiscounting language model of a given
   * maximum NGram depth with a possible specification of a nonlinear backoff.
   *
   * @param modelDepth maximum NGram depth of the model
   * @param backoffType switch between linear and nonlinear backoff.
   */
  public AbsDiscounting(int modelDepth, BackoffType backoffType) {
    super(modelDepth, backoffType);
    // One row per level. The rows are sized later by the training methods, so the model cannot
    // compute distributions until one of them has run.
    m_ddiscount = new double[modelDepth][];
  }

  /**
   * Constructor.
   *
   * @param filename file containing the definition of a serialized object.
   */
  public AbsDiscounting(String filename) {
    super(filename);
    m_ddiscount = new double[m_nmodelDepth][];
  }

  /**
   * Function required by the interface ExtremumFinder.
   *
   * @param parameter point where the function value must be computed.
   * @return function value.
   */
  public double evaluateFunction(double parameter) {
    // Only the multi-dimensional search is supported; a scalar call ends the program.
    Print.error("Single parameter estimation not included in AbsDiscounting class.");
    End.exit();
    return 0;
  }

  /**
   * Function required by the interface ExtremumFinder.
   *
   * @param parameter point at where the function value must be computed.
   * @return function value.
   */
  public double evaluateFunction(double[] parameter) {
    // first interpret the point in the parameter array
    m_nnumberOfIterations++;
    // Must run first, because it rewrites m_ddiscount from the very point the score below is
    // computed for.
    String info = interpretParameter(parameter);
    double dscore = 0;
    if (m_olistTraining) {
      // Counts at or above nmax share the last discount, matching how getSufficientStatistics bins
      // them.
      int nmax = m_ddiscount[0].length - 1;
      double dunigramBackoff = 0; // the unigram backoff probability
      if (m_oisLowestLevelZerogram) {
        for (int k = 1; k <= nmax; k++) {
          // Every word carries the same unigram statistics, so the first word's copy serves for
          // all. Index 1 is the total count and index k+1 the number of words seen k times.
          // Example: D1 = 0.5, D2 = 0.8, bins 2 and 1, total 5, 10 words give (0.5*2 +
          // 0.8*1)/(5*10) = 0.036.
          dunigramBackoff += m_ddiscount[0][k] * m_nheldOutStat[0][0][k + 1];
        }
        dunigramBackoff /= (double) m_nheldOutStat[0][0][1] * m_statistics.size();
      } else {
        // Here the value is the normalizer total + alpha * vocabulary size, used as a divisor
        // below.
        dunigramBackoff = m_statistics.size() * m_ddiscount[0][0] + m_nheldOutStat[0][0][1];
      }
     // for all words in the held out data
     for (int i = 0; i < m_nwordsInHeldOut; i++) {

       // current distribution for the word
       int[][] ncurWord = m_nheldOutStat[i];

       // current probability we try to find
        double dprob;
        // calculate the probability without the influence of previous levels
        if (m_oisLowestLevelZerogram) {
          // Gives the same value recalculateDistributions assigns to this word, but from the
          // cached statistics without building the tables.
          int n = ncurWord[0][0]; // count of the word itself
          if (n > 0) {
            if (n < nmax) {
              dprob = dunigramBackoff + (n - m_ddiscount[0][n]) / ncurWord[0][1];
            } else {
              dprob = dunigramBackoff + (n - m_ddiscount[0][nmax]) / ncurWord[0][1];
            }
          } else { // zero gram
            dprob = dunigramBackoff;
          }
        } else {
          // Additive estimate (count + alpha) / (total + alpha * vocabulary size).
          dprob = (ncurWord[0][0] + m_ddiscount[0][0]) / dunigramBackoff;
      }

      // iterate through all backoffs
      for (int j = 1; j < m_nmodelDepth; j++) {
        // if we have to backoff the probability
        if (ncurWord[j] == null) { // we have no counts of the word in the
                                   // current context
                                   // at all!
            break; // no longer calculating the probability

          } else { // we actually have some words at this context

            // calculate the backoff
            double dbackoff = 0;
            // Together with the division by the context total below, this gives (n - D_n)/total +
            // (sum of D_k N_k)/total * p_lower, the formula discount() uses; both must change
            // together. A missing context stops the loop, so the probability comes from the
            // highest level reached.
            for (int k = 1; k <= nmax; k++) {
              dbackoff += m_ddiscount[j][k] * ncurWord[j][k + 1];
            }
            dprob *= dbackoff;

            // add the influence of the current word at the current level
            int n = ncurWord[j][0]; // count of the word itself
            // A word unseen in this context keeps index 0 at zero and contributes only through the
            // backoff.
            if (n > 0) {
              if (n < nmax) {
                dprob += n - m_ddiscount[j][n];
              } else {
                dprob += n - m_ddiscount[j][nmax];
              }
            }
            // Index 1 is the total count of continuations in this context.
            dprob /= ncurWord[j][1];
          }
        }

        // add the effect of this word and backoff probability to the overall
        // score
        dscore += LogDomainCalculator.calculateLog(dprob);
      }
    } else { // do not use list training

      // Rebuilds every table from the current discounts, which makes each evaluation much slower
      // than the list path.
      recalculateDistributions();

      for (int i = 0; i < m_heldOutData.size(); i++) {

        Word[] sentence = (Word[]) m_heldOutData.get(i);

        // The first depth-1 predicted words use the whole shorter prefix as history; word 0 is
        // never predicted.
        for (int j = 1; j < m_nmodelDepth; j++) {
          if (sentence.length > j) { // if the sentence is long enough
            Word[] temp = new Word[j];
            for (int k = 0; k < j; k++) {
              temp[k] = sentence[k];
            }
            dscore += LogDomainCalculator.calculateLog(getProbability(temp,sentence[j]));
          }
        }

        int l = m_nmodelDepth - 1;
        // The remaining words use a history of exactly depth-1 words. Example: depth 3, five words
        // gives histories [w0], [w0 w1], [w1 w2], [w2 w3], four predictions as in the list path.
        for (int j = 1; j <= sentence.length - m_nmodelDepth; j++) {
          Word[] temp = new Word[l];
          for (int k = 0; k < l; k++) {
            temp[k] = sentence[j + k];
          }
          dscore += LogDomainCalculator.calculateLog(getProbability(temp,sentence[j+l]));
        }
      }
    } // end do not use list training

    // print the results of the iteration
    Print.dialog(info + dscore);

    // Negated because the search minimizes, while the score is a log-likelihood to maximize.
    return -dscore;
  }

  /**
   * Builds a printable form of the given point in the parameter array and
   * fills the discounting array from it to allow calculation of the score.
   *
   * @param p a point for which the function value should be computed
   * @return printable form of the point
   */
  private String interpretParameter(double[] p) {
    String point = "discount: ";
    for (int i = 0; i < p.length; i ++) {
      point = new StringBuffer().append(point).append(p[i]).append("\t").toString();
    }
    // Search coordinates are increments. The running sum keeps each level's discounts
    // nondecreasing, D1 <= D2 <= ..., and column 0 of higher-level rows is never written.
    if (m_oisLowestLevelZerogram) {
      // Here the point holds depth*(size-1) values, size-1 per level. Example: depth 2, size 3
      // gives level 0 D1 = p0, D2 = p0+p1 and level 1 D1 = p2, D2 = p2+p3.
      int n = p.length / m_nmodelDepth;
      for (int i = 0; i < m_nmodelDepth; i++) {
        double sum = 0;
        for (int j = 1; j < m_ddiscount[0].length; j++) {
          sum += p[i * n + j - 1];
          m_ddiscount[i][j] = sum;
        }
      }
    } else {
      // Slot 0 is the unigram additive coefficient, and each higher level reads size-1 values
      // after it. Example: depth 3, size 3 gives level 1 p1, p1+p2 and level 2 p3, p3+p4.
      int n = (p.length - 1) / (m_nmodelDepth - 1);
      m_ddiscount[0][0] = p[0];
      for (int i = 1; i < m_nmodelDepth; i++) {
        double sum = 0;
        for (int j = 1; j < m_ddiscount[0].length; j++) {
          sum += p[(i - 1) * n + j];
          m_ddiscount[i][j] = sum;
        }
      }
    }
    return point;
  }

  /**
   * Does absolute discounting with a fixed parameter.
   *
   * @param size Size of the discounting parameter vector. Must be larger than
   *             1 to ensure correct processing.
   * @param oisZerogram If true, the lowest level is discounted as well and
   *                    backs off to a zerogram; if false, the lowest level
   *                    uses a fixed additive coefficient.
   */
  public void createAbsoluteDiscountingFixed(int size, boolean oisZerogram) {
    if (m_oisHeldOutPartOfTraining) {
      Print.error("Training not able to handle held-out through leave-one-out");
      End.exit(0);
    }
    // recalculateDistributions only handles linear backoff.
    if (m_backoffType.equals(GramModel.BackoffType.NONLINEAR)) {
      Print.error("Incompatible backoff type for fixed absolute discounting model");
      End.exit();
    }

    Print.dialog(new StringBuffer().append("Specified size is: ").append(size).toString());

    m_oisLowestLevelZerogram = oisZerogram;

    for (int i = 0; i < m_nmodelDepth; i ++) {
      // Row length is size. Only columns 1..size-1 hold discounts, and the last of them also
      // applies to every higher count.
      double[] discount = new double[size];
      for (int j = 0; j < size; j++) {
        discount[j] = 0;
      }
      m_ddiscount[i] = discount;
    }

    // create the probability structure
    createProbabilityStructure();

    if (!m_oisLowestLevelZerogram) {
      // Same fixed additive coefficient that runTraining uses as its search start.
      m_ddiscount[0][0] = 0.50922;
    } else {
      // create the helper array
      m_ncounts = new int[size + 1];
      for (int i = 0; i < m_ncounts.length; i++) {
        m_ncounts[i] = 0;
      }

      // calculate histogram for the stats
      Enumeration e = m_statistics.keys();
      while (e.hasMoreElements()) {
        Word w = (Word) e.nextElement();
        StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
        // Counts above size are left out of the histogram, and fractional counts are truncated.
        if (sn.m_fcount <= size) {
          m_ncounts[(int) sn.m_fcount]++;
        }
      }

      // calculate the discounting parameters
      double dY = (double) m_ncounts[1]/ (m_ncounts[1] + 2 * m_ncounts[2]);
      // Count-of-counts estimate: Y = n1/(n1 + 2 n2), D_i = i - (i+1) Y n_{i+1}/n_i, clamped at
      // zero. Example: n1 = 100, n2 = 40, n3 = 20 give Y = 0.556, D1 = 0.556, D2 = 1.167.
      for (int i = 1; i < size; i++) {
        m_ddiscount[0][i] = i - (1 + i) * dY * m_ncounts[i + 1] / m_ncounts[i];
        if (!(m_ddiscount[0][i] >= 0)) {
          m_ddiscount[0][i] = 0;
        }
      }
    }

    // higher levels
    for (int level = 1; level < m_nmodelDepth; level ++) {

      // create the helper array
      m_ncounts = new int[size + 1];
      // The histogram is rebuilt for each level, so each level's discounts come only from its own
      // contexts.
      for (int i = 0; i < m_ncounts.length; i++) {
        m_ncounts[i] = 0;
      }

      // create the task list and fill it with needed tasks
      LinkedList list = new LinkedList();
      createListOfTasks(list,level,null,m_statistics,m_probabilities);

      while (!list.isEmpty()) {
        Task task = (Task) list.removeFirst();
        // if the context exists
        if (task.m_probabilityNode.m_nextGram != null) {
          Hashtable counts = task.m_statisticsNode.m_nextGram;
          Enumeration e = counts.keys();
          while (e.hasMoreElements()){
            Word w = (Word) e.nextElement();
            StatisticsNode sn = (StatisticsNode) counts.get(w);
            if (sn.m_fcount <= size) {
              m_ncounts[(int) sn.m_fcount]++;
            }
          }
        }
      }

      // calculate the discounting parameters
      double dY = (double) m_ncounts[1]/ (m_ncounts[1] + 2 * m_ncounts[2]);
      for (int i = 1; i < size; i++) {
        m_ddiscount[level][i] = i - (1 + i) * dY * m_ncounts[i + 1] / m_ncounts[i];
        if (!(m_ddiscount[level][i] >= 0)) {
          m_ddiscount[level][i] = 0;
        }
      }
    }

    // recalculate probabilities
    recalculateDistributions();

    // check total probability
    checkLanguageModel();

    // print parameter vector
    printParameterVector();
  }

  /**
   * Prints out parameters in the paramter vector.
   */
  private void printParameterVector() {
    String output = "Parameters for Absolute Discounting";
    for (int i = 0; i < m_nmodelDepth; i++) {
      output = new StringBuffer().append(output).append("\nLevel ").append(i).append(":").toString();
      for (int j = 0; j < m_ddiscount[i].length; j++) {
        output = new StringBuffer().append(output).append("\t").append(m_ddiscount[i][j]).toString();
      }
    }
    Print.dialog(output);
  }

  /**
   * Returns a string representation of the final parameters.
   *
   */
  public String getFinalParameters() {
    String output = new StringBuffer().append("Parameters for Absolute_Discounting_").append(m_nmodelDepth).toString();
    for (int i = 0; i < m_nmodelDepth; i++) {
      output = new StringBuffer().append(output).append("\nLevel ").append(i).append(":").toString();
      for (int j = 0; j < m_ddiscount[i].length; j++) {
        output = new StringBuffer().append(output).append("\t").append(m_ddiscount[i][j]).toString();
      }
    }
    output = new StringBuffer().append(output).append("\nTraining time: ").append(m_trainingTime).append("\tNumber of iterations: ").append(m_nnumberOfIterations).append("\n").toString();
    return output;
  }


  /**
   * Returns sufficient statistics for a given statisticss table.
   *
   * @param statistics statistics from which the function should count.
   * @param nplus statistics N(&gt;=c*)
   */
  private int[] getSufficientStatistics(Hashtable statistics, int nplus) {
     // Layout: index 0 stays zero for the caller's word count, index 1 is the total count, index
     // k+1 the number of entries seen k times, and index nplus+1 those seen nplus times or more.
     // Example: nplus 2 and counts 1, 1, 3 give [0, 5, 2, 1].
     int[] ssn = new int[nplus + 2];
     for (int i = 0; i <= nplus; i ++) {
       ssn[i] = 0;
     }
     Enumeration e = statistics.elements();
     while (e.hasMoreElements()) {
       StatisticsNode sn = (StatisticsNode) e.nextElement();
       int ncount = (int) sn.m_fcount;
       // Counts below one truncate to zero and are skipped.
       if (ncount > 0) { // no need to count zero grams!
         ssn[1] += ncount;
         if (ncount >= nplus) {
           ssn[nplus + 1]++;
         } else {
           ssn[ncount+1]++;
         }
       }
     }
     return ssn;
  }


  /**
   * Finds optimal parameters for absolute discounting language model of a
   * given depth.
   *
   * @param size Size of the discounting parameter vector. Must be larger than
   *             1 to ensure correct processing.
   * @param oisZerogram If true, the lowest level is discounted as well and
   *                    backs off to a zerogram; if false, the lowest level
   *                    uses a trained additive coefficient.
   * @param precision Overall score precision required for training.
   */
  public void runTraining(int size, boolean oisZerogram, double precision) {
    if (m_oisHeldOutPartOfTraining) {
      Print.error("Training not able to handle held-out through leave-one-out");
      End.exit(0);
    }
    // see if we have to convert precision to total precision
    precision *= Math.log(2) * m_nwordsInHeldOut;

    // start measurement
    m_trainingTime = System.currentTimeMillis();

    /*
     * Start list training code.
     */
    if (m_olistTraining) {
      // Precomputes each held-out word's statistics once, so every search evaluation is a plain
      // loop rather than a rebuild of all distributions.
      Print.dialog("Creating lists for list training.");

      // also convert the heldout training data
      m_nheldOutStat = new int[m_nwordsInHeldOut][m_nmodelDepth][];

      // nplus = size-1 matches nmax in evaluateFunction; the returned rows have size+1 entries.
      int[] uni_n = getSufficientStatistics(m_statistics,size - 1);
      int nwordIndex = 0;

      // for all sentences in the held out set
      for (int i = 0; i < m_heldOutData.size(); i++) {

        // current sentence to look at
        Word[] sentence = (Word[]) m_heldOutData.get(i);

        // for all words in this sentence
        for (int j = 1; j < sentence.length; j++) {

          // current sufficient statistics for the word, we want to fill it!
          int[][] ncurrentWord = m_nheldOutStat[nwordIndex++];
          // Same length as the rows getSufficientStatistics returns.
          ncurrentWord[0] = new int[size + 1];

          // fill the statistics for unigram backoff
          StatisticsNode sn = (StatisticsNode) m_statistics.get(sentence[j]);
          // Every held-out word needs an entry in m_statistics, because the node is read without a
          // null check.
          ncurrentWord[0][0] = (int) sn.m_fcount;
          // The unigram statistics are identical for every word; evaluateFunction reads them from
          // the first word only.
          for (int k = 1; k <= size; k++) {
            ncurrentWord[0][k] = uni_n[k];
          }

          // create a table of all sufficient statisticss for a given
          // word in the training text
          for (int k = 1; k < m_nmodelDepth; k++) {
            // if the context is too small to accomodate the word
            if (k > j) {
              // There are fewer than k preceding words, so no context of this length exists.
              ncurrentWord[k] = null;
            } else {
              // context for the backoff
              Word[] temp = new Word[k];
              // The context is the k words right before position j. Example: j = 3, k = 2 gives
              // sentence[1], sentence[2].
              int l = j - k;
              int m = 0;
              while (l < j) {
                temp[m] = sentence[l];
                l++;
                m++;
              }
              sn = getFullContextStatisticsNode(temp);
              if (sn != null && sn.m_nextGram != null) {
                ncurrentWord[k] = getSufficientStatistics(sn.m_nextGram,
                                                               size - 1);
                // lets also take from here the sufficient statistics for
                // the word itself if it occurred there
                if (sn.m_nextGram.containsKey(sentence[j])) {
                  sn = (StatisticsNode) sn.m_nextGram.get(sentence[j]);
                  ncurrentWord[k][0] = (int) sn.m_fcount;
                }
              } else {
                // Unseen context, or one without continuations; evaluateFunction stops backing off
                // here.
                ncurrentWord[k] = null;
              }
            }
          }
        }
      }
      // There is one entry per predicted word, which is each sentence's length minus one, summed.
      if (nwordIndex != m_nwordsInHeldOut) {
        Print.error("Did not include all words from the training. nwordIndex: "
                          + nwordIndex);
        End.exit(0);
      }
      Print.dialog("List creation complete.");
    } // end list training code

    m_nnumberOfIterations = 0;

    double dseparator = 0.0001;

    Print.dialog(new StringBuffer().append("Specified size is: ").append(size).toString());

    m_oisLowestLevelZerogram = oisZerogram;

    for (int i = 0; i < m_nmodelDepth; i ++) {
      double[] discount = new double[size];
      for (int j = 0; j < size; j++) {
        discount[j] = 0;
      }
      m_ddiscount[i] = discount;
    }

    // create the probability structure
    createProbabilityStructure();

    // One increment per discount column 1..size-1 for each higher level, plus slot 0. The zerogram
    // case adds size-2 more, so level 0 also gets size-1. Example: depth 3, size 4 gives 7 without
    // zerogram and 9 with.
    int dimension = (m_nmodelDepth - 1) * (size - 1) + 1;
    if (m_oisLowestLevelZerogram) {
      dimension += size - 2;
    }
    double[] minValues = new double[dimension];
    double[] maxValues = new double[dimension];

    for (int i = 0; i < dimension; i++) {
      // Each increment stays inside (0, 1), so consecutive discounts differ by less than one.
      minValues[i] = dseparator;
      maxValues[i] = 1 - dseparator;
    }

    if (!m_oisLowestLevelZerogram) {
      // The additive coefficient may range up to 1000.
      maxValues[0] = 1000;
    }

    // create the search algorithm
    m_search = new PowellSearch(dimension, this, minValues, maxValues);

    // create the starting point - something in the middle of the space.
    double[] startPoint = new double[dimension];
    for (int i = 0; i < dimension; i++) {
      startPoint[i] = 0.5;
    }
    // special case for the fixed unigram discounting parameter
    if (!m_oisLowestLevelZerogram) {
      startPoint[0] = 0.50922;
    }

    // weight vector for the powell search. no need to bias the search
    ArrayList eigenDirections = new ArrayList();
    // Axis-aligned initial directions of length 0.1.
    for (int i = 0; i < dimension; i++) {
      double[] vector = new double[dimension];
      for (int j = 0; j < dimension; j++) {
        vector[j] = 0;
      }
      vector[i] = 0.1;
      eigenDirections.add(i, vector);
    }


    // search for the minimum
    PowellSearch.HyperPoint hp = m_search.findMinimum(startPoint, eigenDirections, precision);

    // training finished
    m_trainingTime = System.currentTimeMillis() - m_trainingTime;

    // process the results of the search: the parameter point and score
    double[] position = hp.getPosition();
    double score = hp.getValue();

    // generate message with results and recalculate the maximum likelihood
    // distributions
    String output = "";
    // Reapplies the best point, since the last evaluated point may differ; the recalculation below
    // depends on it.
    interpretParameter(position);

    if (m_oisLowestLevelZerogram) {
      for (int i = 0; i < m_nmodelDepth; i++) {
        output = new StringBuffer().append(output).append("\nLevel ").append(i).append(":\tD1 = ").append(m_ddiscount[i][1]).append("\t").toString();
        for (int j = 2; j < m_ddiscount[0].length; j++) {
          output = new StringBuffer().append(output).append("D").append(j).append(" = ").append(m_ddiscount[i][j]).append("\t").toString();
        }
      }
      output = new StringBuffer().append(output).append("\nTotal score = ").append(score).toString();
    } else {
      output = new StringBuffer().append(output).append("\nUnigram dirichlet coefficient = ").append(m_ddiscount[0][0]).toString();
      for (int i = 1; i < m_nmodelDepth; i++) {
          output = new StringBuffer().append(output).append("\nLevel ").append(i).append(":\tD1 = ").append(m_ddiscount[i][1]).append("\t").toString();
        for (int j = 2; j < m_ddiscount[0].length; j++) {
            output = new StringBuffer().append(output).append("D").append(j).append(" = ").append(m_ddiscount[i][j]).append("\t").toString();
        }
      }
      output = new StringBuffer().append(output).append("\nTotal score = ").append(score).toString();
    }

    Print.dialog(output);

    // recalculate probabilities
    recalculateDistributions();

    // check total probability
    checkLanguageModel();
  }

  /**
   * Folds held out text back into the language model. It adds the text from
   * the given file to the training counts and recalculates the
   * distributions; the current held out data is kept.
   *
   * @param filename file containing the held out text to fold back.
   */
  public void foldBackHeldOut(String filename) {
    // loadHeldOutData replaces m_heldOutData, so the current set is saved and restored afterwards.
    // The discount tables must already be filled.
    ArrayList oldHO = m_heldOutData;
    loadHeldOutData(filename);

    // now add the newly loaded text
    for (int i = 0; i < m_heldOutData.size(); i++) {
      Word[] words = (Word[]) m_heldOutData.get(i);
      // New counts may add words and contexts, so the probability structure is rebuilt before
      // recalculating.
      addWords(words);
    }
    // did some rearrangements in the probability structure
    createProbabilityStructure();

    // restore regular held out
    m_heldOutData = oldHO;

    // recalculate maximum likelihood model probability distribution
    recalculateDistributions();
  }

  /**
   * Creates the probability structure that corresponds to the statistics.
   */
  private void createProbabilityStructure() {
    int N = m_statistics.size();
    // A capacity of 4/3 of the entry count stays under the default 0.75 load factor and avoids
    // rehashing. Example: 300 words give 401.
    m_probabilities = new Hashtable((int) (m_dhashFactor * N) + 1);
    Enumeration e = m_statistics.keys();
    while (e.hasMoreElements()) {
      Word w = (Word) e.nextElement();
      ProbabilityNode pn = new ProbabilityNode();
      m_probabilities.put(w, pn);
    }
    for (int level = 1; level < m_nmodelDepth; level++) {
      LinkedList list = new LinkedList();
      // Mirrors the statistics tree at every level; recalculateDistributions fills in the
      // probabilities later.
      createListOfTasks(list, level, null, m_statistics, m_probabilities);
      while (!list.isEmpty()) {
        Task task = (Task) list.removeFirst();
        createContext(task.m_statisticsNode, task.m_probabilityNode);
      }
    }
  }

  /**
   * Adds a new context at a given position in the probability structure.
   */
  private void createContext(StatisticsNode sn, ProbabilityNode pn) {
    // Requires a non-null continuation table on the statistics node.
    int n = sn.m_nextGram.size();
    pn.m_nextGram = new Hashtable((int) (m_dhashFactor * n) + 1);
    Enumeration e = sn.m_nextGram.keys();
    while (e.hasMoreElements()) {
      Word w = (Word) e.nextElement();
      ProbabilityNode tpn = new ProbabilityNode(); // temporary
      pn.m_nextGram.put(w, tpn);
    }
  }

  /**
   * Recalculates the distributions in the model. Requires that discounting
   * parameters are available.
   */
  private void recalculateDistributions() {

    // we will work on a linear scale
    ProbabilityNode.m_oisLogProbability = false;

    if (m_backoffType.equals(GramModel.BackoffType.NONLINEAR)) {
      Print.error("Can't recalculate distributions for nonlinear backoff");
      End.exit();
    }

    if (m_oisLowestLevelZerogram) {

      // number of parameters
      int limit = m_ddiscount[0].length - 1;

      // calculate the partial discount for zerogram and the unigram
      // backoff through the regular total-probability formula
      double total = 0;
      // The summed discount of seen words is the mass moved to the uniform zerogram share.
      double discount = 0;
      Enumeration e = m_statistics.keys();
      while (e.hasMoreElements()) {
        Word w = (Word) e.nextElement();
        StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
        total += sn.m_fcount;
        if (sn.m_fcount > 0) { // no need to count zero grams for the discount
          if (sn.m_fcount >= limit) {
            discount += m_ddiscount[0][limit];
          } else {
            discount += m_ddiscount[0][(int) sn.m_fcount];
          }
        }
      }

      // get likelihoods at each count
      double[] dprob = new double[limit + 1];

      // discounted mass spread uniformly over all words (zerogram)
      dprob[0] = discount / (total * m_statistics.size());

      // discounted count plus the zerogram share
      for (int i = 1; i <= limit; i++) {
        // These sum to one: (total - discount)/total comes from the discounted counts, plus
        // vocabulary size times discount/(total*V).
        dprob[i] = (i - m_ddiscount[0][i]) / total + dprob[0];
      }

      // apply the distribution to the structures
      e = m_statistics.keys();
      while (e.hasMoreElements()) {
        Word w = (Word) e.nextElement();
        StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
        ProbabilityNode pn = (ProbabilityNode) m_probabilities.get(w);
        // Counts above limit use the last discount; unseen words get only the zerogram share.
        if (sn.m_fcount > limit) {
          pn.m_fprobability = (float) ((sn.m_fcount - m_ddiscount[0][limit]) / total + dprob[0]);
        } else {
          pn.m_fprobability = (float) dprob[(int) sn.m_fcount];
        }
      }

    } else { // no special zerogram case

      double total = 0;

      Enumeration e = m_statistics.keys();
      while (e.hasMoreElements()) {
        Word w = (Word) e.nextElement();
        StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
        total += sn.m_fcount;
      }
      // Additive smoothing p = (count + alpha)/(total + alpha*V). Example: alpha 0.5, V 4, total
      // 10, count 2 gives 2.5/12.
      total += m_ddiscount[0][0] * m_statistics.size();

      // get likelihoods at each count
      int l = 30;
      // Lookup table for counts up to 30; larger counts use the same formula directly.
      double[] dprob = new double[l + 1];
      for (int i = 0; i <= l; i++) {
        dprob[i] = (i + m_ddiscount[0][0]) / total;
      }

      e = m_statistics.keys();
      while (e.hasMoreElements()) {
        Word w = (Word) e.nextElement();
        StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
        ProbabilityNode pn = (ProbabilityNode) m_probabilities.get(w);
        if (sn.m_fcount > l) {
          pn.m_fprobability = (float) ((sn.m_fcount + m_ddiscount[0][0]) / total);
        } else {
          pn.m_fprobability = (float) dprob[(int) sn.m_fcount];
        }
      }
    }

    // higher levels
    for (int level = 1; level < m_nmodelDepth; level++) {

      // create the task list and fill it with tasks
      LinkedList list = new LinkedList();
      // Levels run in ascending order, because each distribution interpolates with the finished
      // one a level below.
      createListOfTasks(list,level,null,m_statistics,m_probabilities);

      while(!list.isEmpty()) {
        Task task = (Task) list.removeFirst();

        // if the context exists
        if (!task.m_probabilityNode.m_nextGram.isEmpty()) {
          discount(task.m_statisticsNode, task.m_probabilityNode, task.m_history);
        }
      }
    }
  }

  /**
   * Calculates the distribution at the current level for a given statistics
   * node. Requires that discounting parameters have been calculated.
   *
   * @param counts statistics node for which the function will be calculated.
   * @param probs probability node equivalent for the statistics node.
   * @param history history name for the given node.
   */
  private void discount(StatisticsNode counts, ProbabilityNode probs, Word[] history) {

    int l = history.length;
    if (probs.m_nextGram != null) {

      // Index 0 of a higher-level row is never written and stays zero, so zero counts discount
      // nothing.
      int limit = m_ddiscount[l].length - 1;

      double total = 0;
      double discount = 0;
      double check = 0;

      // calculate the partial discount through the regular total-probability
      // formula
      Enumeration e = counts.m_nextGram.keys();
      while (e.hasMoreElements()) {
        Word w = (Word) e.nextElement();
        StatisticsNode sn = (StatisticsNode) counts.m_nextGram.get(w);
        total += sn.m_fcount;
        if (sn.m_fcount >= limit) {
          discount += m_ddiscount[l][limit];
        } else {
          discount += m_ddiscount[l][(int) sn.m_fcount];
        }
      }
      // Backoff weight: the removed mass divided by the context total.
      discount /= total;

      // set nextBackoffProbability value
      probs.m_fnextBackoffProbability = (float) discount;

      Hashtable previousContext;

      if (l == 1) {
        previousContext = m_probabilities;
      } else {
        // get the table with probabilities one level lower
        Word[] back = new Word[l - 1];
        int i = 0;
        while (i < back.length) {
          // The index i++ is evaluated before the right side, so back[k] receives history[k+1] and
          // the first history word is dropped.
          back[i++] = history[i];
        }
        previousContext = getProbabilityNode(back).m_nextGram;
      }

      // get likelihoods at each count
      double[] dprob = new double[limit + 1];

      for (int i = 1; i <= limit; i++) {
        dprob[i] = (i - m_ddiscount[l][i]) / total;
      }

      // apply the distribution
      e = counts.m_nextGram.keys();
      while (e.hasMoreElements()) {
        Word w = (Word) e.nextElement();
        StatisticsNode sn = (StatisticsNode) counts.m_nextGram.get(w);
        ProbabilityNode pn = (ProbabilityNode) probs.m_nextGram.get(w);
        // Every word of this context must also appear in the lower context, since pn2 is used
        // without a null check.
        ProbabilityNode pn2 = (ProbabilityNode) previousContext.get(w);
        double temp;
        if (sn.m_fcount > limit) {
          temp = (sn.m_fcount - m_ddiscount[l][limit]) / total;
        } else {
          temp = dprob[(int) sn.m_fcount];
        }
        check += temp;
        // Interpolated value: (c - D_c)/total + weight * lower-level probability.
        pn.m_fprobability = (float) (temp + discount * pn2.m_fprobability);
      }
      // check minimal precision
      if (Math.abs(check + discount - 1) > 0.000001) {
        // can substitute for discount
        check += discount;
        Print.dialog(new StringBuffer().append("Error in probability computation! total=").append(check).toString());
        End.exit();
      }
    } else {
      Print.warning("discount(...) function called for nonexisting "
                    + "probability node context");
    }
  }
}
