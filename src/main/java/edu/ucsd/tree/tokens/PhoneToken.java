package edu.ucsd.tree.tokens;

import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.TokenPassingDecoder;

/**
 * A hypothesis of the token-passing decoders. Three kinds share this class:
 * <ul>
 * <li>a phone token: a copy of the HMM of the phone read by one network edge, with a log score,
 * a history and a start frame for each emitting state, and an entry score for the frame to come;</li>
 * <li>an end token: the exit of such a copy at the current frame (m_fexit);</li>
 * <li>a boundary token: a hypothesis standing on a vertex right after a word was output.</li>
 * </ul>
 * Tokens compare by their key (the edge id, or the vertex for a boundary token), then by the phone
 * contexts and the last words, so that a token list recombines the tokens that the search may
 * merge, keeping the better score (Viterbi).
 */
public class PhoneToken implements SmartComparable {

  /** Log score of an impossible hypothesis. */
  public static final float m_fLOG_ZERO = Float.NEGATIVE_INFINITY;

  /**
   * A link of the history of a hypothesis: a phone that ended, or a word that was output, at a
   * frame. The chain is shared by the hypotheses that have the same past.
   */
  public static class History {
    /** the phone (network input) that ended, or -1 for a word link */
    public final short m_phone;
    /** the word (network output) that was output, or -1 for a phone link */
    public final short m_word;
    /** the last frame of the phone or word */
    public final int m_nendFrame;
    /** the earlier link, or null */
    public final History m_previous;

    /**
     * @param phone the phone, or -1
     * @param word the word, or -1
     * @param nendFrame the last frame
     * @param previous the earlier link
     */
    public History(short phone, short word, int nendFrame, History previous) {
      m_phone = phone;
      m_word = word;
      m_nendFrame = nendFrame;
      m_previous = previous;
    }
  }

  /** the edge whose phone this token is in; null for a boundary token */
  public Edge m_edge;
  /** for a boundary token, the vertex it stands on */
  public Vertex m_vertex;
  /** edge id, or for a boundary token minus one minus the vertex id */
  public int m_nkey;
  /** left and right phone contexts, -1 when the decoder uses none */
  public short m_left = -1, m_right = -1;
  /** the last two words (most recent first), -1 when the decoder keeps no word context */
  public short m_word1 = -1, m_word2 = -1;
  /** index of the acoustic model of the phone */
  public int m_nmodel;

  /** log scores, histories and start frames of the emitting states */
  public float[] m_fscores;
  protected History[] m_histories;
  protected int[] m_nstarts;

  /** the best way into the HMM at the current frame */
  public float m_fentry = m_fLOG_ZERO;
  protected History m_entryHistory;

  /** end token: the log score of leaving the HMM at the current frame, its history */
  public float m_fexit = m_fLOG_ZERO;
  protected History m_exitHistory;

  /** boundary token: log score and history */
  protected float m_fboundary = m_fLOG_ZERO;
  protected History m_boundaryHistory;

  /** thresholds: word ends, next frame */
  protected float m_frecombineThreshold = m_fLOG_ZERO, m_fnextFrameThreshold = m_fLOG_ZERO;

  /** the decoder whose models and network this token uses */
  protected TokenPassingDecoder m_decoder;

  /**
   * Creates a phone token for an edge, with no state active.
   * @param decoder the decoder
   * @param edge the edge
   * @param left the left context, or -1
   * @param right the right context, or -1
   * @param word1 the last word, or -1
   * @param word2 the word before it, or -1
   */
  public PhoneToken(TokenPassingDecoder decoder, Edge edge, short left, short right, short word1, short word2) {
    m_decoder = decoder;
    m_edge = edge;
    m_nkey = edge.m_nid;
    m_left = left;
    m_right = right;
    m_word1 = word1;
    m_word2 = word2;
    m_nmodel = decoder.getModelIndex(edge.m_input, left, right);
    int nstates = decoder.getLogTransitionMatrix(m_nmodel).length - 2;
    m_fscores = new float[nstates];
    m_histories = new History[nstates];
    m_nstarts = new int[nstates];
    java.util.Arrays.fill(m_fscores, m_fLOG_ZERO);
  }

