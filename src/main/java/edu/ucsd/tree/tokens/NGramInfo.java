/*
 * Holds the context record at each n-gram level for one item and runs the expectation step of
 * backoff-weight training over them. The weights and their accumulators are static arrays shared
 * by every instance. setGramModel must be called before any instance is built, and one of the
 * setBackoffProbabilities overloads must be called before updateExpectationStep. Each
 * updateExpectationStep call adds normalized posterior shares to the accumulators.
 * calculateBackoffProbabilities then turns those sums into new weights and resets them, completing
 * one training iteration.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.DirichletModel;

import java.util.LinkedList;

public class NGramInfo {

    private static DirichletModel m_gramModel;

    private static int m_nmodelDepth;
    private static boolean m_oisLowestLevelZerogram = true;
    protected static int m_nvocabularySize;
    private static double m_dMApBias;

    ContextInfo[] m_contexts;
    /**
     * Indexed [level][backoff bucket]; for level 0 the shown code reads only [0][0].
     */
    protected static double[][] m_dbackoff;

    /**
     * Training accumulators for backed-off mass, paired with m_dtrainingCurrent for mass the
     * level's own context keeps; both start each iteration at m_dMApBias.
     */
    protected static double[][] m_dtrainingBackoff;
    protected static double[][] m_dtrainingCurrent;

    public NGramInfo() {
	if (m_gramModel == null) {
	    Print.error("Function NGramInfo.setGramModel(gm) should have been invoked before the first constructor call of NGramInfo!");
	    End.exit(0);
	}
	// One slot per model level, where index 0 is the unigram; slots are filled later through
	// setContextInfo.
	m_contexts = new ContextInfo[m_nmodelDepth];
	for (int i = 0; i < m_nmodelDepth; i++) {
	    m_contexts[i] = null;
	}
    }

    public void setContextInfo(int level, ContextInfo contextInfo) {
	m_contexts[level] = contextInfo;
    }

