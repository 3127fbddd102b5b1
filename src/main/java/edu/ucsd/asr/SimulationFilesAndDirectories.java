package edu.ucsd.asr;

/**
 * Names of the files and directories of a simulation.
 */
public class SimulationFilesAndDirectories {

  /**
   * Gives the name of the file that belongs to an entry of a table, e.g. 3_ae.DTL.
   * @param tableOfLabels the table
   * @param nentry the entry
   * @param extension the extension without the dot
   * @return the file name
   */
  public static String getPrefferedName(TableOfLabels tableOfLabels, int nentry, String extension) {
    return tableOfLabels.getPrefferedName(nentry, extension);
  }
}
