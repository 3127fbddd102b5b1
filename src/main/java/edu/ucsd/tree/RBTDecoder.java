package edu.ucsd.tree;

import edu.ucsd.tree.tokens.SmartComparable;
import edu.ucsd.tree.tokens.TokenList;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The frame decoder with its tokens kept in red-black trees (java.util.TreeMap) instead of sorted
 * linked lists: the same search as FrameDecoder, with logarithmic insertion and recombination.
 */
public class RBTDecoder extends FrameDecoder {

  /**
   * Loads the models and prepares the decoder.
   * @param modelsDirectory a directory holding one set of HMMs as a zip file, or that file
   * @param network the network to search
   */
  public RBTDecoder(String modelsDirectory, Network network) {
    super(modelsDirectory, network);
  }

  /**
   * @return a token list over a red-black tree
   */
  protected TokenList newList() {
    return new TreeTokenList();
  }

  /**
   * A TokenList kept in a red-black tree, ordered by compareTo; equal tokens are recombined.
   */
  protected static class TreeTokenList implements TokenList {

    private TreeMap m_tree = new TreeMap();
    private Iterator m_iterator;
    private SmartComparable m_current;

    /** {@inheritDoc} */
    public void insertObject(SmartComparable object) {
      SmartComparable old = (SmartComparable) m_tree.get(object);
      if (old != null) {
        old.recombine(object);
      } else {
        m_tree.put(object, object);
        restartAfterCurrent();
      }
    }

    /** {@inheritDoc} */
    public void insertObjectAndInitialize(SmartComparable object) {
      SmartComparable old = (SmartComparable) m_tree.get(object);
      if (old != null) {
        old.recombine(object);
      } else {
        SmartComparable sc = object.initialize();
        m_tree.put(sc, sc);
        restartAfterCurrent();
      }
    }

    /** {@inheritDoc} */
    public void addList(TokenList external, float offset) {
      external.resetIterator();
      SmartComparable sc;
      while ((sc = external.getNext()) != null) {
        SmartComparable old = (SmartComparable) m_tree.get(sc);
        if (old != null) {
          old.recombine(sc, offset);
        } else {
          SmartComparable copy = sc.addOffset(offset);
          if (copy != null) m_tree.put(copy, copy);
        }
      }
      restartAfterCurrent();
    }

    /** {@inheritDoc} */
    public void addList(TokenList external) {
      external.resetIterator();
      SmartComparable sc;
      while ((sc = external.getNext()) != null) insertObject(sc);
    }

    /** {@inheritDoc} */
    public void resetIterator() {
      m_current = null;
      m_iterator = m_tree.keySet().iterator();
    }

    /** The tree changed: the iteration goes on after the current element. */
    private void restartAfterCurrent() {
      if (m_iterator == null) return;
      m_iterator = (m_current == null ? m_tree.keySet() : m_tree.tailMap(m_current, false).keySet()).iterator();
    }

    /** {@inheritDoc} */
    public SmartComparable getNext() {
      if (m_iterator == null) resetIterator();
      if (!m_iterator.hasNext()) return null;
      m_current = (SmartComparable) m_iterator.next();
      return m_current;
    }

    /** {@inheritDoc} */
    public void removePrevious() {
      m_tree.remove(m_current);
      restartAfterCurrent();
    }

    /** {@inheritDoc} */
    public SmartComparable getFirst() {
      return m_tree.isEmpty() ? null : (SmartComparable) m_tree.firstKey();
    }

    /** {@inheritDoc} */
    public int size() {
      return m_tree.size();
    }
  }
}
