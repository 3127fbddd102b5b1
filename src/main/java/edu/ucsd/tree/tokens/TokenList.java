package edu.ucsd.tree.tokens;

/**
 * A list of hypotheses kept in ascending compareTo order, where an element equal to one already
 * held is recombined with it instead of being inserted. The list has its own iterator
 * (resetIterator, getNext, removePrevious, insertNext).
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
   * Merges the external list into this one, initializing the elements that get inserted.
   */
  void addListAndInitialize(TokenList external);

  /**
   * @return a new list holding each element with the offset added, or null when there is none
   */
  TokenList addOffset(float foffset);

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
   * Inserts the object right after the iterator's position (the caller keeps the order) and moves
   * the iterator onto it.
   */
  void insertNext(SmartComparable object);

  /**
   * Recombines the object with the element at the iterator's position when they are equal, or
   * else inserts it there as insertNext does.
   */
  void recombineOrInsertNext(SmartComparable object);

  /**
   * Removes every element.
   */
  void clearList();

  /**
   * @return the first element, or null when the list is empty
   */
  SmartComparable getFirst();

  /**
   * @return the number of elements
   */
  int size();

  /**
   * @return true when the list holds no element
   */
  boolean isEmpty();

  /**
   * @return true when the elements are in strictly ascending order and the size is right
   */
  boolean checkIntegrity();
}
