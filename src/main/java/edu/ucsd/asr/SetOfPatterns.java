package edu.ucsd.asr;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A set of patterns made by one pattern generator, kept in a FEA file: a header (see
 * FileWithHeaderWriter) with the generator's properties and the keys
 * SetOfPatterns.nnumberOfPatterns, SetOfPatterns.nspaceDimension,
 * SetOfPatterns.daverageNumberOfFrames, SetOfPatterns.nminimumNumberOfFrames,
 * SetOfPatterns.nmaximumNumberOfFrames (and, when given, SetOfPatterns.DataLocatorFileName and
 * SetOfPatterns.Labels), then a body of big-endian 32-bit floats: the number of patterns, the
 * space dimension, and for each pattern its number of frames followed by its frames.
 */
public class SetOfPatterns {

  /** the generator of the patterns */
  protected PatternGenerator m_patternGenerator;

  /** the patterns */
  protected Vector m_patterns = new Vector();

  /** the data locator (e.g. the wav file) the patterns come from, or null */
  protected String m_strDataLocatorFileName;

  /** the labels of the patterns, or null */
  protected String m_strLabels;

  /**
   * Creates an empty set.
   * @param patternGenerator the generator of the patterns that will be added
   */
  public SetOfPatterns(PatternGenerator patternGenerator) {
    m_patternGenerator = patternGenerator;
  }

  /**
   * Reads a FEA file; an unreadable file, or one in the old format (PatternGenerator.Type EMPTY,
   * without the two counts before the patterns), ends with End.throwError.
   * @param strFileName the file
   */
  public SetOfPatterns(String strFileName) {
    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(strFileName);
    if (!fileWithHeaderReader.wasFileOpenedSuccessfully() || !fileWithHeaderReader.wasEndOfHeaderIdentifierFound()) {
      End.throwError("Could not read header of FEA file " + strFileName);
    }
    HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
    if (PatternGenerator.Type.EMPTY.toString().equals(headerProperties.getProperty(PatternGenerator.m_TYPE_KEY))) {
      End.throwError(strFileName + " is in the old format: convert it with various.ConvertToNewFeaturesFileFormat");
    }
    m_patternGenerator = PatternGenerator.getPatternGenerator(headerProperties);
    if (m_patternGenerator == null) {
      End.throwError("Could not construct PatternGenerator of " + strFileName);
    }
    m_strDataLocatorFileName = headerProperties.getProperty("SetOfPatterns.DataLocatorFileName");
    m_strLabels = headerProperties.getProperty("SetOfPatterns.Labels");
    DataInputStream dataInputStream = fileWithHeaderReader.getDataWithoutHeader();
    try {
      int nnumberOfPatterns = (int) dataInputStream.readFloat();
      int nspaceDimension = (int) dataInputStream.readFloat();
      for (int p = 0; p < nnumberOfPatterns; p++) {
        int nnumberOfFrames = (int) dataInputStream.readFloat();
        float[][] fparameters = new float[nnumberOfFrames][nspaceDimension];
        for (int t = 0; t < nnumberOfFrames; t++) {
          for (int i = 0; i < nspaceDimension; i++) {
            fparameters[t][i] = dataInputStream.readFloat();
          }
        }
        m_patterns.addElement(new Pattern(fparameters));
      }
    } catch (IOException e) {
      End.throwError("Could not read patterns of " + strFileName + ": " + e);
    } finally {
      fileWithHeaderReader.closeFile();
    }
  }

  /**
   * Reads a feature file written by another toolkit as one pattern.
   * For ExternalFormatType.ISIP_BINARY, the file is a sequence of big-endian 32-bit floats, frame
   * after frame, each frame holding the nbaseDimension static parameters and nnumberOfDerivatives
   * orders of their derivatives, nspaceDimension = nbaseDimension * (1 + nnumberOfDerivatives)
   * floats in all.
   * @param strFileName the file
   * @param nbaseDimension static parameters per frame
   * @param nspaceDimension parameters per frame
   * @param nnumberOfDerivatives orders of derivatives per frame
   * @param externalFormatType the format
   */
  public SetOfPatterns(String strFileName, int nbaseDimension, int nspaceDimension, int nnumberOfDerivatives,
                       ExternalFormatType externalFormatType) {
    if (externalFormatType != ExternalFormatType.ISIP_BINARY || nbaseDimension * (1 + nnumberOfDerivatives) != nspaceDimension) {
      End.throwError("SetOfPatterns: " + externalFormatType + " with " + nbaseDimension + ", " + nspaceDimension + ", " +
                     nnumberOfDerivatives + " is not supported");
    }
    m_patternGenerator = new EmptyPatternGenerator(nspaceDimension, externalFormatType.toString());
    try {
      java.io.File file = new java.io.File(strFileName);
      int nnumberOfFrames = (int) (file.length() / (4L * nspaceDimension));
      DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      float[][] fparameters = new float[nnumberOfFrames][nspaceDimension];
      for (int t = 0; t < nnumberOfFrames; t++) {
        for (int i = 0; i < nspaceDimension; i++) {
          fparameters[t][i] = dataInputStream.readFloat();
        }
      }
      dataInputStream.close();
      m_patterns.addElement(new Pattern(fparameters));
    } catch (IOException e) {
      End.throwError("Could not read " + strFileName + ": " + e);
    }
  }

  /**
   * Adds a pattern at the end of the set.
   * @param pattern the pattern
   */
  public void addPattern(Pattern pattern) {
    m_patterns.addElement(pattern);
  }