  /**
   * Creates a boundary token on a vertex.
   * @param decoder the decoder
   * @param vertex the vertex
   * @param fscore its log score
   * @param history its history
   * @param left the last phone, or -1
   * @param word1 the last word, or -1
   * @param word2 the word before it, or -1
   */
  public PhoneToken(TokenPassingDecoder decoder, Vertex vertex, float fscore, History history, short left, short word1,
                    short word2) {
    m_decoder = decoder;
    m_vertex = vertex;
    int nid = vertex.getID() >= 0 ? vertex.getID() : System.identityHashCode(vertex) & 0x3fffffff;
    m_nkey = -1 - nid;
    m_fboundary = fscore;
    m_boundaryHistory = history;
    m_left = left;
    m_word1 = word1;
    m_word2 = word2;
  }

  /** A copy for addOffset. */
  protected PhoneToken(PhoneToken t) {
    m_decoder = t.m_decoder;
    m_edge = t.m_edge;
    m_vertex = t.m_vertex;
    m_nkey = t.m_nkey;
    m_left = t.m_left;
    m_right = t.m_right;
    m_word1 = t.m_word1;
    m_word2 = t.m_word2;
    m_nmodel = t.m_nmodel;
    if (t.m_fscores != null) {
      m_fscores = t.m_fscores.clone();
      m_histories = t.m_histories.clone();
      m_nstarts = t.m_nstarts.clone();
    }
    m_fentry = t.m_fentry;
    m_entryHistory = t.m_entryHistory;
    m_fexit = t.m_fexit;
    m_exitHistory = t.m_exitHistory;
    m_fboundary = t.m_fboundary;
    m_boundaryHistory = t.m_boundaryHistory;
  }

  /**
   * Orders by key, then contexts, then words.
   */
  public int compareTo(Object o) {
    PhoneToken t = (PhoneToken) o;
    if (m_nkey != t.m_nkey) return m_nkey < t.m_nkey ? -1 : 1;
    if (m_left != t.m_left) return m_left - t.m_left;
    if (m_right != t.m_right) return m_right - t.m_right;
    if (m_word1 != t.m_word1) return m_word1 - t.m_word1;
    return m_word2 - t.m_word2;
  }

  /**
   * Keeps, for each state, the entry, the exit and the boundary, the better of the two tokens.
   */
  public void recombine(SmartComparable object) {
    recombine(object, 0.0f);
  }

  /**
   * As recombine, with the offset added to the other token's scores.
   */
  public void recombine(SmartComparable object, float offset) {
    PhoneToken t = (PhoneToken) object;
    if (m_fscores != null) {
      for (int i = 0; i < m_fscores.length; i++) {
        if (t.m_fscores[i] + offset > m_fscores[i]) {
          m_fscores[i] = t.m_fscores[i] + offset;
          m_histories[i] = t.m_histories[i];
          m_nstarts[i] = t.m_nstarts[i];
        }
      }
    }
    if (t.m_fentry + offset > m_fentry) {
      m_fentry = t.m_fentry + offset;
      m_entryHistory = t.m_entryHistory;
    }
    if (t.m_fexit + offset > m_fexit) {
      m_fexit = t.m_fexit + offset;
      m_exitHistory = t.m_exitHistory;
    }
    if (t.m_fboundary + offset > m_fboundary) {
      m_fboundary = t.m_fboundary + offset;
      m_boundaryHistory = t.m_boundaryHistory;
    }
  }

  /**
   * @return a copy with the offset added to every score, or null when the copy would be below the
   *         next-frame threshold
   */
  public SmartComparable addOffset(float foffset) {
    if (getScore() + foffset < m_fnextFrameThreshold) return null;
    PhoneToken t = new PhoneToken(this);
    if (t.m_fscores != null) {
      for (int i = 0; i < t.m_fscores.length; i++) t.m_fscores[i] += foffset;
    }
    t.m_fentry += foffset;
    t.m_fexit += foffset;
    t.m_fboundary += foffset;
    return t;
  }

