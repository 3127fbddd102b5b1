/*
 * Tests TableOfLabels: the predefined TIMIT tables of 61, 48 and 39 entries and how phones fold
 * between them, tables read from header properties, growth and lookups with their -1 and null
 * misses, and triphone handling. The triphone part parses central phones and builds a physical
 * index that maps monophone contexts to entries of a triphone table.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TableOfLabelsTest {

  /**
   * Built once for the class and only read by the tests.
   */
  private static final TableOfLabels T61 = new TableOfLabels(TableOfLabels.Type.TIMIT61);
  private static final TableOfLabels T48 = new TableOfLabels(TableOfLabels.Type.TIMIT48);
  private static final TableOfLabels T39 = new TableOfLabels(TableOfLabels.Type.TIMIT39);

  @Test
  public void foldsThe61PhonesInto48And39Consistently() {
    assertEquals(61, T61.getNumberOfEntries());
    assertEquals(48, T48.getNumberOfEntries());
    assertEquals(39, T39.getNumberOfEntries());
    // Each 61 phone except q must reach the same 39 label directly or through its 48 label; q has
    // no entry in either smaller table. The phone is passed as the message so a failure names it.
    for (String phone : T61.getAllLabels()) {
      if (phone.equals("q")) {
        assertEquals(-1, T48.getEntry(phone));
        assertEquals(-1, T39.getEntry(phone));
      } else {
        assertEquals(phone, T39.getFirstLabel(phone), T39.getFirstLabel(T48.getFirstLabel(phone)));
      }
    }
    // Every first label of the 48 table must also be a label of the 39 table.
    for (String phone : T48.getAllFirstLabels()) {
      assertEquals(phone, true, T39.isLabelInTable(phone));
    }
    // Each row is a 61 phone, its 48 label and its 39 label; for example bcl becomes vcl in the 48
    // table but h# in the 39 table.
    String[][] folds = {{"sil", "h#", "h#"}, {"pau", "h#", "h#"}, {"bcl", "vcl", "h#"},
        {"epi", "epi", "h#"}, {"ax-h", "ax", "ah"}, {"zh", "zh", "sh"}, {"ao", "ao", "aa"},
        {"ix", "ix", "ih"}, {"el", "el", "l"}, {"en", "en", "n"}, {"nx", "n", "n"},
        {"ux", "uw", "uw"}, {"axr", "er", "er"}, {"hv", "hh", "hh"}, {"eng", "ng", "ng"}};
    for (String[] fold : folds) {
      assertEquals(fold[0], fold[1], T48.getFirstLabel(fold[0]));
      assertEquals(fold[0], fold[2], T39.getFirstLabel(fold[0]));
    }
    // In the 61 table the first label of ax-h is axh, while the smaller tables fold it to ax and
    // ah.
    assertEquals("axh", T61.getFirstLabel("ax-h"));
  }

  @Test
  public void readsGenericAndPredefinedTablesFromAHeader() {
    HeaderProperties header = new HeaderProperties();
    header.setProperty("TableOfLabels.Type", "GENERIC");
    header.setProperty("TableOfLabels.nnumberOfEntries", "2");
    header.setProperty("TableOfLabels.Entry_0", "bad bearing");
    // The entry holds a space, braces and a comma; getEntry finds it whole, and the preferred name
    // joins index, label and extension.
    header.setProperty("TableOfLabels.Entry_1", "@BOOK {x-1,");
    TableOfLabels table = TableOfLabels.getTableOfLabels(header);
    assertSame(TableOfLabels.Type.GENERIC, table.getType());
    assertEquals(1, table.getEntry("@BOOK {x-1,"));
    assertEquals("1_@BOOK {x-1,.FEA", table.getPrefferedName(1, "FEA"));
    assertEquals("bad bearing @BOOK {x-1,", table.getAllFirstLabelsAsString());
    header.setProperty("TableOfLabels.Type", "TIDIGITS");
    // The TIDIGITS type gives its own 12 labels even though the header still holds the two generic
    // entries.
    table = new TableOfLabels(header);
    assertSame(TableOfLabels.Type.TIDIGITS, table.getType());
    assertEquals("zero one two three four five six seven eight nine oh sil", table.getAllFirstLabelsAsString());
    header.setProperty("TableOfLabels.Type", "TIMIT60");
    // An unknown type ends construction with an Error, caught the same way as in the path tests.
    try {
      new TableOfLabels(header);
      throw new AssertionError("an unknown type must end the run");
    } catch (Error e) {
      assertEquals("TableOfLabels.Type TIMIT60 is not valid", e.getMessage());
    }
  }

  @Test
  public void growsAndLooksUp() {
    TableOfLabels table = new TableOfLabels("first", true);
    // An appended entry takes the next index, 1.
    table.addNewEntryToEndOfTable("second");
    assertEquals(1, table.getEntry("second"));
    assertEquals(-1, table.getEntry("third"));
    // Misses return null or -1 instead of throwing.
    assertNull(table.getLabels(-1));
    assertNull(table.getFirstLabel("third"));
    // The 48 entry of sil groups h#, pau and sil, in that order.
    assertArrayEquals(new String[] {"h#", "pau", "sil"}, T48.getLabels(T48.getEntry("sil")));
    // A label found in two rows resolves to the first row, 0.
    assertEquals(0, new TableOfLabels(new String[][] {{"a", "b"}, {"b"}}).getEntry("b"));
  }

  @Test
  public void findsTheCentralPhoneAndTheTriphoneEntries() {
    // The central phone is what remains after dropping the left context up to "-" and the right
    // context from "+"; either side may be absent.
    assertEquals("ax", TableOfLabels.getCentralPhoneIfTriphone("sh-ax+b"));
    assertEquals("ax", TableOfLabels.getCentralPhoneIfTriphone("ax+b"));
    assertEquals("ax", TableOfLabels.getCentralPhoneIfTriphone("sh-ax"));
    assertEquals("h#", TableOfLabels.getCentralPhoneIfTriphone("h#"));
    TableOfLabels monophones = new TableOfLabels(TableOfLabels.Type.ISIP41);
    // The table mixes plain labels, sil and sp, with triphones; createPhysicalIndex relates its
    // entries to the ISIP41 monophones.
    TableOfLabels triphones = new TableOfLabels(new String[] {"sil", "b-aa+sh", "sp", "sil-aa+b"});
    triphones.createPhysicalIndex(monophones);
    // The test takes sil as entry 0 of the ISIP41 table.
    short sil = 0;
    short aa = (short) monophones.getEntry("aa");
    short b = (short) monophones.getEntry("b");
    short sh = (short) monophones.getEntry("sh");
    // m_physicalIndex is indexed by monophone entry; sil has exactly one entry in the triphone
    // table.
    assertEquals(1, triphones.m_physicalIndex[sil].length);
    assertEquals(0, triphones.getTriphoneEntry(sil));
    assertEquals(2, triphones.getTriphoneEntry((short) monophones.getEntry("sp")));
    // aa appears only inside triphones, so the one-argument lookup finds no plain entry.
    assertEquals(-1, triphones.getTriphoneEntry(aa));
    // Arguments go left, centre, right: b, aa, sh finds b-aa+sh at 1, while the reversed context
    // sh, aa, b has no entry.
    assertEquals(1, triphones.getTriphoneEntry(b, aa, sh));
    assertEquals(3, triphones.getTriphoneEntry(sil, aa, b));
    assertEquals(-1, triphones.getTriphoneEntry(sh, aa, b));
  }

  @Test
  public void aHyphenatedTIMITPhoneIsItsOwnCentralPhone() {
    // ax-h is a TIMIT phone, so its hyphen is not taken as a context separator and it comes back
    // whole.
    assertEquals("ax-h", TableOfLabels.getCentralPhoneIfTriphone("ax-h"));
    assertEquals("axh", T61.getFirstLabel(TableOfLabels.getCentralPhoneIfTriphone("ax-h")));
  }
}
