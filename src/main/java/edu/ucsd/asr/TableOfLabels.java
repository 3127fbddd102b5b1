package edu.ucsd.asr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table of labels: a list of entries, each made of a first label followed by its synonyms.
 * The entry number of a label is its class index. Labels are literal strings (they may hold
 * spaces, '/', '-' or '{'). A label found in two entries belongs to the first one.
 */
public class TableOfLabels implements Serializable {

  /** The predefined tables, or GENERIC for a table read from a header or given as strings. */
  public static class Type extends SuperType {
    /** the 61 TIMIT phones */
    public static final Type TIMIT61 = new Type("TIMIT61");
    /** the 61 TIMIT phones folded into 48 classes */
    public static final Type TIMIT48 = new Type("TIMIT48");
    /** the 61 TIMIT phones folded into 39 classes */
    public static final Type TIMIT39 = new Type("TIMIT39");
    /** the TIDIGITS words zero, one to nine, oh and the silence sil */
    public static final Type TIDIGITS = new Type("TIDIGITS");
    /** the TIMIT vowels */
    public static final Type TIMITVOWELS = new Type("TIMITVOWELS");
    /** the 41 monophones (with sil and sp) of the ISIP WSJ systems */
    public static final Type ISIP41 = new Type("ISIP41");
    /** a table with no predefined contents */
    public static final Type GENERIC = new Type("GENERIC");

    private static final Type[] m_types = {TIMIT61, TIMIT48, TIMIT39, TIDIGITS, TIMITVOWELS,
        ISIP41, GENERIC};

    protected Type(String strName) {
      m_strName = strName;
    }

    /**
     * Gives the type with the given name.
     * @param typeIdentifier the name, e.g. TIMIT39
     * @return the type; an unknown name ends with End.throwError
     */
    public static Type getTypeAndExitOnError(String typeIdentifier) {
      return (Type) Database.getTypeAndExitOnError(m_types, typeIdentifier, "TableOfLabels.Type");
    }

    /** Keeps the constants unique after deserialization. */
    protected Object readResolve() {
      return getTypeAndExitOnError(m_strName);
    }
  }

  /** the 61 TIMIT phones, one entry each; ax-h is written axh (ax-h is its synonym) */
  private static final String[][] m_timit61 = {
      {"b"}, {"d"}, {"g"}, {"p"}, {"t"}, {"k"}, {"dx"}, {"q"},
      {"bcl"}, {"dcl"}, {"gcl"}, {"pcl"}, {"tcl"}, {"kcl"},
      {"jh"}, {"ch"},
      {"s"}, {"sh"}, {"z"}, {"zh"}, {"f"}, {"th"}, {"v"}, {"dh"},
      {"m"}, {"n"}, {"ng"}, {"em"}, {"en"}, {"eng"}, {"nx"},
      {"l"}, {"r"}, {"w"}, {"y"}, {"hh"}, {"hv"}, {"el"},
      {"iy"}, {"ih"}, {"eh"}, {"ey"}, {"ae"}, {"aa"}, {"aw"}, {"ay"}, {"ah"}, {"ao"},
      {"oy"}, {"ow"}, {"uh"}, {"uw"}, {"ux"}, {"er"}, {"ax"}, {"ix"}, {"axr"}, {"axh", "ax-h"},
      {"pau"}, {"epi"}, {"h#"}};

  /** the 48 classes: first label, then the TIMIT phones that fold into it (q is left out) */
  private static final String[][] m_timit48 = {
      {"iy"}, {"ih"}, {"eh"}, {"ae"}, {"ix"}, {"ax", "axh", "ax-h"}, {"ah"},
      {"uw", "ux"}, {"uh"}, {"ao"}, {"aa"}, {"ey"}, {"ay"}, {"oy"}, {"aw"}, {"ow"},
      {"er", "axr"}, {"l"}, {"el"}, {"r"}, {"w"}, {"y"}, {"m", "em"}, {"n", "nx"}, {"en"},
      {"ng", "eng"}, {"ch"}, {"jh"}, {"dh"}, {"b"}, {"d"}, {"dx"}, {"g"}, {"p"}, {"t"},
      {"k"}, {"z"}, {"zh"}, {"v"}, {"f"}, {"th"}, {"s"}, {"sh"}, {"hh", "hv"},
      {"cl", "pcl", "tcl", "kcl"}, {"vcl", "bcl", "dcl", "gcl"}, {"epi"},
      {"h#", "pau", "sil"}};

