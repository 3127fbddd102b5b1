package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * A TokenList as a doubly linked list in ascending compareTo order. Equal elements are recombined.
 * An insertion is searched from the end of the list, where the larger elements are.
 */
public class SortedList implements TokenList {

  /**
   * A link of the list.
   */
  private static class Node {
    SmartComparable m_element;
    Node m_next;
    Node m_previous;

    Node(SmartComparable element) {
      m_element = element;
    }
  }

  /** Circular sentinel: its next is the first element, its previous the last. */
  private Node m_sentinel = new Node(null);
  /** Node that getNext returned last, or the sentinel. */
  private Node m_current;
  /** False once m_current has been removed. */
  private boolean m_ocanRemove = false;
  private int m_nsize = 0;

  /**
   * Creates an empty list.
   */
  public SortedList() {
    m_sentinel.m_next = m_sentinel;
    m_sentinel.m_previous = m_sentinel;
    m_current = m_sentinel;
  }

  /**
   * Finds the last node whose element is not above the object, searching backwards from the end.
   */
  private Node findFromEnd(SmartComparable object) {
    Node node = m_sentinel.m_previous;
    while (node != m_sentinel && node.m_element.compareTo(object) > 0) {
      node = node.m_previous;
    }
    return node;
  }

  /**
   * Finds the last node whose element is not above the object, searching forwards from a node.
   */
  private Node findForward(Node start, SmartComparable object) {
    Node node = start;
    while (node.m_next != m_sentinel && node.m_next.m_element.compareTo(object) <= 0) {
      node = node.m_next;
    }
    return node;
  }

  private Node linkAfter(Node pred, SmartComparable element) {
    Node node = new Node(element);
    node.m_previous = pred;
    node.m_next = pred.m_next;
    pred.m_next.m_previous = node;
    pred.m_next = node;
    m_nsize++;
    return node;
  }

  /**
   * Recombines with the node found when equal, otherwise inserts after it; returns the node
   * holding the result. Mode 0 inserts as is, 1 with the offset, 2 initialized.
   */
  private Node place(Node found, SmartComparable object, float offset, int mode) {
    if (found != m_sentinel && found.m_element.compareTo(object) == 0) {
      if (mode == 1) {
        found.m_element.recombine(object, offset);
      } else {
        found.m_element.recombine(object);
      }
      return found;
    }
    SmartComparable element;
    if (mode == 1) {
      element = object.addOffset(offset);
    } else if (mode == 2) {
      element = object.initialize();
    } else {
      element = object;
    }
    return linkAfter(found, element);
  }

  /** {@inheritDoc} */
  public void insertObject(SmartComparable object) {
    place(findFromEnd(object), object, 0.0f, 0);
  }

  /** {@inheritDoc} */
  public void insertObjectAndInitialize(SmartComparable object) {
    place(findFromEnd(object), object, 0.0f, 2);
  }

  private void merge(TokenList external, float offset, int mode) {
    external.resetIterator();
    Node pred = m_sentinel;
    SmartComparable sc;
    while ((sc = external.getNext()) != null) {
      pred = place(findForward(pred, sc), sc, offset, mode);
    }
  }

  /** {@inheritDoc} */
  public void addList(TokenList external, float offset) {
    merge(external, offset, 1);
  }

  /** {@inheritDoc} */
  public void addList(TokenList external) {
    merge(external, 0.0f, 0);
  }

  /** {@inheritDoc} */
  public void resetIterator() {
    m_current = m_sentinel;
    m_ocanRemove = false;
  }

  /** {@inheritDoc} */
  public SmartComparable getNext() {
    if (m_current.m_next == m_sentinel) {
      return null;
    }
    m_current = m_current.m_next;
    m_ocanRemove = true;
    return m_current.m_element;
  }

  /** {@inheritDoc} */
  public void removePrevious() {
    if (!m_ocanRemove) {
      Print.error("removePrevious without an element returned by getNext");
      End.exit(0);
    }
    Node previous = m_current.m_previous;
    previous.m_next = m_current.m_next;
    m_current.m_next.m_previous = previous;
    m_current = previous;
    m_ocanRemove = false;
    m_nsize--;
  }

  /** {@inheritDoc} */
  public SmartComparable getFirst() {
    return m_sentinel.m_next == m_sentinel ? null : m_sentinel.m_next.m_element;
  }

  /** {@inheritDoc} */
  public int size() {
    return m_nsize;
  }
}