  /**
   * @return a copy with the offset added, initialized
   */
  public SmartComparable addOffsetAndInitialize(float foffset) {
    PhoneToken t = (PhoneToken) addOffset(foffset);
    return t == null ? null : t.initialize();
  }

  /**
   * Makes the token a fresh HMM copy: only its entry score stays, its states are emptied.
   * @return this token
   */
  public SmartComparable initialize() {
    if (m_fscores != null) {
      java.util.Arrays.fill(m_fscores, m_fLOG_ZERO);
      java.util.Arrays.fill(m_histories, null);
    }
    m_fexit = m_fLOG_ZERO;
    m_exitHistory = null;
    return this;
  }

  /**
   * One Viterbi step of the HMM copy on the decoder's current frame: each state takes the best of
   * its predecessors (the entry included), plus its output log probability. The token goes into
   * activeList while a state is active, and its exit into endList (the decoder prunes both).
   * @param endList receives an end token when the HMM can be left at this frame
   * @param activeList receives this token for the next frame
   */
  public void rescoreAndCreateOutputList(TokenList endList, TokenList activeList) {
    float[][] a = m_decoder.getLogTransitionMatrix(m_nmodel);
    int nS = m_fscores.length;
    int nt = m_decoder.getCurrentFrame();
    float[] fnew = new float[nS];
    History[] hnew = new History[nS];
    int[] snew = new int[nS];
    float fbest = m_fLOG_ZERO;
    for (int j = 0; j < nS; j++) {
      float fmax = m_fentry + a[0][j + 1];
      History h = m_entryHistory;
      int nstart = nt;
      for (int i = 0; i < nS; i++) {
        float f = m_fscores[i] + a[i + 1][j + 1];
        if (f > fmax) {
          fmax = f;
          h = m_histories[i];
          nstart = m_nstarts[i];
        }
      }
      if (fmax > m_fLOG_ZERO) fmax += m_decoder.getLogOutputProbability(m_nmodel, j);
      fnew[j] = fmax;
      hnew[j] = h;
      snew[j] = nstart;
      if (fmax > fbest) fbest = fmax;
    }
    m_fscores = fnew;
    m_histories = hnew;
    m_nstarts = snew;
    m_fentry = m_fLOG_ZERO;
    m_entryHistory = null;
    float fexit = m_fLOG_ZERO;
    int nexit = -1;
    for (int i = 0; i < nS; i++) {
      float f = fnew[i] + a[i + 1][nS + 1];
      if (f > fexit) {
        fexit = f;
        nexit = i;
      }
    }
    if (nexit >= 0) {
      PhoneToken end = new PhoneToken(this);
      end.m_fscores = null;
      end.m_histories = null;
      end.m_nstarts = null;
      end.m_fentry = m_fLOG_ZERO;
      end.m_fexit = fexit;
      end.m_exitHistory = new History(m_edge.m_input, (short) -1, nt, hnew[nexit]);
      endList.insertObject(end);
    }
    if (fbest > m_fLOG_ZERO) activeList.insertObject(this);
  }

  /**
   * End token: follows the exits of its edge that output no word, and puts into outlist a phone
   * token for each edge that leaves their destinations.
   * @param inlist the end tokens of the frame (not changed)
   * @param outlist receives the entries
   * @param threshold entries below it are dropped
   * @param phoneId the phone that ends (the left context of the next phones)
   * @param departurePhoneId the phone before it
   */
  public void createNextInputList(TokenList inlist, TokenList outlist, float threshold, short phoneId, short departurePhoneId) {
    followExits(outlist, threshold, false);
  }

  /**
   * End token: follows the exits of its edge that output a word, and puts a boundary token for
   * each into outlist, with the word, the word penalty and the exit score.
   * @param inlist the end tokens of the frame (not changed)
   * @param outlist receives the boundary tokens
   * @param threshold boundaries below it are dropped
   * @param phoneId the phone that ends
   * @param departurePhoneId the phone before it
   */
  public void createCrossWordList(TokenList inlist, TokenList outlist, float threshold, short phoneId, short departurePhoneId) {
    followExits(outlist, threshold, true);
  }

