package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMs;
import edu.ucsd.asr.SetOfSharedContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * Word-conditioned decoder with shared (tied-state) models, such as cross-word triphones: the
 * token-passing search of TokenPassingDecoder where a token's phone is scored by the logical
 * model of its phone in its left and right contexts, and where tokens with different last words
 * are kept apart. The network's phones are ISIP41 monophones; a triphone missing from the models
 * falls back to the monophone. The state scores come from the shared models, whose computing time
 * is kept in m_dmixtureTime.
 */
public class EWDecoder extends TokenPassingDecoder {

  /** the time spent computing state scores in the last sentence, in milliseconds */
  public double m_dmixtureTime;

  /** the acoustic models */
  protected SetOfSharedContinuousHMMs m_acousticModels;

  /** the monophones that index the triphones */
  protected TableOfLabels m_monophones;

  /** number of words (the current one included) that tell tokens apart */
  protected int m_nwordHistory;

  /** phones of context: 2 for triphones (left and right), less for monophones */
  protected int m_ncontextSize;

  /** the monophone of each network input */
  protected short[] m_nmonophoneOfInput;

  /** model index of each (phone, left, right), and right contexts of each edge */
  protected HashMap m_models = new HashMap();
  protected HashMap m_rightContexts = new HashMap();

  /** the monophone used for a missing context */
  protected short m_nsilence;

  /**
   * Loads the models and prepares the decoder.
   * @param nwordHistory number of words that tell tokens apart (3: the two last words)
   * @param ncontextSize 2 for cross-word triphones, 0 for monophones
   * @param network the network (ISIP41 phones to words)
   * @param modelsDirectory an ISIP model folder (see SetOfSharedContinuousHMMs)
   */
  public EWDecoder(int nwordHistory, int ncontextSize, Network network, String modelsDirectory) {
    m_network = network;
    m_nwordHistory = nwordHistory;
    m_ncontextSize = ncontextSize;
    m_acousticModels = new SetOfSharedContinuousHMMs(modelsDirectory, SetOfSharedContinuousHMMs.ExternalFormatType.ISIP);
    m_tol = m_acousticModels.getTableOfLabels();
    m_monophones = new TableOfLabels(TableOfLabels.Type.ISIP41);
    if (m_tol.m_physicalIndex == null) m_tol.createPhysicalIndex(m_monophones);
    m_nsilence = (short) m_monophones.getEntry("sil");
    m_nmonophoneOfInput = new short[network.m_shortToInput.length];
    for (short i = 0; i < m_nmonophoneOfInput.length; i++) {
      m_nmonophoneOfInput[i] = (short) m_monophones.getEntry(network.getInput(i));
    }
    Print.dialog("Loaded " + m_tol.getNumberOfEntries() + " logical models from " + modelsDirectory);
  }

  /** {@inheritDoc} */
  public SetOfHMMs getAcousticModels() {
    return m_acousticModels;
  }

  /** {@inheritDoc} */
  public int getPhysicalModelIndex(String label) {
    return m_tol.getEntry(label);
  }

  /** {@inheritDoc} */
  public int getWordContextLength() {
    return m_nwordHistory - 1;
  }

  /**
   * The triphone of the phone in its contexts (silence where a context is missing), or the
   * monophone when the models lack it; a phone without any model ends with End.throwError.
   */
  public int getModelIndex(short phone, short left, short right) {
    Integer key = Integer.valueOf((phone * 4096 + left + 1) * 4096 + right + 1);
    Integer nmodel = (Integer) m_models.get(key);
    if (nmodel == null) {
      short c = m_nmonophoneOfInput[phone];
      if (c < 0) End.throwError("The network's phone " + m_network.getInput(phone) + " is not an ISIP41 monophone");
      int n = -1;
      if (m_ncontextSize >= 2) {
        short l = left < 0 ? m_nsilence : m_nmonophoneOfInput[left];
        short r = right < 0 ? m_nsilence : m_nmonophoneOfInput[right];
        n = m_tol.getTriphoneEntry(l, c, r);
      }
      if (n < 0) n = m_tol.getTriphoneEntry(c);
      if (n < 0) End.throwError("No model for phone " + m_network.getInput(phone));
      nmodel = Integer.valueOf(n);
      m_models.put(key, nmodel);
    }
    return nmodel.intValue();
  }

  /**
   * With triphones, the phones that can follow the edge (those of the edges leaving its exits'
   * destinations, through backoff edges); without them, none.
   */
  public short[] getRightContexts(Edge e) {
    if (m_ncontextSize < 2) return super.getRightContexts(e);
    Integer key = Integer.valueOf(e.m_nid);
    short[] result = (short[]) m_rightContexts.get(key);
    if (result == null) {
      TreeSet phones = new TreeSet();
      for (int j = 0; j < e.getNumberOfVertices(); j++) {
        collectInputs(getContinuation(e.getOutputContext(j).m_vertex), phones, 0);
      }
      result = new short[phones.size()];
      int i = 0;
      for (java.util.Iterator it = phones.iterator(); it.hasNext(); ) result[i++] = ((Short) it.next()).shortValue();
      if (result.length == 0) result = new short[] {-1};
      m_rightContexts.put(key, result);
    }
    return result;
  }

  private void collectInputs(Vertex vertex, TreeSet phones, int ndepth) {
    for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
      Edge e = vertex.getEdge(i);
      if (e.m_input >= 0) {
        phones.add(Short.valueOf(e.m_input));
      } else if (ndepth < 8) {
        for (int j = 0; j < e.getNumberOfVertices(); j++) {
          collectInputs(getContinuation(e.getOutputContext(j).m_vertex), phones, ndepth + 1);
        }
      }
    }
  }

  /** {@inheritDoc} */
  public float[][] getLogTransitionMatrix(int nmodel) {
    return m_acousticModels.getTransitionMatrix(m_acousticModels.getTransitionMatrixIndex(nmodel));
  }

  /** The shared state's score, timed into m_dmixtureTime. */
  public float getLogOutputProbability(int nmodel, int nstate) {
    long ltime = System.nanoTime();
    float f = m_acousticModels.getStateScore(m_acousticModels.getStateIndices(nmodel)[nstate]);
    m_dmixtureTime += (System.nanoTime() - ltime) / 1.0e6;
    return f;
  }

  /** {@inheritDoc} */
  protected void startSentence(float[][] fO) {
    m_dmixtureTime = 0;
    long ltime = System.nanoTime();
    m_acousticModels.initializeSentence(fO);
    m_dmixtureTime += (System.nanoTime() - ltime) / 1.0e6;
  }

  /** {@inheritDoc} */
  protected void startFrame(int nframe) {
    long ltime = System.nanoTime();
    m_acousticModels.initializeFrame(nframe);
    m_dmixtureTime += (System.nanoTime() - ltime) / 1.0e6;
  }
}
