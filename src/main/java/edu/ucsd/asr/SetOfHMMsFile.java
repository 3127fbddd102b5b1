package edu.ucsd.asr;

/**
 * Reads the file of a set of HMMs, whatever the kind of set it holds.
 */
public class SetOfHMMsFile {

  /**
   * Reads a set of HMMs from its zip file, whose first entry holds the serialized set.
   * @param strFileName the file
   * @return the set (its m_type tells its kind), or null if the file could not be read
   */
  public static SetOfHMMs read(String strFileName) {
    return SetOfHMMs.readFromZipFile(strFileName);
  }
}