  /** the 39 classes: first label, then the 48-class and TIMIT labels that fold into it */
  private static final String[][] m_timit39 = {
      {"iy"}, {"ih", "ix"}, {"eh"}, {"ae"}, {"ah", "ax", "axh", "ax-h"},
      {"uw", "ux"}, {"uh"}, {"aa", "ao"}, {"ey"}, {"ay"}, {"oy"}, {"aw"}, {"ow"},
      {"er", "axr"}, {"l", "el"}, {"r"}, {"w"}, {"y"}, {"m", "em"}, {"n", "nx", "en"},
      {"ng", "eng"}, {"ch"}, {"jh"}, {"dh"}, {"b"}, {"d"}, {"dx"}, {"g"}, {"p"}, {"t"},
      {"k"}, {"z"}, {"v"}, {"f"}, {"th"}, {"s"}, {"sh", "zh"}, {"hh", "hv"},
      {"h#", "pau", "sil", "epi", "cl", "vcl", "pcl", "tcl", "kcl", "bcl", "dcl", "gcl"}};

  /**
   * the TIDIGITS words in the order of the file-name digits z, 1 to 9 and o (their synonyms), then
   * the silence sil (pau is its synonym)
   */
  private static final String[][] m_tidigits = {
      {"zero", "z"}, {"one", "1"}, {"two", "2"}, {"three", "3"}, {"four", "4"}, {"five", "5"},
      {"six", "6"}, {"seven", "7"}, {"eight", "8"}, {"nine", "9"}, {"oh", "o"}, {"sil", "pau"}};

  /** the 20 TIMIT vowels */
  private static final String[][] m_timitVowels = {
      {"iy"}, {"ih"}, {"eh"}, {"ey"}, {"ae"}, {"aa"}, {"aw"}, {"ay"}, {"ah"}, {"ao"},
      {"oy"}, {"ow"}, {"uh"}, {"uw"}, {"ux"}, {"er"}, {"ax"}, {"ix"}, {"axr"},
      {"axh", "ax-h"}};

  /** the 41 ISIP monophones: silence, the 39 phones, short pause */
  private static final String[][] m_isip41 = {
      {"sil"}, {"aa"}, {"ae"}, {"ah"}, {"ao"}, {"aw"}, {"ay"}, {"b"}, {"ch"}, {"d"}, {"dh"},
      {"eh"}, {"er"}, {"ey"}, {"f"}, {"g"}, {"hh"}, {"ih"}, {"iy"}, {"jh"}, {"k"}, {"l"},
      {"m"}, {"n"}, {"ng"}, {"ow"}, {"oy"}, {"p"}, {"r"}, {"s"}, {"sh"}, {"t"}, {"th"},
      {"uh"}, {"uw"}, {"v"}, {"w"}, {"y"}, {"z"}, {"zh"}, {"sp"}};

  /**
   * For a table of triphones "l-c+r": the entry of triphone (l, c, r) at [c][l][r], where l, c and
   * r are entries of the monophone table given to createPhysicalIndex (-1 where no such triphone
   * is in the table). A central phone that has no triphone in the table has a row of length 1.
   * Null until createPhysicalIndex is called.
   */
  public short[][][] m_physicalIndex;

  /** for each monophone entry, the entry of the monophone itself in this table, or -1 */
  private short[] m_nmonophoneEntries;

  private Type m_type;
  private ArrayList<String[]> m_entries = new ArrayList<String[]>();
  private HashMap<String, Integer> m_labelToEntry = new HashMap<String, Integer>();

  /**
   * Creates a predefined table.
   * @param type any type but GENERIC
   */
  public TableOfLabels(Type type) {
    m_type = type;
    String[][] table = null;
    if (type == Type.TIMIT61) {
      table = m_timit61;
    } else if (type == Type.TIMIT48) {
      table = m_timit48;
    } else if (type == Type.TIMIT39) {
      table = m_timit39;
    } else if (type == Type.TIDIGITS) {
      table = m_tidigits;
    } else if (type == Type.TIMITVOWELS) {
      table = m_timitVowels;
    } else if (type == Type.ISIP41) {
      table = m_isip41;
    } else {
      End.throwError("TableOfLabels.Type " + type + " has no predefined labels");
    }
    addEntries(table);
  }

  /**
   * Creates the table that a header describes: TableOfLabels.Type, and for GENERIC also
   * TableOfLabels.nnumberOfEntries and TableOfLabels.Entry_0, Entry_1, ... (one label each).
   * @param headerProperties the header
   */
  public TableOfLabels(HeaderProperties headerProperties) {
    this(readTable(headerProperties));
    m_type = Type.getTypeAndExitOnError(
        headerProperties.getPropertyAndExitIfKeyNotFound("TableOfLabels.Type"));
  }

