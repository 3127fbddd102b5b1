package edu.ucsd.tree;

import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.PhoneToken;
import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.SortedList;
import edu.ucsd.tree.tokens.TokenList;
import edu.ucsd.tree.tokens.Vertex;

import java.util.Arrays;

/**
 * The frame-synchronous Viterbi token-passing search shared by the decoders. Each network edge
 * reads one phone: a token (PhoneToken) is a copy of that phone's HMM on the edge. At each frame
 * the tokens take one Viterbi step, are pruned as the decoder's settings say (beam, rank), and the
 * HMMs left at that frame follow their edge's exits: an exit without word enters the edges of its
 * destination vertex at the next frame, an exit with a word gives a boundary token (word penalty
 * added) that enters them too. Probabilities of edges and exits are the network's (the log of
 * them when the network is linear); a vertex without edges (a dictionary's word end) leads back
 * to the root. The sentence is the history of the best boundary token at the last frame (or of
 * the best hypothesis when no word ends there). The acoustic models are the subclass's.
 */
public abstract class TokenPassingDecoder extends Decoder {

  /** the frame being decoded */
  protected int m_ncurrentFrame;

  /** the edge of the best token of the last frame, for m_ntotalRepeatedFrames */
  protected int m_nlastBestKey = Integer.MIN_VALUE;

  /** the largest number of tokens within the beam during the sentence */
  protected int m_npeakTokens;

  /**
   * @param phone the network input of the phone
   * @param left the left context (network input), or -1
   * @param right the right context, or -1
   * @return the index of the phone's acoustic model
   */
  public abstract int getModelIndex(short phone, short left, short right);

  /**
   * @param nmodel a model index
   * @return the model's N x N log transition matrix (states 0 and N-1 do not emit)
   */
  public abstract float[][] getLogTransitionMatrix(int nmodel);

  /**
   * @param nmodel a model index
   * @param nstate an emitting state, 0 to N-3
   * @return the log output probability of the current frame in that state
   */
  public abstract float getLogOutputProbability(int nmodel, int nstate);

  /**
   * Prepares the acoustic scoring of a sentence.
   * @param fO the frames
   */
  protected abstract void startSentence(float[][] fO);

  /**
   * Prepares the acoustic scoring of a frame.
   * @param nframe the frame
   */
  protected abstract void startFrame(int nframe);

  /**
   * @return the frame being decoded
   */
  public int getCurrentFrame() {
    return m_ncurrentFrame;
  }

  /**
   * @return the word penalty added at each word
   */
  public float getWordPenalty() {
    return m_fwordPenalty;
  }

  /**
   * @return the number of last words (0 to 2) that keep tokens apart
   */
  public int getWordContextLength() {
    return 0;
  }

  /**
   * @param e an edge
   * @return the right contexts to try for the edge's phone; {-1} for decoders without contexts
   */
  public short[] getRightContexts(Edge e) {
    return new short[] {-1};
  }

  /**
   * @param fprobability a network probability or score
   * @return its log
   */
  public float toLogProbability(float fprobability) {
    if (m_network.m_oisProbabilityInLogDomain) return fprobability;
    return (float) Math.log(fprobability);
  }

  /**
   * @param vertex a destination vertex
   * @return the vertex, or the root when it has no edges (or is null)
   */
  public Vertex getContinuation(Vertex vertex) {
    if (vertex == null || vertex.getNumberOfEdges() == 0) return m_network.m_root;
    return vertex;
  }

  /**
   * @return a new list for the tokens
   */
  protected TokenList newList() {
    return new SortedList();
  }

