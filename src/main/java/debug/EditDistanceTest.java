/*
 * Computes edit distances between a fixed five-word reference sequence and several variants, using
 * an EditDistance built with three weights of 1.0. For each pair it prints both sequences, the
 * score and the insertion, substitution and deletion counts.
 */
package debug;

import edu.ucsd.util.EditDistance;

public class EditDistanceTest {
  static EditDistance m_ed;

  public static void main(String[] args) {
    m_ed = new EditDistance(1.0f, 1.0f, 1.0f);
    String[] a = {"a", "b", "c", "a", "b"};
    String[] b = {"a", "b", "c", "a", "b"};
    printDistance(b, a);
    String[] c = {"c", "a", "b"};
    printDistance(c, a);
    String[] d = {"a", "b", "b", "b", "b", "b", "b", "c", "a", "b"};
    printDistance(d, a);
    String[] e = {"a", "b", "b", "b", "b", "a", "b"};
    printDistance(e, a);
    String[] f = {"a", "g", "b", "b", "b", "a", "b"};
    printDistance(f, a);
  }

  /**
   * The variant is passed as end and the reference as start, in evaluateDistance's argument order;
   * both arrays need at least one element, since element 0 begins each printed line.
   */
  private static void printDistance(String[] end, String[] start) {
    EditDistance.DistanceInfo di = m_ed.evaluateDistance(end, start);
    String s = "Start: " + start[0];
    for (int i = 1; i < start.length; i++) {
      s += " " + start[i];
    }
    System.out.println(s);
    s = "  End: " + end[0];
    for (int i = 1; i < end.length; i++) {
      s += " " + end[i];
    }
    System.out.println(s);
    s = "score = " + di.score + "\tINS = " + di.insertions +
        "\tSUB = " + di.substitutions + "\tDEL = " + di.deletions;
    System.out.println(s);
  }
}
