package edu.ucsd.asr;

/**
 * Interprets the path of a file that a simulation wrote:
 * <pre>.../&lt;front end&gt;/hmms/&lt;HMM type&gt;/&lt;segmentation&gt;/&lt;training method&gt;/&lt;number of Gaussians&gt;/&lt;task&gt;/&lt;set&gt;/&lt;file&gt;</pre>
 * e.g. C:/simulations/plp/hmms/monophones/isolated/kmeansviterbi/5/classification/test/errors39.txt.
 */
public class SimulationPath {

  /** the directory that follows the front end's */
  private static final String m_HMMS_DIRECTORY = "hmms";

  private String m_identifier;

  /**
   * @param path the path (backslashes or forward slashes)
   */
  public SimulationPath(String path) {
    String[] parts = path.replace('\\', '/').split("/");
    int nhmms = parts.length - 8;
    if (nhmms >= 1 && parts[nhmms].equalsIgnoreCase(m_HMMS_DIRECTORY)) {
      StringBuffer identifier = new StringBuffer(parts[nhmms - 1]);
      for (int i = nhmms + 1; i < parts.length - 1; i++) {
        identifier.append("_" + parts[i]);
      }
      m_identifier = identifier.toString();
    }
  }

  /** @return true when the path has the layout of a simulation's file */
  public boolean isValid() {
    return m_identifier != null;
  }

  /**
   * @return the simulation's parts from the front end to the set, joined by '_', e.g.
   * plp_monophones_isolated_kmeansviterbi_5_classification_test; null for a path not valid
   */
  public String getIdentifier() {
    return m_identifier;
  }
}