  /**
   * Decodes a sentence.
   * @param data the frames
   * @param requestedClass an AlignedSentence to fill with the phone and word alignment, or null
   * @return the words separated by spaces, then ".", then the log score
   */
  public String mostLikelySentence(float[][] data, Object requestedClass) {
    m_fO = data;
    m_nT = data.length;
    m_npeakTokens = 0;
    openHypothesesFile();
    m_nlastBestKey = Integer.MIN_VALUE;
    startSentence(data);
    TokenList active = newList();
    TokenList entries = newList();
    PhoneToken start = new PhoneToken(this, getContinuation(m_network.m_root), 0.0f, null, (short) -1, (short) -1, (short) -1);
    start.createInputListFromCrossWordList(null, entries, (short) -1, PhoneToken.m_fLOG_ZERO, null);
    SmartComparable bestFinal = null, bestEnd = null;
    for (int t = 0; t < m_nT; t++) {
      m_ncurrentFrame = t;
      startFrame(t);
      active.addList(entries);
      TokenList next = newList(), ends = newList();
      active.resetIterator();
      SmartComparable sc;
      while ((sc = active.getNext()) != null) {
        sc.rescoreAndCreateOutputList(ends, next);
      }
      float fthreshold = prune(next, ends);
      entries = newList();
      TokenList boundaries = newList();
      SmartComparable bestOfEnds = null;
      ends.resetIterator();
      while ((sc = ends.getNext()) != null) {
        if (sc.getScore() < fthreshold) continue;
        PhoneToken end = (PhoneToken) sc;
        sc.createNextInputList(ends, entries, fthreshold, end.m_edge.m_input, end.m_left);
        sc.createCrossWordList(ends, boundaries, fthreshold, end.m_edge.m_input, end.m_left);
        if (bestOfEnds == null || sc.getScore() > bestOfEnds.getScore()) bestOfEnds = sc;
      }
      SmartComparable bestBoundary = best(boundaries);
      if (bestBoundary != null) {
        bestBoundary.setThresholds(bestBoundary.getScore() - m_fthreshold, fthreshold, fthreshold);
        TokenList kept = bestBoundary.rescoreCrossWordListAndSetNextStart(boundaries, newList());
        kept.resetIterator();
        while ((sc = kept.getNext()) != null) {
          saveHypothesis(t, (PhoneToken.History) sc.getBackpointer(), sc.getScore());
          sc.createInputListFromCrossWordList(kept, entries, ((PhoneToken) sc).m_left, fthreshold, null);
        }
      }
      if (t == m_nT - 1) {
        bestFinal = bestBoundary;
        bestEnd = bestOfEnds;
      }
      active = next;
    }
    updatePeakStatistics();
    closeHypothesesFile();
    SmartComparable winner = bestFinal != null ? bestFinal : (bestEnd != null ? bestEnd : best(active));
    if (winner == null) {
      return ". " + m_flogDomainZero;
    }
    PhoneToken.History history = (PhoneToken.History) winner.getBackpointer();
    if (requestedClass instanceof AlignedSentence) {
      fillAlignment(history, (AlignedSentence) requestedClass);
    }
    return getWords(history) + ". " + winner.getScore();
  }

  /** the file of the saved hypotheses while a sentence is decoded, or null */
  protected java.io.DataOutputStream m_hypothesesStream;

  /**
   * When m_oshouldSaveHypotheses is set, opens m_hypothesesFileName for the word ends of the
   * sentence.
   */
  protected void openHypothesesFile() {
    m_hypothesesStream = null;
    if (m_oshouldSaveHypotheses) {
      m_hypothesesStream = edu.ucsd.asr.IO.openFileDataOutputStream(m_hypothesesFileName);
    }
  }

  /**
   * Saves a word end kept by the search: its frame, its word and its log score (big-endian int,
   * short and float).
   */
  protected void saveHypothesis(int nframe, PhoneToken.History history, float fscore) {
    if (m_hypothesesStream == null || history == null) return;
    try {
      m_hypothesesStream.writeInt(nframe);
      m_hypothesesStream.writeShort(history.m_word);
      m_hypothesesStream.writeFloat(fscore);
    } catch (java.io.IOException e) {
      edu.ucsd.asr.Print.error("Could not write hypotheses to " + m_hypothesesFileName + ": " + e);
      closeHypothesesFile();
    }
  }

  /**
   * Closes the file of the saved hypotheses.
   */
  protected void closeHypothesesFile() {
    if (m_hypothesesStream != null) edu.ucsd.asr.IO.closeDataOutputStream(m_hypothesesStream);
    m_hypothesesStream = null;
  }

