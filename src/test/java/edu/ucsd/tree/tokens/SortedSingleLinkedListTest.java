/*
 * Checks the same ordering, recombination, merging and in-iteration removal rules on a
 * SortedSingleLinkedList and a SortedList, both used only through the TokenList interface. Each
 * holds SimpleToken elements with a model index as key and a float score. Each test loops over
 * fresh lists from lists(), and the first assertion in each loop passes the list's class name so a
 * failure says which list broke.
 */
package edu.ucsd.tree.tokens;

import static org.junit.Assert.assertEquals;

import debug.SortedListTest.SimpleToken;
import org.junit.Test;

/** Rules of both sorted token lists (singly and doubly linked). */
public class SortedSingleLinkedListTest {

  /**
   * New instances on every call, so the two tests share no list state.
   */
  private static TokenList[] lists() {
    return new TokenList[] {new SortedSingleLinkedList(), new SortedList()};
  }

  /**
   * Walks from the start with resetIterator and getNext until null, writing each token as
   * index=score; the cast relies on only SimpleToken having been inserted.
   */
  private static String contents(TokenList list) {
    StringBuilder text = new StringBuilder();
    list.resetIterator();
    SmartComparable sc;
    while ((sc = list.getNext()) != null) {
      SimpleToken st = (SimpleToken) sc;
      text.append(st.m_nmodelIndex).append('=').append(st.m_fscore).append(' ');
    }
    return text.toString().trim();
  }

  @Test
  public void insertsInOrderAndRecombinesEqualElements() {
    for (TokenList list : lists()) {
      list.insertObject(new SimpleToken(5, 0.5f, "x"));
      list.insertObject(new SimpleToken(1, 0.1f, "x"));
      list.insertObject(new SimpleToken(3, 0.3f, "x"));
      // Index 1 is already present, so the two are recombined into one element that keeps the
      // larger score, 0.9, instead of adding a second entry.
      list.insertObject(new SimpleToken(1, 0.9f, "x"));
      // Index 5 again but with a lower score, so the existing 0.5 stays; index 4 is new and lands
      // between 3 and 5.
      list.insertObjectAndInitialize(new SimpleToken(5, 0.2f, "x"));
      list.insertObjectAndInitialize(new SimpleToken(4, 0.4f, "x"));
      assertEquals(list.getClass().getName(), "1=0.9 3=0.3 4=0.4 5=0.5", contents(list));
      assertEquals(4, list.size());
      // the offset is added to inserted elements and weighed in recombination
      TokenList other = (list instanceof SortedList) ? new SortedList() : new SortedSingleLinkedList();
      other.insertObject(new SimpleToken(3, 1.0f, "y"));
      other.insertObject(new SimpleToken(6, 0.75f, "y"));
      // Traced: 3 gets 1.0 - 0.5 = 0.5, which beats the existing 0.3; 6 gets 0.75 - 0.5 = 0.25 and
      // is appended as a new, largest index.
      list.addList(other, -0.5f);
      assertEquals("1=0.9 3=0.5 4=0.4 5=0.5 6=0.25", contents(list));
    }
  }

  @Test
  public void removePreviousMidIterationGoesOnWithTheNextElement() {
    for (TokenList list : lists()) {
      for (int i = 1; i <= 5; i++) {
        list.insertObject(new SimpleToken(i, 0.0f, "x"));
      }
      list.resetIterator();
      StringBuilder seen = new StringBuilder();
      SmartComparable sc;
      while ((sc = list.getNext()) != null) {
        int n = ((SimpleToken) sc).m_nmodelIndex;
        seen.append(n);
        if (n == 2 || n == 3 || n == 5) {
          // Drops the element getNext just returned; the following getNext still yields the next
          // element, so all five are seen and only 1 and 4 remain.
          list.removePrevious();
        }
      }
      assertEquals(list.getClass().getName(), "12345", seen.toString());
      assertEquals("1=0.0 4=0.0", contents(list));
      assertEquals(2, list.size());
    }
  }
}
