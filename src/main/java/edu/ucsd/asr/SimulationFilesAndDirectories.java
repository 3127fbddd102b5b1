package edu.ucsd.asr;

/**
 * Names of the files and directories of a simulation.
 */
public class SimulationFilesAndDirectories {

  /** the root directory of the training speech data */
  private String m_strTrainSpeechDataRootDirectory;

  /** the root directory of the testing speech data */
  private String m_strTestSpeechDataRootDirectory;

  /**
   * Reads the directories of a simulation from its header:
   * SimulationFilesAndDirectories.TrainSpeechDataRootDirectory and
   * SimulationFilesAndDirectories.TestSpeechDataRootDirectory (a missing key ends with
   * End.throwError).
   * @param headerProperties the header of the simulation file
   */
  public SimulationFilesAndDirectories(HeaderProperties headerProperties) {
    m_strTrainSpeechDataRootDirectory = headerProperties.getPropertyAndExitIfKeyNotFound(
        "SimulationFilesAndDirectories.TrainSpeechDataRootDirectory");
    m_strTestSpeechDataRootDirectory = headerProperties.getPropertyAndExitIfKeyNotFound(
        "SimulationFilesAndDirectories.TestSpeechDataRootDirectory");
  }

  /** @return the root directory of the training speech data */
  public String getTrainSpeechDataRootDirectory() {
    return m_strTrainSpeechDataRootDirectory;
  }

  /** @return the root directory of the testing speech data */
  public String getTestSpeechDataRootDirectory() {
    return m_strTestSpeechDataRootDirectory;
  }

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