//  Assigns each context above the unigram its Dirichlet bucket (mapped from its backoff bucket)
//  and adds the context to the list of that bucket.
    public void updateDirichletBuckets(int[][] clusterTransform, LinkedList[][] contextList) {
	// Level 0 is skipped, and the walk stops at the first missing level because deeper levels are
	// treated as absent too.
	for (int i = 1 ; i < m_nmodelDepth; i++) {
	    if (m_contexts[i] == null) {
		return;
	    }
	    int index = clusterTransform[i][m_contexts[i].m_backoffBucket];
	    m_contexts[i].m_dirichletBucket = (short)index;
	    contextList[i][index].add(m_contexts[i]);
	}
    }

    public int getNumberOfContexts() {
	if (m_contexts[0] == null) {
	    Print.error("Unigram must exist, something is wrong!");
	    End.exit(0);
	    return 0;
	}
	// Counts filled levels up to the first gap, so for a depth of 3 with levels 0 and 1 set and
	// level 2 null, the result is 2.
	for (int i = 1; i < m_nmodelDepth; i++) {
	    if (m_contexts[i] == null) return i;
	}
	return m_nmodelDepth;
    }

    public static void setGramModel(DirichletModel gm) {
	m_gramModel = gm;
	m_nmodelDepth = gm.getModelDepth();
	m_oisLowestLevelZerogram = gm.isLowestLevelZerogram();
	m_nvocabularySize = gm.getVocabularySize();
	m_dMApBias = gm.getMApBias();
    }

    public static void setBackoffProbabilities(double[][] dbackoff) {
	m_dbackoff = dbackoff;
	//  create arrays for storing accumulated values
	m_dtrainingBackoff = new double[m_nmodelDepth][];
	m_dtrainingCurrent = new double[m_nmodelDepth][];
	for (int i = 0; i < m_nmodelDepth; i++) {
	    m_dtrainingBackoff[i] = new double[m_dbackoff[i].length];
	    m_dtrainingCurrent[i] = new double[m_dbackoff[i].length];
	    for (int j = 0; j < m_dbackoff[i].length; j++) {
		// Seeding both sums with the bias acts as a prior pseudo-count, so the ratio in
		// calculateBackoffProbabilities is defined even for buckets that received no data.
		m_dtrainingBackoff[i][j] = m_dMApBias;
		m_dtrainingCurrent[i][j] = m_dMApBias;
	    }
	}
    }

    public static void setBackoffProbabilities(float[][] fbackoff) {
	//  convert trained backoff probabilities to double format
	m_dbackoff = new double[m_nmodelDepth][];
	//  create arrays for storing accumulated values
	m_dtrainingBackoff = new double[m_nmodelDepth][];
	m_dtrainingCurrent = new double[m_nmodelDepth][];
	for (int i = 0; i < m_nmodelDepth; i++) {
	    int n = fbackoff[i].length;
	    m_dbackoff[i] = new double[n];
	    m_dtrainingBackoff[i] = new double[n];
	    m_dtrainingCurrent[i] = new double[n];
	    for (int j = 0; j < n; j++) {
		m_dbackoff[i][j] = (double)fbackoff[i][j];
		m_dtrainingBackoff[i][j] = m_dMApBias;
		m_dtrainingCurrent[i][j] = m_dMApBias;
	    }
	}
    }

    public static double getMAPAdjustment() {
	double adjustment = 1.0;
	if (m_oisLowestLevelZerogram) {
	    // Level 0 adds its term only when a zerogram sits below it, matching the only case in
	    // which updateExpectationStep uses m_dbackoff[0][0].
	    adjustment += Math.log(m_dbackoff[0][0] * (1.0 - m_dbackoff[0][0]));
	}
	for (int i = 1; i < m_nmodelDepth; i++) {
	    for (int j = 0; j < m_dtrainingBackoff[i].length; j++) {
		adjustment += Math.log(m_dbackoff[i][j] * (1.0 - m_dbackoff[i][j]));
	    }
	}
	return m_dMApBias * adjustment;
    }

    public static void setAdditiveConstants(double[][][] dbeta) {
	ContextInfo.m_dbeta = dbeta;
    }

    public static void calculateBackoffProbabilities() {
	//  backoff = accumulated backoff / (accumulated backoff + accumulated current);
	//  the accumulators are then reset to the MAP bias
	for (int i = 0; i < m_dbackoff.length; i++) {
	    for (int j = 0; j < m_dbackoff[i].length; j++) {
		// With accumulated backoff 3 and current 1, the new weight is 3 / (3 + 1) = 0.75, passed
		// through float precision.
		float ftemp = (float)(m_dtrainingBackoff[i][j] / (m_dtrainingBackoff[i][j] + m_dtrainingCurrent[i][j]));
		m_dbackoff[i][j] = ftemp;
		m_dtrainingBackoff[i][j] = m_dMApBias;
		m_dtrainingCurrent[i][j] = m_dMApBias;
	    }
	}
    }

    public static double[][] getBackoffProbabilities() {
	return m_dbackoff;
    }

    public double updateExpectationStep() {
	double[] dscaling = new double[m_nmodelDepth];

	for (int i = 0; i < m_nmodelDepth; i++) {
	    dscaling[i] = 1.0;
	}

	double dtotal = 0.0;
	// The loop walks from the deepest level down to level 1. Each present level keeps its unbacked
	// share of the remaining scale, and the scale passed to the next lower level is multiplied by
	// that level's backoff weight.
	for (int i = m_nmodelDepth - 1; i > 0; i--) {
	    if (m_contexts[i] != null) {
		ContextInfo ci = m_contexts[i];
		if (ci.m_ncount > 0) {
		    double dprobability = ci.getProbability(i);
		    // For example, with probability 0.5 and backoff 0.2 at the top level, gamma is 1 × 0.5
		    // × 0.8 = 0.4, and the level below gets a scale of 0.2.
		    ci.m_dgamma = dscaling[i] * dprobability * (1.0 - m_dbackoff[i][ci.m_backoffBucket]);
		    dtotal += ci.m_dgamma;
		}
		dscaling[i - 1] = dscaling[i] * m_dbackoff[i][ci.m_backoffBucket];
	    }
	    else if (dtotal != 0.0 || dscaling[i] != 1.0) {
		// A missing level is allowed only when no deeper level has contributed mass or scaled
		// anything down.
		Print.error( "updateExternal: we must have this context if we have deeper ones\n total = " + dtotal + ", scaling=" + dscaling);
		End.exit(0);
	    }
	}
	double depsilon = 0.0;
	ContextInfo ci;
	if (m_oisLowestLevelZerogram) {
	    //  epsilon is the zerogram share: the scaled unigram backoff
	    //  spread uniformly over the vocabulary.
	    depsilon = dscaling[0] * m_dbackoff[0][0] / m_nvocabularySize;
	    dtotal += depsilon;

	    ContextInfo ci1 = m_contexts[0];
	    if (ci1.m_ncount > 0) {
		double dprobability = ci1.getProbability(0);
		ci1.m_dgamma = dscaling[0] *  dprobability * (1.0 - m_dbackoff[0][0]);
		dtotal += ci1.m_dgamma;
		ci1.m_dgamma /= dtotal;
		depsilon /= dtotal;
		m_dtrainingBackoff[0][0] += depsilon;
		m_dtrainingCurrent[0][0] += ci1.m_dgamma;
		depsilon += ci1.m_dgamma;
	    } else {
		// The comparison is exact, so it passes only when no higher level added any gamma.
		if (depsilon != dtotal) {
		    Print.error("epsilon should have included all the mojo.");
		    End.exit(0);
		}
		//  all the mass went to epsilon, so its normalized share is 1.0
		depsilon = 1.0;
		ci1.m_dgamma = 0.0;
		m_dtrainingBackoff[0][0] += 1.0;
	    }
	} else {
	    ci = m_contexts[0];
	    // Without a zerogram, the unigram's Dirichlet probability takes the remaining scale, and
	    // the level-0 accumulators are left untouched.
	    double dprobability = ci.getUnigramDirichletProbability(); // With Dirichlet standalone w/o dbackoff[0][0]
	    depsilon = dscaling[0] * dprobability;
	    dtotal += depsilon;
	    depsilon /= dtotal;
	    ci.m_dgamma = depsilon;
	}

	// depsilon holds the normalized mass explained by all lower levels. Continuing the example
	// with a unigram probability of 0.3, the total is 0.46, depsilon is about 0.13 and the top
	// gamma is about 0.87. Those go to the backoff and current sums of that bucket. A level with a
	// zero count credits its whole share to backoff.
	for (int i = 1; i < m_nmodelDepth; i++) {
	    ci = m_contexts[i];
	    if (ci == null) break; // no further context 
	    if (ci.m_ncount > 0) {
		ci.m_dgamma /= dtotal;
		m_dtrainingCurrent[i][ci.m_backoffBucket] += ci.m_dgamma;
		m_dtrainingBackoff[i][ci.m_backoffBucket] += depsilon; 
		depsilon += ci.m_dgamma;
	    }
	    else {
		m_dtrainingBackoff[i][ci.m_backoffBucket] += 1.0;
	    }
	}
 	return dtotal;
    }
}
