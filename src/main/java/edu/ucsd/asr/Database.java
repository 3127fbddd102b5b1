package edu.ucsd.asr;

/**
 * The speech databases that the programs know how to read.
 */
public class Database {

  /** A speech database. */
  public static class Type extends SuperType {
    /** TIMIT: read sentences with phone and word segmentations */
    public static final Type TIMIT = new Type("TIMIT");
    /** TIDIGITS: connected digit strings */
    public static final Type TIDIGITS = new Type("TIDIGITS");
    /** WSJ0: read Wall Street Journal sentences */
    public static final Type WSJ0 = new Type("WSJ0");
    /** speech synthesized with DECtalk */
    public static final Type DECTALK = new Type("DECTALK");

    private static final Type[] m_types = {TIMIT, TIDIGITS, WSJ0, DECTALK};

    protected Type(String strName) {
      m_strName = strName;
    }

    /**
     * Gives the type with the given name.
     * @param typeIdentifier the name, e.g. TIMIT
     * @return the type; an unknown name ends with End.throwError
     */
    public static Type getTypeAndExitOnError(String typeIdentifier) {
      return (Type) Database.getTypeAndExitOnError(m_types, typeIdentifier, "Database.Type");
    }
  }

  /**
   * Gives the constant with the given name.
   * @param types the constants of a type
   * @param typeIdentifier the name
   * @param kind the type's name, for the error
   * @return the constant; an unknown name ends with End.throwError
   */
  static SuperType getTypeAndExitOnError(SuperType[] types, String typeIdentifier, String kind) {
    for (int i = 0; i < types.length; i++) {
      if (types[i].toString().equals(typeIdentifier)) {
        return types[i];
      }
    }
    End.throwError(kind + " " + typeIdentifier + " is not valid");
    return null;
  }
}
