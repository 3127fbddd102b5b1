package edu.ucsd.asr;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Writes a DTL file for TIMIT: an initial list of the files below a directory, pruned into a
 * final list, then one DataLocator per file with the segments of its TIMIT label file (the file
 * of the same path with another extension, e.g. PHN or WRD, whose lines read "begin end label").
 */
public class TIMITDataLocatorsFileCreator {

  private ArrayList<String> m_initialList = new ArrayList<String>();
  private ArrayList<String> m_finalList = new ArrayList<String>();
  private ArrayList<DataLocator> m_dataLocators = new ArrayList<DataLocator>();

  /**
   * Puts in the initial list the files below the directory with the given extension.
   * @param rootDirectory the directory
   * @param extension the extension, e.g. WAV (case ignored)
   */
  public void getListOfFilesBelowGivenDirectory(String rootDirectory, String extension) {
    String[] files = new DirectoryTree(rootDirectory, extension).getFilesAsStrings();
    if (files == null) {
      End.throwError("No file with extension " + extension + " below " + rootDirectory);
    }
    m_initialList.clear();
    for (int i = 0; i < files.length; i++) {
      m_initialList.add(files[i]);
    }
  }

  /**
   * Takes out of the initial list the sentences of the given type.
   * @param textType sa, si or sx
   */
  public void excludeTextTypeFromInitialList(String textType) {
    for (int i = m_initialList.size() - 1; i >= 0; i--) {
      TIMITPathOrganizer timitPathOrganizer = new TIMITPathOrganizer(m_initialList.get(i));
      if (timitPathOrganizer.isPathOk() && timitPathOrganizer.getTextType().equalsIgnoreCase(textType)) {
        m_initialList.remove(i);
      }
    }
  }

  /** Makes the final list a copy of the initial one. */
  public void copyInitialToFinalList() {
    m_finalList = new ArrayList<String>(m_initialList);
  }

  /**
   * Creates a DataLocator for each file of the final list from its label file, and compiles the
   * table of the distinct labels found.
   * @param labelFileExtension the extension of the label files, e.g. PHN; it is also tried in
   * lower case
   * @param oshouldPrintTable true to print the table compiled
   */
  public void compileTableAndAddAllLabelsAndEndpointsUsingPath(String labelFileExtension,
      boolean oshouldPrintTable) {
    TableOfLabels tableOfLabels = new TableOfLabels(new String[0]);
    m_dataLocators.clear();
    for (int i = 0; i < m_finalList.size(); i++) {
      String fileName = m_finalList.get(i);
      String labelFileName = FileNamesAndDirectories.substituteExtension(fileName, labelFileExtension);
      if (!new File(labelFileName).exists()) {
        labelFileName = FileNamesAndDirectories.substituteExtension(fileName,
            labelFileExtension.toLowerCase());
      }
      String[] lines = IO.readArrayOfStringsFromFile(labelFileName);
      if (lines == null) {
        End.throwError("Could not read " + labelFileName);
      }
      ArrayList<String> labels = new ArrayList<String>();
      ArrayList<int[]> endpoints = new ArrayList<int[]>();
      for (int j = 0; j < lines.length; j++) {
        StringTokenizer stringTokenizer = new StringTokenizer(lines[j]);
        if (stringTokenizer.countTokens() < 3) {
          continue;
        }
        int nbegin = Integer.parseInt(stringTokenizer.nextToken());
        int nend = Integer.parseInt(stringTokenizer.nextToken());
        String label = stringTokenizer.nextToken();
        labels.add(label);
        endpoints.add(new int[] {nbegin, nend});
        if (!tableOfLabels.isLabelInTable(label)) {
          tableOfLabels.addNewEntryToEndOfTable(label);
        }
      }
      m_dataLocators.add(new DataLocator(fileName, labels.toArray(new String[labels.size()]),
          endpoints.toArray(new int[endpoints.size()][]), null));
    }
    if (oshouldPrintTable) {
      Print.dialog("Table with " + tableOfLabels.getNumberOfEntries() + " labels: "
          + tableOfLabels.getAllFirstLabelsAsString());
    }
  }

  /**
   * Writes the DataLocators: the header, then one a line.
   * @param outputFileName the DTL file
   * @param header the header, its last line END_OF_HEADER
   */
  public void writeDataLocatorsFile(String outputFileName, String header) {
    DatabaseManager.writeDataLocatorsFile(outputFileName, header, m_dataLocators);
    Print.dialog("Wrote " + m_dataLocators.size() + " data locators to " + outputFileName);
  }
}
