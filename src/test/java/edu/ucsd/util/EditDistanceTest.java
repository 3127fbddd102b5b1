/*
 * Checks EditDistance on short arrays and on word arrays: the per-kind weights given to the
 * constructor add up to the score, and with the three tables each edit is counted under a word
 * key.
 */
package edu.ucsd.util;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import org.junit.Test;

public class EditDistanceTest {

  @Test
  public void weighsEachKindOfEditOfShortSequences() {
    // x = 1 2 3 9, y = 1 3 4: insertion of 2, substitution 4 -> 9
    EditDistance.DistanceInfo info =
        new EditDistance(1f, 2.5f, 3f).evaluateDistance(new short[] {1, 2, 3, 9}, new short[] {1, 3, 4});
    assertEquals(1, info.insertions);
    assertEquals(1, info.substitutions);
    assertEquals(0, info.deletions);
    // 3.5 can only be 1 + 2.5, so those two weights price this one insertion and one substitution.
    assertEquals(3.5f, info.score, 1e-6);
  }

  @Test
  public void countsEachEditOfWordsInTheTables() {
    Hashtable ins = new Hashtable();
    Hashtable sub = new Hashtable();
    Hashtable del = new Hashtable();
    EditDistance.DistanceInfo info = new EditDistance(1f, 1f, 1f).evaluateDistance(
        new String[] {"the", "hat", "sat"}, new String[] {"THE", "cat", "sat", "down"}, ins, sub, del);
    // With unit weights a score of 2 means two edits: THE matches the at no cost, cat becomes hat
    // (keyed as y word -> x word), and down is a deletion.
    assertEquals(2f, info.score, 1e-6);
    assertEquals(0, ins.size());
    assertEquals(1, sub.get("cat->hat"));
    assertEquals(1, del.get("down"));
  }
}
