package edu.ucsd.asr;

import java.io.File;

/**
 * Helpers for file names and directories. Both '/' and '\' count as separators, and extensions
 * are given without the dot.
 */
public class FileNamesAndDirectories {

  /**
   * Returns the index of the last separator ('/' or '\') in the path, or -1.
   */
  private static int lastSeparator(String strPath) {
    return Math.max(strPath.lastIndexOf('/'), strPath.lastIndexOf('\\'));
  }

  /**
   * Returns the index of the dot that starts the extension of the file name, or -1.
   */
  private static int extensionDot(String strFileName) {
    int ndot = strFileName.lastIndexOf('.');
    if (ndot <= lastSeparator(strFileName)) {
      return -1;
    }
    return ndot;
  }

  /**
   * Ends the program with an error if the file's extension is not the given one (case ignored).
   * @param strFileName the file name
   * @param strExtension the extension, without the dot
   */
  public static void checkExtensionWithCaseIgnoredAndExitOnError(String strFileName, String strExtension) {
    int ndot = extensionDot(strFileName);
    String strFound = (ndot == -1) ? "" : strFileName.substring(ndot + 1);
    if (!strFound.equalsIgnoreCase(strExtension)) {
      End.exit("File " + strFileName + " should have extension " + strExtension);
    }
  }

  /**
   * Joins a directory and a relative path with exactly one '/' between them.
   * @param strFirst the directory
   * @param strSecond the path below it
   * @return the joined path
   */
  public static String concatenateTwoPaths(String strFirst, String strSecond) {
    String strDir = forceEndingWithSlash(strFirst);
    while (strSecond.startsWith("/") || strSecond.startsWith("\\")) {
      strSecond = strSecond.substring(1);
    }
    return strDir + strSecond;
  }

  /**
   * Creates the directory and its missing parents.
   * @param strDirectory the directory
   */
  public static void createDirectoriesIfNecessary(String strDirectory) {
    if (strDirectory == null || strDirectory.length() == 0) {
      return;
    }
    File file = new File(strDirectory);
    if (!file.exists() && !file.mkdirs()) {
      Print.error("Could not create directory " + strDirectory);
    }
  }

  /**
   * Creates the directory that will hold the given file, with its missing parents.
   * @param strFileName the file name
   */
  public static void createDirectoriesIfNecessaryGivenFileName(String strFileName) {
    int nsep = lastSeparator(strFileName);
    if (nsep > 0) {
      createDirectoriesIfNecessary(strFileName.substring(0, nsep));
    }
  }

  /**
   * Removes the extension (and its dot) from the file name.
   * @param strFileName the file name
   * @return the name without extension
   */
  public static String deleteExtension(String strFileName) {
    int ndot = extensionDot(strFileName);
    return (ndot == -1) ? strFileName : strFileName.substring(0, ndot);
  }

  /**
   * Deletes the file if it exists.
   * @param strFileName the file name
   * @return true if the file no longer exists
   */
  public static boolean deleteFile(String strFileName) {
    File file = new File(strFileName);
    return !file.exists() || file.delete();
  }

  /**
   * Appends a '/' to the path unless it already ends with a separator.
   * @param strPath the path
   * @return the path ending with a separator
   */
  public static String forceEndingWithSlash(String strPath) {
    if (strPath.endsWith("/") || strPath.endsWith("\\")) {
      return strPath;
    }
    return strPath + "/";
  }

  /**
   * Returns the file name itself if it is absolute (starts with a separator or a drive letter),
   * else the file name below the given directory.
   * @param strFileName the file name
   * @param strDirectory the directory for a relative name
   * @return the path of the file
   */
  public static String getAbsolutePath(String strFileName, String strDirectory) {
    boolean oisAbsolute = strFileName.startsWith("/") || strFileName.startsWith("\\")
        || (strFileName.length() > 1 && strFileName.charAt(1) == ':');
    if (oisAbsolute) {
      return strFileName;
    }
    return concatenateTwoPaths(strDirectory, strFileName);
  }

  /**
   * Returns the last part of the path, after the last separator.
   * @param strPath the path
   * @return the file name
   */
  public static String getFileNameFromPath(String strPath) {
    return strPath.substring(lastSeparator(strPath) + 1);
  }

  /**
   * Returns the parent of the path (a trailing separator is ignored), with '/' as separator and
   * without a trailing one, or null if the path has no parent.
   * @param strPath the path
   * @return the parent path
   */
  public static String getParent(String strPath) {
    String strTemp = replaceBackSlashByForward(strPath);
    while (strTemp.length() > 1 && strTemp.endsWith("/")) {
      strTemp = strTemp.substring(0, strTemp.length() - 1);
    }
    int nsep = strTemp.lastIndexOf('/');
    if (nsep < 0) {
      return null;
    }
    if (nsep == 0) {
      return "/";
    }
    return strTemp.substring(0, nsep);
  }

  /**
   * Returns the directory part of the file name, ending with its separator ("" if none).
   * @param strFileName the file name
   * @return the directory part
   */
  public static String getPathFromFileName(String strFileName) {
    return strFileName.substring(0, lastSeparator(strFileName) + 1);
  }

  /**
   * Replaces back slashes by forward ones and makes the path end with '/'.
   * @param strPath the path
   * @return the formatted path
   */
  public static String replaceAndForceEndingWithSlash(String strPath) {
    return forceEndingWithSlash(replaceBackSlashByForward(strPath));
  }

  /**
   * Replaces each '\' by '/'.
   * @param strPath the path
   * @return the path with forward slashes
   */
  public static String replaceBackSlashByForward(String strPath) {
    return strPath.replace('\\', '/');
  }

  /**
   * Replaces each '/' by '\'.
   * @param strPath the path
   * @return the path with back slashes
   */
  public static String replaceForwardSlashByBack(String strPath) {
    return strPath.replace('/', '\\');
  }

  /**
   * Replaces every occurrence of a part of the string.
   * @param strText the string
   * @param strOld the part to replace
   * @param strNew its replacement
   * @return the new string, or null if the string does not contain the part
   */
  public static String replacePartOfString(String strText, String strOld, String strNew) {
    if (strText.indexOf(strOld) == -1) {
      return null;
    }
    return strText.replace(strOld, strNew);
  }

  /**
   * Replaces the extension of the file name, or appends one when it has none.
   * @param strFileName the file name
   * @param strExtension the new extension, without the dot
   * @return the new file name
   */
  public static String substituteExtension(String strFileName, String strExtension) {
    return deleteExtension(strFileName) + "." + strExtension;
  }
}
