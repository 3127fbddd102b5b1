package edu.ucsd.tree;

import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.PhoneToken;
import edu.ucsd.tree.tokens.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Phone-synchronous decoder: dynamic programming over (vertex, frame) pairs, where a hypothesis
 * that stands on a vertex at a frame reads a whole phone segment at a time. For each vertex
 * active at a start frame, each edge's phone is scored by Viterbi over every segment that starts
 * there (the best path through the HMM ending at each later frame), and the hypothesis moves to
 * the edge's destinations at the frame after the segment, keeping the best one per vertex and
 * frame (PhoneValues). Hypotheses of a start frame are pruned by the beam and by rank as the
 * decoder's settings say. The result is aligned with the phones and words when an
 * AlignedSentence is given.
 */
public class PhoneDecoder extends FrameDecoder {

  /** per start frame: the vertices reached then, with their PhoneValues */
  protected IdentityHashMap[] m_active;

  /** the segment scores of each model from the start frame being expanded */
  protected float[][] m_fsegments;

  /** whether the hypothesis on a vertex came through a word (a possible end of the sentence) */
  protected IdentityHashMap[] m_wordEnds;

  /**
   * Loads the models and prepares the decoder.
   * @param modelsDirectory a directory holding one set of HMMs as a zip file, or that file
   * @param network the network to search
   */
  public PhoneDecoder(String modelsDirectory, Network network) {
    super(modelsDirectory, network);
  }

  /**
   * Decodes a sentence phone by phone.
   * @param data the frames
   * @param requestedClass an AlignedSentence to fill with the alignment, or null
   * @return the words separated by spaces, then ".", then the log score
   */
  public String mostLikelySentence(float[][] data, Object requestedClass) {
    m_fO = data;
    m_nT = data.length;
    m_npeakTokens = 0;
    openHypothesesFile();
    startSentence(data);
    m_active = new IdentityHashMap[m_nT + 1];
    m_wordEnds = new IdentityHashMap[m_nT + 1];
    for (int t = 0; t <= m_nT; t++) {
      m_active[t] = new IdentityHashMap();
      m_wordEnds[t] = new IdentityHashMap();
    }
    relax(0, getContinuation(m_network.m_root), 0.0f, null, false);
    for (int t0 = 0; t0 < m_nT; t0++) {
      prunePhoneValues(t0);
      saveWordEnds(t0);
      m_fsegments = new float[m_phoneModel.length][];
      ArrayList vertices = new ArrayList(m_active[t0].keySet());
      for (int v = 0; v < vertices.size(); v++) {
        Vertex vertex = (Vertex) vertices.get(v);
        PhoneValues pv = (PhoneValues) m_active[t0].get(vertex);
        expand(t0, vertex, pv, vertices);
      }
    }
    saveWordEnds(m_nT);
    updatePeakStatistics();
    closeHypothesesFile();
    PhoneValues winner = null;
    for (int npass = 0; npass < 2 && winner == null; npass++) {
      for (Iterator it = m_active[m_nT].keySet().iterator(); it.hasNext(); ) {
        Object vertex = it.next();
        if (npass == 0 && !m_wordEnds[m_nT].containsKey(vertex)) continue;
        PhoneValues pv = (PhoneValues) m_active[m_nT].get(vertex);
        if (winner == null || pv.inputProbability > winner.inputProbability) winner = pv;
      }
    }
    if (winner == null) {
      return ". " + m_flogDomainZero;
    }
    PhoneToken.History history = (PhoneToken.History) winner.history;
    if (requestedClass instanceof AlignedSentence) {
      fillAlignment(history, (AlignedSentence) requestedClass);
    }
    return getWords(history) + ". " + winner.inputProbability;
  }

  /**
   * Saves the hypotheses that reach a start frame through a word (their word ends a frame before).
   */
  protected void saveWordEnds(int nframe) {
    for (Iterator it = m_wordEnds[nframe].keySet().iterator(); it.hasNext(); ) {
      PhoneValues pv = (PhoneValues) m_active[nframe].get(it.next());
      if (pv != null) saveHypothesis(nframe - 1, (PhoneToken.History) pv.history, pv.inputProbability);
    }
  }

  /**
   * Keeps the better hypothesis on a vertex at a start frame.
   * @param oword true when the hypothesis just output a word
   */
  protected void relax(int nframe, Vertex vertex, float fscore, PhoneToken.History history, boolean oword) {
    PhoneValues pv = (PhoneValues) m_active[nframe].get(vertex);
    if (pv == null) {
      pv = new PhoneValues();
      m_active[nframe].put(vertex, pv);
    }
    if (fscore > pv.inputProbability) {
      pv.inputProbability = fscore;
      pv.history = history;
      if (oword) {
        m_wordEnds[nframe].put(vertex, vertex);
      } else {
        m_wordEnds[nframe].remove(vertex);
      }
    }
  }