  /**
   * Creates a GENERIC table with one entry per label, in the given order.
   * @param labels the labels
   */
  public TableOfLabels(String[] labels) {
    m_type = Type.GENERIC;
    for (int i = 0; i < labels.length; i++) {
      addNewEntryToEndOfTable(labels[i]);
    }
  }

  /**
   * Creates a GENERIC table with one entry per row, the row's first label first.
   * @param table the entries
   */
  public TableOfLabels(String[][] table) {
    m_type = Type.GENERIC;
    addEntries(table);
  }

  /**
   * Creates a GENERIC table whose only entry is the given label; addNewEntryToEndOfTable adds the
   * next ones.
   * @param firstLabel the label of entry 0
   * @param oisFirstEntry accepted for the callers' form: with either value the table starts with
   * firstLabel
   */
  public TableOfLabels(String firstLabel, boolean oisFirstEntry) {
    m_type = Type.GENERIC;
    addNewEntryToEndOfTable(firstLabel);
  }

  /**
   * Creates the table that a header describes (see TableOfLabels(HeaderProperties)).
   * @param headerProperties the header
   * @return the table
   */
  public static TableOfLabels getTableOfLabels(HeaderProperties headerProperties) {
    return new TableOfLabels(headerProperties);
  }

  private static String[][] readTable(HeaderProperties headerProperties) {
    Type type = Type.getTypeAndExitOnError(
        headerProperties.getPropertyAndExitIfKeyNotFound("TableOfLabels.Type"));
    if (type != Type.GENERIC) {
      return new TableOfLabels(type).getEntries();
    }
    int nnumberOfEntries =
        headerProperties.getIntegerPropertyAndExitIfKeyNotFound("TableOfLabels.nnumberOfEntries");
    String[][] table = new String[nnumberOfEntries][];
    for (int i = 0; i < nnumberOfEntries; i++) {
      table[i] = new String[] {
          headerProperties.getPropertyAndExitIfKeyNotFound("TableOfLabels.Entry_" + i)};
    }
    return table;
  }

  private String[][] getEntries() {
    return m_entries.toArray(new String[m_entries.size()][]);
  }

  private void addEntries(String[][] table) {
    for (int i = 0; i < table.length; i++) {
      String[] labels = table[i].clone();
      int nentry = m_entries.size();
      m_entries.add(labels);
      for (int j = 0; j < labels.length; j++) {
        if (!m_labelToEntry.containsKey(labels[j])) {
          m_labelToEntry.put(labels[j], Integer.valueOf(nentry));
        }
      }
    }
  }

  /**
   * Appends an entry made of the given label.
   * @param label the new entry's label
   */
  public void addNewEntryToEndOfTable(String label) {
    addEntries(new String[][] {{label}});
  }

  /**
   * @param label a first label or a synonym
   * @return its entry, or -1 when the label is not in the table
   */
  public int getEntry(String label) {
    Integer nentry = m_labelToEntry.get(label);
    return (nentry == null) ? -1 : nentry.intValue();
  }

  /**
   * @param label a label
   * @return true when some entry holds it
   */
  public boolean isLabelInTable(String label) {
    return m_labelToEntry.containsKey(label);
  }

  /**
   * @param nentry an entry
   * @return the entry's labels, first label first, or null for an entry not in the table
   */
  public String[] getLabels(int nentry) {
    if (nentry < 0 || nentry >= m_entries.size()) {
      return null;
    }
    return m_entries.get(nentry).clone();
  }

  /**
   * @param nentry an entry
   * @return its first label, or null for an entry not in the table
   */
  public String getFirstLabel(int nentry) {
    if (nentry < 0 || nentry >= m_entries.size()) {
      return null;
    }
    return m_entries.get(nentry)[0];
  }

  /**
   * @param label a first label or a synonym
   * @return the first label of the label's entry, or null when the label is not in the table
   */
  public String getFirstLabel(String label) {
    return getFirstLabel(getEntry(label));
  }

  /** @return the first label of each entry, in entry order */
  public String[] getAllFirstLabels() {
    String[] labels = new String[m_entries.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = m_entries.get(i)[0];
    }
    return labels;
  }

  /** @return the first labels of all entries, in entry order, separated by one space */
  public String getAllFirstLabelsAsString() {
    return String.join(" ", getAllFirstLabels());
  }

