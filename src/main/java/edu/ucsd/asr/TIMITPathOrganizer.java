package edu.ucsd.asr;

import java.util.Arrays;
import java.util.List;

/**
 * Interprets the path of a TIMIT file, <root>/<train|test>/<dialect region>/<speaker>/<sentence>
 * (e.g. timit/test/dr1/felc0/si1386.wav), or its flattened unique name, the same four parts
 * joined by '_' (test_dr1_felc0_si1386.wav). Letter case is kept as given.
 */
public class TIMITPathOrganizer {

  /** the 24 speakers of the TIMIT core test set */
  private static final List<String> m_coreTestSpeakers = Arrays.asList(
      "mdab0", "mwbt0", "felc0", "mtas1", "mwew0", "fpas0", "mjmp0", "mlnt0", "fpkt0",
      "mlll0", "mtls0", "fjlm0", "mbpm0", "mklt0", "fnlp0", "mcmj0", "mjdh0", "fmgd0",
      "mgrt0", "mnjm0", "fdhc0", "mjln0", "mpam0", "fmld0");

  private boolean m_opathOk;
  private String m_set;
  private String m_dialectRegion;
  private String m_speaker;
  private String m_sentence;

  /** Creates an organizer that interpretTIMITFilePath sets. */
  public TIMITPathOrganizer() {
  }

  /**
   * Interprets a TIMIT path or unique name.
   * @param path the path
   */
  public TIMITPathOrganizer(String path) {
    interpretTIMITFilePath(path);
  }

  /**
   * Interprets a TIMIT path or unique name; isPathOk tells whether it was one.
   * @param path the path
   */
  public void interpretTIMITFilePath(String path) {
    String[] directories = path.replace('\\', '/').split("/");
    String[] parts = directories[directories.length - 1].split("_");
    if (parts.length != 4) {
      parts = new String[4];
      for (int i = 0; i < 4; i++) {
        int ndirectory = directories.length - 4 + i;
        parts[i] = (ndirectory >= 0) ? directories[ndirectory] : "";
      }
    }
    m_set = parts[0];
    m_dialectRegion = parts[1];
    m_speaker = parts[2];
    m_sentence = parts[3];
    m_opathOk = m_set.matches("(?i)train|test") && m_dialectRegion.matches("(?i)dr[1-8]")
        && m_speaker.matches("(?i)[fm][a-z]{3}[0-9]")
        && m_sentence.matches("(?i)s[aix][0-9]+(\\..*)?");
  }

  /** @return true when the last path interpreted was a TIMIT path or unique name */
  public boolean isPathOk() {
    return m_opathOk;
  }

  /** @return the sentence type in lower case: sa, si or sx */
  public String getTextType() {
    return m_sentence.substring(0, Math.min(2, m_sentence.length())).toLowerCase();
  }

  /**
   * @return true for an si or sx sentence of a core test set speaker in the test set
   */
  public boolean isTIMITCoreTestFile() {
    return m_opathOk && m_set.equalsIgnoreCase("test")
        && m_coreTestSpeakers.contains(m_speaker.toLowerCase()) && !getTextType().equals("sa");
  }

  /** @return the flattened name, e.g. test_dr1_felc0_si1386.wav */
  public String getUniqueName() {
    return m_set + "_" + m_dialectRegion + "_" + m_speaker + "_" + m_sentence;
  }

  /** @return the path below the TIMIT root, e.g. test/dr1/felc0/si1386.wav */
  public String toString() {
    return m_set + "/" + m_dialectRegion + "/" + m_speaker + "/" + m_sentence;
  }
}
