package edu.ucsd.asr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Base of the sets of HMMs: the kind of set, its labels and the generator of the patterns its
 * models were trained on.
 */
public abstract class SetOfHMMs implements Serializable {

  static final long serialVersionUID = 1L;

  /** the kind of set */
  public Type m_type;

  /** one entry per model */
  protected TableOfLabels m_tableOfLabels;

  /** the generator of the patterns the models score */
  protected PatternGenerator m_patternGenerator;

  /**
   * Returns the table of labels, one entry per model.
   * @return the table
   */
  public TableOfLabels getTableOfLabels() {
    return m_tableOfLabels;
  }

  /**
   * Writes this set to a zip file with one entry holding the serialized set.
   * @param strZipFileName the file
   * @param strEntryName the name of the entry
   * @return true if it was written
   */
  protected boolean writeToZipFile(String strZipFileName, String strEntryName) {
    try {
      ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(strZipFileName)));
      try {
        zipOutputStream.putNextEntry(new ZipEntry(strEntryName));
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(zipOutputStream);
        objectOutputStream.writeObject(this);
        objectOutputStream.flush();
        zipOutputStream.closeEntry();
      } finally {
        zipOutputStream.close();
      }
      return true;
    } catch (IOException e) {
      Print.error("Could not write " + strZipFileName + ": " + e);
      return false;
    }
  }

  /**
   * Reads the set that the first entry of a zip file holds (see writeToZipFile).
   * @param strZipFileName the file
   * @return the set, or null if the file could not be read
   */
  static SetOfHMMs readFromZipFile(String strZipFileName) {
    try {
      ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(strZipFileName)));
      try {
        if (zipInputStream.getNextEntry() == null) {
          Print.error(strZipFileName + " is empty");
          return null;
        }
        return (SetOfHMMs) new ObjectInputStream(zipInputStream).readObject();
      } finally {
        zipInputStream.close();
      }
    } catch (IOException e) {
      Print.error("Could not read " + strZipFileName + ": " + e);
      return null;
    } catch (ClassNotFoundException e) {
      Print.error("Could not read " + strZipFileName + ": " + e);
      return null;
    }
  }

  /**
   * Kinds of sets of HMMs.
   */
  public static class Type extends SuperType {
    static final long serialVersionUID = 1L;

    protected Type(String strName) {
      m_strName = strName;
    }

    /** continuous HMMs that share no parameters */
    public static final Type PLAIN_CONTINUOUS = new Type("PLAIN_CONTINUOUS");
    /** continuous HMMs that share states or transition matrices */
    public static final Type SHARED_CONTINUOUS = new Type("SHARED_CONTINUOUS");

    private Object readResolve() {
      return m_strName.equals(SHARED_CONTINUOUS.m_strName) ? SHARED_CONTINUOUS : PLAIN_CONTINUOUS;
    }
  }
}