  /** @return every label of every entry, entry by entry, first labels before their synonyms */
  public String[] getAllLabels() {
    ArrayList<String> labels = new ArrayList<String>();
    for (int i = 0; i < m_entries.size(); i++) {
      String[] entry = m_entries.get(i);
      for (int j = 0; j < entry.length; j++) {
        labels.add(entry[j]);
      }
    }
    return labels.toArray(new String[labels.size()]);
  }

  /** @return the number of entries */
  public int getNumberOfEntries() {
    return m_entries.size();
  }

  /** @return the table's type (GENERIC for a table not predefined) */
  public Type getType() {
    return m_type;
  }

  /**
   * Gives the name of the file that belongs to an entry: entry number, underscore, first label,
   * dot, extension; e.g. 3_ae.DTL.
   * @param nentry the entry
   * @param extension the extension without the dot
   * @return the file name
   */
  public String getPrefferedName(int nentry, String extension) {
    return nentry + "_" + getFirstLabel(nentry) + "." + extension;
  }

  /**
   * Gives the central phone of a triphone "l-c+r" (or of a biphone "l-c" or "c+r").
   * @param label a label
   * @return the central phone, or the label itself when it has no context
   */
  public static String getCentralPhoneIfTriphone(String label) {
    int nminus = label.indexOf('-');
    int nplus = label.lastIndexOf('+');
    if (nminus > 0 && nplus > nminus) {
      return label.substring(nminus + 1, nplus);
    } else if (nplus > 0) {
      return label.substring(0, nplus);
    } else if (nminus > 0 && nminus < label.length() - 1 && !isPredefinedLabel(label)) {
      return label.substring(nminus + 1);
    }
    return label;
  }

  private static boolean isPredefinedLabel(String label) {
    String[][][] tables = {m_timit61, m_timit48, m_timit39, m_tidigits, m_timitVowels, m_isip41};
    for (String[][] table : tables) {
      for (String[] entry : table) {
        for (String predefined : entry) {
          if (predefined.equals(label)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Builds m_physicalIndex for this table of triphones "l-c+r" and monophones, indexed by the
   * entries of the given monophone table. Entries must fit in a short.
   * @param monophones the table whose entries index m_physicalIndex
   */
  public void createPhysicalIndex(TableOfLabels monophones) {
    int nmonophones = monophones.getNumberOfEntries();
    m_physicalIndex = new short[nmonophones][][];
    m_nmonophoneEntries = new short[nmonophones];
    for (int c = 0; c < nmonophones; c++) {
      m_nmonophoneEntries[c] = (short) getEntry(monophones.getFirstLabel(c));
    }
    for (int nentry = 0; nentry < m_entries.size(); nentry++) {
      String label = getFirstLabel(nentry);
      int nminus = label.indexOf('-');
      int nplus = label.lastIndexOf('+');
      if (nminus <= 0 || nplus <= nminus) {
        continue;
      }
      int l = monophones.getEntry(label.substring(0, nminus));
      int c = monophones.getEntry(label.substring(nminus + 1, nplus));
      int r = monophones.getEntry(label.substring(nplus + 1));
      if (l < 0 || c < 0 || r < 0) {
        Print.warning("Triphone " + label + " has a phone that is not a monophone");
        continue;
      }
      if (m_physicalIndex[c] == null) {
        m_physicalIndex[c] = new short[nmonophones][nmonophones];
        for (int i = 0; i < nmonophones; i++) {
          java.util.Arrays.fill(m_physicalIndex[c][i], (short) -1);
        }
      }
      m_physicalIndex[c][l][r] = (short) nentry;
    }
    for (int c = 0; c < nmonophones; c++) {
      if (m_physicalIndex[c] == null) {
        m_physicalIndex[c] = new short[][] {{m_nmonophoneEntries[c]}};
      }
    }
  }

  /**
   * Needs createPhysicalIndex.
   * @param ncentral a monophone entry
   * @return the entry of that monophone in this table, or -1
   */
  public int getTriphoneEntry(short ncentral) {
    return m_nmonophoneEntries[ncentral];
  }

  /**
   * Needs createPhysicalIndex.
   * @param nleft entry of the left context in the monophone table
   * @param ncentral entry of the central phone
   * @param nright entry of the right context
   * @return the entry of triphone "left-central+right" in this table, or -1
   */
  public int getTriphoneEntry(short nleft, short ncentral, short nright) {
    short[][] row = m_physicalIndex[ncentral];
    if (row.length == 1) {
      return -1;
    }
    return row[nleft][nright];
  }
}
