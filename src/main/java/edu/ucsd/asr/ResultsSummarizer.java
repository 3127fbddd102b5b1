package edu.ucsd.asr;

/**
 * Writes a table of the results in the confusion matrix (CMF) files below a root directory:
 * for each file, its identifier (the simulation's, or else the path), its title, the number of
 * classes and tokens, and the accuracy (the diagonal over all counts). Nothing is written when
 * no file is found.
 */
public class ResultsSummarizer {

  /**
   * Does the summary and writes it.
   * @param rootDirectory where the CMF files are searched
   * @param confusionMatrixFileName the name of the CMF files (a path gives its file name), or null for every *.CMF file
   * @param outputFileName the text file written
   */
  public ResultsSummarizer(String rootDirectory, String confusionMatrixFileName,
      String outputFileName) {
    DirectoryTree directoryTree = (confusionMatrixFileName == null)
        ? new DirectoryTree(rootDirectory, "CMF")
        : new DirectoryTree(rootDirectory, new java.io.File(confusionMatrixFileName).getName(), true);
    String[] files = directoryTree.getFilesAsStrings();
    if (files == null) {
      Print.warning("No confusion matrix file below " + rootDirectory);
      return;
    }
    StringBuffer out = new StringBuffer("identifier title classes tokens accuracy(%)" + IO.m_NEW_LINE);
    for (int f = 0; f < files.length; f++) {
      ClassificationStatisticsCalculator.ConfusionMatrixFile cmf =
          ClassificationStatisticsCalculator.readConfusionMatrixFromTextFile(files[f]);
      int nright = 0;
      int ntotal = 0;
      for (int i = 0; i < cmf.m_nmatrix.length; i++) {
        for (int j = 0; j < cmf.m_nmatrix.length; j++) {
          ntotal += cmf.m_nmatrix[i][j];
        }
        nright += cmf.m_nmatrix[i][i];
      }
      SimulationPath simulationPath = new SimulationPath(files[f]);
      out.append((simulationPath.isValid() ? simulationPath.getIdentifier() : files[f]) + " "
          + (cmf.m_title.equals("") ? "-" : cmf.m_title) + " " + cmf.m_labels.length + " " + ntotal
          + " " + ClassificationStatisticsCalculator.getPercentage(nright, ntotal) + IO.m_NEW_LINE);
    }
    FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(outputFileName);
    IO.writeStringToFile(outputFileName, out.toString());
    Print.dialog("Summarized " + files.length + " confusion matrix files in " + outputFileName);
  }
}
