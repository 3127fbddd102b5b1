package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * A TokenList as a singly linked list in ascending compareTo order. Equal elements are recombined.
 */
public class SortedSingleLinkedList implements TokenList {

  /**
   * A link of the list.
   */
  private static class Node {
    SmartComparable m_element;
    Node m_next;

    Node(SmartComparable element, Node next) {
      m_element = element;
      m_next = next;
    }
  }

  /** Sentinel before the first element. */
  private Node m_head = new Node(null, null);
  /** Node that getNext returned last, or the sentinel. */
  private Node m_current = m_head;
  /** Node before m_current, for removal; null once m_current has been removed. */
  private Node m_previous = null;
  private int m_nsize = 0;

  /**
   * Creates an empty list.
   */
  public SortedSingleLinkedList() {
  }

  /**
   * Finds the last node whose element is below the object, starting after the given node.
   */
  private Node findPredecessor(Node start, SmartComparable object) {
    Node node = start;
    while (node.m_next != null && node.m_next.m_element.compareTo(object) < 0) {
      node = node.m_next;
    }
    return node;
  }

  /**
   * Inserts or recombines after the predecessor; returns the node holding the result.
   */
  private Node place(Node pred, SmartComparable object, float offset, int mode) {
    Node next = pred.m_next;
    if (next != null && next.m_element.compareTo(object) == 0) {
      if (mode == 1) {
        next.m_element.recombine(object, offset);
      } else {
        next.m_element.recombine(object);
      }
      return next;
    }
    SmartComparable element;
    if (mode == 1) {
      element = object.addOffset(offset);
    } else if (mode == 2) {
      element = object.initialize();
    } else {
      element = object;
    }
    Node node = new Node(element, next);
    pred.m_next = node;
    m_nsize++;
    return node;
  }

  /** {@inheritDoc} */
  public void insertObject(SmartComparable object) {
    place(findPredecessor(m_head, object), object, 0.0f, 0);
  }

  /** {@inheritDoc} */
  public void insertObjectAndInitialize(SmartComparable object) {
    place(findPredecessor(m_head, object), object, 0.0f, 2);
  }

  /**
   * Walks both sorted lists once.
   */
  private void merge(TokenList external, float offset, int mode) {
    external.resetIterator();
    Node pred = m_head;
    SmartComparable sc;
    while ((sc = external.getNext()) != null) {
      pred = findPredecessor(pred, sc);
      pred = place(pred, sc, offset, mode);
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
    m_current = m_head;
    m_previous = null;
  }

  /** {@inheritDoc} */
  public SmartComparable getNext() {
    if (m_current.m_next == null) {
      return null;
    }
    m_previous = m_current;
    m_current = m_current.m_next;
    return m_current.m_element;
  }

  /** {@inheritDoc} */
  public void removePrevious() {
    if (m_previous == null) {
      Print.error("removePrevious without an element returned by getNext");
      End.exit(0);
    }
    m_previous.m_next = m_current.m_next;
    m_current = m_previous;
    m_previous = null;
    m_nsize--;
  }

  /** {@inheritDoc} */
  public SmartComparable getFirst() {
    return m_head.m_next == null ? null : m_head.m_next.m_element;
  }

  /** {@inheritDoc} */
  public int size() {
    return m_nsize;
  }
}