  /**
   * @return the token of the list with the best score, or null for an empty list
   */
  protected static SmartComparable best(TokenList list) {
    SmartComparable result = null, sc;
    list.resetIterator();
    while ((sc = list.getNext()) != null) {
      if (result == null || sc.getScore() > result.getScore()) result = sc;
    }
    return result;
  }

  /**
   * Prunes the tokens of the frame: the beam (m_fthreshold below the best score) and, for the
   * rank-estimated types, the number of tokens kept. Counts the statistics of the rank estimation.
   * @param next the tokens for the next frame; those below the threshold are removed
   * @param ends the end tokens of the frame
   * @return the threshold for the states of the tokens kept and for the end tokens of the frame: the
   *         beam, or the rank's when that is lower (a rank above the beam limits the tokens only)
   */
  protected float prune(TokenList next, TokenList ends) {
    float[] fscores = new float[next.size()];
    int n = 0;
    SmartComparable sc;
    next.resetIterator();
    while ((sc = next.getNext()) != null) fscores[n++] = sc.getBestScore();
    Arrays.sort(fscores);
    float fbest = n > 0 ? fscores[n - 1] : PhoneToken.m_fLOG_ZERO;
    SmartComparable bestEnd = best(ends);
    if (bestEnd != null) fbest = Math.max(fbest, bestEnd.getScore());
    float fthreshold = fbest - m_fthreshold;
    float fbeamThreshold = fthreshold;
    int nbeam = countAbove(fscores, fthreshold);
    int nkeep = nbeam;
    if (m_pruningType.isRankEstimated()) {
      int nestimate = nbeam;
      if (m_pruningType == PruningType.ERP_CONSERVATIVE) {
        nestimate = countAbove(fscores, (float) (fthreshold - m_dlogExtraNumber));
      } else if (m_pruningType == PruningType.ERP_EFFICIENT) {
        nestimate = countAbove(fscores, fbest - m_fthreshold * (1.0f - m_fspreadMinus));
      } else if (m_pruningType == PruningType.ERP_MINMAX) {
        nestimate = countAbove(fscores, (float) (fbest - m_fthreshold * m_fspreadPlus - m_dlogExtraNumber));
      }
      nkeep = nestimate;
      if (m_pruningType == PruningType.HISTOGRAM || m_pruningType == PruningType.CUSTOM) {
        nkeep = Math.min(nkeep, m_nmaxNumBest);
        if (nkeep > 0 && nkeep < n) fthreshold = Math.max(fthreshold, fscores[n - nkeep]);
      } else {
        nkeep = Math.min(Math.max(nkeep, m_nminNumBest), m_nmaxNumBest);
        if (nkeep > 0 && n > 0) fthreshold = fscores[n - Math.min(nkeep, n)];
      }
      if (nestimate >= m_nmaxNumBest) {
        m_ntotalWhenMax++;
        m_nabsMaxDiff += nestimate - m_nmaxNumBest;
        m_noverMax += nestimate - m_nmaxNumBest;
      } else if (nestimate <= m_nminNumBest) {
        m_ntotalWhenMin++;
        m_nabsMinDiff += m_nminNumBest - nestimate;
        m_nunderMin += m_nminNumBest - nestimate;
      } else {
        m_ntotalWhenNeutral++;
      }
      if (m_nhistogramArray != null && bestEnd != null) {
        int nrank = countAbove(fscores, bestEnd.getScore());
        m_nhistogramArray[Math.min(nrank, m_nhistogramArray.length - 1)]++;
      }
      m_npeakTokens = Math.max(m_npeakTokens, nestimate);
    }
    m_ntotalFrames++;
    m_ntotalTokens += countAbove(fscores, fthreshold);
    float fstateThreshold = Math.min(fthreshold, fbeamThreshold);
    next.resetIterator();
    SmartComparable bestToken = null;
    while ((sc = next.getNext()) != null) {
      if (sc.getBestScore() < fthreshold) {
        next.removePrevious();
      } else {
        sc.setThresholds(fstateThreshold, fstateThreshold, fstateThreshold);
        if (bestToken == null || sc.getBestScore() > bestToken.getBestScore()) bestToken = sc;
      }
    }
    if (bestToken != null) {
      int nkey = ((PhoneToken) bestToken).m_nkey;
      if (nkey == m_nlastBestKey) m_ntotalRepeatedFrames++;
      m_nlastBestKey = nkey;
    }
    return fstateThreshold;
  }

