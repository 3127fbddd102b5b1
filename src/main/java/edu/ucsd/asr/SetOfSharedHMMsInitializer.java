package edu.ucsd.asr;

/**
 * Gathers what a set of shared HMMs starts from: the distinct labels of a transcription (a DTL
 * file of type LABELS_AND_ENDPOINTS).
 */
public class SetOfSharedHMMsInitializer {

  private TableOfLabels m_tableOfLabels;

  /**
   * Reads the transcription.
   * @param dataLocatorsFileName the DTL file
   */
  public SetOfSharedHMMsInitializer(String dataLocatorsFileName) {
    DatabaseManager databaseManager = new DatabaseManager(dataLocatorsFileName);
    while (databaseManager.isThereDataToRead()) {
      String[] labels = databaseManager.getNextDataLocator().getAllLabels();
      for (int i = 0; i < labels.length; i++) {
        if (m_tableOfLabels == null) {
          m_tableOfLabels = new TableOfLabels(labels[i], true);
        } else if (!m_tableOfLabels.isLabelInTable(labels[i])) {
          m_tableOfLabels.addNewEntryToEndOfTable(labels[i]);
        }
      }
    }
    databaseManager.finalizeDataReading();
    if (m_tableOfLabels == null) {
      m_tableOfLabels = new TableOfLabels(new String[0]);
    }
  }

  /** @return a table with one entry per distinct label, in order of first appearance */
  public TableOfLabels getTableWithAllLabelsInTranscription() {
    return m_tableOfLabels;
  }
}