  private void followExits(TokenList outlist, float threshold, boolean owords) {
    int nexits = m_edge.getNumberOfVertices();
    for (int j = 0; j < nexits; j++) {
      Edge.OutputContext oc = m_edge.getOutputContext(j);
      if ((oc.m_output >= 0) != owords) continue;
      float fscore = m_fexit;
      if (nexits > 1) fscore += m_decoder.toLogProbability(oc.m_fscore);
      Vertex destination = m_decoder.getContinuation(oc.m_vertex);
      if (owords) {
        fscore += m_decoder.getWordPenalty();
        if (fscore < threshold) continue;
        History h = new History((short) -1, oc.m_output, m_exitHistory.m_nendFrame, m_exitHistory);
        PhoneToken boundary = new PhoneToken(m_decoder, destination, fscore, h, m_edge.m_input,
            m_decoder.getWordContextLength() >= 1 ? oc.m_output : (short) -1,
            m_decoder.getWordContextLength() >= 2 ? m_word1 : (short) -1);
        boundary.m_right = m_right;
        outlist.insertObject(boundary);
      } else {
        if (fscore < threshold) continue;
        PhoneToken source = new PhoneToken(m_decoder, destination, fscore, m_exitHistory, m_edge.m_input, m_word1, m_word2);
        source.enterVertex(outlist, threshold, m_right, 0);
      }
    }
  }

  /**
   * Boundary token: puts the entries of the edges that leave its vertex (through backoff edges
   * too) into outlist.
   * @param inlist the boundary tokens of the frame (not changed)
   * @param outlist receives the entries
   * @param phoneId the phone before the vertex (left context)
   * @param threshold entries below it are dropped
   * @param outlist2 receives this token too when it is kept as a possible end of the sentence
   */
  public void createInputListFromCrossWordList(TokenList inlist, TokenList outlist, short phoneId, float threshold, TokenList outlist2) {
    enterVertex(outlist, threshold, m_right, 0);
    if (outlist2 != null) outlist2.insertObject(this);
  }

  /**
   * Boundary token, the best of the frame: keeps the boundary tokens of inlist that are above the
   * recombine threshold (the word-end beam) in outlist.
   * @param inlist the boundary tokens of the frame
   * @param outlist receives those kept
   * @return outlist
   */
  public TokenList rescoreCrossWordListAndSetNextStart(TokenList inlist, TokenList outlist) {
    inlist.resetIterator();
    SmartComparable sc;
    while ((sc = inlist.getNext()) != null) {
      if (sc.getScore() >= m_frecombineThreshold) outlist.insertObject(sc);
    }
    return outlist;
  }

  /**
   * Puts the entries of the edges that leave this boundary token's vertex into outlist; backoff
   * edges (negative input) are followed with their probability.
   * @param nrequired the input the next phone must have (the right context), or -1
   */
  private void enterVertex(TokenList outlist, float threshold, short nrequired, int ndepth) {
    int nedges = m_vertex.getNumberOfEdges();
    for (int i = 0; i < nedges; i++) {
      Edge e = m_vertex.getEdge(i);
      if (e.m_input < 0) {
        if (ndepth > 8) continue;
        for (int j = 0; j < e.getNumberOfVertices(); j++) {
          Edge.OutputContext oc = e.getOutputContext(j);
          float fscore = m_fboundary + m_decoder.toLogProbability(e.m_fedgeProbability);
          if (e.getNumberOfVertices() > 1) fscore += m_decoder.toLogProbability(oc.m_fscore);
          if (fscore < threshold) continue;
          PhoneToken next = new PhoneToken(m_decoder, m_decoder.getContinuation(oc.m_vertex), fscore, m_boundaryHistory,
              m_left, m_word1, m_word2);
          next.enterVertex(outlist, threshold, nrequired, ndepth + 1);
        }
        continue;
      }
      if (nrequired >= 0 && e.m_input != nrequired) continue;
      short[] rights = m_decoder.getRightContexts(e);
      for (int r = 0; r < rights.length; r++) {
        SmartComparable sc = getPhone(threshold, new short[] {(short) i, m_left, rights[r]}, m_boundaryHistory);
        if (sc != null) outlist.insertObject(sc);
      }
    }
  }