  /**
   * Adds the peak number of tokens of the sentence to the statistics.
   */
  protected void updatePeakStatistics() {
    if (!m_pruningType.isRankEstimated()) return;
    if (m_npeakTokens > m_nmaxNumBest) {
      m_npeakOverMax += m_npeakTokens - m_nmaxNumBest;
      m_nabsPeakMaxDiff += m_npeakTokens - m_nmaxNumBest;
    }
    if (m_npeakTokens < m_nminNumBest) {
      m_npeakUnderMin += m_nminNumBest - m_npeakTokens;
      m_nabsPeakMinDiff += m_nminNumBest - m_npeakTokens;
    }
  }

  /**
   * @return the number of sorted scores at or above the threshold
   */
  private static int countAbove(float[] fsorted, float fthreshold) {
    int n = 0;
    for (int i = fsorted.length - 1; i >= 0 && fsorted[i] >= fthreshold; i--) n++;
    return n;
  }

  /**
   * @return the words of a history, in order, separated by spaces; sentence markers such as
   *         &lt;EOS&gt; are left out
   */
  protected String getWords(PhoneToken.History history) {
    StringBuffer result = new StringBuffer();
    for (PhoneToken.History h = history; h != null; h = h.m_previous) {
      if (h.m_word < 0) continue;
      String word = m_network.getOutput(h.m_word);
      if (word.startsWith("<")) continue;
      result.insert(0, result.length() > 0 ? word + " " : word);
    }
    return result.toString();
  }

  /**
   * Fills an alignment from a history: the phones with their first and last frames, and the
   * words, each from the first frame of its first phone to its last frame.
   */
  protected void fillAlignment(PhoneToken.History history, AlignedSentence alignment) {
    java.util.ArrayList links = new java.util.ArrayList();
    for (PhoneToken.History h = history; h != null; h = h.m_previous) links.add(0, h);
    java.util.ArrayList phones = new java.util.ArrayList(), words = new java.util.ArrayList();
    int nprevious = -1, nwordStart = 0;
    for (int i = 0; i < links.size(); i++) {
      PhoneToken.History h = (PhoneToken.History) links.get(i);
      if (h.m_phone >= 0) {
        phones.add(new Object[] {m_network.getInput(h.m_phone), Integer.valueOf(nprevious + 1), Integer.valueOf(h.m_nendFrame)});
        nprevious = h.m_nendFrame;
      } else {
        String word = m_network.getOutput(h.m_word);
        if (!word.startsWith("<")) {
          words.add(new Object[] {word, Integer.valueOf(nwordStart), Integer.valueOf(h.m_nendFrame)});
        }
        nwordStart = h.m_nendFrame + 1;
      }
    }
    alignment.m_phones = new String[phones.size()];
    alignment.m_nphoneStart = new int[phones.size()];
    alignment.m_nphoneEnd = new int[phones.size()];
    for (int i = 0; i < phones.size(); i++) {
      Object[] p = (Object[]) phones.get(i);
      alignment.m_phones[i] = (String) p[0];
      alignment.m_nphoneStart[i] = ((Integer) p[1]).intValue();
      alignment.m_nphoneEnd[i] = ((Integer) p[2]).intValue();
    }
    alignment.m_words = new String[words.size()];
    alignment.m_nwordStart = new int[words.size()];
    alignment.m_nwordEnd = new int[words.size()];
    for (int i = 0; i < words.size(); i++) {
      Object[] w = (Object[]) words.get(i);
      alignment.m_words[i] = (String) w[0];
      alignment.m_nwordStart[i] = ((Integer) w[1]).intValue();
      alignment.m_nwordEnd[i] = ((Integer) w[2]).intValue();
    }
  }
}
