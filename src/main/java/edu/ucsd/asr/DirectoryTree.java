package edu.ucsd.asr;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * The files found below a root directory, searched recursively (or its immediate
 * subdirectories). Each returned path begins with the root exactly as given, followed by '/'
 * unless the root already ends with a separator. Entries of a directory are visited in name
 * order.
 */
public class DirectoryTree {

  /** the paths found */
  private Vector<String> m_files = new Vector<String>();

  /** the index of the path that nextFile returns next */
  private int m_nnextFile;

  /**
   * All files below the root.
   * @param strRoot the root directory
   */
  public DirectoryTree(String strRoot) {
    search(strRoot, null, null);
  }

  /**
   * The files below the root whose extension is the given one, case ignored.
   * @param strRoot the root directory
   * @param strExtension the extension, without the dot
   */
  public DirectoryTree(String strRoot, String strExtension) {
    search(strRoot, strExtension, null);
  }

  /**
   * The files below the root whose whole name is the given one.
   * @param strRoot the root directory
   * @param strFileName the name of the files
   * @param oisWholeName true: match the whole file name
   */
  public DirectoryTree(String strRoot, String strFileName, boolean oisWholeName) {
    if (oisWholeName) {
      search(strRoot, null, strFileName);
    } else {
      search(strRoot, strFileName, null);
    }
  }

  /**
   * The immediate subdirectories of the root (or, with false, all files below it).
   * @param strRoot the root directory
   * @param oonlySubdirectories true: list the subdirectories instead of files
   */
  public DirectoryTree(String strRoot, boolean oonlySubdirectories) {
    if (!oonlySubdirectories) {
      search(strRoot, null, null);
      return;
    }
    String strPrefix = FileNamesAndDirectories.forceEndingWithSlash(strRoot);
    for (String strName : sortedList(new File(strRoot))) {
      if (new File(strRoot, strName).isDirectory()) {
        m_files.addElement(strPrefix + strName);
      }
    }
  }

  private static String[] sortedList(File directory) {
    String[] names = directory.list();
    if (names == null) {
      return new String[0];
    }
    Arrays.sort(names);
    return names;
  }

  private void search(String strDirectory, String strExtension, String strFileName) {
    String strPrefix = FileNamesAndDirectories.forceEndingWithSlash(strDirectory);
    for (String strName : sortedList(new File(strDirectory))) {
      String strPath = strPrefix + strName;
      if (new File(strPath).isDirectory()) {
        search(strPath, strExtension, strFileName);
      } else if (strFileName != null) {
        if (strName.equals(strFileName)) {
          m_files.addElement(strPath);
        }
      } else if (strExtension == null || strName.toLowerCase().endsWith("." + strExtension.toLowerCase())) {
        m_files.addElement(strPath);
      }
    }
  }

  /**
   * Returns the paths found.
   * @return a Vector of Strings
   */
  public Vector getFiles() {
    return m_files;
  }

  /**
   * Returns the paths found.
   * @return the paths, or null when nothing matched
   */
  public String[] getFilesAsStrings() {
    if (m_files.size() == 0) {
      return null;
    }
    return m_files.toArray(new String[0]);
  }

  /**
   * Returns the next path found.
   * @return the path, or null after the last one
   */
  public String nextFile() {
    if (m_nnextFile >= m_files.size()) {
      return null;
    }
    return m_files.elementAt(m_nnextFile++);
  }

  /**
   * Writes the paths found to a text file, one a line.
   * @param strFileName the output file
   */
  public void writeToFile(String strFileName) {
    IO.writeVectorOfStringsToFile(strFileName, m_files);
  }
}