  /**
   * Boundary token: the entry token of one edge of its vertex.
   * @param pruningThreshold null is returned below it
   * @param pronextarc the edge's index in the vertex, the left context and the right context
   * @param backChain the history
   * @return the entry token, or null
   */
  public SmartComparable getPhone(float pruningThreshold, short[] pronextarc, Object backChain) {
    Edge e = m_vertex.getEdge(pronextarc[0]);
    float fscore = m_fboundary + m_decoder.toLogProbability(e.m_fedgeProbability);
    if (fscore < pruningThreshold) return null;
    PhoneToken t = new PhoneToken(m_decoder, e, pronextarc[1], pronextarc[2], m_word1, m_word2);
    t.m_fentry = fscore;
    t.m_entryHistory = (History) backChain;
    return t;
  }

  /**
   * @param decoder the decoder whose models and network the token uses
   */
  public void setDecoder(Decoder decoder) {
    m_decoder = (TokenPassingDecoder) decoder;
  }

  /**
   * Sets the thresholds; the states below the phone threshold are dropped at once.
   * @param recombineThreshold the word-end beam (boundary tokens)
   * @param nextFrameThreshold copies made by addOffset below it are dropped
   * @param phoneThreshold states below it are dropped
   */
  public void setThresholds(float recombineThreshold, float nextFrameThreshold, float phoneThreshold) {
    m_frecombineThreshold = recombineThreshold;
    m_fnextFrameThreshold = nextFrameThreshold;
    if (m_fscores != null) {
      for (int i = 0; i < m_fscores.length; i++) {
        if (m_fscores[i] < phoneThreshold) {
          m_fscores[i] = m_fLOG_ZERO;
          m_histories[i] = null;
        }
      }
    }
  }

  /**
   * @return the score of the token: best state (phone token), exit (end token) or boundary
   */
  public float getScore() {
    if (m_edge == null) return m_fboundary;
    if (m_fscores == null) return m_fexit;
    return Math.max(getBestScore(), m_fentry);
  }

  /**
   * @return the history of the best hypothesis of the token
   */
  public Object getBackpointer() {
    if (m_edge == null) return m_boundaryHistory;
    if (m_fscores == null) return m_exitHistory;
    int nbest = 0;
    for (int i = 1; i < m_fscores.length; i++) {
      if (m_fscores[i] > m_fscores[nbest]) nbest = i;
    }
    if (m_fscores[nbest] == m_fLOG_ZERO) return m_entryHistory;
    return new History(m_edge.m_input, (short) -1, m_decoder.getCurrentFrame(), m_histories[nbest]);
  }

  /**
   * @return the best score the token can reach at the next frame without its output probability
   */
  public float getBestScoreEstimateForNextFrame() {
    if (m_fscores == null) return getScore();
    float[][] a = m_decoder.getLogTransitionMatrix(m_nmodel);
    float fbest = m_fLOG_ZERO;
    for (int i = 0; i < m_fscores.length; i++) {
      fbest = Math.max(fbest, m_fentry + a[0][i + 1]);
      for (int j = 0; j < m_fscores.length; j++) {
        fbest = Math.max(fbest, m_fscores[i] + a[i + 1][j + 1]);
      }
    }
    return fbest;
  }

  /**
   * @return the best state score (phone token), or the token's score
   */
  public float getBestScore() {
    if (m_fscores == null) return getScore();
    float fbest = m_fLOG_ZERO;
    for (int i = 0; i < m_fscores.length; i++) {
      if (m_fscores[i] > fbest) fbest = m_fscores[i];
    }
    return fbest;
  }

  /**
   * @return the threshold set for the next frame
   */
  public float getNextFrameThreshold() {
    return m_fnextFrameThreshold;
  }

  /**
   * @return true when the token's arrays are consistent
   */
  public boolean checkIntegrity() {
    if (m_edge == null) return m_vertex != null;
    if (m_fscores == null) return true;
    return m_histories.length == m_fscores.length && m_nstarts.length == m_fscores.length;
  }
}