  /**
   * Reads every phone of the vertex's edges from frame t0 on; backoff edges move the hypothesis
   * to another vertex at the same frame (added to the list of vertices to expand).
   */
  protected void expand(int t0, Vertex vertex, PhoneValues pv, ArrayList vertices) {
    for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
      Edge e = vertex.getEdge(i);
      float fedge = pv.inputProbability + toLogProbability(e.m_fedgeProbability);
      int nexits = e.getNumberOfVertices();
      if (e.m_input < 0) {
        for (int j = 0; j < nexits; j++) {
          Edge.OutputContext oc = e.getOutputContext(j);
          Vertex destination = getContinuation(oc.m_vertex);
          float fscore = fedge + (nexits > 1 ? toLogProbability(oc.m_fscore) : 0.0f);
          PhoneValues old = (PhoneValues) m_active[t0].get(destination);
          if (old == null || fscore > old.inputProbability) {
            relax(t0, destination, fscore, (PhoneToken.History) pv.history, false);
            vertices.add(destination);
          }
        }
        continue;
      }
      int nmodel = getModelIndex(e.m_input, (short) -1, (short) -1);
      if (m_fsegments[nmodel] == null) m_fsegments[nmodel] = scoreSegments(nmodel, t0);
      float[] fsegment = m_fsegments[nmodel];
      for (int t1 = t0; t1 < m_nT; t1++) {
        if (fsegment[t1] == PhoneToken.m_fLOG_ZERO) continue;
        PhoneToken.History phone = new PhoneToken.History(e.m_input, (short) -1, t1, (PhoneToken.History) pv.history);
        for (int j = 0; j < nexits; j++) {
          Edge.OutputContext oc = e.getOutputContext(j);
          float fscore = fedge + fsegment[t1] + (nexits > 1 ? toLogProbability(oc.m_fscore) : 0.0f);
          PhoneToken.History h = phone;
          if (oc.m_output >= 0) {
            fscore += m_fwordPenalty;
            h = new PhoneToken.History((short) -1, oc.m_output, t1, phone);
          }
          relax(t1 + 1, getContinuation(oc.m_vertex), fscore, h, oc.m_output >= 0);
        }
      }
    }
  }

  /**
   * Viterbi through one model from a start frame.
   * @return for each frame t1, the log score of the best path that reads frames t0 to t1 and
   *         leaves the model (negative infinity before t0)
   */
  protected float[] scoreSegments(int nmodel, int t0) {
    float[][] a = getLogTransitionMatrix(nmodel);
    int nS = a.length - 2;
    float[] fresult = new float[m_nT];
    Arrays.fill(fresult, PhoneToken.m_fLOG_ZERO);
    float[] fdelta = new float[nS];
    for (int t = t0; t < m_nT; t++) {
      m_ncurrentFrame = t;
      float[] fnew = new float[nS];
      for (int j = 0; j < nS; j++) {
        float fbest = PhoneToken.m_fLOG_ZERO;
        if (t == t0) {
          fbest = a[0][j + 1];
        } else {
          for (int i = 0; i < nS; i++) fbest = Math.max(fbest, fdelta[i] + a[i + 1][j + 1]);
        }
        fnew[j] = fbest == PhoneToken.m_fLOG_ZERO ? fbest : fbest + getLogOutputProbability(nmodel, j);
      }
      fdelta = fnew;
      float fexit = PhoneToken.m_fLOG_ZERO;
      for (int i = 0; i < nS; i++) fexit = Math.max(fexit, fdelta[i] + a[i + 1][nS + 1]);
      fresult[t] = fexit;
    }
    return fresult;
  }

  /**
   * The output probabilities of every frame are kept for the sentence, since segments starting
   * at different frames read the same frames.
   */
  public float getLogOutputProbability(int nmodel, int nstate) {
    float[][] fcache = (float[][]) m_sentenceOutputs[nmodel];
    if (fcache == null) {
      fcache = new float[m_nT][];
      m_sentenceOutputs[nmodel] = fcache;
    }
    if (fcache[m_ncurrentFrame] == null) {
      float[] f = new float[m_flogTransitions[nmodel].length - 2];
      for (int s = 0; s < f.length; s++) {
        f[s] = m_phoneModel[nmodel].getMixturesOfGaussianPDFs()[s].calculateLogProbability(m_fO[m_ncurrentFrame]);
      }
      fcache[m_ncurrentFrame] = f;
    }
    return fcache[m_ncurrentFrame][nstate];
  }

  /** per model, the output log probabilities of the sentence, [frame][state] */
  protected Object[] m_sentenceOutputs;

  /**
   * Forgets the output probabilities of the last sentence.
   */
  protected void startSentence(float[][] fO) {
    m_sentenceOutputs = new Object[m_phoneModel.length];
  }

  /**
   * Prunes the hypotheses that start a phone at a frame: the beam below the best of them, and
   * for the rank-estimated types at most m_nmaxNumBest of them.
   */
  protected void prunePhoneValues(int t0) {
    int n = m_active[t0].size();
    if (n == 0) return;
    float[] fscores = new float[n];
    int i = 0;
    for (Iterator it = m_active[t0].values().iterator(); it.hasNext(); ) {
      fscores[i++] = ((PhoneValues) it.next()).inputProbability;
    }
    Arrays.sort(fscores);
    float fthreshold = fscores[n - 1] - m_fthreshold;
    if (m_pruningType.isRankEstimated() && n > m_nmaxNumBest) {
      fthreshold = Math.max(fthreshold, fscores[n - m_nmaxNumBest]);
      m_ntotalWhenMax++;
      m_nabsMaxDiff += n - m_nmaxNumBest;
      m_noverMax += n - m_nmaxNumBest;
    }
    m_npeakTokens = Math.max(m_npeakTokens, n);
    int nkept = 0;
    for (Iterator it = m_active[t0].values().iterator(); it.hasNext(); ) {
      PhoneValues pv = (PhoneValues) it.next();
      if (pv.inputProbability < fthreshold) {
        it.remove();
      } else {
        nkept++;
      }
    }
    m_ntotalFrames++;
    m_ntotalTokens += nkept;
  }
}
