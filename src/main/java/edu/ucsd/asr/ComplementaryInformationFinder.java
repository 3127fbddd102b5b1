package edu.ucsd.asr;

/**
 * Compares the confusion matrices (CMF files) of a given name found below a root directory: the
 * accuracy of each simulation for each entry of a table of labels, the best simulation per
 * entry, and for each pair of simulations the accuracy of an oracle that takes, for each entry,
 * the better of the two.
 */
public class ComplementaryInformationFinder {

  /**
   * Does the comparison and writes it.
   * @param rootDirectory where the CMF files are searched
   * @param confusionMatrixFileName the name of the CMF files, e.g. confusion39.CMF
   * @param outputFileName the text file written
   * @param tableOfLabels the classes: a row of a CMF counts for the entry of its label
   */
  public ComplementaryInformationFinder(String rootDirectory, String confusionMatrixFileName,
      String outputFileName, TableOfLabels tableOfLabels) {
    String[] files = new DirectoryTree(rootDirectory, confusionMatrixFileName, true)
        .getFilesAsStrings();
    if (files == null) {
      End.throwError("No file " + confusionMatrixFileName + " below " + rootDirectory);
    }
    int nentries = tableOfLabels.getNumberOfEntries();
    int nfiles = files.length;
    // per file and entry: tokens classified right, and all tokens
    int[][] nright = new int[nfiles][nentries];
    int[][] ntotal = new int[nfiles][nentries];
    StringBuffer out = new StringBuffer();
    for (int f = 0; f < nfiles; f++) {
      SimulationPath simulationPath = new SimulationPath(files[f]);
      out.append("#" + f + " " + (simulationPath.isValid() ? simulationPath.getIdentifier()
          : files[f]) + IO.m_NEW_LINE);
      ClassificationStatisticsCalculator.ConfusionMatrixFile cmf =
          ClassificationStatisticsCalculator.readConfusionMatrixFromTextFile(files[f]);
      for (int i = 0; i < cmf.m_labels.length; i++) {
        int nentry = tableOfLabels.getEntry(cmf.m_labels[i]);
        if (nentry < 0) {
          End.throwError("Label " + cmf.m_labels[i] + " of " + files[f] + " is not in the table");
        }
        for (int j = 0; j < cmf.m_labels.length; j++) {
          ntotal[f][nentry] += cmf.m_nmatrix[i][j];
          if (tableOfLabels.getEntry(cmf.m_labels[j]) == nentry) {
            nright[f][nentry] += cmf.m_nmatrix[i][j];
          }
        }
      }
    }
    out.append(IO.m_NEW_LINE + "label");
    for (int f = 0; f < nfiles; f++) {
      out.append(" #" + f);
    }
    out.append(" best" + IO.m_NEW_LINE);
    for (int e = 0; e < nentries; e++) {
      out.append(tableOfLabels.getFirstLabel(e));
      int nbest = 0;
      for (int f = 0; f < nfiles; f++) {
        out.append(" " + ClassificationStatisticsCalculator.getPercentage(nright[f][e], ntotal[f][e]));
        if (getRate(nright[f][e], ntotal[f][e]) > getRate(nright[nbest][e], ntotal[nbest][e])) {
          nbest = f;
        }
      }
      out.append(" #" + nbest + IO.m_NEW_LINE);
    }
    out.append(IO.m_NEW_LINE + "first second accuracy_first accuracy_second oracle" + IO.m_NEW_LINE);
    for (int f = 0; f < nfiles; f++) {
      for (int g = f + 1; g < nfiles; g++) {
        int[] nsum = new int[4];
        double doracle = 0;
        for (int e = 0; e < nentries; e++) {
          nsum[0] += nright[f][e];
          nsum[1] += ntotal[f][e];
          nsum[2] += nright[g][e];
          nsum[3] += ntotal[g][e];
          // the better simulation's rate for this entry, weighed by the first one's tokens
          doracle += ntotal[f][e] * Math.max(getRate(nright[f][e], ntotal[f][e]),
              getRate(nright[g][e], ntotal[g][e]));
        }
        out.append("#" + f + " #" + g + " " + ClassificationStatisticsCalculator.getPercentage(
            nsum[0], nsum[1]) + " " + ClassificationStatisticsCalculator.getPercentage(nsum[2],
            nsum[3]) + " " + IO.format((nsum[1] == 0) ? 0.0 : 100.0 * doracle / nsum[1])
            + IO.m_NEW_LINE);
      }
    }
    FileNamesAndDirectories.createDirectoriesIfNecessaryGivenFileName(outputFileName);
    IO.writeStringToFile(outputFileName, out.toString());
    Print.dialog("Compared " + nfiles + " files " + confusionMatrixFileName + ", wrote "
        + outputFileName);
  }

  private static double getRate(int nright, int ntotal) {
    return (ntotal == 0) ? 0.0 : (double) nright / ntotal;
  }
}