  /**
   * Returns a pattern.
   * @param nindex its index, from 0
   * @return the pattern
   */
  public Pattern getPattern(int nindex) {
    return (Pattern) m_patterns.elementAt(nindex);
  }

  /**
   * Returns the number of patterns.
   * @return the number of patterns
   */
  public int getNumberOfPatterns() {
    return m_patterns.size();
  }

  /**
   * Returns the generator of the patterns.
   * @return the generator
   */
  public PatternGenerator getPatternGenerator() {
    return m_patternGenerator;
  }

  /**
   * Returns the number of frames of the shortest pattern.
   * @return frames, 0 for an empty set
   */
  public int getMinimumNumberOfFrames() {
    int nminimum = Integer.MAX_VALUE;
    for (int i = 0; i < m_patterns.size(); i++) {
      nminimum = Math.min(nminimum, getPattern(i).getNumOfFrames());
    }
    return (m_patterns.size() == 0) ? 0 : nminimum;
  }

  /**
   * Returns the number of frames of the longest pattern.
   * @return frames, 0 for an empty set
   */
  public int getMaximumNumberOfFrames() {
    int nmaximum = 0;
    for (int i = 0; i < m_patterns.size(); i++) {
      nmaximum = Math.max(nmaximum, getPattern(i).getNumOfFrames());
    }
    return nmaximum;
  }

  /**
   * Returns the labels the file was written with.
   * @return the labels, or null
   */
  public String getLabels() {
    return m_strLabels;
  }

  /**
   * Returns the data locator the file was written with.
   * @return its file name, or null
   */
  public String getDataLocatorFileName() {
    return m_strDataLocatorFileName;
  }

  /**
   * Writes the set to a FEA file.
   * @param strFileName the file
   * @return true if it was written
   */
  public boolean writeToFile(String strFileName) {
    return writeToFile(strFileName, m_strDataLocatorFileName, m_strLabels);
  }

  /**
   * Writes the set to a FEA file with the data locator and labels in its header.
   * @param strFileName the file
   * @param strDataLocatorFileName the data locator the patterns come from, or null
   * @param strLabels the labels of the patterns, or null
   * @return true if it was written
   */
  public boolean writeToFile(String strFileName, String strDataLocatorFileName, String strLabels) {
    int nnumberOfPatterns = m_patterns.size();
    int nspaceDimension = m_patternGenerator.getNumberOfParameters();
    long ltotalNumberOfFrames = 0;
    for (int i = 0; i < nnumberOfPatterns; i++) {
      ltotalNumberOfFrames += getPattern(i).getNumOfFrames();
    }
    HeaderProperties headerProperties = m_patternGenerator.getHeaderProperties();
    headerProperties.setProperty("SetOfPatterns.nnumberOfPatterns", Integer.toString(nnumberOfPatterns));
    headerProperties.setProperty("SetOfPatterns.nspaceDimension", Integer.toString(nspaceDimension));
    headerProperties.setProperty("SetOfPatterns.daverageNumberOfFrames",
        Double.toString((nnumberOfPatterns == 0) ? 0 : ((double) ltotalNumberOfFrames) / nnumberOfPatterns));
    headerProperties.setProperty("SetOfPatterns.nminimumNumberOfFrames", Integer.toString(getMinimumNumberOfFrames()));
    headerProperties.setProperty("SetOfPatterns.nmaximumNumberOfFrames", Integer.toString(getMaximumNumberOfFrames()));
    if (strDataLocatorFileName != null) {
      headerProperties.setProperty("SetOfPatterns.DataLocatorFileName", strDataLocatorFileName);
    }
    if (strLabels != null) {
      headerProperties.setProperty("SetOfPatterns.Labels", strLabels);
    }
    String strHeader = headerProperties.toString();
    // the body starts at a multiple of four bytes
    int nbytes = 4 * (int) Math.ceil(FileWithHeaderWriter.getNumberOfBytesOfHeader(strHeader) / 4.0);
    DataOutputStream dataOutputStream = null;
    try {
      dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(strFileName)));
      dataOutputStream.writeBytes(FileWithHeaderWriter.formatHeader(strHeader, nbytes));
      dataOutputStream.writeFloat(nnumberOfPatterns);
      dataOutputStream.writeFloat(nspaceDimension);
      for (int p = 0; p < nnumberOfPatterns; p++) {
        float[][] fparameters = getPattern(p).getParameters();
        dataOutputStream.writeFloat(fparameters.length);
        for (int t = 0; t < fparameters.length; t++) {
          if (fparameters[t].length != nspaceDimension) {
            dataOutputStream.close();
            Print.error("Frame " + t + " of pattern " + p + " has " + fparameters[t].length + " parameters instead of " + nspaceDimension);
            return false;
          }
          for (int i = 0; i < nspaceDimension; i++) {
            dataOutputStream.writeFloat(fparameters[t][i]);
          }
        }
      }
      dataOutputStream.close();
      return true;
    } catch (IOException e) {
      Print.error("Could not write " + strFileName + ": " + e);
      if (dataOutputStream != null) {
        try {
          dataOutputStream.close();
        } catch (IOException e2) {
        }
      }
      return false;
    }
  }

  /**
   * Formats of feature files written by other toolkits.
   */
  public static class ExternalFormatType extends SuperType {
    static final long serialVersionUID = 1L;

    protected ExternalFormatType(String strName) {
      m_strName = strName;
    }

    /** ISIP's binary feature files */
    public static final ExternalFormatType ISIP_BINARY = new ExternalFormatType("ISIP_BINARY");
  }
}
