package edu.ucsd.tree.tokens;

/**
 * A list of hypotheses kept in ascending compareTo order, where an element equal to one already
 * held is recombined with it instead of being inserted. The list has its own iterator
 * (resetIterator, getNext, removePrevious).
 */
public interface TokenList {

  /**
   * Inserts the object in order, or recombines it with the equal element already held.
   */
  void insertObject(SmartComparable object);

  /**
   * As insertObject, but an inserted object is first initialized.
   */
  void insertObjectAndInitialize(SmartComparable object);

  /**
   * Merges every element of the external list, with the offset added to its score, into this one.
   */
  void addList(TokenList external, float offset);

  /**
   * Merges every element of the external list into this one.
   */
  void addList(TokenList external);

  /**
   * Moves the iterator back to the beginning of the list.
   */
  void resetIterator();

  /**
   * @return the next element of the iteration, or null at the end
   */
  SmartComparable getNext();

  /**
   * Removes the element that getNext returned last; the iteration goes on with the one after it.
   */
  void removePrevious();

  /**
   * @return the first element, or null when the list is empty
   */
  SmartComparable getFirst();

  /**
   * @return the number of elements
   */
  int size();
}
