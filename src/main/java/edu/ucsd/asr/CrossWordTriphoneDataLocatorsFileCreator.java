package edu.ucsd.asr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a monophone DTL file (type LABELS_AND_ENDPOINTS) into a cross-word triphone one: each
 * label c with left neighbour l and right neighbour r in its file becomes "l-c+r" ("c+r" or
 * "l-c" at the ends of a file). Context-independent labels (such as silences) stay as they are
 * but are the context of their neighbours. Skipped labels stay as they are and are passed over
 * when looking for neighbours.
 */
public class CrossWordTriphoneDataLocatorsFileCreator {

  /** the header of the DTL files written */
  private static final String m_HEADER = "DataLocator.Type = LABELS_AND_ENDPOINTS" + IO.m_NEW_LINE
      + DatabaseManager.m_END_OF_HEADER + IO.m_NEW_LINE;

  private List<String> m_contextIndependentLabels;
  private List<String> m_skippedLabels;

  /**
   * @param contextIndependentLabels labels that keep no context, e.g. {"sil", "h#"}
   * @param skippedLabels labels that are no one's context, e.g. a short pause; null for none
   */
  public CrossWordTriphoneDataLocatorsFileCreator(String[] contextIndependentLabels,
      String[] skippedLabels) {
    m_contextIndependentLabels = Arrays.asList(contextIndependentLabels);
    m_skippedLabels = (skippedLabels == null) ? new ArrayList<String>() : Arrays.asList(skippedLabels);
  }

  /**
   * Converts the labels as they are in the input file.
   * @param inputMonophoneFileName the monophone DTL
   * @param outputTriphoneFileName the triphone DTL written
   */
  public void convertMonophoneInCrossWordTriphoneTranscriptionKeepingOriginaLabels(
      String inputMonophoneFileName, String outputTriphoneFileName) {
    convert(inputMonophoneFileName, outputTriphoneFileName, null);
  }

  /**
   * Converts the labels after replacing each by the first label of its entry in the table;
   * segments whose label is not in the table are left out.
   * @param inputMonophoneFileName the monophone DTL
   * @param outputTriphoneFileName the triphone DTL written
   * @param tableOfLabels the table that folds the labels
   */
  public void convertMonophoneInCrossWordTriphoneTranscription(String inputMonophoneFileName,
      String outputTriphoneFileName, TableOfLabels tableOfLabels) {
    convert(inputMonophoneFileName, outputTriphoneFileName, tableOfLabels);
  }

  private void convert(String inputFileName, String outputFileName, TableOfLabels tableOfLabels) {
    DatabaseManager databaseManager = new DatabaseManager(inputFileName);
    ArrayList<DataLocator> output = new ArrayList<DataLocator>();
    int nleftOut = 0;
    while (databaseManager.isThereDataToRead()) {
      DataLocator dataLocator = databaseManager.getNextDataLocator();
      String[] inputLabels = dataLocator.getAllLabels();
      int[][] inputEndpoints = dataLocator.getAllEndpoints();
      ArrayList<String> labels = new ArrayList<String>();
      ArrayList<int[]> endpoints = new ArrayList<int[]>();
      for (int i = 0; i < inputLabels.length; i++) {
        String label = inputLabels[i];
        if (tableOfLabels != null) {
          label = tableOfLabels.getFirstLabel(label);
          if (label == null) {
            nleftOut++;
            continue;
          }
        }
        labels.add(label);
        endpoints.add(inputEndpoints[i]);
      }
      String[] triphones = new String[labels.size()];
      for (int i = 0; i < triphones.length; i++) {
        triphones[i] = getTriphone(labels, i);
      }
      output.add(new DataLocator(dataLocator.getFileName(), triphones,
          endpoints.toArray(new int[endpoints.size()][]), dataLocator.getComments()));
    }
    databaseManager.finalizeDataReading();
    if (nleftOut > 0) {
      Print.dialog("Left out " + nleftOut + " segments whose labels are not in the table");
    }
    DatabaseManager.writeDataLocatorsFile(outputFileName, m_HEADER, output);
  }

  private String getTriphone(List<String> labels, int ncentral) {
    String central = labels.get(ncentral);
    if (m_contextIndependentLabels.contains(central) || m_skippedLabels.contains(central)) {
      return central;
    }
    String triphone = central;
    for (int i = ncentral - 1; i >= 0; i--) {
      if (!m_skippedLabels.contains(labels.get(i))) {
        triphone = labels.get(i) + "-" + triphone;
        break;
      }
    }
    for (int i = ncentral + 1; i < labels.size(); i++) {
      if (!m_skippedLabels.contains(labels.get(i))) {
        triphone = triphone + "+" + labels.get(i);
        break;
      }
    }
    return triphone;
  }
}
